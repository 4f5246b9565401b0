/*
 * Turns a restrictions payload, given as a property-list dictionary, into typed fields and a
 * localized label-to-value display map, and enforces part of it on the device. The constructor
 * reads each known key; keys that are absent keep the defaults declared on the fields. Installing
 * or removing a payload first saves or deletes it, then builds the combined master dictionary,
 * parses it into a fresh instance and applies that. When the master is empty, it re-enables
 * camera, Bluetooth and Wi-Fi instead. merge names each key with the comparator passed when
 * payloads are combined, and the static helpers turn the stored master or every stored payload of
 * a type into instances.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;
import android.os.Build;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

import java.util.ArrayList;

/**
 * Holds one payload's restriction values. Every Boolean field starts as true and each rating
 * starts at 1000, so a payload that omits a key leaves that field at its declared default.
 */
public class RestrictionsProfile extends Profile {
    /**
     * Payload type string for this class; getMaster and getAll take the type as a parameter rather
     * than reading this constant.
     */
    public static final String PAYLOAD_TYPE = "com.apple.applicationaccess";
    /**
     * Log tag used when isValid reports a failure.
     */
    public static final String TAG = "RestrictionsProfile";

    public Boolean allowAddingGameCenterFriends = true;
    public Boolean allowAppInstallation = true;
    public Boolean allowAssistant = true;
    public Boolean allowBluetooth = true;
    public Boolean allowCamera = true;
    public Boolean allowCloudBackup = true;
    public Boolean allowCloudDocumentSync = true;
    public Boolean allowConfigBluetooth = true;
    public Boolean allowConfigCredentials = true;
    public Boolean allowConfigWifi = true;
    public Boolean allowDiagnosticSubmission = true;
    public Boolean allowExplicitContent = true;
    public Boolean allowGlobalBackgroundFetchWhenRoaming = true;
    public Boolean allowInAppPurchases = true;
    public Boolean allowInstallUnknownSources = true;
    public Boolean allowModifyAccounts = true;
    public Boolean allowMultiplayerGaming = true;
    public Boolean allowPhotoStream = true;
    public Boolean allowRemoveUser = true;
    public Boolean allowSafari = true;
    public Boolean allowScreenShot = true;
    public Boolean allowShareLocation = true;
    public Boolean allowUntrustedTLSPrompt = true;
    public Boolean allowUsbFileTransfer = true;
    public Boolean allowVideoConferencing = true;
    public Boolean allowVoiceDialing = true;
    public Boolean allowWifi = true;
    public Boolean allowYouTube = true;
    public Boolean allowiTunes = true;
    public Boolean forceEncryptedBackup = true;
    public Boolean forceITunesStorePasswordEntry = true;
    /**
     * Replaced by the payload's value in string form, with no parsing or checking.
     */
    public String  ratingRegion = "us";
    /**
     * The three rating limits are kept and displayed as plain ints, and stay at 1000 unless the
     * payload supplies a number.
     */
    public int     ratingApps = 1000;
    public int     ratingMovies = 1000;
    public int     ratingTVShows = 1000;
    /**
     * An int rather than a Boolean, so the payload's whole number is kept instead of being reduced
     * to a test against 1.
     */
    public int     safariAcceptCookies = 1;
    public Boolean safariAllowAutoFill = true;
    public Boolean safariAllowJavaScript = true;
    public Boolean safariAllowPopups = true;
    public Boolean safariForceFraudWarning = true;

