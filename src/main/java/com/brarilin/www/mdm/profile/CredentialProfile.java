/*
 * Wraps a child payload of type "com.apple.security.pkcs12" that carries certificate bytes, a file
 * name used as the storage alias, and an optional password. install() parses the bytes as an X.509
 * certificate and stores it through MdmAgent under that name. On API 14 and later it also launches
 * the system key chain install screen. remove() undoes both steps by the same alias.
 */
package com.brarilin.www.mdm.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.ConfigurationProfileActivity;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.mdmagent.VersionedKeyChain;
import com.brarilin.www.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CredentialProfile extends Profile {
	public static final String PAYLOAD_TYPE = "com.apple.security.pkcs12";
	public static final String TAG = "CredentialProfile";

	public String Password = null;
	public String PayloadCertificateFileName = null;
	public NSData Certificate = null;

	public CredentialProfile(NSDictionary dictionary) {
		super(dictionary);

		Context context = MdmAgent.getContext(); // for Resources...

		// The password is only recorded and displayed; install() does not use it.
		NSObject obj = dictionary.objectForKey("Password");
		if (obj != null) {
			Password = obj.toString();
			displayProperties.put(context.getString(R.string.Password),
					Password);
		}

		obj = dictionary.objectForKey("PayloadCertificateFileName");
		if (obj != null) {
			PayloadCertificateFileName = obj.toString();
			displayProperties.put(context.getString(R.string.PayloadCertificateFileName),
					PayloadCertificateFileName);
		}

		obj = dictionary.objectForKey("PayloadContent");
		if (obj != null) {
			// The class must match NSData exactly. Any other value leaves Certificate null, and
			// install() then stores nothing and returns true.
			if (obj.getClass().equals(NSData.class)) {
				Certificate = (NSData) obj;
			}
		}
		
	}

	@Override
	public boolean isValid() {
		boolean valid = false;

		if (super.isValid() == true) {
			valid = true;
		} else {
			Log.e(TAG, "Invalid profile:" + PayloadType);
		}

		return valid;
	}

	@Override
	public boolean install(Context context) {
		
		// save it in the client trust store
		if ((PayloadCertificateFileName != null) && (PayloadCertificateFileName.length() > 0) &&
				(Certificate != null) && (Certificate.bytes().length > 0)) {
			try {
				CertificateFactory certificateFactory = CertificateFactory
						.getInstance("X.509");
				InputStream inputStream = new ByteArrayInputStream(
						Certificate.bytes());
				X509Certificate x509cert = (X509Certificate) certificateFactory
						.generateCertificate(inputStream);
				MdmAgent.addClientCertificate(context, x509cert, PayloadCertificateFileName);
			} catch (CertificateException e) {
				e.printStackTrace();
				return false;
			}
			
			// save in the native keychain (or not)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Log.i(TAG, "install(): starting KeyChain certificate install activity");
				VersionedKeyChain	keyChain = VersionedKeyChain.getInstance();
				Intent installIntent = keyChain.createInstallIntent();
				installIntent.putExtra("name", PayloadCertificateFileName);
				installIntent.putExtra("CERT", Certificate.bytes());
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// On this path the context must be an Activity, because of the cast. The key chain
				// install runs asynchronously and reports back through REQUEST_CODE_CA_INSTALL, so
				// returning true does not mean the user accepted the install.
				Activity activity = (Activity) context;
				activity.startActivityForResult(installIntent, ConfigurationProfileActivity.REQUEST_CODE_CA_INSTALL);
			}
		}
		
		return true;
	}

	@Override
	public boolean remove(Context context) {
		MdmAgent.removeClientCertificate(context, PayloadCertificateFileName);			
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.i(TAG, "remove(): " + PayloadCertificateFileName);
			try {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(null);
				if (ks.containsAlias(PayloadCertificateFileName)) {
					ks.deleteEntry(PayloadCertificateFileName);
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "remove(): KeyChain is not supported by API " + Build.VERSION.SDK_INT + " - ignoring");
		}
		return true;
	}

	@Override
	public int merge(NSDictionary newDictionary, NSDictionary masterDictionary) {
		return 0;
	}

}
