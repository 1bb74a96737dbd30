package intel.management.wsman.core.model.storage;

/**
 * An iSCSI target portal the host knows.
 */
public class MSFT_iSCSITargetPortal {

	private String targetPortalAddress;

	/**
	 * @return its address
	 */
	public String getTargetPortalAddress() {
		return targetPortalAddress;
	}
}
