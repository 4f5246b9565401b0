/*
 * Builds the reply to a Location command from a current fix and the last fix that was reported.
 * getResponse turns each fix into a dictionary with dictForLocation. It then asks the MyLocation
 * helper passed to the constructor whether the move is significant, and shapes the reply according
 * to the server API version from MdmAgent.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;
import android.location.Location;

import com.dd.plist.NSDictionary;
import com.brarilin.www.mdmagent.DeviceManager;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.MyLocation;

public class LocationRequest extends Request {

	public static final String REQUEST_TYPE = "Location";
	private static final String TAG = "LocationRequest";
	private MyLocation mLocationHelper;

	public LocationRequest(NSDictionary commandDictionary, MyLocation locationHelper) {
		super(commandDictionary);
		mLocationHelper = locationHelper;
	}

	/**
	 * This takes both fixes as arguments instead of overriding the single-argument getResponse, so
	 * the caller must obtain the locations before it builds the reply.
	 */
	public NSDictionary getResponse(Context context, Location location, Location lastLocationReported) {
		NSDictionary responseDict;
		if (this.CommandUUID != null) {
			if (location != null) {
				NSDictionary locationDict = LocationRequest.dictForLocation(location);
				responseDict = this.getAcknowledgedResponseDictionary();
				responseDict.put("Location", locationDict);
				// Without a previously reported fix there is nothing to compare against, so the
				// location is acknowledged with no SignificantChange flag and no PreviousLocation.
				if (lastLocationReported != null) {
					NSDictionary lastLocationDict = LocationRequest.dictForLocation(lastLocationReported);

					if (MdmAgent.getServerAPIVersion() >= 2) {
						// version 2+ servers always receive the location, flagged with whether the change is significant
						if (mLocationHelper.shouldReportLocation(location) == true) {
							locationDict.put("SignificantChange", true);
						} else {
							locationDict.put("SignificantChange", false);
						}
					} else {
						// version 1 servers receive the location only if the change is significant
						if (mLocationHelper.shouldReportLocation(location) == true) {
							locationDict.put("SignificantChange", true);
						} else {
							// This replaces the acknowledged dictionary, so the current Location
							// entry is dropped. PreviousLocation is still added to the replacement
							// at the next step.
							responseDict = this.getLocationNotChangedResponseDictionary();
						}
					}
					responseDict.put("PreviousLocation", lastLocationDict);
				}
			} else {
				responseDict = this.getAgentErrorResponseDictionary("Could not obtain location - location services may be disabled");
			}
		} else {
			// invalid command
			responseDict = this.getCommandFormatErrorResponseDictionary();
		}

		return responseDict;
	}

	public static NSDictionary dictForLocation(Location location) {
		NSDictionary locationDict = new NSDictionary();
		if (location.hasAltitude()) {
			// Altitude is sent as text with two decimals, so 12.345 becomes "12.35". Fixes without
			// altitude send "N/A".
			locationDict.put("Altitude", String.format("%.2f", location.getAltitude()));
		} else {
			locationDict.put("Altitude", "N/A");
		}
		// Accuracy in metres is truncated toward zero, so 7.9 becomes 7.
		locationDict.put("Accuracy", Float.valueOf(location.getAccuracy()).intValue());
		// FORMAT_DEGREES produces a decimal-degree string, for example "-33.86785".
		locationDict.put("Latitude", Location.convert(location.getLatitude(), Location.FORMAT_DEGREES));
		locationDict.put("Longitude", Location.convert(location.getLongitude(), Location.FORMAT_DEGREES));
		locationDict.put("LastFix", DeviceManager.stringForTime(location.getTime()));
		// getTime() is in milliseconds since the epoch. Dividing by 1000 gives whole seconds, for
		// example 1700000000123 gives 1700000000, which is then narrowed to int.
		long seconds = location.getTime() / 1000;
		locationDict.put("Time", Long.valueOf(seconds).intValue());
		locationDict.put("Source", location.getProvider());

		return locationDict;
	}
}
