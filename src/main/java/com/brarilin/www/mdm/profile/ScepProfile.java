/*
 * Parses a SCEP certificate-enrollment payload from a plist dictionary into public fields, and
 * copies most of them into displayProperties as localized label/value pairs. The constructor does
 * all parsing up front from the nested PayloadContent dictionary, so isValid and install only
 * inspect the fields it filled. Installation does no certificate work itself: it checks the parsed
 * fields, then packs them into an Intent handed to MdmIntentService. Removal and merging do no
 * work here.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;
import android.content.Intent;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.MdmIntentService;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

import java.io.File;
import java.util.HashMap;

public class ScepProfile extends Profile {

	public static final String TAG = "ScepProfile";
	
	public static final String PAYLOAD_TYPE = "com.apple.security.scep";
	
	public static final int KEY_USAGE_SIGNING = 1;
	public static final int KEY_USAGE_ENCRYPTION = 4;
	
	public String Challenge;
	public String URL;
	public String KeyType = "RSA";
	public String Keysize;
	public String Name;
	public String[] GetCACaps;
	/**
	 * The default 1 | 4 = 5 requests both signing and encryption. A payload KeyUsage replaces it
	 * whole, so a payload value of 1 leaves encryption off.
	 */
	public int KeyUsage = KEY_USAGE_SIGNING | KEY_USAGE_ENCRYPTION;
	/**
	 * Stays null when the payload has no Subject array, and install then refuses because it needs
	 * a non-null map.
	 */
	public HashMap<String, String> Subject = null;
	
	public String ntPrincipalName;
	public String rfc822Name;
		
	public ScepProfile(NSDictionary profile) {
		super(profile);
		NSObject o;
		NSObject[] alist;
		
		Context context = MdmAgent.getContext();
		
		// The cast throws ClassCastException if PayloadContent is present but not a dictionary.
		// When PayloadContent is absent, every field keeps its default.
		NSDictionary payload = (NSDictionary) profile.objectForKey("PayloadContent");
		if(payload != null) {
			o = payload.objectForKey("Challenge");
			if(o != null) {
				this.Challenge = o.toString();
				this.displayProperties.put(context.getString(R.string.Challenge), this.Challenge);
			}
			
			o = payload.objectForKey("URL");
			if(o != null) {
				this.URL = o.toString();
				this.displayProperties.put(context.getString(R.string.URL), this.URL);
			}
			
			o = payload.objectForKey("KeyType");
			if(o!=null) {
				this.KeyType = o.toString();
				this.displayProperties.put(context.getString(R.string.KeyType), this.KeyType);
			}
			
			o = payload.objectForKey("Keysize");
			if(o!=null) {
				this.Keysize = o.toString();
				this.displayProperties.put(context.getString(R.string.Keysize), this.Keysize);
			}
			
			o = payload.objectForKey("Name");
			if(o!=null) {
				this.Name = o.toString();
				this.displayProperties.put(context.getString(R.string.Name), this.Name);
			}
			
			// GetCACaps is kept only as a string array and is not added to displayProperties.
			// Install only requires it to be non-null, so an empty array passes.
			o = payload.objectForKey("GetCACaps");
			
			if(o != null) {
				NSArray array = (NSArray) o;
				alist = array.getArray();
				if(alist != null) {
					this.GetCACaps = new String[alist.length];
					for(int i=0; i<alist.length; i++) {
						this.GetCACaps[i] = alist[i].toString();
					}
				}
			}
			
			o = payload.objectForKey("KeyUsage");
			if(o != null) {
				// Rebuilds the number from the value's text, so a string entry such as "4" is
				// accepted as well as an integer.
				NSNumber temp = new NSNumber(o.toString());
				this.KeyUsage = temp.intValue();
				this.displayProperties.put(context.getString(R.string.KeyUsage), ""+this.KeyUsage);
			}
			
			// Subject is a list of RDNs, each a list of [type, value] pairs; only the CN is kept
			NSArray subject_list = (NSArray) payload.objectForKey("Subject");
			NSObject[] subject_array = (subject_list != null) ? subject_list.getArray() : null;
			if(subject_array != null) {
				if(this.Subject == null)
					this.Subject = new HashMap<String, String>();
				
				for(int i=0; i<subject_array.length; i++) {
					// Each element must itself be an array; a non-array element throws
					// ClassCastException out of the constructor.
					NSObject[] subject_pair = ((NSArray) subject_array[i]).getArray();
					if(subject_pair != null) {
						for(int j=0; j<subject_pair.length; j++) {
							NSObject[] p = ((NSArray) subject_pair[j]).getArray();
							if((p == null) || (p.length != 2) || (!p[0].toString().equalsIgnoreCase("CN")))
								continue;
							// If several CN pairs occur, each put overwrites the previous one, so
							// the last CN wins. A Subject with no CN leaves the map empty, and
							// install then fails on the missing CN.
							this.Subject.put("CN", p[1].toString());
							this.displayProperties.put(context.getString(R.string.Subject), p[0].toString()+"="+p[1].toString());
						}
					}
				}
			}
			
			NSDictionary altSubject = (NSDictionary)payload.objectForKey("SubjectAltName");
			if(altSubject != null) {
				o = altSubject.objectForKey("ntPrincipalName");
				if(o != null) {
					this.ntPrincipalName = o.toString();
					this.displayProperties.put(context.getString(R.string.ntPrincipalName), this.ntPrincipalName);
				}
				
				o = altSubject.objectForKey("rfc822Name");
				if(o != null) {
					this.rfc822Name = o.toString();
					this.displayProperties.put(context.getString(R.string.rfc822Name), this.rfc822Name);
				}
			}
		}
	}

	@Override
	public boolean isValid() {
		boolean valid = false;
		// Only URL is checked here, while the other fields install needs are checked in install
		// itself. A profile that passes this check can therefore still fail to install.
		if(super.isValid() && (this.URL != null) && (this.URL.length() > 0))
			valid = true;
		else {
			Log.e(TAG, "Invalid profile: " + this.PayloadType);
			valid = false;
		}

		return valid;
	}

	@Override
	public boolean install(Context context) {
		// Delegates with no configuration file, notification id 0 and no service request string,
		// so those two optional extras are left off the intent.
		return this.install(context, null, 0, null);
	}

	public boolean install(Context context, File configurationProfileFile, int notificationId, String profileServiceRequestString) {
		boolean installed = false;
		if( (this.Challenge != null) &&
			(this.URL != null) &&
			(this.KeyType != null) &&
			(this.Keysize != null) &&
			(this.Name != null) &&
			(this.GetCACaps != null) &&
			(this.Subject != null)) {
			
			int _keysize = 0;

			String _name = this.Name;
			String _subject = this.Subject.get("CN");
			try {
				// Keysize is parsed here rather than in the constructor. For example, "2048"
				// passes, "512" is below the 1024 floor and returns false, and "abc" returns false
				// through the catch.
				_keysize = Integer.parseInt(this.Keysize);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return installed;
			}
			if( (_name == null) || (_name.length() <= 0) || 
				(_subject == null) || (_subject.length() <= 0) || 
				(_keysize < 1024)) {
				return installed;
			}
			
			// Only the name, URL, CN, challenge and notification id are sent. Key type, key size,
			// key usage and the alternative names are never put on the intent.
			Intent intent = new Intent("com.brarilin.www.mdm.ScepGetCACert");
			intent.putExtra("scep_ca_name", _name);
			intent.putExtra("scep_url", this.URL);
			intent.putExtra("scep_subject", _subject);
			intent.putExtra("scep_challenge", this.Challenge);
			intent.putExtra("notificationId", notificationId);
			if (configurationProfileFile != null)
				intent.putExtra("configurationProfileFile", configurationProfileFile);
			if (profileServiceRequestString != null)
				intent.putExtra("profile_service_request_string", profileServiceRequestString);
			MdmIntentService.runIntentInService(context, intent);

			// True means the request was handed to the service, not that a certificate was
			// obtained; this method neither waits for nor checks the outcome.
			installed = true;				
		}
		
		return installed;
	}
	
	@Override
	public boolean remove(Context context) {
		// Reports success without doing anything.
		return true;
	}

	@Override
	public int merge(NSDictionary profileDict, NSDictionary masterDict) {
		return 0;
	}

}
