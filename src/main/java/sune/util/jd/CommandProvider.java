package sune.util.jd;

/**
 * Interface used to provide commands to various classes which require them.
 */
public interface CommandProvider
{
	/**
	 * Gets all commands to be used by the executing class.
	 * @return the array of all desired commands
	 */
	public String[] getCommands();
}
