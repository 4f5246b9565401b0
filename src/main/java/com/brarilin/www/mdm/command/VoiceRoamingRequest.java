/*
 * Parses a VoiceRoaming command and chooses its reply. The constructor reads the optional Enabled
 * flag from the inherited command dictionary. getResponse then answers with a format error, an
 * acknowledgement or a NotSupported error, depending on that flag, the command UUID and debug
 * mode.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;

/**
 * Class to represent the contents of VoiceRoamingRequest for turning device voice roaming on or off
 *
 */
public class VoiceRoamingRequest extends Request {
    public static final String REQUEST_TYPE = "VoiceRoaming";
    private static final String TAG = "VoiceRoamingRequest";

    /**
     * Stays null when the command carries no Enabled key.
     */
    public Boolean Enabled;

    public VoiceRoamingRequest(NSDictionary dict) {
        super(dict);
        NSObject obj = commandDictionary.objectForKey("Enabled");
        if (obj != null) {
            // The value is reparsed from its text form; only a value of 1 gives true, so 0 or any
            // other number gives false.
            NSNumber temp = new NSNumber(obj.toString());
            Enabled = (temp.longValue() == 1);
        }
    }

    public NSDictionary getResponse(Context context) {
        NSDictionary response;

        // When both the UUID and the flag are present, debug mode alone decides between
        // acknowledgement and rejection; this method applies no roaming setting itself.
        if ((null != CommandUUID)) {
            if (null != Enabled) {
                if (MdmAgent.getDebugMode()) {
                    response = getAcknowledgedResponseDictionary();
                } else {
                    response = getErrorResponseDictionary();
                    response.put("RejectionReason", "NotSupported");
                }
            } else {
                response = getCommandFormatErrorResponseDictionary();
            }
        } else {
            response = getCommandFormatErrorResponseDictionary();
        }

        return response;
    }
}
