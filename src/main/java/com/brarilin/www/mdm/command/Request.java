/*
 * Turns an MDM command property list, given as XML text or as a parsed dictionary, into public
 * fields, and builds the reply dictionaries the agent sends back. Both constructors funnel into
 * parseDictionary, which reads CommandUUID and the nested Command's RequestType. It also pushes
 * TimeInterval, LocationReporting, ServerURL, ServerVersion and ServerAPIVersion into MdmAgent's
 * static settings. Every reply builder starts a fresh dictionary with CommandUUID, Status, UDID
 * and AgentVersion, and error builders add an ErrorChain dictionary holding a code, a domain and
 * one description used for both description keys. Subclasses override getResponse for their own
 * request type and pick among these builders.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.util.Log;

import java.util.UUID;

/**
 * Fields are public and are filled once during construction. A null CommandUUID is the signal
 * every getResponse here uses to answer with a CommandFormatError instead of a real reply.
 */
public class Request {
	private static final String TAG = "Request";

	/**
	 * Each domain, code and description group is copied into the ErrorChain by its matching
	 * builder below.
	 */
	public static final String PROFILE_ERROR_DOMAIN = "MCProfileErrorDomain";
	public static final int    PROFILE_ERROR_CODE = 1000;
	public static final String PROFILE_ERROR_DESCRIPTION = "Invalid Profile";
	public static final String PASSCODE_ERROR_DOMAIN = "MCPasscodeErrorDomain";
	public static final int    PASSCODE_ERROR_CODE = 5013;
	public static final String PASSCODE_ERROR_DESCRIPTION = "The passcode cannot be cleared (-1)";
	public static final String AGENT_ERROR_DOMAIN = "MCAgentErrorDomain";
	public static final int    AGENT_ERROR_CODE = 2000;
	public static final String AGENT_ERROR_DESCRIPTION = "An agent error has ocurred.";
	public static final String MDM_ERROR_DOMAIN = "MCMDMErrorDomain";
	public static final int    MDM_ERROR_CODE_NOT_AUTHORIZED = 12007;
	public static final String MDM_ERROR_DESCRIPTION_NOT_AUTHORIZED = "The MDM server is not authorized to perform this operation.";
	public static final int    MDM_ERROR_CODE_INVALID_REQUEST = 12008;
	public static final String MDM_ERROR_DESCRIPTION_INVALID_REQUEST = "The MDM request is invalid.";
	public static final int    MDM_ERROR_CODE_NOT_MANAGED = 12013;
	/**
	 * The ...1 and ...2 pieces wrap an identifier. For example, profile "com.x" gives "The profile
	 * com.x is not managed by MDM.", while the unsplit constant is the fallback when no identifier
	 * is given.
	 */
	public static final String MDM_ERROR_DESCRIPTION_NOT_MANAGED1 = "The profile ";
	public static final String MDM_ERROR_DESCRIPTION_NOT_MANAGED2 = " is not managed by MDM.";
	public static final String MDM_ERROR_DESCRIPTION_NOT_MANAGED = "The profile is not managed by MDM.";
	public static final int    MDM_ERROR_CODE_INVALID_REQUEST_TYPE = 12021;
	public static final String MDM_ERROR_DESCRIPTION_INVALID_REQUEST_TYPE2 = " is not a valid request type.";
	public static final String MDM_ERROR_DESCRIPTION_INVALID_REQUEST_TYPE = "The request is not a valid request type.";
	public static final int    MDM_ERROR_CODE_APP_NOT_MANAGED = 12029;
	public static final String MDM_ERROR_DESCRIPTION_APP_NOT_MANAGED1 = "The app ";
	public static final String MDM_ERROR_DESCRIPTION_APP_NOT_MANAGED2 = " is not managed.";
	public static final String MDM_ERROR_DESCRIPTION_APP_NOT_MANAGED = "The app is not managed.";
	public static final int    MDM_ERROR_CODE_LOCATION_REPORTING_DISABLED = 200001;
	public static final String MDM_ERROR_DESCRIPTION_LOCATION_REPORTING_DISABLED = "Location reporting for this device has been disabled.";
	public static final int    MDM_ERROR_CODE_LOCATION_NOT_CHANGED = 200002;
	public static final String MDM_ERROR_DESCRIPTION_LOCATION_NOT_CHANGED = "Location has not changed since last report.";