    /**
     * Passes the dictionary to the superclass constructor before reading any key here. Each key
     * that is present updates its field and adds one entry to the inherited displayProperties map,
     * keyed by a localized label; an absent key changes neither.
     */
    public RestrictionsProfile(NSDictionary dict) {
        super(dict);
        // Context is taken statically from MdmAgent and used only to look up the localized label
        // strings.
        Context context = MdmAgent.getContext();

        // The value is reparsed from its string form with new NSNumber, and only a long value of
        // exactly 1 sets true. For example, 1 gives true while 0, 2 or -1 all give false.
        NSObject obj=dict.objectForKey("allowAddingGameCenterFriends");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowAddingGameCenterFriends=(temp.longValue()==1);
            // This entry shows Boolean.toString(), so its display reads true or false rather than
            // the enabled or disabled text that the other boolean keys use.
            displayProperties.put(context.getString(R.string.allowAddingGameCenterFriends), allowAddingGameCenterFriends.toString());
        }
        obj=dict.objectForKey("allowAppInstallation");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowAppInstallation=(temp.longValue()==1);
            // The remaining boolean keys show enabled for true and disabled for false.
            displayProperties.put(context.getString(R.string.allowAppInstallation), allowAppInstallation?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowAssistant");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowAssistant=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowAssistant), allowAssistant?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowBluetooth");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowBluetooth=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowBluetooth), allowBluetooth?"enabled":"disabled");
        }
        // Each block touches only its own field and display entry, so one key's value never
        // affects another's.
        obj=dict.objectForKey("allowWifi");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowWifi=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowWifi), allowWifi?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowCamera");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowCamera=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowCamera), allowCamera?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowConfigBluetooth");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowConfigBluetooth=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowConfigBluetooth), allowConfigBluetooth?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowConfigCredentials");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowConfigCredentials=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowConfigCredentials), allowConfigCredentials?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowConfigWifi");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowConfigWifi=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowConfigWifi), allowConfigWifi?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowCloudBackup");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowCloudBackup=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowCloudBackup), allowCloudBackup?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowCloudDocumentSync");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowCloudDocumentSync=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowCloudDocumentSync), allowCloudDocumentSync?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowDiagnosticSubmission");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowDiagnosticSubmission=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowDiagnosticSubmission), allowDiagnosticSubmission?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowExplicitContent");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowExplicitContent=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowExplicitContent), allowExplicitContent?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowGlobalBackgroundFetchWhenRoaming");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowGlobalBackgroundFetchWhenRoaming=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowGlobalBackgroundFetchWhenRoaming), allowGlobalBackgroundFetchWhenRoaming?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowInAppPurchases");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowInAppPurchases=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowInAppPurchases), allowInAppPurchases?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowInstallUnknownSources");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowInstallUnknownSources=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowInstallUnknownSources), allowInstallUnknownSources?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowModifyAccounts");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowModifyAccounts=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowModifyAccounts), allowModifyAccounts?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowMultiplayerGaming");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowMultiplayerGaming=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowMultiplayerGaming), allowMultiplayerGaming?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowPhotoStream");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowPhotoStream=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowPhotoStream), allowPhotoStream?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowRemoveUser");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowRemoveUser=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowRemoveUser), allowRemoveUser?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowSafari");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowSafari=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowSafari), allowSafari?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowScreenShot");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowScreenShot=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowScreenShot), allowScreenShot?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowShareLocation");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowShareLocation=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowShareLocation), allowShareLocation?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowUsbFileTransfer");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowUsbFileTransfer=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowUsbFileTransfer), allowUsbFileTransfer?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowVideoConferencing");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowVideoConferencing=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowVideoConferencing), allowVideoConferencing?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowUntrustedTLSPrompt");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowUntrustedTLSPrompt=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowUntrustedTLSPrompt), allowUntrustedTLSPrompt?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowVoiceDialing");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowVoiceDialing=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowVoiceDialing), allowVoiceDialing?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowYouTube");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowYouTube=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowYouTube), allowYouTube?"enabled":"disabled");
        }
        obj=dict.objectForKey("allowiTunes");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            allowiTunes=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.allowiTunes), allowiTunes?"enabled":"disabled");
        }
        // The force keys are parsed the same way as the allow keys: a value of 1 turns the
        // requirement on, and any other number turns it off.
        obj=dict.objectForKey("forceEncryptedBackup");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            forceEncryptedBackup=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.forceEncryptedBackup), forceEncryptedBackup?"enabled":"disabled");
        }
        obj=dict.objectForKey("forceITunesStorePasswordEntry");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            forceITunesStorePasswordEntry=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.forceITunesStorePasswordEntry), forceITunesStorePasswordEntry?"enabled":"disabled");
        }
        // Taken as obj.toString() with no numeric parsing and shown as-is.
        obj=dict.objectForKey("ratingRegion");
        if(obj!=null) {
            ratingRegion=obj.toString();
            displayProperties.put(context.getString(R.string.ratingRegion), ratingRegion);
        }
        // Kept as a whole int via intValue and displayed as decimal text; for example, 300 is
        // stored as 300 and shown as "300".
        obj=dict.objectForKey("ratingApps");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            ratingApps=temp.intValue();
            displayProperties.put(context.getString(R.string.ratingApps), ""+ratingApps);
        }
        obj=dict.objectForKey("ratingMovies");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            ratingMovies=temp.intValue();
            displayProperties.put(context.getString(R.string.ratingMovies), ""+ratingMovies);
        }
        obj=dict.objectForKey("ratingTVShows");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            ratingTVShows=temp.intValue();
            displayProperties.put(context.getString(R.string.ratingTVShows), ""+ratingTVShows);
        }
        // Kept as the full integer, so 0, 1 or 2 each stay distinct instead of collapsing to a
        // Boolean.
        obj=dict.objectForKey("safariAcceptCookies");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            safariAcceptCookies=temp.intValue();
            displayProperties.put(context.getString(R.string.safariAcceptCookies), ""+safariAcceptCookies);
        }
        obj=dict.objectForKey("safariAllowAutoFill");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            safariAllowAutoFill=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.safariAllowAutoFill), safariAllowAutoFill?"enabled":"disabled");
        }
        obj=dict.objectForKey("safariAllowJavaScript");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            safariAllowJavaScript=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.safariAllowJavaScript), safariAllowJavaScript?"enabled":"disabled");
        }
        obj=dict.objectForKey("safariAllowPopups");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            safariAllowPopups=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.safariAllowPopups), safariAllowPopups?"enabled":"disabled");
        }
        // Last key read here. Keys in dict that none of these blocks name are not read by this
        // constructor.
        obj=dict.objectForKey("safariForceFraudWarning");
        if(obj!=null) {
            NSNumber temp = new NSNumber(obj.toString());
            safariForceFraudWarning=(temp.longValue()==1);
            displayProperties.put(context.getString(R.string.safariForceFraudWarning), safariForceFraudWarning?"enabled":"disabled");
        }
    }

    /**
     * Calls mergeObjectsForKey once for each key the constructor reads and returns the sum of the
     * counts those calls give back. The allow and safariAllow keys pass BooleanFalseComparator,
     * the three force keys pass BooleanTrueComparator, the four integer keys pass
     * IntSmallestComparator, and ratingRegion passes null. A key added to the constructor needs
     * its own line here, or this method never passes it to mergeObjectsForKey.
     */
    @Override
    public int merge(NSDictionary dict, NSDictionary masterDict) {
        // Running total of what each per-key call returns.
        int numObjectsMerged=0;

        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowAddingGameCenterFriends", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowAppInstallation", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowAssistant", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowBluetooth", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowCamera", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowCloudBackup", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowCloudDocumentSync", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowConfigBluetooth", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowConfigCredentials", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowConfigWifi", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowDiagnosticSubmission", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowExplicitContent", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowGlobalBackgroundFetchWhenRoaming", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowInAppPurchases", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowInstallUnknownSources", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowModifyAccounts", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowMultiplayerGaming", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowPhotoStream", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowRemoveUser", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowSafari", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowShareLocation", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowScreenShot", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowUntrustedTLSPrompt", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowUsbFileTransfer", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowVideoConferencing", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowVoiceDialing", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowWifi", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowYouTube", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "allowiTunes", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "forceEncryptedBackup", new BooleanTrueComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "forceITunesStorePasswordEntry", new BooleanTrueComparator());
        // ratingRegion is the only string key, and it is the only one given no comparator.
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "ratingRegion", null);
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "ratingApps", new IntSmallestComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "ratingMovies", new IntSmallestComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "ratingTVShows", new IntSmallestComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "safariAcceptCookies", new IntSmallestComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "safariAllowAutoFill", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "safariAllowJavaScript", new BooleanFalseComparator());
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "safariAllowPopups", new BooleanFalseComparator());
        // Another key using the true comparator, like forceITunesStorePasswordEntry.
        numObjectsMerged+=mergeObjectsForKey(dict, masterDict, "safariForceFraudWarning", new BooleanTrueComparator());

        // The sum over all forty keys; a key missing from both dictionaries still takes one call.
        return numObjectsMerged;
    }

    /**
     * Adds no checks of its own. The result is exactly super.isValid(), and when that fails an
     * error is logged naming the inherited PayloadType.
     */
    @Override
    public boolean isValid() {
        boolean result=true;

        if(!super.isValid()) {
            result=false;
            Log.e(TAG, "Invalid profile:"+ PayloadType);
        }

        return result;
    }

    /**
     * Persists this payload, then builds the combined master and applies that rather than this
     * payload alone. The master is generated only after save returns non-null. When save returns
     * null, nothing is applied and false is returned.
     */
    @Override
    public boolean install(Context context) {
        boolean success=false;

        if(save(context)!=null) {
            NSDictionary masterDict=generateMaster(context);
            // An empty master is not parsed; clear runs instead and re-enables camera, Bluetooth
            // and Wi-Fi.
            if(masterDict.count()>0) {
                // The master goes through the same constructor, so any key it lacks falls back to
                // the field default before apply reads the fields.
                RestrictionsProfile masterProfile=new RestrictionsProfile(masterDict);
                success=masterProfile.apply(context);
            }
            else {
                success=clear(context);
            }
        }

        return success;
    }

    /**
     * Acts on only three fields, disabling camera, Bluetooth or Wi-Fi when the matching allow
     * field is false. The other parsed fields are not used here. success is set to true
     * unconditionally before returning, so this method always returns true on every API level.
     */
    public boolean apply(Context context) {
        boolean success=false;

        // The camera call is limited to API level 14 (ICE_CREAM_SANDWICH) and above; on older
        // devices the camera setting is left as it was.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Unboxing allowCamera needs it to be non-null, which holds because the constructor
            // only ever assigns comparison results to these fields.
            MdmAgent.setCameraDisabled(!allowCamera);
            success=true;
        }
        // The Bluetooth and Wi-Fi calls run on every API level, with no guard.
        MdmAgent.setBluetoothDisabled(!allowBluetooth);
        MdmAgent.setWifiDisabled(!allowWifi);
        success=true;

        return success;
    }

    /**
     * Mirrors install, with delete in place of save. After the payload is deleted, the master is
     * built again and applied, or clear runs when the master comes back empty. A failed delete
     * returns false without touching any device setting.
     */
    @Override
    public boolean remove(Context context) {
        boolean success=false;

        if(delete(context)) {
            NSDictionary masterDict=generateMaster(context);
            if(masterDict.count()>0) {
                RestrictionsProfile masterProfile=new RestrictionsProfile(masterDict);
                success=masterProfile.apply(context);
            }
            else {
                success=clear(context);
            }
        }

        return success;
    }

    /**
     * Re-enables camera (on API level 14 and above), Bluetooth and Wi-Fi, and always returns true.
     * It reads no field of this instance, so the reset is the same whatever this instance was
     * parsed from.
     */
    public boolean clear(Context context) {
        boolean success=false;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MdmAgent.setCameraDisabled(false);
            success=true;
        }
        MdmAgent.setBluetoothDisabled(false);

        MdmAgent.setWifiDisabled(false);
        success=true;

        return success;
    }

    /**
     * Loads the stored master dictionary for payloadType and parses it into an instance. Returns
     * null, not an empty profile, when the dictionary has no entries, so callers must check for
     * null.
     */
    public static RestrictionsProfile getMaster(Context context, String payloadType) {
        RestrictionsProfile profile=null;
        NSDictionary dict=loadMaster(context, payloadType);

        // dict is used without a null check, so loadMaster must return a dictionary, even an empty
        // one.
        if(dict.count()>0) {
            profile = new RestrictionsProfile(dict);
        }

        return profile;
    }

    /**
     * Parses every stored dictionary of payloadType into its own instance, in the order loadAll
     * returns them. Unlike getMaster, it returns an empty list rather than null when nothing is
     * stored.
     */
    public static ArrayList<RestrictionsProfile> getAll(Context context, String payloadType) {
        RestrictionsProfile profile=null;
        ArrayList<NSDictionary> dicts=loadAll(context, payloadType);
        // A new list is built on each call, so callers may add to or remove from it without
        // affecting storage.
        ArrayList<RestrictionsProfile>  profiles=new ArrayList<RestrictionsProfile>();

        if(dicts.size()>0) {
            for(NSDictionary dict : dicts) {
                // Each dictionary goes through the full constructor, so every returned profile
                // also has its own display map filled.
                profile = new RestrictionsProfile(dict);
                profiles.add(profile);
            }
        }

        return profiles;
    }
}
