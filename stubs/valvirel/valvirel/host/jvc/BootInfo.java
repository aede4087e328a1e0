// Stand-in for the container VM's boot information: the guest runs on the host JDK here.
package valvirel.host.jvc;

import valvirel.core.recompiler.JREInfo;

public final class BootInfo {

	public static JREInfo getJRE() {
		return JREInfo.getHostInfo();
	}

	private BootInfo() {
	}
}