	/**
	 * The whole top-level dictionary, kept so subclasses can read extra keys such as "Settings".
	 * It stays null if the XML failed to parse or a null dictionary was passed in.
	 */
	public NSDictionary dictionary;
	public String CommandUUID;
	public String RequestType;
	/**
	 * The nested "Command" dictionary, or null when the command has no such key.
	 */
	public NSDictionary commandDictionary;

	public String logs;
	
	/**
	 * Stays -1 when the command carries no TimeInterval. Otherwise it holds the value after the
	 * debug override and clamping in parseDictionary.
	 */
	public int TimeInterval = -1;
	/**
	 * Boxed so that null can mean the key was absent, as distinct from an explicit false.
	 */
	public Boolean LocationReporting;
	public Boolean DebugMode;
	public String ServerURL = null;
	public String ServerVersion = null;
	/**
	 * Defaults to 1 when the command has no ServerAPIVersion key.
	 */
	public int ServerAPIVersion = 1;
	
	// extra error info
	public String USEnglishDescription;
	public String LocalizedDescription;
	public int ErrorCode;
	public String ErrorDomain;
    
	/**
	 * If parsing throws, for example on malformed XML or a root that is not a dictionary and so
	 * fails the cast, the exception is only printed. parseDictionary then never runs, so no random
	 * UUID is generated, CommandUUID stays null and getResponse answers with a format error.
	 */
	public Request(String requestXMLString) {
		
		try {
			// getBytes uses the platform default charset, so the XML text is encoded that way
			// before parsing.
			NSDictionary commandDictionary = (NSDictionary)XMLPropertyListParser.parse(requestXMLString.getBytes());
			parseDictionary(commandDictionary);
		} catch (Exception e) {
			e.printStackTrace();
		}

	    return;
	}
    
    /**
     * A null dictionary is accepted here, and parseDictionary then assigns a random CommandUUID
     * instead of leaving it null.
     */
    public Request(NSDictionary commandDictionary) {
    	parseDictionary(commandDictionary);
	    
	    return;
    } 
    
