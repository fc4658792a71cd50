// Stand-in for the host app's build class: only the NDK folder that InstallNdk installs into.
package com.aide.ui.build.android;

import java.io.File;

public class Q {
	public static File Zo() {
		return new File("/data/data/aidepro.top/no_backup/ndksupport-1710240003/android-ndk-aide");
	}
}
