/*
 * Profile for the removal-password payload: it copies the top-level RemovalPassword value into a
 * field and keeps the base validity rules, logging failures. Its install, remove and merge only
 * report success or no change, so it adds nothing to a master dictionary.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.brarilin.www.util.Log;

public class RemovalPasswordProfile extends Profile {
	public static final String TAG = "RemovalPasswordProfile";
	public static final String PAYLOAD_TYPE = "com.apple.profileRemovalPassword";
	public String RemovalPassword = null;
	
	public RemovalPasswordProfile(NSDictionary dict) {
		super(dict);
		NSObject obj;
		obj = dict.objectForKey("RemovalPassword");
		if (obj != null) {
			RemovalPassword = obj.toString();
		}
	}

	@Override
	public boolean isValid() {
		boolean valid = super.isValid();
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
