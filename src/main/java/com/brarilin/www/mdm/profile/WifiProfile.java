package com.brarilin.www.mdm.profile;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.DeviceManager;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

/**
 * The WifiProfile class contains all properties of a WiFi payload in
 * an iOS mobile configuration profile.
 */
public class WifiProfile extends Profile {

    public static final String TAG = "WifiProfile";

    public static final String PAYLOAD_TYPE = "com.apple.wifi.managed";
    /**
     * Valid values of iOS WiFi EncryptionType
     */
    public static final String WIFI_ENCRYPTION_TYPE_NONE = "None";
    public static final String WIFI_ENCRYPTION_TYPE_WEP = "WEP";
    public static final String WIFI_ENCRYPTION_TYPE_WPA = "WPA";
    public static final String WIFI_ENCRYPTION_TYPE_ANY = "Any";

    /**
     * Valid values of iOS WiFi TTLSInnerAuthentication
     */
    public static final String WIFI_INNER_AUTHENTICATION_CHAP = "CHAP";
    public static final String WIFI_INNER_AUTHENTICATION_MSCHAP = "MSCHAP";
    public static final String WIFI_INNER_AUTHENTICATION_MSCHAPv2 = "MSCHAPv2";
    public static final String WIFI_INNER_AUTHENTICATION_PAP = "PAP";
    public static final String WIFI_INNER_AUTHENTICATION_GTC = "GTC";
    public static final String WIFI_INNER_AUTHENTICATION_NONE = "NONE";

    public static int WIFI_EAP_TYPE_TLS = 13;
    public static int WIFI_EAP_TYPE_LEAP = 17;
    public static int WIFI_EAP_TYPE_TTLS = 21;
    public static int WIFI_EAP_TYPE_PEAP = 25;
    public static int WIFI_EAP_TYPE_EAP_FAST = 43;
    public static int WIFI_EAP_TYPE_NONE = 0;
    public static int WIFI_EAP_TYPE_PWD = 3; // Password, EAP-PWD
    public static int WIFI_EAP_TYPE_EAP_SIM = 18; // not supported

    /**
     * -1 means not installed. install() sets it from DeviceManager, and remove() uses it.
     */
    public int _NetworkId = -1;
    public Boolean AutoJoin = true;
    public Boolean HIDDEN_NETWORK = false;
    public String EncryptionType = null;
    public String Password = null;
    public String ProxyType = null;
    public String ProxyServer = null;
    public int ProxyServerPort = 0;
    public String ProxyUsername = null;
    public String ProxyPassword = null;
    public String ProxyPACURL = null;
    public String ProxyPACFallbackAllowed = null;
    public Boolean EAPClientConfiguration = false;
    public Boolean TLSCertificateIsRequired = null;
    public String TTLSInnerAuthentication = WIFI_INNER_AUTHENTICATION_MSCHAPv2; // when the payload leaves it out
    public String OuterIdentity = null;
    public String UserName = null;
    public String UserPassword = null;
    public NSArray AcceptEAPTypes = null;
    /**
     * 0 matches WIFI_EAP_TYPE_NONE, which install() passes on as -1.
     */
    public int eapType = 0; // configured, the first of AcceptEAPTypes
    public String SSID_STR = null;


