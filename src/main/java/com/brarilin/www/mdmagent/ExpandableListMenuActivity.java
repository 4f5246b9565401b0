/*
 * Abstract base for the app's expandable-list screens that provides a shared options menu, a
 * "Loading..." progress dialog and three broadcast receivers. The toast receiver is registered in
 * onResume and unregistered in onPause, so it only shows broadcast toasts while the screen is in
 * the foreground. Receiver opens or closes the loading dialog based on a "loading" extra, and
 * mShowingLoadingDialog records whether it is open. UpdateReceiver ignores its intent and calls
 * reloadAsync, which makes the list redraw from its current adapter.
 */
package com.brarilin.www.mdmagent;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

public abstract class ExpandableListMenuActivity extends ExpandableListActivity {
	public BroadcastReceiver mUpdateReceiver;
	public IntentFilter mUpdateIntentFilter;
	public BroadcastReceiver mToastReceiver;
	/**
	 * Matches only the toast action, which is the same string ToastReceiver checks before showing
	 * anything.
	 */
	public IntentFilter mToastIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.TOAST_INTENT");

	/* dialog ids */
	public static final int DIALOG_LOADING = 1000;

	/**
	 * Lets Receiver call showDialog or dismissDialog only when the state changes, because
	 * Activity.dismissDialog throws if no dialog with that id was shown.
	 */
	private Boolean mShowingLoadingDialog = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUpdateReceiver = new UpdateReceiver();
		mToastReceiver = new ToastReceiver();
		mToastIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.TOAST_INTENT");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must stay paired with the unregister in onPause, because unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		registerReceiver(mToastReceiver, mToastIntentFilter);
	}

	@Override
	public void onPause() {
		unregisterReceiver(mToastReceiver);
		super.onPause();
	}

	public class Receiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing "loading" key counts as false, so a bundle without it closes an open
				// dialog. A null bundle changes nothing.
				if (bundle.getBoolean("loading", false)) {
					if (! mShowingLoadingDialog) {
						showDialog(DIALOG_LOADING);
						mShowingLoadingDialog = true;
					}
				} else {
					if (mShowingLoadingDialog) {
						dismissDialog(DIALOG_LOADING);
						mShowingLoadingDialog = false;
					}
				}
			}
		}
	};

	public static class ToastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// The class is static, so it uses the Context passed in rather than the activity.
			if (intent.getAction().equals("com.brarilin.www.mdmagent.TOAST_INTENT")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String toastMessage = bundle.getString("toastMessage");
					// If the bundle has no "toastMessage", nothing is shown.
					if (toastMessage != null) {
						Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	public class UpdateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			reloadAsync();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// All four entries are enabled again each time the menu is about to be shown.
		menu.findItem(R.id.profiles_menu).setEnabled(true);
		menu.findItem(R.id.messages_menu).setEnabled(true);
		menu.findItem(R.id.systeminfo_menu).setEnabled(true);
		menu.findItem(R.id.settings_menu).setEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.profiles_menu:
			// With CLEAR_TOP, if the target activity is already in the task, the activities above
			// it are finished and it comes to the front, so no duplicate is stacked.
			startActivity(new Intent(this, ConfigurationProfileListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.messages_menu:
			startActivity(new Intent(this, MessageListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.systeminfo_menu:
			startActivity(new Intent(this, SystemInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.settings_menu:
			startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		default:
			// Ids not handled here go to the superclass, and its result is returned.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_LOADING:
			// Built once per id by the framework and reused. It is not cancelable, so only a
			// broadcast with "loading" false closes it.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("Loading...");
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		default:
			// Unknown ids give null, so showDialog creates no dialog for them.
			dialog = null;
			break;
		}
		return (dialog);
	}

	/**
	 * Runs on the caller's thread and loads no data. notifyDataSetChanged only makes the list ask
	 * the existing adapter for its views again.
	 */
	public void reloadAsync() {
		ExpandableListView listView = getExpandableListView();
		if (listView != null) {
			// Requires the list adapter to be a BaseExpandableListAdapter; any other adapter type
			// throws ClassCastException here.
			BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
