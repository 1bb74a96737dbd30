package intel.management.wsman.core.model.types;

import intel.management.wsman.core.system.WsmanConnection;

/**
 * Works through a WS-Management connection that it is handed.
 */
public interface WsmanConnectionAware {

	/**
	 * @param connection connection to the host
	 */
	void setConnection(WsmanConnection connection);

	/**
	 * @return connection to the host
	 */
	WsmanConnection getConnection();
}