    /**
     * Each key is optional and is read only if present. Reading has side effects, because the
     * timing, location, server URL, server version and API version values are written into
     * MdmAgent's global settings as the command is parsed.
     */
    private void parseDictionary(NSDictionary dict) {
    	if (dict != null) {
	     	this.dictionary = dict;
	    	
	    	// toString gives the node's text, so the UUID is kept exactly as the server sent it.
	    	NSObject object = dictionary.objectForKey("CommandUUID");
	    	if (object != null)
	    		CommandUUID = object.toString();
	    	
	    	object = dictionary.objectForKey("Command");
	    	if (object != null) {
	    		// A Command entry that is not a dictionary throws ClassCastException. That
	    		// exception is caught only when coming through the XML string constructor.
	    		NSDictionary commandDictionary = (NSDictionary)object;
	    		if (commandDictionary != null) {
	    			this.commandDictionary = commandDictionary;
			    	object = commandDictionary.objectForKey("RequestType");
			    	if (object != null)
			    		RequestType = object.toString();
	    		}
	    	}
	    	
	    	object = dictionary.objectForKey("TimeInterval");
	    	if (object != null) {
	    		// The number is rebuilt from the node's text, so the value is read from that text
	    		// form.
	    		NSNumber temp = new NSNumber(object.toString());
	    		
	    		if (temp != null) {
		    		TimeInterval = temp.intValue();
		    		
		    		// In debug mode the server's interval is replaced by the current auto-connect
		    		// period. That value equals MdmAgent's period, so the clamping block below is
		    		// skipped and nothing is stored.
		    		if (MdmAgent.getDebugMode()) {
		    			Log.w(TAG, "Ignoring TimeInterval - in debug mode");
		    			TimeInterval = MdmAgent.getAutoConnectPeriod();
		    		}
		    		
			    	// clamp to 60 seconds .. 4 hours
			    	if (TimeInterval != -1 && TimeInterval != MdmAgent.getAutoConnectPeriod()) {
			            // The clamp runs only when the value is not -1 and differs from the
			            // current period. A value above MAX_AUTO_CONNECT_PERIOD is cut down to it,
			            // and one below MIN_AUTO_CONNECT_PERIOD is raised to it.
			            if (TimeInterval > MdmAgent.MAX_AUTO_CONNECT_PERIOD) {
			            	Log.w(TAG, "Invalid TimeInterval (larger than max): " + TimeInterval);
			            	TimeInterval = MdmAgent.MAX_AUTO_CONNECT_PERIOD;
			            	MdmAgent.setAutoConnectPeriod(TimeInterval);
			            }
			            else if (TimeInterval < MdmAgent.MIN_AUTO_CONNECT_PERIOD) {
			            	Log.w(TAG, "Invalid TimeInterval (less than min): " + TimeInterval);
			            	TimeInterval = MdmAgent.MIN_AUTO_CONNECT_PERIOD;
			            }
		    			// Whether clamped or already in range, the final value becomes MdmAgent's
		    			// new auto-connect period. For example, a value between MIN and MAX is
		    			// stored unchanged.
		    			MdmAgent.setAutoConnectPeriod(TimeInterval);
			    	}
	    		}
	    	}
	    	
	    	object = dictionary.objectForKey("DebugMode");
	    	if (object != null) {
	    		NSNumber temp = new NSNumber(object.toString());
	    		
	    		if (temp != null) {
	    			// Only the exact number 1 counts as true, so 0, 2 or -1 all give false.
	    			DebugMode = (temp.longValue() == 1);
		    		
	    			if (DebugMode != null) {
	    				if (DebugMode != MdmAgent.getDebugMode()) {
	    				}
	    			}
	    		}
	    	}
	    	
	    	object = dictionary.objectForKey("LocationReporting");
	    	if (object != null) {
	    		NSNumber temp = new NSNumber(object.toString());
	    		
	    		if (temp != null) {
	    			// Same rule as DebugMode: 1 enables location reporting and any other number
	    			// disables it.
	    			LocationReporting = (temp.longValue() == 1);

			    	if (LocationReporting != null) {
				    	// The Boolean is unboxed for the comparison, so the setting is written
				    	// only when it actually changes.
				    	if (LocationReporting != MdmAgent.getLocationReportingEnabled()) {
				    		// store enabled/disabled state
				    		MdmAgent.setLocationReportingEnabled(LocationReporting);
				    	}
			    	}
	    		}
	    	}
	    	
	    	object = dictionary.objectForKey("ServerURL");
	    	if (object != null) {
	    		// The value is taken as plain text, with no URL validation.
	    		ServerURL = object.toString();
	    		
	    		// If MdmAgent has no stored URL yet, equals(null) is false and the new URL is
	    		// stored.
	    		if (!ServerURL.equals(MdmAgent.getServerURL())) {
	    			MdmAgent.setServerURL(ServerURL);
	    		}
	    	}
	    	
	    	object = dictionary.objectForKey("ServerVersion");
	    	if (object != null) {
	    		ServerVersion = object.toString();
	    		
	    		// Stored only when it differs from MdmAgent's current server version.
	    		if (!ServerVersion.equals(MdmAgent.getServerVersion())) {
	    			MdmAgent.setServerVersion(ServerVersion);
	    		}
	    	}
	    	
	    	object = dictionary.objectForKey("ServerAPIVersion");
	    	if (object != null) {
	    		NSNumber temp = new NSNumber(object.toString());
	    		
	    		if (temp != null) {
	    			// Overwrites the default of 1 with the server's value, which is then mirrored
	    			// into MdmAgent if it differs.
	    			ServerAPIVersion = temp.intValue();
	    			
		    		if (ServerAPIVersion != MdmAgent.getServerAPIVersion()) {
		    			MdmAgent.setServerAPIVersion(ServerAPIVersion);
		    		}
	    		}
	    	}
    	}
    	else {
    		// no dictionary: generate a command UUID
			CommandUUID = UUID.randomUUID().toString();
    	}
    	
    	return;
    }

