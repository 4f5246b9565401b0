/*
 * Shows device information gathered by DeviceManager as an expandable list of ten groups. Child
 * rows are read straight from DeviceManager's static lists of HashMaps, keyed by "textLabel" and
 * "detailTextLabel". Tapping a row in the installed apps or certificates group, or either add
 * group, can open a managed dialog; the two list groups first store the tapped row in
 * mSelectedMap. onCreateDialog builds each dialog once, and onPrepareDialog refills it before
 * every showing, from mSelectedMap for the app and certificate dialogs. Dialog actions end in
 * reloadAsync, which refreshes DeviceManager's lists before the base class reload. Expanding the
 * Location group turns DeviceManager updates on, and a static flag lets onResume restore them
 * after onPause turned them off.
 */
package com.brarilin.www.mdmagent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.brarilin.www.util.Log;

import java.util.HashMap;

public class SystemInfoActivity extends ExpandableListMenuActivity {

	private static final String TAG = "SystemInfoActivity";

	// remembers whether the Location group is expanded, so updates can be resumed
	private static boolean mLocationGroupExpanded = false;

	/**
	 * The Dialogs
	 */
	public static final int DIALOG_DESCRIPTION = 0;
	/**
	 * Each ID is passed to showDialog from the child click handler and comes back as the item
	 * argument of onCreateDialog and onPrepareDialog, so the values must stay distinct.
	 */
	public static final int DIALOG_ADD_ACCOUNT = 1;
	public static final int DIALOG_ADD_VPN = 2;
	public static final int DIALOG_TOGGLE_APP = 3;

	/**
	 * Group IDs (Location should be 0 because of mLocationGroupExpanded)
	 */
	private static final int LOCATION_GROUP = 0;
	/**
	 * Each ID equals a position in the adapter's groups array, so FEATURES_GROUP 1 is the "System
	 * Features" title; reordering the array without these constants would pair titles with the
	 * wrong DeviceManager list.
	 */
	private static final int FEATURES_GROUP = 1;
	private static final int PHONE_INFO_GROUP = 2;
	private static final int STORAGE_INFO_GROUP = 3;
	private static final int INSTALLED_APPS_GROUP = 4;
	private static final int CERTIFICATES_GROUP = 5;
	private static final int ACCOUNTS_GROUP = 6;
	private static final int ADD_ACCOUNT_GROUP = 7;
	private static final int VPNS_GROUP = 8;
	private static final int ADD_VPN_GROUP = 9;

	private ActionBar mActionBar = null;
	private EmailAction mEmailAction = null;
	private HomeAction mSystemInfoAction = null;

	private ExpandableListAdapter mAdapter;
	private ExpandableListView mView;

	/**
	 * Row chosen by the most recent child click; the app and certificate dialogs read it in
	 * onPrepareDialog and in the OK handler, so it must be set before showDialog is called.
	 */
	private HashMap<String,Object> mSelectedMap = null;

