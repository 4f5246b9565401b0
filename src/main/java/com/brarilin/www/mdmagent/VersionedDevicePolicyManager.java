/*
 * Gives the rest of the agent one set of device-policy calls that can be made on any Android
 * release. It does this by picking, at run time, a class whose methods use only the platform calls
 * present on that release. getInstance reads Build.VERSION.SDK_INT and returns one of three nested
 * classes in an inheritance chain: DevicePolicyManager8 forwards the calls present before API 11
 * and stubs the rest, DevicePolicyManager11 replaces the stubs that API 11 makes possible, and
 * DevicePolicyManager14 adds the camera calls. All three share two fields set in the base
 * constructor: the platform manager and the component name of this app's admin receiver. Most
 * calls pass that component to say whose policy is read or written. Most setters, and the lock,
 * reset and wipe actions, first check that the component is an active admin and otherwise do
 * nothing or return a neutral value.
 */
package com.brarilin.www.mdmagent;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.brarilin.www.util.Log;

import java.util.List;

/** Provides compatibility wrapper around DevicePolicyManager methods.
 *  This is needed because this class contains methods that were added in later Android versions.
 *  We can't use the methods directly because attempting to execute them on an older Android version will generate an
 *  error.
 *  The class figures out what version of Android we're running on and returns an instance that supports the ones that
 *  are supported on that version.
 */
