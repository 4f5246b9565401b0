/*
 * Handles an install application command, treating ManifestURL as an Android package name. If that
 * package is already installed, the reply carries status Error with AppAlreadyInstalled. If not,
 * the user is notified to install it and the status is Prompting. On both paths the package is
 * recorded through ManagedApplication.save.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;

public class InstallApplicationRequest extends Request {
    public static final String REQUEST_TYPE = "InstallApplication";
    private static final String TAG = "InstallApplicationRequest";
    public int iTunesStoreID;
    public String ManifestURL;
    public int ManagementFlags;

    public InstallApplicationRequest(NSDictionary pl) {
        super(pl);
        
        // Reads the payload's Command dictionary directly, and numbers are re-parsed from their
        // string form. Absent keys leave iTunesStoreID and ManagementFlags at 0 and ManifestURL
        // null.
        NSDictionary cmd = (NSDictionary) pl.objectForKey("Command");
        if (cmd != null) {
        	NSObject o = cmd.objectForKey("iTunesStoreID");
        	if (o != null) {
        		NSNumber num = new NSNumber(o.toString());
        		iTunesStoreID = num.intValue();
        	}
        	o = cmd.objectForKey("ManifestURL"); 
    		if (o != null) {
        		ManifestURL = o.toString();
        	}
        	o = cmd.objectForKey("ManagementFlags");
    		if (o != null) {
        		NSNumber num = new NSNumber(o.toString());
        		ManagementFlags = num.intValue();
        	}
        }
    }
    public NSDictionary getResponse(Context context) {
        NSDictionary response;
        if (CommandUUID != null) {
        	if (ManifestURL != null) { 
	            // getApplicationInfo throws NameNotFoundException when the package is absent, and
	            // that selects the prompting branch.
	            try { 
	            	// .apk or package name is installed 
	            	context.getPackageManager().getApplicationInfo(ManifestURL, 0); 
	    			response = getInstallApplicationAcknowledgedResponseDictionary(ManifestURL, "Error");
	    			response.put("RejectionReason", "AppAlreadyInstalled");
	    			ManagedApplication.save(context, ManifestURL);
	    		} 
	            catch (PackageManager.NameNotFoundException e) { 
	              	String notificationText = context.getString(R.string.notify_install_application1) +" " + ManifestURL+ " " + context.getString(R.string.notify_install_application2);
	               	MdmAgent.notifyUserToInstallApplication(ManifestURL, notificationText);
	            	response = getInstallApplicationAcknowledgedResponseDictionary(ManifestURL, "Prompting");
	    			ManagedApplication.save(context, ManifestURL);
	            } 
        	}
        	else if(iTunesStoreID != 0 && MdmAgent.getDebugMode()){
    			// Without a ManifestURL, a nonzero store id is answered as Managed only in debug
    			// mode, and any other case is a format error.
    			response = getInstallApplicationAcknowledgedResponseDictionary(ManifestURL, "Managed");
    			ManagedApplication.save(context, ManifestURL);
        	}
        	else{
        		response = getCommandFormatErrorResponseDictionary();
        	}
        }
        else {
            response = getCommandFormatErrorResponseDictionary();
        }
        
        return response;
    }
}
