/*
 * Stand-in for Google Play services (not served by any registry): the result codes that the app
 * reads. Play services is a host program and is not rebuilt here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
