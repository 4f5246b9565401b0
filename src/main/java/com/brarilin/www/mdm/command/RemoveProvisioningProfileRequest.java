/*
 * Handles a RemoveProvisioningProfile command keyed by a UUID. If a stored profile with that UUID
 * exists, it is loaded, removed and its record deleted, giving an acknowledgement. A failed
 * removal gives an agent error, and an unknown UUID gives a not-managed error.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.brarilin.www.mdm.profile.ProvisioningProfile;
import com.brarilin.www.util.Log;

public class RemoveProvisioningProfileRequest extends Request {
	public static final String REQUEST_TYPE = "RemoveProvisioningProfile";

	@SuppressWarnings("unused")
	private static final String TAG = "RemoveProvisioningProfileRequest";

	/**
	 * Read from the top-level command dictionary, not the nested "Command" one; it stays null when
	 * the key is missing.
	 */
	public String UUID;

	public RemoveProvisioningProfileRequest(NSDictionary commandDictionary) {
		super(commandDictionary);

		NSObject uuid = this.commandDictionary.objectForKey("UUID");
		if (uuid != null) {
			UUID = uuid.toString();
		}
	}

	@Override
	public NSDictionary getResponse(Context context) {
		
		NSDictionary response;
		if (CommandUUID != null) {
			// Existence is checked first, so load is called only for a UUID that is stored.
			if (ProvisioningProfile.exists(context, UUID)) {
				ProvisioningProfile provisioningProfile = ProvisioningProfile.load(context, UUID);
				// The record is deleted only after remove succeeds; otherwise it is kept and an
				// agent error is returned.
				if (provisioningProfile.remove(context)) {
					provisioningProfile.delete(context);
					Log.d(TAG, "Removed ProvisioningProfile: " + UUID);
					response = getAcknowledgedResponseDictionary();
				} else {
					response = getAgentErrorResponseDictionary("Could not remove provisioning profile: " + UUID);
				}
			} else {
				response = getMDMNotManagedErrorResponseDictionary(UUID);
			}
		} else {
			response = getCommandFormatErrorResponseDictionary();
		}
		
		return response;
	}
}
