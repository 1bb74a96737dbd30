package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.DiskLookupException;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.InstanceConstructionException;
import intel.management.wsman.core.exception.LookupDeadlineExpiredException;
import intel.management.wsman.core.model.cim.Win32_DiskDrive;
import intel.management.wsman.core.model.cim.Win32_Service;
import intel.management.wsman.core.model.hyperv.Msvm_DiskDrive;
import intel.management.wsman.core.model.storage.IScsiResponse;
import intel.management.wsman.core.model.storage.MSFT_Disk;
import intel.management.wsman.core.model.storage.MSFT_iSCSISession;
import intel.management.wsman.core.model.storage.MSFT_iSCSITarget;
import intel.management.wsman.core.model.storage.MSFT_iSCSITargetPortal;
import intel.management.wsman.core.model.types.WsmanConnectionAware;
import intel.management.wsman.core.system.ManagedInstance;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanException;
import intel.management.wsman.core.system.call.InvokeRequest;
import intel.management.wsman.core.util.DeserializeContext;
import intel.management.wsman.core.util.Filter;
import intel.management.wsman.core.util.SerializationHelper;
import intel.management.wsman.core.util.WsmanHelper;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Remoting service to mount and un-mount iSCSI targets in the hosts.
 */
@SuppressWarnings("unused")
public class IScsiService implements WsmanConnectionAware {

	private static final String SERVICE_NAME = "MSiSCSI";

	/** Request budget of a disk lookup without a deadline, and the allowance a failing
	 * request must have had for its stall to count against the storage provider. */
	private static final int LOOKUP_RESPONSE_TIMEOUT_MS = 30_000;

	/** Retries granted to a disk lookup request. */
	private static final int LOOKUP_RETRIES = 0;

	/** Request budget of a disk lookup under a deadline; the deadline itself cuts
	 * requests shorter. */
	private static final int MAX_REQUEST_ALLOWANCE_MS = 600_000;

	/** iSCSI sessions whose storage provider stalled a lookup request. Later lookups
	 * for these sessions skip the storage provider. */
	private final Set<String> storageStalledSessions = new HashSet<>();

	/** Timeout markers in the failure messages of operations that timed out. */
	private static final String[] WSMAN_OPERATION_TIMEOUT_MARKERS = {
		"2150858793", "0x80338029", "wsman:TimedOut", "faultDetail/TimedOut"};

	/**
	 * Steps tried by the last resolution, quoted in its failure message. Written only when a
	 * resolution ends without a drive number.
	 */
	private volatile String lastResolutionDetail;

	/** Status reported when the last resolution found no drive number. */
	private volatile DiskLookupException.Status resolutionStatus = DiskLookupException.Status.UNAVAILABLE;

	/** Whether the last {@link #findDriveNumbersInCim} call matched any host disk. */
	private volatile boolean cimMatchedAnyDrive;

	/** Whether the last {@link #findDriveNumbersInCim} call enumerated the host disks. */
	private volatile boolean cimEnumerated;

	/** Whether the last {@link #findDriveNumbersInCim} call matched several host disks
	 * by serial suffix but none by the serial number itself, and so left nothing to take. */
	private volatile boolean cimAmbiguousIdentity;

	/** Host disks matched by the last {@link #findDriveNumbersInCim} call, exactly or by
	 * suffix: selectable ones first, then assigned ones, then excluded ones. */
	private final List<CimMatch> cimMatches = new ArrayList<>();

	/** Serial characters shown in a diagnostic before the rest is cut. */
	private static final int MAX_RENDERED_SERIAL_CHARS = 64;

	/** Matches described in a summary; the rest are counted. */
	private static final int MAX_DESCRIBED_MATCHES = 4;

	/** Length beyond which no further match is described in a summary. */
	private static final int MAX_MATCH_SUMMARY_CHARS = 700;

	/** Failures of the last resolution's steps, attached as suppressed to the disk
	 * lookup exception. */
	private final List<Throwable> stepFailures = new ArrayList<>();

	/**
	 * Property and selector names of the iSCSI storage classes.
	 */
	public static final String NODE_ADDRESS = "NodeAddress";

	public static final String TARGET_PORTAL_ADDRESS = "TargetPortalAddress";

	public static final String TARGET_PORTAL_PORT_NUMBER = "TargetPortalPortNumber";

	public static final String AUTHENTICATION_TYPE = "AuthenticationType";

	public static final String IS_DATA_DIGEST = "IsDataDigest";

	public static final String IS_HEADER_DIGEST = "IsHeaderDigest";

	public static final String REPORT_TO_PNP = "ReportToPnP";

