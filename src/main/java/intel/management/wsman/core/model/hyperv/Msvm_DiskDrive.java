package intel.management.wsman.core.model.hyperv;

/**
 * A disk drive that Hyper-V offers.
 */
public class Msvm_DiskDrive {

	private Long driveNumber;

	/**
	 * @return the host disk number it offers
	 */
	public Long getDriveNumber() {
		return driveNumber;
	}
}
