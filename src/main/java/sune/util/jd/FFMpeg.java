package sune.util.jd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * General ffmpeg class which is used for manipulations with video
 * and audio files.
 */
public class FFMpeg
{
	/** The local path to the ffmpeg.exe file */
	private static final String LOCAL_PATH = "/resources/ffmpeg.exe";
	/** The source file for ffmpeg */
	private static File file_ffmpeg;

	/**
	 * A leading slash makes the path absolute on the class path instead of relative to this
	 * package.
	 */
	private static final InputStream resourceStream(String path)
	{
		return FFMpeg.class.getResourceAsStream(path);
	}
	
	/**
	 * Extracts the bundled ffmpeg.exe file into a new temporary file.
	 * @throws IllegalStateException if the initialization process
	 * 		   failed
	 */
	public static void initialize()
	{
		try
		{
			// Each call makes a new temporary copy, but ffmpeg() calls this only while no file is
			// set yet.
			File temp = File.createTempFile("ffmpeg_", ".exe");
			try(BufferedInputStream i = new BufferedInputStream(resourceStream(LOCAL_PATH));
					BufferedOutputStream o = new BufferedOutputStream(new FileOutputStream(temp)))
			{
				byte[] buffer = new byte[8192];
				for(int r; (r = i.read(buffer)) != -1; o.flush())
					o.write(buffer, 0, r);
			}
			temp.setExecutable(true);
			file_ffmpeg = temp;
			// The extracted copy stays on disk until the JVM exits.
			file_ffmpeg.deleteOnExit();
		} catch(Exception ex)
		{
			// Any failure becomes this exception, and file_ffmpeg keeps its earlier value.
			throw new IllegalStateException(
				"Initialization process of FFMpeg failed!\n" +
			    "Error message: " + ex.getMessage());
		}
	}
	
	/**
	 * Gets the current ffmpeg file. The file is automatically
	 * initialized if it was not already.
	 * @return the current ffmpeg file
	 * @see #initialize()
	 */
	public static File ffmpeg()
	{
		if(file_ffmpeg == null) initialize();
		return file_ffmpeg;
	}
}
