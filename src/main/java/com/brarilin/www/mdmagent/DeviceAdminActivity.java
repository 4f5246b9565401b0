/*
 * Lets the user switch the agent's device administrator on or off with two buttons. Enabling hands
 * over to the system's consent screen, and disabling goes through VersionedDevicePolicyManager.
 * After each action, and on every resume, the buttons are reset from the admin's actual state, so
 * exactly one of them is enabled.
 */
package com.brarilin.www.mdmagent;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Turns the agent's device administrator on (through the system's ACTION_ADD_DEVICE_ADMIN
 * screen) or off.
 */
public class DeviceAdminActivity extends Activity {
	/**
	 * Identifies the consent request when its result comes back; onActivityResult does not check
	 * it.
	 */
	static final int REQUEST_CODE_ENABLE_DEVICE_ADMIN = 1;

	private Button mEnableButton;
	private Button mDisableButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_admin);

		mEnableButton = (Button) findViewById(R.id.enable);
		mEnableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(DeviceAdminActivity.this, MdmDeviceAdminReceiver.class));
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.sample_device_admin_description));
				startActivityForResult(intent, REQUEST_CODE_ENABLE_DEVICE_ADMIN);
			}
		});
		mDisableButton = (Button) findViewById(R.id.disable);
		mDisableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons are refreshed straight after the call rather than waiting for the
				// next resume.
				VersionedDevicePolicyManager.getInstance(DeviceAdminActivity.this).removeActiveAdmin();
				updateButtonStates();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		updateButtonStates();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes whatever the result code, since the user may have accepted or cancelled. The
		// state is re-read rather than inferred from resultCode.
		updateButtonStates();
	}

	/** Enables the button that applies: Enable while the admin is off, Disable while it is on. */
	public void updateButtonStates() {
		boolean active = VersionedDevicePolicyManager.getInstance(this).isAdminActive();
		mEnableButton.setEnabled(!active);
		mDisableButton.setEnabled(active);
	}
}
