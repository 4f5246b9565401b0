/*
 * Turns the dictionary of an Email payload into typed fields and a table of labelled values for
 * display. The base Profile constructor runs first, then every known key is looked up. A missing
 * key leaves its field null and adds no row; strings are copied through toString(), and numbers
 * and flags are reparsed through NSNumber. isValid, install, remove and merge do no account work:
 * whether the payload is accepted and reported installed depends only on the debug-mode setting
 * and, in debug mode, on the base checks.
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
 * Class to handle the Email account defined by a payload of an enrolment profile (or an InstallProfile request).
 *
 */
public class EmailProfile extends Profile {

    public static final String TAG = "EmailProfile";
    public static final String PAYLOAD_TYPE = "com.apple.mail.managed";

    /**
     * Every field stays null when its key is absent, so null means "not given" and is distinct
     * from an empty string, 0 or false.
     */
    public String EmailAccountDescription;
    public String EmailAccountName;
    public String EmailAccountType;
    public String EmailAddress;
    public String IncomingMailServerAuthentication;
    public String IncomingMailServerHostName;
    public String IncomingMailServerIMAPPathPrefix;
    public String IncomingMailServerUsername;
    public String IncomingPassword;
    public Integer IncomingMailServerPortNumber;
    public Boolean IncomingMailServerUseSSL;
    public String OutgoingMailServerAuthentication;
    public String OutgoingMailServerHostName;
    public String OutgoingMailServerUsername;
    public String OutgoingPassword;
    public Integer OutgoingMailServerPortNumber;
    public Boolean OutgoingMailServerUseSSL;
    public Boolean OutgoingPasswordSameAsIncomingPassword;
    public Boolean PreventAppSheet;
    public Boolean PreventMove;
    public Boolean SMIMEEnabled;

