/*
 * Exercises IScsiService end to end over HTTP. Before each test a fresh HypervHostStub starts on a
 * free loopback port, loaded from the targets data file, and the service's WsmanConnection points
 * at it with the same credentials, so no host state carries over between tests. Tests change the
 * host's instances directly through add, drop and setStorageDelayMs to steer findDisk down each
 * lookup path. Each test then checks the returned drive number or the DiskLookupException status
 * and message. renderSerial is checked as a static function that needs no host.
 */
package intel.management.wsman.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intel.management.wsman.core.exception.DiskLookupException;
import intel.management.wsman.core.exception.DiskLookupException.Status;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.storage.MSFT_iSCSISession;
import intel.management.wsman.core.model.storage.MSFT_iSCSITarget;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.stubs.HypervHostStub;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Drives IScsiService through the WS-Management client against the host stand-in.
 */
class IScsiServiceTest {

	private static final String PORTAL = "san01.storage.test";

	private static final int PORT = 3260;

	private static final String NODE = "iqn.2026-01.test.storage.san01:vol1";

	/** Serial number of the disk NODE serves, per stubs/iscsi-targets.txt. */
	private static final String SERIAL = "SN4711A";

	private HypervHostStub host;

	private IScsiService service;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, and the connection URL is built from
		// host.port() afterwards, so the service must be wired only after the host has started.
		host = HypervHostStub.start(0, "admin", "secret", Path.of("stubs/iscsi-targets.txt"));
		service = new IScsiService();
		service.setConnection(new WsmanConnection("http://localhost:" + host.port() + "/wsman", "admin", "secret"));
	}

	@AfterEach
	void stop() {
		host.stop();
	}

	@Test
	void startsInitiatorServiceOnce() throws Exception {
		assertFalse(service.isServiceRunning());
		service.startService();
		assertTrue(service.isServiceRunning());
		// A second start on a running service must be reported as a HypervException rather than
		// silently accepted.
		assertThrows(HypervException.class, service::startService);
	}

	@Test
	void addsFindsAndRemovesPortal() throws Exception {
		assertNull(service.getTargetPortal(PORTAL, PORT));
		assertEquals(PORTAL, service.addTargetPortal(PORTAL, PORT).getTargetPortalAddress());
		assertEquals(PORTAL, service.getTargetPortal(PORTAL, PORT).getTargetPortalAddress());
		// This address has no line in the data file, so the host cannot reach it and adding it
		// must fail.
		assertThrows(HypervException.class, () -> service.addTargetPortal("unreachable.storage.test", PORT));
		service.removeTargetPortal(PORTAL, PORT);
		assertNull(service.getTargetPortal(PORTAL, PORT));
	}

	@Test
	void listsPortalTargets() throws Exception {
		List<String> nodes = service.getTargets(service.addTargetPortal(PORTAL, PORT)).stream()
				.map(MSFT_iSCSITarget::getNodeAddress).toList();
		// The expected order follows the data file lines for this portal, because the host creates
		// the targets in that order when the portal is first added.
		assertEquals(List.of(NODE, "iqn.2026-01.test.storage.san01:vol2"), nodes);
	}

	@Test
	void connectsRefreshesAndDisconnectsTarget() throws Exception {
		MSFT_iSCSISession session = connect();
		assertNotNull(session.getSessionIdentifier());
		assertTrue(service.isTargetConnected(NODE));
		service.RefreshIscsiTarget(NODE);
		assertThrows(HypervException.class, () -> service.RefreshIscsiTarget("iqn.2026-01.test.unknown:vol"));
		service.disconnectTarget(NODE, session.getSessionIdentifier());
		assertFalse(service.isTargetConnected(NODE));
	}

	@Test
	void findDiskMapsSessionDiskThroughEachStep() throws Exception {
		MSFT_iSCSISession session = connect();
		// The session association alone knows the disk: no serial matches
		assertEquals(0L, service.findDisk(session, "SN-UNKNOWN").getDriveNumber());
		// The storage classes stall past the deadline: Win32_DiskDrive answers within it
		host.setStorageDelayMs(2500);
		long deadline = System.currentTimeMillis() + 2000;
		// The host gives each new disk the lowest number free among Win32_DiskDrive and MSFT_Disk,
		// so the only connected disk is 0. With a 2000 ms deadline and a 2500 ms storage delay,
		// any wait on a storage class would overrun, so returning before the deadline shows the
		// answer came from root/cimv2.
		assertEquals(0L, service.findDisk(session, SERIAL, Set.of(), deadline).getDriveNumber());
		assertTrue(System.currentTimeMillis() < deadline);
		// Resets the delay so the remaining lookups in this test are not slowed.
		host.setStorageDelayMs(0);
		// The session links no disk and Win32_DiskDrive lists none: the serial number query answers
		host.drop("MSFT_Disk", "SerialNumber", SERIAL);
		// Dropping by serial also removes the session-to-disk link, so the session no longer leads
		// to any disk.
		host.drop("Win32_DiskDrive", "SerialNumber", SERIAL);
		host.add("MSFT_Disk", "ObjectId", "other", "Number", "3", "SerialNumber", "SN-OTHER");
		// The SN-OTHER disk on number 3 must be passed over; only this unlinked instance carries
		// SERIAL, so the expected result is 0.
		host.add("MSFT_Disk", "ObjectId", "unlinked", "Number", "0", "SerialNumber", SERIAL);
		assertEquals(0L, service.findDisk(session, SERIAL).getDriveNumber());
	}

	@Test
	void findDiskFailuresCarryStatusAndDetail() throws Exception {
		MSFT_iSCSISession session = connect();
		// A deadline one millisecond in the past fails before the host disk is resolved.
		assertFalse(assertFailure(Status.BUDGET_EXHAUSTED, "deadline passed",
				() -> service.findDisk(session, SERIAL, Set.of(), System.currentTimeMillis() - 1)).isHostDiskResolved());
		// With the Hyper-V drive for number 0 gone, the disk is still found but cannot be offered,
		// so isHostDiskResolved is true.
		host.drop("Msvm_DiskDrive", "DriveNumber", "0");
		assertTrue(assertFailure(Status.UNMAPPED, "not offered by Hyper-V", () -> service.findDisk(session, SERIAL))
				.isHostDiskResolved());
		// From here only Win32_DiskDrive can answer
		host.drop("MSFT_Disk", "SerialNumber", SERIAL);
		host.drop("Win32_DiskDrive", "SerialNumber", SERIAL);
		// Both sources that match by serial are now empty, so the failure is reported for
		// root/cimv2.
		assertFailure(Status.ABSENT, "cimv2: no disk", () -> service.findDisk(session, SERIAL));
		host.add("Win32_DiskDrive", "DeviceID", "exact", "Index", "0", "SerialNumber", SERIAL);
		host.add("Win32_DiskDrive", "DeviceID", "wd", "Index", "6", "SerialNumber", "WD-" + SERIAL);
		// The suffix match is excluded, as an exact one takes precedence
		assertFailure(Status.CONFLICT, "already assigned", () -> service.findDisk(session, SERIAL, Set.of(0L)));
		// A second exact match at index 5, with nothing excluded, must fail as ambiguous rather
		// than pick either one.
		host.add("Win32_DiskDrive", "DeviceID", "twin", "Index", "5", "SerialNumber", SERIAL);
		assertFailure(Status.AMBIGUOUS, "several exact matches", () -> service.findDisk(session, SERIAL));
		// Removes both exact matches and leaves the WD- one; adding ST- then gives two suffix
		// matches and no exact one.
		host.drop("Win32_DiskDrive", "SerialNumber", SERIAL);
		host.add("Win32_DiskDrive", "DeviceID", "st", "Index", "7", "SerialNumber", "ST-" + SERIAL);
		assertFailure(Status.AMBIGUOUS, "several suffix matches and none exact", () -> service.findDisk(session, SERIAL));
	}

	@Test
	void renderSerialEscapesCutsAndCountsPadding() {
		assertEquals("(no serial)", IScsiService.renderSerial(null));
		// Quote and backslash gain a backslash escape, and braces are shown as parentheses.
		assertEquals("\"a\\\"b\\\\c(d)\"", IScsiService.renderSerial("a\"b\\c{d}"));
		// Each whitespace character, tab and newline included, shows as a space; here space and
		// tab lead and the newline trails, giving the counts 2 and 1.
		assertEquals("\"  ab \" padded 2 leading, 1 trailing", IScsiService.renderSerial(" \tab\n"));
		// A serial made only of whitespace counts all of it as leading.
		assertEquals("\"   \" padded 3 leading, 0 trailing", IScsiService.renderSerial("   "));
		String x64 = "x".repeat(64);
		// The rendering keeps 64 characters and reports the input length, 65 here.
		assertEquals("\"" + x64 + "\" cut from 65 chars", IScsiService.renderSerial(x64 + "y"));
		// A surrogate pair across the cut is dropped whole
		assertEquals("\"" + x64.substring(1) + "\" cut from 66 chars",
				IScsiService.renderSerial(x64.substring(1) + "\uD83D\uDE00y"));
	}

	private MSFT_iSCSISession connect() throws HypervException {
		service.addTargetPortal(PORTAL, PORT);
		return service.connectTarget(NODE, PORTAL, PORT);
	}

	/**
	 * The exception is returned so callers can check more of it, and its message is the assertion
	 * text, so a wrong status shows the full detail.
	 */
	private static DiskLookupException assertFailure(Status status, String detail, Executable lookup) {
		DiskLookupException failure = assertThrows(DiskLookupException.class, lookup);
		assertEquals(status, failure.getStatus(), failure.getMessage());
		assertTrue(failure.getMessage().contains(detail), failure.getMessage());
		return failure;
	}
}