    /**
     * Constructor
     *
     * @param dict NSDictionary of the WiFi payload.
     */
    public WifiProfile(NSDictionary dict) {
        super(dict);
        NSObject what = null;
        Context ctx = MdmAgent.getContext();

        // _NetworkId - unique tag to associate network to payload
        if ((what = dict.objectForKey("_NetworkId")) != null) {
            // An id stored by a previous install(), so a reloaded profile can still remove its
            // network.
            NSNumber n = new NSNumber(what.toString());
            _NetworkId = n.intValue();
            displayProperties.put(ctx.getString(R.string._NetworkId), "" + _NetworkId);
        }

        // AutoJoin - true if device should join this network, default is true.
        if ((what = dict.objectForKey("AutoJoin")) != null) {
            NSNumber n = new NSNumber(what.toString());
            // Only a numeric value of exactly 1 gives true, and any other number gives false.
            // Without the key, the default of true stays.
            AutoJoin = (n.longValue() == 1) ? true : false;
            displayProperties.put(ctx.getString(R.string.AutoJoin), AutoJoin.toString());
        }

        // HIDDEN_NETWORK - default is false.
        if ((what = dict.objectForKey("HIDDEN_NETWORK")) != null) {
            NSNumber n = new NSNumber(what.toString());
            // Only a value of exactly 1 marks the network hidden, and the default stays false.
            HIDDEN_NETWORK = (n.longValue() == 1) ? true : false;
            displayProperties.put(ctx.getString(R.string.HIDDEN_NETWORK), HIDDEN_NETWORK.toString());
        }

        // EncryptionType - WEP, WPA, or ANY for WEP/WPA, default is WPA
        if ((what = dict.objectForKey("EncryptionType")) != null) {
            EncryptionType = what.toString();
            // This is a substring test, so a value like "WPA2" is kept as given, and so is "None".
            // "Any" contains neither substring, so it is stored as WPA.
            if (!(EncryptionType.contains(WIFI_ENCRYPTION_TYPE_WEP) ||
                    EncryptionType.contains(WIFI_ENCRYPTION_TYPE_WPA) ||
                    EncryptionType.equals(WIFI_ENCRYPTION_TYPE_NONE))) {
                // if not a valid encryption type, use WPA
                Log.w(TAG, ">>> invalid EncryptionType: " + EncryptionType +", defaulting to " + WIFI_ENCRYPTION_TYPE_WPA);
                EncryptionType = WIFI_ENCRYPTION_TYPE_WPA;
            }
            displayProperties.put(ctx.getString(R.string.EncryptionType), EncryptionType);
        }

        // Password - WiFi Password
        if ((what = dict.objectForKey("Password")) != null) {
            // This is not added to displayProperties, unlike the proxy password below.
            Password = what.toString();
        }

        // ProxyType - None, Auto, or Manual
        if ((what = dict.objectForKey("ProxyType")) != null) {
            ProxyType = what.toString();
            displayProperties.put(ctx.getString(R.string.ProxyType), ProxyType);
        }
        // ProxyServer - host or IP address
        if ((what = dict.objectForKey("ProxyServer")) != null) {
            ProxyServer = what.toString();
            displayProperties.put(ctx.getString(R.string.ProxyServer), ProxyServer);
        }
        // ProxyServerPort - 8080, for example
        if ((what = dict.objectForKey("ProxyServerPort")) != null) {
            NSNumber n = new NSNumber(what.toString());
            ProxyServerPort = n.intValue();
            displayProperties.put(ctx.getString(R.string.ProxyServerPort), "" + ProxyServerPort);
        }
        // ProxyUsername - user name
        if ((what = dict.objectForKey("ProxyUsername")) != null) {
            ProxyUsername = what.toString();
            displayProperties.put(ctx.getString(R.string.ProxyUsername), ProxyUsername);
        }
        // ProxyPassword - password
        if ((what = dict.objectForKey("ProxyPassword")) != null) {
            ProxyPassword = what.toString();
            displayProperties.put(ctx.getString(R.string.ProxyPassword), ProxyPassword);
        }
        // ProxyPACURL - URL of the proxy auto-config file
        if ((what = dict.objectForKey("ProxyPACURL")) != null) {
            ProxyPACURL = what.toString();
            displayProperties.put(ctx.getString(R.string.ProxyPACURL), ProxyPACURL);
        }
		
		// SSID_STR -- The SSID of the network.
        if ((what = dict.objectForKey("SSID_STR")) != null) {
            SSID_STR = what.toString();
            displayProperties.put(ctx.getString(R.string.SSID_STR), SSID_STR);
        }
		
        // EAPClientConfiguration - optional
        // Dictionary that defines EAP parameters for plists with 802.1X
        NSDictionary EAPClientConfig = null;
        // A non-dictionary value under this key throws ClassCastException. Only the presence of
        // the dictionary selects the EAP install path.
        if ((EAPClientConfig = (NSDictionary)dict.objectForKey("EAPClientConfiguration")) != null) {
            EAPClientConfiguration = true;

            // UserName - user name of the EAP network
            if ((what = EAPClientConfig.objectForKey("UserName")) != null) {
                UserName = what.toString();
                displayProperties.put(ctx.getString(R.string.UserName), UserName);
            }

            // UserPassword - password of the EAP network, falling back to the Password key
            if ((what = EAPClientConfig.objectForKey("UserPassword")) != null) {
                UserPassword = what.toString();
                displayProperties.put(ctx.getString(R.string.Password), UserPassword);
            } else if ((what = EAPClientConfig.objectForKey("Password")) != null) {
                UserPassword = what.toString();
                displayProperties.put(ctx.getString(R.string.Password), UserPassword);
            }

            // AcceptEAPTypes - only the first one is configured
            // see WIFI_EAP_TYPE values, above
            String eapTypes = "";
            if ((what = EAPClientConfig.objectForKey("AcceptEAPTypes")) != null) {
                AcceptEAPTypes = (NSArray) what;
                if (AcceptEAPTypes.count() > 0) {
                    // Only the first entry is installed. An empty array leaves eapType at 0 (None)
                    // and shows an empty string.
                    NSNumber n = new NSNumber(AcceptEAPTypes.objectAtIndex(0).toString());
                    eapType = n.intValue();
                }
                // This builds the display text, with the first entry marked as configured. For
                // example, [25, 21] gives "PEAP - configured\nTTLS".
                for (int i = 0; i < AcceptEAPTypes.count(); i++) {
                    NSNumber n = new NSNumber(AcceptEAPTypes.objectAtIndex(i).toString());
                    int nint = n.intValue();
					if (i == 0) {
						eapType = nint; // use first one
                        String thisEapType = eapTypeString(nint);
                        eapTypes = thisEapType + " - configured";
					} else {
						String thisEapType = eapTypeString(nint);
						eapTypes = eapTypes + "\n" + thisEapType;
					}
                }
                displayProperties.put(ctx.getString(R.string.AcceptEAPTypes), eapTypes);
            }
			

            // TLSCertificateIsRequired
            if ((what = EAPClientConfig.objectForKey("TLSCertificateIsRequired")) != null) {
                NSNumber rn = new NSNumber(what.toString());
                // Stays null when the key is absent, so there are three states: true, false, or
                // not given.
                TLSCertificateIsRequired = (rn.longValue() == 1) ? true : false;

                displayProperties.put(ctx.getString(R.string.TLSCertificateIsRequired), TLSCertificateIsRequired.toString());
            }

            // TTLSInnerAuthentication - CHAP | MSCHAP | MSCHAPv2 | PAP | GTC | NONE
            if ((what = EAPClientConfig.objectForKey("TTLSInnerAuthentication")) != null) {
                TTLSInnerAuthentication = what.toString();
                displayProperties.put(ctx.getString(R.string.TTLSInnerAuthentication), TTLSInnerAuthentication);
            }

            // OuterIdentity - anonymous user
            if ((what = EAPClientConfig.objectForKey("OuterIdentity")) != null) {
                OuterIdentity = what.toString();
                displayProperties.put(ctx.getString(R.string.OuterIdentity), OuterIdentity);
            }
        }
    }

