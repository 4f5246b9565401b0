package com.brarilin.www.mdmagent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnProfile;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.android.email.Preferences;
import com.brarilin.www.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static holder for device state shown by the agent. Every field and method is static, so all
 * callers share one copy. Call init() before anything that uses a system service, mLocationHelper
 * or mContext. Most get* methods clear and rebuild a public list of maps. Each map has a
 * "textLabel" and a "detailTextLabel" entry, so calling a method again replaces the rows instead
 * of adding to them.
 */
public class DeviceManager
{

    @SuppressWarnings("unused")
    private static final String TAG = "DeviceManager";

    public  final static String LOADING_INTENT   = "com.brarilin.www.mdmagent.LOADING_INTENT";
    public  final static String UPDATE_INTENT    = "com.brarilin.www.mdmagent.UPDATE_INTENT";
    
    private static boolean   mInitialized = false;
    private static MyLocation mLocationHelper = null;

    private static TelephonyManager mTelephonyManager = null;
    private static DeviceAdminInfo mDeviceAdminInfo = null;
    private static ResolveInfo mResolveInfoReceiver = null;
    private static DevicePolicyManager mDevicePolicyManager = null;
    
    private static ActivityManager  mActivityManager = null;
    private static WifiManager      mWifiManager = null;
    private static AccountManager   mAccountManager = null;
    private static VpnManager       mVpnManager = null;

