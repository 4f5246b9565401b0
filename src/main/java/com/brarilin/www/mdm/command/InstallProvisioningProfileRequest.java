package com.brarilin.www.mdm.command;

import android.content.Context;
import android.util.Base64;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.brarilin.www.mdm.profile.MdmProfile;
import com.brarilin.www.mdm.profile.ProvisioningProfile;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

import java.io.File;

/**
 * Handles the InstallProvisioningProfile command. Unlike InstallProfile, the payload is read as a
 * base64 string, and the user is only notified, never prompted.
 */
public class InstallProvisioningProfileRequest extends Request {

	public static final String REQUEST_TYPE = "InstallProvisioningProfile";
	private static final String TAG = "InstallProvisioningProfileRequest";

	// required
	public String Payload;
	
	public InstallProvisioningProfileRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
		NSObject payloadObject = this.commandDictionary.objectForKey("Payload");
		if (payloadObject != null) {
			// The string form of the Payload value is expected to be base64. It is decoded in
			// getResponse.
			this.Payload = payloadObject.toString();
		}
	}
		
	@Override
	public NSDictionary getResponse(Context context) {
		NSDictionary responseDict;
		if (this.CommandUUID != null) {
			try {
				byte [] payloadData = Base64.decode(this.Payload, Base64.DEFAULT);
				NSDictionary payloadDictionary = (NSDictionary) XMLPropertyListParser.parse(payloadData);
				ProvisioningProfile provisioningProfile = new ProvisioningProfile(payloadDictionary);
				// Bit 0x80 of the access rights chooses direct installation. Otherwise the profile
				// is saved as pending and the user is told it is available.
				boolean autoInstallProfile = (MdmAgent.getAccessRights() & MdmProfile.ADDREMOVE_PROVISIONING_PROFILES) != 0;
				if (autoInstallProfile) {
					// auto installation of profiles is supported...
					if (ProvisioningProfile.exists(context, provisioningProfile)) {
						// the profile IS already installed, re-install - persist changes if installation is successful
						if (provisioningProfile.reinstall(context) == true) {
							// State is persisted only after reinstall reports success. A failed
							// reinstall leaves the stored copy unchanged.
							provisioningProfile.save(context);
							MdmAgent.notifyUser(provisioningProfile, R.string.notify_updated_provisioning_profile_installed);
							responseDict = this.getAcknowledgedResponseDictionary();
						} else {
							responseDict = this.getInvalidProfileErrorResponseDictionary();
						}
					} else {
						// the profile is NOT already installed, install - persist changes if installation is successful
						if (provisioningProfile.install(context) == true) {
							provisioningProfile.save(context);
							MdmAgent.notifyUser(provisioningProfile, R.string.notify_new_provisioning_profile_installed);
							responseDict = this.getAcknowledgedResponseDictionary();
						} else {
							responseDict = this.getInvalidProfileErrorResponseDictionary();
						}
					}
				} else {
					// auto installation of profiles is NOT supported...
					if (provisioningProfile.UUID == null || provisioningProfile.UUID.length() <= 0) {
						// provisioning profile lacks a unique identifier, abort processing
						responseDict = this.getInvalidProfileErrorResponseDictionary();
					} else {
						// provisioning profile has a valid unique identifier - save, notify user
						File file = provisioningProfile.saveNew(context);
						if (file != null) {
							if (ProvisioningProfile.exists(context, provisioningProfile)) {
								// notify user of an update to an existing provisioning profile
								MdmAgent.notifyUser(provisioningProfile, R.string.notify_updated_provisioning_profile_available);
							} else {
								// notify user of a new provisioning profile
								MdmAgent.notifyUser(provisioningProfile, R.string.notify_new_provisioning_profile_available);
							}
							responseDict = this.getAcknowledgedResponseDictionary();
						} else {
							responseDict = this.getInvalidProfileErrorResponseDictionary();
						}
					}						
				}
			} catch (Exception e) {
				responseDict = this.getInvalidProfileErrorResponseDictionary();
				e.printStackTrace();
			}
		} else {
			responseDict = this.getCommandFormatErrorResponseDictionary();
		}
		
		// should NEVER happen
		if (responseDict == null) {
			Log.e(TAG, "getResponse() >>> Something went WRONG - responseDict is NULL");
			responseDict = this.getInvalidProfileErrorResponseDictionary();
		}

		return responseDict;
	}
}
