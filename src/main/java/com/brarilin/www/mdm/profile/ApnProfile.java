/*
 * Reads an APN payload into fields, and into displayProperties for showing, then validates it;
 * every step beyond parsing depends on debug mode. The constructor looks only at the first entry
 * of PayloadContent and, inside that entry's DefaultsData, the first entry of the apns array, so
 * later entries are ignored. isValid accepts the profile only in debug mode, with a non-empty APN
 * and a domain name ending in the managed-carrier suffix. install succeeds only in debug mode and
 * changes no device setting, remove always succeeds, and merge always returns 0.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

/**
 * Class to handle the APN defined by a payload of an enrolment profile (or an InstallProfile request).
 *
 */
public class ApnProfile extends Profile {

    public static final String TAG = "ApnProfile";
    public static final String PAYLOAD_TYPE = "com.apple.apn.managed";
    public static final String APN_DEFAULTS_DOMAIN_NAME = "com.apple.managedCarrier";

    public String DefaultsDomainName = null;

    public String apn = null;
    public String username = null;
    public String password = null;
    public String proxy = null;
    public int proxyPort = 0;

    public ApnProfile(NSDictionary dict) {
        super(dict);

        Context context = MdmAgent.getContext();
        NSObject obj;

        // PayloadContent must be present and be an array whose first entry is a dictionary, or the
        // cast or the getArray call throws; an empty array leaves every field at its default.
        NSObject[] configArray = ((NSArray) dict.objectForKey("PayloadContent")).getArray();
        if (1 <= configArray.length) {
            NSDictionary conf = (NSDictionary) configArray[0];

            obj = conf.objectForKey("DefaultsData");
            if (null != obj) {
                // When DefaultsData is present it must hold an apns array, otherwise this line
                // throws.
                NSObject[] apns = ((NSArray) ((NSDictionary) obj).objectForKey("apns")).getArray();
                if (0 < apns.length) {
                    NSDictionary apnConf = (NSDictionary) apns[0];

                    obj = apnConf.objectForKey("apn");
                    if (null != obj) {
                        apn = obj.toString();
                        displayProperties.put(context.getString(R.string.apn), apn);
                    }

                    obj = apnConf.objectForKey("username");
                    if (null != obj) {
                        username = obj.toString();
                        displayProperties.put(context.getString(R.string.username), username);
                    }

                    obj = apnConf.objectForKey("password");
                    if (null != obj) {
                        // The password is stored but, unlike the other values, never added to
                        // displayProperties.
                        password = obj.toString();
                    }

                    obj = apnConf.objectForKey("proxy");
                    if (null != obj) {
                        proxy = obj.toString();
                        displayProperties.put(context.getString(R.string.proxy), proxy);
                    }

                    obj = apnConf.objectForKey("proxyPort");
                    if (null != obj) {
                        // The port is reparsed from text, so a value of 8080 becomes the int 8080
                        // and is shown as the string "8080"; without the key it stays 0.
                        NSNumber temp = new NSNumber(obj.toString());
                        proxyPort = temp.intValue();
                        displayProperties.put(context.getString(R.string.proxyPort), "" + proxyPort);
                    }
                }
            }

            obj = conf.objectForKey("DefaultsDomainName");
            if (null != obj) {
                DefaultsDomainName = obj.toString();
            }
        }
    }

    @Override
    public boolean isValid() {
        boolean r = false;
        if (MdmAgent.getDebugMode()) {
            // endsWith lets any domain carrying the managed-carrier suffix pass, for example
            // com.apple.managedCarrier itself or a longer name that ends in it.
            if (super.isValid()
                    && (null != DefaultsDomainName)
                    && (0 < DefaultsDomainName.length())
                    && DefaultsDomainName.endsWith(APN_DEFAULTS_DOMAIN_NAME)
                    && (null != apn) && (0 < apn.length())) {
                r = true;
            } else {
                Log.e(TAG, "Invalid profile:" + PayloadType);
            }
        } else {
            Log.w(TAG, "Unsupported profile: " + PayloadType + " for Android devices");
        }
        return r;
    }

    @Override
    public boolean install(Context context) {
        boolean result = false;
        if (MdmAgent.getDebugMode()) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean remove(Context context) {
        return true;
    }

    @Override
    public int merge(NSDictionary custom, NSDictionary original) {
        return 0;
    }
}
