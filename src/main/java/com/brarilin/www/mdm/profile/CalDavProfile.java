/*
 * Reads a CalDAV account payload from the top level of its dictionary into public fields, adding
 * each value except the password to displayProperties as a display string. Port and SSL start at
 * 8443 and true and keep those defaults when their keys are missing. The profile is accepted only
 * in debug mode and only with a non-empty host name and user name. install reports success only in
 * debug mode and changes nothing, remove always reports success, and merge always returns 0.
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
 * Class to handle the CalDav defined by a payload of an enrolment profile (or an InstallProfile request).
 *
 */
public class CalDavProfile extends Profile {

    public static final String TAG = "CalDavProfile";
    public static final String PAYLOAD_TYPE = "com.apple.caldav.account";

    public String CalDAVAccountDescription;
    public String CalDAVHostName;
    public String CalDAVPrincipalURL;
    public String CalDAVUsername;
    public String CalDAVPassword;
    /**
     * Used when the payload has no CalDAVPort key; a supplied value replaces it.
     */
    public int CalDAVPort = 8443;
    public Boolean CalDAVUseSSL = true;

    public CalDavProfile(NSDictionary dict) {
        super(dict);

        Context context = MdmAgent.getContext();
        NSObject obj;

        obj = dict.objectForKey("CalDAVAccountDescription");
        if (null != obj) {
            CalDAVAccountDescription = obj.toString();
            displayProperties.put(context.getString(R.string.CalDAVAccountDescription), CalDAVAccountDescription);
        }
        obj = dict.objectForKey("CalDAVHostName");
        if (null != obj) {
            CalDAVHostName = obj.toString();
            displayProperties.put(context.getString(R.string.CalDAVHostName), CalDAVHostName);
        }
        obj = dict.objectForKey("CalDAVPrincipalURL");
        if (null != obj) {
            CalDAVPrincipalURL = obj.toString();
            displayProperties.put(context.getString(R.string.CalDAVPrincipalURL), CalDAVPrincipalURL);
        }
        obj = dict.objectForKey("CalDAVUsername");
        if (null != obj) {
            CalDAVUsername = obj.toString();
            displayProperties.put(context.getString(R.string.CalDAVUsername), CalDAVUsername);
        }
        obj = dict.objectForKey("CalDAVPassword");
        if (null != obj) {
            // Stored but left out of displayProperties, unlike the other strings.
            CalDAVPassword = obj.toString();
        }
        obj = dict.objectForKey("CalDAVPort");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            CalDAVPort = temp.intValue();
            displayProperties.put(context.getString(R.string.CalDAVPort), "" + CalDAVPort);
        }
        obj = dict.objectForKey("CalDAVUseSSL");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a parsed value of 1 enables SSL; a 0 turns the default true into false, which
            // is shown as the string "false".
            CalDAVUseSSL = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.CalDAVUseSSL), CalDAVUseSSL.toString());
        }
    }

    @Override
    public boolean isValid() {
        boolean r = false;

        // Outside debug mode the profile is always rejected with a warning, whatever its contents;
        // in debug mode a missing or empty host or user name logs an error instead.
        if (MdmAgent.getDebugMode()) {
            if (super.isValid()
                    && (null != CalDAVHostName) && (0 < CalDAVHostName.length())
                    && (null != CalDAVUsername) && (0 < CalDAVUsername.length())) {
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
        // No account is created; the result only reflects debug mode.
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
