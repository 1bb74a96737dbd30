package intel.management.wsman.constants;

import intel.management.wsman.core.model.cim.Win32_DiskDrive;
import intel.management.wsman.core.model.cim.Win32_Service;
import intel.management.wsman.core.model.hyperv.Msvm_DiskDrive;
import intel.management.wsman.core.model.storage.MSFT_Disk;
import intel.management.wsman.core.model.storage.MSFT_iSCSISession;
import intel.management.wsman.core.model.storage.MSFT_iSCSITarget;
import intel.management.wsman.core.model.storage.MSFT_iSCSITargetPortal;

/**
 * WMI classes of a Hyper-V host, each typed by the model its instances are read into.
 */
public final class HypervTypes {

	private static final String WMI_URI = "http://schemas.microsoft.com/wbem/wsman/1/wmi/";

	/** Classes of the root/cimv2 namespace. */
	public interface CIM_TYPE {
		String NAMESPACE = "root/cimv2";
		WmiClass<Win32_Service> WIN32_SERVICE = new WmiClass<>(Win32_Service.class, NAMESPACE);
		WmiClass<Win32_DiskDrive> WIN32_DISK_DRIVE = new WmiClass<>(Win32_DiskDrive.class, NAMESPACE);
	}

	/** Classes of the storage provider. */
	public interface STORAGE_TYPE {
		String NAMESPACE = "root/Microsoft/Windows/Storage";
		WmiClass<MSFT_iSCSITargetPortal> MSFT_ISCSI_TARGET_PORTAL = new WmiClass<>(MSFT_iSCSITargetPortal.class, NAMESPACE);
		WmiClass<MSFT_iSCSITarget> MSFT_ISCSI_TARGET = new WmiClass<>(MSFT_iSCSITarget.class, NAMESPACE);
		WmiClass<MSFT_iSCSISession> MSFT_ISCSI_SESSION = new WmiClass<>(MSFT_iSCSISession.class, NAMESPACE);
		WmiClass<MSFT_Disk> MSFT_DISK = new WmiClass<>(MSFT_Disk.class, NAMESPACE);
	}

	/** Classes of the Hyper-V virtualization namespace. */
	public interface HYPERV_TYPE {
		String NAMESPACE = "root/virtualization/v2";
		WmiClass<Msvm_DiskDrive> MSVM_DISK_DRIVE = new WmiClass<>(Msvm_DiskDrive.class, NAMESPACE);
	}

	/**
	 * A WMI class and its model, which bears the class name.
	 * @param <T> model class
	 */
	public static final class WmiClass<T> {

		/** Model that instances are read into. */
		public final Class<T> modelClass;

		/** WMI class name. */
		public final String className;

		/** WMI namespace. */
		public final String namespace;

		/** WS-Management resource URI of the class. */
		public final String resourceUri;

		WmiClass(Class<T> modelClass, String namespace) {
			this.modelClass = modelClass;
			this.className = modelClass.getSimpleName();
			this.namespace = namespace;
			this.resourceUri = WMI_URI + namespace + "/" + className;
		}
	}

	private HypervTypes() {
	}
}