    /**
     * The answer of a request type this agent does not handle. Subclasses answer their own type;
     * without a CommandUUID the command could not be parsed.
     */
    public NSDictionary getResponse(Context context) {
    	// CommandUUID is null only when XML parsing failed or the dictionary had no CommandUUID
    	// key, because a null dictionary gets a random UUID.
    	if (CommandUUID == null) {
    		return getCommandFormatErrorResponseDictionary();
    	}
    	// Passing null makes the description fall back to the parsed RequestType. For example,
    	// RequestType "Foo" gives "Foo is not a valid request type."
    	return getMDMInvalidRequestTypeErrorResponseDictionary(null);
    }

    /**
     * Base for every error reply: Status "Error" plus the identity keys, but no ErrorChain.
     * SettingsRequest uses it as is and adds a RejectionReason.
     */
    public NSDictionary getErrorResponseDictionary() {
		// <dict>
		NSDictionary errorResponseDictionary = new NSDictionary();

		// <key>CommandUUID</key>
		String myCommandUUID = (CommandUUID != null) ? CommandUUID : "";
		// A missing UUID is sent as an empty string, so the CommandUUID key is always present.
		errorResponseDictionary.put("CommandUUID", myCommandUUID);

		// <key>Status</key>
		// <string>Error</string>
		errorResponseDictionary.put("Status", "Error");
		
		// <key>UDID</key>
		errorResponseDictionary.put("UDID", MdmAgent.getUDID());
		
		// <key>AgentVersion</key>
		errorResponseDictionary.put("AgentVersion", MdmAgent.getVersionName());
		
		// <key>AgentVersionNumber</key>
		errorResponseDictionary.put("AgentVersionNumber", String.valueOf(MdmAgent.getVersionNumber()));


    	return errorResponseDictionary;
    }

    /**
     * Generic form of the fixed builders below. The caller's description is used for both the
     * English and the localized text, so there is no translation.
     */
    public NSDictionary getErrorResponseDictionary(int errorCode, String errorDomain, String usEnglishDescription) {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		errorChainDictionary.put("ErrorCode", errorCode);
		// <key>ErrorDomain</key>
		errorChainDictionary.put("ErrorDomain", errorDomain);
		// <key>USEnglishDescription</key>
		errorChainDictionary.put("USEnglishDescription", usEnglishDescription);
		// <key>LocalizedDescription</key>
		errorChainDictionary.put("LocalizedDescription", usEnglishDescription);
		
    	// ErrorChain is stored as a single dictionary under that key, not as an array of errors.
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    /**
     * This builder and the passcode, not-authorized, invalid-request and two location builders
     * differ only in the constant code, domain and description they copy.
     */
    public NSDictionary getInvalidProfileErrorResponseDictionary() {
		// <key>Status</key>
		// <string>Error</string>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>1000</integer>
		errorChainDictionary.put("ErrorCode", PROFILE_ERROR_CODE);
		// <key>ErrorDomain</key>
		// <string>MCProfileErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", PROFILE_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		// <string>Invalid Profile</string>
		errorChainDictionary.put("USEnglishDescription", PROFILE_ERROR_DESCRIPTION);
		// <key>LocalizedDescription</key>
		// <string>Invalid Profile</string>
		errorChainDictionary.put("LocalizedDescription", PROFILE_ERROR_DESCRIPTION);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);

    	return errorResponseDictionary;
    }
    
    public NSDictionary getPasscodeErrorResponseDictionary() {
		// <dict>
		NSDictionary passcodeErrorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>5013</integer>
		errorChainDictionary.put("ErrorCode", PASSCODE_ERROR_CODE);
		// <key>ErrorDomain</key>
		// <string>MCPasscodeErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", PASSCODE_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		// <string>The passcode cannot be cleared (-1)</string>
		errorChainDictionary.put("USEnglishDescription", PASSCODE_ERROR_DESCRIPTION);
		// <key>LocalizedDescription</key>
		// <string>The passcode cannot be cleared (-1)</string>
		errorChainDictionary.put("LocalizedDescription", PASSCODE_ERROR_DESCRIPTION);
		
    	passcodeErrorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return passcodeErrorResponseDictionary;
    }

