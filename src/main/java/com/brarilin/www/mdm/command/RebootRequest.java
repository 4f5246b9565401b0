/*
 * Handles a Reboot command: it informs the user, logs the event, then asks PowerManager to restart
 * the device. A command without a UUID gets a format error instead.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;
import android.os.PowerManager;

import com.dd.plist.NSDictionary;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.util.Log;

public class RebootRequest extends Request {
	public static final String REQUEST_TYPE = "Reboot";

	@SuppressWarnings("unused")
	private static final String TAG = "RebootRequest";
	
	public RebootRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
	}

	@Override
	public NSDictionary getResponse(Context context) {
		
		NSDictionary response;
		if (CommandUUID != null) {
			// reboot the device
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The acknowledgement is built before the reboot call because a successful
			// PowerManager.reboot does not return.
			response = getAcknowledgedResponseDictionary();
			MdmAgent.updateUser("The profile manager sent a reboot command");
			Log.e(TAG, "The profile manager sent a reboot command - REBOOTING DEVICE");
			// This call needs the reboot permission; without it PowerManager throws a
			// SecurityException.
			pm.reboot("The profile manager sent a reboot command");
		} else {
			response = getCommandFormatErrorResponseDictionary();
		}
		
		return response;
	}
}
