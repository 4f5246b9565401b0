/*
 * Records which applications are managed by keeping one empty marker file per package identifier,
 * named identifier + ".managedapplication", in the app's internal files directory. save creates
 * the marker, delete removes it, and managed tests whether it exists. loadAll lists the markers,
 * turns those whose package is still installed into ManagedApplication objects, and deletes the
 * markers of removed packages as a side effect.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brarilin.www.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class ManagedApplication {

	public static final String STATUS_MANAGED = "Managed";
	public static final String STATUS_MANAGED_BUT_UNINSTALLED = "ManagedButUninstalled";
	public static final String STATUS_FAILED = "Failed";
	public static final String STATUS_PROMPTING = "Prompting";
	public static final String STATUS_ERROR = "Error";
	public static final String STATUS_UNKNOWN = "Unknown";	

	public String Identifier;
	public Integer ManagementFlags;
	public String Status;

	public ManagedApplication(String name, int managementFlags, String status) {
		this.Identifier = name;
		this.ManagementFlags = managementFlags;
		this.Status = status;
	}


	private static final String TAG = "ManagedApplication";
	private static final String MANAGED_APPLICATION_EXTENSION = ".managedapplication";
	
	/**
	 * Selects marker files by suffix alone, so any file in the files directory that ends with the
	 * extension is treated as a record.
	 */
	private static class InstalledFilenameFilter implements FilenameFilter {
	    @Override
	    public boolean accept(File dir, String filename) {
	    	return filename.endsWith(ManagedApplication.MANAGED_APPLICATION_EXTENSION);
	    }
	}

    // save internal
	public static File save(Context context, String applicationIdentifier) {
		File appFile = context.getFileStreamPath(applicationIdentifier + MANAGED_APPLICATION_EXTENSION);
		if (appFile.exists() == false) {
			try {
				// A failed creation is only printed. The File is returned either way, so callers
				// cannot tell from the result whether the marker exists.
				appFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		return appFile;
	}
	
	public static boolean delete(Context context, String applicationIdentifier) {
		String fileName = applicationIdentifier + MANAGED_APPLICATION_EXTENSION;
		File appFile = context.getFileStreamPath(fileName);
		// Returns false when no marker existed for the identifier.
		return appFile.delete();
	}

	public static boolean managed(Context context, String applicationIdentifier) {
		String fileName = applicationIdentifier + MANAGED_APPLICATION_EXTENSION;
		File appFile = context.getFileStreamPath(fileName);
		return appFile.exists();
	}

	public static ArrayList<ManagedApplication> loadAll(Context context) {
		File appDir = context.getFilesDir();
		File[] appFiles = appDir.listFiles(new ManagedApplication.InstalledFilenameFilter());
	    
	    ArrayList<ManagedApplication> managedApplications = new ArrayList<ManagedApplication>();
	    
	    if (appFiles.length > 0) {
	        for (File appFile : appFiles) {
	        	try {	        		
	        		String appName = appFile.getName();
	        		// The identifier is everything before the last dot, so
	        		// "com.example.app.managedapplication" gives "com.example.app". This keeps
	        		// identifiers that contain dots intact.
	        		int index = appName.lastIndexOf(".");
	        		String appIdentifier = appName.substring(0, index);
	        		try {
	    				// This call is used only to check that the package is installed; it throws
	    				// NameNotFoundException when the package is absent.
	    				context.getPackageManager().getPackageInfo(appIdentifier, 0);
	    				// Every loaded record gets flags 5 and status Managed, whatever was used
	    				// when it was saved, because the marker file stores no data.
	    				ManagedApplication managedApplication = new ManagedApplication(appIdentifier, 5, ManagedApplication.STATUS_MANAGED);
		        		managedApplications.add(managedApplication);
		        		Log.d(TAG, managedApplication.Identifier + " " + managedApplication.Status);
	    			} catch (PackageManager.NameNotFoundException e) {
	    	        	Log.d(TAG, appIdentifier + " no longer exists, removing reference");
	    	        	// The marker of an uninstalled package is deleted, so later calls no
	    	        	// longer report it.
	    	        	appFile.delete();
	    			}
				} catch (Exception e) {
					// Any other failure skips this file and keeps processing the rest.
					Log.d(TAG, appFile.getName() + " not a valid ManagedApplication - skipping");
				}
	        	
	        }
	    }
	    
	    return managedApplications;
	}
}
