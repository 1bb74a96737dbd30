package intel.management.wsman.core.system;

import intel.management.wsman.core.system.call.InvokeRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class of the host, or one of its instances when selectors are added.
 */
public class ManagedReference {

	private final WsmanConnection connection;

	private final String resourceUri;

	private final Map<String, Object> selectors = new LinkedHashMap<>();

	ManagedReference(WsmanConnection connection, String resourceUri) {
		this.connection = connection;
		this.resourceUri = resourceUri;
	}

	/**
	 * @param name key property name
	 * @param value its value
	 * @return this reference, so that calls chain
	 */
	public ManagedReference addSelector(String name, Object value) {
		selectors.put(name, value);
		return this;
	}

	/**
	 * Parameters of a method: of the class without selectors, of the instance with them.
	 * @param method method name
	 * @return empty parameters, to which properties are added
	 */
	public ManagedInstance createMethodInput(String method) {
		return new ManagedInstance(method + "_INPUT");
	}

	/**
	 * @param request the method call
	 * @return the method's output
	 * @throws WsmanException on failure
	 * @throws InterruptedException when the thread was interrupted before the request was sent
	 */
	public ManagedInstance invoke(InvokeRequest request) throws WsmanException, InterruptedException {
		return connection.invoke(this, request.getParameters());
	}

	/**
	 * @return the instance that the selectors name
	 * @throws WsmanException on failure
	 * @throws InterruptedException when the thread was interrupted before the request was sent
	 */
	public ManagedInstance get() throws WsmanException, InterruptedException {
		return connection.get(this);
	}

	String getResourceUri() {
		return resourceUri;
	}

	Map<String, Object> getSelectors() {
		return selectors;
	}
}
