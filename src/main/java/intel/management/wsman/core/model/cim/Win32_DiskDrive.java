package intel.management.wsman.core.model.cim;

/**
 * A disk drive of the host.
 */
public class Win32_DiskDrive {

	private Long index;

	private String serialNumber;

	/**
	 * @return its host disk number
	 */
	public Long getIndex() {
		return index;
	}

	/**
	 * @return its serial number
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
}
