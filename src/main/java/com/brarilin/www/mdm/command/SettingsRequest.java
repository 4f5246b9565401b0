/*
 * Handles the Settings command. The constructor reads the top-level "Settings" array into a list
 * of dictionaries. getResponse then acknowledges the request only in debug mode and otherwise
 * returns an Error reply with RejectionReason "NotSupported". Nothing in the list is applied to
 * the device here, and a missing UUID or Settings array gives a format error.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;

import java.util.ArrayList;

public class SettingsRequest extends Request {
	private static final String TAG = "SettingsRequest";

	public static final String REQUEST_TYPE = "Settings";

	/**
	 * Null when the command has no Settings array. getResponse treats that null as a malformed
	 * command.
	 */
	public ArrayList<NSDictionary> settingsDictionaries;

	public SettingsRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
		
		// get the list of settings
       	NSObject object = dictionary.objectForKey("Settings");
        // The array is read from the top-level dictionary, not from the nested Command dictionary.
        if (object != null) {
	        // A Settings value that is not an array throws ClassCastException from this
	        // constructor.
	        NSArray settingsArray = (NSArray)object;
	        NSObject[] array = settingsArray.getArray();
	        
	        if (array != null) {
		        settingsDictionaries = new ArrayList<NSDictionary>();
		        for (NSObject settingObject : array) {
	    	        // Every element must be a dictionary, or the cast throws. An empty array
	    	        // yields an empty list, which still counts as present.
	    	        NSDictionary settingDictionary = (NSDictionary)settingObject;
			        settingsDictionaries.add(settingDictionary);
	    	    }
	        }
        }
	}
	
	/*
	   <dict>
	       <key>CommandUUID</key>
	       <string>54454082-5E1E-58BE-1A16-7FB7B6391BF5</string>
	       <key>Command</key>
	       <dict>
	           <key>RequestType</key>
	           <string>Settings</string>
	       </dict>
	       <key>Settings</key>
	       <array>
	          <dict>
	             <key>Item<key><string>Identifier</string>
	                <key>Identifier</key>
	                <string>com.foo.application</string>
	             </dict>
	          <dict>
	             <key>Item<key><string>DeviceName</string>
	             <key>DeviceName</key>
	             <string>test</string>
	         </dict>
	      </array>
	   </dict>

	*/

	/*
	   <dict>
	       <key>CommandUUID</key>
	       <string>54454082-5E1E-58BE-1A16-7FB7B6391BF5</string>
	       <key>Status</key>
	       <string>Acknowledged</string>
	       <key>UDID</key>
	       <string>xxxx</string>
	   </dict>
	*/
	
	public NSDictionary getResponse(Context context)
	{
		NSDictionary settingsResponse;
		
		if (CommandUUID != null) {
			if (settingsDictionaries != null) {
				// In debug mode the request is acknowledged without any setting being applied.
				if (MdmAgent.getDebugMode()) {
					settingsResponse = getAcknowledgedResponseDictionary();
				}
				else {
					settingsResponse = getErrorResponseDictionary();
					// Outside debug mode the reply is an Error without an ErrorChain, carrying
					// only the rejection reason.
					settingsResponse.put("RejectionReason", "NotSupported");
				}
			}
			else {
				// Reached when the Settings key was missing, even though the UUID was valid.
				settingsResponse = getCommandFormatErrorResponseDictionary();
			}
		}
		else {
			settingsResponse = getCommandFormatErrorResponseDictionary();
		}

		return settingsResponse;
	}
}
