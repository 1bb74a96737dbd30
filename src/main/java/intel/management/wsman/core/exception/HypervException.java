package intel.management.wsman.core.exception;

/**
 * An operation on the Hyper-V host failed.
 */
public class HypervException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 */
	public HypervException(String message) {
		super(message);
	}

	/**
	 * @param cause the failure
	 */
	public HypervException(Throwable cause) {
		super(cause);
	}
}
