package intel.management.wsman.core.model.storage;

/**
 * An iSCSI target discovered through a portal.
 */
public class MSFT_iSCSITarget {

	private String nodeAddress;

	private Boolean isConnected;

	/**
	 * @return its node address
	 */
	public String getNodeAddress() {
		return nodeAddress;
	}

	/**
	 * @return whether the host is connected to it
	 */
	public Boolean getIsConnected() {
		return isConnected;
	}
}
