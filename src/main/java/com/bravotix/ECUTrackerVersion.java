/*
 * Holds the application's version numbers and build date as constants, and joins major, minor and
 * build into a dotted version string.
 */
package com.bravotix;

/**
 * Version information for the application
 */

public interface ECUTrackerVersion {
	public static final int APP_MAJOR = 0;
	public static final int APP_MINOR = 10;
	public static final int APP_BUILD = 53;
	public static final String APP_BUILD_DATE = "2010/07/13";
	public static final String APP_VERSION_STRING = APP_MAJOR + "." + APP_MINOR + "." + APP_BUILD;

}