	public static final String IS_MULTIPATH_ENABLED = "IsMultipathEnabled";

	public static final String IS_PERSISTENT = "IsPersistent";

	public static final String SESSION_IDENTIFIER = "SessionIdentifier";

	public static final String SERIAL_NUMBER = "SerialNumber";

	/**
	 * Not serialized with the service and must be set again through setConnection.
	 */
	protected transient WsmanConnection connection;
	
	@Override
	public void setConnection(WsmanConnection connection) {
		this.connection = connection;
	}

	@Override
	public WsmanConnection getConnection() {
		return this.connection;
	}

	/**
	 * Validate if MS iSCSI service is running in Hyper-V host. 
	 * @return true if it is running
	 * @throws HypervException on failure
	 */
	public boolean isServiceRunning() throws HypervException {
		List<Win32_Service> services = WsmanHelper.listAll(connection, HypervTypes.CIM_TYPE.WIN32_SERVICE, Filter.eq("Name", SERVICE_NAME));		
		if (null == services || services.isEmpty()) {
			throw new HypervException("MS iSCSI initiator service not found");
		}
		// Only the first listed service is checked, and the state must equal "Running" exactly,
		// case included.
		return services.get(0).getState().equals("Running");
	}

	/**
	 * Starts Running MS iSCSI service is running in Hyper-V host. 
	 * @throws HypervException on failure
	 */
	public void startService() throws HypervException {
		try {
			ManagedReference ref = connection.newReference(HypervTypes.CIM_TYPE.WIN32_SERVICE);
			ref.addSelector("Name", SERVICE_NAME);
			ManagedInstance parameters = ref.createMethodInput("StartService");
			ManagedInstance mi = ref.invoke(new InvokeRequest(parameters));
			IScsiResponse response = SerializationHelper.deserialize(IScsiResponse.class, mi, DeserializeContext.create(connection));
			if (0 != response.getReturnValue()) {
				throw new HypervException("Execution failed: " + response.getReturnValue());
			}			
		} catch (Exception e) {
			// The HypervException thrown above for a non-zero return value is caught here too and
			// wrapped.
			throw new HypervException(e);
		}
	}
	
	/**
	 * Get the MSFT portal object 
	 * @param address Remote host portal address
	 * @param port Remote host portal port
	 * @return portal or null
	 * @throws HypervException on failure
	 */
	public MSFT_iSCSITargetPortal getTargetPortal(String address, int port) throws HypervException {
		List<MSFT_iSCSITargetPortal> portals = WsmanHelper.listAll(connection, HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET_PORTAL, 
				Filter.eq("TargetPortalAddress", address),
				Filter.eq("TargetPortalPortNumber", port));
		// The first matching portal, or null when none matches.
		return portals.isEmpty() ? null : portals.get(0);
	}
	
	/**
	 * Add a MSFT portal in this host 
	 * @param portal Remote host portal address
	 * @param port Remote host portal port
	 * @return portal if success otherwise null
	 * @throws HypervException on failure
	 */
	public MSFT_iSCSITargetPortal addTargetPortal(String portal, int port) throws HypervException {
		try {
			ManagedReference ref = connection.newReference(HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET_PORTAL);
			ManagedInstance parameters = ref.createMethodInput("New")
					.addProperty(TARGET_PORTAL_ADDRESS, portal)
					.addProperty(TARGET_PORTAL_PORT_NUMBER, port);
			ManagedInstance mi = ref.invoke(new InvokeRequest(parameters));
			IScsiResponse response = SerializationHelper.deserialize(IScsiResponse.class, mi, DeserializeContext.create(connection));
			if (0 == response.getReturnValue()) {
				return response.getCreatedTargetPortal();
			}
			throw new HypervException("Execution failed: " + response.getReturnValue());
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers can still see it.
			Thread.currentThread().interrupt();
			throw new HypervException(e);
		} catch (Exception e) {
			throw new HypervException(e);
		}
	}

	/**
	 * Remove a MSFT portal in this host 
	 * @param portal Remote host portal address
	 * @param port Remote host portal port
	 * @throws HypervException on failure
	 */
	public void removeTargetPortal(String portal, int port) throws HypervException {
		try {
			ManagedReference ref = connection.newReference(HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET_PORTAL);
			ref.addSelector(TARGET_PORTAL_ADDRESS, portal);
			ManagedInstance parameters = ref.createMethodInput("Remove")
					.addProperty(TARGET_PORTAL_ADDRESS, portal)
					.addProperty(TARGET_PORTAL_PORT_NUMBER, port);
			ManagedInstance mi = ref.invoke(new InvokeRequest(parameters));
			IScsiResponse response = SerializationHelper.deserialize(IScsiResponse.class, mi, DeserializeContext.create(connection));
			if (0 != response.getReturnValue()) {
				throw new HypervException("Execution failed: " + response.getReturnValue());
			}			
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HypervException(e);
		} catch (Exception e) {
			throw new HypervException(e);
		}
	}
	
