package intel.management.wsman.core.util;

import intel.management.wsman.core.exception.InstanceConstructionException;
import intel.management.wsman.core.model.types.WsmanConnectionAware;
import intel.management.wsman.core.system.ManagedInstance;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reads instances into models.
 */
public final class SerializationHelper {

	private SerializationHelper() {
	}

	/**
	 * Builds a model and fills each field whose name matches a property, case aside.
	 * @param <T> model class
	 * @param type model class, with a no-argument constructor
	 * @param instance the instance, or null
	 * @param context what the model is handed
	 * @return the model, or null for no instance
	 * @throws InstanceConstructionException when the model cannot be built
	 */
	public static <T> T deserialize(Class<T> type, ManagedInstance instance, DeserializeContext context)
			throws InstanceConstructionException {
		if (null == instance) {
			return null;
		}
		try {
			T model = type.getDeclaredConstructor().newInstance();
			for (Field field : type.getDeclaredFields()) {
				for (Map.Entry<String, Object> property : instance.getProperties().entrySet()) {
					if (field.getName().equalsIgnoreCase(property.getKey())) {
						field.setAccessible(true);
						field.set(model, convert(field.getType(), property.getValue(), context));
					}
				}
			}
			if (model instanceof WsmanConnectionAware) {
				((WsmanConnectionAware) model).setConnection(context.getConnection());
			}
			return model;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new InstanceConstructionException("Cannot build " + type.getSimpleName() + " from "
					+ instance.getName(), e);
		}
	}

	private static Object convert(Class<?> type, Object value, DeserializeContext context)
			throws InstanceConstructionException {
		if (value instanceof ManagedInstance) {
			return deserialize(type, (ManagedInstance) value, context);
		}
		if (null == value || String.class == type) {
			return value;
		}
		String text = value.toString().trim();
		if (Long.class == type) {
			return Long.valueOf(text);
		}
		if (Integer.class == type) {
			return Integer.valueOf(text);
		}
		return Boolean.class == type ? Boolean.valueOf(text) : value;
	}
}
