/*
 * Parses a subscribed-calendar account payload into public fields and localized display
 * properties, but treats the payload as unsupported outside debug mode. The keys are read directly
 * from the top-level profile dictionary rather than from a nested PayloadContent. Both isValid and
 * install consult MdmAgent.getDebugMode(). In debug mode install reports success without creating
 * any account, and outside it both methods return false.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

public class SubscribedCalendarProfile extends Profile {

	public static final String TAG = "SubscribedCalendarProfile";
	
	public static final String PAYLOAD_TYPE = "com.apple.subscribedcalendar.account";
	
	public String SubCalAccountDescription;
	public String SubCalAccountHostName;
	public String SubCalAccountUsername;
	public String SubCalAccountPassword;
	/**
	 * Defaults to true when the key is absent; a present value replaces it as described in the
	 * constructor.
	 */
	public Boolean SubCalAccountUseSSL = true;

	
	public SubscribedCalendarProfile(NSDictionary profile) {
		super(profile);
		
		Context context = MdmAgent.getContext();

        NSObject o = profile.objectForKey("SubCalAccountDescription");
        if(o != null) {
        	this.SubCalAccountDescription = o.toString();
        	this.displayProperties.put(context.getString(R.string.SubCalAccountDescription), this.SubCalAccountDescription);
        }
        
        o = profile.objectForKey("SubCalAccountHostName");
        if(o != null) {
        	this.SubCalAccountHostName = o.toString();
        	this.displayProperties.put(context.getString(R.string.SubCalAccountHostName), this.SubCalAccountHostName);
        }
        
        o = profile.objectForKey("SubCalAccountUsername");
        if(o != null) {
        	this.SubCalAccountUsername = o.toString();
        	this.displayProperties.put(context.getString(R.string.SubCalAccountUsername), this.SubCalAccountUsername);
        }
        
        o = profile.objectForKey("SubCalAccountPassword");
        if(o != null) {
        	this.SubCalAccountPassword = o.toString();
        	// The password is shown among the display properties like the other fields.
        	this.displayProperties.put(context.getString(R.string.SubCalAccountPassword), this.SubCalAccountPassword);
        }

        o = profile.objectForKey("SubCalAccountUseSSL");
        if(o != null) {
        	NSNumber temp = new NSNumber(o.toString());
    		// Only a numeric value of exactly 1 gives true; 0, 2 or -1 all give false.
    		this.SubCalAccountUseSSL = (temp.longValue() == 1) ? true : false;
    		this.displayProperties.put(context.getString(R.string.SubCalAccountUseSSL), this.SubCalAccountUseSSL.toString());
        }
        
	}


	@Override
	public boolean isValid() {
		boolean valid = false;

		// The debug check comes first, so outside debug mode the profile is rejected with a
		// warning even when every field is filled.
		if(!MdmAgent.getDebugMode()) {
			Log.w(TAG, "Unsupported profile: " + this.PayloadType + " for Android devices");
			return false;
		}
		
		// Description and UseSSL are not required, but host name, user name and password must each
		// be non-empty.
		if(super.isValid() && 
		   (this.SubCalAccountHostName != null) && (this.SubCalAccountHostName.length() > 0) &&
		   (this.SubCalAccountUsername != null) && (this.SubCalAccountUsername.length() > 0) &&
		   (this.SubCalAccountPassword != null) && (this.SubCalAccountPassword.length() > 0) ) {
			valid = true;
		} else {
			Log.e(TAG, "Invalid profile:" + this.PayloadType);
			valid = false;
		}

		return valid;
	}
	
	@Override
	public boolean install(Context context) {
		boolean installed = false;
		
		// Nothing is configured here; the result simply mirrors debug mode.
		if(MdmAgent.getDebugMode()) {
			installed = true;
		} else {
			installed = false;
		}
		
		return installed;
	}

	@Override
	public boolean remove(Context context) {
		return true;
	}

	@Override
	public int merge(NSDictionary profileDict, NSDictionary masterDict) {
		// Returns 0 without reading either dictionary.
		return 0;
	}

}
