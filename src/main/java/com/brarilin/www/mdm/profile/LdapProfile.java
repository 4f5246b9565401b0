/*
 * Parses an LDAP account payload into typed fields and labelled display rows. Account keys are
 * read from the payload's top level. The search settings come from the first dictionary of its
 * LDAPSearchSettings array, so only one search setting is ever kept. As with the other account
 * payloads, acceptance and installation depend only on debug mode and the base checks, and the
 * password is kept but not displayed.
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
 * Class to handle the LDAP account defined by a payload of an enrolment profile (or an InstallProfile request).
 *
 */
public class LdapProfile extends Profile {

    public static final String TAG = "LdapProfile";
    public static final String PAYLOAD_TYPE = "com.apple.ldap.account";

    public String LDAPAccountDescription;
    public String LDAPAccountHostName;
    public String LDAPAccountUserName;
    public String LDAPAccountPassword;
    public Boolean LDAPAccountUseSSL;
    public String LDAPSearchSettingDescription;
    public String LDAPSearchSettingScope;
    public String LDAPSearchSettingSearchBase;

    /**
     * Each field is set only when its key is present. A payload with no search settings still
     * parses, leaving the three search fields null.
     */
    public LdapProfile(NSDictionary dict) {
        super(dict);

        // The display labels come from resources through the stored context, so MdmAgent.init()
        // must have run first.
        Context context = MdmAgent.getContext();
        NSObject obj;

        obj = dict.objectForKey("LDAPAccountDescription");
        if (null != obj) {
            LDAPAccountDescription = obj.toString();
            displayProperties.put(context.getString(R.string.LDAPAccountDescription), LDAPAccountDescription);
        }
        obj = dict.objectForKey("LDAPAccountHostName");
        if (null != obj) {
            LDAPAccountHostName = obj.toString();
            displayProperties.put(context.getString(R.string.LDAPAccountHostName), LDAPAccountHostName);
        }
        obj = dict.objectForKey("LDAPAccountUserName");
        if (null != obj) {
            LDAPAccountUserName = obj.toString();
            displayProperties.put(context.getString(R.string.LDAPAccountUserName), LDAPAccountUserName);
        }
        obj = dict.objectForKey("LDAPAccountPassword");
        if (null != obj) {
            // The password is kept out of displayProperties so it is not shown.
            LDAPAccountPassword = obj.toString();
        }
        obj = dict.objectForKey("LDAPAccountUseSSL");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            LDAPAccountUseSSL = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.LDAPAccountUseSSL), LDAPAccountUseSSL.toString());
        }
        // The search settings sit in the dictionaries of the LDAPSearchSettings array; the first is shown.
        obj = dict.objectForKey("LDAPSearchSettings");
        // Three cases fall back to an empty dictionary: a missing key, a value that is not an
        // array, or an empty array. The three lookups below then return null without needing
        // separate checks. The first element is cast to NSDictionary and must be one; later
        // elements are never read.
        NSDictionary searchSettings = (obj instanceof NSArray && ((NSArray) obj).count() > 0)
                ? (NSDictionary) ((NSArray) obj).objectAtIndex(0) : new NSDictionary();
        obj = searchSettings.objectForKey("LDAPSearchSettingDescription");
        if (null != obj) {
            LDAPSearchSettingDescription = obj.toString();
            displayProperties.put(context.getString(R.string.LDAPSearchSettingDescription), LDAPSearchSettingDescription);
        }
        obj = searchSettings.objectForKey("LDAPSearchSettingScope");
        if (null != obj) {
            LDAPSearchSettingScope = obj.toString();
            displayProperties.put(context.getString(R.string.LDAPSearchSettingScope), LDAPSearchSettingScope);
        }
        obj = searchSettings.objectForKey("LDAPSearchSettingSearchBase");
        if (null != obj) {
            LDAPSearchSettingSearchBase = obj.toString();
            displayProperties.put(context.getString(R.string.LDAPSearchSettingSearchBase), LDAPSearchSettingSearchBase);
        }
    }

    /**
     * Returns true only when debug mode is on and Profile.isValid() agrees. A base failure is
     * logged as an error, and a refusal outside debug mode as a warning.
     */
    @Override
    public boolean isValid() {
        boolean r = false;

        // Outside debug mode every LDAP payload is reported unsupported and rejected.
        if (MdmAgent.getDebugMode()) {
            // Only the base checks apply.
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

    /**
     * Nothing is configured from the fields; the return value only mirrors the debug-mode setting
     * at call time.
     */
    @Override
    public boolean install(Context context) {
        boolean result = false;
        // Reports success in debug mode without creating an account.
        if (MdmAgent.getDebugMode()) {
            result = true;
        }
        return result;
    }

    /**
     * Always true, as install() leaves nothing to undo.
     */
    @Override
    public boolean remove(Context context) {
        return true;
    }

    /**
     * Always 0, reading neither dictionary.
     */
    @Override
    public int merge(NSDictionary custom, NSDictionary original) {
        return 0;
    }
}
