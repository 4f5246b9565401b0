/*
 * Reads a password-policy payload from a property-list dictionary, keeping each boolean and each
 * numeric limit that falls inside its allowed range and recording a localized display entry for
 * every kept value. Out-of-range numbers are skipped and reported together in one debug log line.
 * install and remove first store or delete this payload, then rebuild a master dictionary from the
 * stored payloads, parse it back through the constructor and apply it through MdmAgent, or clear
 * the password settings when no stored policy is left. merge combines this payload's keys into
 * that master one key at a time, and getMaster and getAll rebuild profiles from stored
 * dictionaries.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

import java.util.ArrayList;

public class PasswordPolicyProfile extends Profile {
	public static final String TAG = "PasswordPolicyProfile";

	public static final String PAYLOAD_TYPE = "com.apple.mobiledevice.passwordpolicy";

	/**
	 * These defaults apply whenever a key is absent or its value is rejected; the booleans are
	 * stored as whatever comparison with 1 yields.
	 */
	public Boolean allowSimple = true;
	public Boolean forcePIN = false;
	public Boolean requireAlphanumeric = false;
	public Boolean manualFetchingWhenRoaming = false;
	public Boolean forceEncryption = false;
	public Boolean requireComplex = false;
	
	/**
	 * The numeric limits stay 0 unless the dictionary supplies an in-range value, except
	 * minLetters and minNumeric, which start at 1.
	 */
	public int maxFailedAttempts = 0;
	public int maxGracePeriod = 0;
	public int maxInactivity = 0;
	public int maxPINAgeInDays = 0;
	public int minLength = 0;
	public int pinHistory = 0;
	public int minComplexChars = 0;
	public int minNonLetters = 0;
	public int minLetters = 1;
	public int minUppercase = 0;
	public int minLowercase = 0;
	public int minNumeric = 1;

	public PasswordPolicyProfile(NSDictionary dictionary) {
		super(dictionary);
		
		// A null dictionary leaves every field at its default and adds no display entries.
		Context context = MdmAgent.getContext();
		
		if (dictionary != null) {
			NSObject obj;
			NSNumber temp;
			// Collects one description per rejected key, so all of them go out in a single log
			// line after parsing.
			String invalidKeys = null;
			
			obj = dictionary.objectForKey("allowSimple");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				// Only a value of exactly 1 gives true; any other number gives false.
				allowSimple = (temp.longValue() == 1) ? true : false;
				displayProperties.put(context.getString(R.string.allowSimple), allowSimple.toString());
			}
			
			obj = dictionary.objectForKey("forcePIN");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				forcePIN = (temp.longValue() == 1) ? true : false;
				displayProperties.put(context.getString(R.string.forcePIN), forcePIN.toString());
			}

			obj = dictionary.objectForKey("requireAlphanumeric");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				requireAlphanumeric = (temp.longValue() == 1) ? true : false;
				displayProperties.put(context.getString(R.string.requireAlphanumeric),
					requireAlphanumeric.toString());
			}
			
			obj = dictionary.objectForKey("manualFetchingWhenRoaming");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				manualFetchingWhenRoaming = (temp.longValue() == 1) ? true : false;
				displayProperties.put(context.getString(R.string.manualFetchingWhenRoaming),
					manualFetchingWhenRoaming.toString());
			}

			obj = dictionary.objectForKey("forceEncryption");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				forceEncryption = (temp.longValue() == 1) ? true : false;
				displayProperties.put(context.getString(R.string.forceEncryption), forceEncryption.toString());
			}
			
			obj = dictionary.objectForKey("maxFailedAttempts");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				// The bounds are inclusive: 4 and 10 are kept, while 3 or 11 is rejected, leaving
				// maxFailedAttempts at 0 with no display entry.
				if ((temp.intValue() >= 4) && (temp.intValue() <= 10)) {
					maxFailedAttempts = temp.intValue();
					displayProperties.put(context.getString(R.string.maxFailedAttempts),
						maxFailedAttempts + "");
				} else {
					invalidKeys += "\nmaxFailedAttempts [4-10 ]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("maxGracePeriod");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				// Zero is an accepted grace period, unlike maxInactivity and maxPINAgeInDays,
				// whose ranges start at 1.
				if ((temp.intValue() >= 0) && (temp.intValue() <= 240)) {
					maxGracePeriod = temp.intValue();
					displayProperties.put(context.getString(R.string.maxGracePeriod),
						maxGracePeriod + "");
				} else {
					invalidKeys += "\nmaxGracePeriod [0-240]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("maxInactivity");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				if ((temp.intValue() >= 1) && (temp.intValue() <= 5)) {
					maxInactivity = temp.intValue();
					displayProperties.put(context.getString(R.string.maxInactivity),
						maxInactivity + "");
				} else {
					invalidKeys += "\nmaxInactivity [1-5]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("maxPINAgeInDays");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				// Accepts 1 to 730 days inclusive; 0 or 731 is rejected and the field keeps 0.
				if ((temp.intValue() >= 1) && (temp.intValue() <= 730)) {
					maxPINAgeInDays = temp.intValue();
					displayProperties.put(context.getString(R.string.maxPINAgeInDays),
						maxPINAgeInDays + "");
				} else {
					invalidKeys += "\nmaxPINAgeInDays [1-730]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("minComplexChars");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				if ((temp.intValue() >= 0) && (temp.intValue() <= 4)) {
					minComplexChars = temp.intValue();
					displayProperties.put(context.getString(R.string.minComplexChars),
						minComplexChars + "");
				} else {
					invalidKeys += "\nminComplexChars [0-4]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("minLength");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				// A minimum length of 0 is rejected here, so the field can only hold 0 when the
				// key is absent or invalid.
				if ((temp.intValue() >= 1) && (temp.intValue() <= 16)) {
					minLength = temp.intValue();
					displayProperties.put(context.getString(R.string.minLength),
						minLength + "");
				} else {
					invalidKeys += "\nminLength [1-16]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("pinHistory");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				if ((temp.intValue() >= 1) && (temp.intValue() <= 50)) {
					pinHistory = temp.intValue();
					displayProperties.put(context.getString(R.string.pinHistory),
						pinHistory + "");
				} else {
					invalidKeys += "\npinHistory [1-50]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("requireComplex");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				requireComplex = (temp.longValue() == 1) ? true : false;
				displayProperties.put(context.getString(R.string.requireComplex),
					requireComplex.toString());
			}

			obj = dictionary.objectForKey("minNonLetters");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				if ((temp.intValue() >= 0) && (temp.intValue() <= 4)) {
					minNonLetters = temp.intValue();
					displayProperties.put(context.getString(R.string.minNonLetters), 
						minNonLetters + "");
				} else {
					invalidKeys += "\nminNonLetters [0-4]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("minLetters");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				// The range starts at 0, so an explicit 0 replaces the default of 1; minNumeric
				// behaves the same way.
				if ((temp.intValue() >= 0) && (temp.intValue() <= 4)) {
					minLetters = temp.intValue();
					displayProperties.put(context.getString(R.string.minLetters), 
						minLetters + "");
				} else {
					invalidKeys += "\nminLetters [0-4]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("minUppercase");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				if ((temp.intValue() >= 0) && (temp.intValue() <= 4)) {
					minUppercase = temp.intValue();
					displayProperties.put(context.getString(R.string.minUppercase), 
						minUppercase + "");
				} else {
					invalidKeys += "\nminUppercase [0-4]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("minLowercase");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				if ((temp.intValue() >= 0) && (temp.intValue() <= 4)) {
					minLowercase = temp.intValue();
					displayProperties.put(context.getString(R.string.minLowercase), 
						minLowercase + "");
				} else {
					invalidKeys += "\nminLowercase [0-4]: " + temp.intValue();
				}
			}

			obj = dictionary.objectForKey("minNumeric");
			if (obj != null) {
				temp = new NSNumber(obj.toString());
				if ((temp.intValue() >= 0) && (temp.intValue() <= 4)) {
					minNumeric = temp.intValue();
					displayProperties.put(context.getString(R.string.minNumeric), 
						minNumeric + "");
				} else {
					invalidKeys += "\nminNumeric [0-4]: " + temp.intValue();
				}
			}
			// Rejected values do not fail construction; the profile is built with those fields at
			// their defaults and the payload identifier is logged beside the list.
			if (invalidKeys != null) {
				Log.d(TAG, "IGNORING the following INVALID value(s) in PasswordPolicyProfile: " +
					PayloadIdentifier + invalidKeys);
			}
		}
	}
	
	@Override
	public boolean isValid() {
		// Adds no checks of its own beyond the base profile's.
		if (!super.isValid()) {
			Log.e(TAG, "Invalid profile:" + PayloadType);
			return false;
		}
		return true;
	}
	
	@Override
	public int merge(NSDictionary dict, NSDictionary masterDict) {
		// Each key goes through one mergeObjectsForKey call with a comparator chosen for that key,
		// and the sum of the values those calls return is the result.
		int numMerged = 0;
		numMerged += mergeObjectsForKey(dict, masterDict, "allowSimple", new BooleanFalseComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "forcePIN", new BooleanTrueComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "requireAlphanumeric", new BooleanTrueComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "manualFetchingWhenRoaming", new BooleanTrueComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "forceEncryption", new BooleanTrueComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "maxFailedAttempts", new IntSmallestComparatorExcept0());
		// maxGracePeriod uses the plain smallest comparator, while the other max keys use the
		// variant that excludes 0. Zero is an accepted grace period but falls
		// outside the ranges checked for those other keys.
		numMerged += mergeObjectsForKey(dict, masterDict, "maxGracePeriod", new IntSmallestComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "maxInactivity", new IntSmallestComparatorExcept0());
		numMerged += mergeObjectsForKey(dict, masterDict, "maxPINAgeInDays", new IntSmallestComparatorExcept0());
		numMerged += mergeObjectsForKey(dict, masterDict, "minComplexChars", new IntLargestComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "minLength", new IntLargestComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "requireComplex", new BooleanTrueComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "minNonLetters", new IntLargestComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "minLetters", new IntLargestComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "minUppercase", new IntLargestComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "minLowercase", new IntLargestComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "minNumeric", new IntLargestComparator());
		numMerged += mergeObjectsForKey(dict, masterDict, "pinHistory", new IntLargestComparator());
		return numMerged;
	}

	@Override
	public boolean install(Context context) {

		NSDictionary masterDictionary;
		// Saving comes first so the rebuilt master includes this payload; a null result from save
		// means nothing is applied and install fails.
		if (save(context) != null) {
			masterDictionary = generateMaster(context);
			// An empty master means no stored policy contributes any key, so the device password
			// settings are cleared instead.
			if (masterDictionary.count() > 0) {
				// The master dictionary goes back through the constructor, so its values pass the
				// same range checks before being applied.
				PasswordPolicyProfile master = new PasswordPolicyProfile(masterDictionary);
				return MdmAgent.applyPasswordPolicyProfile(master);
			} else {
				return clear(context);
			}
		}
		return false;
	}
	
	@Override
	public boolean remove(Context context) {
		NSDictionary masterDictionary;
		// Deleting comes first so the rebuilt master is made only from the payloads that remain; a
		// failed delete changes nothing and returns false.
		if (delete(context)) {
			masterDictionary = generateMaster(context);
			if (masterDictionary.count() > 0) {
				PasswordPolicyProfile master = new PasswordPolicyProfile(masterDictionary);
				return MdmAgent.applyPasswordPolicyProfile(master);
			} else {
				return clear(context);
			}
		}
		return false;
	}

	public boolean clear(Context context) {
		// Drops the applied password settings through MdmAgent, whatever this instance holds.
		return MdmAgent.removePasswordSettings();
	}
	
	public static PasswordPolicyProfile getMaster(Context context, String payloadType) {
		PasswordPolicyProfile master;
		NSDictionary masterDictionary = loadMaster(context, payloadType);
		// An empty stored master yields null rather than a profile built from defaults, so callers
		// must check for null.
		if (masterDictionary.count() > 0) {
			master = new PasswordPolicyProfile(masterDictionary);
			return master;
		}
		return null;
	}

	public static ArrayList<PasswordPolicyProfile> getAll(Context context, String payloadType) {
		ArrayList<NSDictionary> allDictionaries = loadAll(context, payloadType);
		ArrayList<PasswordPolicyProfile> allProfiles = new ArrayList<PasswordPolicyProfile>();
		// When nothing is stored, the empty list is returned rather than null, and each stored
		// dictionary becomes one profile in load order.
		if (allDictionaries.size() > 0) {
			for (NSDictionary dictionary : allDictionaries) {
				PasswordPolicyProfile profile = new PasswordPolicyProfile(dictionary);
				allProfiles.add(profile);
			}
			return allProfiles;
		}
		return allProfiles;
	}
}
