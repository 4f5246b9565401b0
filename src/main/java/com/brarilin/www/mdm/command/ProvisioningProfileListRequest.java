/*
 * Answers a ProvisioningProfileList command by loading every stored provisioning profile and
 * returning their dictionaries inside an acknowledged response. A missing command UUID gives a
 * format error, and a failed load gives an agent error.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.brarilin.www.mdm.profile.ProvisioningProfile;

import java.util.ArrayList;

public class ProvisioningProfileListRequest extends Request {
	public static final String REQUEST_TYPE = "ProvisioningProfileList";

	@SuppressWarnings("unused")
	private static final String TAG = "ProvisioningProfileListRequest";

	public ProvisioningProfileListRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
	}

	@Override
	public NSDictionary getResponse(Context context) {
		
		NSDictionary response;
		// A null CommandUUID is treated as a malformed command, and nothing is loaded.
		if (CommandUUID != null) {
			// list the provisioning profiles
			ArrayList<ProvisioningProfile> provisioningProfiles = ProvisioningProfile.loadAll(context);
			// Only a null list counts as a failure; an empty list is still acknowledged, with an
			// empty array.
			if (provisioningProfiles != null) {
				response = getAcknowledgedResponseDictionary();
				
				int size = provisioningProfiles.size();
				// The array is sized up front and filled by index, keeping loadAll's order; for
				// example, three profiles fill slots 0, 1 and 2.
				NSArray array = new NSArray(size);
				for (int index = 0; index < size; index++) {
					ProvisioningProfile provisioningProfile = provisioningProfiles.get(index);
					array.setValue(index, provisioningProfile.dictionary);
				}
				// The profile array goes under a key equal to the request type.
				response.put(REQUEST_TYPE, array);
				
			} else {
				response = getAgentErrorResponseDictionary("Could not list provisioning profiles.");
			}
		} else {
			response = getCommandFormatErrorResponseDictionary();
		}
		
		return response;
	}
}
