/*
 * Holds constant flags for individual app stores and the in-app billing version string.
 */
package com.galvano.platform.billing;

public class BuildOptions {
	public static final boolean SUPPORT_GOOGLE_STORE = true;
	static final boolean SUPPORT_TSTORE = false;
	static final boolean SUPPORT_NSTORE = true;
	public static final String IN_APP_VERSION = "0.1.13";
}
