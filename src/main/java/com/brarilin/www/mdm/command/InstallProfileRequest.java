package com.brarilin.www.mdm.command;

import android.content.Context;
import android.util.Base64;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdm.profile.MdmProfile;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

import java.io.File;

/**
 * Handles the InstallProfile command. Only payloads whose PayloadType is "Configuration" are
 * accepted; anything else gets an invalid-profile response.
 */
public class InstallProfileRequest extends Request {

	public static final String REQUEST_TYPE = "InstallProfile";
	private static final String TAG = "InstallProfileRequest";

	// required
	public String Payload;
	
	public InstallProfileRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
		NSObject payloadObject = this.commandDictionary.objectForKey("Payload");
		if (payloadObject != null) {
			// Payload arrives as plist data and is kept as base64 text, so getResponse decodes it
			// back to the raw plist bytes.
			this.Payload = ((NSData)payloadObject).getBase64EncodedData();
		}
	}
		
	@Override
	public NSDictionary getResponse(Context context) {
		NSDictionary responseDict;
		// A command without a CommandUUID is answered with a format error, and the payload is not
		// touched.
		if (this.CommandUUID != null) {
			try {
				byte [] payloadData = Base64.decode(this.Payload, Base64.DEFAULT);
				Log.d(TAG, payloadData.toString());
				// Any decode, parse or cast failure (a missing Payload, non-plist bytes, a root
				// that is not a dictionary) is caught below and becomes an invalid-profile
				// response.
				NSDictionary payloadDictionary = (NSDictionary) XMLPropertyListParser.parse(payloadData);
				// A missing PayloadType throws here, and the catch turns that into an
				// invalid-profile response.
				if (payloadDictionary.objectForKey("PayloadType").toString().equals("Configuration")) {
					// Payload is a configuration profile
					
					ConfigurationProfile configurationProfile = new ConfigurationProfile(payloadDictionary);
					// Bit 0x2 of the access rights picks the path: install straight away, or save
					// a pending copy and ask the user.
					boolean autoInstallProfile = (MdmAgent.getAccessRights() & MdmProfile.ADDREMOVE_CONFIGURATION_PROFILES) > 0;
					if (autoInstallProfile) {
						// auto installation of profiles is supported...
						if (ConfigurationProfile.exists(context, configurationProfile)) {
							// the profile IS already installed, re-install - persist changes if installation is successful
							if (configurationProfile.reinstall(context) == true) {
								// The pending copy that the prompt path may have left is removed
								// before the installed profile is persisted. This only happens
								// after a successful install.
								configurationProfile.deleteNew(context);
								configurationProfile.save(context);
								MdmAgent.notifyUser(configurationProfile, true, R.string.notify_updated_config_profile_installed);
								responseDict = this.getAcknowledgedResponseDictionary();
							} else {
								responseDict = this.getInvalidProfileErrorResponseDictionary();
							}
						} else {
							// the profile is NOT already installed, install - persist changes if installation is successful
							if (configurationProfile.install(context) == true) {
								configurationProfile.deleteNew(context);
								configurationProfile.save(context);
								MdmAgent.notifyUser(configurationProfile, true, R.string.notify_new_config_profile_installed);
								responseDict = this.getAcknowledgedResponseDictionary();
							} else {
								responseDict = this.getInvalidProfileErrorResponseDictionary();
							}
						}
					} else {
						// auto installation of profiles is NOT supported...
						if (configurationProfile.PayloadIdentifier == null || configurationProfile.PayloadIdentifier.length() <= 0) {
							// configuration profile lacks a unique identifier, abort processing
							responseDict = this.getInvalidProfileErrorResponseDictionary();
						} else {
							// configuration profile has a valid unique identifier - save, prompt user to install
							File file = configurationProfile.saveNew(context);
							if (file != null) {
								// This decides only which prompt text is shown. Both cases are
								// acknowledged once the pending file is written.
								if (ConfigurationProfile.exists(context, configurationProfile)) {
									// prompt user to agree to re-install existing configuration profile
									MdmAgent.promptUserToInstall(configurationProfile, R.string.notify_updated_config_profile_available, null);
								} else {
									// prompt user to agree to install new configuration profile
									MdmAgent.promptUserToInstall(configurationProfile, R.string.notify_new_config_profile_available, null);
								}
								responseDict = this.getAcknowledgedResponseDictionary();
							} else {
								responseDict = this.getInvalidProfileErrorResponseDictionary();
							}
						}
					}
				} else {
					// payload is not a configuration profile, abort processing
					responseDict = this.getInvalidProfileErrorResponseDictionary();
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