    private static Context mContext = null;

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context aContext) {
        mContext = aContext;
    }

    /**
     * Runs only once per process. Later calls with another Context are ignored, and mContext keeps
     * the first one. The system services are looked up here and cached in the static fields.
     */
    public static void init(Context context) {
        if (!mInitialized) {
            DeviceManager.setContext(context);
            // mDateFormat takes the default time zone read when the class loaded. Later zone
            // changes on the device are not picked up.
            DeviceManager.mDateFormat.setTimeZone(mTimeZone);
            mLocationHelper = new MyLocation(context);
            
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mAccountManager = AccountManager.get(context);
            // VpnManager is built directly from the context, not fetched through getSystemService.
            mVpnManager = new VpnManager(context);
            
            mInitialized = true;
        }
    }

    /**
     * Counts requests still running. The loading broadcast is tied to this count moving between 0
     * and 1.
     */
    private static Integer mNumberOfRequestsInProgress = 0;
    private static Long mLastTransactionTime = 0L;

    private static SimpleDateFormat mLastTransactionDateFormat = 
            new SimpleDateFormat("MMM dd, yyyy  HH:mm", Locale.US);
    private static String mLastTransactionTimeString = null;

    private static TimeZone mTimeZone = TimeZone.getDefault();
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US);
    
    public static Integer getNumberOfRequestsInProgress() {
        return mNumberOfRequestsInProgress;
    }

    /**
     * Sends the "loading" true broadcast only when the count goes from 0 to 1. For example, three
     * overlapping requests give one broadcast, not three. The elapsed-realtime stamp is updated on
     * every call.
     */
    public static void incrementNumberOfRequestsInProgress() {
        mLastTransactionTime = SystemClock.elapsedRealtime();

        if (mNumberOfRequestsInProgress == 0) {
            Intent intent = new Intent(LOADING_INTENT);
            intent.putExtra("loading", true);
            mContext.sendOrderedBroadcast(intent, null);
        }
        ++mNumberOfRequestsInProgress;
    }

    /**
     * Never lets the count go below 0. Whenever the count is 0 after this step, it records the
     * wall-clock finish time and sends "loading" false. This includes a call made while the count
     * is already 0.
     */
    public static void decrementNumberOfRequestsInProgress() {
        mLastTransactionTime = SystemClock.elapsedRealtime();

        if (mNumberOfRequestsInProgress > 0) {
            --mNumberOfRequestsInProgress;
        }
        if (mNumberOfRequestsInProgress == 0) {
            Date date = new Date();
            // Formatted in the device's default zone, as "MMM dd, yyyy  HH:mm" in US English, with
            // two spaces before the hour.
            mLastTransactionTimeString = mLastTransactionDateFormat.format(date);
            Intent intent = new Intent(LOADING_INTENT);
            intent.putExtra("loading", false);
            mContext.sendOrderedBroadcast(intent, null);
        }
    }
    
    /**
     * Returns null until the first time the request count drops to 0.
     */
    public static String getLastTransactionTimeString() {
        return mLastTransactionTimeString;
    }

    /**
     * Formats with mDateFormat, which applies the zone set by init(). The Date is not changed.
     */
    public static String stringForDate(Date date) {
        return mDateFormat.format(date);
    }
    
    /**
     * Formats with mDateFormat, as "yyyy-MMM-dd HH:mm:ss" in the zone set by init(). The epoch
     * value is not shifted.
     */
    public static String stringForTime(long timeInMilliseconds) {
        Date date = new Date(timeInMilliseconds);
        return mDateFormat.format(date);
    }
    
    public static ArrayList<HashMap<String, Object>> mPolicyMaps
        = new ArrayList<HashMap<String, Object>>();
    
    public static void getPolicies() {
        
        mPolicyMaps.clear();
        
        // Failed Password Attempts
        HashMap<String, Object> failedUnlockAttemptsMap = new HashMap<String, Object>();
        String failedUnlockAttemptsTitle = "Failed Password Attempts";
        String failedUnlockAttemptsValue = "#attempts";
        failedUnlockAttemptsMap.put("textLabel", failedUnlockAttemptsTitle);
        failedUnlockAttemptsMap.put("detailTextLabel", failedUnlockAttemptsValue);
        mPolicyMaps.add(failedUnlockAttemptsMap);
        
    }
    
    public static ArrayList<HashMap<String, Object>> mFeatureMaps
        = new ArrayList<HashMap<String, Object>>();
    
    /**
     * Lists each system feature as a numbered row. Features with a null name are skipped and do
     * not use up a number. The platform reports the OpenGL ES version as an entry with a null
     * name. So the numbers stay 1, 2, 3... with no gaps.
     */
    public static void getFeatures() {
        FeatureInfo[] result = mContext.getPackageManager().getSystemAvailableFeatures();
        mFeatureMaps.clear();
        int i = 1;
        for (FeatureInfo feature : result) {
            if (feature.name != null) {
                HashMap<String, Object> featureMap = new HashMap<String, Object>();
                featureMap.put("textLabel", Integer.toString(i));
                featureMap.put("detailTextLabel", feature.name);
                mFeatureMaps.add(featureMap);
                ++i;
            }
        }
        return;
    }
    
    public static ArrayList<HashMap<String, Object>> mPhoneInfoMaps
        = new ArrayList<HashMap<String, Object>>();
    
    /**
     * Rebuilds mPhoneInfoMaps. Most values from the telephony service that come back null are
     * shown as "N/A". The network type, phone type and SIM state are read once at the start, and
     * the later rows depend on them.
     */
    public static void getPhoneInfo() {
        
        int networkType = mTelephonyManager.getNetworkType();
        int phoneType = mTelephonyManager.getPhoneType();
        int simState = mTelephonyManager.getSimState();
        
        mPhoneInfoMaps.clear();
        
        // The CPU row is left out when MdmAgent returns null. The memory row is left out when the
        // value is 0.
        String stringValue = MdmAgent.getCPUUsage();
        if (stringValue != null) {
            HashMap<String, Object> cpuUsageMap = new HashMap<String, Object>();
            cpuUsageMap.put("textLabel", "MDM Agent CPU Use");
            cpuUsageMap.put("detailTextLabel", stringValue);
            mPhoneInfoMaps.add(cpuUsageMap);
        }
        int totalMemory = MdmAgent.getUsedMemorySize();
        if (totalMemory != 0) {
            HashMap<String, Object> memoryUsageMap = new HashMap<String, Object>();
            memoryUsageMap.put("textLabel", "MDM Agent Memory Use");
            stringValue = String.valueOf(totalMemory) + " MB";
            memoryUsageMap.put("detailTextLabel", stringValue);
            mPhoneInfoMaps.add(memoryUsageMap);
        }
        HashMap<String, Object> phoneNumberMap = new HashMap<String, Object>();
        phoneNumberMap.put("textLabel", "Phone Number");
        stringValue = mTelephonyManager.getLine1Number();
        if (stringValue == null) {
            stringValue = "N/A";
        }
        phoneNumberMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(phoneNumberMap);

        HashMap<String, Object> serialNumberMap = new HashMap<String, Object>();
        serialNumberMap.put("textLabel", "Serial Number");
        stringValue = MdmAgent.getSerialNumber();
        if (stringValue == null) {
            stringValue = "N/A";
        }
        serialNumberMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(serialNumberMap);

        HashMap<String, Object> osVersionMap = new HashMap<String, Object>();
        osVersionMap.put("textLabel", "OS Version");
        stringValue = Build.VERSION.RELEASE;
        if (stringValue == null) {
            stringValue = "N/A";
        }
        osVersionMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(osVersionMap);
        
        HashMap<String, Object> deviceIdMap = new HashMap<String, Object>();
        // The row label follows the radio type: IMEI for GSM, MEID/ESN for CDMA, and "Device ID"
        // for anything else.
        String label = "Device ID";
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            label = "IMEI";
        } else
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            label = "MEID/ESN";
        }
        deviceIdMap.put("textLabel", label);
        stringValue = mTelephonyManager.getDeviceId();
        if (stringValue == null) {
            stringValue = "N/A";
        }
        deviceIdMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(deviceIdMap);

        HashMap<String, Object> deviceSoftwareVersionMap = new HashMap<String, Object>();
        deviceSoftwareVersionMap.put("textLabel", "Device Software Version");
        stringValue = mTelephonyManager.getDeviceSoftwareVersion();
        if (stringValue == null) {
            stringValue = "N/A";
        }
        deviceSoftwareVersionMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(deviceSoftwareVersionMap);

        HashMap<String, Object> networkCountryIsoMap = new HashMap<String, Object>();
        networkCountryIsoMap.put("textLabel", "Network Operator Country");
        stringValue = mTelephonyManager.getNetworkCountryIso();
        networkCountryIsoMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(networkCountryIsoMap);

        HashMap<String, Object> networkOperatorMap = new HashMap<String, Object>();
        networkOperatorMap.put("textLabel", "Network Operator");
        stringValue = mTelephonyManager.getNetworkOperator();
        if (stringValue == null) {
            stringValue = "N/A";
        }
        networkOperatorMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(networkOperatorMap);

        HashMap<String, Object> networkOperatorNameMap = new HashMap<String, Object>();
        networkOperatorNameMap.put("textLabel", "Network Operator Name");
        stringValue = mTelephonyManager.getNetworkOperatorName();
        if (stringValue == null) {
            stringValue = "N/A";
        }
        networkOperatorNameMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(networkOperatorNameMap);
        
        HashMap<String, Object> networkTypeMap = new HashMap<String, Object>();
        networkTypeMap.put("textLabel", "Network Type");
        stringValue = stringForNetworkType(networkType);
        if (stringValue == null) {
            stringValue = "N/A";
        }
        networkTypeMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(networkTypeMap);

        HashMap<String, Object> phoneTypeMap = new HashMap<String, Object>();
        phoneTypeMap.put("textLabel", "Phone Type");
        stringValue = stringForPhoneType(phoneType);
        phoneTypeMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(phoneTypeMap);
        
        HashMap<String, Object> simStateMap = new HashMap<String, Object>();
        simStateMap.put("textLabel", "SIM State");
        stringValue = stringForSimState(simState);
        simStateMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(simStateMap);

        // The SIM operator, operator name and serial rows are added only when the SIM state is
        // READY. A locked or absent SIM gives none of these rows.
        if (simState == TelephonyManager.SIM_STATE_READY) {
            HashMap<String, Object> simOperatorMap = new HashMap<String, Object>();
            simOperatorMap.put("textLabel", "SIM Operator");
            stringValue = mTelephonyManager.getSimOperator();
            if (stringValue == null) {
                stringValue = "N/A";
            }
            simOperatorMap.put("detailTextLabel", stringValue);
            mPhoneInfoMaps.add(simOperatorMap);

            HashMap<String, Object> simOperatorNameMap = new HashMap<String, Object>();
            simOperatorNameMap.put("textLabel", "SIM Operator Name");
            stringValue = mTelephonyManager.getSimOperatorName();
            if (stringValue == null) {
                stringValue = "N/A";
            }
            simOperatorNameMap.put("detailTextLabel", stringValue);
            mPhoneInfoMaps.add(simOperatorNameMap);

            HashMap<String, Object> simSerialNumberMap = new HashMap<String, Object>();
            simSerialNumberMap.put("textLabel", "SIM Serial Number");
            stringValue = mTelephonyManager.getSimSerialNumber();
            if (stringValue == null) {
                stringValue = "N/A";
            }
            simSerialNumberMap.put("detailTextLabel", stringValue);
            mPhoneInfoMaps.add(simSerialNumberMap);
        }

        HashMap<String, Object> subscriberIdMap = new HashMap<String, Object>();
        // Labelled IMSI only on GSM phones. Every other phone type keeps the generic label.
        label = "Subscriber ID";
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            label = "IMSI";
        }
        subscriberIdMap.put("textLabel", label);
        stringValue = mTelephonyManager.getSubscriberId();
        if (stringValue == null) {
            stringValue = "N/A";
        }
        subscriberIdMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(subscriberIdMap);

        // The roaming row is added only for GSM phones.
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
        HashMap<String, Object> isNetworkRoamingMap = new HashMap<String, Object>();
        isNetworkRoamingMap.put("textLabel", "Roaming");
        stringValue = mTelephonyManager.isNetworkRoaming() ? "true" : "false";
        if (stringValue == null) {
            stringValue = "N/A";
        }
        isNetworkRoamingMap.put("detailTextLabel", stringValue);
        mPhoneInfoMaps.add(isNetworkRoamingMap);
        }

        return;
    }
    
    /**
     * Maps TelephonyManager network-type constants to display names. Any value not listed,
     * including NETWORK_TYPE_UNKNOWN, becomes "Unknown". The result is never null.
     */
    public static String stringForNetworkType(int networkType) {
        String result = null;
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            result = "1xRTT";
            break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
            result = "CDMA";
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            result = "EDGE";
            break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            result = "eHRPD";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            result = "EVDO revision 0";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            result = "EVDO revision A";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            result = "EVDO revision B";
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            result = "GPRS";
            break;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            result = "HSDPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            result = "HSPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            result = "HSPA+";
            break;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            result = "HSUPA";
            break;
        case TelephonyManager.NETWORK_TYPE_IDEN:
            result = "iDen";
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
            result = "LTE";
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            result = "UMTS";
            break;
        default:
            result = "Unknown";
            break;
        }
        return result;
    }
    /**
     * Maps phone-type constants to display names. Any value not listed becomes "Unknown".
     */
    public static String stringForPhoneType(int phoneType) {
        String result = null;
        switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_CDMA:
            result = "CDMA";
            break;
        case TelephonyManager.PHONE_TYPE_GSM:
            result = "GSM";
            break;
        case TelephonyManager.PHONE_TYPE_NONE:
            result = "No phone radio";
            break;
        case TelephonyManager.PHONE_TYPE_SIP:
            result = "SIP";
            break;
        default:
            result = "Unknown";
            break;
        }
        return result;
    }
    /**
     * Maps SIM-state constants to display text. SIM_STATE_UNKNOWN and any value not listed become
     * "Unknown".
     */
    private static String stringForSimState(int simState) {
        String result = null;
        switch (simState) {
        case TelephonyManager.SIM_STATE_READY:
            result = "Ready";
            break;
        case TelephonyManager.SIM_STATE_ABSENT:
            result = "No SIM card is available on device";
            break;
        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            result = "Locked: requires SIM PUK to unlock";
            break;
        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            result = "Locked: requires SIM PIN to unlock";
            break;
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            result = "Locked: requires a network PIN to unlock";
            break;
        default:
            result = "Unknown";
            break;
        }
        return result;
    }

    private static boolean mUpdatesEnabled = true;

    /**
     * Needs init() to have run first, because mLocationHelper is null until then.
     */
    public static void setUpdatesEnabled(boolean updatesEnabled) {
        mUpdatesEnabled = updatesEnabled;
        mLocationHelper.setUpdatesEnabled(updatesEnabled);
    }
    
    public static int mBatteryLevel = 0;
    /**
     * EXTRA_LEVEL is the raw level, read against the EXTRA_SCALE extra. It is kept as is, not
     * turned into a percentage. If the extra is missing, 0 is stored.
     */
    private static BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mBatteryLevel = level;
            Log.d(TAG, "Receiverd Intent.ACTION_BATTERY_CHANGED - battery level: "+mBatteryLevel);
        }
    };

    /**
     * Registers or unregisters the battery receiver. ACTION_BATTERY_CHANGED is sticky, so
     * registering delivers the current level at once. Unregistering a receiver that is not
     * registered throws IllegalArgumentException. Each unregister must therefore follow a register
     * on the same Context.
     */
    public static void updateBatteryLevel(Context context, boolean registered) {
        if (registered) {
            context.registerReceiver(
                    mBatteryInfoReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            Log.d(TAG, "Registered Intent.ACTION_BATTERY_CHANGED receiver >>>>");
        } else {
            context.unregisterReceiver(mBatteryInfoReceiver);
            Log.d(TAG, "Unregistered Intent.ACTION_BATTERY_CHANGED receiver <<<<");
        }
    }

    private static Location mLocation = null;
    /**
     * May return null when no fix is cached yet. A later fix arrives through
     * mLocationResultHandler, which refreshes the rows and broadcasts UPDATE_INTENT.
     */
    public static Location getLocation() {
        Location location = mLocationHelper.getLocation(mLocationResultHandler, false);
        setLocation(location);
        return location;
    }
    public static Location getLocation(boolean usingGps) {
        Location location = mLocationHelper.getLocation(mLocationResultHandler, usingGps);
        setLocation(location);
        return location;
    }

    /**
     * Same as the other overloads, but the caller's handler gets the later fix. DeviceManager's
     * own handler is not called, so no UPDATE_INTENT is broadcast for that fix.
     */
    public static Location getLocation(MyLocation.LocationResultHandler locationResultHandler, boolean usingGps) {
        Location location = mLocationHelper.getLocation(locationResultHandler, usingGps);
        setLocation(location);
        return location;
    }

    /**
     * A null location clears mLocation but leaves mLocationMaps holding the rows from the last
     * fix.
     */
    public static void setLocation(Location location) {
        mLocation = location;
        if (mLocation != null) {
            mLocationMaps.clear();

            HashMap<String, Object> timeMap = new HashMap<String, Object>();
            timeMap.put("textLabel", "Last Fix");
            
            String value = stringForTime(mLocation.getTime());
            timeMap.put("detailTextLabel", value);
            mLocationMaps.add(timeMap);

            HashMap<String, Object> sourceMap = new HashMap<String, Object>();
            sourceMap.put("textLabel", "Source");
            value = mLocation.getProvider();
            sourceMap.put("detailTextLabel", value);
            mLocationMaps.add(sourceMap);

            HashMap<String, Object> latitudeMap = new HashMap<String, Object>();
            latitudeMap.put("textLabel", "Latitude");
            // FORMAT_DEGREES gives decimal degrees as text, for example 12.5 becomes "12.5", not
            // degrees-minutes-seconds.
            value = Location.convert(mLocation.getLatitude(), Location.FORMAT_DEGREES);
            latitudeMap.put("detailTextLabel", value);
            mLocationMaps.add(latitudeMap);

            HashMap<String, Object> longitudeMap = new HashMap<String, Object>();
            longitudeMap.put("textLabel", "Longitude");
            value = Location.convert(mLocation.getLongitude(), Location.FORMAT_DEGREES);
            longitudeMap.put("detailTextLabel", value);
            mLocationMaps.add(longitudeMap);
        }
    }
    
    public static ArrayList<HashMap<String, Object>> mLocationMaps = new ArrayList<HashMap<String, Object>>();
    
    /**
     * Runs when MyLocation delivers a fix. It refreshes the location rows first, and only then
     * broadcasts UPDATE_INTENT. Receivers therefore read the new rows.
     */
    public static MyLocation.LocationResultHandler mLocationResultHandler = new MyLocation.LocationResultHandler() {
        @Override
        public void gotLocation(Location location) {
            Log.d(TAG, "mLocationResultHandler.gotLocation() >>>");
            setLocation(location);

            // Broadcast an update.
            Intent intent = new Intent(UPDATE_INTENT);
            mContext.sendBroadcast(intent);
            return;
        }
        
    };
    
    public static ArrayList<HashMap<String, Object>> mStorageInfoMaps
        = new ArrayList<HashMap<String, Object>>();
    
    /**
     * Reports the data partition as "Internal" and the external storage directory as "USB". Free
     * space counts only the blocks open to apps.
     */
    public static void getStorageInfo() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // restat re-reads the file system, so the figures are current at the time of the call.
        stat.restat(Environment.getDataDirectory().getPath());

        long availableBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        // Block counts are widened to long before multiplying, so sizes past 2 GB stay correct.
        long bytesAvailable = availableBlocks * blockSize; 
        int mbAvailable = (int) (bytesAvailable / (1024 * 1024));
        float gbAvailable = (float) bytesAvailable / (1024 * 1024 * 1024);
        
        long blockCount = stat.getBlockCount();
        long bytesTotal = blockSize * blockCount;
        int mbTotal = (int) (bytesTotal / (1024 * 1024));
        float gbTotal = (float) bytesTotal / (1024 * 1024 * 1024);

        StatFs stat2 = new StatFs(Environment.getExternalStorageDirectory().getPath());
        stat2.restat(Environment.getExternalStorageDirectory().getPath());

        long availableBlocks2 = stat2.getAvailableBlocks();
        long blockSize2 = stat2.getBlockSize();
        long bytesAvailable2 = blockSize2 * availableBlocks2; 
        int mbAvailable2 = (int) (bytesAvailable2 / (1024 * 1024));
        float gbAvailable2 = (float) bytesAvailable2 / (1024 * 1024 * 1024);

        long blockCount2 = stat2.getBlockCount();
        long bytesTotal2 = blockSize2 * blockCount2;
        int mbTotal2 = (int) (bytesTotal2 / (1024 * 1024));
        float gbTotal2 = (float) bytesTotal2 / (1024 * 1024 * 1024);

        mStorageInfoMaps.clear();
        
        HashMap<String, Object> internalTotalMap = new HashMap<String, Object>();
        internalTotalMap.put("textLabel", "Internal Total");
        String value = "";
        // The unit for both internal rows is chosen from the available space. If less than 1 GB is
        // free, both Total and Available are shown in whole MB. Otherwise both are shown in GB
        // with two decimals.
        if (gbAvailable < 1.) {
            value = String.format("%dMB", mbTotal);
        } else {
            value = String.format("%.2fGB", gbTotal);
        }
        internalTotalMap.put("detailTextLabel", value);
        mStorageInfoMaps.add(internalTotalMap);

        HashMap<String, Object> internalAvailMap = new HashMap<String, Object>();
        internalAvailMap.put("textLabel", "Internal Available");
        value = "";
        if (gbAvailable < 1.) {
            value = String.format("%dMB", mbAvailable);
        } else {
            value = String.format("%.2fGB", gbAvailable);
        }
        internalAvailMap.put("detailTextLabel", value);
        mStorageInfoMaps.add(internalAvailMap);

        HashMap<String, Object> usbTotalMap = new HashMap<String, Object>();
        usbTotalMap.put("textLabel", "USB Total");
        value = "";
        // The USB rows follow the same rule, using the external available space.
        if (gbAvailable2 < 1.) {
            value = String.format("%dMB", mbTotal2);
        } else {
            value = String.format("%.2fGB", gbTotal2);
        }
        usbTotalMap.put("detailTextLabel", value);
        mStorageInfoMaps.add(usbTotalMap);

        HashMap<String, Object> usbAvailMap = new HashMap<String, Object>();
        usbAvailMap.put("textLabel", "USB Available");
        value = "";
        if (gbAvailable2 < 1.) {
            value = String.format("%dMB", mbAvailable2);
        } else {
            value = String.format("%.2fGB", gbAvailable2);
        }
        usbAvailMap.put("detailTextLabel", value);
        mStorageInfoMaps.add(usbAvailMap);
    }
    
    private static List<ResolveInfo> mInstalledApps = null;
    public static ArrayList<HashMap<String, Object>> mInstalledAppsMaps
        = new ArrayList<HashMap<String, Object>>();

    /**
     * Lists only activities that show in the launcher. An app with several launcher activities
     * appears once for each of them.
     */
    public static void listInstalledApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mInstalledApps = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
        
        mInstalledAppsMaps.clear();
        for (ResolveInfo info: mInstalledApps) {
            ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;
            String title = info.activityInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
            // FLAG_SYSTEM is the lowest bit, with value 1. So the masked value is 1 exactly when
            // the flag is set.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                title = title + " - SYSTEM";
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textLabel", title);
            String fullDescription = info.activityInfo.applicationInfo.toString();
            // Takes the text between the first space and the last '}' of
            // ApplicationInfo.toString(). For example, "ApplicationInfo{41a2f0 com.example.app}"
            // gives "com.example.app".
            int startIndexPosition = fullDescription.indexOf(' ');
            int endIndexPosition = fullDescription.lastIndexOf('}');
            String packageNameString = fullDescription.substring(startIndexPosition + 1, endIndexPosition);
            map.put("detailTextLabel", packageNameString);
            mInstalledAppsMaps.add(map);
        }
        MapAscendingComparator comparator = new MapAscendingComparator();
        // Sorted by title, ignoring case. See MapAscendingComparator.
        Collections.sort(mInstalledAppsMaps, comparator);
    }

    private static List<PackageInfo> mInstalledPackages = null;
    public static ArrayList<HashMap<String, Object>> mInstalledPackagesMaps
        = new ArrayList<HashMap<String, Object>>();
    
    /**
     * Rebuilds mInstalledPackagesMaps from MdmAgent's package list. Besides the display rows, each
     * map has "packageName", "enabled" and, when one is derived, "publisherName". Other code can
     * act on the row through these entries.
     */
    public static void getInstalledPackages() {
        mInstalledPackages = MdmAgent.getInstalledPackages();
        mInstalledPackagesMaps.clear();
        for (PackageInfo info: mInstalledPackages) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            String title = info.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                title = title + " [SYSTEM]";
            }
            map.put("textLabel", title);
            // File.length() returns 0 when the APK path cannot be read, so the Size line then
            // shows 0.
            File apkFile = new File(info.applicationInfo.publicSourceDir);
            // Get the name of the APK file alone (without the path)
            String apkNameString = new String();
            // Keeps only the last path part. For example, "/data/app/com.example.app-1.apk" gives
            // "com.example.app-1.apk".
            String[] components = info.applicationInfo.publicSourceDir.split("/");
            apkNameString = components[components.length - 1];
            String packageNameString = info.packageName;
            packageNameString += ("\n"
                    +apkNameString
                    + "\nVersion Name: "+info.versionName
                    + "\nVersion Code: "+info.versionCode
                    + "\nSize: "+apkFile.length()
                    + "\n"+(info.applicationInfo.enabled ? "Enabled": "Disabled")
                    );
            map.put("packageName", info.packageName);
            map.put("enabled", info.applicationInfo.enabled);
            String publisherName = getPublisherName(info.packageName);
            if (!publisherName.isEmpty()) {
                map.put("publisherName", publisherName);
                packageNameString += ("\nPublisher: "+publisherName);
            }
            map.put("detailTextLabel", packageNameString);
            mInstalledPackagesMaps.add(map);
        }
        MapAscendingComparator comparator = new MapAscendingComparator();
        Collections.sort(mInstalledPackagesMaps, comparator);
    }

    /**
     * Runs getPublisherNames() off the main thread.
     */
    private static class GetPublisherNamesTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected Void doInBackground(Void... params) {
            getPublisherNames();
            return null;
        }
        
    }
    /**
     * Goes over the current package rows and appends a "Publisher" line to the detail text of each
     * row with a non-empty publisher. Each call appends again, with no check for an existing line.
     */
    public static void getPublisherNames() {
        for (int i = 0; i < mInstalledPackagesMaps.size(); ++i) {
            HashMap<String, Object> map = mInstalledPackagesMaps.get(i);
            String publisherName = getPublisherName((String) map.get("packageName"));
            if (!publisherName.isEmpty()) {
                map.put("publisherName", publisherName);
                String packageNameString = (String) map.get("detailTextLabel");
                packageNameString += ("\nPublisher: "+publisherName);
                map.put("detailTextLabel", packageNameString);
                mInstalledPackagesMaps.set(i, map);
            }
        }
    }
    /**
     * Takes the publisher from the package name. It uses the second dot-separated part, or the
     * only part when there is no dot, and capitalizes the first letter when the part is longer
     * than one character. For example, "com.example.app" gives "Example", "app" gives "App", and
     * "x.y" gives "y". An empty name gives "". A null name throws NullPointerException.
     */
    public static String getPublisherName(String packageName) {
        String publisherName = "";
        if (publisherName.isEmpty()) {
            String[] components = packageName.split("\\.");
            if (components.length > 1) {
                publisherName = components[1];
            } else if (components.length > 0) {
                publisherName = components[0];
            }
            if (!publisherName.isEmpty() && publisherName.length() > 1 ) {
                publisherName = publisherName.substring(0,1).toUpperCase() + publisherName.substring(1);
            }
        }
        return publisherName;
    }
    /**
     * Anything already DISABLED goes back to DEFAULT, which is the state in the manifest. Every
     * other state, including DEFAULT, ENABLED and DISABLED_USER, becomes DISABLED. Passing flags 0
     * instead of DONT_KILL_APP means the system stops the app's process when the setting changes.
     */
    public static void toggleApplicationEnabledSetting(String packageName) {
        int componentEnabledState = mContext.getPackageManager().getApplicationEnabledSetting(packageName);
        if (componentEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            mContext.getPackageManager().setApplicationEnabledSetting(
                    packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    0
                    );
        } else {
            mContext.getPackageManager().setApplicationEnabledSetting(
                    packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    0
                    );
        }
    }

    /**
     * Writes the column names and every SMS row, newest first, to the warning log. Nothing is
     * returned. An SQLiteException is logged, and whatever was gathered before it is still written
     * out.
     */
    public static void listSms(Context context) {

        String[] projection = new String[] { "_id", "address"};
        StringBuilder stringBuilder = new StringBuilder();
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://sms/");
            cursor = context.getContentResolver().query(uri, null, null, null,  "date desc");
            StringBuilder columnsStringBuilder = new StringBuilder();
            String[] columns = cursor.getColumnNames();
            columnsStringBuilder.append("[ ");
            for (int j = 0; j < columns.length; j++) {
                columnsStringBuilder.append(columns[j]+", ");
            }
            columnsStringBuilder.append(" ]\n\n");
            Log.w(TAG, "SMS sent columns: \n" + columnsStringBuilder.toString());
            if (cursor.moveToFirst()) {
                int address_columnIndex = cursor.getColumnIndex("address");
                int person_columnIndex = cursor.getColumnIndex("person");
                int date_columnIndex = cursor.getColumnIndex("date");
                int date_sent_columnIndex = cursor.getColumnIndex("date_sent");
                int protocol_columnIndex = cursor.getColumnIndex("protocol");
                int read_columnIndex = cursor.getColumnIndex("Read");
                int status_columnIndex = cursor.getColumnIndex("status");
                int type_columnIndex = cursor.getColumnIndex("type");
                int reply_path_present_columnIndex = cursor.getColumnIndex("reply_path_present");
                int service_center_columnIndex = cursor.getColumnIndex("service_center");
                int locked_columnIndex = cursor.getColumnIndex("locked");
                int error_code_columnIndex = cursor.getColumnIndex("error_code");
                int seen_columnIndex = cursor.getColumnIndex("seen");
                int subject_columnIndex = cursor.getColumnIndex("subject");
                int body_columnIndex = cursor.getColumnIndex("body");
                do {
                    String addressString = cursor.getString(address_columnIndex);
                    int personInt = cursor.getInt(person_columnIndex);
                    long dateInt = cursor.getLong(date_columnIndex);
                    long dateSentInt = cursor.getLong(date_sent_columnIndex);
                    String protocolString = cursor.getString(protocol_columnIndex);
                    int readInt = cursor.getInt(read_columnIndex);
                    int statusInt = cursor.getInt(status_columnIndex);
                    int typeInt = cursor.getInt(type_columnIndex);
                    String reply_path_present_String = cursor.getString(reply_path_present_columnIndex);
                    String service_center_String = cursor.getString(service_center_columnIndex);
                    int locked_int = cursor.getInt(locked_columnIndex);
                    int error_code_int = cursor.getInt(error_code_columnIndex);
                    int seen_int = cursor.getInt(seen_columnIndex);
                    String subject_String = cursor.getString(subject_columnIndex);
                    String body_String = cursor.getString(body_columnIndex);

                    stringBuilder.append("[ ");
                    stringBuilder.append(addressString+", ");
                    stringBuilder.append(personInt+", ");
                    stringBuilder.append(dateInt+", ");
                    stringBuilder.append(dateSentInt+", ");
                    stringBuilder.append(protocolString+", ");
                    stringBuilder.append(readInt+", ");
                    stringBuilder.append(statusInt+", ");
                    stringBuilder.append(typeInt+", ");
                    stringBuilder.append(reply_path_present_String+", ");
                    stringBuilder.append(service_center_String+", ");
                    stringBuilder.append(locked_int+", ");
                    stringBuilder.append(error_code_int+", ");
                    stringBuilder.append(seen_int+", ");
                    stringBuilder.append(subject_String+", ");
                    stringBuilder.append(body_String);
                    stringBuilder.append(" ]\n\n");
                } while (cursor.moveToNext());
            } else {
                stringBuilder.append("no result!");
            }
        } catch (SQLiteException ex) {
            Log.w("SQLiteException", ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.w(TAG, stringBuilder.toString());
    }
    
    /**
     * Writes the phone-number rows to the warning log in ascending contact id order. Nothing is
     * returned.
     */
    public static void listContacts(Context context) {
        String[] contactsProjection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        Cursor pCur = null;
        try {
            pCur = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    null, 
                    null, 
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ASC"
                    );

            StringBuilder columnsStringBuilder = new StringBuilder();
            String[] columns = pCur.getColumnNames();
            columnsStringBuilder.append("[ ");
            for (int j = 0; j < columns.length; j++) {
                columnsStringBuilder.append(columns[j]+", ");
            }
            columnsStringBuilder.append(" ]\n\n");
            Log.w(TAG, "Contact columns: \n" + columnsStringBuilder.toString());

            if (pCur.moveToFirst()) {
                do {
                    final int contactIdIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    final int phoneNumberIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    final int displayNameIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    do {
                        long contactId = pCur.getLong(contactIdIndex);
                        String phoneNumber = pCur.getString(phoneNumberIndex);
                        String displayName = pCur.getString(displayNameIndex);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("[ ");
                        stringBuilder.append(contactId+", ");
                        stringBuilder.append(phoneNumber+", ");
                        stringBuilder.append(displayName);
                        stringBuilder.append(" ]\n\n");
                        Log.w(TAG, stringBuilder.toString());
                    } while (pCur.moveToNext());
                } while (pCur.moveToNext());
            } else {
                Log.w(TAG, "No contacts found");
            }
        } catch (SQLiteException ex) {
            Log.w("SQLiteException", ex.getMessage());
        } finally {
            if (pCur != null && !pCur.isClosed()) {
                pCur.close();
            }
        }
        return;
    }
    /**
     * Returns the display name of the first contact whose number matches. It returns null when
     * nothing matches or when the query throws SQLiteException.
     */
    public static String getContactNameFromNumber(Context context, String number) {
        // define the columns I want the query to return
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };

        // encode the phone number and build the filter URI
        Uri contactUri = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(number));

        // query time
        Cursor cursor = null;
        String name = null;
        try {
            cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                name = cursor.getString(columnIndex);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (SQLiteException ex) {
            Log.w("SQLiteException", ex.getMessage());
        }
        return name;
    }

    public static ArrayList<HashMap<String, Object>> mCertificateMaps
        = new ArrayList<HashMap<String, Object>>();
    /**
     * Reads the system CA bundle in the BKS format used by older Android releases.
     */
    private static final String CERTIFICATE_FILENAME = "/system/etc/security/cacerts.bks";
    @SuppressLint({ "NewApi", "InlinedApi" })
    private static void getSystemCertificates() {
        mCertificateMaps.clear();
        File certificateFile = new File(CERTIFICATE_FILENAME);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(certificateFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return;
        }
        
        KeyStore localTrustStore = null;
        try {
            localTrustStore = KeyStore.getInstance("BKS");
            // A null password loads the store without checking its integrity.
            localTrustStore.load(fis, null);
            Enumeration<String> enumeration = localTrustStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();
                Certificate certificate = localTrustStore.getCertificate(alias);
                HashMap<String, Object> map = new HashMap<String, Object>();
                String textLabel = alias+" (" + certificate.getType()+")";
                map.put("textLabel", textLabel);
                final String description = certificate.toString();
                // The row shows the common name taken from the certificate's toString() text. The
                // "description" entry keeps that text up to the key modulus.
                String detailTextLabel = commonNameFromDescription(description);
                map.put("detailTextLabel", detailTextLabel);
                map.put("description", shortDescription(description));
                mCertificateMaps.add(map);
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        } catch (CertificateException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            fis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return;
    }

    /**
     * Rebuilds mCertificateMaps from AndroidCAStore. Only aliases starting with "user:" are kept.
     * That prefix marks certificates the user installed, while system ones start with "system:".
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    private static void getCertificates14() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        mCertificateMaps.clear();
        KeyStore androidStore = KeyStore.getInstance("AndroidCAStore");
        androidStore.load(null, null);
        Enumeration<String> e = androidStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            if (alias == null) {
                continue;
            }
            if (!alias.startsWith("user:")) {
                continue;
            }
            X509Certificate cert = (X509Certificate) androidStore.getCertificate(alias);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textLabel", alias+" (" + cert.getType() + ")");
            final String subjectDN = cert.getSubjectDN().getName();
            final String commonName = commonNameFromSubjectDN(subjectDN);
            // Certificates with no usable common name are left out of the list.
            if (commonName == null) {
                continue;
            }
            map.put("detailTextLabel", commonName);

            mCertificateMaps.add(map);
            Log.d(TAG, "getCertificates14(): Subject DN: "+cert.getSubjectDN().getName()
                    + " Issuer DN: " + cert.getIssuerDN().getName());
        }
        return;
    }
    
    /**
     * Returns the text after the last "CN=" up to the next comma, with trailing spaces removed.
     * For example, "O=Acme, CN=Root CA" gives "Root CA". It returns null when nothing follows that
     * "CN=".
     */
    private static String commonNameFromSubjectDN(final String subjectDN) {
        String commonName = null;
        final int cnStart = subjectDN.lastIndexOf("CN=") + 3;
        if (cnStart < subjectDN.length()) {
            int cnEnd = subjectDN.indexOf(",", cnStart);
            if (cnEnd == -1) {
                cnEnd = subjectDN.length();
            }
            commonName = subjectDN.substring(cnStart, cnEnd).replaceAll("\\s+$", "");
        }
        return commonName;
    }
    
    /**
     * Takes the common name from the certificate's toString() text. 11 is the length of
     * "SubjectDN:" plus the one character after it. If no "CN=" comes after that label, the text
     * starts right after the label. The result ends just before "Public Key", with trailing spaces
     * removed.
     */
    private static String commonNameFromDescription(final String description) {
        int dnStart = description.lastIndexOf("SubjectDN:") + 11;
        int cnStart = description.lastIndexOf("CN=") + 3;
        if (cnStart <= dnStart) {
            cnStart = dnStart;
        }
        int cnEnd = description.indexOf("Public Key");
        String commonName = description.substring(cnStart, cnEnd).replaceAll("\\s+$", "");
        return commonName;
    }

    /**
     * Keeps the certificate text up to "modulus:", with trailing spaces removed.
     */
    private static String shortDescription(final String description) {
        int end = description.indexOf("modulus:");
        String shortDescription = description.substring(0, end).replaceAll("\\s+$", "");
        return shortDescription;
    }
    
    private static WifiInfo mWifiInfo = null;
    public static ArrayList<HashMap<String, Object>> mWifiInfoMaps
        = new ArrayList<HashMap<String, Object>>();
    
    /**
     * Rebuilds the Wi-Fi rows from the current connection. WifiManager is fetched again here
     * rather than taken from init().
     */
    public static void getConnectionInfo() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
        mWifiInfoMaps.clear();
        if (mWifiInfo != null) {
            HashMap<String, Object> bssidMap = new HashMap<String, Object>();
            bssidMap.put("textLabel", "BSSID");
            bssidMap.put("detailTextLabel", mWifiInfo.getBSSID());
            mWifiInfoMaps.add(bssidMap);
            HashMap<String, Object> ssidMap = new HashMap<String, Object>();
            ssidMap.put("textLabel", "SSID");
            // A hidden network shows "Hidden" instead of its SSID.
            if (mWifiInfo.getHiddenSSID()) {
                ssidMap.put("detailTextLabel", "Hidden");
            } else {
                ssidMap.put("detailTextLabel", mWifiInfo.getSSID());
            }
            mWifiInfoMaps.add(ssidMap);
            HashMap<String, Object> networkIdMap = new HashMap<String, Object>();
            networkIdMap.put("textLabel", "Network ID");
            networkIdMap.put("detailTextLabel", Integer.toString(mWifiInfo.getNetworkId()));
            mWifiInfoMaps.add(networkIdMap);
            HashMap<String, Object> ipMap = new HashMap<String, Object>();
            ipMap.put("textLabel", "IP Address");
            ipMap.put("detailTextLabel", Formatter.formatIpAddress(mWifiInfo.getIpAddress()));
            mWifiInfoMaps.add(ipMap);
            HashMap<String, Object> linkSpeedMap = new HashMap<String, Object>();
            linkSpeedMap.put("textLabel", "Link Speed");
            linkSpeedMap.put("detailTextLabel", String.valueOf(mWifiInfo.getLinkSpeed()) + "Mbps");
            mWifiInfoMaps.add(linkSpeedMap);
            HashMap<String, Object> macMap = new HashMap<String, Object>();
            macMap.put("textLabel", "MAC Address");
            macMap.put("detailTextLabel", mWifiInfo.getMacAddress());
            mWifiInfoMaps.add(macMap);
            HashMap<String, Object> rssiMap = new HashMap<String, Object>();
            rssiMap.put("textLabel", "RSSI");
            rssiMap.put("detailTextLabel", String.valueOf(mWifiInfo.getRssi()) + "dBm");
            mWifiInfoMaps.add(rssiMap);
            SupplicantState supplicantState = mWifiInfo.getSupplicantState();
            // The State row is added only for a valid supplicant state.
            if (SupplicantState.isValidState(supplicantState)) {
                NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supplicantState);
                HashMap<String, Object> stateMap = new HashMap<String, Object>();
                stateMap.put("textLabel", "State");
                stateMap.put("detailTextLabel", detailedState.toString());
                mWifiInfoMaps.add(stateMap);
            }
        }
    }

    private static List<ScanResult> mScanResults = null;
    public static ArrayList<HashMap<String, Object>> mScanResultsMaps
        = new ArrayList<HashMap<String, Object>>();

    /**
     * Clears the old rows before asking for a new scan. The scan result is not ready when this
     * returns, so getScanResults() must be called later to fill the rows again.
     */
    public static boolean startScan() {
        mScanResultsMaps.clear();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.startScan();
    }

    /**
     * Builds one row per access point from the most recent scan. Each row has a list of detail
     * rows under "detailMaps". The top row shows the SSID without quotes, while the SSID detail
     * row shows it exactly as reported.
     */
    public static void getScanResults() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mScanResults = mWifiManager.getScanResults();
        mScanResultsMaps.clear();
        for (ScanResult scanResult: mScanResults) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textLabel", stripLeadingAndTrailingQuotes(scanResult.SSID));
            map.put("detailTextLabel", scanResult.capabilities);
            map.put("accessoryView", R.drawable.ic_status_none);
            ArrayList<HashMap<String, Object>> detailMaps
                = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map1 = new HashMap<String, Object>();
            map1.put("textLabel", "SSID");
            map1.put("detailTextLabel", scanResult.SSID);
            detailMaps.add(map1);
            HashMap<String, Object> map2 = new HashMap<String, Object>();
            map2.put("textLabel", "BSSID");
            map2.put("detailTextLabel", scanResult.BSSID);
            detailMaps.add(map2);
            HashMap<String, Object> map3 = new HashMap<String, Object>();
            map3.put("textLabel", "Capabilities");
            map3.put("detailTextLabel", scanResult.capabilities);
            detailMaps.add(map3);
            HashMap<String, Object> map4 = new HashMap<String, Object>();
            map4.put("textLabel", "Frequency");
            map4.put("detailTextLabel", String.valueOf(scanResult.frequency) + "MHz");
            detailMaps.add(map4);
            HashMap<String, Object> map5 = new HashMap<String, Object>();
            map5.put("textLabel", "Signal Level");
            map5.put("detailTextLabel", String.valueOf(scanResult.level) + "dBm");
            detailMaps.add(map5);
            map.put("detailMaps", detailMaps);
            mScanResultsMaps.add(map);
        }
    }

    private static List<WifiConfiguration> mConfiguredNetworks = null;
    public static ArrayList<HashMap<String, Object>> mConfiguredNetworksMaps
        = new ArrayList<HashMap<String, Object>>();

    /**
     * Builds one row per saved network, each with a list of detail rows under "detailMaps".
     * Configured SSIDs are stored quoted, so the quotes are removed before display.
     */
    public static void getConfiguredNetworks() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConfiguredNetworks = mWifiManager.getConfiguredNetworks();
        mConfiguredNetworksMaps.clear();
        for (WifiConfiguration wifiConfiguration: mConfiguredNetworks) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textLabel", stripLeadingAndTrailingQuotes(wifiConfiguration.SSID));
            map.put("detailTextLabel", allowedKeyManagementDescription(wifiConfiguration));
            map.put("accessoryView", R.drawable.ic_status_none);
            ArrayList<HashMap<String, Object>> detailMaps
                = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map1 = new HashMap<String, Object>();
            map1.put("textLabel", "SSID");
            map1.put("detailTextLabel", stripLeadingAndTrailingQuotes(wifiConfiguration.SSID));
            detailMaps.add(map1);
            HashMap<String, Object> map2 = new HashMap<String, Object>();
            map2.put("textLabel", "BSSID");
            // BSSID is null on configurations not tied to one access point. That case is shown as
            // an empty string, since stripLeadingAndTrailingQuotes would throw on null.
            map2.put("detailTextLabel", (wifiConfiguration.BSSID != null ? stripLeadingAndTrailingQuotes(wifiConfiguration.BSSID) : ""));
            detailMaps.add(map2);
            HashMap<String, Object> map3 = new HashMap<String, Object>();
            map3.put("textLabel", "Network ID");
            map3.put("detailTextLabel", Integer.toString(wifiConfiguration.networkId));
            detailMaps.add(map3);
            HashMap<String, Object> map4 = new HashMap<String, Object>();
            map4.put("textLabel", "Priority");
            map4.put("detailTextLabel", Integer.toString(wifiConfiguration.priority));
            detailMaps.add(map4);
            HashMap<String, Object> map5 = new HashMap<String, Object>();
            map5.put("textLabel", "Allowed Protocols");
            map5.put("detailTextLabel", allowedProtocolsDescription(wifiConfiguration));
            detailMaps.add(map5);
            HashMap<String, Object> map6 = new HashMap<String, Object>();
            map6.put("textLabel", "Key Management");
            map6.put("detailTextLabel", allowedKeyManagementDescription(wifiConfiguration));
            detailMaps.add(map6);
            HashMap<String, Object> map7 = new HashMap<String, Object>();
            map7.put("textLabel", "Auth Algorithms");
            map7.put("detailTextLabel", allowedAuthAlgorithmDescription(wifiConfiguration));
            detailMaps.add(map7);
            HashMap<String, Object> map8 = new HashMap<String, Object>();
            map8.put("textLabel", "Pairwise Cyphers");
            map8.put("detailTextLabel", allowedPairwiseCiphersDescription(wifiConfiguration));
            detailMaps.add(map8);
            HashMap<String, Object> map9 = new HashMap<String, Object>();
            map9.put("textLabel", "Group Cyphers");
            map9.put("detailTextLabel", allowedGroupCiphersDescription(wifiConfiguration));
            detailMaps.add(map9);
            map.put("detailMaps", detailMaps);
            mConfiguredNetworksMaps.add(map);
        }
    }
    
    /**
     * Each of these helpers lists the allowed bits in a fixed order, each name followed by a
     * space. No allowed bits gives "".
     */
    private static String allowedAuthAlgorithmDescription(WifiConfiguration wifiConfiguration) {
        StringBuffer descriptionStringBuffer = new StringBuffer();
        if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.LEAP)) {
            descriptionStringBuffer.append(WifiConfiguration.AuthAlgorithm.strings[WifiConfiguration.AuthAlgorithm.LEAP]+" ");
        }
        if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN)) {
            descriptionStringBuffer.append(WifiConfiguration.AuthAlgorithm.strings[WifiConfiguration.AuthAlgorithm.OPEN]+" ");
        }
        if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
            descriptionStringBuffer.append(WifiConfiguration.AuthAlgorithm.strings[WifiConfiguration.AuthAlgorithm.SHARED]+" ");
        }
        return descriptionStringBuffer.toString();
    }

    private static String allowedProtocolsDescription(WifiConfiguration wifiConfiguration) {
        StringBuffer descriptionStringBuffer = new StringBuffer();
        if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
            descriptionStringBuffer.append(WifiConfiguration.Protocol.strings[WifiConfiguration.Protocol.RSN]+" ");
        }
        if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
            descriptionStringBuffer.append(WifiConfiguration.Protocol.strings[WifiConfiguration.Protocol.WPA]+" ");
        }
        return descriptionStringBuffer.toString();
    }

    private static String allowedKeyManagementDescription(WifiConfiguration wifiConfiguration) {
        StringBuffer descriptionStringBuffer = new StringBuffer();
        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            descriptionStringBuffer.append(WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.IEEE8021X]+" ");
        }
        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            descriptionStringBuffer.append(WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.NONE]+" ");
        }
        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            descriptionStringBuffer.append(WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.WPA_EAP]+" ");
        }
        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            descriptionStringBuffer.append(WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.WPA_PSK]+" ");
        }
        return descriptionStringBuffer.toString();
    }

    private static String allowedPairwiseCiphersDescription(WifiConfiguration wifiConfiguration) {
        StringBuffer descriptionStringBuffer = new StringBuffer();
        if (wifiConfiguration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP)) {
            descriptionStringBuffer.append(WifiConfiguration.PairwiseCipher.strings[WifiConfiguration.PairwiseCipher.CCMP]+" ");
        }
        if (wifiConfiguration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.NONE)) {
            descriptionStringBuffer.append(WifiConfiguration.PairwiseCipher.strings[WifiConfiguration.PairwiseCipher.NONE]+" ");
        }
        if (wifiConfiguration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP)) {
            descriptionStringBuffer.append(WifiConfiguration.PairwiseCipher.strings[WifiConfiguration.PairwiseCipher.TKIP]+" ");
        }
        return descriptionStringBuffer.toString();
    }

    private static String allowedGroupCiphersDescription(WifiConfiguration wifiConfiguration) {
        StringBuffer descriptionStringBuffer = new StringBuffer();
        if (wifiConfiguration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)) {
            descriptionStringBuffer.append(WifiConfiguration.GroupCipher.strings[WifiConfiguration.GroupCipher.CCMP]+" ");
        }
        if (wifiConfiguration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104)) {
            descriptionStringBuffer.append(WifiConfiguration.GroupCipher.strings[WifiConfiguration.GroupCipher.WEP104]+" ");
        }
        if (wifiConfiguration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)) {
            descriptionStringBuffer.append(WifiConfiguration.GroupCipher.strings[WifiConfiguration.GroupCipher.WEP40]+" ");
        }
        if (wifiConfiguration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.TKIP)) {
            descriptionStringBuffer.append(WifiConfiguration.GroupCipher.strings[WifiConfiguration.GroupCipher.TKIP]+" ");
        }
        return descriptionStringBuffer.toString();
    }
    
    /**
     * Removes at most one quote from each end. For example, "\"home\"" gives "home", and a lone
     * "\"" gives "". A null argument throws NullPointerException.
     */
    public static String stripLeadingAndTrailingQuotes(String str) {
        String tmpStr = str;
        if (tmpStr.startsWith("\"")) {
            tmpStr = tmpStr.substring(1, tmpStr.length());
        }
        if (tmpStr.endsWith("\"")) {
            tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
        }
        return tmpStr;
    }

    /**
     * Use the capabilities to automatically determine which add call to use.
     *
     */
    public static int addNetwork(String ssid, String bssid, String password, String capabilities) {
        // WEP is checked before WPA, so a capabilities string that mentions both takes the WEP
        // path. "[WPA2-PSK-CCMP][ESS]" contains "WPA" and takes the WPA path. Capabilities with
        // neither, as on an open network, return -1 and add nothing.
        if (capabilities.contains("WEP")) {
            return addWepNetwork(ssid, bssid, password);
        } else if (capabilities.contains("WPA")) {
            return addWpaNetwork(ssid, bssid, password);
        }
        return -1;
    }

    /**
     * Creates a wep network and adds it to the configured networks.
     * 
     * @param ssid
     *            SSID of network
     * @param bssid
     *            MAC address of network, can be null
     * @param password
     *            Password for wep
     * @return netId or -1 for fail
     */
    public static int addWepNetwork(String ssid, String bssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // A quoted SSID is read as ASCII text, not as hex.
        wifiConfig.SSID = "\"" + ssid + "\"";
        if (bssid != null) {
            wifiConfig.BSSID = bssid;
        }
        wifiConfig.priority = 40;
        wifiConfig.hiddenSSID = false;
        // A quoted WEP key is read as an ASCII key. The network is saved enabled, with slot 0 as
        // the transmit key.
        wifiConfig.wepKeys[0] = "\"" + password + "\"";
        wifiConfig.wepTxKeyIndex = 0;
        
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedKeyManagement.set(KeyMgmt.NONE);

        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedProtocols.set(Protocol.RSN);
        wifiConfig.allowedProtocols.set(Protocol.WPA);

        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
        wifiConfig.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);

        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);

        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedGroupCiphers.set(GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(GroupCipher.WEP40);

        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        return addAndSaveNetwork(wifiConfig);
    }

    /**
     * Adds a configured network. Wi-Fi is switched on even when adding the network then fails.
     * The configuration is saved only when addNetwork returns a real id.
     * 
     * @return netId or -1 for fail
     */
    private static int addAndSaveNetwork(WifiConfiguration wifiConfig) {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiManager.setWifiEnabled(true);

        int netId = mWifiManager.addNetwork(wifiConfig);

        if (netId != -1) {
            mWifiManager.saveConfiguration();
        }
        return netId;
    }

    /**
     * Creates WPA network and adds it to configured networks.
     * 
     * @param ssid
     *            SSID of network
     * @param bssid
     *            MAC address, can be null
     * @param password
     *            Password for network
     * @return netId or -1 for fail
     */
    public static int addWpaNetwork(String ssid, String bssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        if (bssid != null) {
            wifiConfig.BSSID = bssid;
        }
        wifiConfig.priority = 40;
        wifiConfig.hiddenSSID = false;
        // A quoted pre-shared key is read as a passphrase, not as a 64-digit hex key.
        wifiConfig.preSharedKey = "\"" + password + "\"";

        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);

        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedProtocols.set(Protocol.RSN);
        wifiConfig.allowedProtocols.set(Protocol.WPA);

        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);

        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedGroupCiphers.set(GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(GroupCipher.WEP104);

        // Saved as disabled, so adding it does not connect to it.
        wifiConfig.status = WifiConfiguration.Status.DISABLED;

        return addAndSaveNetwork(wifiConfig);
    }
    
    /**
     * Creates an open network, with no key, and adds it to configured networks.
     * 
     * @param ssid
     *            SSID of network
     * @return netId or -1 for fail
     */
    public static int addOpenNetwork(String ssid) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.priority = 40;
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedKeyManagement.set(KeyMgmt.NONE);
        wifiConfig.status = WifiConfiguration.Status.DISABLED;

        return addAndSaveNetwork(wifiConfig);
    }
    
    /**
     * Creates an EAP network and adds it to configured networks. 
     * More configuration will be needed with certificate handling.
     * 
     * @param ssid
     *            SSID of network
     * @param username
     *            Username for the server
     * @param password
     *            Password for the server
     * @return netId or -1 for fail
     */
    public static int addEapNetwork(String ssid, String username,
            String password, String encryption, int type, int phase2type) {
        // Uses WifiEnterpriseConfig. type and phase2type must be its Eap and Phase2 constants. The
        // network is saved but not enabled.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        WifiEnterpriseConfig eap = new WifiEnterpriseConfig();
        eap.setIdentity(username);
        eap.setPassword(password);
        eap.setEapMethod(type);
        eap.setPhase2Method(phase2type);
        
        wifiConfig.enterpriseConfig = eap;

        return addAndSaveNetwork(wifiConfig);
    }

    /**
     * Sets the enterprise fields through the WifiConfiguration$EnterpriseField type, found by
     * reflection. Each index selects from the arrays below. EAP uses 0 to 2 and phase 2 uses 0 to
     * 4, where 0 means none. The CA and client certificate accept only 0. Any failure in the
     * reflection step, such as an index out of range or the type missing from the platform, is
     * caught and printed, and no network is added: -1 is returned.
     */
    public static int addEapNetwork(
            String ssid,
            String password,
            int enterpriseEapIndex,
            int enterprisePhase2Index,
            int enterpriseCaCertificateIndex,
            int enterpriseUserCertificateIndex,
            String enterpriseIdentity,
            String enterpriseAnonymousIdentity
            ) {
        
        final String[] ENTERPRISE_EAP = {"PEAP","TLS","TTLS"};
        final String[] ENTERPRISE_CLIENT_CERT = {"",};
        final String[] ENTERPRISE_PHASE2 = {"","PAP","MSCHAP","MSCHAPV2","GTC"};
        final String[] ENTERPRISE_CA_CERT = {"",};

        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        wifiConfiguration.priority = 40;
        wifiConfiguration.hiddenSSID = false;
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        wifiConfiguration.status = WifiConfiguration.Status.DISABLED;

        // Dynamically set the enterprise fields through reflection.
        try {
            Class<?> [] classes = WifiConfiguration.class.getClasses();
            Class<?> enterpriseField = null;
            for (Class<?> clas : classes) {
                if (clas.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                    enterpriseField = clas;
                    break;
                }
            }
            boolean noEnterpriseFieldType = false;
            
            Field anonymousIdField = null;
            Field caCertField = null;
            Field clientCertField = null;
            Field eapField = null;
            Field identityField = null;
            Field passwordField = null;
            Field phase2Field = null;
            Field privateKeyField = null;
            Field[] fields = WifiConfiguration.class.getFields();
            for (Field field : fields) {
                if(field.getName().equals("anonymous_identity"))
                    anonymousIdField = field;
                else if(field.getName().equals("ca_cert"))
                    caCertField = field;
                else if(field.getName().equals("client_cert"))
                    clientCertField = field;
                else if(field.getName().equals("eap"))
                    eapField = field;
                else if(field.getName().equals("identity"))
                    identityField = field;
                else if(field.getName().equals("password"))
                    passwordField = field;
                else if(field.getName().equals("phase2"))
                    phase2Field = field;
                else if(field.getName().equals("private_key"))
                    privateKeyField = field;
            }
            
            Method setValueMethod = null;
            if (!noEnterpriseFieldType) {
                Method[] methods = enterpriseField.getMethods();
                for (Method m : methods) {
                    // Keeps the last public method named setValue.
                    if(m.getName().trim().equals("setValue")) {
                        setValueMethod = m;
                    }
                }
            }
            if (!noEnterpriseFieldType) {
                setValueMethod.invoke(eapField.get(wifiConfiguration), ENTERPRISE_EAP[enterpriseEapIndex]);
            }
            if (!noEnterpriseFieldType) {
                setValueMethod.invoke(phase2Field.get(wifiConfiguration), ENTERPRISE_PHASE2[enterprisePhase2Index]);
            }
            if (!noEnterpriseFieldType) {
                setValueMethod.invoke(anonymousIdField.get(wifiConfiguration), enterpriseAnonymousIdentity);
            }
            if (!noEnterpriseFieldType) {
                setValueMethod.invoke(caCertField.get(wifiConfiguration), ENTERPRISE_CA_CERT[enterpriseCaCertificateIndex]);
            }
            if (!noEnterpriseFieldType) {
                setValueMethod.invoke(privateKeyField.get(wifiConfiguration), "keystore://USRPKEY_CertificateName");
            }
            if (!noEnterpriseFieldType) {
                setValueMethod.invoke(identityField.get(wifiConfiguration), enterpriseIdentity);
            }
            if (!noEnterpriseFieldType) {
                setValueMethod.invoke(passwordField.get(wifiConfiguration), password);
            }
            if (!noEnterpriseFieldType) {
                setValueMethod.invoke(clientCertField.get(wifiConfiguration), ENTERPRISE_CLIENT_CERT[enterpriseUserCertificateIndex]);
            }

            // The ad-hoc fields are set in their own try, so their absence does not skip anything
            // else. 2462 MHz is 2.4 GHz channel 11.
            try {
                Field adHocField = WifiConfiguration.class.getField("adhocSSID");
                Field adHocFreqField = WifiConfiguration.class.getField("frequency");
                adHocField.setBoolean(wifiConfiguration, false);
                int adhocFreq = 2462;
                adHocFreqField.setInt(wifiConfiguration, adhocFreq);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiManager.setWifiEnabled(true);

        int netId = mWifiManager.addNetwork(wifiConfiguration);

        // Unlike the other add methods, this one enables the new network and disables all others,
        // so the device moves to it.
        if (netId != -1) {
            mWifiManager.enableNetwork(netId, true);
            mWifiManager.saveConfiguration();
        }
        return netId;
    }

    public static boolean disconnect() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.disconnect();
    }

    public static boolean reassociate() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.reassociate();
    }
    
    public static boolean reconnect() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.reconnect();
    }
    
    /**
     * Returns true without doing anything when no saved network has this id. Otherwise it returns
     * WifiManager's result.
     */
    public static boolean removeNetwork(int netId) {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConfiguredNetworks = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration: mConfiguredNetworks) {
            if (wifiConfiguration.networkId == netId) {
                return mWifiManager.removeNetwork(netId);
            }
        }
        return true;
    }

    /**
     * With disableOthers true, every other saved network is disabled, and the device connects to
     * this one.
     */
    public static boolean enableNetwork(int netId, boolean disableOthers) {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.enableNetwork(netId, disableOthers);
    }

    private static Account[] mAccounts = null;
    public static ArrayList<HashMap<String, Object>> mAccountsMaps
        = new ArrayList<HashMap<String, Object>>();

    /**
     * Lists accounts of every type. The detail text is the account type.
     */
    public static void getAccounts() {
        mAccounts = mAccountManager.getAccounts();
        mAccountsMaps.clear();
        for (Account account : mAccounts) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textLabel", account.name);
            map.put("detailTextLabel", account.type);
            mAccountsMaps.add(map);
        }
    }

    /**
     * addAccountExplicitly only works when the caller is the authenticator for the account type.
     * Otherwise it throws SecurityException, which is caught here and gives false.
     */
    public static boolean addGoogleAccount(String email, String password) {

        Account googleAccount = new Account(email, "com.google");

        Bundle new_account_bundle = null;
        boolean success = false;
        try {
            success = mAccountManager.addAccountExplicitly(googleAccount, password, null);
            if (success) {
                /* The  account has been created successfully
                 * and we're done. */
                new_account_bundle = new Bundle();
                new_account_bundle.putString(AccountManager.KEY_ACCOUNT_NAME, googleAccount.name);
                new_account_bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, googleAccount.type);
                success = true;
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        
        return success;
    }

    public static boolean addExchangeAccount(String email, String password) {

        Account exchangeAccount = new Account(email, "com.android.exchange");

        Bundle new_account_bundle = null;
        boolean success = false;
        try {
            success = mAccountManager.addAccountExplicitly(exchangeAccount, password, null);
            if (success) {
                /* The  account has been created successfully
                 * and we're done. */
                new_account_bundle = new Bundle();
                new_account_bundle.putString(AccountManager.KEY_ACCOUNT_NAME, exchangeAccount.name);
                new_account_bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, exchangeAccount.type);
                success = true;
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Always returns true. An address that does not split into exactly two parts around '@', such
     * as "jo" or "a@b@c", returns before any account is created.
     */
    public static boolean addEmailAccount(String accountName, String emailAddress, String password) {

        String[] emailData = emailAddress.split("@");
        if ( emailData.length != 2) {
            return true;
        }
        
        com.android.email.Account emailAccount = new com.android.email.Account(mContext);
        emailAccount.setDescription("acc added thr prog");
        emailAccount.setAutomaticCheckIntervalMinutes(10);
        emailAccount.setEmail(emailAddress);
        emailAccount.setDraftsFolderName("Drafts");
        emailAccount.setOutboxFolderName("OutBox");
        emailAccount.setSentFolderName("Sent");
        emailAccount.setTrashFolderName("Trash");
        emailAccount.setName(accountName);
        emailAccount.setNotifyNewMail(true);
        emailAccount.setSenderUri("smtp+ssl+://"+emailData[0]+"%40"+emailData[1]+":"+Uri.encode(password)+"@"+"smtp.gmail.com");
        emailAccount.setStoreUri("imap+ssl+://"+emailData[0]+"%40"+emailData[1]+":"+Uri.encode(password)+"@"+"imap.gmail.com");
        emailAccount.setDeletePolicy(10);
        emailAccount.setVibrate(true);
        
        Preferences preferences = Preferences.getPreferences(mContext);
        emailAccount.save(preferences);

        return true;
    }

    private static ArrayList<VpnProfile> mVpnProfiles = new ArrayList<VpnProfile>();
    public static ArrayList<HashMap<String, Object>> mVpnProfilesMaps
        = new ArrayList<HashMap<String, Object>>();

    /**
     * Read once, when the class loads.
     */
    private static final String PROFILES_ROOT = VpnManager.getProfilePath() + "/";
    private static final String PROFILE_OBJ_FILE = ".pobj";
    
    /**
     * Loads each profile saved as ".pobj" in its own folder under PROFILES_ROOT. A profile is kept
     * only when its id equals the folder name. Folders with no such file, with unreadable files,
     * or with unknown classes are skipped.
     */
    public static void getVpns() {
        mVpnProfiles.clear();
        File profilesDir = new File(PROFILES_ROOT);
        String[] dirs = profilesDir.list();
        // Returns early when the folder cannot be listed. mVpnProfiles is already empty by then,
        // but mVpnProfilesMaps keeps the rows from the previous call.
        if (dirs == null)
            return;
        File file;
        for (String dir : dirs) {
            file = new File(new File(profilesDir, dir), PROFILE_OBJ_FILE);
            if (!file.exists()) continue;
            try {
                VpnProfile p = deserialize(file);
                if (p != null && checkIdConsistency(dir, p))
                    mVpnProfiles.add(p);
            } catch (IOException e) {
                Log.e(TAG, "retrieveVpnListFromStorage()", e);
            }
        }
        mVpnProfilesMaps.clear();
        for (VpnProfile vpnProfile : mVpnProfiles) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textLabel", vpnProfile.getName());
            map.put("detailTextLabel", vpnProfile.getType().getDisplayName());
            mVpnProfilesMaps.add(map);
        }
    }
    private static boolean checkIdConsistency(String dir, VpnProfile p) {
        if (!dir.equals(p.getId())) {
            Log.d(TAG, "ID inconsistent: " + dir + " vs " + p.getId());
            return false;
        } else {
            return true;
        }
    }
    /**
     * Returns null when the stored class is not present in this process. An IOException is passed
     * on to the caller.
     */
    private static VpnProfile deserialize(File file) throws IOException {
        try (ObjectInputStream is = new ObjectInputStream(
                    new FileInputStream(file))) {
            VpnProfile p = (VpnProfile) is.readObject();
            return p;
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "deserialize a profile", e);
            return null;
        }
    }
    
    /**
     * Refreshes the feature, phone, storage and installed-package rows, in that order.
     */
    public static void getSystemInfo() {
        getFeatures();
        getPhoneInfo();
        getStorageInfo();
        getInstalledPackages();
    }

    /**
     * Orders rows by "textLabel", ignoring case. Every map compared must hold a non-null String
     * there, or a ClassCastException or NullPointerException is thrown.
     */
    static class MapAscendingComparator implements Comparator<Object> {

        @Override
        public int compare(Object object1, Object object2) {
            String sortString1 = (String) ((HashMap<String, Object>) object1).get("textLabel");
            String sortString2 = (String) ((HashMap<String, Object>) object2).get("textLabel");
            return sortString1.toLowerCase().compareTo(sortString2.toLowerCase());
        }
        
    }
}
