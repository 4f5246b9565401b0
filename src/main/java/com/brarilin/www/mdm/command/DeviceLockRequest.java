/*
 * Handles a device lock command: with a CommandUUID it locks the device through the agent,
 * acknowledges and tells the user, and without one it returns a format error.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.brarilin.www.mdmagent.MdmAgent;

public class DeviceLockRequest extends Request {
    public static final String REQUEST_TYPE = "DeviceLock";
    private static final String TAG = "DeviceLockRequest";
        
    public DeviceLockRequest(NSDictionary pl) {
        super(pl);
    }
    public NSDictionary getResponse(Context context) {
        NSDictionary response;
        
        if (CommandUUID != null) {
        	// The lock happens inside getResponse itself, before the reply dictionary is built.
        	MdmAgent.lockNow();
            response = getAcknowledgedResponseDictionary();
            String msg = "The profile manager locked the device";
            MdmAgent.updateUser(msg);
        }
        else {
            response = getCommandFormatErrorResponseDictionary();
        }
        
        return response;
    }
}
