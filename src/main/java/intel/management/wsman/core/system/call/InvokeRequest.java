package intel.management.wsman.core.system.call;

import intel.management.wsman.core.system.ManagedInstance;

/**
 * A method call, made with the parameters that the reference created.
 */
public class InvokeRequest {

	private final ManagedInstance parameters;

	/**
	 * @param parameters the method's parameters
	 */
	public InvokeRequest(ManagedInstance parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the method's parameters
	 */
	public ManagedInstance getParameters() {
		return parameters;
	}
}
