/*
 * Stand-in for the hidden android.net.vpn.VpnManager of old Android releases, which API 35 lacks.
 * It only tells where the system keeps its VPN profiles.
 */
package android.net.vpn;

import android.content.Context;

public class VpnManager {

	private static final String PROFILES_PATH = "/data/misc/vpn/profiles";

	/** The stand-in keeps no connection to a VPN service. */
	public VpnManager(Context context) {
	}

	public static String getProfilePath() {
		return PROFILES_PATH;
	}
}
