/*
 * Base for configuration payloads read from property-list dictionaries: a constructor copies the
 * standard Payload keys into public fields and into an ordered map of labelled values for display,
 * and subclasses supply install, remove and merge. Each profile is stored as XML under a private
 * directory named after its PayloadType, with the file name PayloadIdentifier plus
 * ".mobileconfig". generateMaster reads every saved dictionary of that type and folds them into
 * one master dictionary through the subclass merge. That merge can use mergeObjectsForKey with one
 * of the nested comparators to pick a winner for each key. The result is written beside the
 * profiles as a separate MASTER file.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListParser;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

public abstract class Profile {
	private static final String TAG = "Profile";
	
	/**
	 * Set by save to the target path and cleared by a successful delete.
	 */
	public File file = null;
	public boolean dictionaryUpdated = false;
	
	/**
	 * The dictionary as parsed, which save writes back out; it stays null when no dictionary was
	 * given or parsing failed.
	 */
	public NSDictionary dictionary = null;
	public int PayloadVersion = 0;
	public String PayloadUUID = null;
	public String PayloadType = null;
	public String PayloadOrganization = null;
	public String PayloadIdentifier = null;
	public String PayloadDisplayName = null;
	public String PayloadDescription = null;
	
	/**
	 * Insertion-ordered label-to-value map, so entries come out in the order parseDictionary adds
	 * them; it stays null when parseDictionary never runs.
	 */
	public LinkedHashMap<String,String> displayProperties;
	
	/**
	 * A null dictionary leaves every field at its default instead of failing.
	 */
	public Profile(NSDictionary dict) {
		if (dict != null) {
			parseDictionary(dict);
		}
	}
	/**
	 * Parses XML plist text from the string's bytes in the platform default charset. Any parse
	 * error, or a root that is not a dictionary, is printed and swallowed. The profile is then
	 * left with null fields, which isValid rejects.
	 */
	public Profile(String xmlPropertyListString) {
		NSDictionary dict;
		try {
			dict = (NSDictionary) XMLPropertyListParser.parse(xmlPropertyListString.getBytes());
			parseDictionary(dict);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parseDictionary(NSDictionary dict) {
		dictionary = dict;
		
		displayProperties = new LinkedHashMap<String,String>();
		// Each key is read only when present; an absent key leaves its field null and adds no
		// display entry.
		NSObject obj = dict.objectForKey("PayloadType");
		if (obj != null) {
			PayloadType = obj.toString();
			displayProperties.put("Type", PayloadType);
		}
		obj = dict.objectForKey("PayloadIdentifier");
		if (obj != null) {
			PayloadIdentifier = obj.toString();
			displayProperties.put("Identifier", PayloadIdentifier);
		}
		
		obj = dict.objectForKey("PayloadOrganization");
		if (obj != null) {
			PayloadOrganization = obj.toString();
			// Organization, UUID and Version are shown only in debug mode, but their fields are
			// filled either way.
			if (MdmAgent.getDebugMode()) {
				displayProperties.put("Organization", PayloadOrganization);
			}
		}
		obj = dict.objectForKey("PayloadDisplayName");
		if (obj != null) {
			PayloadDisplayName = obj.toString();
			displayProperties.put("Name", PayloadDisplayName);
		}
		obj = dict.objectForKey("PayloadDescription");
		if (obj != null) {
			PayloadDescription = obj.toString();
			displayProperties.put("Description", PayloadDescription);
		}
		obj = dict.objectForKey("PayloadUUID");
		if (obj != null) {
			PayloadUUID = obj.toString();
			if (MdmAgent.getDebugMode()) {
				displayProperties.put("UUID", PayloadUUID);
			}
		}
		obj = dict.objectForKey("PayloadVersion");
		if (obj != null) {
			// The value goes through its string form, so an integer or a numeric string both
			// parse; for example "2" gives PayloadVersion 2.
			NSNumber temp = new NSNumber(obj.toString());
			PayloadVersion = temp.intValue();
			if (MdmAgent.getDebugMode()) {
				displayProperties.put("Version", String.valueOf(PayloadVersion));
			}
		}
	}

	public boolean isValid() {
		// Type, identifier and UUID must all be present and non-empty; display name, description
		// and version are not checked.
		boolean valid = (PayloadType != null) && (PayloadType.length() > 0) &&
				(PayloadIdentifier != null) && (PayloadIdentifier.length() > 0) &&
				(PayloadUUID != null) && (PayloadUUID.length() > 0);
		return valid;
	}
	
	public abstract boolean	install(Context context);
	public abstract boolean remove(Context context);
	/**
	 * Implementations fold one saved profile dictionary into masterDict; generateMaster discards
	 * the int result.
	 */
	public abstract int merge(NSDictionary profileDict, NSDictionary masterDict);
	
	
	/**
	 * Each comparator returns a positive result to mergeObjectsForKey when the incoming value
	 * (first argument) should replace the current one, reading both values as numbers through
	 * their string form. This one is positive when the incoming value is smaller, so the master
	 * keeps the minimum: incoming 4 against current 6 gives 1, and 4 is stored.
	 */
	public class IntSmallestComparator implements Comparator<NSObject> {
		@Override
		public int compare(NSObject obj1, NSObject obj2) {
			NSNumber temp = new NSNumber(obj1.toString());
			int n1 = temp.intValue();
			temp = new NSNumber(obj2.toString());
			int n2 = temp.intValue();
			if (n1 < n2) {
				return 1;
			} else if (n1 > n2) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Keeps the minimum, except that 0 never wins over a nonzero value. Incoming 0 against current
	 * 5 gives -1, so 5 stays. Incoming 3 against current 0 gives 1, so 3 replaces it. Incoming 3
	 * against current 5 also gives 1.
	 */
	public class IntSmallestComparatorExcept0 implements Comparator<NSObject> {
		@Override
		public int compare(NSObject obj1, NSObject obj2) {
			NSNumber temp = new NSNumber(obj1.toString());
			int n1 = temp.intValue();
			temp = new NSNumber(obj2.toString());
			int n2 = temp.intValue();
			if (n1 == n2) {
				return 0;
			} else if (n1 == 0) {
				return -1;
			} else if (n2 == 0) {
				return 1;
			} else if (n1 < n2) {
				return 1;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Positive when the incoming value is larger, so the master keeps the maximum: incoming 9
	 * against current 4 gives 1.
	 */
	public class IntLargestComparator implements Comparator<NSObject> {
		@Override
		public int compare(NSObject obj1, NSObject obj2) {
			NSNumber temp = new NSNumber(obj1.toString());
			int n1 = temp.intValue();
			temp = new NSNumber(obj2.toString());
			int n2 = temp.intValue();
			if (n1 > n2) {
				return 1;
			} else if (n1 < n2) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	/**
	 * Only a numeric value of exactly 1 counts as true. The result is positive when the incoming
	 * value is false and the current one true, so once any profile sets false the master stays
	 * false.
	 */
	public class BooleanFalseComparator implements Comparator<NSObject> {
		@Override
		public int compare(NSObject obj1, NSObject obj2) {
			NSNumber temp = new NSNumber(obj1.toString());
			Boolean b1 = (temp.longValue() == 1);
			temp = new NSNumber(obj2.toString());
			Boolean b2 = (temp.longValue() == 1);
			if (b1 != b2) {
				if (b1 == false) {
					return 1;
				} else { // b1 == true
					return -1;
				}
			} else {
				return 0;
			}
		}
	}
	/**
	 * Positive when the incoming value is true and the current one false, so any profile setting
	 * true makes the master true.
	 */
	public class BooleanTrueComparator implements Comparator<NSObject> {
		@Override
		public int compare(NSObject obj1, NSObject obj2) {
			NSNumber temp = new NSNumber(obj1.toString());
			Boolean b1 = (temp.longValue() == 1);
			temp = new NSNumber(obj2.toString());
			Boolean b2 = (temp.longValue() == 1);
			if (b1 != b2) {
				if (b1 == true) {
					return 1;
				} else { // b1 == false
					return -1;
				}
			} else {
				return 0;
			}
		}
	}
		
	/**
	 * Copies key from profileDict into masterDict when the master lacks it, or when the comparator
	 * prefers the incoming value. A null comparator means the later profile always overwrites, and
	 * a key absent from profileDict changes nothing. Returns 1 if masterDict changed, else 0.
	 */
	public int mergeObjectsForKey(NSDictionary profileDict, NSDictionary masterDict, String key, Comparator<NSObject> comparator) {
		boolean modified = false;
		NSObject obj = profileDict.objectForKey(key);
		if (obj != null) {
			NSObject curObj = masterDict.objectForKey(key);
			if (curObj == null) {
				masterDict.put(key, obj);
				modified = true;
			}
			else if (comparator == null || comparator.compare(obj, curObj) > 0) {
				masterDict.put(key, obj);
				modified = true;
			}
		}
		return modified ? 1 : 0;
	}

	private static class InstalledFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.endsWith(".mobileconfig");
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
	 * the separator stops a sibling such as "profiles2" from passing as inside "profiles". An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File target) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public File save(Context context) {
		File dataDir = context.getDir(PayloadType, Context.MODE_PRIVATE);
		File saveFile = new File(dataDir, PayloadIdentifier+".mobileconfig");
		// An identifier whose path resolves outside the type directory is refused with null,
		// before anything is written or the file field is changed.
		if (!isInsideDir(dataDir, saveFile)) {
			Log.w(TAG, "Invalid PayloadIdentifier for file name: " + PayloadIdentifier);
			return null;
		}
		file = saveFile;
		// Returns null when the write fails.
		try {
			PropertyListParser.saveAsXML(dictionary, saveFile);
		} catch (IOException e) {
			saveFile = null;
			e.printStackTrace();
		}
		return saveFile;
	}
	public boolean delete(Context context) {
		File dataDir = context.getDir(PayloadType, Context.MODE_PRIVATE);
		File saveFile = new File(dataDir, PayloadIdentifier+".mobileconfig");
		if (!isInsideDir(dataDir, saveFile)) {
			Log.w(TAG, "Invalid PayloadIdentifier for file name: " + PayloadIdentifier);
			return false;
		}
		// A file that does not exist counts as deleted, so deleting twice still returns true.
		boolean deleted = true;
		if (saveFile.exists()) {
			deleted = saveFile.delete();
		}
		if (deleted) {
			file = null;
		}
		return deleted;
	}

	/**
	 * Lists only names ending in ".mobileconfig", which leaves out the ".mobileconfig.MASTER"
	 * file. Unreadable or non-dictionary files are logged and skipped, so the list may be shorter
	 * than the file count, and it is empty when none parse. Order follows listFiles, which is
	 * unspecified.
	 */
	public static ArrayList<NSDictionary> loadAll(Context context, String payloadType) {
		File dataDir = context.getDir(payloadType, Context.MODE_PRIVATE);
		File[] files = dataDir.listFiles(new Profile.InstalledFilenameFilter());
		ArrayList<NSDictionary> profiles = new ArrayList<NSDictionary>();
		if (files.length > 0) {
			for (File file : files) {
				try {
					NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(file);
					profiles.add(dict);
				} catch (Exception e) {
					Log.d(TAG, file.getName() + " not a valid Profile - skipping");
				}
			}
		}
		return profiles;
	}
	/**
	 * Keeps trying the remaining files after a failed delete but then returns false; the MASTER
	 * file does not match the filter and survives.
	 */
	public static boolean deleteAll(Context context, String payloadType) {
		File dataDir = context.getDir(payloadType, Context.MODE_PRIVATE);
		File[] files = dataDir.listFiles(new Profile.InstalledFilenameFilter());
		boolean success = true;
		if (files.length > 0) {
			for (File file : files) {
				if (!file.delete()) {
					Log.d(TAG, file.getName() + " could not delete");
					success = false;
				}
			}
		}
		return success;
	}
	/**
	 * With no saved profiles the master is an empty dictionary, yet it is still saved, replacing
	 * any earlier master. Profiles merge in listing order, which decides ties where a comparator
	 * returns 0 (the earlier value stays) or is null (the later value wins).
	 */
	public NSDictionary generateMaster(Context context) {
		NSDictionary masterDict = new NSDictionary();
		ArrayList<NSDictionary> profileDicts = Profile.loadAll(context, PayloadType);
		if (profileDicts.size() > 0) {
			masterDict.put("PayloadType", PayloadType);
			masterDict.put("PayloadDisplayName", "Master Profile");
			masterDict.put("PayloadDescription", "Merged from all installed profiles");
			for (NSDictionary profileDict: profileDicts) {
				merge(profileDict, masterDict);
			}
		}
		saveMaster(context, masterDict);
		return masterDict;
	}
	/**
	 * Static, so a master can be read by type without a profile instance; returns null when the
	 * file is missing or cannot be parsed.
	 */
	public static NSDictionary loadMaster(Context context, String payloadType) {
		NSDictionary masterDict = null;
		File dataDir = context.getDir(payloadType, Context.MODE_PRIVATE);
		File file = new File(dataDir, payloadType+".mobileconfig.MASTER");
		if (file.exists()) {
			try {
				masterDict = (NSDictionary) XMLPropertyListParser.parse(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return masterDict;
	}
	/**
	 * Uses this profile's PayloadType for both the directory and the file name, matching what
	 * loadMaster reads for the same type; returns null when writing fails.
	 */
	public File saveMaster(Context context, NSDictionary masterDict) {
		File dataDir = context.getDir(PayloadType, Context.MODE_PRIVATE);
		File file = new File(dataDir, PayloadType+".mobileconfig.MASTER");
		try {
			PropertyListParser.saveAsXML(masterDict, file);
		} catch (IOException e) {
			file = null;
			e.printStackTrace();
		}
		return file;
	}
}
