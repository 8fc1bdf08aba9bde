/*
 * Compares the build's manufacturer field with one maker's name, ignoring case.
 */
package com.heyzap.util;

import android.os.Build;

public class PlatformUtils {
	// Amazon's devices name their maker in the build.
	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
