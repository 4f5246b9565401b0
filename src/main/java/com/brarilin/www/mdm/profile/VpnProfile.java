/*
 * Parses a managed VPN payload from a property-list dictionary into public fields and nested
 * Proxy, PPP, IPSec and VPN objects, all inside the constructor. Each nested class takes its own
 * sub-dictionary and copies the keys it knows. Text values become strings, and numeric or boolean
 * values become int or boolean through NSNumber parsing. Absent keys leave the declared defaults.
 * A few top-level values are also added to the inherited displayProperties under localized labels.
 * isValid and install both depend on MdmAgent's debug mode, and remove and merge return fixed
 * results.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

import java.util.HashMap;

/**
 * Public fields hold the parsed values and stay at their declared defaults (null or 0) when the
 * payload omits the key, so callers must null-check every object and string field.
 */
public class VpnProfile extends Profile {
    public static final String TAG = "VpnProfile";

    public static final String PAYLOAD_TYPE = "com.apple.vpn.managed";

    /**
     * isValid accepts only these three VPNType values, compared case-sensitively with equals, so
     * "l2tp" or "IKEv2" is rejected.
     */
    public static final String VPN_TYPE_L2TP = "L2TP";
    public static final String VPN_TYPE_PPTP = "PPTP";

    public static final String VPN_TYPE_IPSec = "IPSec";

    public String UserDefinedName = null;
    public String VPNType = null;
    public String VPNSubType = null;

    /**
     * Read from IPv4 → OverridePrimary; stays 0 when either the IPv4 dictionary or that key is
     * absent.
     */
    public int IPv4OverridePrimary = 0;
    public Proxy proxy = null;
    public PPP ppp = null;
    public IPSec ipSec = null;
    public VPN vpn = null;

    /**
     * Flattened copy of the VendorConfig dictionary with every value turned into its toString
     * text; it is null unless that dictionary exists and has at least one key.
     */
    public HashMap<String, String> VendorConfig = null;


    public VpnProfile(NSDictionary payloadContent){
        super(payloadContent);

        // The context is needed only to resolve the localized labels used as displayProperties
        // keys.
        Context context = MdmAgent.getContext();

        // Each top-level string is stored as the value's toString text and also shown in
        // displayProperties; a missing key leaves the field null and adds no display entry.
        NSObject obj = payloadContent.objectForKey("VPNType");
        if (obj != null){
            VPNType = obj.toString();
            displayProperties.put(context.getString(R.string.VPNType), VPNType);
        }

        obj = payloadContent.objectForKey("VPNSubType");
        if (obj != null){
            VPNSubType = obj.toString();
            displayProperties.put(context.getString(R.string.VPNSubType), VPNSubType);
        }

        obj = payloadContent.objectForKey("UserDefinedName");
        if (obj != null){
            UserDefinedName = obj.toString();
            displayProperties.put(context.getString(R.string.UserDefinedName), UserDefinedName);
        }

        // The cast throws ClassCastException if IPv4 is present but not a dictionary; the same
        // holds for the Proxies, PPP, IPSec, VPN and VendorConfig lookups below.
        NSDictionary IPv4Dic = (NSDictionary) payloadContent.objectForKey("IPv4");
        if (IPv4Dic != null){
            obj = IPv4Dic.objectForKey("OverridePrimary");
            if (obj != null) {
                // The value is turned into text and parsed back by NSNumber, so a plist integer 1
                // gives IPv4OverridePrimary 1.
                NSNumber iTemp = new NSNumber(obj.toString());
                IPv4OverridePrimary = iTemp.intValue();
            }
        }

        // Each nested object is built only when its sub-dictionary exists, so proxy, ppp, ipSec
        // and vpn are null for payloads that omit them.
        NSDictionary dic = (NSDictionary) payloadContent.objectForKey("Proxies");
        if (dic != null){
            proxy = new Proxy(dic);
        }

        dic = (NSDictionary) payloadContent.objectForKey("PPP");
        if (dic != null){
            ppp = new PPP(dic);
        }

        dic = (NSDictionary) payloadContent.objectForKey("IPSec");
        if (dic != null){
            ipSec = new IPSec(dic);
        }

        dic = (NSDictionary) payloadContent.objectForKey("VPN");
        if (dic != null){
            vpn = new VPN(dic);
        }

        dic = (NSDictionary) payloadContent.objectForKey("VendorConfig");
        if (dic != null){
            // An empty VendorConfig dictionary leaves VendorConfig null rather than an empty map,
            // and keys whose lookup returns null are skipped.
            String[] keys = dic.allKeys();
            if (keys.length > 0){
                VendorConfig = new HashMap<String, String> ();
                for (String key:keys){
                    obj = dic.objectForKey(key);
                    if (obj != null){
                        VendorConfig.put(key, obj.toString());
                    }
                }
            }
        }
    }

