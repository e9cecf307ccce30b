/*
 * Keeps one static flag, set through setPortable, that picks the working directory, which
 * getWorkingDirectory creates on every call.
 */
package org.velmera.launcher;

import java.io.File;

public class PlatformUtils {

	private static boolean portable = false;

	public static void setPortable(boolean portable) {
		PlatformUtils.portable = portable;
	}

	// Portable: beside where the loader is started; otherwise a folder in the user's home
	public static File getWorkingDirectory() {
		File dir = portable ? new File(System.getProperty("user.dir")) : new File(System.getProperty("user.home"), ".craftland");
		dir.mkdirs();
		return dir;
	}
}
