/*
 * Stand-in for the hidden android.net.vpn.VpnProfile of old Android releases, which API 35 lacks:
 * a VPN profile as the system serialises it.
 */
package android.net.vpn;

import java.io.Serializable;

public class VpnProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mName;
	private String mId;
	private VpnType mType;

	public String getName() {
		return mName;
	}

	public String getId() {
		return mId;
	}

	public VpnType getType() {
		return mType;
	}
}
