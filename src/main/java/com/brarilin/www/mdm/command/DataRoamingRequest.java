/*
 * Handles a data roaming command by reading an Enabled flag and replying. The command is
 * acknowledged only in debug mode and otherwise rejected as NotSupported; a missing UUID or flag
 * gives a format error.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;

public class DataRoamingRequest extends Request {
    public static final String REQUEST_TYPE = "DataRoaming";
    private static final String TAG = "DataRoamingRequest";
    public Boolean Enabled;
    
    
    public DataRoamingRequest(NSDictionary pl) {
        super(pl);
        
        NSObject o = commandDictionary.objectForKey("Enabled");
        if (o != null) {
            // The value is re-parsed from its string form, so 1 gives true and any other number,
            // such as 0 or 2, gives false. A missing key leaves Enabled null.
            NSNumber num = new NSNumber(o.toString());
            Enabled = (num.longValue() == 1);
        }
    }
    public NSDictionary getResponse(Context context) {
        NSDictionary response;
        if (CommandUUID != null) {
            if (Enabled != null) {
                if (MdmAgent.getDebugMode()) {
                    response = getAcknowledgedResponseDictionary();
                }
                else {
                    response = getErrorResponseDictionary();
                    response.put("RejectionReason", "NotSupported");
                }
            }
            else {
                response = getCommandFormatErrorResponseDictionary();
            }
        }
        else {
            response = getCommandFormatErrorResponseDictionary();
        }
        
        return response;
    }
}