	/**
	 * Get configured targets in a give portal
	 * @param portal portal
	 * @return list of targets in the portal
	 * @throws HypervException on failure
	 * */
	public List<MSFT_iSCSITarget> getTargets(MSFT_iSCSITargetPortal portal) throws HypervException {
		try {
			List<ManagedReference> targets = WsmanHelper.getRelated(connection, HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET_PORTAL, 
					"TargetPortalAddress", portal.getTargetPortalAddress(),
					HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET,
					"MSFT_iSCSITargetToiSCSITargetPortal");
			ArrayList<MSFT_iSCSITarget> result = new ArrayList<MSFT_iSCSITarget>();
			if (null != targets && !targets.isEmpty()) {
				DeserializeContext ctx = DeserializeContext.create(connection);
				for (ManagedReference target : targets) {
					result.add(SerializationHelper.deserialize(MSFT_iSCSITarget.class, target.get(), ctx));
				}
			}
			return result;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HypervException(e);
		} catch (Exception e) {
			throw new HypervException(e);
		}
	}

	/**
	 * Create iSCSI session with target 
	 */
	public MSFT_iSCSISession connectTarget(String node, String portal, int port) throws HypervException {
		try {
			ManagedReference ref = connection.newReference(HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET);
			ManagedInstance parameters = ref.createMethodInput("Connect")
					.addProperty(NODE_ADDRESS, node)
					.addProperty(TARGET_PORTAL_ADDRESS, portal)
					.addProperty(TARGET_PORTAL_PORT_NUMBER, port)
					.addProperty(IS_DATA_DIGEST, false)
					.addProperty(IS_HEADER_DIGEST, false)
					.addProperty(REPORT_TO_PNP, true)
					.addProperty(IS_MULTIPATH_ENABLED, false)
					.addProperty(IS_PERSISTENT, false);
			ManagedInstance mi = ref.invoke(new InvokeRequest(parameters));
			IScsiResponse response = SerializationHelper.deserialize(IScsiResponse.class, mi, DeserializeContext.create(connection));
			if (0 == response.getReturnValue()) {
				return response.getCreatediSCSISession();
			}
			throw new HypervException("Execution failed: " + response.getReturnValue());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HypervException(e);
		} catch (Exception e) {
			throw new HypervException(e);
		}
	}

