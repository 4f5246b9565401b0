/*
 * Stand-in for the hidden android.net.vpn.VpnType of old Android releases, which API 35 lacks.
 */
package android.net.vpn;

public enum VpnType {
	PPTP("PPTP"),
	L2TP("L2TP"),
	L2TP_IPSEC_PSK("L2TP/IPSec PSK"),
	L2TP_IPSEC("L2TP/IPSec CRT");

	private final String mDisplayName;

	VpnType(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
