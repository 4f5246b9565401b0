/*
 * Collects device, storage, cellular, network and battery details into public fields when
 * constructed, and DeviceInformationRequest reads them back by field name through reflection.
 * General identity and cellular technology are always filled. The security and battery groups need
 * the QUERY_DEVICE_INFORMATION right and the network group needs QUERY_NETWORK_INFORMATION, so a
 * group's fields stay null without its right. The network group can overwrite earlier values such
 * as DeviceName and CellularTechnology, so the order of the blocks matters.
 */
package com.brarilin.www.mdm.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dd.plist.NSNumber;
import com.brarilin.www.mdm.profile.MdmProfile;
import com.brarilin.www.mdmagent.DeviceManager;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.VersionedBuild;
import com.brarilin.www.util.Log;
import com.stericson.RootTools.RootTools;

@SuppressLint("NewApi")
public class DeviceInformation {
	private static final String TAG = "DeviceInformation";
	
	// General Information
	public String UDID;
	/**
	 * Field names double as reply keys, and query hyphens become underscores before lookup, so a
	 * query key such as DEVICE-NAME reaches these upper-case fields.
	 */
	public String DEVICE_NAME;
	public String VERSION;
	public String PRODUCT;
	public String SERIAL;

	// Cellular Information
    public NSNumber CellularTechnology;
    public String IMEI;
    public String IMSI;
    public String MEID;
    
    // Security Information
    public String DeviceName;
    public String OSVersion;
    public String BuildVersion;
    public String Manufacturer;
    public String ModelName;
    public String Model;
    public String ProductName;
    public String SerialNumber;
    public NSNumber InternalDeviceCapacity;
    public NSNumber AvailableInternalDeviceCapacity;
    public NSNumber ExternalDeviceCapacity;
    public NSNumber AvailableExternalDeviceCapacity;
    public NSNumber DeviceCapacity;
    public NSNumber AvailableDeviceCapacity;
    public String ModemFirmwareVersion;
    public String KernelVersion;
    public Boolean JailbreakDetected;

    // Network Information
    public String BluetoothMAC;
    public String WiFiMAC;
    public Boolean IsRoaming;
    public String CurrentCarrierNetwork;
    public String ICCID;
    public String SIMCarrierNetwork;
    public String CarrierSettingsVersion;
    public String SMSPhoneNumber;
    public String PhoneNumber;
    public String PhoneDisplayName;
    public String VoiceMailNumber;
    public Boolean VoiceRoamingEnabled;
    public String CurrentMCC;
    public String CurrentMNC;
    public String SubscriberMCC;
    public String SubscriberMNC;
    public String PhoneType;
    public Boolean DataRoamingEnabled;
    
    public String NetworkType;
    
    // Battery Information
    public NSNumber BatteryLevel;
    
	@SuppressLint("NewApi")
	public DeviceInformation(Context context) {
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    
		UDID = MdmAgent.getUDID();
		DEVICE_NAME = android.os.Build.MODEL;
		VERSION = android.os.Build.DISPLAY;
		PRODUCT = new StringBuilder().append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).toString();
		SERIAL = MdmAgent.getSerialNumber();
		
	    int phoneType = tm.getPhoneType();
	    int networkType = tm.getNetworkType();

