package intel.management.wsman.core.util;

import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.system.ManagedInstance;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries of the host, read into models. Failures are wrapped in HypervException.
 */
public final class WsmanHelper {

	private WsmanHelper() {
	}

	/**
	 * @param <T> model class
	 * @param connection connection to the host
	 * @param type class to list
	 * @param filters properties the instances must equal
	 * @return the matching instances
	 * @throws HypervException on failure
	 */
	public static <T> List<T> listAll(WsmanConnection connection, HypervTypes.WmiClass<T> type, Filter... filters)
			throws HypervException {
		ManagedReference query = connection.newReference(type);
		for (Filter filter : filters) {
			query.addSelector(filter.getName(), filter.getValue());
		}
		try {
			DeserializeContext context = DeserializeContext.create(connection);
			List<T> result = new ArrayList<>();
			for (ManagedInstance instance : connection.enumerate(query)) {
				result.add(SerializationHelper.deserialize(type.modelClass, instance, context));
			}
			return result;
		} catch (Exception e) {
			throw new HypervException(e);
		}
	}

	/**
	 * References to the instances linked to a source instance through an association.
	 * @param connection connection to the host
	 * @param sourceType class of the source instance
	 * @param selectorName key property of the source instance
	 * @param selectorValue its value
	 * @param resultType class of the linked instances
	 * @param associationClass association class name
	 * @return references to the linked instances
	 * @throws HypervException on failure
	 */
	public static List<ManagedReference> getRelated(WsmanConnection connection, HypervTypes.WmiClass<?> sourceType,
			String selectorName, Object selectorValue, HypervTypes.WmiClass<?> resultType, String associationClass)
			throws HypervException {
		try {
			return connection.enumerateAssociated(sourceType.namespace,
					connection.newReference(sourceType).addSelector(selectorName, selectorValue),
					associationClass, resultType.className);
		} catch (Exception e) {
			throw new HypervException(e);
		}
	}
}
