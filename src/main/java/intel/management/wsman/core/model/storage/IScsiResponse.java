package intel.management.wsman.core.model.storage;

/**
 * Output of an iSCSI or service method.
 */
public class IScsiResponse {

	private Long returnValue;

	private MSFT_iSCSITargetPortal createdTargetPortal;

	private MSFT_iSCSISession creatediSCSISession;

	/**
	 * @return the method's return value, 0 on success
	 */
	public Long getReturnValue() {
		return returnValue;
	}

	/**
	 * @return the portal that New created
	 */
	public MSFT_iSCSITargetPortal getCreatedTargetPortal() {
		return createdTargetPortal;
	}

	/**
	 * @return the session that Connect created
	 */
	public MSFT_iSCSISession getCreatediSCSISession() {
		return creatediSCSISession;
	}
}
