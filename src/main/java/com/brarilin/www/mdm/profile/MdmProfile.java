/*
 * Parses an MDM enrollment payload from a property-list dictionary into public fields, building
 * localized display entries for the access rights, server URL and topic as it goes. The
 * constructor reads each key on its own, so an absent key leaves its field at the declared
 * default. isValid requires the check-in URL, server URL and topic, install hands the whole
 * profile to MdmAgent as its MDM preferences unless different ones are already set, and remove
 * resets them.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

public class MdmProfile extends Profile {
	private static final String TAG = "MdmProfile";

	public static final String PAYLOAD_TYPE = "com.apple.mdm";

	// Device Access Rights
	public static final int QUERY_CONFIGURATION_PROFILES = 1 << 0;
	/**
	 * Each right is one bit of the AccessRights mask, so a profile can grant any combination; the
	 * declaration order does not follow the bit order.
	 */
	public static final int ADDREMOVE_CONFIGURATION_PROFILES = 1 << 1;
	public static final int ACTION_DEVICE_LOCK_CLEAR_PASSCODE = 1 << 2;
	public static final int QUERY_DEVICE_INFORMATION = 1 << 4;
	public static final int QUERY_NETWORK_INFORMATION = 1 << 5;
	
	public static final int ACTION_ERASE_DEVICE = 1 << 3;
	public static final int QUERY_PROVISIONING_PROFILES = 1 << 6;
	public static final int ADDREMOVE_PROVISIONING_PROFILES = 1 << 7;
	public static final int QUERY_RESTRICTIONS = 1 << 9;
	public static final int QUERY_SECURITY_INFO = 1 << 10;
	public static final int QUERY_CALL_LOGS = 1 << 14;
	public static final int QUERY_APPLICATIONS = 1 << 8;
	public static final int QUERY_LOCATION = 1 << 15;
	
	public static final int ACTION_SETTINGS = 1 << 11;
	public static final int ADDREMOVE_APPLICATIONS = 1 << 12;
	
	/**
	 * Stays 0 when the dictionary has no AccessRights key.
	 */
	public int AccessRights = 0;
	public String CheckInURL = null;
	public String ServerURL = null;
	public String Topic = null;
	public Boolean SignMessage = false;
	public Boolean CheckOutWhenRemoved = false;
	/**
	 * Unlike the two flags above, this one is on unless the dictionary sets it to something other
	 * than 1.
	 */
	public Boolean UseDevelopmentAPNS = true;
	
	public MdmProfile(NSDictionary dictionary) {
		super(dictionary);

		// Used only to look up localized labels for displayProperties.
		Context context = MdmAgent.getContext();
		NSObject obj = dictionary.objectForKey("AccessRights");
		if (obj != null) {
			// The value is read through its text form, so any entry whose text NSNumber can parse
			// is accepted.
			NSNumber temp = new NSNumber(obj.toString());
			AccessRights = temp.intValue();
			
			// Appends one localized line per granted right, e.g. a mask of 17 (bits 0 and 4)
			// yields the configuration-profiles line, then a newline and the device-information
			// line.
			StringBuffer buffer = new StringBuffer();
			if ((AccessRights & QUERY_CONFIGURATION_PROFILES) == QUERY_CONFIGURATION_PROFILES)
				buffer.append(context.getString(R.string.mdm_access_rights_query_configuration_profiles));
			if ((AccessRights & QUERY_DEVICE_INFORMATION) == QUERY_DEVICE_INFORMATION)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_query_device_information));
			if ((AccessRights & QUERY_NETWORK_INFORMATION) == QUERY_NETWORK_INFORMATION)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_query_network_settings));
			if ((AccessRights & QUERY_APPLICATIONS) == QUERY_APPLICATIONS)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_query_applications));
			if ((AccessRights & QUERY_SECURITY_INFO) == QUERY_SECURITY_INFO)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_query_security_info));
			if ((AccessRights & QUERY_CALL_LOGS) == QUERY_CALL_LOGS)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_query_call_logs));
			
			if ((AccessRights & QUERY_LOCATION) == QUERY_LOCATION)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_query_location));
			
			if ((AccessRights & ADDREMOVE_CONFIGURATION_PROFILES) == ADDREMOVE_CONFIGURATION_PROFILES)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_addremove_configuration_profiles));
			if ((AccessRights & ACTION_DEVICE_LOCK_CLEAR_PASSCODE) == ACTION_DEVICE_LOCK_CLEAR_PASSCODE)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_action_change_password));
			if ((AccessRights & ACTION_ERASE_DEVICE) == ACTION_ERASE_DEVICE)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_action_erase_device));
			if ((AccessRights & ACTION_SETTINGS) == ACTION_SETTINGS)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_action_settings));
			if ((AccessRights & ADDREMOVE_APPLICATIONS) == ADDREMOVE_APPLICATIONS)
				buffer.append("\n" +
					context.getString(R.string.mdm_access_rights_action_addremove_applications));

			// An empty buffer means the key was present but no listed bit was set, e.g. a mask of
			// 0, which is shown as "None".
			if (buffer.length() > 0)
				displayProperties.put(context.getString(R.string.AccessRights), buffer.toString());
			else
				displayProperties.put(context.getString(R.string.AccessRights), "None");
		}
		
		obj = dictionary.objectForKey("CheckInURL");
		// Kept for validation and for MdmAgent but not added to displayProperties.
		if (obj != null)
			CheckInURL = obj.toString();
		
		obj = dictionary.objectForKey("ServerURL");
		if (obj != null) {
			ServerURL = obj.toString();
			displayProperties.put(context.getString(R.string.ServerURL), ServerURL);
		}
		
		obj = dictionary.objectForKey("Topic");
		if (obj != null) {
			Topic = obj.toString();
			displayProperties.put(context.getString(R.string.Topic), Topic);
		}

		obj = dictionary.objectForKey("SignMessage");
		if (obj != null) {
			NSNumber temp = new NSNumber(obj.toString());
			// Only a value of exactly 1 turns the flag on; any other number, e.g. 2, turns it off.
			SignMessage = (temp.longValue() == 1) ? true : false;
		}

		obj = dictionary.objectForKey("CheckOutWhenRemoved");
		if (obj != null) {
			NSNumber temp = new NSNumber(obj.toString());
			CheckOutWhenRemoved = (temp.longValue() == 1) ? true : false;
		}
		
		obj = dictionary.objectForKey("UseDevelopmentAPNS");
		if (obj != null) {
			NSNumber temp = new NSNumber(obj.toString());
			UseDevelopmentAPNS = (temp.longValue() == 1) ? true : false;
		}
	}
	
	@Override
	public boolean isValid() {
		// The base checks run first; each of the three connection strings must then be non-null
		// and non-empty.
		if (!super.isValid() ||
			(CheckInURL == null) ||
			(CheckInURL.length() <= 0) ||
			(ServerURL == null) ||
			(ServerURL.length() <= 0) ||
			(Topic == null) ||
			(Topic.length() <= 0)) {
				
			Log.e(TAG, "Invalid profile:" + PayloadType);
			return false;
		}
		return true;
	}
	
	@Override
	public int merge(NSDictionary dict, NSDictionary masterDict) {
		// Contributes no keys to a merged master dictionary, so the merge count is always 0.
		return 0;
	}

	@Override
	public boolean install(Context context) {
		// Once MDM preferences exist, only a profile that matches them can be installed; a first
		// install or a matching one overwrites the stored preferences.
		if (MdmAgent.areMdmPreferencesSet() && 
			!MdmAgent.mdmPreferencesMatch(this)) {
			Log.w(TAG, "MDM settings do not match existing settings");
			return false;
		}
		
		MdmAgent.setMdmPreferences(context, this);
		return true;
	}

	@Override
	public boolean remove(Context context) {
		// Resets unconditionally and always reports success.
		MdmAgent.resetMdmPreferences(context);
		return true;
	}
}
