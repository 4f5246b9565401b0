package com.brarilin.www.mdmagent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.security.Principal;

/** Provides compatibility wrapper around KeyChain methods.
 *  This is needed because this class contains methods that were added in later Android versions.
 *  We can't use the methods directly because attempting to execute them on an older Android version will generate an
 *  error.
 *  The class figures out what version of Android we're running on and returns an instance that supports the ones that
 *  are supported on that version.
 */
public abstract class VersionedKeyChain {
    /**
     * These hold the same keys as the KeyChain install-intent extras, so callers can fill that
     * intent without referencing KeyChain.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_CERTIFICATE = "CERT";
    public static final String EXTRA_PKCS12 = "PKCS12";

    /**
     * Returns null below level 14, so every caller must check for null before use.
     */
    public static VersionedKeyChain getInstance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Newer version of Android
            return new KeyChain14();
        }
        else {
            // Really old version of Android, KeyChain is not available
            return null;
        }
    }

    abstract public Intent createInstallIntent();

    abstract public void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
                         String[] keyTypes, Principal[] issuers, String host, int port, String alias);

    /**
     * Created only by getInstance on level 14 and up, so the KeyChain references below never run
     * on older levels.
     */
    static private class KeyChain14 extends VersionedKeyChain {
        public KeyChain14() {}

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public Intent createInstallIntent() {
            return ( KeyChain.createInstallIntent() );
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
                                          String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
            // Returns immediately. The chosen alias, or null, arrives later through the callback.
            KeyChain.choosePrivateKeyAlias(activity, response, keyTypes, issuers, host, port, alias);
        }
    }
}
