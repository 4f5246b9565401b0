/*
 * Parses an Exchange ActiveSync payload into typed fields and a table of labelled display values,
 * in the same way as the Email payload: each present key fills its field, and a missing key leaves
 * it null. The certificate and its password are kept but never displayed. Acceptance and
 * installation depend only on debug mode and the base Profile checks, and no account is created or
 * removed.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

/**
 * Class to handle the Exchange ActiveSync account defined by a payload of an enrolment profile (or an InstallProfile request).
 *
 */
public class ExchangeActiveSyncProfile extends Profile {

    public static final String TAG = "ExchangeActiveSyncProfile";
    public static final String PAYLOAD_TYPE = "com.apple.eas.account";

    public String EmailAddress;
    public String Host;
    /**
     * SSL, PreventMove, PreventAppSheet and SMIMEEnabled are Boolean objects that are null when
     * absent, so callers must not unbox them without checking.
     */
    public Boolean SSL;
    public String UserName;
    public Integer MailNumberOfPastDaysToSync;
    public String CertificateName;
    public String CertificatePassword;
    /**
     * The raw certificate bytes, as the NSData object from the payload; null when the key is
     * missing or holds another type.
     */
    public NSData Certificate;
    public Boolean PreventMove;
    public Boolean PreventAppSheet;
    public Boolean SMIMEEnabled;

    public ExchangeActiveSyncProfile(NSDictionary dict) {
        super(dict);

        // MdmAgent.init() must have run, since the display labels are looked up through the stored
        // context.
        Context context = MdmAgent.getContext();
        NSObject obj;

        obj = dict.objectForKey("EmailAddress");
        if (null != obj) {
            EmailAddress = obj.toString();
            displayProperties.put(context.getString(R.string.EmailAddress), EmailAddress);
        }
        obj = dict.objectForKey("Host");
        if (null != obj) {
            Host = obj.toString();
            displayProperties.put(context.getString(R.string.Host), Host);
        }
        obj = dict.objectForKey("SSL");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            SSL = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.SSL), SSL.toString());
        }
        obj = dict.objectForKey("UserName");
        if (null != obj) {
            UserName = obj.toString();
            displayProperties.put(context.getString(R.string.UserName), UserName);
        }
        obj = dict.objectForKey("MailNumberOfPastDaysToSync");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // A value of 7 is stored as 7 and displayed as "7"; the field stays null, not 0, when
            // the key is absent.
            MailNumberOfPastDaysToSync = temp.intValue();
            displayProperties.put(context.getString(R.string.MailNumberOfPastDaysToSync), "" + MailNumberOfPastDaysToSync);
        }
        obj = dict.objectForKey("CertificateName");
        if (null != obj) {
            CertificateName = obj.toString();
            displayProperties.put(context.getString(R.string.CertificateName), CertificateName);
        }
        obj = dict.objectForKey("CertificatePassword");
        if (null != obj) {
            // The password is kept out of displayProperties so it is not shown.
            CertificatePassword = obj.toString();
        }
        obj = dict.objectForKey("Certificate");
        if (null != obj) {
            // Kept only when the value is NSData; like WebClip's Icon it is not displayed.
            if (obj instanceof NSData) {
                Certificate = (NSData) obj;
            }
        }
        obj = dict.objectForKey("PreventMove");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            PreventMove = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.PreventMove), PreventMove.toString());
        }
        obj = dict.objectForKey("PreventAppSheet");
        if (null != obj) {
            NSNumber temp = new NSNumber(obj.toString());
            // Only a value of 1 gives true; any other number gives false.
            PreventAppSheet = 1 == temp.longValue();
            displayProperties.put(context.getString(R.string.PreventAppSheet), PreventAppSheet.toString());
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
     * In debug mode the base checks decide, and a failure is logged as an error. Without debug
     * mode the payload is always refused with a warning, whatever it holds.
     */
    @Override
    public boolean isValid() {
        boolean r = false;

        // Outside debug mode every Exchange ActiveSync payload is reported unsupported and rejected.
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
     * Returns false outside debug mode. The fields, certificate included, are never used, so
     * nothing is imported or configured.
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
     * Always true, since install() leaves nothing behind to remove.
     */
    @Override
    public boolean remove(Context context) {
        return true;
    }

    /**
     * Always 0; neither the custom nor the original dictionary is read.
     */
    @Override
    public int merge(NSDictionary custom, NSDictionary original) {
        return 0;
    }
}
