/*
 * Answers the Restrictions command with an Acknowledged reply carrying GlobalRestrictions and
 * ProfileRestrictions entries, or with a format error when the command had no CommandUUID.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;

public class RestrictionsRequest extends Request {
	private static final String TAG = "RestrictionsRequest";

	public static final String REQUEST_TYPE = "Restrictions";

	public RestrictionsRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
	}
	
	/*
	   <dict>
	       <key>CommandUUID</key>
	       <string>54454082-5E1E-58BE-1A16-7FB7B6391BF5</string>
	       <key>Command</key>
	       <dict>
	           <key>RequestType</key>
	           <string>Restrictions</string>
	       </dict>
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
	       <key>GlobalRestrictions</key>
	       <dict/>
	       <key>ProfileRestrictions</key>
	       <dict/>
	   </dict>
	*/
	
	public NSDictionary getResponse(Context context) {
		NSDictionary restrictionsResponse;
		
		if (CommandUUID != null) {
			 restrictionsResponse = getAcknowledgedResponseDictionary();
			 
			 // Both dictionaries are always sent empty. No restriction data is gathered, so the
			 // server receives the keys with no content.
			 NSDictionary globalRestrictionsDictionary = new NSDictionary();
			 restrictionsResponse.put("GlobalRestrictions", globalRestrictionsDictionary);
			 
			 NSDictionary profileRestrictionsDictionary = new NSDictionary();
			 restrictionsResponse.put("ProfileRestrictions", profileRestrictionsDictionary);
		}
		else {
			// Reached when the command had no CommandUUID, so no restrictions keys are added.
			restrictionsResponse = getCommandFormatErrorResponseDictionary();
		}
		
		return restrictionsResponse;
	}

}