public abstract class VersionedDevicePolicyManager {
    /**
     * Builds a new wrapper on every call rather than caching one, so each instance looks up the
     * system service and creates its own component name. The class is chosen once, here, and never
     * changes for the life of the returned object.
     */
    public static VersionedDevicePolicyManager getInstance(Context context) {
        // FROYO is a lower level than HONEYCOMB, so the first test is already covered by the
        // second and the whole condition means "below API 11". For example, API 10 gets
        // DevicePolicyManager8, API 13 gets DevicePolicyManager11, and API 21 falls through to
        // DevicePolicyManager14.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)||(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            // Old version of Android
            return new DevicePolicyManager8(context);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Newer version of Android
            return new DevicePolicyManager11(context);
        }
        else {
            // Really new version of Android
            return new DevicePolicyManager14(context);
        }
    }

    /**
     * Each subclass either forwards these to the platform manager or, where the running release
     * lacks the call, logs and returns a neutral value (0, false or the unsupported encryption
     * status). Callers therefore cannot tell a stubbed 0 or false from a real one.
     */
    abstract public List<ComponentName> getActiveAdmins();
    abstract public int getMaximumFailedPasswordsForWipe();
    abstract public long getMaximumTimeToLock();
    abstract public long getPasswordExpiration();
    abstract public long getPasswordExpirationTimeout();
    abstract public int getPasswordHistoryLength();
    abstract public int getPasswordMaximumLength(int quality);
    abstract public int getPasswordMinimumLength();
    abstract public int getCurrentFailedPasswordAttempts();
    abstract public boolean getCameraDisabled();
    abstract public int getPasswordMinimumLetters();
    abstract public int getPasswordMinimumLowerCase();
    abstract public int getPasswordMinimumNonLetter();
    abstract public int getPasswordMinimumNumeric();
    abstract public int getPasswordMinimumSymbols();
    abstract public int getPasswordMinimumUpperCase();
    abstract public int getPasswordQuality();
    abstract public boolean getStorageEncryption();
    abstract public int getStorageEncryptionStatus();
    abstract public boolean hasGrantedPolicy(int usesPolicy);
    abstract public boolean isActivePasswordSufficient();
    abstract public boolean isAdminActive();
    abstract public void lockNow();
    abstract public void removeActiveAdmin();
    abstract public boolean resetPassword(String password, int flags);
    abstract public void setCameraDisabled(boolean disabled);
    abstract public void setMaximumFailedPasswordsForWipe(int num);
    abstract public void setMaximumTimeToLock(long timeMs);
    abstract public void setPasswordExpirationTimeout(long timeout);
    abstract public void setPasswordHistoryLength(int length);
    abstract public void setPasswordMinimumLength(int length);
    abstract public void setPasswordMinimumLetters(int length);
    abstract public void setPasswordMinimumLowerCase(int length);
    abstract public void setPasswordMinimumNonLetter(int length);
    abstract public void setPasswordMinimumNumeric(int length);
    abstract public void setPasswordMinimumSymbols(int length);
    abstract public void setPasswordMinimumUpperCase(int length);
    abstract public void setPasswordQuality(int quality);
    abstract public int setStorageEncryption(boolean encrypt);
    abstract public void wipeData(int flags);

    /** Implementation of VersionedDevicePolicyManager used below API level 11
     */
    static private class DevicePolicyManager8 extends VersionedDevicePolicyManager {
        /**
         * Inherited methods keep logging under this tag even when they run inside a subclass,
         * because DevicePolicyManager11 declares its own TAG, which hides this one rather than
         * replacing it.
         */
        private static final String TAG = "DevicePolicyManager8";
        /**
         * Left at package access so the subclasses can call the platform directly from their
         * overrides.
         */
        DevicePolicyManager mDevicePolicyManager;
        /** Component of the MdmDeviceAdminReceiver through which this application administers the device
         */
        ComponentName mDeviceAdminReceiver;

        /**
         * Both shared fields are set only here. Every method in the chain relies on them being
         * non-null, and subclasses must reach this through super(context).
         */
        public DevicePolicyManager8(Context context) {
            mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDeviceAdminReceiver = new ComponentName(context, MdmDeviceAdminReceiver.class);
        }

        /**
         * Forwarded without the admin check, so it reports every active admin on the device, not
         * just this app's receiver.
         */
        public List<ComponentName> getActiveAdmins() {
            return ( mDevicePolicyManager.getActiveAdmins() );
        }

        /**
         * Not tied to this app's component: the count comes from the device as a whole.
         */
        public int getCurrentFailedPasswordAttempts() {
            return (mDevicePolicyManager.getCurrentFailedPasswordAttempts());
        }

        public int getMaximumFailedPasswordsForWipe() {
            // Reads the limit set by this app's admin component only, not a combined value across
            // admins.
            return (mDevicePolicyManager.getMaximumFailedPasswordsForWipe(mDeviceAdminReceiver));
        }

        public long getMaximumTimeToLock() {
            return (mDevicePolicyManager.getMaximumTimeToLock(mDeviceAdminReceiver));
        }

        /**
         * Password expiration calls need API 11, so this level returns 0 and logs the release.
         * DevicePolicyManager11 and later replace it with the real call.
         */
        public long getPasswordExpiration() {
            Log.i(TAG, "DevicePolicyManager.getPasswordExpiration() not supported in Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        public long getPasswordExpirationTimeout() {
            Log.i(TAG, "DevicePolicyManager.getPasswordExpirationTimeout() not supported in Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        public int getPasswordHistoryLength() {
            Log.i(TAG, "DevicePolicyManager.getPasswordHistoryLength() not supported in Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        /**
         * The quality value is passed through unchanged and no component is involved, so the
         * answer depends only on the quality asked about.
         */
        public int getPasswordMaximumLength(int quality) {
            return (mDevicePolicyManager.getPasswordMaximumLength(quality));
        }

        /**
         * Like the other forwarded getters, this has no active-admin check and reads whatever this
         * component last set.
         */
        public int getPasswordMinimumLength() {
            return (mDevicePolicyManager.getPasswordMinimumLength(mDeviceAdminReceiver));
        }

        /**
         * The camera calls exist only from API 14, so both this class and DevicePolicyManager11
         * answer false here.
         */
        public boolean getCameraDisabled() {
            Log.i(TAG, "getCameraDisabled() not supported by DevicePolicyManager Android version " + Build.VERSION.RELEASE);
            return ( false ) ;
        }

        /**
         * The per-character-class password minimums all need API 11. Here each getter returns 0,
         * and each matching setter further down only logs.
         */
        public int getPasswordMinimumLetters() {
            Log.i(TAG, "DevicePolicyManager.getPasswordMinimumLetters() not supported in Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        public int getPasswordMinimumLowerCase() {
            Log.i(TAG, "DevicePolicyManager.getPasswordMinimumLowerCase() not supported bn Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        public int getPasswordMinimumNonLetter() {
            Log.i(TAG, "DevicePolicyManager.getPasswgetPasswordMinimumNonLetter() not supported in Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        public int getPasswordMinimumNumeric() {
            Log.i(TAG, "DevicePolicyManager.getPasswordMinimumNumeric() not supported in Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        public int getPasswordMinimumSymbols() {
            Log.i(TAG, "DevicePolicyManager.getPasswordMinimumSymbols() not supported in Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        public int getPasswordMinimumUpperCase() {
            Log.i(TAG, "DevicePolicyManager.getPasswordMinimumUpperCase() not supported by in Android version: " + Build.VERSION.RELEASE);
            return (0);
        }

        /**
         * Forwarded with this app's component, so it reports the quality this admin demanded
         * rather than the quality of the current password.
         */
        public int getPasswordQuality() {
            return (mDevicePolicyManager.getPasswordQuality(mDeviceAdminReceiver));
        }

        public boolean getStorageEncryption() {
            Log.i(TAG, "DevicePolicyManager.getStorageEncryption() not supported by in Android version: " + Build.VERSION.RELEASE);
            return (false);
        }

        /**
         * ENCRYPTION_STATUS_UNSUPPORTED is a compile-time int constant, so it is inlined at build
         * time and does not need the field to exist on the old release it is returned on.
         */
        public int getStorageEncryptionStatus() {
            Log.i(TAG, "DevicePolicyManager.getStorageEncryptionStatus() not supported by in Android version: " + Build.VERSION.RELEASE);
            return (DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED);
        }

        /**
         * Returns false, so callers checking a policy on this level treat it as not granted even
         * when the admin is active.
         */
        public boolean hasGrantedPolicy(int usesPolicy) {
            Log.i(TAG, "DevicePolicyManager.hasGrantedPolicy() not supported by in Android version: " + Build.VERSION.RELEASE);
            return (false);
        }

        /**
         * Forwarded without the active-admin guard that the actions below use.
         */
        public boolean isActivePasswordSufficient() {
            return (mDevicePolicyManager.isActivePasswordSufficient());
        }

        /**
         * The same check the guarded methods below repeat before each platform call, so an admin
         * that is deactivated between calls is noticed on the next call.
         */
        public boolean isAdminActive() {
            return (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
        }

        /**
         * Every action in this class follows one pattern: check that this component is an active
         * admin, then call the platform. If it is not active, the call is skipped silently and the
         * caller gets no error.
         */
        public void lockNow() {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.lockNow();
            }
        }

        /**
         * Only removes this app's own component, and does nothing if it is already inactive.
         */
        public void removeActiveAdmin() {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
            }
        }

        /**
         * Returns false when this app is not an active admin, the same value the platform gives
         * when the reset fails, so callers cannot tell the two cases apart.
         */
        public boolean resetPassword(String password, int flags) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                return ( mDevicePolicyManager.resetPassword(password, flags) );
            } else {
                return ( false );
            }
        }

        /**
         * Logs and does nothing; the requested state is not stored anywhere for later.
         */
        public void setCameraDisabled(boolean disabled) {
            Log.i(TAG, "DevicePolicyManager.setCameraDisabled() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        /**
         * The limit is set for this app's admin component only. Without an active admin the value
         * is dropped.
         */
        public void setMaximumFailedPasswordsForWipe(int num) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setMaximumFailedPasswordsForWipe(mDeviceAdminReceiver, num);
            }
        }

        /**
         * timeMs is passed to the platform unchanged; no range check is made here.
         */
        public void setMaximumTimeToLock(long timeMs) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setMaximumTimeToLock(mDeviceAdminReceiver, timeMs);
            }
        }

        /**
         * The expiration and history setters below only log on this level. A caller's values are
         * lost, not deferred until a later release.
         */
        public void setPasswordExpirationTimeout(long timeout) {
            Log.i(TAG, "DevicePolicyManager.setPasswordExpirationTimeout() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        public void setPasswordHistoryLength(int length) {
            Log.i(TAG, "DevicePolicyManager.setPasswordHistoryLength() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        /**
         * Guarded by the active-admin check, like the other supported setters.
         */
        public void setPasswordMinimumLength(int length) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordMinimumLength(mDeviceAdminReceiver, length);
            }
        }

        public void setPasswordMinimumLetters(int length) {
            Log.i(TAG, "DevicePolicyManager.setPasswordMinimumLetters() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        public void setPasswordMinimumLowerCase(int length) {
            Log.i(TAG, "DevicePolicyManager.setPasswordMinimumLowerCase() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        public void setPasswordMinimumNonLetter(int length) {
            Log.i(TAG, "DevicePolicyManager.setPasswordMinimumNonLetter() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        public void setPasswordMinimumNumeric(int length) {
            Log.i(TAG, "DevicePolicyManager.setPasswordMinimumNumeric() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        public void setPasswordMinimumSymbols(int length) {
            Log.i(TAG, "DevicePolicyManager.setPasswordMinimumSymbols() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        public void setPasswordMinimumUpperCase(int length) {
            Log.i(TAG, "DevicePolicyManager.setPasswordMinimumUpperCase() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        /**
         * The quality is passed straight through with no check that it is one of the platform's
         * quality constants.
         */
        public void setPasswordQuality(int quality) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordQuality(mDeviceAdminReceiver, quality);
            }
        }

        public int setStorageEncryption(boolean encrypt) {
            Log.i(TAG, "DevicePolicyManager.setStorageEncryption() not supported by in Android version: " + Build.VERSION.RELEASE);
            // Callers see "unsupported" rather than a failure code.
            return (DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED);
        }

        /**
         * flags goes to the platform unchanged. As with the other actions, nothing happens unless
         * this component is active.
         */
        public void wipeData(int flags) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.wipeData(flags);
            }
        }
    }

    /** Implementation of VersionedDevicePolicyManager used for API levels 11 - 13
     */
    static private class DevicePolicyManager11 extends DevicePolicyManager8 {
        /**
         * Hides the parent's TAG, so only methods declared in this class log under it. Inherited
         * stubs still use "DevicePolicyManager8".
         */
        private final static String TAG = "DevicePolicyManager11";

        /**
         * Adds no state; it reuses both fields set by the parent constructor.
         */
        public DevicePolicyManager11(Context context) {
            super(context);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public long getPasswordExpiration() {
            return mDevicePolicyManager.getPasswordExpiration(mDeviceAdminReceiver);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public long getPasswordExpirationTimeout() {
            return mDevicePolicyManager.getPasswordExpirationTimeout(mDeviceAdminReceiver);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getPasswordHistoryLength() {
            return mDevicePolicyManager.getPasswordHistoryLength(mDeviceAdminReceiver);
        }

        /**
         * Behaves exactly as the inherited stub and differs only in logging under this class's
         * tag. DevicePolicyManager14 replaces it with the real call.
         */
        @Override
        public boolean getCameraDisabled() {
            Log.i(TAG, "DevicePolicyManager.getCameraDisabled() not supported by in Android version: " + Build.VERSION.RELEASE);
            return ( false ) ;
        }

        /**
         * This and the five getters after it replace the level-8 stubs that returned 0, each
         * reading the minimum set by this app's component.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getPasswordMinimumLetters() {
            return mDevicePolicyManager.getPasswordMinimumLetters(mDeviceAdminReceiver);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getPasswordMinimumLowerCase() {
            return mDevicePolicyManager.getPasswordMinimumLowerCase(mDeviceAdminReceiver);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getPasswordMinimumNonLetter() {
            return mDevicePolicyManager.getPasswordMinimumNonLetter(mDeviceAdminReceiver);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getPasswordMinimumNumeric() {
            return mDevicePolicyManager.getPasswordMinimumNumeric(mDeviceAdminReceiver);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getPasswordMinimumSymbols() {
            return mDevicePolicyManager.getPasswordMinimumSymbols(mDeviceAdminReceiver);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getPasswordMinimumUpperCase() {
            return mDevicePolicyManager.getPasswordMinimumUpperCase(mDeviceAdminReceiver);
        }

        /**
         * Reports whether this admin asked for encryption, which can differ from the device's
         * actual state returned by getStorageEncryptionStatus.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public boolean getStorageEncryption() {
            return mDevicePolicyManager.getStorageEncryption(mDeviceAdminReceiver);
        }

        /**
         * Takes no component and needs no active admin, so it gives the device-wide status.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getStorageEncryptionStatus() {
            return mDevicePolicyManager.getStorageEncryptionStatus();
        }

        /**
         * Asks the platform about this component only, replacing the level-8 stub that always
         * returned false.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public boolean hasGrantedPolicy(int usesPolicy) {
            return mDevicePolicyManager.hasGrantedPolicy(mDeviceAdminReceiver, usesPolicy);
        }

        /**
         * Still logs and does nothing, because the camera call needs API 14.
         */
        @Override
        public void setCameraDisabled(boolean disabled) {
            Log.i(TAG, "DevicePolicyManager.setCameraDisabled() not supported by in Android version: " + Build.VERSION.RELEASE);
        }

        /**
         * Each setter from here on adds the active-admin guard that the level-8 setters use,
         * around a call first available at API 11.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setPasswordExpirationTimeout(long timeout) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordExpirationTimeout(mDeviceAdminReceiver, timeout);
            }
        }

        /**
         * The history length is stored for this app's admin component only.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setPasswordHistoryLength(int length) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordHistoryLength(mDeviceAdminReceiver, length);
            }
        }

        /**
         * The four minimum-count setters from here on, and the two after them, share one shape,
         * differing only in the platform method called.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setPasswordMinimumLetters(int length) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordMinimumLetters(mDeviceAdminReceiver, length);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setPasswordMinimumLowerCase(int length) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordMinimumLowerCase(mDeviceAdminReceiver, length);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setPasswordMinimumNonLetter(int length) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordMinimumNonLetter(mDeviceAdminReceiver, length);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setPasswordMinimumNumeric(int length) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordMinimumNumeric(mDeviceAdminReceiver, length);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setPasswordMinimumSymbols(int length) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordMinimumSymbols(mDeviceAdminReceiver, length);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setPasswordMinimumUpperCase(int length) {
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setPasswordMinimumUpperCase(mDeviceAdminReceiver, length);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int setStorageEncryption(boolean encrypt) {
            // Without an active admin this returns the same status the level-8 stub reports for
            // "unsupported".
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            // When the admin is active, the platform's own return value is passed back unchanged.
            if (activated) {
                return mDevicePolicyManager.setStorageEncryption(mDeviceAdminReceiver, encrypt);
            }
            else {
                return ( DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED );
            }
        }
    }

    /** Implementation of VersionedDevicePolicyManager used from API level 14 on
     */
    static private class DevicePolicyManager14 extends DevicePolicyManager11 {
        /**
         * Adds no state and changes only the two camera methods. Everything else comes from
         * DevicePolicyManager11 and DevicePolicyManager8.
         */
        public DevicePolicyManager14(Context context) {
            super(context);
        }

        /**
         * Needs API 14, which getInstance guarantees for this class. It asks about this app's
         * component and, unlike the setter, does no active-admin check.
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public boolean getCameraDisabled() {
            return ( mDevicePolicyManager.getCameraDisabled(mDeviceAdminReceiver) ) ;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void setCameraDisabled(boolean disabled) {
            // The same guard pattern: if this app is not an active admin, the request is dropped
            // without a log line or error.
            boolean activated = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
            if (activated) {
                mDevicePolicyManager.setCameraDisabled(mDeviceAdminReceiver, disabled);
            }
        }
    }
}
