/*
 * Handles an erase device command: with a CommandUUID it acknowledges, shows a message to the user
 * and logs it at error level, and without one it returns a format error.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.util.Log;

public class EraseDeviceRequest extends Request {
    public static final String REQUEST_TYPE = "EraseDevice";
    private static final String TAG = "EraseDeviceRequest";
        
    public EraseDeviceRequest(NSDictionary pl) {
        super(pl);
    }
    public NSDictionary getResponse(Context context) {
        NSDictionary response;
        
        if (CommandUUID != null) {
            response = getAcknowledgedResponseDictionary();
            String msg = "The profile manager sent an erase device command";
            MdmAgent.updateUser(msg);
            // The logged line appends " - WIPING DEVICE" to the same message shown to the user.
            Log.e(TAG, msg + " - WIPING DEVICE");
        }
        else {
            response = getCommandFormatErrorResponseDictionary();
        }
        
        return response;
    }
}
