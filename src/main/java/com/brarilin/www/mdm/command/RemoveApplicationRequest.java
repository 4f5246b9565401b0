/*
 * Handles a RemoveApplication command. The constructor reads the package name from the nested
 * "Command" dictionary, and getResponse looks that package up through PackageManager. If it is
 * installed, the user is asked to remove it and the command is acknowledged; if not, its install
 * notifications are cleared, any managed record is deleted and a not-managed error is returned.
 * Validity here is judged by Identifier rather than CommandUUID.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;

public class RemoveApplicationRequest extends Request {
	public static final String REQUEST_TYPE = "RemoveApplication";

	@SuppressWarnings("unused")
	private static final String TAG = "RemoveApplicationRequest";

	/**
	 * Package name of the app to remove; it stays null when the "Command" dictionary or its
	 * Identifier key is absent, and getResponse then returns a format error.
	 */
	public String Identifier;

	public RemoveApplicationRequest(NSDictionary commandDictionary) {
		super(commandDictionary);

		// The cast throws ClassCastException if "Command" holds something other than a dictionary.
		NSDictionary commandSubDictionary = (NSDictionary) commandDictionary.objectForKey("Command");
		if (commandSubDictionary != null) {
			NSObject identifier = commandSubDictionary.objectForKey("Identifier");
			if (identifier != null) {
				Identifier = identifier.toString();
			}
		}
	}

	@Override
	public NSDictionary getResponse(Context context) {
		
		NSDictionary response;
		if (Identifier != null) {
			try {
				// Check if the application exists, under a try/catch block.
				PackageManager packageManager = context.getPackageManager();
				// Throws NameNotFoundException when the package is not installed, which sends
				// control to the catch branch.
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(Identifier, 0);
				String applicationName = context.getString(R.string.notify_remove_application1) + " " +
						MdmAgent.getUtf8ApplicationName(applicationInfo) + " " +
						context.getString(R.string.notify_remove_application2);
				// The app is not uninstalled here; the response only acknowledges with the
				// identifier.
				MdmAgent.notifyUserToRemoveApplication(Identifier, applicationName);
				response = getInstallApplicationAcknowledgedResponseDictionary(Identifier);
			} catch (PackageManager.NameNotFoundException exception) {
				MdmAgent.removeInstallApplicationNotifications(Identifier);
				response = getMDMAppNotManagedErrorResponseDictionary(Identifier);
				// The managed record is deleted only if one exists for this identifier.
				if (ManagedApplication.managed(context, Identifier)) {
					ManagedApplication.delete(context, Identifier);
				}
			}
		} else {
			response = getCommandFormatErrorResponseDictionary();
		}
		
		return response;
	}
}
