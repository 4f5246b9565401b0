/*
 * Parses a top-level "Configuration" property-list dictionary into an ordered list of child
 * payload objects. It stores the dictionary in app-private storage, either as an installed
 * "<PayloadIdentifier>.mobileconfig" file or as a pending ".mobileconfig.new" file, and drives
 * install, reinstall and removal of the children. The constructor sets the list layout: a SCEP
 * child at index 0 and MDM at 1, or MDM at 0, with other recognised payloads appended in document
 * order. install() and remove() choose their special handling by index, based on that layout.
 * removeAll() removes installed configurations and then clears leftover state for each payload
 * type and all client and trust certificates.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListParser;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class ConfigurationProfile extends Profile {
	public static final String PAYLOAD_TYPE = "Configuration";
	private static final String TAG = "ConfigurationProfile";
	
	/**
	 * Each of these four flags starts false and changes only when its key is present. The value is
	 * converted through its string form and counts as true only when its numeric value is exactly
	 * 1, so a stored 0 or 2 gives false. Each present key also adds a display entry under a
	 * localised label.
	 */
	public Boolean PayloadRemovalDisallowed = false;
	public Boolean HasRemovalPasscode = false;
	public Boolean IsEncrypted = false;
	public Boolean IsManaged = false;
	/**
	 * Set only from a removal-password child that carries a non-empty password; otherwise it stays
	 * null.
	 */
	public String RemovalPassword = null;

	/**
	 * Filled by the constructor. Any instance that is successfully constructed has this list
	 * non-null and non-empty, because the constructor throws when no valid child was added.
	 */
	public ArrayList<Profile> profiles;
	
	private boolean mContainsMdmProfile = false;
	private boolean mContainsScepProfile = false;
	private boolean mContainsAtLeastOneValidProfile = false;

	/**
	 * Throws IllegalArgumentException if PayloadType is not "Configuration", if a SCEP or MDM
	 * child fails isValid(), or if no child is valid. Invalid children of other types are dropped
	 * without an error.
	 */
	public ConfigurationProfile(NSDictionary dictionary) {
		super(dictionary);

		if ((PayloadType == null) || !PayloadType.equals(PAYLOAD_TYPE)) {
			throw new IllegalArgumentException("Invalid PayloadType: "
					+ PayloadType + " - was expecting: " + PAYLOAD_TYPE);
		}

		// The application context is needed only to resolve the R.string labels used as
		// displayProperties keys.
		Context context = MdmAgent.getContext(); // for Resources...

		NSObject obj = dictionary.objectForKey("PayloadRemovalDisallowed");
		if (obj != null) {
			NSNumber temp = new NSNumber(obj.toString());
			PayloadRemovalDisallowed = (temp.longValue() == 1);
			displayProperties.put(context
					.getString(R.string.PayloadRemovalDisallowed),
					PayloadRemovalDisallowed.toString());
		}

		obj = dictionary.objectForKey("HasRemovalPasscode");
		if (obj != null) {
			NSNumber temp = new NSNumber(obj.toString());
			HasRemovalPasscode = (temp.longValue() == 1);
			displayProperties.put(
					context.getString(R.string.HasRemovalPasscode),
					HasRemovalPasscode.toString());
		}

		obj = dictionary.objectForKey("IsEncrypted");
		if (obj != null) {
			NSNumber temp = new NSNumber(obj.toString());
			IsEncrypted = (temp.longValue() == 1);

			displayProperties.put(context.getString(R.string.IsEncrypted),
					IsEncrypted.toString());

		}

		obj = dictionary.objectForKey("IsManaged");
		if (obj != null) {
			NSNumber temp = new NSNumber(obj.toString());
			IsManaged = (temp.longValue() == 1);
			displayProperties.put(context.getString(R.string.IsManaged),
					IsManaged.toString());
		}

		// process each payload in PayloadContent according to its type
		obj = dictionary.objectForKey("PayloadContent");
		if (obj != null) {
			// If PayloadContent is not an array, this cast throws ClassCastException rather than
			// IllegalArgumentException. Callers such as load(File) and loadAll() catch it as a
			// general Exception.
			NSArray payloadobjs = (NSArray) obj;
			NSObject[] payloads = payloadobjs.getArray();
			if (payloads != null) {
				profiles = new ArrayList<Profile>();
				for (NSObject payload : payloads) {
					NSDictionary payloadDict = (NSDictionary) payload;
					// A child dictionary with no PayloadType key makes objectForKey return null,
					// so the toString call throws a NullPointerException.
					String payloadType = payloadDict.objectForKey("PayloadType")
							.toString();
					if (payloadType.equalsIgnoreCase("com.apple.security.scep")) {
						ScepProfile scepProfile = new ScepProfile(payloadDict);
						if (scepProfile.isValid()) {
							// Insertion at the front places SCEP before an MDM child that was
							// added earlier. For payloads listed as [wifi, mdm, scep], the list
							// goes [wifi], then [mdm, wifi], then [scep, mdm, wifi].
							profiles.add(0, scepProfile);
							mContainsScepProfile = true;
							mContainsAtLeastOneValidProfile = true;
						} else {
							throw new IllegalArgumentException(
									"Invalid SCEP Profile");
						}
					} else if (payloadType
							.equalsIgnoreCase("com.apple.mdm")) {
						MdmProfile mdmProfile = new MdmProfile(payloadDict);
						if (mdmProfile.isValid()) {							
							// The MDM profile goes to position 0, or to position 1
							// after an already added SCEP profile.
							if (mContainsScepProfile) {
								// This is the layout install() and remove() rely on: a SCEP child
								// sits at 0 with MDM at 1, otherwise MDM is at 0. A SCEP payload
								// listed after the MDM one goes in front of it.
								profiles.add(1, mdmProfile);
							} else {
								profiles.add(0, mdmProfile);
							}
							mContainsMdmProfile = true;
							mContainsAtLeastOneValidProfile = true;
						} else {
							throw new IllegalArgumentException(
									"Invalid MDM Profile");
						}
					} else if (payloadType
							.equalsIgnoreCase(CredentialProfile.PAYLOAD_TYPE)) {
						CredentialProfile credentialProfile = new CredentialProfile(
								payloadDict);
						if (credentialProfile.isValid()) {
							// This and the following types are appended in document order, after
							// any SCEP or MDM entries at the front.
							profiles.add(credentialProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType
							.equalsIgnoreCase("com.apple.profileRemovalPassword")) {
						RemovalPasswordProfile removalPasswordProfile = new RemovalPasswordProfile(
								payloadDict);
						if (removalPasswordProfile.isValid()) {
							profiles.add(removalPasswordProfile);
							mContainsAtLeastOneValidProfile = true;
							// If the password is missing or empty, HasRemovalPasscode keeps the
							// value parsed from the top level and RemovalPassword stays null.
							if ((removalPasswordProfile.RemovalPassword != null) 
									&& (removalPasswordProfile.RemovalPassword.length() > 0)) {	// this payload type overrides anything set at the top-level for this
								HasRemovalPasscode = true;
								RemovalPassword = removalPasswordProfile.RemovalPassword;
							}
						} 
					} else if (payloadType
							.equalsIgnoreCase("com.apple.mobiledevice.passwordpolicy")) {
						PasswordPolicyProfile passwordPolicyProfile = new PasswordPolicyProfile(
								payloadDict);
						if (passwordPolicyProfile.isValid()) {
							profiles.add(passwordPolicyProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType
							.equalsIgnoreCase("com.apple.applicationaccess")) {
						RestrictionsProfile restrictionsProfile = new RestrictionsProfile(
								payloadDict);
						if (restrictionsProfile.isValid()) {
							profiles.add(restrictionsProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.wifi.managed")) {
						WifiProfile wifiProfile = new WifiProfile(
								payloadDict);
						if (wifiProfile.isValid()) {
							profiles.add(wifiProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.mail.managed")) {
						EmailProfile emailProfile = new EmailProfile(
								payloadDict);
						if (emailProfile.isValid()) {
							profiles.add(emailProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.ldap.account")) {
						LdapProfile ldapProfile = new LdapProfile(
								payloadDict);
						if (ldapProfile.isValid()) {
							profiles.add(ldapProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.vpn.managed")) {
						VpnProfile vpnProfile = new VpnProfile(
								payloadDict);
						if (vpnProfile.isValid()) {
							profiles.add(vpnProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.eas.account")) {
						ExchangeActiveSyncProfile easProfile = new ExchangeActiveSyncProfile(
								payloadDict);
						if (easProfile.isValid()) {
							profiles.add(easProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.webClip.managed")) {
						WebClipProfile webClipProfile = new WebClipProfile(
								payloadDict);
						if (webClipProfile.isValid()) {
							profiles.add(webClipProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.caldav.account")) {
						CalDavProfile caldavProfile = new CalDavProfile(
								payloadDict);
						if (caldavProfile.isValid()) {
							profiles.add(caldavProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.carddav.account")) {
						CardDavProfile carddavProfile = new CardDavProfile(
								payloadDict);
						if (carddavProfile.isValid()) {
							profiles.add(carddavProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.subscribedcalendar.account")) {
						SubscribedCalendarProfile subcalProfile = new SubscribedCalendarProfile(
								payloadDict);
						if (subcalProfile.isValid()) {
							profiles.add(subcalProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else if (payloadType.equalsIgnoreCase("com.apple.apn.managed")) {
						ApnProfile apnProfile = new ApnProfile(
								payloadDict);
						if (apnProfile.isValid()) {
							profiles.add(apnProfile);
							mContainsAtLeastOneValidProfile = true;
						} 
					} else {
						// Unknown types are skipped and do not count toward
						// mContainsAtLeastOneValidProfile.
						Log.w(TAG, "Unknown PayloadType: " + payloadType);
					}					
				}
			}		
		}
		// For example, a configuration whose only child is an unknown type, or a Wi-Fi payload
		// that fails isValid(), is rejected here.
		if (mContainsAtLeastOneValidProfile == false) {
			throw new IllegalArgumentException(
					"Configuration Profile does not contain any valid settings");
		}
	}

	public boolean containsMdmProfile() {
		return mContainsMdmProfile;
	}
	
	public boolean containsScepProfile() {
		return mContainsScepProfile;
	}
	
	public boolean containsAtLeastOneValidProfile() {
		return mContainsAtLeastOneValidProfile;
	}

	@Override
	public File save(Context context) {
		File newFile = null;

		newFile = context.getFileStreamPath(PayloadIdentifier + ".mobileconfig");
		// The file field is assigned before the write, so after a failed write it still names this
		// path even though the method returns null.
		file = newFile;
		try {
			PropertyListParser.saveAsXML(dictionary, newFile);
		} catch (IOException e) {
			newFile = null;
			e.printStackTrace();
		}

		return newFile;
	}
	
	/**
	 * Same as save(), but writes the pending "<PayloadIdentifier>.mobileconfig.new" file.
	 */
	public File saveNew(Context context) {
		File newFile = null;

		newFile = context.getFileStreamPath(PayloadIdentifier + ".mobileconfig.new");
		file = newFile;
		try {
			PropertyListParser.saveAsXML(dictionary, newFile);
		} catch (IOException e) {
			newFile = null;
			e.printStackTrace();
		}

		return newFile;
	}
	
	@Override
	public boolean delete(Context context) {
		boolean deleted = false;
		File file = null;
		
		String filename = PayloadIdentifier + ".mobileconfig";
		file = context.getFileStreamPath(filename);
		deleted = file.delete();
		if (deleted) {
			this.file = null;
		}
		return deleted;
	}
	
	/**
	 * Clears the file field on success, whichever file that field currently refers to.
	 */
	public boolean deleteNew(Context context) {
		boolean deleted = false;
		File file = null;
		
		String filename = PayloadIdentifier + ".mobileconfig.new";
		file = context.getFileStreamPath(filename);
		deleted = file.delete();
		if (deleted) {
			this.file = null;
		}
		return deleted;
	}

	/**
	 * Uses the PayloadIdentifier of the given profile, so the check works for any Profile subtype.
	 */
	public static boolean exists(Context context, Profile profile) {
		boolean exists = false;
		File file = null;
		
		String filename = profile.PayloadIdentifier + ".mobileconfig";
		file = context.getFileStreamPath(filename);
		exists = file.exists();
		
		return exists;
	}
	
	public static boolean existsNew(Context context, Profile profile) {
		boolean existsNew = false;
		File file = null;
		
		String filename = profile.PayloadIdentifier + ".mobileconfig.new";
		file = context.getFileStreamPath(filename);
		existsNew = file.exists();
		
		return existsNew;
	}
	
	/**
	 * Returns null when the installed file is missing or does not form a valid configuration.
	 */
	public static ConfigurationProfile load(Context context, Profile profile) {
		File file = null;
		String filename = profile.PayloadIdentifier + ".mobileconfig";
		file = context.getFileStreamPath(filename);
		
		return ConfigurationProfile.load(file);
	}
	
	public static ConfigurationProfile loadNew(Context context, Profile profile) {
		File file = null;
		String filename = profile.PayloadIdentifier + ".mobileconfig.new";
		file = context.getFileStreamPath(filename);
		
		return ConfigurationProfile.load(file);
	}

	/**
	 * Any exception from parsing or construction, including the validation
	 * IllegalArgumentException, is printed and results in null. On success the file field records
	 * where the instance came from, which delete() and later saves use.
	 */
	public static ConfigurationProfile load(File file) {
		ConfigurationProfile configurationProfile = null;
		if (file.exists()) {
			try {
				NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(file);
				configurationProfile = new ConfigurationProfile(dict);
				configurationProfile.file = file;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return configurationProfile;
	}
	
	/**
	 * Unlike load(File), this variant does not set the file field on the returned profile.
	 */
	public static ConfigurationProfile loadNew(Context context, final String PayloadIdentifier) {
		ConfigurationProfile configurationProfile = null;
		File file = null;
		
		String filename = PayloadIdentifier + ".mobileconfig.new";
		file = context.getFileStreamPath(filename);
		if (file.exists()) {
			try {
				NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(file);
				configurationProfile = new ConfigurationProfile(dict);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return configurationProfile;
	}

	/**
	 * A specialized FilenameFilter to find installed profiles
	 * <p>
	 * Find all files with an .mobileconfig extension. These will be considered
	 * installed profiles
	 * 
	 */
	private static class InstalledFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			// A name ending in ".mobileconfig.new" does not end in ".mobileconfig", so pending
			// files are excluded here.
			return (filename.endsWith(".mobileconfig"));
		}
	}
	
	/**
	 * Selects only pending files, the ones written by saveNew().
	 */
	private static class NewFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename.endsWith(".mobileconfig.new"));
		}
	}
	
	/**
	 * Returns a list that may be empty. Files that fail to parse or validate are logged and
	 * skipped, and the order follows File.listFiles, which is unspecified.
	 */
	public static ArrayList<ConfigurationProfile> loadAll(Context context) {

		File filesDir = context.getFilesDir();
		FilenameFilter filenameFilter = new InstalledFilenameFilter();
		File[] files = filesDir.listFiles(filenameFilter);
		ArrayList<ConfigurationProfile> profiles = new ArrayList<ConfigurationProfile>();
		if (files.length > 0) {
			for (File file : files) {
				try {
					NSDictionary dict = (NSDictionary) XMLPropertyListParser
							.parse(file);
					ConfigurationProfile profile = new ConfigurationProfile(
							dict);
					profile.file = file;
					profiles.add(profile);
				} catch (Exception e) {
					Log.d(TAG, file.getName() + " not a valid ConfigurationProfile - skipping");
				}
			}
		}
		return profiles;
	}
	
	/**
	 * Unlike loadAll(), this returns null instead of an empty list when no pending file yields a
	 * valid configuration. Validation failures are logged, while other parse failures print a
	 * stack trace.
	 */
	public static ArrayList<ConfigurationProfile> loadAllNew(Context context) {

		File filesDir = context.getFilesDir();
		FilenameFilter filenameFilter = new NewFilenameFilter();
		File[] files = filesDir.listFiles(filenameFilter);
		if (files.length > 0) {
			ArrayList<ConfigurationProfile> profiles = new ArrayList<ConfigurationProfile>();
			for (File file : files) {
				try {
					NSDictionary dict = (NSDictionary) XMLPropertyListParser
							.parse(file);
					try {
						ConfigurationProfile profile = new ConfigurationProfile(
								dict);
						profile.file = file;
						profiles.add(profile);
					} catch (IllegalArgumentException e) {
						Log.d(TAG, file.getName() + " not a valid ConfigurationProfile - skipping");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (profiles.size() > 0) {
				return profiles;
			}
		}
		return null;
	}

	/**
	 * Walks the children by index, following the constructor's layout. MDM failures at index 0 or
	 * 1 return false at once. Failures of other children set the result to false, but the loop
	 * continues with the remaining children.
	 */
	public boolean install(Context context, boolean allowSCEP, String profileServiceRequestString) {
		boolean result = true;
		// The array is read from the same dictionary that save() serialises, so updated child
		// dictionaries written back below are persisted by a later save.
		NSArray payloadobjs = (NSArray) dictionary.objectForKey("PayloadContent");
		int size = profiles.size();
		if (size == 1 && mContainsScepProfile && !allowSCEP) {
			// a lone SCEP profile is not installed without SCEP
			return result;
		}
		for (int i = 0; i < size; i++) {
			Profile profile = profiles.get(i);				
			// Example for [scep, mdm, wifi]: with allowSCEP false, index 0 is skipped, index 1
			// installs MDM and index 2 installs Wi-Fi. With allowSCEP true, the call returns at
			// index 0 with the SCEP install result, so MDM and Wi-Fi are not installed in this
			// pass.
			if (i == 0 && (mContainsMdmProfile || mContainsScepProfile)) {
				if (mContainsScepProfile &&
						profile.PayloadType.equalsIgnoreCase("com.apple.security.scep")) {
					if (allowSCEP) {
						// The request string is passed on only when the SCEP child is the sole entry.
						String scepRequestString = (size == 1) ? profileServiceRequestString : null;
						ScepProfile scepProfile = (ScepProfile) profile;
						// the SCEP install ends this pass over the profiles
						return scepProfile.install(context, file, 0, scepRequestString);
					}
					else {
						continue;
					}
				} else if (mContainsMdmProfile &&
						profile.PayloadType.equalsIgnoreCase("com.apple.mdm")) {
					if (!profile.install(context)) {
						return false;
					}
				}
			} else if (i == 1 && mContainsMdmProfile && mContainsScepProfile) {
				if (mContainsMdmProfile &&
						profile.PayloadType.equalsIgnoreCase("com.apple.mdm")) {
					if (!profile.install(context)) {
						return false;
					}
				}
			} else {
				if (profile.install(context)) {
					// A child that rewrote its dictionary during install has it written back into
					// PayloadContent at its own place. The flag is then reset so the same change is
					// not copied again.
					if (profile.dictionaryUpdated) {
						payloadobjs.setValue(payloadobjs.indexOfIdenticalObject(profile.dictionary), profile.dictionary);
						profile.dictionaryUpdated = false;
					}
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public boolean install(Context context) {
		return (install(context, true, null));
	}

	/**
	 * First removes any installed configuration with the same PayloadIdentifier and deletes its
	 * file. If that removal fails, it returns false without installing. An installed file that
	 * fails to load is ignored, and installation goes ahead.
	 */
	public boolean reinstall(Context context, boolean allowSCEP, String profileServiceRequestString) {
		boolean result = false;
		if (ConfigurationProfile.exists(context, this))
		{
			ConfigurationProfile existingProfile = ConfigurationProfile.load(context, this);
			if (existingProfile != null)
			{
				result = existingProfile.remove(context);
				if (result) 
				{
					existingProfile.delete(context);
				} else {
					return result;
				}
			}		
		}
		result = install(context, allowSCEP, profileServiceRequestString);
		return result;
	}
	
	public boolean reinstall(Context context) {
		return (reinstall(context, true, null));
	}
	
	@Override
	public boolean remove(Context context) {
		boolean result = true;
	
		boolean mdm_result = false;
		for (int i = 0; i < profiles.size(); i++) {
			Profile profile = profiles.get(i);
			// MDM is looked for only at index 0 or 1. For [scep, mdm, wifi], index 0 takes the
			// general branch and index 1 takes the MDM branch.
			if (mContainsMdmProfile && (i == 0 || i == 1) && 
					profile.PayloadType.equalsIgnoreCase("com.apple.mdm")) {
				if (profile.remove(context) == false) {
					Log.d(TAG, "remove(): MDM Profile " + profile.PayloadDisplayName + " - could not remove");
					result = false;
				} else {
					Log.d(TAG, "remove(): MDM Profile " + profile.PayloadDisplayName);
					mdm_result = true;
				}
			} else {
				boolean profile_result = profile.remove(context);
				if (profile_result == false) {
					Log.d(TAG, "remove(): " + profile.PayloadDisplayName + " - could not remove");
					result = false;
				} else {
					Log.d(TAG, "remove(): " + profile.PayloadDisplayName);
				}
			}
		}
		
		if (mdm_result) {
			// The result of removeAll replaces the result of the loop above, so an earlier child
			// failure is not reported if removeAll succeeds. Configurations that contain MDM,
			// including this one, are skipped by that call.
			result = removeAll(context, false);
		}
		
		return result;
	}
	
	/**
	 * Files are deleted only for configurations whose remove() succeeded. The cleanup calls below
	 * run regardless of the result, and MdmProfile.deleteAll is called even when
	 * allowRemovalOfMDMProfile is false.
	 */
	public static boolean removeAll(Context context, boolean allowRemovalOfMDMProfile) {
		boolean result = true;
		
		ArrayList<ConfigurationProfile> profiles = ConfigurationProfile.loadAll(context);
		for (ConfigurationProfile profile : profiles) {
			if (!allowRemovalOfMDMProfile && profile.containsMdmProfile()) continue;
			
			if (profile.remove(context)) {
				profile.delete(context);
			} else {
				result = false;
			}
		}
		
		// remove leftovers...
		ApnProfile.deleteAll(context, "com.apple.apn.managed");
		CalDavProfile.deleteAll(context, "com.apple.caldav.account");
		CardDavProfile.deleteAll(context, "com.apple.carddav.account");
		CredentialProfile.deleteAll(context, CredentialProfile.PAYLOAD_TYPE);
		EmailProfile.deleteAll(context, "com.apple.mail.managed");
		ExchangeActiveSyncProfile.deleteAll(context, "com.apple.eas.account");
		LdapProfile.deleteAll(context, "com.apple.ldap.account");
		MdmProfile.deleteAll(context, "com.apple.mdm");
		PasswordPolicyProfile.deleteAll(context, "com.apple.mobiledevice.passwordpolicy");
		RemovalPasswordProfile.deleteAll(context, "com.apple.profileRemovalPassword");
		RestrictionsProfile.deleteAll(context, "com.apple.applicationaccess");
		ScepProfile.deleteAll(context, "com.apple.security.scep");
		SubscribedCalendarProfile.deleteAll(context, "com.apple.subscribedcalendar.account");
		VpnProfile.deleteAll(context, "com.apple.vpn.managed");
		WebClipProfile.deleteAll(context, "com.apple.webClip.managed");
		WifiProfile.deleteAll(context, "com.apple.wifi.managed");
			
		// All stored client and trust certificates are removed, not only those from the removed
		// configurations.
		MdmAgent.removeAllClientCertificates(context);
		MdmAgent.removeAllTrustCertificates(context);			
		
		return result;
	}

	@Override
	public int merge(NSDictionary newDictionary, NSDictionary masterDictionary) {
		return 0;
	}

}