    /**
     * In debug mode, returns true only when the base profile is valid, UserDefinedName is
     * non-empty and VPNType is one of the three constants. Outside debug mode it always returns
     * false with a warning. Example: debug on, UserDefinedName "Office" and VPNType "PPTP" give
     * true if super.isValid does, while VPNType "IKEv2" logs an error and gives false.
     */
    @Override
    public boolean isValid(){

        boolean result = false;
        if (MdmAgent.getDebugMode() == false){
            Log.w(TAG, "Unsupported profile: " + PayloadType + " for Android devices");
        }
        else if ((super.isValid() == true && UserDefinedName != null && (UserDefinedName.length() > 0) &&
                VPNType != null && (VPNType.length() > 0) && (VPNType.equals(VpnProfile.VPN_TYPE_L2TP) == true
                        || VPNType.equals(VpnProfile.VPN_TYPE_PPTP) == true
                        || VPNType.equals(VpnProfile.VPN_TYPE_IPSec) == true))){
            result = true;
        }
        else {
            // Reached only in debug mode after a failed check; it logs an error, unlike the
            // warning used for the unsupported case.
            Log.e(TAG, "Invalid profile:" + PayloadType);
        }
        return result;
    }

    /**
     * Performs no device configuration: the result is true in debug mode and false otherwise,
     * matching the gate in isValid.
     */
    @Override
    public boolean install(Context context){
        boolean ret = true;

        if (MdmAgent.getDebugMode() == false){
            ret = false;
        }

        return ret;
    }

    /**
     * Always returns true without touching the device, consistent with install applying nothing.
     */
    @Override
    public boolean remove(Context context){
        return true;
    }

    /**
     * Always returns 0 and reads neither dictionary, so the profile keeps its data exactly as
     * parsed.
     */
    @Override
    public int merge(NSDictionary profileDict, NSDictionary masterDict){
        return 0;
    }

    /**
     * Proxy settings from the Proxies sub-dictionary. Strings keep their toString text, and enable
     * flags and ports are ints parsed through NSNumber. Example: HTTPEnable 1 with HTTPPort 8080
     * yields 1 and 8080, and an absent HTTPSPort stays 0.
     */
    public class Proxy {
        public int HTTPEnable = 0;
        public String HTTPProxyUsername = null;
        public String HTTPProxyPassword = null;
        public String HTTPProxy = null;
        public int HTTPPort = 0;

        public int HTTPSEnable = 0;
        public String HTTPSProxy = null;
        public int HTTPSPort = 0;

        public int ProxyAutoConfigEnable = 0;
        public int ProxyAutoDiscoveryEnable = 0;
        public String ProxyAutoConfigURLString = null;

        public Proxy(NSDictionary dic){
            NSObject obj = dic.objectForKey("HTTPProxy");
            if (obj != null){
                HTTPProxy = obj.toString();
            }
            obj = dic.objectForKey("HTTPProxyUsername");
            if (obj != null){
                HTTPProxyUsername = obj.toString();
            }
            obj = dic.objectForKey("HTTPProxyPassword");
            if (obj != null){
                HTTPProxyPassword = obj.toString();
            }
            // Flags are stored as raw ints rather than booleans, so a value such as 2 is kept as
            // 2.
            obj = dic.objectForKey("HTTPEnable");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                HTTPEnable = iTemp.intValue();
            }
            obj = dic.objectForKey("HTTPPort");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                HTTPPort = iTemp.intValue();
            }

