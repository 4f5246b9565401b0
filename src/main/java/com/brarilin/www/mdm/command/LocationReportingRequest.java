/*
 * Handles the LocationReporting command by storing the "Enabled" flag through
 * MdmAgent.setLocationReportingEnabled and acknowledging. The reply is a format error if
 * CommandUUID or Enabled is missing.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;

public class LocationReportingRequest extends Request {

	public static final String REQUEST_TYPE = "LocationReporting";
	private static final String TAG = "LocationReportingRequest";

	// required
	public Boolean Enabled;
	
	public LocationReportingRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
		NSObject enabledObject = this.commandDictionary.objectForKey("Enabled");
		if (enabledObject != null) {
			// The value is parsed from its string form, and only a numeric value of exactly 1
			// counts as enabled. For example 1 gives true, while 0 or 2 give false.
			NSNumber enabledNumber = new NSNumber(enabledObject.toString());
			this.Enabled = enabledNumber.longValue() == 1;
		}
	}
	
	@Override
	public NSDictionary getResponse(Context context) {
		NSDictionary responseDict;
		if (this.CommandUUID != null) {
			// command OK
			if (this.Enabled != null) {
				// set location reporting flag
				MdmAgent.setLocationReportingEnabled(this.Enabled);
				responseDict = this.getAcknowledgedResponseDictionary();
			} else {
				// invalid command
				responseDict = this.getCommandFormatErrorResponseDictionary();
			}
		} else {
			// invalid command
			responseDict = this.getCommandFormatErrorResponseDictionary();
		}

		return responseDict;
	}
}
