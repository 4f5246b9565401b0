/*
 * Answers the InstalledApplicationList command with a plist array holding one dictionary per
 * installed package, with the keys Name, Identifier, Version, ShortVersion, BundleSize and
 * DynamicSize. getResponse first checks CommandUUID, then puts the array under
 * "InstalledApplicationList" in the acknowledged reply. The four static builders differ only in
 * where the package list comes from and in how the version fields are filled. All of them size the
 * NSArray to the source list and fill every index in order.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.brarilin.www.mdmagent.DeviceManager;
import com.brarilin.www.mdmagent.MdmAgent;

import java.io.File;
import java.util.List;

/**
 * Handles the InstalledApplicationList command. Only getInstalledApplicationListWithPublishers is
 * used to build the response; the other builders produce the same entry layout from different
 * package sources.
 */
public class InstalledApplicationListRequest extends Request {

	public static final String REQUEST_TYPE = "InstalledApplicationList";
	private static final String TAG = "InstalledApplicationListRequest";

	public InstalledApplicationListRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
	}
	
	@Override
	public NSDictionary getResponse(Context context) {
		NSDictionary responseDict; 
		if (this.CommandUUID != null) {
			responseDict = this.getAcknowledgedResponseDictionary();
			// The array is built on every valid request, so the reply mirrors the package list at
			// the moment of the command.
			NSArray installedApplicationList = getInstalledApplicationListWithPublishers(context);
			responseDict.put("InstalledApplicationList", installedApplicationList);
		} else {
			// invalid command
			responseDict = this.getCommandFormatErrorResponseDictionary();
		}

		return responseDict;
	}
	
	public static NSArray getInstalledApplicationList(Context context) {
		
		PackageManager packageManager = context.getPackageManager();
		// Flags of 0 request no optional PackageInfo sections; versionName, versionCode and
		// applicationInfo are still filled in.
		List<PackageInfo> installedPackageInfos = packageManager.getInstalledPackages(0);
		
		int numberOfInstalledPackages = installedPackageInfos.size();
		// The NSArray is created with exactly one slot per package, and the loop sets each index
		// from 0 to size-1, so no slot is left empty.
		NSArray installedApplicationList = new NSArray(numberOfInstalledPackages);

		for (int i = 0; i < numberOfInstalledPackages; i++) {
			
			PackageInfo packageInfo = installedPackageInfos.get(i);
						
			NSDictionary applicationDictionary = new NSDictionary();
		
			String applicationName = MdmAgent.getUtf8ApplicationName(packageInfo.applicationInfo);
			applicationDictionary.put("Name", applicationName);
			String applicationIdentifier = MdmAgent.getUtf8String(packageInfo.packageName);
			applicationDictionary.put("Identifier", applicationIdentifier);
			// versionName can be null, for example when a package declares no version name, so
			// "N/A" stands in for it.
			String applicationVersion = (packageInfo.versionName == null ? "N/A" : MdmAgent.getUtf8String(packageInfo.versionName));
			applicationDictionary.put("Version", applicationVersion);
			// versionCode is sent as a decimal string, so a code of 42 becomes "42".
			applicationDictionary.put("ShortVersion", Integer.toString(packageInfo.versionCode));
			
			File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
			// The byte length of the APK at publicSourceDir is narrowed from long to int, and the
			// same number goes into both size keys. File.length() returns 0 for a missing file. A
			// file larger than 2147483647 bytes keeps only the low 32 bits after the cast.
			int bundleSize = (int) apkFile.length();
			int dynamicSize = (int) apkFile.length();
			
			applicationDictionary.put("BundleSize", bundleSize);
			applicationDictionary.put("DynamicSize", dynamicSize);

			installedApplicationList.setValue(i, applicationDictionary);			
		}
		
		return installedApplicationList;
	}
	
	// Uses MdmAgent.getInstalledPackages and adds the publisher where one is known
	public static NSArray getInstalledApplicationListWithPublishers(Context context) {
		
		// The packages come from MdmAgent rather than directly from the PackageManager, so the
		// list reflects whatever set that method returns.
		List<PackageInfo> installedPackageInfos = MdmAgent.getInstalledPackages();
		
		int numberOfInstalledPackages = installedPackageInfos.size();
		NSArray installedApplicationList = new NSArray(numberOfInstalledPackages);

		for (int i = 0; i < numberOfInstalledPackages; i++) {
			
			PackageInfo packageInfo = installedPackageInfos.get(i);
						
			NSDictionary applicationDictionary = new NSDictionary();
		
			String applicationName = MdmAgent.getUtf8ApplicationName(packageInfo.applicationInfo);
			applicationDictionary.put("Name", applicationName);
			String applicationIdentifier = MdmAgent.getUtf8String(packageInfo.packageName);
			applicationDictionary.put("Identifier", applicationIdentifier);
			// The publisher is looked up by raw package name. The key is written only when the
			// name is non-empty, so entries for packages without a known publisher simply have no
			// "Publisher" key.
			String applicationPublisher = DeviceManager.getPublisherName(packageInfo.packageName);
			if (!applicationPublisher.isEmpty()) {
				applicationDictionary.put("Publisher", applicationPublisher);		
			}			
			String applicationVersion = (packageInfo.versionName == null ? "N/A" : MdmAgent.getUtf8String(packageInfo.versionName));
			applicationDictionary.put("Version", applicationVersion);
			applicationDictionary.put("ShortVersion", Integer.toString(packageInfo.versionCode));
						
			File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
			int bundleSize = (int) apkFile.length();
			int dynamicSize = (int) apkFile.length();
			
			applicationDictionary.put("BundleSize", bundleSize);
			applicationDictionary.put("DynamicSize", dynamicSize);

			installedApplicationList.setValue(i, applicationDictionary);			
		}
		
		return installedApplicationList;
	}

	
	public static NSArray getInstalledApplicationListFromApplications(Context context) {
		
		PackageManager packageManager = context.getPackageManager();
		
		// ApplicationInfo carries no version data, which is why this builder writes fixed
		// placeholder versions.
		List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
		
		int numberOfInstalledPackages = applicationInfos.size();
		NSArray installedApplicationList = new NSArray(numberOfInstalledPackages);

		for (int i = 0; i < numberOfInstalledPackages; i++) {
						
			ApplicationInfo applicationInfo = applicationInfos.get(i);
						
			NSDictionary applicationDictionary = new NSDictionary();
		
			String applicationName = MdmAgent.getUtf8ApplicationName(applicationInfo);
			applicationDictionary.put("Name", applicationName);
			String applicationIdentifier = MdmAgent.getUtf8String(applicationInfo.packageName);
			applicationDictionary.put("Identifier", applicationIdentifier);
			String applicationVersion = "N/A";
			applicationDictionary.put("Version", applicationVersion);
			// In this builder ShortVersion is the integer 0, while the PackageInfo-based builders
			// store it as a string.
			applicationDictionary.put("ShortVersion", 0);
				
			File apkFile = new File(applicationInfo.publicSourceDir);
			int bundleSize = (int) apkFile.length();
			int dynamicSize = (int) apkFile.length();
			
			applicationDictionary.put("BundleSize", bundleSize);
			applicationDictionary.put("DynamicSize", dynamicSize);

			installedApplicationList.setValue(i, applicationDictionary);			
		}
		
		return installedApplicationList;
	}
	
	/**
	 * Only packages with a launcher activity appear. A package with several launcher activities
	 * yields one entry per activity, and the version fields are fixed as in
	 * getInstalledApplicationListFromApplications.
	 */
	public static NSArray getLauncherApplicationList(Context context) {
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		PackageManager packageManager = context.getPackageManager();
		
		// Only activities that match ACTION_MAIN with CATEGORY_LAUNCHER are returned.
		List<ResolveInfo> installedPackageInfos = packageManager.queryIntentActivities(mainIntent, 0);
		
		int numberOfInstalledPackages = installedPackageInfos.size();
		NSArray installedApplicationList = new NSArray(numberOfInstalledPackages);

		for (int i = 0; i < numberOfInstalledPackages; i++) {
						
			ResolveInfo resolveInfo = installedPackageInfos.get(i);
			// The application is reached through the resolved activity, so two launcher activities
			// in one package produce two entries with the same Identifier.
			ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo; 
						
			NSDictionary applicationDictionary = new NSDictionary();
		
			String applicationName = MdmAgent.getUtf8ApplicationName(applicationInfo);
			applicationDictionary.put("Name", applicationName);
			String applicationIdentifier = MdmAgent.getUtf8String(applicationInfo.packageName);
			applicationDictionary.put("Identifier", applicationIdentifier);
			String applicationVersion = "N/A";
			applicationDictionary.put("Version", applicationVersion);
			applicationDictionary.put("ShortVersion", 0);
				
			File apkFile = new File(applicationInfo.publicSourceDir);
			int bundleSize = (int) apkFile.length();
			int dynamicSize = (int) apkFile.length();
			
			applicationDictionary.put("BundleSize", bundleSize);
			applicationDictionary.put("DynamicSize", dynamicSize);

			installedApplicationList.setValue(i, applicationDictionary);			
		}
		
		return installedApplicationList;
	}
}
