package intel.management.wsman.core.exception;

/**
 * A model cannot be built from an instance.
 */
public class InstanceConstructionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what could not be built
	 * @param cause the failure
	 */
	public InstanceConstructionException(String message, Throwable cause) {
		super(message, cause);
	}
}
