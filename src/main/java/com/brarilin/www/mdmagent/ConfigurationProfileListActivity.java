/*
 * Shows the installed configuration profiles in a one-group expandable list and drives device
 * enrollment. Enrollment data reaches onNewIntent three ways: the launch intent from onCreate, an
 * enroll-action or view intent delivered later, or an intent parsed from the URL typed into the
 * enroll dialog. The agent state is then reset, the bootstrap URL, server and challenge are
 * stored, and login runs. Managed dialogs and the loading broadcast receiver share the pending
 * alert title and message fields, which onPrepareDialog copies into a reused dialog each time it
 * is shown. Each onResume reloads the profile list, and tapping a row opens that profile's file in
 * a detail activity.
 */
package com.brarilin.www.mdmagent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.markupartist.android.widget.ActionBar;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdm.profile.Profile;
import com.brarilin.www.util.Log;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class ConfigurationProfileListActivity extends ExpandableListMenuActivity{
	private static final String TAG = "ConfigurationProfileListActivity";

	// results of startActivityForResult
	public final static int REQUEST_CODE_FINISH_REASON = 100;

	// request dialog id
	public static final int DIALOG_OK           = 1;
	public static final int DIALOG_MESSAGE      = 2;
	public static final int DIALOG_ENROLL       = 3;
	public static final int DIALOG_INVALID_ENROLLMENT_URL        = 4;

	/**
	 * Static handle to the latest created instance; the dialog callbacks below use it to finish
	 * the activity.
	 */
	private static ConfigurationProfileListActivity mActivity = null;

	private ActionBar mActionBar = null;
	private EnrollAction  mEnrollAction = null;
	private HomeAction mProfileListAction = null;

	private ArrayList<ConfigurationProfile> mConfigurationProfiles = null;

	/**
	 * The row the user last tapped; its file is handed to the detail activity.
	 */
	private ConfigurationProfile mSelectedProfile = null;

	private ExpandableListAdapter mAdapter;
	private ExpandableListView mView;

	/**
	 * Pending alert text; the profile status receiver and the enroll dialog write these, and
	 * onPrepareDialog reads them.
	 */
	private String mAlertDialogTitle = null;
	private String mAlertDialogMessage = null;

	/**
	 * Created only when the enroll dialog is first built; onPrepareDialog assumes it exists.
	 */
	private EditText mEnrollmentEditText = null;
	
    public IntentFilter	mLoadingIntentFilter;
	public BroadcastReceiver mProfileStatusReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() >>>>");

		super.onCreate(savedInstanceState);

		mActivity = this;

		MdmAgent.init(this);
		MdmAgent.setConfigurationProfileListActivity(this);

		DeviceManager.init(this);

		// Set layout
		setContentView(R.layout.configuration_profile_list_view);

		// ActionBar
		mActionBar = (ActionBar) findViewById(R.id.configuration_profile_list_actionbar);

		// The home action does nothing when tapped; it only shows the profile icon.
		mProfileListAction = new HomeAction(this, R.drawable.ic_profile);
		mActionBar.setHomeAction(mProfileListAction);
		// Created here but added to the bar only in onResume, and only while the device is not
		// logged in.
		mEnrollAction  = new EnrollAction(this, R.drawable.ic_enroll);

		mActionBar.setTitle("Profiles");
		mActionBar.setOnTitleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title scrolls the list back to the first row.
				getExpandableListView().smoothScrollToPosition(0);
			}
		});

		mAdapter = new MyExpandableListAdapter();
		setListAdapter(mAdapter);
		
		mView = getExpandableListView();
		
		mView.setGroupIndicator(null);
		
		mView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
	        public boolean onGroupClick(ExpandableListView parent, View v,
	                int groupPosition, long id) {
					// Returning true consumes the group click, so the single group can never be
					// collapsed.
					return true;
	        }
			});					
		
		mView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {				
				// Guards against a click on a stale row after the list has shrunk; there is a
				// single group, so childPosition indexes the profile list directly.
				if (childPosition < mConfigurationProfiles.size()){
					mSelectedProfile = mConfigurationProfiles.get(childPosition);
					if (mSelectedProfile.file != null)
						startConfigurationProfileActivity(0, mSelectedProfile.file);
				}			        				
				return false;
			}
		});	
		
		// getGroupCount is always 1, so this expands the one section once at startup.
		for (int i=0; i<mAdapter.getGroupCount(); i++) 
			mView.expandGroup(i);
		
	    // These filters and the status receiver are built once here; onResume registers them and
	    // onPause unregisters them.
	    mUpdateIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.UPDATE_INTENT");
	    
	    mLoadingIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.LOADING_INTENT");
	    mProfileStatusReceiver = new ProfileStatusReceiver();
	    
		Intent intent = getIntent();

		// The launch intent goes through the same path as later intents, so an enrollment launch
		// is handled on first start.
		onNewIntent(intent);
	}

	@Override
	protected void onNewIntent (Intent intent){
		Log.d(TAG, "onNewIntent() >>>>");
		
		MdmAgent.updateInstalledPackages();
		
		// cancel notification
		int notificationId = intent.getIntExtra("notificationId", 0);
		// A missing extra reads as 0, which means there is no notification to cancel.
		if (notificationId != 0) {
	    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    	nm.cancel(notificationId);
		}

		String action = intent.getAction();

		if (action != null){

			// Only these two actions trigger enrollment; any other non-null action falls through
			// to a token update when logged in.
			Boolean autoLoginViaIntent = action.equals("com.brarilin.www.mdmagent.ENROLL_ACTION");
			Boolean autoLoginViaScheme = action.equals("android.intent.action.VIEW");

			if (autoLoginViaIntent || autoLoginViaScheme) {
				String otaBootstrapURL = null;
				String server = null;
				String challenge = null;
				String smsPhoneNumber = null;
				if (autoLoginViaIntent){
					otaBootstrapURL = intent.getStringExtra("bootstrap_url");
					server          = intent.getStringExtra("server");
					challenge       = intent.getStringExtra("challenge");
					smsPhoneNumber  = intent.getStringExtra("sms");

					Log.d(TAG, "bootstrap_url: " + otaBootstrapURL + "\nserver: " + server + "\nchallenge: " + (challenge != null ? "****" : null) + "\nsms: " + smsPhoneNumber);
				}else if (autoLoginViaScheme){
					String intentString = intent.getDataString();

					// the data string carries the challenge, so only the scheme is logged
					Log.d(TAG, "scheme: " + intent.getScheme());

					Boolean error = false;
					// getQueryParameter throws UnsupportedOperationException on an opaque URI (one
					// without a hierarchical path), so only a hierarchical URI with a query string
					// yields values here.
					Uri uri = Uri.parse(intentString);
					try {
						otaBootstrapURL = uri.getQueryParameter("bootstrap_url");
						server          = uri.getQueryParameter("server");
						challenge       = uri.getQueryParameter("challenge");
						smsPhoneNumber  = uri.getQueryParameter("sms");
					} catch (UnsupportedOperationException e) {
						error=true;
						e.printStackTrace();
					}	
					// On a parse failure all four values stay null, so the missing-field check
					// below shows no second alert for a view intent.
					if(error==true)
					{
						error=false;

						AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle("Enroll Device")
						.setMessage("Invalid Enrollment URL - please verify and try again  ")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}				
						}).show();
						
					}

				}

				// Bootstrap URL, server and challenge are all required; the SMS number is
				// optional.
				if (otaBootstrapURL != null && server != null && challenge != null){

					// check if the profile already exists
					if (MdmAgent.State.loggedIn() && MdmAgent.areMdmPreferencesSet()) {
						AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle("Enroll Device")
						.setMessage("This device is already enrolled.  To re-enroll, remove all profiles and try again.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// finish activity
								mActivity.finish();
							}				
						}).show();			
					}else{
						// The state is reset to logged out before the new values are stored, so
						// login starts from a clean state.
						MdmAgent.State.set(MdmAgent.State.LOGGED_OUT, null);

						MdmAgent.setOtaBootstrapURL(otaBootstrapURL);
						MdmAgent.setServer(server);
						MdmAgent.setChallenge(challenge);
						if (smsPhoneNumber != null)
							MdmAgent.setSMSPhoneNumber(smsPhoneNumber);

						// A non-null return is an error text to show the user; null means login
						// was started without error.
						String errorString = MdmAgent.State.login();
						if (errorString != null){
							AlertDialog alert = new AlertDialog.Builder(this)
							.setTitle("Enroll Device")
							.setMessage(errorString)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}				
							}).show();
						}
					}
				}else {
					// Only the explicit enroll intent reports missing fields; a view intent with
					// missing parameters is ignored silently.
					if (autoLoginViaIntent){
						AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle("Enroll Device")
						.setMessage("Invalid Enrollment URL - please verify and try again  ")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}				
						}).show();
					}
				}
			}else {
				// With any other action, a logged-in device refreshes its token, and any error
				// text is shown.
				if (MdmAgent.State.loggedIn()){
					String errorString = MdmAgent.State.tokenUpdate();
					if (errorString != null){
						AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle("Mobile Device Management")
						.setMessage(errorString)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}				
						}).show();
					}
				}
			}
		}else
		{
			// Display messages passed from Notification
			String messageBody = intent.getStringExtra("message");
			// A null action with a message extra carries text from a notification, which is shown
			// as a plain alert.
			if(messageBody != null)
			{
			//Show alert dialog.
			AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle("Mobile Device Management")
				.setMessage(messageBody)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}				
				}).show();			
			}
			
		}

		super.onNewIntent(intent);
	}

	// start configuration profile activity
	public void startConfigurationProfileActivity(int notificationId, File configurationProfileFile) {
		// set intent
		Intent intent = new Intent(this, ConfigurationProfileActivity.class);

		// add notification id for cancelling notification and configurationProfileFile
		intent.putExtra("notificationId", notificationId);
		// The File is passed as a Serializable extra, and 0 for the id means there is no
		// notification to cancel.
		intent.putExtra("configurationProfileFile", configurationProfileFile);
		
		// start activity
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		// The result arrives in onActivityResult under REQUEST_CODE_FINISH_REASON.
		startActivityForResult(intent, REQUEST_CODE_FINISH_REASON);
		
		return;
	}

	// callback
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		switch (requestCode) {
		case REQUEST_CODE_FINISH_REASON:
			switch (resultCode) {
			case ConfigurationProfileActivity.RESULT_CODE_ENROLLMENT_FAILED:
				Bundle bundle = resultIntent.getExtras();
				if (bundle != null){
					// The list closes as well only when the detail activity reports a failed
					// enrollment both by result code and by the boolean extra.
					if (bundle.getBoolean("enrollment_failed", false))
						mActivity.finish();
				}
				break;
			default:
				break;
			}
		}
	}

	// Lifecycle events

	@Override
	public void onResume() {
		Log.d(TAG, "onResume() >>>>");

		super.onResume();

		// register receiver
		registerReceiver(mUpdateReceiver, mUpdateIntentFilter);
		registerReceiver(mProfileStatusReceiver, mLoadingIntentFilter);
		
		// The action bar is emptied each time, and the enroll button is shown only when logged
		// out.
		if (MdmAgent.State.loggedIn()){
			mActionBar.removeAllActions();
		}else{
			mActionBar.removeAllActions();
			mActionBar.addAction(mEnrollAction);
		}
		// reload
		reloadAsync();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause() >>>>");

		// unregister receiver
		unregisterReceiver(mUpdateReceiver);
		unregisterReceiver(mProfileStatusReceiver);

		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop() >>>>");

		try{
			// onPause normally has already unregistered both receivers; the catch absorbs the
			// exception a second unregister throws, and finally still calls super.onStop.
			unregisterReceiver(mUpdateReceiver);
			unregisterReceiver(mProfileStatusReceiver);
		}catch(Exception e){
			return;
		}finally{
			super.onStop();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() >>>>");

		try{
			// Any exception from the GCM cleanup is swallowed, and finally still calls
			// super.onDestroy.
			GCMRegistrar.onDestroy(this);
		}catch(Exception e){
			return;
		}finally{
			super.onDestroy();
		}
	}

	@Override
	public void onRestart() {
		Log.d(TAG, "onRestart() >>>>");

		super.onRestart();
	}

	// reload
	@Override
	public void reloadAsync() {
		// The old list is emptied before being replaced; the adapter reads the field on each call,
		// so it sees the new list.
		if (mConfigurationProfiles != null)
			mConfigurationProfiles.clear();

		// load the list of ConfigurationProfile
		mConfigurationProfiles = ConfigurationProfile.loadAll(this);		
		
		super.reloadAsync();		
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and then reused; per-show text is applied in
		// onPrepareDialog.
		Dialog dialog = null;

		DialogInterface.OnClickListener enrollButtonClickListener = new DialogInterface.OnClickListener()  {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// toString never returns null, so in practice only an empty field takes the
				// invalid-URL branch.
				String enrollmentURL = mEnrollmentEditText.getText().toString();

				if (enrollmentURL != null && enrollmentURL.length() > 0){
					// parse
					try {
						// The text is parsed as an intent URI, so the action, package and extras
						// come from the URL itself.
						Intent i = Intent.parseUri(enrollmentURL, Intent.URI_INTENT_SCHEME);

						String action = i.getAction();
						String packageString = i.getPackage();
						String otaBootstrapURL = i.getStringExtra("bootstrap_url");
						String server = i.getStringExtra("server");
						String challenge = i.getStringExtra("challenge");

						// The URL must name the enroll action, the agent package and three
						// non-empty values, otherwise the invalid-URL alert is shown.
						if (action != null && action.equals("com.brarilin.www.mdmagent.ENROLL_ACTION")
								&& packageString != null && packageString.equals("com.brarilin.www.mdmagent")
								&& otaBootstrapURL != null && otaBootstrapURL.length() != 0
								&& server != null && server.length() != 0
								&& challenge != null && challenge.length() != 0
								) {
							// A valid URL goes through the same enrollment path as an external
							// enroll intent.
							onNewIntent(i);
						}else{
							mAlertDialogTitle = "Enroll Device";
							mAlertDialogMessage = "Invalid Enrollment URL - please verify and try again  ";
							showDialog(DIALOG_INVALID_ENROLLMENT_URL);
						}
					} catch (URISyntaxException e) {
						mAlertDialogTitle = "Enroll Device";
						mAlertDialogMessage = "Invalid Enrollment URL - please verify and try again  ";
						showDialog(DIALOG_INVALID_ENROLLMENT_URL);

						e.printStackTrace();
					}
				}else{
					mAlertDialogTitle = "Enroll Device";
					mAlertDialogMessage = "Invalid Enrollment URL - please verify and try again  ";
					if (mAlertDialogMessage != null)
						showDialog(DIALOG_INVALID_ENROLLMENT_URL);
				}

			}
		};

		switch (id) {
		case DIALOG_MESSAGE:
			// An empty message is set at creation so the dialog has a message view that
			// onPrepareDialog can fill later; OK here finishes the activity.
			dialog = new AlertDialog.Builder(this)
			.setTitle(mAlertDialogTitle)
			.setMessage("")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// finish activity
					mActivity.finish();
				}
			})
			.create();    		
			break;				
		case DIALOG_OK:
			dialog = new AlertDialog.Builder(this)
			.setTitle(mAlertDialogTitle)
			.setMessage("")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// finish activity
					mActivity.finish();
				}
			})
			.create();    		
			break;
		case DIALOG_INVALID_ENROLLMENT_URL:
			// Unlike the other two alert dialogs, OK here only dismisses and leaves the activity
			// open.
			dialog = new AlertDialog.Builder(this)
			.setTitle(mAlertDialogTitle)
			.setMessage("")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();    		
			break;
		case DIALOG_ENROLL:
			// inflate enrollment URL field
			mEnrollmentEditText = (EditText) getLayoutInflater().inflate(R.layout.dialog_enroll, null);
			mEnrollmentEditText.setHint("Enter Enrollment URL");

			dialog = new AlertDialog.Builder(this)
			.setTitle("Enroll Device")
			.setView(mEnrollmentEditText)
			.setPositiveButton("Enroll", enrollButtonClickListener)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// cancel
				}
			})
			.create();     
			break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_OK:
			// Title and message are both refreshed only when a message is pending; otherwise the
			// reused dialog keeps its previous text.
			if(mAlertDialogMessage != null)
				((AlertDialog)dialog).setTitle(mAlertDialogTitle);
			if(mAlertDialogMessage != null)
				((AlertDialog)dialog).setMessage(mAlertDialogMessage);
			break;	
		case DIALOG_MESSAGE:
			if(mAlertDialogMessage != null)
				((AlertDialog)dialog).setTitle(mAlertDialogTitle);
			if(mAlertDialogMessage != null)
				((AlertDialog)dialog).setMessage(mAlertDialogMessage);
			break;	
		
		case DIALOG_INVALID_ENROLLMENT_URL:
			if(mAlertDialogMessage != null)
				((AlertDialog)dialog).setTitle(mAlertDialogTitle);
			if(mAlertDialogMessage != null)
				((AlertDialog)dialog).setMessage(mAlertDialogMessage);
			break;	
		case DIALOG_ENROLL:
			// clear texts
			mEnrollmentEditText.setText("");
			break;
		}
	}
	
	/**
	 * Custom ActionBar Items
	 */

	// HomeAction
	public class HomeAction extends ActionBar.AbstractAction {
		Context mContext;

		public HomeAction(Context context, int drawable) {
			super(drawable);
			mContext = context;
		}

		@Override
		public void performAction(View view) {
			// Called when the user selects the Home action.
		}
	}

	// EnrollAction
	public class EnrollAction extends ActionBar.AbstractAction {
		Context mContext;

		public EnrollAction(Context context, int drawable) {
			super(drawable);
			mContext = context;
		}

		@Override
		public void performAction(View view) {
			// Called when the user selects the Enroll Action item.
			// show enrollment dialog or alert device is already enrolled
			if (MdmAgent.State.loggedIn()){
				AlertDialog alert = new AlertDialog.Builder(ConfigurationProfileListActivity.this)
				.setTitle("Enroll Device")
				.setMessage("This device is already enrolled.  To re-enroll, remove all profiles and try again.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}				
				}).show();			
			}else{
				showDialog(DIALOG_ENROLL);
			}
		}
	}

    public class ProfileStatusReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			Bundle   extras = intent.getExtras();
			String action = intent.getAction();
			
			// A loading broadcast carries alertTitle and alertMessage extras; it raises DIALOG_OK,
			// whose OK button finishes the activity.
			if (action.equals("com.brarilin.www.mdmagent.LOADING_INTENT")){
				mAlertDialogTitle = extras.getString("alertTitle");
				mAlertDialogMessage = extras.getString("alertMessage");
				if(mAlertDialogMessage !=null)
						showDialog(DIALOG_OK);								
			}
		}
	}

	/**
	 *
	 * this class implements custom ExpandableListAdapter
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
            // One fixed section holds every profile.
            return 1;
		}

		/**
		 * @param groupPosition Group Position
		 * @return number of children in the passed group
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			// Before the first reload the list is null, so the section shows no rows.
			return mConfigurationProfiles != null ? mConfigurationProfiles.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		/**
		 * @param groupPosition Group Position
		 * @param childPosition Child Position
		 * @return data object at passed group and child position in list
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The group position is ignored; with one group the child position is the list index.
			return mConfigurationProfiles.get(childPosition);
		}

		/**
		 * @param groupPosition Group Position
		 * @return absoulte group id (in this case, basic position)
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * @param groupPosition Group Position
		 * @param childPosition Child Position
		 * @return absoulte child id (in this case, basic position)
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * @return true
		 */
		@Override
		public boolean hasStableIds() {
			// The ids are plain positions, so they stay stable only as long as the list is not
			// reordered between reloads.
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View groupRow = null;

			// A fresh row is inflated on every call and convertView is not reused.
			groupRow = inflater.inflate(R.layout.list_group_row, null);

			TextView titleTextView = (TextView)groupRow.findViewById(R.id.sectionTitle);
			String title;	

			// With profiles, the count is appended, so three profiles give "Installed
			// Configuration Profiles (3)".
			if (getChildrenCount(groupPosition) != 0)
                title = "Installed Configuration Profiles (" + mConfigurationProfiles.size() + ")";
			else
				title = "Installed Configuration Profiles";

			titleTextView.setText(title);
			return groupRow;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			Profile profile;

			// Each profile row shows its display name and description.
			profile= (Profile) getChild(groupPosition, childPosition);

			LayoutInflater inflater = getLayoutInflater();

			View childRow = inflater.inflate(R.layout.list_child_row, null);

			// imageView
			ImageView imageView = (ImageView)childRow.findViewById(R.id.imageView);
			imageView.setImageResource(R.drawable.ic_menu_profile);

			// textView
			TextView textView = (TextView)childRow.findViewById(R.id.textLabel);
			textView.setText(profile.PayloadDisplayName);

			// detailTextView
			TextView detailTextView = (TextView)childRow.findViewById(R.id.detailTextLabel);
			detailTextView.setText(profile.PayloadDescription);

			// accessory
			ImageView accessoryView = (ImageView) childRow.findViewById(R.id.accessoryView);
			accessoryView.setImageResource(R.drawable.ic_accessory_chevron);

			return childRow;
		}

		/**
		 * @param groupPosition Group Position
		 * @param childPosition Child Position
		 * @return true
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {			
			return true;
		}
	}

}
