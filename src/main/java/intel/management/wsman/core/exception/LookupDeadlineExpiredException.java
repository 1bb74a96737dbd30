package intel.management.wsman.core.exception;

import intel.management.wsman.core.system.WsmanException;

/**
 * A request was not sent, or was cut off, because the lookup deadline passed.
 */
public class LookupDeadlineExpiredException extends WsmanException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the request
	 * @param cause the failure that cut it off, or null
	 */
	public LookupDeadlineExpiredException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param failure a failure
	 * @return true when an expired deadline stands anywhere in its cause chain
	 */
	public static boolean isExpiry(Throwable failure) {
		for (Throwable cause = failure; null != cause; cause = cause.getCause()) {
			if (cause instanceof LookupDeadlineExpiredException) {
				return true;
			}
		}
		return false;
	}
}
