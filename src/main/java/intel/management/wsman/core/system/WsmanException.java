package intel.management.wsman.core.system;

/**
 * A WS-Management request failed: a fault of the host, or no answer.
 */
public class WsmanException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 */
	public WsmanException(String message) {
		super(message);
	}

	/**
	 * @param message what failed
	 * @param cause the failure
	 */
	public WsmanException(String message, Throwable cause) {
		super(message, cause);
	}
}
