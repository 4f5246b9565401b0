/*
 * Handles the RestartWiFi command: it acknowledges the command, then switches Wi-Fi off and back
 * on through MdmAgent with about one second between the two calls. A command without a CommandUUID
 * gets a format error and Wi-Fi is left untouched.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.util.Log;

public class RestartWiFiRequest extends Request {
	private static final String TAG = "RestartWiFiRequest";

	public static final String REQUEST_TYPE = "RestartWiFi";

	public RestartWiFiRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
	}
	
	/*
	   <dict>
	       <key>CommandUUID</key>
	       <string>99524B2C-4CC9-2FEF-A219-8C3F2995DA8F</string>
	       <key>Command</key>
	       <dict>
	           <key>RequestType</key>
	           <string>RestartWiFi</string>
	       </dict>
	   </dict>
	*/
	
	/*
	   Response:

	   <dict>
	       <key>CommandUUID</key>
	       <string>99524B2C-4CC9-2FEF-A219-8C3F2995DA8F</string>
	       <key>Status</key>
	       <string>Acknowledged</string>
	       <key>UDID</key>
	       <string>xxxx</string>
	   </dict>
	*/

	public NSDictionary getResponse(Context context) {
		NSDictionary restartWiFiResponse;
		if (CommandUUID != null) {
			// The reply is built before the toggle, so its content does not depend on the Wi-Fi
			// calls.
			restartWiFiResponse = getAcknowledgedResponseDictionary();
			
			MdmAgent.updateUser("The profile manager sent a restart Wi-Fi command");
			
			Log.e(TAG, "The profile manager sent a restart Wi-Fi command - RESTARTING Wi-Fi");
			
			MdmAgent.setWifiDisabled(true);
			
			try {
				// This blocks the calling thread for 1000 ms. If interrupted, the exception is
				// printed and Wi-Fi is still re-enabled below.
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			MdmAgent.setWifiDisabled(false);
		}
		else {
			restartWiFiResponse =  getCommandFormatErrorResponseDictionary();
		}

		return restartWiFiResponse;
	}

}
