/*
 * Holds one provisioning profile dictionary with its Name, UUID and ExpiryDate, stored as XML in
 * the app's private files directory under two names: UUID plus ".mobileprovision" for the
 * installed copy, and the same with ".new" appended for a pending one. Static exists, load and
 * loadAll helpers find those files by UUID or by suffix and build fresh instances. It has no base
 * class, and install succeeds only in debug mode, so reinstall does nothing outside debug mode.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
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
import java.util.LinkedHashMap;

public class ProvisioningProfile {
	private static final String TAG = "ProvisioningProfile";
	
	public File file = null;
	public NSDictionary dictionary = null;
	public LinkedHashMap<String,String> displayProperties;
	public String UUID;
	public String Name;
	public NSDate ExpiryDate;
	
	public ProvisioningProfile(NSDictionary dict) {
		// Display labels come from localized string resources through the agent's global context,
		// not from a passed-in one.
		Context context = MdmAgent.getContext();
		dictionary = dict;
		displayProperties = new LinkedHashMap<String,String>();
		NSObject obj;
		obj = dict.objectForKey("Name");
		if (obj != null) {
			Name = obj.toString();
			displayProperties.put(context.getString(R.string.Name), Name);
		}
		obj = dict.objectForKey("UUID");
		if (obj != null) {
			UUID = obj.toString();
			displayProperties.put(context.getString(R.string.UUID), UUID);
		}
		obj = dict.objectForKey("ExpiryDate");
		if (obj != null) {
			// The cast requires a date value; any other type throws ClassCastException out of the
			// constructor.
			ExpiryDate = (NSDate)obj;
			displayProperties.put(context.getString(R.string.ExpiryDate), ExpiryDate.toString());
		}	
	}

	public boolean install(Context context) {
		return MdmAgent.getDebugMode();
	}
	public boolean remove(Context context) {
		return true;
	}

	public File save(Context context) {
		// getFileStreamPath throws IllegalArgumentException when the name holds a path separator.
		String name = UUID+".mobileprovision";
		File saveFile = context.getFileStreamPath(name);
    	file = saveFile;
		try {
			PropertyListParser.saveAsXML(dictionary, saveFile);
		} catch (IOException e) {
			saveFile = null;
			e.printStackTrace();
		}
    	return saveFile;
	}
	/**
	 * Same as save, but under the pending ".new" name, which loadNew and loadAllNew read.
	 */
	public File saveNew(Context context) {
		String name = UUID+".mobileprovision.new";
		File saveFile = context.getFileStreamPath(name);
    	file = saveFile;
		try {
			PropertyListParser.saveAsXML(dictionary, saveFile);
		} catch (IOException e) {
			saveFile = null;
			e.printStackTrace();
		}
		return saveFile;
	}
	public boolean delete(Context context) {
		String fileName = UUID+".mobileprovision";
		File file = context.getFileStreamPath(fileName);
		// File.delete returns false for a missing file, so unlike Profile.delete, an already
		// absent file reports failure and the file field is kept.
		boolean success = file.delete();
		if (success) {
			this.file = null;
		}
		return success;
	}
	public boolean deleteNew(Context context) {
		String fileName = UUID+".mobileprovision.new";
		File file = context.getFileStreamPath(fileName);
		boolean success = file.delete();
		if (success) {
			this.file = null;
		}
		return success;
	}
	/**
	 * Both exists overloads check only the installed name, never the ".new" one.
	 */
	public static boolean exists(Context context, ProvisioningProfile profile) {
		String fileName = profile.UUID + ".mobileprovision";
		File file = context.getFileStreamPath(fileName);
		return file.exists();
	}
	public static boolean exists(Context context, String uuid) {
		String fileName = uuid + ".mobileprovision";
		File file = context.getFileStreamPath(fileName);
		return file.exists();
	}
	public static boolean existsNew(Context context, ProvisioningProfile profile) {
		String fileName = profile.UUID + ".mobileprovision.new";
		File file = context.getFileStreamPath(fileName);
		return file.exists();
	}
	public static ProvisioningProfile load(Context context, ProvisioningProfile profile) {
		String fileName = profile.UUID + ".mobileprovision";
		File file = context.getFileStreamPath(fileName);
		return load(file);
	}
	public static ProvisioningProfile load(Context context, String uuid) {
		String fileName = uuid + ".mobileprovision";
		File file = context.getFileStreamPath(fileName);
		return load(file);
	}
	public static ProvisioningProfile loadNew(Context context, ProvisioningProfile profile) {
		String fileName = profile.UUID + ".mobileprovision.new";
		File file = context.getFileStreamPath(fileName);
		return load(file);
	}
	/**
	 * Returns null when the file is absent or cannot be parsed into a profile; on success, file
	 * records where the profile came from.
	 */
	public static ProvisioningProfile load(File file) {
		ProvisioningProfile profile = null;
		if (file.exists()) {
			try {
				NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(file);
				profile = new ProvisioningProfile(dict);
				profile.file = file;
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return profile;
	}
	/**
	 * Unlike load(File), this leaves the returned profile's file field null.
	 */
	public static ProvisioningProfile loadNew(Context context, String uuid) {
		ProvisioningProfile profile = null;
		String fileName = uuid + ".mobileprovision.new";
		File file = context.getFileStreamPath(fileName);
		if (file.exists()) {
			try {
				NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(file);
				profile = new ProvisioningProfile(dict);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return profile;
	}
	/**
	 * Returns an empty list, never null, when nothing matches; files that fail to parse are logged
	 * and skipped.
	 */
	public static ArrayList<ProvisioningProfile> loadAll(Context context)
	{
		ArrayList<ProvisioningProfile> profiles = new ArrayList<ProvisioningProfile>();
		final File dataDir = context.getFilesDir();
		// Pending names end in ".new", so they do not match ".mobileprovision" and are not picked
		// up here.
		File[] files = dataDir.listFiles(new InstalledFilenameFilter());
		if (files.length > 0) {
			for (File file : files) {
				try {
					NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(file);
					ProvisioningProfile profile = new ProvisioningProfile(dict);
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
	 * Returns null rather than an empty list when no pending files exist or none of them load.
	 */
	public static ArrayList<ProvisioningProfile> loadAllNew(Context context)
	{
		ArrayList<ProvisioningProfile> profiles = null;
		final File dataDir = context.getFilesDir();
		File[] files = dataDir.listFiles(new NewFilenameFilter());
		if (files.length > 0) {
			profiles = new ArrayList<ProvisioningProfile>();
			for (File file : files) {
				try {
					NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(file);
					// The inner catch covers only IllegalArgumentException from construction.
					// Parse failures and other exceptions, such as a non-date ExpiryDate, reach
					// the outer catch, which prints them and likewise skips the file.
					try {
						ProvisioningProfile profile = new ProvisioningProfile(dict);
						profile.file = file;
						profiles.add(profile);
					} catch (IllegalArgumentException e) {
						Log.d(TAG, file.getName() + " not a valid ProvisioningProfile - skipping");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (profiles.size() == 0) {
				profiles = null;
			}
		}
		return profiles;
	}

	private static class InstalledFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.endsWith(".mobileprovision");
		}
	}
	private static class NewFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.endsWith(".mobileprovision.new");
		}
	}
	
	/**
	 * In debug mode, this first removes and deletes any installed copy with the same UUID, then
	 * installs. If that copy's remove returns false, it stops and returns false, and the delete
	 * result is ignored. Outside debug mode it returns false without touching any file.
	 */
	public boolean reinstall(Context context) {
		boolean success = false;
		if (MdmAgent.getDebugMode()) {
			if (ProvisioningProfile.exists(context, this)) {
				ProvisioningProfile profile = ProvisioningProfile.load(context, this);
				if (profile != null) {
					if (profile.remove(context)) {
						profile.delete(context);
					} else {
						return success;
					}
				}
        	}
			success = install(context);
		}
		return success;
	}
}
