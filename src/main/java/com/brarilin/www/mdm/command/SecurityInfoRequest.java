/*
 * Answers the SecurityInfo command using Android's DevicePolicyManager. It reports one
 * password-sufficiency result under three passcode keys and derives an encryption capability value
 * from the storage encryption status. The result is nested under a SecurityInfo dictionary in an
 * Acknowledged reply, and a command without a CommandUUID gets a format error instead.
 */
package com.brarilin.www.mdm.command;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.dd.plist.NSDictionary;

public class SecurityInfoRequest extends Request {
	private static final String TAG = "SecurityInfoRequest";

	public static final String REQUEST_TYPE = "SecurityInfo";

	public SecurityInfoRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
	}
	
	/*
	   <dict>
	       <key>CommandUUID</key>
	       <string>54454082-5E1E-58BE-1A16-7FB7B6391BF5</string>
	       <key>Command</key>
	       <dict>
	           <key>RequestType</key>
	           <string>SecurityInfo</string>
	       </dict>
	   </dict>
	*/
	
	/*
	   <dict>
	       <key>CommandUUID</key>
	       <string>54454082-5E1E-58BE-1A16-7FB7B6391BF5</string>
	       <key>Status</key>
	       <string>Acknowledged</string>
	       <key>UDID</key>
	       <string>xxxx</string>
	       <key>SecurityInfo</key>
	       <dict>
	           <key>HardwareEncryptionCaps</key>
	           <integer>3</integer>
	           <key>PasscodeCompliant</key>
	           <false>
	           <key>PasscodeCompliantWithProfiles</key>
	           <false>
	           <key>PasscodePresent</key>
	           <false>
	       </dict>
	   </dict>
	*/
	
	public NSDictionary getResponse(Context context)
	{
		NSDictionary securityInfoResponse;
		
		if (CommandUUID != null) {
			 securityInfoResponse = getAcknowledgedResponseDictionary();
			 
			 boolean passcodeCompliant;
			 DevicePolicyManager dpManager;
			 dpManager = (DevicePolicyManager)context
					 .getSystemService(Context.DEVICE_POLICY_SERVICE);
			 // isActivePasswordSufficient checks the current password against the active admin
			 // policies. This single boolean is reused for PasscodeCompliant,
			 // PasscodeCompliantWithProfiles and PasscodePresent.
			 passcodeCompliant = dpManager.isActivePasswordSufficient();
			

			// Stays 0 unless the API level is HONEYCOMB or later and storage encryption is active
			// or activating.
			int hardwareEncryptionCaps = 0;
			
			   //	<key>HardwareEncryptionCaps</key>
	           //	<integer>3</integer>
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				// Other statuses, such as inactive or unsupported, leave the capability value at
				// 0.
				int encryptionStatus = dpManager.getStorageEncryptionStatus();
				if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING
				|| encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
				{
					// Both capability bits are set together, so 1 | 2 gives 3. No state ever
					// reports only one of the two bits.
					hardwareEncryptionCaps = 1 | 2;
				}
			}
	        
			 NSDictionary myDictionary = new NSDictionary();
			 
		       //	<key>HardwareEncryptionCaps</key>
			 myDictionary.put("HardwareEncryptionCaps", hardwareEncryptionCaps);
	           
		       //	<key>PasscodeCompliant</key>
			 myDictionary.put("PasscodeCompliant", passcodeCompliant);
			 
		       //	<key>PasscodeCompliantWithProfiles</key>
			 myDictionary.put("PasscodeCompliantWithProfiles", passcodeCompliant);
			 
		       //	<key>PasscodePresent</key>
			 myDictionary.put("PasscodePresent", passcodeCompliant);
			 
			 // The four values are nested under the single key SecurityInfo.
			 securityInfoResponse.put("SecurityInfo", myDictionary);
		}
		else {
			 securityInfoResponse = getCommandFormatErrorResponseDictionary();
		}
		
		return securityInfoResponse;
	}

}