    public NSDictionary getMDMNotAuthorizedErrorResponseDictionary() {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>12007</integer>
		errorChainDictionary.put("ErrorCode", MDM_ERROR_CODE_NOT_AUTHORIZED);
		// <key>ErrorDomain</key>
		// <string>MCMDMErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", MDM_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		// <string>The MDM server is not authorized to perform this operation.</string>
		errorChainDictionary.put("USEnglishDescription", MDM_ERROR_DESCRIPTION_NOT_AUTHORIZED);
		// <key>LocalizedDescription</key>
		// <string>The MDM server is not authorized to perform this operation.</string>
		errorChainDictionary.put("LocalizedDescription", MDM_ERROR_DESCRIPTION_NOT_AUTHORIZED);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    public NSDictionary getMDMInvalidRequestErrorResponseDictionary() {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>12008</integer>
		errorChainDictionary.put("ErrorCode", MDM_ERROR_CODE_INVALID_REQUEST);
		// <key>ErrorDomain</key>
		// <string>MCMDMErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", MDM_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		// <string>The MDM request is invalid.</string>
		errorChainDictionary.put("USEnglishDescription", MDM_ERROR_DESCRIPTION_INVALID_REQUEST);
		// <key>LocalizedDescription</key>
		// <string>The MDM request is invalid.</string>
		errorChainDictionary.put("LocalizedDescription", MDM_ERROR_DESCRIPTION_INVALID_REQUEST);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    /**
     * With a null identifier the generic "The profile is not managed by MDM." is used. With
     * "com.x" the text becomes "The profile com.x is not managed by MDM."
     */
    public NSDictionary getMDMNotManagedErrorResponseDictionary(String profileIdentifier) {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>12013</integer>
		errorChainDictionary.put("ErrorCode", MDM_ERROR_CODE_NOT_MANAGED);
		// <key>ErrorDomain</key>
		// <string>MCMDMErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", MDM_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		String errorDescription = (profileIdentifier == null) ? MDM_ERROR_DESCRIPTION_NOT_MANAGED : MDM_ERROR_DESCRIPTION_NOT_MANAGED1 + profileIdentifier + MDM_ERROR_DESCRIPTION_NOT_MANAGED2;
		errorChainDictionary.put("USEnglishDescription", errorDescription);
		// <key>LocalizedDescription</key>
		errorChainDictionary.put("LocalizedDescription", errorDescription);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    /**
     * The description is chosen in this order: the argument, then the parsed RequestType, then the
     * generic text. For example, a null argument with RequestType "CustomCommand" gives
     * "CustomCommand is not a valid request type."
     */
    public NSDictionary getMDMInvalidRequestTypeErrorResponseDictionary(String requestType) {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>12021</integer>
		errorChainDictionary.put("ErrorCode", MDM_ERROR_CODE_INVALID_REQUEST_TYPE);
		// <key>ErrorDomain</key>
		// <string>MCMDMErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", MDM_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		// <string>CustomCommand is not a valid request type.</string>
		String errorDescription = (requestType != null) ? requestType + MDM_ERROR_DESCRIPTION_INVALID_REQUEST_TYPE2 : (RequestType != null) ? RequestType + MDM_ERROR_DESCRIPTION_INVALID_REQUEST_TYPE2 : MDM_ERROR_DESCRIPTION_INVALID_REQUEST_TYPE;
		errorChainDictionary.put("USEnglishDescription", errorDescription);
		// <key>LocalizedDescription</key>
		// <string>CustomCommand is not a valid request type.</string>
		errorChainDictionary.put("LocalizedDescription", errorDescription);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    /**
     * A null appIdentifier gives "The app is not managed.", while "com.a" gives "The app com.a is
     * not managed."
     */
    public NSDictionary getMDMAppNotManagedErrorResponseDictionary(String appIdentifier) {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>12029</integer>
		errorChainDictionary.put("ErrorCode", MDM_ERROR_CODE_APP_NOT_MANAGED);
		// <key>ErrorDomain</key>
		// <string>MCMDMErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", MDM_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		String errorDescription = (appIdentifier == null) ? MDM_ERROR_DESCRIPTION_APP_NOT_MANAGED : MDM_ERROR_DESCRIPTION_APP_NOT_MANAGED1 + appIdentifier + MDM_ERROR_DESCRIPTION_APP_NOT_MANAGED2;
		errorChainDictionary.put("USEnglishDescription", errorDescription);
		// <key>LocalizedDescription</key>
		errorChainDictionary.put("LocalizedDescription", errorDescription);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    /**
     * A null description falls back to AGENT_ERROR_DESCRIPTION for both description keys.
     */
    public NSDictionary getAgentErrorResponseDictionary(String errorDescription) {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>2000</integer>
		errorChainDictionary.put("ErrorCode", AGENT_ERROR_CODE);
		// <key>ErrorDomain</key>
		// <string>MCAgentErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", AGENT_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		errorChainDictionary.put("USEnglishDescription", (errorDescription != null) ? errorDescription : AGENT_ERROR_DESCRIPTION);
		// <key>LocalizedDescription</key>
		errorChainDictionary.put("LocalizedDescription", (errorDescription != null) ? errorDescription : AGENT_ERROR_DESCRIPTION);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    /**
     * Reported with Status "Error" in the MDM domain, even though it describes a state of location
     * reporting.
     */
    public NSDictionary getLocationReportingDisabledResponseDictionary() {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>200001</integer>
		errorChainDictionary.put("ErrorCode", MDM_ERROR_CODE_LOCATION_REPORTING_DISABLED);
		// <key>ErrorDomain</key>
		// <string>MCMDMErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", MDM_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		// <string>Location reporting for this device has been disabled.</string>
		errorChainDictionary.put("USEnglishDescription", MDM_ERROR_DESCRIPTION_LOCATION_REPORTING_DISABLED);
		// <key>LocalizedDescription</key>
		// <string>Location reporting for this device has been disabled.</string>
		errorChainDictionary.put("LocalizedDescription", MDM_ERROR_DESCRIPTION_LOCATION_REPORTING_DISABLED);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    public NSDictionary getLocationNotChangedResponseDictionary() {
		// <dict>
		NSDictionary errorResponseDictionary = getErrorResponseDictionary();
		
		// <key>ErrorChain</key>
		// <dict>
		NSDictionary errorChainDictionary = new NSDictionary();
		// <key>ErrorCode</key>
		// <integer>200002</integer>
		errorChainDictionary.put("ErrorCode", MDM_ERROR_CODE_LOCATION_NOT_CHANGED);
		// <key>ErrorDomain</key>
		// <string>MCMDMErrorDomain</string>
		errorChainDictionary.put("ErrorDomain", MDM_ERROR_DOMAIN);
		// <key>USEnglishDescription</key>
		// <string>Location has not changed since last report.</string>
		errorChainDictionary.put("USEnglishDescription", MDM_ERROR_DESCRIPTION_LOCATION_NOT_CHANGED);
		// <key>LocalizedDescription</key>
		// <string>Location has not changed since last report.</string>
		errorChainDictionary.put("LocalizedDescription", MDM_ERROR_DESCRIPTION_LOCATION_NOT_CHANGED);
		
    	errorResponseDictionary.put("ErrorChain", errorChainDictionary);
    
    	return errorResponseDictionary;
    }

    /**
     * Builds on the Acknowledged reply and adds only the Identifier key.
     */
    public NSDictionary getInstallApplicationAcknowledgedResponseDictionary(String identifier) {
		// <dict>
		NSDictionary installApplicationAcknowledgedResponseDictionary = getAcknowledgedResponseDictionary();

		//	<key>Identifier</key>
		//	<string>com.example.NewApp1</string>
		installApplicationAcknowledgedResponseDictionary.put("Identifier", identifier);

		return installApplicationAcknowledgedResponseDictionary;
	}

    /**
     * Layers State on top of the Identifier reply, so the result holds Status, Identifier and
     * State together.
     */
    public NSDictionary getInstallApplicationAcknowledgedResponseDictionary(String identifier, String state) {
		// <dict>
		NSDictionary installApplicationAcknowledgedResponseDictionary = getInstallApplicationAcknowledgedResponseDictionary(identifier);

		//	<key>State</key>
		//	<string>Validating</string>
		installApplicationAcknowledgedResponseDictionary.put("State", state);

		return installApplicationAcknowledgedResponseDictionary;
	}

	
    /**
     * Same identity keys as the error base, but with Status "Acknowledged". Subclasses add their
     * payload keys to the returned dictionary.
     */
    public NSDictionary getAcknowledgedResponseDictionary() {
		// <dict>
		NSDictionary acknowledgedResponseDictionary = new NSDictionary();

		// <key>CommandUUID</key>
		String myCommandUUID = (CommandUUID != null) ? CommandUUID : "";
		acknowledgedResponseDictionary.put("CommandUUID", myCommandUUID);

		// <key>Status</key>
		// <string>Acknowledged</string>
		acknowledgedResponseDictionary.put("Status", "Acknowledged");
		
		// <key>UDID</key>
		acknowledgedResponseDictionary.put("UDID", MdmAgent.getUDID());
		
		// <key>AgentVersion</key>
		acknowledgedResponseDictionary.put("AgentVersion", MdmAgent.getVersionName());
		
		// <key>AgentVersionNumber</key>
		acknowledgedResponseDictionary.put("AgentVersionNumber", String.valueOf(MdmAgent.getVersionNumber()));


    	return acknowledgedResponseDictionary;
    }
    
    /**
     * Static, so it uses only the UUID it is given and no parsed state. A null UUID becomes an
     * empty string.
     */
    public static NSDictionary getCommandFormatErrorResponseDictionary(String myCommandUUID) {
		// <dict>
		NSDictionary formatErrorResponseDictionary = new NSDictionary();

		// <key>CommandUUID</key>
		formatErrorResponseDictionary.put("CommandUUID", (myCommandUUID != null) ? myCommandUUID : "");

		// <key>Status</key>
		// <string>CommandFormatError</string>
		formatErrorResponseDictionary.put("Status", "CommandFormatError");
		
		// <key>UDID</key>
		formatErrorResponseDictionary.put("UDID", MdmAgent.getUDID());
		
		// <key>AgentVersion</key>
		formatErrorResponseDictionary.put("AgentVersion", MdmAgent.getVersionName());
		
		// <key>AgentVersionNumber</key>
		formatErrorResponseDictionary.put("AgentVersionNumber", String.valueOf(MdmAgent.getVersionNumber()));


    	return formatErrorResponseDictionary;
    }
    
    public NSDictionary getCommandFormatErrorResponseDictionary() {
    	// Instance shortcut that passes this request's own CommandUUID, which may be null.
    	return getCommandFormatErrorResponseDictionary(CommandUUID);
    }
    
    /**
     * Same shape as the Acknowledged reply, with Status "Idle".
     */
    public NSDictionary getIdleResponseDictionary() {
		// <dict>
		NSDictionary acknowledgedResponseDictionary = new NSDictionary();

		// <key>CommandUUID</key>
		String myCommandUUID = (CommandUUID != null) ? CommandUUID : "";
		acknowledgedResponseDictionary.put("CommandUUID", myCommandUUID);

		// <key>Status</key>
		// <string>Idle</string>
		acknowledgedResponseDictionary.put("Status", "Idle");
		
		// <key>UDID</key>
		acknowledgedResponseDictionary.put("UDID", MdmAgent.getUDID());
		
		// <key>AgentVersion</key>
		acknowledgedResponseDictionary.put("AgentVersion", MdmAgent.getVersionName());
		
		// <key>AgentVersionNumber</key>
		acknowledgedResponseDictionary.put("AgentVersionNumber", String.valueOf(MdmAgent.getVersionNumber()));


    	return acknowledgedResponseDictionary;
    }
    
    /**
     * Unlike the other builders, this reply carries no AgentVersionNumber key.
     */
    public NSDictionary getNotNowResponseDictionary() {
		// <dict>
		NSDictionary acknowledgedResponseDictionary = new NSDictionary();

		// <key>CommandUUID</key>
		String myCommandUUID = (CommandUUID != null) ? CommandUUID : "";
		acknowledgedResponseDictionary.put("CommandUUID", myCommandUUID);

		// <key>Status</key>
		// <string>NotNow</string>
		acknowledgedResponseDictionary.put("Status", "NotNow");
		
		// <key>UDID</key>
		acknowledgedResponseDictionary.put("UDID", MdmAgent.getUDID());
		
		// <key>AgentVersion</key>
		acknowledgedResponseDictionary.put("AgentVersion", MdmAgent.getVersionName());
		
    	return acknowledgedResponseDictionary;
    }

}
