/*
 * Profile for the "Profile Service" payload: it reads a challenge, a URL and a list of device
 * attribute names from PayloadContent. getResponse then builds a dictionary holding the challenge
 * plus the named attribute values taken from DeviceInformation. install, remove and merge only
 * report success or no change, so this type never adds to a master dictionary.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdm.command.DeviceInformation;
import com.brarilin.www.util.Log;

import java.lang.reflect.Field;

public class ProfileServiceProfile extends Profile {
	public static final String TAG = "ProfileServiceProfile";
	public static final String PAYLOAD_TYPE = "Profile Service";
	public Boolean ConfirmInstallation = false;
	public String Challenge = null;
	public String URL = null;
	public String[] DeviceAttributes;
	
	public ProfileServiceProfile(NSDictionary dict) {
		super(dict);
		NSObject obj;
		// ConfirmInstallation is a top-level key and becomes true only when its numeric value is
		// exactly 1.
		obj = dict.objectForKey("ConfirmInstallation");
		if (obj != null) {
			NSNumber temp = new NSNumber(obj.toString());
			ConfirmInstallation = (temp.longValue() == 1);
		}
		// Without a PayloadContent dictionary, Challenge and URL stay null and isValid fails.
		NSDictionary payloadDict = (NSDictionary) dict.objectForKey("PayloadContent");
		if (payloadDict == null) {
			return ;
		}
		obj = payloadDict.objectForKey("Challenge");
		if (obj != null) {
			Challenge = obj.toString();
		}
		obj = payloadDict.objectForKey("URL");
		if (obj != null) {
			URL = obj.toString();
		}
		obj = payloadDict.objectForKey("DeviceAttributes");
		if (obj != null) {
			// Each array element is kept by its string form, in order.
			NSObject[] attribs = ((NSArray)obj).getArray();
			if (attribs != null) {
				DeviceAttributes = new String[attribs.length];
				for (int i=0; i<attribs.length; i++) {
					DeviceAttributes[i] = attribs[i].toString();
				}
			}
		}
	}

	// Each requested attribute name is looked up as a public field of DeviceInformation
	public NSDictionary getResponse(Context context) {
		// The challenge goes under "CHALLENGE"; with no attribute list, only that entry, or
		// nothing, is returned.
		NSDictionary payload = new NSDictionary();
		DeviceInformation deviceInformation = new DeviceInformation(context);
		if (Challenge != null) {
			payload.put("CHALLENGE", Challenge);
		}
		if (DeviceAttributes == null) {
			return payload;
		}
		for (String key: DeviceAttributes) {
			try {
				// getField finds public fields only, including inherited ones. Names that match no
				// field are logged and left out, as are null or empty values, so the response can
				// lack requested keys.
				Field field = deviceInformation.getClass().getField(key);
				String value = (String) field.get(deviceInformation);
				if (value != null && value.length() > 0) {
					payload.put(key, value);
				} else {
					Log.w(TAG, "DeviceAttribute value for key in NULL: " + key);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				Log.w(TAG, "DeviceAttribute key not supported: " + key);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return payload;
	}

	@Override
	public boolean isValid() {
		// On top of the base checks, both Challenge and URL must be non-empty.
		boolean valid = (super.isValid()) &&
				(Challenge != null) && (Challenge.length() > 0) &&
				(URL != null) && (URL.length() > 0);
		if (!valid) {
			Log.e(TAG,  "Invalid profile:" + PayloadType);
		}
		return valid;
	}

	@Override
	public boolean install(Context context) {
		return true;

	}

	@Override
	public boolean remove(Context context) {
		return true;
	}

	@Override
	public int merge(NSDictionary profileDict, NSDictionary masterDict) {
		return 0;
	}

	
}
