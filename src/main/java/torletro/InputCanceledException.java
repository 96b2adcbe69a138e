package torletro;

/**
 * The InputCanceledException is thrown when some sort of user input is
 * canceled.
 */

public class InputCanceledException extends Exception {
	
	/**
	 * Constructs the Exception with a custom message.
	 * 
	 * @param msg
	 *            the message
	 */
	public InputCanceledException(String msg) {
		super(msg);
	}
	
	/**
	 * Constructs the Exception with the standard "input canceled" message.
	 */
	public InputCanceledException() {
		// The message is rendered at construction, so AppRenderer.instance must already exist.
		super(AppRenderer.instance.render("status.input.cancel"));
	}
}