	/**
	 * Kept after onCreateDialog builds it; the framework reuses the same dialog, and
	 * onPrepareDialog sets its text again on each showing.
	 */
	private AlertDialog mDescriptionDialog = null;
	private View mDescriptionView = null;


	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate() >>>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_info_view);

		mActionBar = (ActionBar) findViewById(R.id.system_info_actionbar);

		// The home action's performAction is empty, so the icon is only decoration.
		mSystemInfoAction = new HomeAction(this, R.drawable.ic_info);
		mActionBar.setHomeAction(mSystemInfoAction);

		mEmailAction = new EmailAction(this, R.drawable.ic_check_in);
		mActionBar.addAction(mEmailAction);

		// Tapping the title scrolls the list back to its first row.
		mActionBar.setOnTitleClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
					getExpandableListView().smoothScrollToPosition(0);
				}
			});

		// Set up our adapter
		mAdapter = new MyExpandableListAdapter();
		setListAdapter(mAdapter);

		mView = getExpandableListView();
		// The built-in indicator is removed because getGroupView inflates its own indicator image
		// for expanded and collapsed groups.
		mView.setGroupIndicator(null);

		// Group clicks are not consumed, so default expand/collapse handling applies
		mView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
					public boolean onGroupClick(ExpandableListView parent, View v,
																		 int groupPosition, long id) {
					// Leaving the click unconsumed also lets the list call the adapter's
					// onGroupExpanded and onGroupCollapsed, which switch Location updates.
					return false;
				}
			});


		mView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
					public boolean onChildClick(
												ExpandableListView parent, View v,
												int groupPosition, int childPosition, long id) {

					// childPosition indexes the same DeviceManager list that getChild reads, so
					// the stored map is the row the user tapped.
					switch(groupPosition) {

					case INSTALLED_APPS_GROUP:
						mSelectedMap = DeviceManager.mInstalledPackagesMaps.get(childPosition);
						showDialog(DIALOG_TOGGLE_APP);
						break;

					case CERTIFICATES_GROUP:
						mSelectedMap = DeviceManager.mCertificateMaps.get(childPosition);
						// A certificate row without a "description" entry opens nothing, yet it
						// still replaces mSelectedMap.
						if (mSelectedMap.get("description") != null) {
							showDialog(DIALOG_DESCRIPTION);
						}
						break;

					case ADD_ACCOUNT_GROUP:
						showDialog(DIALOG_ADD_ACCOUNT);
						break;

					case ADD_VPN_GROUP:
						showDialog(DIALOG_ADD_VPN);
						break;
					}
					// Clicks in the Location, Features, Phone, Storage, Accounts and VPNs groups
					// match no case and do nothing.
					return false;
				}
			});

		/*
		 * Filter for update broadcasts, registered in onResume()
		 */
		mUpdateIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.UPDATE_INTENT");

		// Expanded at start so the single "Add Email Account" row is visible; its group header is
		// drawn as a plain divider.
		mView.expandGroup(ADD_ACCOUNT_GROUP);
	}

	/**
	 * The framework calls this only the first time each ID is shown and then caches the result;
	 * any unknown ID returns null.
	 */
	protected Dialog onCreateDialog(int item) {
		Dialog dialog = null;

		switch (item) {

		case DIALOG_DESCRIPTION: {
			mDescriptionView = getLayoutInflater().inflate(R.layout.dialog_description, null);
			// The Close button's empty handler just dismisses the dialog; the text is filled in
			// later by onPrepareDialog.
			mDescriptionDialog = new AlertDialog.Builder(this)
				.setView(mDescriptionView)
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
				.create();

			dialog = mDescriptionDialog;
		}
		break;

		case DIALOG_ADD_ACCOUNT: {
			View addAccountView = getLayoutInflater().inflate(R.layout.dialog_account_add_view, null);

			// Declared final so the Add handler can read the fields after the user types.
			final EditText emailEditText = (EditText) addAccountView.findViewById(R.id.account_email_edit);
			final EditText passwordEditText = (EditText) addAccountView.findViewById(R.id.account_password_edit);

			dialog = new AlertDialog.Builder(this)
				.setTitle("Add Exchange Account")
				.setView(addAccountView)
				.setPositiveButton("Add", new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							String emailAddress = emailEditText.getText().toString();
							String password = passwordEditText.getText().toString();

							// The entered email address is passed as both of the first two
							// arguments.
							DeviceManager.addEmailAccount(emailAddress, emailAddress, password);

							// Reloading makes the Accounts group and its count reflect the new
							// account.
							SystemInfoActivity.this.reloadAsync();
						}
					})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
				.create();
		}
		break;

		case DIALOG_ADD_VPN: {
			// Reuses the account layout; the Add handler below reads no fields and only calls
			// reloadAsync.
			View addVpnView = getLayoutInflater().inflate(R.layout.dialog_account_add_view, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle("Add VPN")
				.setView(addVpnView)
				.setPositiveButton("Add", new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							SystemInfoActivity.this.reloadAsync();
						}
					})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
				.create();
		}
		break;

		case DIALOG_TOGGLE_APP: {
			// This title comes from the row selected when the dialog is first built;
			// onPrepareDialog replaces it on every showing.
			String appName = (String)mSelectedMap.get("textLabel");
			dialog = new AlertDialog.Builder(this)
				.setTitle(appName)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							// mSelectedMap is read at click time, so the package is the one from
							// the latest row tap, not from when the dialog was built.
							String packageName = (String)mSelectedMap.get("packageName");
							DeviceManager.toggleApplicationEnabledSetting(packageName);

							SystemInfoActivity.this.reloadAsync();
						}
					})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
				.create();
		}
		break;

		}

		return dialog;
	}

	/**
	 * Runs before every showing of a cached dialog, so per-row content and cleared fields belong
	 * here rather than in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int item, Dialog dialog) {

		switch (item) {

		case DIALOG_DESCRIPTION: {
			dialog.setTitle("Certificate Details");
			// R.id.textLabel is looked up in the inflated dialog_description view held by the
			// dialog.
			TextView textView = (TextView)dialog.findViewById(R.id.textLabel);
			textView.setText((String)mSelectedMap.get("description"));
		}
		break;

		case DIALOG_ADD_ACCOUNT: {
			EditText emailEdit = (EditText)dialog.findViewById(R.id.account_email_edit);
			// Clearing is needed because the cached dialog would otherwise show the previous email
			// and password.
			emailEdit.setText("");
			EditText passwordEdit = (EditText)dialog.findViewById(R.id.account_password_edit);
			passwordEdit.setText("");
		}
		break;

		case DIALOG_ADD_VPN: {
			EditText emailEdit = (EditText)dialog.findViewById(R.id.account_email_edit);
			emailEdit.setText("");
			EditText passwordEdit = (EditText)dialog.findViewById(R.id.account_password_edit);
			passwordEdit.setText("");
			EditText passwordEdit2 = (EditText)dialog.findViewById(R.id.account_password_edit);
			passwordEdit2.setText("");
		}
		break;

		case DIALOG_TOGGLE_APP: {
			// Unboxing a missing "enabled" entry would throw NullPointerException; for enabled
			// true and label "Maps" the title becomes "Disable Maps".
			Boolean enabled = (Boolean)mSelectedMap.get("enabled");
			String appName = (String)mSelectedMap.get("textLabel");
			dialog.setTitle((enabled ? "Disable " : "Enable ") + appName);
		}
		break;

		}
	}

	/**
	 * Code performed when activity becomes the user's focus
	 * (i.e. After onCreate() or onPause())
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume() >>>>");
		super.onResume();

		// The receiver is registered here and unregistered in onPause, so it only receives update
		// broadcasts while the activity is in the foreground.
		registerReceiver(mUpdateReceiver, mUpdateIntentFilter);

		reloadAsync();

		// onPause always turns updates off, so the static flag restores them if the Location group
		// was still expanded.
		if(mLocationGroupExpanded) {DeviceManager.setUpdatesEnabled(true);}
	}

	/**
	 * Code performed when activity begins to leave focus
	 * (i.e. Before onResume() or onStop())
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "onPause() >>>>");

		// Updates are switched off on every pause whether or not Location is expanded; onResume
		// decides whether to restore them.
		DeviceManager.setUpdatesEnabled(false); // Always must, it is static
		unregisterReceiver(mUpdateReceiver);

		super.onPause();
	}

	/**
	 * Code performed when activity is no longer visible
	 * (i.e. After onPause() or onDestroy())
	 */
	@Override
	public void onStop() {
		Log.d(TAG, "onStop() >>>>");
		super.onStop();
	}

	@Override
	public void onRestart() {
		Log.d(TAG, "onRestart() >>>>");
		super.onRestart();
	}


	/*
	 * Reload and repopulate the list
	 */
	@Override
	public void reloadAsync() {
		// DeviceManager's lists are refreshed first, from the package list as it is now, then the
		// base class reload runs.
		MdmAgent.updateInstalledPackages();
		// Refreshes the DeviceManager lists that the adapter reads directly, before the base class
		// reload.
		DeviceManager.getSystemInfo();
		super.reloadAsync();
	}




	/*
	 * Gather Phone Information details into a single String
	 * - used by mEmailAction to create output
	 */
	public static String getPhoneInfoString() {
		// With two rows this yields three lines, for example "<model> Phone Information:", then "
		// Battery: 80%" and "  Network: LTE".
		String phoneInfoString = Build.MODEL + " Phone Information:";
		int count = DeviceManager.mPhoneInfoMaps.size();
		for(int i=0; i<count; i++) {
			HashMap<String,Object> row = DeviceManager.mPhoneInfoMaps.get(i);
			phoneInfoString += "\n  " + row.get("textLabel") +
				": " + (String) row.get("detailTextLabel");
		}
		return phoneInfoString;
	}


	/*
	 * Gather Storage Information details into a single String
	 * - used by mEmailAction to create output
	 */
	public static String getStorageInfoString() {
		// Same layout as getPhoneInfoString: a model header, then one indented "label: detail"
		// line per storage row.
		String storageInfoString = Build.MODEL + " Storage Information:";
		int count = DeviceManager.mStorageInfoMaps.size();
		for(int i=0; i<count; i++) {
			HashMap<String,Object> row = DeviceManager.mStorageInfoMaps.get(i);
			storageInfoString += "\n  " + row.get("textLabel") +
				": " + (String) row.get("detailTextLabel");
		}
		return storageInfoString;
	}


	/*
	 * Gather Installed Apps details into a single String
	 * - used by mEmailAction to create output
	 */
	public static String getInstalledAppsString() {
		int count = DeviceManager.mInstalledPackagesMaps.size();
		// With 2 packages the header ends "Installed Applications  [2]:", followed by lines "  [1]
		// name" and "  [2] name", numbered from 1 not 0.
		String installAppsString = Build.MODEL + " Installed Applications  [" + count + "]:";
		for(int i=0; i<count; i++) {
			HashMap<String,Object> row = DeviceManager.mInstalledPackagesMaps.get(i);
			installAppsString += "\n  [" + (i+1) + "] " + row.get("textLabel");
		}
		return installAppsString;
	}


	/********************************************************************************************
	 *
	 *		ACTION BAR
	 *
	 *********************************************************************************************/


	/*
	 * Action Bar Class: EmailAction
	 * - Builds a system information output and emails it
	 */
	public class EmailAction extends ActionBar.AbstractAction {

		Context mContext;

		public EmailAction(Context context, int drawable) {
			super(drawable);
			mContext = context;
		}

		public void performAction(View view) {

			// The subject includes the model and the UDID returned by MdmAgent, so a received
			// report identifies its device.
			String subject = "MDM: system information from " + Build.MODEL + " [" + MdmAgent.getUDID() + "]";

			// The three summaries are joined with blank lines, read from the lists as gathered by
			// the last reload.
			String emailBody = getPhoneInfoString();
			emailBody += "\n\n" + getStorageInfoString();
			emailBody += "\n\n" + getInstalledAppsString();

			MdmAgent.email(mContext, subject, emailBody);
		}
	};

	/*
	 * Action Bar Class: HomeAction
	 * - does nothing when pressed
	 */
	public class HomeAction extends ActionBar.AbstractAction {

		Context mContext;

		public HomeAction(Context context, int drawable) {
			super(drawable);
			mContext = context;
		}

		/**
		 * Left empty so pressing the home icon does nothing.
		 */
		public void performAction(View view) {}
	};




	/*
	 * An ExpandableListAdapter that offers the info in our (@System) Groups
	 * - groups have children arrayLists
	 * - we have to override the following object methods
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		// Our static group titles
		private final String[] groups = { "Location", "System Features",
			"Phone Information", "Storage Information", "Installed Applications",
			"Certificates", "Accounts", "Add Email Account", "VPNs", "Add VPN" };


		/**
		 * The two add groups match no case and return null; their rows are drawn from fixed text
		 * instead of a map.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Object getChild(int groupPosition, int childPosition) {

			Object child = null;

			switch(groupPosition) {

			case LOCATION_GROUP: child = DeviceManager.mLocationMaps.get(childPosition); break;
			case FEATURES_GROUP: child = DeviceManager.mFeatureMaps.get(childPosition); break;
			case PHONE_INFO_GROUP: child = DeviceManager.mPhoneInfoMaps.get(childPosition); break;
			case STORAGE_INFO_GROUP: child = DeviceManager.mStorageInfoMaps.get(childPosition); break;
			case INSTALLED_APPS_GROUP: child = DeviceManager.mInstalledPackagesMaps.get(childPosition); break;
			case CERTIFICATES_GROUP: child = DeviceManager.mCertificateMaps.get(childPosition); break;
			case ACCOUNTS_GROUP: child = DeviceManager.mAccountsMaps.get(childPosition); break;
			case VPNS_GROUP: child = DeviceManager.mVpnProfilesMaps.get(childPosition); break;
			}

			return child;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// IDs are positions within a group, so the same ID repeats across groups.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			int count = 0;

			switch(groupPosition) {
			case LOCATION_GROUP: count = DeviceManager.mLocationMaps.size(); break;
			case FEATURES_GROUP: count = DeviceManager.mFeatureMaps.size(); break;
			case PHONE_INFO_GROUP: count = DeviceManager.mPhoneInfoMaps.size(); break;
			case STORAGE_INFO_GROUP: count = DeviceManager.mStorageInfoMaps.size(); break;
			case INSTALLED_APPS_GROUP: count = DeviceManager.mInstalledPackagesMaps.size(); break;
			case CERTIFICATES_GROUP: count = DeviceManager.mCertificateMaps.size(); break;
			case ACCOUNTS_GROUP: count = DeviceManager.mAccountsMaps.size(); break;
			case VPNS_GROUP: count = DeviceManager.mVpnProfilesMaps.size(); break;
			// Each add group always has exactly one row, the action label.
			case ADD_ACCOUNT_GROUP: count = 1; break;
			case ADD_VPN_GROUP: count = 1; break;
			}

			return count;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
								 View convertView, ViewGroup parent) {

			/*
			 * Called often (i.e. every time a group is expanded), so it only reads the
			 * already gathered maps.
			 */

			View view = null;
			// For the two add groups this map is null and is never read.
			@SuppressWarnings("unchecked")
				HashMap<String,Object> map =
				(HashMap<String,Object>) getChild(groupPosition, childPosition);

			switch(groupPosition) {

			case INSTALLED_APPS_GROUP:
			case LOCATION_GROUP:
			case FEATURES_GROUP:
			case PHONE_INFO_GROUP:
			case STORAGE_INFO_GROUP:
			case CERTIFICATES_GROUP:
			case ACCOUNTS_GROUP:
			case VPNS_GROUP:

				// A new row is inflated on every call; convertView is not reused.
				view = getLayoutInflater().inflate(R.layout.list_child_row_2_columns, null);

				TextView textLabelTextView = (TextView) view.findViewById(R.id.textLabel);
				textLabelTextView.setText((String)map.get("textLabel"));

				TextView detailTextLabelTextView = (TextView) view.findViewById(R.id.detailTextLabel);
				detailTextLabelTextView.setText((String)map.get("detailTextLabel"));
				break;

			case ADD_ACCOUNT_GROUP:
				view = getLayoutInflater().inflate(R.layout.list_child_row_1_line, null);
				textLabelTextView = (TextView) view.findViewById(R.id.textLabel);
				textLabelTextView.setText("Add Email Account");
				break;

			case ADD_VPN_GROUP:
				view = getLayoutInflater().inflate(R.layout.list_child_row_1_line, null);
				textLabelTextView = (TextView) view.findViewById(R.id.textLabel);
				textLabelTextView.setText("Add VPN");
				break;

			}

			return view;
		}

		@Override
		public Object getGroup(int groupPosition) {

			// Appends the row count to five titles; with 12 apps the header reads "Installed
			// Applications (12)", while Location, Phone, Storage and the add groups show no count.
			String groupString = groups[groupPosition];

			switch(groupPosition) {
			case FEATURES_GROUP: groupString += " (" + Integer.toString(DeviceManager.mFeatureMaps.size()) + ")"; break;
			case INSTALLED_APPS_GROUP: groupString += " (" + Integer.toString(DeviceManager.mInstalledPackagesMaps.size()) + ")"; break;
			case CERTIFICATES_GROUP: groupString += " (" + Integer.toString(DeviceManager.mCertificateMaps.size()) + ")"; break;
			case ACCOUNTS_GROUP: groupString += " (" + Integer.toString(DeviceManager.mAccountsMaps.size()) + ")"; break;
			case VPNS_GROUP: groupString += " (" + Integer.toString(DeviceManager.mVpnProfilesMaps.size()) + ")"; break;
			}

			return groupString;
		}

		/*
		 * return the number of show groups
		 */
		@Override
		public int getGroupCount() {
			// Always ten groups; empty ones stay in the list and are drawn as dividers.
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/*
		 * Get the corresponding view
		 * - only the name of the group is needed, and isExpanded is only used by the layout of the
		 * "expandable" type of view
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
								 ViewGroup parent) {

			/*
			 * Called often (i.e. every time a group is expanded), so it only reads the
			 * already gathered maps.
			 */

			// Illustrate a group as an "expandable"
			View view = null;
			// A group with no rows, such as zero certificates, falls to the divider branch and
			// shows no title.
			if(groupPosition != ADD_ACCOUNT_GROUP && groupPosition != ADD_VPN_GROUP
			   && getChildrenCount(groupPosition) > 0) {
				view = getLayoutInflater().inflate(R.layout.list_group_row_expandable, null);
				ImageView groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);
				groupIndicator.setImageResource(isExpanded ?
												R.drawable.ic_group_indicator_expanded :
												R.drawable.ic_group_indicator_collapsed);
				TextView textView = (TextView) view.findViewById(R.id.sectionTitle);
				String groupTitle = (String)getGroup(groupPosition);
				textView.setText(groupTitle);
			}

			// Illustrate an ADD_ACCOUNT_GROUP, ADD_VPN_GROUP or empty group as simple divider
			else {
				view = getLayoutInflater().inflate(R.layout.list_group_row_divider, null);
			}

			return view;
		}

		/*
		 * Return true cause every child is selectable
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/*
		 * Return true cause every group ID is unique, and static
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			// Collapsing Location stops DeviceManager updates and clears the flag, so onResume
			// will not turn them back on.
			if(groupPosition == LOCATION_GROUP) { DeviceManager.setUpdatesEnabled(false);
									 mLocationGroupExpanded = false;}
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			// Expanding Location starts updates and sets the static flag that onResume checks
			// after a pause.
			if(groupPosition == LOCATION_GROUP) { DeviceManager.setUpdatesEnabled(true);
									 mLocationGroupExpanded = true;}
		}

	}
}
