package intel.management.wsman.core.model.cim;

/**
 * A Windows service of the host.
 */
public class Win32_Service {

	private String state;

	/**
	 * @return its state, such as Running
	 */
	public String getState() {
		return state;
	}
}
