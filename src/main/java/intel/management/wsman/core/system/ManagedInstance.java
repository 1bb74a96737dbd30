package intel.management.wsman.core.system;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CIM instance, or a method's parameters: named properties in their order. A property
 * is text, null, or a nested instance.
 */
public class ManagedInstance {

	private final String name;

	private final Map<String, Object> properties = new LinkedHashMap<>();

	/**
	 * @param name element name, such as the class name or Method_INPUT
	 */
	public ManagedInstance(String name) {
		this.name = name;
	}

	/**
	 * @param name property name
	 * @param value property value
	 * @return this instance, so that calls chain
	 */
	public ManagedInstance addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	/**
	 * @return element name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return properties by name, in their order
	 */
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(properties);
	}
}
