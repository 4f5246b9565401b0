/*
 * Handles a RemoveProfile command by finding the stored configuration profile whose
 * PayloadIdentifier matches the requested identifier, then removing it, deleting its record and
 * notifying the user. Results map to three responses: acknowledged on success; agent error when a
 * match exists but removal fails, or when anything throws; and not-managed error when nothing
 * matches.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

import java.util.ArrayList;

public class RemoveProfileRequest extends Request {
	
	public static final String REQUEST_TYPE = "RemoveProfile";

	@SuppressWarnings("unused")
	private static final String TAG = "RemoveProfileRequest";

	/**
	 * Read from the nested "Command" dictionary; if it stays null, equals never matches, so a
	 * not-managed error follows.
	 */
	public String Identifier;

	public RemoveProfileRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
		
		NSDictionary commandSubDictionary = (NSDictionary) commandDictionary.objectForKey("Command");
		if (commandSubDictionary != null) {
			NSObject identifier = commandSubDictionary.objectForKey("Identifier");
			if (identifier != null) {
				Identifier = identifier.toString();
			}
		}
	}

	@Override
	public NSDictionary getResponse(Context context) {
		
		NSDictionary response;
		if (CommandUUID != null) {
			try {
				// Check if the ConfigurationProfile exists.
				boolean exists = false;
				ArrayList<ConfigurationProfile> configurationProfiles = ConfigurationProfile.loadAll(context);
				// Any exception while loading or removing, including iterating a null list, falls
				// to the catch below and yields an agent error.
				for (ConfigurationProfile configurationProfile : configurationProfiles) {
					// Only the first matching profile is handled; the loop stops after it whether
					// removal worked or not.
					if (configurationProfile.PayloadIdentifier.equals(Identifier)) {
						exists = true;
						// delete runs only after remove succeeds, so a profile that fails to be
						// removed keeps its stored record.
						if (configurationProfile.remove(context)) {
							configurationProfile.delete(context);
							MdmAgent.notifyUser(configurationProfile, false, R.string.notify_config_profile_removed);
							Log.d(TAG, "Removed ConfigurationProfile: " + configurationProfile.PayloadIdentifier + " " + configurationProfile.PayloadUUID);
							response = getAcknowledgedResponseDictionary();
							// Returning here skips the error mapping that follows the loop.
							return response;
						}
						break;
					}
				}
				
				if (exists) {
					// the profile existed in the data base and could not be removed
					response = getAgentErrorResponseDictionary("Could not remove profile: " + Identifier);
				} else {
					// the profile did not exist in the data base
					response = getMDMNotManagedErrorResponseDictionary(Identifier);
				}
			} catch (Exception exception) {
				// we had an exception trying to remove the Configuration profile
				response = getAgentErrorResponseDictionary("Could not remove profile: " + Identifier);
				exception.printStackTrace();
			}
		} else {
			response = getCommandFormatErrorResponseDictionary();
		}
		
		return response;
	}
}
