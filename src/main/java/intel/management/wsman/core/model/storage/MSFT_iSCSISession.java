package intel.management.wsman.core.model.storage;

/**
 * An iSCSI session of the host with a target.
 */
public class MSFT_iSCSISession {

	private String sessionIdentifier;

	/**
	 * @return its identifier
	 */
	public String getSessionIdentifier() {
		return sessionIdentifier;
	}
}
