/*
 * Reads a CardDAV account payload from the top level of its dictionary into public fields, and
 * into displayProperties for display, leaving the password out of the display map. Port and SSL
 * default to 8443 and true and are replaced only when their keys are present. In debug mode
 * validation relies solely on the inherited check, with no field required; outside debug mode
 * every profile is rejected. install succeeds only in debug mode without creating an account,
 * remove always succeeds, and merge always returns 0.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

/**
 * Class to handle the CardDav defined by a payload of an enrolment profile (or an InstallProfile request).
 *
 */
public class CardDavProfile extends Profile {

    public static final String TAG = "CardDavProfile";
    public static final String PAYLOAD_TYPE = "com.apple.carddav.account";

    public String CardDAVAccountDescription;
    public String CardDAVHostName;
    public String CardDAVUsername;
    public String CardDAVPassword;
    public int CardDAVPort = 8443;
    public Boolean CardDAVUseSSL = true;

    public CardDavProfile(NSDictionary dict) {
        super(dict);

        Context context = MdmAgent.getContext();
        NSObject obj;

        obj = dict.objectForKey("CardDAVAccountDescription");
        if (null != obj) {
            CardDAVAccountDescription = obj.toString();
            displayProperties.put(context.getString(R.string.CardDAVAccountDescription), CardDAVAccountDescription);
        }
        obj = dict.objectForKey("CardDAVHostName");
        if (null != obj) {
            CardDAVHostName = obj.toString();
            displayProperties.put(context.getString(R.string.CardDAVHostName), CardDAVHostName);
        }
        obj = dict.objectForKey("CardDAVUsername");
        if (null != obj) {
            CardDAVUsername = obj.toString();
            displayProperties.put(context.getString(R.string.CardDAVUsername), CardDAVUsername);
        }
        obj = dict.objectForKey("CardDAVPassword");
        if (null != obj) {
            CardDAVPassword = obj.toString();
        }
        obj = dict.objectForKey("CardDAVPort");
        if (null != obj) {
            // The port is reparsed from its text, so a value of 443 becomes 443 and is shown as
            // "443".
            NSNumber temp = new NSNumber(obj.toString());
            CardDAVPort = temp.intValue();
            displayProperties.put(context.getString(R.string.CardDAVPort), "" + CardDAVPort);
        }
        obj = dict.objectForKey("CardDAVUseSSL");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a parsed 1 counts as true; 0 or any other number turns SSL off.
            CardDAVUseSSL = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.CardDAVUseSSL), CardDAVUseSSL.toString());
        }
    }

    @Override
    public boolean isValid() {
        boolean r = false;

        if (MdmAgent.getDebugMode()) {
            // No host or user name is checked here, so a payload with neither passes whenever the
            // inherited check does.
            if (super.isValid()) {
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
        // Always 0, leaving both dictionaries untouched.
        return 0;
    }
}