	/**
	 * Terminate iSCSI session with target 
	 */
	public void disconnectTarget(String node, String sessionIdentifier) throws HypervException {
		try {
			ManagedReference ref = connection.newReference(HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET);
			ref.addSelector(NODE_ADDRESS, node);
			ManagedInstance parameters = ref.createMethodInput("Disconnect");
			// Without a session identifier, Disconnect is sent with only the node address
			// selector.
			if (null != sessionIdentifier) {
				parameters.addProperty(SESSION_IDENTIFIER, sessionIdentifier);
			}
			ManagedInstance mi = ref.invoke(new InvokeRequest(parameters));
			IScsiResponse response = SerializationHelper.deserialize(IScsiResponse.class, mi, DeserializeContext.create(connection));
			if (0 != response.getReturnValue()) {
				throw new HypervException("Execution failed: " + response.getReturnValue());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HypervException(e);
		} catch (Exception e) {
			throw new HypervException(e);
		}
	}

	/**
	 * Reload info about the iscsi target
	 * @param node Target ID
	 * @throws HypervException HypervException
	 */
	public void RefreshIscsiTarget(String node) throws HypervException {
		try {
			ManagedReference ref = connection.newReference(HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET);
			ref.addSelector(NODE_ADDRESS, node);
			ManagedInstance parameters = ref.createMethodInput("Update");
			ManagedInstance mi = ref.invoke(new InvokeRequest(parameters));
			IScsiResponse response = SerializationHelper.deserialize(IScsiResponse.class, mi, DeserializeContext.create(connection));
			if (response.getReturnValue() != 0) {
				throw new HypervException("Update failed: " + response.getReturnValue());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HypervException(e);
		} catch (Exception e) {
			throw new HypervException(e);
		}
	}

	/**
	 * Find the MSFT_iSCSITarget associated with the given node address and check whether is connected. 
	 * @param node - Node address
	 * @return true if connected. False otherwise.
	 * @throws HypervException HypervException
	 */
	public boolean isTargetConnected(String node) throws HypervException
	{
		List<MSFT_iSCSITarget> targets = WsmanHelper.listAll(connection, HypervTypes.STORAGE_TYPE.MSFT_ISCSI_TARGET, Filter.eq("NodeAddress", node));
		// A target whose connected flag is null counts as not connected. Any connected target with
		// this node address is enough.
		return targets.stream().anyMatch(target -> Boolean.TRUE.equals(target.getIsConnected()));
	}

	/**
	 * Find a disk served by the iSCSI session with a given serial number.
	 *
	 * This method maps the session's disk to a host disk number, by session association
	 * or by the disk serial number, and that number to the Hyper-V disk drive.
	 * @param session iSCSI session
	 * @param serialNumber disk serial number in Hyper-V
	 * @return disk drive instance
	 * @throws HypervException HypervException
	 */
	public Msvm_DiskDrive findDisk(MSFT_iSCSISession session, String serialNumber) throws HypervException {
		// An empty set leaves every drive selectable.
		return findDisk(session, serialNumber, Collections.emptySet());
	}

	/**
	 * Find a disk served by the iSCSI session with a given serial number.
	 *
	 * Drive numbers in {@code assignedDrives} are not selected again.
	 */
	public Msvm_DiskDrive findDisk(MSFT_iSCSISession session, String serialNumber, Set<Long> assignedDrives)
			throws HypervException {
		// A null deadline runs the lookup under the fixed 30 000 ms request budget.
		return findDisk(session, serialNumber, assignedDrives, null);
	}

	/**
	 * Resolve the disk under a deadline: requests are cut off at the deadline and the
	 * lookup stops there.
	 *
	 * @param session iSCSI session
	 * @param serialNumber disk serial number in Hyper-V
	 * @param assignedDrives drive numbers already mapped by this run
	 * @param deadlineMs the deadline, in ms from the epoch
	 * @return disk drive instance
	 * @throws HypervException HypervException
	 */
	public Msvm_DiskDrive findDisk(MSFT_iSCSISession session, String serialNumber,
			Set<Long> assignedDrives, long deadlineMs) throws HypervException {
		// Boxed so the private overload treats the lookup as bounded by a deadline.
		return findDisk(session, serialNumber, assignedDrives, Long.valueOf(deadlineMs));
	}

	private Msvm_DiskDrive findDisk(MSFT_iSCSISession session, String serialNumber,
			Set<Long> assignedDrives, Long deadlineMs) throws HypervException {
		if (null == deadlineMs) {
			// Without a deadline each lookup request gets 30 000 ms and no retries.
			WsmanConnection.setLookupBudget(LOOKUP_RESPONSE_TIMEOUT_MS, LOOKUP_RETRIES);
		} else {

			// Requests may take up to the ceiling; the deadline cuts them shorter
			WsmanConnection.setLookupBudget(MAX_REQUEST_ALLOWANCE_MS, LOOKUP_RETRIES);
			WsmanConnection.applyLookupDeadline(deadlineMs);
		}
		try {
			Long driveNumber = resolveDriveNumber(session, serialNumber, assignedDrives, deadlineMs);
			if (null == driveNumber) {
				throw withStepFailures(new DiskLookupException(resolutionStatus,
						"Failed to resolve disk number for session, serial number: " + serialNumber
								+ " [" + lastResolutionDetail + "]"));
			}
			// The first Hyper-V drive with an equal number wins. Objects.equals lets a drive
			// without a number be passed over.
			for (Msvm_DiskDrive virtual : WsmanHelper.listAll(connection, HypervTypes.HYPERV_TYPE.MSVM_DISK_DRIVE)) {
				if (Objects.equals(virtual.getDriveNumber(), driveNumber)) {
					return virtual;
				}
			}
			// The drive number was resolved on this host, but Hyper-V lists no disk drive with it
			throw withStepFailures(new DiskLookupException(DiskLookupException.Status.UNMAPPED,
					"Host disk " + driveNumber + " is not offered by Hyper-V, serial number: "
							+ serialNumber, true));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HypervException(e);
		} catch (DiskLookupException e) {
			throw e;
		} catch (HypervException e) {
			// A deadline expiry anywhere in the failure is reported as BUDGET_EXHAUSTED, anything
			// else as UNAVAILABLE. The step failures and the cause are attached as suppressed.
			DiskLookupException failed = withStepFailures(new DiskLookupException(
					LookupDeadlineExpiredException.isExpiry(e)
							? DiskLookupException.Status.BUDGET_EXHAUSTED
							: DiskLookupException.Status.UNAVAILABLE,
					"Failed to map disk to Msvm_DiskDrive, serial number: " + serialNumber + ": " + e.getMessage(),
					true));
			failed.addSuppressed(e);
			throw failed;
		} catch (Exception e) {
			DiskLookupException failed = withStepFailures(new DiskLookupException(
					LookupDeadlineExpiredException.isExpiry(e)
							? DiskLookupException.Status.BUDGET_EXHAUSTED
							: DiskLookupException.Status.UNAVAILABLE,
					"Failed to resolve Msvm_DiskDrive, serial number: " + serialNumber + ": " + e));
			failed.addSuppressed(e);
			throw failed;
		} finally {
			// The budget and deadline are set through static calls, so they are cleared on every
			// exit, including failures, before later requests run.
			WsmanConnection.clearLookupDeadline();
			WsmanConnection.clearLookupBudget();
		}
	}

	/** Whether a request failed for lack of an answer: a socket timeout, an interrupt,
	 * or an operation timeout marker in a failure message. */
	private static boolean isStall(Exception failure) {
		// Walks the whole cause chain, since a timeout is often wrapped several times.
		for (Throwable cause = failure; null != cause; cause = cause.getCause()) {
			if (cause instanceof SocketTimeoutException || cause instanceof InterruptedException) {
				return true;
			}
			String message = cause.getMessage();
			if (null != message) {
				for (String marker : WSMAN_OPERATION_TIMEOUT_MARKERS) {
					if (message.contains(marker)) {
						return true;
					}
				}
			}
		}
		// The interrupt flag is checked last, in case an interrupt left no trace in the chain.
		return Thread.currentThread().isInterrupted();
	}

	private Long resolveDriveNumber(MSFT_iSCSISession session, String serialNumber, Set<Long> assignedDrives,
			Long deadlineMs)
			throws HypervException, WsmanException, InstanceConstructionException, InterruptedException {
		String sessionIdentifier = session.getSessionIdentifier();
		StringBuilder attempted = new StringBuilder();
		// These per-resolution fields are instance state, reset at the start of each resolution.
		// The CIM fields are reset in findDriveNumbersInCim.
		stepFailures.clear();
		resolutionStatus = DiskLookupException.Status.UNAVAILABLE;
		boolean skipStorage = storageStalledSessions.contains(sessionIdentifier);

		// The storage provider steps get a third of the remaining time, leaving the
		// rest for the CIM fallback
		Long storagePhaseDeadline = null == deadlineMs ? null : Long.valueOf(Math.min(deadlineMs,
				System.currentTimeMillis() + storagePhaseAllowanceMs(deadlineMs)));
		if (!skipStorage) {
			// Narrows requests to the storage phase. The finally block below restores the full
			// deadline for the next step.
			WsmanConnection.applyLookupDeadline(storagePhaseDeadline);
			// Disk associated with the iSCSI session
			try {
				List<ManagedReference> disksBySession = WsmanHelper.getRelated(connection, HypervTypes.STORAGE_TYPE.MSFT_ISCSI_SESSION,
						"SessionIdentifier", sessionIdentifier,
						HypervTypes.STORAGE_TYPE.MSFT_DISK,
						"MSFT_iSCSISessionToDisk");
				if (null != disksBySession && !disksBySession.isEmpty()) {
					// Only the first associated disk is considered. If its number is already
					// assigned, resolution goes on to the serial number query.
					MSFT_Disk disk = SerializationHelper.deserialize(MSFT_Disk.class, disksBySession.get(0).get(),
							DeserializeContext.create(connection));
					if (null != disk && null != disk.getNumber() && isSelectable(disk.getNumber(), assignedDrives)) {
						return disk.getNumber();
					}
				}
				attempted.append("session association: no disk; ");
				storageStalledSessions.remove(sessionIdentifier);
			} catch (Exception ex) {
				attempted.append("session association: ").append(ex.getMessage()).append("; ");
				stepFailures.add(ex);
				// An interrupt ends the whole lookup here instead of falling through to the next
				// step.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("Interrupted while resolving disk number");
				}
				if (isStall(ex)) {
					// Only a stall under at least the ordinary 30 000 ms allowance marks the
					// session, so later lookups skip the provider. A stall under a request cut
					// short by the phase deadline only skips the provider for this call.
					if (failingRequestHadFairAllowance()) {
						storageStalledSessions.add(sessionIdentifier);
					}
					skipStorage = true;
				}
			} finally {
				WsmanConnection.applyLookupDeadline(deadlineMs);
			}
		} else {
			attempted.append("session association: skipped, storage provider stalled for this disk; ");
		}

		// Without a serial number neither the serial query nor the CIM step can run. The status
		// stays UNAVAILABLE.
		if (null == serialNumber) {
			lastResolutionDetail = attempted.toString();
			return null;
		}

		// Same provider as above: after a stall there, the serial number query is skipped too

		if (!skipStorage) {
			WsmanConnection.applyLookupDeadline(storagePhaseDeadline);
			try {
				List<MSFT_Disk> disksBySerialNumber = WsmanHelper.listAll(connection, HypervTypes.STORAGE_TYPE.MSFT_DISK,
						Filter.eq("SerialNumber", serialNumber));
				for (MSFT_Disk disk : disksBySerialNumber) {
					if (null != disk.getNumber() && isSelectable(disk.getNumber(), assignedDrives)) {
						return disk.getNumber();
					}
				}
				attempted.append("serial number: no disk; ");
				storageStalledSessions.remove(sessionIdentifier);
			} catch (Exception ex) {
				attempted.append("serial number: ").append(ex.getMessage()).append("; ");
				stepFailures.add(ex);
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("Interrupted while resolving disk number");
				}
				// A stall here needs no skip flag, because only the CIM step follows.
				if (isStall(ex) && failingRequestHadFairAllowance()) {
					storageStalledSessions.add(sessionIdentifier);
				}
			} finally {
				WsmanConnection.applyLookupDeadline(deadlineMs);
			}
		} else {
			attempted.append("serial number: skipped, same provider; ");
		}

		try {
			// Last resort, independent of the storage provider: the host's
			// Win32_DiskDrive enumeration, matched by serial number
			List<Long> candidates = findDriveNumbersInCim(serialNumber, assignedDrives);
			// Exactly one candidate is taken. Several exact candidates are reported as AMBIGUOUS.
			if (1 == candidates.size()) {
				return candidates.get(0);
			}
			if (candidates.isEmpty()) {
				// An empty result with cimEnumerated false means the serial normalized to null.
				if (!cimEnumerated) {
					attempted.append("cimv2: not queried; ");
				} else if (cimAmbiguousIdentity) {
					attempted.append("cimv2: serial matched more than one host disk, several suffix matches and none exact: ")
							.append(describeCimMatches()).append("; ");
					resolutionStatus = DiskLookupException.Status.AMBIGUOUS;
				} else if (cimMatchedAnyDrive) {
					attempted.append("cimv2: matched only drives already assigned in this run: ")
							.append(describeCimMatches()).append("; ");
					resolutionStatus = DiskLookupException.Status.CONFLICT;
				} else {
					attempted.append("cimv2: no disk; ");
					resolutionStatus = DiskLookupException.Status.ABSENT;
				}
			} else {
				attempted.append("cimv2: serial matched more than one host disk, several exact matches: ")
						.append(describeCimMatches()).append("; ");
				resolutionStatus = DiskLookupException.Status.AMBIGUOUS;
			}
		} catch (Exception ex) {
			attempted.append("cimv2: ").append(ex.getMessage()).append("; ");
			stepFailures.add(ex);
			// Only an expired deadline changes the status. Any other failure here leaves it
			// UNAVAILABLE.
			if (LookupDeadlineExpiredException.isExpiry(ex)) {

				// Not proof: the enumeration simply did not answer in time
				resolutionStatus = DiskLookupException.Status.BUDGET_EXHAUSTED;
			}
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException("Interrupted while resolving disk number");
			}
		}