    /**
     * validates the WiFi profile to ensure the prerequisites are met to so
     * we can install this payload. For example, must contain SSID_STR.
     *
     * @return true if the profile is valid
     */
    @Override
    public boolean isValid() {
        boolean ret = false;

        // Unlike the constructor and install(), this needs an exact match. A kept value such as
        // "WPA2" makes the profile invalid. A missing EncryptionType key leaves it null, which
        // also fails.
        if (super.isValid() && SSID_STR != null && SSID_STR.length() > 0 && EncryptionType != null && (EncryptionType.equals(WIFI_ENCRYPTION_TYPE_NONE) ||
                EncryptionType.length() > 0 && (
                        EncryptionType.equals(WIFI_ENCRYPTION_TYPE_WEP) ||
                                EncryptionType.equals(WIFI_ENCRYPTION_TYPE_WPA) ||
                                EncryptionType.equals(WIFI_ENCRYPTION_TYPE_ANY)))) {
            ret = true;
        } else {
            Log.e(TAG, "Invalid profile:" + PayloadType);
        }

        return ret;
    }

    /**
     * Installs the wifi network to the device.
     *
     * @param context
     * @return true if the network was added
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean install(Context context) {
        boolean ret = true;

        if (EAPClientConfiguration) {
            // Below API 18 the EAP path always fails. Non-EAP payloads are not affected by this
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // This local shadows the field. this.eapType holds the payload's EAP type number,
                // and this local holds the value passed to DeviceManager. For example, payload
                // type 21 (TTLS) becomes 2.
                int eapType = WifiEnterpriseConfig.Eap.NONE; // switch from above to Android equivalent...
                int phase2Id = WifiEnterpriseConfig.Phase2.NONE;

                // NOTE: these look different than above
                if (this.eapType == WIFI_EAP_TYPE_TLS) {
                    eapType = WifiEnterpriseConfig.Eap.TLS;
                } else if (this.eapType == WIFI_EAP_TYPE_TTLS) {
                    eapType = WifiEnterpriseConfig.Eap.TTLS;
                } else if (this.eapType == WIFI_EAP_TYPE_PEAP) {
                    eapType = WifiEnterpriseConfig.Eap.PEAP;
                } else if (this.eapType == WIFI_EAP_TYPE_PWD) {
                    eapType = WifiEnterpriseConfig.Eap.PWD;
                } else if (this.eapType == WIFI_EAP_TYPE_NONE) {
                    // special case, stays -1
                } else {
                    Log.e(TAG, "install() >>> failed - TTLSInnerAuthentication for Android not supported: " + TTLSInnerAuthentication);
                    return false;
                }

                // For TTLS, a payload without TTLSInnerAuthentication gets MSCHAPv2. CHAP has no
                // mapping here, so it makes install fail.
                if (this.eapType == WIFI_EAP_TYPE_TTLS) {
                    if (TTLSInnerAuthentication.equals(WIFI_INNER_AUTHENTICATION_PAP)) {
                        phase2Id = WifiEnterpriseConfig.Phase2.PAP;
                    } else if (TTLSInnerAuthentication.equals(WIFI_INNER_AUTHENTICATION_MSCHAP)) {
                        phase2Id = WifiEnterpriseConfig.Phase2.MSCHAP;
                    } else if (TTLSInnerAuthentication.equals(WIFI_INNER_AUTHENTICATION_MSCHAPv2)) {
                        phase2Id = WifiEnterpriseConfig.Phase2.MSCHAPV2;
                    } else if (TTLSInnerAuthentication.equals(WIFI_INNER_AUTHENTICATION_GTC)) {
                        phase2Id = WifiEnterpriseConfig.Phase2.GTC;
                    } else if (TTLSInnerAuthentication.equals(WIFI_INNER_AUTHENTICATION_NONE)) {
                        phase2Id = WifiEnterpriseConfig.Phase2.NONE;
                    } else {
                        // fail for unsupported phase2 values, like CHAP
                        Log.e(TAG, "install() >>> failed - TTLSInnerAuthentication for Android not supported: " + TTLSInnerAuthentication);
                        return false;
                    }
                }


                // Any first EAP type outside the mapped set, such as LEAP (17), EAP-SIM (18) or
                // EAP-FAST (43), returns false before this call. A result of -1 means the device
                // did not add the network.
                _NetworkId = DeviceManager.addEapNetwork(SSID_STR, UserName, UserPassword, OuterIdentity, eapType, phase2Id);
                if (_NetworkId != -1) {
                    Log.i(TAG, "install() >>> NetworkID: " + _NetworkId + ", succeeded");
                    // Writing the id back into the payload dictionary is what lets a later
                    // constructor read _NetworkId again, and what lets remove() find the network.
                    dictionary.put("_NetworkId", _NetworkId);
                    dictionaryUpdated = true;
                } else {
                    Log.e(TAG, "install() >>> failed - DeviceManager.addEapNetwork() returned -1");
                    ret = false;
                }
            } else {
                Log.e(TAG, "install() >>> failed - EAPClientConfiguration not supported on Android API: " + Build.VERSION.SDK_INT);
                ret = false;
            }
        } else if (EncryptionType != null && (EncryptionType.contains(WIFI_ENCRYPTION_TYPE_WEP) ||
                EncryptionType.contains(WIFI_ENCRYPTION_TYPE_WPA) || EncryptionType.equals(WIFI_ENCRYPTION_TYPE_NONE))) {
            _NetworkId = EncryptionType.equals(WIFI_ENCRYPTION_TYPE_NONE) ? DeviceManager.addOpenNetwork(SSID_STR)
                    : DeviceManager.addNetwork(SSID_STR, null, Password, EncryptionType);
            if (_NetworkId != -1) {
                Log.i(TAG, "install() >>> NetworkID: " + _NetworkId + ", succeeded");
                dictionary.put("_NetworkId", _NetworkId);
                dictionaryUpdated = true;
            } else {
                Log.e(TAG, "install() >>> failed - DeviceManager.addNetwork() returned -1");
                ret = false;
            }
        } else {
            Log.e(TAG, "install() >>> failed - invalid EncryptionType");
            ret = false;
        }
        return ret;
    }

    /**
     * Removes the network with the stored network id from the device.
     *
     * @param context
     * @return true if the network was removed or no network id was stored
     */
    @Override
    public boolean remove(Context context) {
        boolean ret = true;

        // -1 means no network was recorded for this payload. That case counts as success, so the
        // removal is not retried.
        if (_NetworkId != -1) {
            ret = DeviceManager.removeNetwork(_NetworkId);
        } else {
            Log.w(TAG, "remove() >>> NetworkID: -1, ignoring...");
        }
        Log.i(TAG, "remove() >>> NetworkID: " + _NetworkId + (ret ? ", succeeded" : ", failed"));
        return ret;
    }

    /**
     * Merge all features of payload from master dictionary.
     *
     * @param dict       NSDictionary of the payload last installed
     * @param masterDict NSDictionary of the master payload in master file
     * @return always 0
     */
    @Override
    public int merge(NSDictionary dict, NSDictionary masterDict) {
        // Nothing from dict or masterDict is used, so every caller gets 0.
        return 0;
    }


    /**
     * Maps an EAP type number to a display label, using the same numbers as the WIFI_EAP_TYPE
     * constants. Any unlisted number gives "Unknown".
     */
    String eapTypeString(Integer eapType) {
        String eapTypeString = "Unknown";

        switch (eapType) {
            case 0:
                eapTypeString = "None";
                break;
            case 3:
                eapTypeString = "Password";
                break;
            case 13:
                eapTypeString = "TLS";
                break;
            case 17:
                eapTypeString = "LEAP";
                break;
            case 18:
                eapTypeString = "EAP-SIM - not supported";
                break;
            case 21:
                eapTypeString = "TTLS";
                break;
            case 25:
                eapTypeString = "PEAP";
                break;
            case 43:
                eapTypeString = "EAP-FAST";
                break;
            default:
                break;
        }
        return eapTypeString;
    }
}
