/*
 * Answers the ProfileList command by loading every stored configuration profile and returning each
 * profile's own dictionary in a "ProfileList" array. The reply is an agent error when loading
 * yields null, and a format error when CommandUUID is missing.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.brarilin.www.mdm.profile.ConfigurationProfile;

import java.util.ArrayList;

public class ProfileListRequest extends Request {

	public static final String REQUEST_TYPE = "ProfileList";
	private static final String TAG = "ProfileListRequest";

	public ProfileListRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
	}

	@Override
	public NSDictionary getResponse(Context context) {
		NSDictionary responseDict;
		if (this.CommandUUID != null) {
			// command OK
			ArrayList<ConfigurationProfile> configurationProfiles = ConfigurationProfile.loadAll(context);
			// A null result signals a load failure, while an empty list still produces an
			// acknowledged reply with an empty array.
			if (configurationProfiles != null) {
				responseDict = this.getAcknowledgedResponseDictionary();
				
				int numberOfConfigurationProfiles = configurationProfiles.size();
				NSArray profileList = new NSArray(numberOfConfigurationProfiles);
				
				for (int i = 0; i < numberOfConfigurationProfiles; i++) {
					ConfigurationProfile profile = configurationProfiles.get(i);
					// Each profile's dictionary object is placed into the array in the order
					// loadAll returned, with no reshaping or filtering.
					profileList.setValue(i, profile.dictionary);
				}
				
				responseDict.put("ProfileList", profileList);
			} else {
				// error loading configuration profile
				responseDict = this.getAgentErrorResponseDictionary("Error retrieving configuration profiles");
			}
		} else {
			// invalid command
			responseDict = this.getCommandFormatErrorResponseDictionary();
		}

		return responseDict;
	}
}
