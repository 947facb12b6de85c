package sune.util.jd;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A class used for sending commands to the cmd and receiving
 * messages from the process.
 * 
 * @see CommandProvider
 */
public class ProcessManager implements ProcessListener
{
	// The path to the file
	private String filePath;
	// The command provider
	private CommandProvider cprovider;
	// If the manager is running
	private volatile boolean running;
	// The process
	private Process process;
	// The threads for the input / error streams
	private Thread threadInputStream, threadErrorStream;
	
	/**
	 * Creates the process manager.
	 * @param cprovider - the command provider
	 * @throws IllegalArgumentException if the
	 * 		   command provider is {@code null}
	 */
	public ProcessManager(CommandProvider cprovider)
	{
		// With no file path, start() throws and only start(String) can run a process.
		this(null, cprovider);
	}
	
	/**
	 * Creates the process manager.
	 * @param filePath - the file path to be executed
	 * 		  by processbuilder
	 * @param cprovider - the command provider
	 * @throws IllegalArgumentException if the
	 * 		   command provider is {@code null}
	 */
	public ProcessManager(String filePath, CommandProvider cprovider)
	{
		if(cprovider == null)
			throw new IllegalArgumentException("Command provider cannot be null!");
		this.filePath = filePath; // can be null, process cannot start then
		this.cprovider = cprovider;
	}
	
	/**
	 * Creates the process manager and parses given
	 * command the arguments and gets the file path.
	 * @param command - the command used as a basic
	 * 		  commands for executing a process
	 * @param listener - the listener for process listener
	 * @throws IllegalStateException if cannot extract
	 * 		   a file path from the specified command
	 * @return the new process manager
	 */
	public static final ProcessManager create(String command, ProcessListener listener)
	{
		String filePath = null;
		String arguments = null;
		// Split examples: "C:\a b\x.exe" -y gives path C:\a b\x.exe and arguments -y. ffmpeg -i in
		// gives ffmpeg and -i in. A single word is the whole path with no arguments. A quote with
		// no closing quote leaves the path null.
		if(command.startsWith("\""))
		{
			int index = command.indexOf('"', 1);
			if(index > -1)
			{
				filePath  = command.substring(1, index).trim();
				arguments = command.substring(index + 1).trim();
			}
		} else
		{
			int index = command.indexOf(' ');
			if(index > -1)
			{
				filePath  = command.substring(0, index).trim();
				arguments = command.substring(index + 1).trim();
			} else
				filePath = command.trim();
		}
		if(filePath == null)
			throw new IllegalStateException("Cannot get file path from the specified command!");
		// Without arguments the process runs with the file path alone.
		CommandProvider provider = arguments == null ? new CommandProvider()
		{
			@Override
			public String[] getCommands()
			{
				return new String[0];
			}
		} : Commands.from(arguments);
		// The listener is not checked here, so it must be non-null by the time the first event
		// fires.
		return new ProcessManager(filePath, provider)
		{
			@Override
			public void onBegin()
			{
				listener.onBegin();
			}
			
			@Override
			public void onEnd()
			{
				listener.onEnd();
			}
			
			@Override
			public void onChange(String text)
			{
				listener.onChange(text);
			}
		};
	}
	
	/**
	 * Starts the process on the file specified
	 * in constructor or in {@link #start(String)} method.
	 * @throws IllegalArgumentException if the
	 * 		   file path is {@code null}
	 * @see #start(String)
	 */
	public void start()
	{
		if(filePath == null)
			throw new IllegalArgumentException("Cannot start the process when no file path was specified!");
		start(filePath);
	}
	
	/**
	 * Starts the process on the file specified
	 * in the method parameter.
	 * @param filePath - the file path to be executed
	 * 		  by processbuilder
	 * @throws IllegalStateException if the process
	 * 		   cannot be started or awaited
	 * @see #start()
	 */
	public void start(String filePath)
	{
		// Set before the worker starts so the reader loops see it true. This method blocks until
		// the worker ends, because of the join below.
		running = true;
		// A failure of the worker, thrown to the caller after the join
		Exception[] failure = new Exception[1];
		Thread thread = new Thread(() ->
		{
			try
			{
				onBegin();
				// All the arguments from the command + the file path
				String[] commands = cprovider.getCommands();
				process = new ProcessBuilder(
					Utils.join(String.class, filePath, commands)).start();
				// Nothing is written to the process, so its input ends at once: a program that asks
				// a question (ffmpeg before overwriting a file) reads no answer and does not wait.
				process.getOutputStream().close();
				try(BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
					BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream())))
				{
					// One reader thread per stream keeps a full stdout or stderr pipe from
					// stalling the process. Inside a lambda, this is the manager, so both readers
					// serialize their onChange calls on it.
					Thread readerInput = threadInputStream = new Thread(() ->
					{
						// The loop ends at the end of the stream, or when stop() clears running
						// or interrupts.
						while(running && !Thread.currentThread().isInterrupted())
						{
							try
							{
								String line;
								if((line = input.readLine()) != null)
									synchronized(this)
									{
										onChange(line);
									}
								else break;
							} catch(Exception ex)
							{
							}
						}
					});
					Thread readerError = threadErrorStream = new Thread(() ->
					{
						while(running && !Thread.currentThread().isInterrupted())
						{
							try
							{
								String line;
								if((line = error.readLine()) != null)
									synchronized(this)
									{
										onChange(line);
									}
								else break;
							} catch(Exception ex)
							{
							}
						}
					});
					readerInput.start();
					readerError.start();
					// stop() and onEnd run only after the process exits and both readers have
					// handed on every line, and before the streams are closed. The local
					// references stay valid when stop() from another thread clears the fields.
					process.waitFor();
					readerInput.join();
					readerError.join();
					stop();
					onEnd();
				}
			} catch(Exception ex)
			{
				failure[0] = ex;
				stop();
				onEnd();
			}
		}); thread.start();
		try
		{
			// The join makes start synchronous for the caller; an interrupt while waiting is
			// ignored.
			thread.join();
		} catch(Exception ex)
		{
		}
		if(failure[0] != null)
			throw new IllegalStateException("The process failed: " + failure[0].getMessage(), failure[0]);
	}
	
	/**
	 * The three listener methods do nothing here; subclasses or create() supply behaviour.
	 */
	@Override
	public void onBegin()
	{
	}

	@Override
	public void onEnd()
	{
	}
	
	@Override
	public void onChange(String text)
	{
	}
	
	/**
	 * Can be called more than once; the null and isAlive checks skip parts that are already gone.
	 */
	public void stop()
	{
		running = false;
		// Stop listening to input / error stream
		if(threadInputStream != null)
			threadInputStream.interrupt();
		if(threadErrorStream != null)
			threadErrorStream.interrupt();
		if(process != null && process.isAlive())
			this.process.destroyForcibly();
		threadInputStream = null;
		threadErrorStream = null;
	}
	
	public boolean isRunning()
	{
		return running;
	}
}
