/*
 * Answers ManageApplicationList with a list of the applications recorded by
 * ManagedApplication.loadAll, each paired with its status and management flags. The list is sent
 * only in debug mode. Otherwise the command is refused with RejectionReason "NotSupported".
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.brarilin.www.mdmagent.MdmAgent;

import java.util.ArrayList;

public class ManageApplicationListRequest extends Request {

	public static final String REQUEST_TYPE = "ManageApplicationList";
	private static final String TAG = "ManageApplicationListRequest";

	public ManageApplicationListRequest(NSDictionary commandDictionary) {
		super(commandDictionary);
	}

	@Override
	public NSDictionary getResponse(Context context) {
		NSDictionary responseDict;
		if (this.CommandUUID != null) {
			// In non-debug mode the error reply is sent without loading any records.
			if (MdmAgent.getDebugMode()) {
				responseDict = this.getAcknowledgedResponseDictionary();
				ArrayList<ManagedApplication> managedApplications = ManagedApplication.loadAll(context);
				// A null list is reported as an agent error. An empty list still gives an
				// acknowledged reply with an empty array.
				if (managedApplications != null) {
					responseDict = this.getAcknowledgedResponseDictionary();

					int numberOfManagedApplications = managedApplications.size();
					NSArray managedApplicationList = new NSArray(numberOfManagedApplications);

					for (int i = 0; i < numberOfManagedApplications; i++) {
						ManagedApplication managedApplication = managedApplications.get(i);
						NSDictionary managedApplicationDict = new NSDictionary();
						NSDictionary managedApplicationStatusDict = new NSDictionary();
						managedApplicationStatusDict.put("Status", managedApplication.Status);
						managedApplicationStatusDict.put("ManagementFlags",
								managedApplication.ManagementFlags.intValue());
						// Each array element is a one-key dictionary keyed by the package
						// identifier, for example {"com.example.app": {Status: "Managed",
						// ManagementFlags: 5}}.
						managedApplicationDict.put(managedApplication.Identifier, managedApplicationStatusDict);
						managedApplicationList.setValue(i, managedApplicationDict);
					}

					responseDict.put("ManagedApplicationList", managedApplicationList);
				} else {
					responseDict = this.getAgentErrorResponseDictionary("Error retrieving managed applications");
				}
			} else {
				responseDict = this.getErrorResponseDictionary();
				responseDict.put("RejectionReason", "NotSupported");
			}
		} else {
			// invalid command
			responseDict = this.getCommandFormatErrorResponseDictionary();
		}

		return responseDict;
	}
}