    /**
     * dict must not be null, since every lookup is made on it directly. Keys other than those
     * below are not read here.
     */
    public EmailProfile(NSDictionary dict) {
        super(dict);

        // The labels come from string resources through the agent's stored context, so
        // MdmAgent.init() must have run before any payload is parsed; getContext() returns null
        // until then.
        Context context = MdmAgent.getContext();
        // One NSObject variable is reused for every lookup. Each block reassigns it before testing
        // it, so a value from an earlier key never carries into a later block.
        NSObject obj;

        obj = dict.objectForKey("EmailAccountDescription");
        if (null != obj) {
            EmailAccountDescription = obj.toString();
            displayProperties.put(context.getString(R.string.EmailAccountDescription), EmailAccountDescription);
        }
        obj = dict.objectForKey("EmailAccountName");
        if (null != obj) {
            EmailAccountName = obj.toString();
            displayProperties.put(context.getString(R.string.EmailAccountName), EmailAccountName);
        }
        obj = dict.objectForKey("EmailAccountType");
        if (null != obj) {
            EmailAccountType = obj.toString();
            displayProperties.put(context.getString(R.string.EmailAccountType), EmailAccountType);
        }
        obj = dict.objectForKey("EmailAddress");
        if (null != obj) {
            EmailAddress = obj.toString();
            displayProperties.put(context.getString(R.string.EmailAddress), EmailAddress);
        }
        obj = dict.objectForKey("IncomingMailServerAuthentication");
        if (null != obj) {
            IncomingMailServerAuthentication = obj.toString();
            displayProperties.put(context.getString(R.string.IncomingMailServerAuthentication), IncomingMailServerAuthentication);
        }
        obj = dict.objectForKey("IncomingMailServerHostName");
        if (null != obj) {
            IncomingMailServerHostName = obj.toString();
            displayProperties.put(context.getString(R.string.IncomingMailServerHostName), IncomingMailServerHostName);
        }
        obj = dict.objectForKey("IncomingMailServerIMAPPathPrefix");
        if (null != obj) {
            IncomingMailServerIMAPPathPrefix = obj.toString();
            displayProperties.put(context.getString(R.string.IncomingMailServerIMAPPathPrefix), IncomingMailServerIMAPPathPrefix);
        }
        obj = dict.objectForKey("IncomingMailServerUsername");
        if (null != obj) {
            IncomingMailServerUsername = obj.toString();
            displayProperties.put(context.getString(R.string.IncomingMailServerUsername), IncomingMailServerUsername);
        }
        obj = dict.objectForKey("IncomingPassword");
        if (null != obj) {
            // The password is kept out of displayProperties so it is not shown.
            IncomingPassword = obj.toString();
        }
        // Port numbers go into Integer rather than int so that a missing key stays null instead of
        // reading as port 0.
        obj = dict.objectForKey("IncomingMailServerPortNumber");
        if (null != obj) {
            // The port is read through its text, so a stored number 993 becomes "993" and then 993
            // from intValue().
            NSNumber temp = new NSNumber(obj.toString());
            IncomingMailServerPortNumber = temp.intValue();
            // Concatenating with "" turns the Integer into its decimal text for the display table,
            // e.g. "993".
            displayProperties.put(context.getString(R.string.IncomingMailServerPortNumber), "" + IncomingMailServerPortNumber);
        }
        obj = dict.objectForKey("IncomingMailServerUseSSL");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            IncomingMailServerUseSSL = 1 == temp.longValue();
            // The flag is displayed through Boolean.toString(), so the row reads "true" or "false"
            // rather than the payload's own form.
            displayProperties.put(context.getString(R.string.IncomingMailServerUseSSL), IncomingMailServerUseSSL.toString());
        }
        obj = dict.objectForKey("OutgoingMailServerAuthentication");
        if (null != obj) {
            OutgoingMailServerAuthentication = obj.toString();
            displayProperties.put(context.getString(R.string.OutgoingMailServerAuthentication), OutgoingMailServerAuthentication);
        }
        obj = dict.objectForKey("OutgoingMailServerHostName");
        if (null != obj) {
            OutgoingMailServerHostName = obj.toString();
            displayProperties.put(context.getString(R.string.OutgoingMailServerHostName), OutgoingMailServerHostName);
        }
        obj = dict.objectForKey("OutgoingMailServerUsername");
        if (null != obj) {
            OutgoingMailServerUsername = obj.toString();
            displayProperties.put(context.getString(R.string.OutgoingMailServerUsername), OutgoingMailServerUsername);
        }
        obj = dict.objectForKey("OutgoingPassword");
        if (null != obj) {
            // The password is kept out of displayProperties so it is not shown.
            OutgoingPassword = obj.toString();
        }
        obj = dict.objectForKey("OutgoingMailServerPortNumber");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            OutgoingMailServerPortNumber = temp.intValue();
            displayProperties.put(context.getString(R.string.OutgoingMailServerPortNumber), "" + OutgoingMailServerPortNumber);
        }
        obj = dict.objectForKey("OutgoingMailServerUseSSL");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            OutgoingMailServerUseSSL = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.OutgoingMailServerUseSSL), OutgoingMailServerUseSSL.toString());
        }
        // Parsed and shown like the other flags; the constructor does not copy IncomingPassword
        // into OutgoingPassword when it is true.
        obj = dict.objectForKey("OutgoingPasswordSameAsIncomingPassword");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            OutgoingPasswordSameAsIncomingPassword = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.OutgoingPasswordSameAsIncomingPassword), OutgoingPasswordSameAsIncomingPassword.toString());
        }
        obj = dict.objectForKey("PreventAppSheet");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            PreventAppSheet = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.PreventAppSheet), PreventAppSheet.toString());
        }
        obj = dict.objectForKey("PreventMove");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            PreventMove = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.PreventMove), PreventMove.toString());
        }
        obj = dict.objectForKey("SMIMEEnabled");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            SMIMEEnabled = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.SMIMEEnabled), SMIMEEnabled.toString());
        }
    }

    /**
     * Accepts the payload only in debug mode and only when Profile.isValid() also accepts it. The
     * log level tells the cases apart: an error for a payload that failed the base checks, and a
     * warning for one refused because debug mode is off.
     */
    @Override
    public boolean isValid() {
        // Starts false so that every path that does not explicitly accept returns a rejection.
        boolean r = false;

        // Outside debug mode every Email payload is reported unsupported and rejected.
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
     * Outside debug mode this returns false. The result depends on the setting at call time, not
     * at parse time, so toggling debug mode between isValid() and install() changes the outcome.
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
     * Always reports success, as install() never creates anything that would need undoing.
     */
    @Override
    public boolean remove(Context context) {
        return true;
    }

    /**
     * Always returns 0 and reads neither dictionary, so no Email setting is merged.
     */
    @Override
    public int merge(NSDictionary custom, NSDictionary original) {
        return 0;
    }
}
