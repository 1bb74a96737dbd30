package intel.management.wsman.core.util;

import intel.management.wsman.core.system.WsmanConnection;

/**
 * What models read from a host are handed: the connection they came through.
 */
public final class DeserializeContext {

	private final WsmanConnection connection;

	private DeserializeContext(WsmanConnection connection) {
		this.connection = connection;
	}

	/**
	 * @param connection connection the instances came through
	 * @return the context
	 */
	public static DeserializeContext create(WsmanConnection connection) {
		return new DeserializeContext(connection);
	}

	/**
	 * @return connection the instances came through
	 */
	public WsmanConnection getConnection() {
		return connection;
	}
}