		lastResolutionDetail = attempted.toString();
		return null;
	}

	/** Whether the failing request was granted at least the ordinary lookup timeout,
	 * so that its stall counts against the storage provider. */
	private static boolean failingRequestHadFairAllowance() {
		Integer granted = WsmanConnection.lastRequestAllowanceMs();
		// A missing allowance never counts as fair.
		return null != granted && granted >= LOOKUP_RESPONSE_TIMEOUT_MS;
	}

	private DiskLookupException withStepFailures(DiskLookupException failed) {
		for (Throwable stepFailure : stepFailures) {
			failed.addSuppressed(stepFailure);
		}
		return failed;
	}

	/** A third of the time left until the deadline; nothing once it has passed. */
	private static long storagePhaseAllowanceMs(long deadlineMs) {
		long remaining = deadlineMs - System.currentTimeMillis();
		// Integer division rounds down: 90 001 ms left gives 30 000 ms. A past deadline gives 0.
		return Math.max(0, remaining / 3);
	}

	/**
	 * Whether a drive number is not among the drives already assigned; without a set,
	 * every drive is selectable.
	 */
	private static boolean isSelectable(Long driveNumber, Set<Long> assignedDrives) {
		// A null set makes every drive selectable.
		return null == assignedDrives || !assignedDrives.contains(driveNumber);
	}

	/**
	 * Find host disk drives exposing this serial number in CIMv2 Win32_DiskDrive.
	 *
	 * A host serial matches exactly, ignoring case, or by its normalized form.
	 */
	private List<Long> findDriveNumbersInCim(String serialNumber, Set<Long> assignedDrives)
			throws HypervException {
		cimMatchedAnyDrive = false;
		cimEnumerated = false;
		cimAmbiguousIdentity = false;
		cimMatches.clear();
		// A serial that normalizes to null skips the enumeration and leaves cimEnumerated false.
		// The caller reports this as "not queried".
		String normalized = normalizeSerial(serialNumber);
		if (null == normalized) {
			return Collections.emptyList();
		}
		List<Win32_DiskDrive> allDrives = WsmanHelper.listAll(connection, HypervTypes.CIM_TYPE.WIN32_DISK_DRIVE);

		Map<Long, Boolean> exactByDrive = new LinkedHashMap<Long, Boolean>();
		Map<Long, String> serialByDrive = new LinkedHashMap<Long, String>();
		for (Win32_DiskDrive drive : allDrives) {
			if (null == drive.getIndex()) {
				continue;
			}
			String hostSerial = drive.getSerialNumber();
			// The exact test compares the raw strings, ignoring case but not padding. The
			// normalized test trims.
			boolean exact = null != hostSerial && hostSerial.equalsIgnoreCase(serialNumber);
			if (!exact && !normalized.equals(normalizeSerial(hostSerial))) {
				continue;
			}
			// A drive index can be listed more than once. It counts as exact if any of its
			// listings matched exactly.
			exactByDrive.merge(drive.getIndex(), exact, (left, right) -> left || right);
			// A suffix match never replaces a serial already recorded for this index. An exact
			// match always does, so the shown serial is the exact one when there is one.
			if (!exact && serialByDrive.containsKey(drive.getIndex())) {
				continue;
			}
			serialByDrive.put(drive.getIndex(), hostSerial);
		}
		cimEnumerated = true;
		// True also when every match was assigned or excluded.
		cimMatchedAnyDrive = !exactByDrive.isEmpty();

		// Exact matches take precedence over suffix matches
		boolean anyExact = exactByDrive.containsValue(true);
		List<Long> identity = new ArrayList<Long>();
		List<CimMatch> taken = new ArrayList<CimMatch>();
		List<CimMatch> excluded = new ArrayList<CimMatch>();
		for (Map.Entry<Long, Boolean> entry : exactByDrive.entrySet()) {
			// When any drive matched exactly, only exact matches form the identity and suffix
			// matches are excluded. Otherwise every suffix match is in it.
			boolean inIdentity = !anyExact || entry.getValue();
			boolean assigned = !isSelectable(entry.getKey(), assignedDrives);
			CimMatch match = new CimMatch(entry.getKey(), serialByDrive.get(entry.getKey()),
					entry.getValue(), assigned, !inIdentity);
			if (!inIdentity) {
				excluded.add(match);
				continue;
			}
			identity.add(entry.getKey());
			if (assigned) {
				taken.add(match);
			} else {
				cimMatches.add(match);
			}
		}

		// Selectable matches first, then assigned ones, then excluded ones
		cimMatches.addAll(taken);
		cimMatches.addAll(excluded);
		// Several suffix matches and no exact one give no answer, even if only one of them is
		// selectable. A single suffix match is taken like an exact one.
		if (!anyExact && identity.size() > 1) {
			cimAmbiguousIdentity = true;
			return Collections.emptyList();
		}
		// Assigned drives stay in the identity for the ambiguity check but are never returned.
		List<Long> eligible = new ArrayList<Long>();
		for (Long driveNumber : identity) {
			if (isSelectable(driveNumber, assignedDrives)) {
				eligible.add(driveNumber);
			}
		}
		return eligible;
	}

	private String describeCimMatches() {
		if (cimMatches.isEmpty()) {
			return "no drive recorded";
		}
		// Sized with Integer.MAX_VALUE so the length check below leaves room for the longest
		// possible " and N more" ending, whatever the real count turns out to be.
		String more = " and " + Integer.MAX_VALUE + " more";
		StringBuilder summary = new StringBuilder();
		int described = 0;
		for (CimMatch match : cimMatches) {
			if (MAX_DESCRIBED_MATCHES == described) {
				break;
			}
			String entry = (0 == described ? "" : ", ") + match.describe();
			// The first entry is always kept, however long. Each later entry is added only if the
			// summary can still take it plus the widest count ending within
			// MAX_MATCH_SUMMARY_CHARS.
			if (0 < described && summary.length() + entry.length() + more.length() > MAX_MATCH_SUMMARY_CHARS) {
				break;
			}
			summary.append(entry);
			described++;
		}
		// Counts every match left out, whether the loop stopped at MAX_DESCRIBED_MATCHES or at the
		// length limit.
		int omitted = cimMatches.size() - described;
		if (0 < omitted) {
			summary.append(" and ").append(omitted).append(" more");
		}
		return summary.toString();
	}

	/** A serial number as shown in a diagnostic: quoted with quotes and backslashes
	 * escaped, cut at {@link #MAX_RENDERED_SERIAL_CHARS}, braces shown as parentheses
	 * and padding characters as spaces, followed by its full length when cut and by
	 * its leading and trailing padding counts. */
	static String renderSerial(String serial) {
		if (null == serial) {
			return "(no serial)";
		}
		int leading = 0;
		while (leading < serial.length() && isPadding(serial.charAt(leading))) {
			leading++;
		}
		int trailing = 0;
		// Stops where the leading run ended, so an all-padding serial is counted once, as leading.
		// For example, "  ab " gives 2 leading and 1 trailing.
		while (leading + trailing < serial.length()
				&& isPadding(serial.charAt(serial.length() - 1 - trailing))) {
			trailing++;
		}
		String shown = serial;
		if (serial.length() > MAX_RENDERED_SERIAL_CHARS) {
			shown = serial.substring(0, MAX_RENDERED_SERIAL_CHARS);
			// Drops a high surrogate left at the cut so a pair is not split. The shown part can
			// then be 63 chars.
			if (Character.isHighSurrogate(shown.charAt(shown.length() - 1))) {
				shown = shown.substring(0, shown.length() - 1);
			}
		}
		StringBuilder rendered = new StringBuilder("\"");
		for (int i = 0; i < shown.length(); i++) {
			char c = shown.charAt(i);
			if ('"' == c || '\\' == c) {
				rendered.append('\\').append(c);
			} else if ('{' == c) {
				rendered.append('(');
			} else if ('}' == c) {
				rendered.append(')');
			} else if (isPadding(c)) {
				rendered.append(' ');
			} else {
				rendered.append(c);
			}
		}
		rendered.append('"');
		// A cut serial is followed by its full length.
		if (shown.length() < serial.length()) {
			rendered.append(" cut from ").append(serial.length()).append(" chars");
		}
		if (0 < leading + trailing) {
			rendered.append(" padded ").append(leading).append(" leading, ")
					.append(trailing).append(" trailing");
		}
		return rendered.toString();
	}

	/** Whitespace and control characters. */
	private static boolean isPadding(char c) {
		return Character.isWhitespace(c) || Character.isISOControl(c);
	}

	/** A host disk matched by serial number, as described in diagnostics. */
	private static final class CimMatch {

		private final long index;

		private final String serial;

		private final boolean exact;

		private final boolean assigned;

		private final boolean excluded;

		CimMatch(long index, String serial, boolean exact, boolean assigned, boolean excluded) {
			this.index = index;
			this.serial = serial;
			this.exact = exact;
			this.assigned = assigned;
			this.excluded = excluded;
		}

		String describe() {
			return "disk " + index + " " + renderSerial(serial) + " ("
					+ (exact ? "exact" : "suffix")
					+ (assigned ? ", already assigned in this run" : "")
					+ (excluded ? ", excluded: an exact match takes precedence" : "")
					+ ")";
		}
	}

	/**
	 * Comparable form of a host serial number.
	 *
	 * Trimmed and lower-cased; when a dash follows the first character, only the part
	 * after the last dash is kept. Empty forms are null.
	 */
	private static String normalizeSerial(String serial) {
		if (null == serial) {
			return null;
		}
		String normalized = serial.trim().toLowerCase();
		// The test is greater than 0, so a dash in the first position keeps the whole form. For
		// example, " WD-AB-x9 " becomes "x9", while "-x9" stays "-x9".
		if (normalized.indexOf("-") > 0) {
			normalized = normalized.substring(normalized.lastIndexOf('-') + 1);
		}
		// A serial such as "ab-" leaves nothing after the dash and normalizes to null.
		return normalized.isEmpty() ? null : normalized;
	}
}