            obj = dic.objectForKey("HTTPSProxy");
            if (obj != null){
                HTTPSProxy = obj.toString();
            }
            obj = dic.objectForKey("HTTPSEnable");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                HTTPSEnable = iTemp.intValue();
            }
            obj = dic.objectForKey("HTTPSPort");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                HTTPSPort = iTemp.intValue();
            }

            obj = dic.objectForKey("ProxyAutoConfigEnable");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                ProxyAutoConfigEnable = iTemp.intValue();
            }
            obj = dic.objectForKey("ProxyAutoDiscoveryEnable");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                ProxyAutoDiscoveryEnable = iTemp.intValue();
            }
            obj = dic.objectForKey("ProxyAutoConfigURLString");
            if (obj != null){
                ProxyAutoConfigURLString = obj.toString();
            }
        }
    }

    /**
     * PPP options from the PPP sub-dictionary, with TokenCard turned into a boolean and the two
     * array-valued keys reduced to single strings.
     */
    public class PPP {
        public String AuthName = null;
        public String AuthPassword = null;
        public String CommRemoteAddress = null;
        public boolean TokenCard = false;

        public int CCPEnabled = 0;
        public int CCPMPPE40Enabled =0;
        public int CCPMPPE128Enabled = 0;

        public String AuthEAPPlugins = null;
        public String AuthProtocol = null;

        public PPP(NSDictionary dic){
            NSObject obj = dic.objectForKey("AuthName");
            if (obj != null){
                AuthName = obj.toString();
            }
            obj = dic.objectForKey("CommRemoteAddress");
            if (obj != null){
                CommRemoteAddress = obj.toString();
            }
            obj = dic.objectForKey("TokenCard");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                // Only a parsed value equal to 1 sets TokenCard; an integer 0 or 2 leaves it
                // false.
                TokenCard = iTemp.longValue() == 1? true:false;
            }

            // Only the first entry of the array is kept
            obj = dic.objectForKey("AuthEAPPlugins");
            if (obj != null){
                // The cast requires an array, so a plain string here throws ClassCastException; an
                // empty array leaves AuthEAPPlugins null.
                NSArray array = (NSArray)obj;
                NSObject[] objs = array.getArray();
                if (objs.length >= 1){
                    AuthEAPPlugins = objs[0].toString();
                }
            }

            // AuthProtocol follows the same rule as AuthEAPPlugins: from ["EAP", "PAP"] only "EAP"
            // is stored, and an empty array leaves it null.
            NSObject obj1 = dic.objectForKey("AuthProtocol");
            if (obj1 != null){
                NSArray array = (NSArray)obj1;
                NSObject[] objs = array.getArray();
                if (objs.length >= 1){
                    AuthProtocol = objs[0].toString();
                }
            }
        }
    }

    /**
     * IPSec settings from the IPSec sub-dictionary, including an optional shared secret kept as
     * raw NSData and three on-demand domain lists.
     */
    public class IPSec {
        public String AuthenticationMethod = null;
        public NSData SharedSecret = null;
        public String PayloadCertificateUUID = null;
        public Boolean PromptForVPNPIN = false;

        public String LocalIdentifier = null;
        public String LocalIdentifierType = null;

        public String RemoteAddress = null;
        public int XAuthEnabled = 0;
        public String XAuthName = null;
        public String XAuthPasswordEncryption = null;

        public int OnDemandEnabled = 0;
        public String[] OnDemandMatchDomainsAlways = null;
        public String[] OnDemandMatchDomainsNever = null;
        public String[] OnDemandMatchDomainsOnRetry = null;

        public IPSec(NSDictionary dic){
            NSObject obj = dic.objectForKey("AuthenticationMethod");
            if (obj != null){
                AuthenticationMethod = obj.toString();
            }
            obj = dic.objectForKey("SharedSecret");
            if (obj != null){
                // Uses an exact class comparison, so the secret is kept only when it is an NSData
                // itself. A secret supplied as a string is ignored, and SharedSecret stays null.
                if (obj.getClass().equals(NSData.class) == true){
                    SharedSecret = (NSData) obj;
                }
            }
            obj = dic.objectForKey("PayloadCertificateUUID");
            if (obj != null){
                PayloadCertificateUUID = obj.toString();
            }
            obj = dic.objectForKey("PromptForVPNPIN");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                // Set the same way as TokenCard: only a parsed 1 gives true.
                PromptForVPNPIN = iTemp.longValue() == 1? true:false;
            }
            obj = dic.objectForKey("LocalIdentifier");
            if (obj != null){
                LocalIdentifier = obj.toString();
            }
            obj = dic.objectForKey("LocalIdentifierType");
            if (obj != null){
                LocalIdentifierType = obj.toString();
            }
            obj = dic.objectForKey("RemoteAddress");
            if (obj != null){
                RemoteAddress = obj.toString();
            }
            obj = dic.objectForKey("XAuthEnabled");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                XAuthEnabled = iTemp.intValue();
            }
            obj = dic.objectForKey("XAuthName");
            if (obj != null){
                XAuthName = obj.toString();
            }
            obj = dic.objectForKey("XAuthPasswordEncryption");
            if (obj != null){
                XAuthPasswordEncryption = obj.toString();
            }
            obj = dic.objectForKey("OnDemandEnabled");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                OnDemandEnabled = iTemp.intValue();
            }
            // Each on-demand list is copied element by element into a String array of the same
            // length. An empty plist array gives a zero-length array, while a missing key leaves
            // the field null. Example: ["a.example", "b.example"] becomes a two-element array.
            obj = dic.objectForKey("OnDemandMatchDomainsAlways");
            if (obj != null){
                NSArray array = (NSArray) obj;
                NSObject[] objs = array.getArray();
                if (objs != null){
                    OnDemandMatchDomainsAlways = new String[objs.length];
                    for (int aIdx = 0; aIdx < objs.length; aIdx++){
                        OnDemandMatchDomainsAlways[aIdx] = objs[aIdx].toString();
                    }
                }
            }
            obj = dic.objectForKey("OnDemandMatchDomainsNever");
            if (obj != null){
                NSArray array = (NSArray) obj;
                NSObject[] objs = array.getArray();
                if (objs != null){
                    OnDemandMatchDomainsNever = new String[objs.length];
                    for (int aIdx = 0; aIdx < objs.length; aIdx++){
                        OnDemandMatchDomainsNever[aIdx] = objs[aIdx].toString();
                    }
                }
            }
            obj = dic.objectForKey("OnDemandMatchDomainsOnRetry");
            if (obj != null){
                NSArray array = (NSArray) obj;
                NSObject[] objs = array.getArray();
                if (objs != null){
                    OnDemandMatchDomainsOnRetry = new String[objs.length];
                    for (int aIdx = 0; aIdx < objs.length; aIdx++){
                        OnDemandMatchDomainsOnRetry[aIdx] = objs[aIdx].toString();
                    }
                }
            }
        }
    }

    /**
     * Settings from the VPN sub-dictionary. Parsing matches IPSec for the keys they share,
     * including the on-demand lists, and also reads AuthName and AuthPassword as text.
     */
    public class VPN {
        public String AuthenticationMethod = null;
        public String AuthName = null;
        public String AuthPassword = null;

        public String RemoteAddress = null;
        public String PayloadCertificateUUID = null;

        public int OnDemandEnabled = 0;
        public String[] OnDemandMatchDomainsAlways = null;
        public String[] OnDemandMatchDomainsNever = null;
        public String[] OnDemandMatchDomainsOnRetry = null;

        public VPN(NSDictionary dic){
            NSObject obj = dic.objectForKey("AuthenticationMethod");
            if (obj != null){
                AuthenticationMethod = obj.toString();
            }
            obj = dic.objectForKey("AuthName");
            if (obj != null){
                AuthName = obj.toString();
            }
            obj = dic.objectForKey("AuthPassword");
            if (obj != null){
                AuthPassword = obj.toString();
            }
            obj = dic.objectForKey("RemoteAddress");
            if (obj != null){
                RemoteAddress = obj.toString();
            }
            obj = dic.objectForKey("PayloadCertificateUUID");
            if (obj != null){
                PayloadCertificateUUID = obj.toString();
            }
            obj = dic.objectForKey("OnDemandEnabled");
            if (obj != null){
                NSNumber iTemp = new NSNumber(obj.toString());
                OnDemandEnabled = iTemp.intValue();
            }
            // Uses the same copy rule as IPSec: an absent key gives null, and an empty array gives
            // a zero-length array.
            obj = dic.objectForKey("OnDemandMatchDomainsAlways");
            if (obj != null){
                NSArray array = (NSArray) obj;
                NSObject[] objs = array.getArray();
                if (objs != null){
                    OnDemandMatchDomainsAlways = new String[objs.length];
                    for (int aIdx = 0; aIdx < objs.length; aIdx++){
                        OnDemandMatchDomainsAlways[aIdx] = objs[aIdx].toString();
                    }
                }
            }
            obj = dic.objectForKey("OnDemandMatchDomainsNever");
            if (obj != null){
                NSArray array = (NSArray) obj;
                NSObject[] objs = array.getArray();
                if (objs != null){
                    OnDemandMatchDomainsNever = new String[objs.length];
                    for (int aIdx = 0; aIdx < objs.length; aIdx++){
                        OnDemandMatchDomainsNever[aIdx] = objs[aIdx].toString();
                    }
                }
            }
            obj = dic.objectForKey("OnDemandMatchDomainsOnRetry");
            if (obj != null){
                NSArray array = (NSArray) obj;
                NSObject[] objs = array.getArray();
                if (objs != null){
                    OnDemandMatchDomainsOnRetry = new String[objs.length];
                    for (int aIdx = 0; aIdx < objs.length; aIdx++){
                        OnDemandMatchDomainsOnRetry[aIdx] = objs[aIdx].toString();
                    }
                }
            }
        }
    }
}
