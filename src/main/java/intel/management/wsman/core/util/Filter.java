package intel.management.wsman.core.util;

/**
 * A property that must equal a value. The value travels as a selector, never spliced
 * into query text.
 */
public final class Filter {

	private final String name;

	private final Object value;

	private Filter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @param name property name
	 * @param value the value it must equal
	 * @return the filter
	 */
	public static Filter eq(String name, Object value) {
		return new Filter(name, value);
	}

	/**
	 * @return property name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value it must equal
	 */
	public Object getValue() {
		return value;
	}
}
