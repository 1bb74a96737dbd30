/*
 * Example: a caller of IScsiService, one step after another, each step's result printed.
 * Run on the built classes:
 * java -cp target/classes examples/IScsiExample.java URL USER PASSWORD PORTAL PORT SERIAL
 */
import intel.management.wsman.core.exception.DiskLookupException;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.storage.MSFT_iSCSISession;
import intel.management.wsman.core.model.storage.MSFT_iSCSITarget;
import intel.management.wsman.core.model.storage.MSFT_iSCSITargetPortal;
import intel.management.wsman.core.services.IScsiService;
import intel.management.wsman.core.system.WsmanConnection;

public class IScsiExample {

	public static void main(String[] args) {
		IScsiService service = new IScsiService();
		// args[0] to args[2] are the endpoint URL, user and password, in the order WsmanConnection
		// takes them; the connection is set before the first service call.
		service.setConnection(new WsmanConnection(args[0], args[1], args[2]));
		String address = args[3];
		// A non-numeric port throws NumberFormatException before the try, so neither handler
		// catches it.
		int port = Integer.parseInt(args[4]);
		try {
			boolean running = service.isServiceRunning();
			System.out.println("MSiSCSI running: " + running);
			if (!running) {
				service.startService();
				System.out.println("MSiSCSI started, running: " + service.isServiceRunning());
			}
			MSFT_iSCSITargetPortal portal = service.getTargetPortal(address, port);
			System.out.println("Portal " + address + ":" + port + (null == portal ? " missing" : " found"));
			// A null portal means the host lacks it, so it is added; the added portal is then used
			// for discovery.
			if (null == portal) {
				portal = service.addTargetPortal(address, port);
				System.out.println("Portal added: " + portal.getTargetPortalAddress());
			}
			String node = null;
			for (MSFT_iSCSITarget target : service.getTargets(portal)) {
				System.out.println("Target " + target.getNodeAddress() + ", connected: " + target.getIsConnected());
				// Only the first target not connected is kept, and a null flag counts as not
				// connected: for targets A (true), B (null), C (false), node is B.
				if (null == node && !Boolean.TRUE.equals(target.getIsConnected())) {
					node = target.getNodeAddress();
				}
			}
			// With no target, or all of them connected, the run ends here and the portal stays.
			if (null == node) {
				System.out.println("No target left to connect");
				return;
			}
			MSFT_iSCSISession session = service.connectTarget(node, address, port);
			System.out.println("Connected to " + node + ", session " + session.getSessionIdentifier());
			System.out.println("Target connected: " + service.isTargetConnected(node));
			service.RefreshIscsiTarget(node);
			System.out.println("Target refreshed");
			System.out.println("Disk " + args[5] + " is Hyper-V drive " + service.findDisk(session, args[5]).getDriveNumber());
			// The session from connectTarget names what is disconnected.
			service.disconnectTarget(node, session.getSessionIdentifier());
			System.out.println("Disconnected, connected: " + service.isTargetConnected(node));
			service.removeTargetPortal(address, port);
			System.out.println("Portal removed");
		} catch (DiskLookupException e) {
			System.out.println("Disk lookup failed, " + e.getStatus() + ": " + e.getMessage());
			System.exit(1);
		} catch (HypervException e) {
			System.out.println("Failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
