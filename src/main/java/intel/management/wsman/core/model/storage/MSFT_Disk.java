package intel.management.wsman.core.model.storage;

/**
 * A disk of the host's storage provider.
 */
public class MSFT_Disk {

	private Long number;

	/**
	 * @return its host disk number
	 */
	public Long getNumber() {
		return number;
	}
}
