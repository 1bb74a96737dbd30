package intel.management.wsman.core.exception;

/**
 * A disk lookup found no Hyper-V disk drive.
 */
public class DiskLookupException extends HypervException {

	private static final long serialVersionUID = 1L;

	/** Why the lookup found no drive. */
	public enum Status {
		/** The host gave no usable answer. */
		UNAVAILABLE,
		/** The serial number matched several host disks. */
		AMBIGUOUS,
		/** The serial number matched only drives already assigned. */
		CONFLICT,
		/** No host disk matched the serial number. */
		ABSENT,
		/** The lookup deadline passed. */
		BUDGET_EXHAUSTED,
		/** Hyper-V offers no disk drive with the host disk number. */
		UNMAPPED
	}

	private final Status status;

	private final boolean hostDiskResolved;

	/**
	 * @param status why no drive was found
	 * @param message what was tried
	 */
	public DiskLookupException(Status status, String message) {
		this(status, message, false);
	}

	/**
	 * @param status why no drive was found
	 * @param message what was tried
	 * @param hostDiskResolved whether the host disk number was resolved
	 */
	public DiskLookupException(Status status, String message, boolean hostDiskResolved) {
		super(message);
		this.status = status;
		this.hostDiskResolved = hostDiskResolved;
	}

	/**
	 * @return why no drive was found
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @return true when the host disk number was resolved and only its Hyper-V mapping failed
	 */
	public boolean isHostDiskResolved() {
		return hostDiskResolved;
	}
}
