package sune.util.jd;

/**
 * Listener interface for {@linkplain ProcessManager} class.
 * 
 * @see ProcessManager
 */
public interface ProcessListener
{
	/**
	 * Called when the process begins.
	 */
	public void onBegin();
	/**
	 * Called when the process ends.
	 */
	public void onEnd();
	/**
	 * Called when the process has any message to send.
	 * @param text - the message of the process
	 */
	public void onChange(String text);
}
