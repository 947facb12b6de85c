package sune.util.jd;

/**
 * User-agent strings used by the downloaders.
 */
public final class UserAgent
{
	/**
	 * The user-agent of Mozilla Firefox.
	 */
	public static final String MOZILLA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:115.0) Gecko/20100101 Firefox/115.0";
}