		// Maps the phone type to a number: GSM 1, CDMA 2, SIP 3, anything else 0. GSM reports IMEI
		// and IMSI, and CDMA reports the device id as MEID.
		if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
			CellularTechnology = new NSNumber(1);
			IMEI = tm.getDeviceId();
			IMSI = tm.getSubscriberId();
		}
		else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			CellularTechnology = new NSNumber(2);
			MEID = tm.getDeviceId();
		}
		else if (phoneType == TelephonyManager.PHONE_TYPE_SIP) {
			CellularTechnology = new NSNumber(3);
		}
		else {
			CellularTechnology = new NSNumber(0);
		}
		
		// Security Information
		if ((MdmAgent.getAccessRights() & MdmProfile.QUERY_DEVICE_INFORMATION) > 0) {
			DeviceName = android.os.Build.MODEL;
            OSVersion = android.os.Build.VERSION.RELEASE;
            BuildVersion = android.os.Build.DISPLAY;
            Manufacturer = android.os.Build.MANUFACTURER;
            ModelName = new StringBuilder().append(Build.MANUFACTURER).append(" ").append(Build.MODEL).toString();
            Model = Build.MODEL;
            ProductName = Build.MODEL;
            SerialNumber = SERIAL;
            
            // Sizes are block size times block count in bytes, and casting to long before
            // multiplying keeps large volumes from overflowing int.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            stat.restat(Environment.getDataDirectory().getPath());
            long internalAvailCount = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            long internalTotalCount = (long) stat.getBlockSize() * stat.getBlockCount();
            // Dividing by 1024*1024*1024 gives gibibytes as a double, so 34359738368 bytes becomes
            // 32.0.
            InternalDeviceCapacity = new NSNumber((double)internalTotalCount / (1024*1024*1024));
            AvailableInternalDeviceCapacity = new NSNumber((double)internalAvailCount / (1024*1024*1024));

            long availCount;
            long totalCount;
            boolean isEmulated = false;
            // isExternalStorageEmulated exists only from Honeycomb on, so older releases are
            // treated as having a separate external volume.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            	isEmulated = Environment.isExternalStorageEmulated();
            }
            // Emulated external storage shares the data partition, so it is reported as zero
            // rather than counted twice.
            if (isEmulated == true) {
                // Not an external card
                availCount = totalCount = 0;
            }
            else {
                // External SD card count
                stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                stat.restat(Environment.getExternalStorageDirectory().getPath());
                availCount = (long) stat.getBlockSize() * stat.getAvailableBlocks();
                totalCount = (long) stat.getBlockSize() * stat.getBlockCount();
            }
            ExternalDeviceCapacity = new NSNumber((double)totalCount / (1024*1024*1024));
            AvailableExternalDeviceCapacity = new NSNumber((double)availCount / (1024*1024*1024));
            // Device totals are internal plus external, so with emulated storage they equal the
            // internal figures.
            availCount += internalAvailCount;
            totalCount += internalTotalCount;
            DeviceCapacity = new NSNumber((double)totalCount / (1024*1024*1024));
            AvailableDeviceCapacity = new NSNumber((double)availCount / (1024*1024*1024));

            ModemFirmwareVersion = VersionedBuild.getInstance().getRadioVersion();

            // Kernel version taken from the os.version system property
         	KernelVersion = "Unavailable";
            // The value "Unavailable" remains only if reading the property throws.
            try {
				KernelVersion = System.getProperty("os.version");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Network Information
		if ((MdmAgent.getAccessRights() & MdmProfile.QUERY_NETWORK_INFORMATION) > 0) {
			// Root detection is gated by the network right, not the device right.
			JailbreakDetected = RootTools.isRootAvailable();
			
			BluetoothMAC = "Unavailable";
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// An adapter that reports an address also replaces DeviceName with its Bluetooth name,
			// overriding the model name set above.
			if (btAdapter != null && btAdapter.getAddress() != null) {
				if(btAdapter.getName() != null){
					DeviceName = btAdapter.getName();
					Log.d(TAG, "BluetoothName: " + DeviceName);
				}
				String longMac = btAdapter.getAddress();
 				// An address containing angle brackets is discarded, and BluetoothMAC keeps
 				// "Unavailable".
 				if(longMac.contains("<") == false && longMac.contains(">") == false){
 					BluetoothMAC = btAdapter.getAddress();
				}
			}
			Log.d(TAG, "BluetoothMAC: " + BluetoothMAC);
			
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo != null) {
				WiFiMAC = wifiInfo.getMacAddress();
			}
			else {
				WiFiMAC = "Unavailable";
			}
			
			IsRoaming = tm.isNetworkRoaming();
			CurrentCarrierNetwork = tm.getNetworkOperatorName();
	
			int simState = tm.getSimState();
			// ICCID and the SIM carrier are read only when the SIM is ready.
			if (simState == TelephonyManager.SIM_STATE_READY) {
				ICCID = tm.getSimSerialNumber();
				SIMCarrierNetwork = tm.getSimOperatorName();
			}
			
			CarrierSettingsVersion = tm.getDeviceSoftwareVersion();
			SMSPhoneNumber = MdmAgent.getSMSPhoneNumber();
			Log.d(TAG, "SMSPhoneNumber: " + SMSPhoneNumber);
			
			// A device with no phone radio and no ready SIM takes its display name from the SMS
			// number and reports voice roaming off. Otherwise the line number is used, falling
			// back to the SMS number when empty.
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE && tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
				// Wifi only device - get values from SMS
				PhoneDisplayName = DeviceManager.getContactNameFromNumber(context, SMSPhoneNumber);
				Log.d(TAG, "SMS PhoneDisplayName: " + PhoneDisplayName);
				VoiceRoamingEnabled = false;
			} else {
				PhoneNumber = tm.getLine1Number();
				Log.d(TAG, "PhoneNumber: " + PhoneNumber);
				if ((PhoneNumber == null || PhoneNumber.length() == 0) && SMSPhoneNumber != null && SMSPhoneNumber.length() > 0) {
					PhoneNumber = SMSPhoneNumber;
					Log.d(TAG, "PhoneNumber is not available, using SMSPhoneNumber");
				}
				
				if(PhoneNumber != null && PhoneNumber.length() > 0){
					PhoneDisplayName = DeviceManager.getContactNameFromNumber(context, PhoneNumber);
					Log.d(TAG, "PhoneDisplayName: " + PhoneDisplayName);
				}
				
				VoiceMailNumber = tm.getVoiceMailNumber();
				Log.d(TAG, "VoiceMailNumber: " + VoiceMailNumber);
				VoiceRoamingEnabled = true;
			}
			
			String operator = tm.getNetworkOperator();
			int operatorLength = operator.length();
			// The operator string is MCC followed by MNC, so "310260" gives MCC "310" and MNC
			// "260". Strings shorter than five characters leave both null.
			if ((operator != null) && (operatorLength >= 5)) {
				CurrentMCC = operator.substring(0, 3);
				CurrentMNC = operator.substring(3, operatorLength);
			}
			
			// A ready SIM sets CellularTechnology to 1 and fills IMEI and IMSI whatever phone type
			// was found earlier, so a CDMA phone with a ready SIM reports 1.
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				CellularTechnology = new NSNumber(1);
				IMEI = tm.getDeviceId();
				IMSI = tm.getSubscriberId();
				
				operator = tm.getSimOperator();
				operatorLength = operator.length();
				if ((operator != null) && (operatorLength >= 5)) {
					SubscriberMCC = operator.substring(0, 3);
					SubscriberMNC = operator.substring(3, operatorLength);
				}
			}

			// Only when the device is not roaming and a SIM is present do the current network
			// values stand in for missing subscriber values.
			if (IsRoaming == false && simState != TelephonyManager.SIM_STATE_ABSENT) {
				// Assume they equal current values
				if (SIMCarrierNetwork == null || SIMCarrierNetwork.length() == 0) SIMCarrierNetwork = CurrentCarrierNetwork;
				if (SubscriberMCC == null || SubscriberMCC.length() == 0) SubscriberMCC = CurrentMCC;
				if (SubscriberMNC == null || SubscriberMNC.length() == 0) SubscriberMNC = CurrentMNC;
			}
			NetworkType = DeviceManager.stringForNetworkType(networkType);
			PhoneType = DeviceManager.stringForPhoneType(phoneType);
			// Data roaming defaults to false and stays false if the secure setting is not found. A
			// nonzero setting turns it on and, on a device with a phone radio, also forces voice
			// roaming on.
			DataRoamingEnabled = false;
			
			ContentResolver cr = context.getContentResolver();
    		try {
				int s = Settings.Secure.getInt(cr, Settings.Secure.DATA_ROAMING);
				DataRoamingEnabled = (s != 0) ? true : false;
				if (DataRoamingEnabled && phoneType != TelephonyManager.PHONE_TYPE_NONE) {
					VoiceRoamingEnabled = true;
				}
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// Battery Information
		if ((MdmAgent.getAccessRights() & MdmProfile.QUERY_DEVICE_INFORMATION) > 0) {
			// The level is a percentage scaled to a fraction, so 85 gives 0.85, while 0 is treated
			// as unknown and reported as -1.0.
			if (DeviceManager.mBatteryLevel == 0) {
				BatteryLevel = new NSNumber(-1.0);
			}
			else {
				BatteryLevel = new NSNumber((double)DeviceManager.mBatteryLevel/100);
			}
		}
	}
}
