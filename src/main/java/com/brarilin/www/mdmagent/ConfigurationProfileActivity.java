/*
 * Shows one configuration profile, loaded from a file passed in the launching intent, and lets the
 * user install, update or remove it. The inner adapter feeds the profile's display properties, its
 * payload list and an optional removal row to an expandable list. The adapter, the install footer
 * and the dialogs all branch on two facts: whether ConfigurationProfile.exists reports the profile
 * as installed, and whether mNotificationId is non-zero, which marks a pending ".new" file.
 * Install and removal go through managed dialogs built in onCreateDialog, and when device admin
 * must first be activated the work resumes in onActivityResult. A broadcast receiver, registered
 * in onResume and unregistered in onPause, drives the loading spinner and the result dialog and
 * can close the screen.
 */
package com.brarilin.www.mdmagent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdm.profile.Profile;
import com.brarilin.www.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class ConfigurationProfileActivity extends ExpandableListMenuActivity implements Animation.AnimationListener, View.OnClickListener
{
	private final static String TAG = "ConfigurationProfileActivity";

    /**
     * Result code and extra that the receiver sets for the caller when a loading broadcast ends
     * with an alert message.
     */
    public static final String EXTRA_ENROLLMENT_FAILED = "enrollment_failed";
    public static final int RESULT_CODE_ENROLLMENT_FAILED = 100;


	/**
	 * Points at the most recently created instance; inner listeners and receivers call finish and
	 * onBackPressed through it.
	 */
	private static ConfigurationProfileActivity mActivity = null;
	
	private ActionBar mActionBar = null;
	private BackAction mProfileAction = null;
	private InstallAction mInstallAction = null;
	private RemoveAction mRemoveAction = null;
	private ExpandableListView mView;
	private ExpandableListAdapter mAdapter;

	/**
	 * Non-zero only while the shown file is a pending ".new" profile, because onNewIntent resets
	 * it to zero for any other file name. While it is non-zero the screen offers install rather
	 * than removal, and a successful install calls deleteNew.
	 */
	private int mNotificationId = 0;
	private File mConfigurationProfileFile = null;
	private ConfigurationProfile mConfigurationProfile = null;

	/**
	 * Same map object as the loaded profile's displayProperties, assigned in onNewIntent; the
	 * adapter reads its entries in insertion order.
	 */
	private LinkedHashMap<String, String> mDisplayProperties = null;
	
	private ComponentName mDeviceAdminReceiver; 
	
	private AlertDialog mInstallDialog = null;
	private AlertDialog mRemoveDialog = null;
	private AlertDialog mDescriptionDialog = null;
	private View mDescriptionView = null;
	/**
	 * Set true by onPrepareDialog when the loading dialog is shown and set back to false wherever
	 * it is dismissed, so dismissDialog is only tried for a dialog believed to be showing.
	 */
	private Boolean mShowingLoadingDialog = false;
	
	/**
	 * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_XML = 0;
	public static final int DIALOG_INSTALL = 1;
	public static final int DIALOG_REMOVE = 2;
	public static final int DIALOG_REMOVE_WITH_PASSWORD = 3;
	public static final int DIALOG_LOADING = 4;
	public static final int DIALOG_OK = 5;
	
	public static final int REQUEST_CODE_CA_INSTALL = 400;
	
	/**
	 * These request codes tell onActivityResult whether activating device admin should be followed
	 * by install or by reinstall.
	 */
	static final int REQUEST_CODE_ENABLE_DEVICE_ADMIN = 1;
	static final int REQUEST_CODE_UPDATE_DEVICE_ADMIN = 2;
	static final int REQUEST_CODE_FINISH_REASON = 100;

	/**
	 * Passed unchanged to install and reinstall; read from the extra
	 * "profile_service_request_string", so it is null when that extra is absent.
	 */
	private String mFollowupProfileServiceRequest = null;
	
	/**
	 * Filled from a loading-finished broadcast and applied to the DIALOG_OK dialog in
	 * onPrepareDialog.
	 */
	private String mAlertDialogTitle = null;
	private String mAlertDialogMessage = null;
	
	public IntentFilter mCertificateInstalledIntentFilter;
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		Log.d(TAG, "onCreate() >>>>");
    	super.onCreate(savedInstanceState);
    	
    	mActivity = this;
    	
    	// Default result for the caller; the receiver replaces it with
    	// RESULT_CODE_ENROLLMENT_FAILED when a loading broadcast ends with an alert message.
    	setResult(RESULT_OK);
		
		mDeviceAdminReceiver = new ComponentName(this, MdmDeviceAdminReceiver.class);

    	Intent intent = getIntent();
    	// Reuses onNewIntent to load the profile, so the layout is built only if the file extra
    	// was present and ConfigurationProfile.load returned a profile.
    	onNewIntent(intent);
    	
    	if (mConfigurationProfile != null)
    	{
    		setContentView(R.layout.configuration_profile_view);

    		mActionBar = (ActionBar) findViewById(R.id.configuration_profile_actionbar);
    		mProfileAction = new BackAction(this, R.drawable.ic_profile_back);
    		mActionBar.setHomeAction(mProfileAction);
    		mActionBar.setTitle(mConfigurationProfile.PayloadDisplayName);
    		mActionBar.setOnTitleClickListener
    		(
    			new View.OnClickListener()
    			{
	    			/**
	    			 * If user clicks on action bar title, scroll list back to top
	    			 */
					
					@Override
					public void onClick(View v)
					{
						getExpandableListView().smoothScrollToPosition(0);
					}
    			}
    		);
    		
            mAdapter = new MyExpandableListAdapter();
    		setListAdapter(mAdapter);
    		
            mView = getExpandableListView();
    		mView.setGroupIndicator(null);
    		// Returning true consumes group clicks, so the groups expanded below cannot be
    		// collapsed by tapping their headers.
    		mView.setOnGroupClickListener
    		(
        		new ExpandableListView.OnGroupClickListener()
        		{
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
					{
						return true;
					}
        		}
    		);
    		mView.setOnChildClickListener
    		(
    			new ExpandableListView.OnChildClickListener()
    			{
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
					{
						// Positions 0, 1 and 2 are the properties, settings and remove groups; the
						// remove group exists only when getGroupCount returns 3.
						switch (groupPosition)
						{
						case PROPERTIES_GROUP:
							// The XML dialog can be reached only in debug mode; otherwise tapping
							// a property row does nothing.
							if (MdmAgent.getDebugMode()) showDialog(DIALOG_XML);
							break;
							
						case SETTINGS_GROUP:
				    		// Opens the details screen for the tapped payload with notification id
				    		// 0; its result comes back under REQUEST_CODE_FINISH_REASON.
				    		startConfigurationProfileDetailsActivity(0, mConfigurationProfile.file, childPosition);
							break;
							
						case REMOVE_PROFILE_GROUP:
							showDialog(DIALOG_REMOVE);
							break;
							
						default:
							// Ignore
							break;
						}
						
						return false;
					}
    			}
    		);
    		
    		// Expands every group once at start-up, and the consuming group click listener keeps
    		// them open.
    		for (int i = 0; i < mAdapter.getGroupCount(); i++)
    		{
    			mView.expandGroup(i);
    		}
    		
    		mInstallProfilePanel = findViewById(R.id.install_profile_panel);
    		mInstallProfileButton = (Button) findViewById(R.id.install_profile_button);
			// Tints each button background with a fixed ARGB color through a SRC_ATOP color
			// filter.
			mInstallProfileButton.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
    		mInstallProfileButton.setOnClickListener(this);
    		mCancelProfileButton = (Button) findViewById(R.id.cancel_profile_button);
			mCancelProfileButton.getBackground().setColorFilter(0xFFFE2E2E, PorterDuff.Mode.SRC_ATOP);
    		mCancelProfileButton.setOnClickListener(this);
    		// Must run after the panel and both buttons are looked up, because
    		// showInstallProfilePanel uses all three.
    		updateInstallProfilePanel();

    		// The filters are only created here; the receiver is registered against them in
    		// onResume.
    		mProfileStatusReceiver = new ProfileStatusReceiver();
			mProfileRemovedIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.PROFILE_REMOVED_INTENT");
			mLoadingIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.LOADING_INTENT");
	    	mCertificateInstalledIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.SCEP_CERT_INSTALLED_INTENT");
	    	
	  		// Skipped when the load fails, so only a screen that shows a profile plays the
	  		// slide-in transition.
	  		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    	}
    	else
    	{    	       	
	    	// No profile could be loaded, so there is nothing to show.
	    	finish();
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	// An intent without the file extra leaves all current state untouched.
    	File configurationProfileFile = (File) intent.getSerializableExtra("configurationProfileFile");
    	if (configurationProfileFile != null)
    	{
    		mConfigurationProfileFile = configurationProfileFile;
	    	mConfigurationProfile = ConfigurationProfile.load(mConfigurationProfileFile);
	    	mFollowupProfileServiceRequest = intent.getStringExtra("profile_service_request_string");
	    	mNotificationId = intent.getIntExtra("notificationId", 0);
	    	// Example: "profile.new" with notificationId 7 keeps 7, while "profile" with 7 becomes
	    	// 0. The null check on the file is already guaranteed by the enclosing test.
	    	if (mNotificationId != 0 && mConfigurationProfileFile != null && !mConfigurationProfileFile.getName().endsWith(".new"))
	    	{
	    		// Current file is not a new profile file, so don't use notification ID
	    		mNotificationId = 0;
	    	}
	    	        
	        if (mConfigurationProfile != null)
	        {
	        	// Left at its previous value when load returns null; onCreate then finishes
	        	// because mConfigurationProfile is null.
	        	mDisplayProperties = mConfigurationProfile.displayProperties;
	        }
    	}

        super.onNewIntent(intent);
    }

    /**
     * selectedProfileIndex is the payload's position in the settings group, which is also its
     * index in profiles.
     */
    public void startConfigurationProfileDetailsActivity(int notificationId, File configurationProfileFile, int selectedProfileIndex)
    {
    	Intent intent = new Intent(ConfigurationProfileActivity.this, ConfigurationProfileDetailsActivity.class);
    	intent.putExtra("notificationId", notificationId);
    	intent.putExtra("configurationProfileFile", configurationProfileFile);
    	intent.putExtra("selectedProfileIndex", selectedProfileIndex);
		// CLEAR_TOP reuses a details activity already in the task instead of stacking a second
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(intent, REQUEST_CODE_FINISH_REASON);
    }
    
    /**
     * Builds each managed dialog the first time its id is shown. showDialog caches the result, so
     * text chosen here, such as the install dialog title, stays fixed for later showings; content
     * that can change between showings is set in onPrepareDialog.
     */
    @SuppressLint("InflateParams")
	@Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;

    	switch (id)
    	{
    	case DIALOG_XML:
    		mDescriptionView = getLayoutInflater().inflate(R.layout.dialog_description, null);
    		mDescriptionDialog = new AlertDialog.Builder(this)
    		.setView(mDescriptionView)
    		.setTitle("Payload XML") // TODO: Externalize
    		.setNegativeButton("Close", new DialogInterface.OnClickListener() // TODO: Externalize
    		{
				@Override
    			public void onClick(DialogInterface dialog, int whichButton)
    			{
    				// Nothing
    			}
    		})
    		.create();
    		dialog = mDescriptionDialog;
    		break;

    	case DIALOG_INSTALL:
    		String title;
    		String message;
    		
    		// The title depends on whether the profile is already installed and whether it carries
    		// a SCEP or MDM payload; the message only switches between "update" and "install".
    		if (ConfigurationProfile.exists(this, mConfigurationProfile))
    		{
    			if (mConfigurationProfile.containsScepProfile() || mConfigurationProfile.containsMdmProfile())
    			{
    				title  = "Enroll Device";
	    			message = "Are you sure you want to update " + mConfigurationProfile.PayloadDisplayName + "?"; // TODO: Externalize
    			}
    			else
    			{
    				title  = "Update Profile";
    				message = "Are you sure you want to update " + mConfigurationProfile.PayloadDisplayName + "?"; // TODO: Externalize
    			}
    		}
    		else
    		{
    			if (mConfigurationProfile.containsScepProfile() || mConfigurationProfile.containsMdmProfile())
    			{
    				title  = "Enroll Device";
    				message = "Are you sure you want to install " + mConfigurationProfile.PayloadDisplayName + "?"; // TODO: Externalize
    			}
    			else
    			{
    				title  = "Install Profile";
    				message = "Are you sure you want to install " + mConfigurationProfile.PayloadDisplayName + "?"; // TODO: Externalize
    			}
    		}
    		
    		mInstallDialog = new AlertDialog.Builder(this)
    		.setTitle(title)
    		.setMessage(message)
    		.setPositiveButton
    		(
    			"OK", // TODO: Externalize
    			new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int whichButton)
    				{
						Context context = ConfigurationProfileActivity.this;
						// Admin status is read at click time, not when the dialog was built.
						DevicePolicyManager mgr = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
						boolean deviceAdminEnabled = mgr.isAdminActive(mDeviceAdminReceiver);
						
				    	if (ConfigurationProfile.exists(context, mConfigurationProfile))
				    	{
							// An MDM payload needs the device admin to be active. The outcome of
							// the request returns to onActivityResult as
							// REQUEST_CODE_UPDATE_DEVICE_ADMIN, which then reinstalls.
							if (mConfigurationProfile.containsMdmProfile() && !deviceAdminEnabled)
							{
								Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
								intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
								intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "In order to update this configuration profile, you must activate this device administrator"); // TODO: Externalize
								startActivityForResult(intent, REQUEST_CODE_UPDATE_DEVICE_ADMIN);
							}
				    		else if (mConfigurationProfile.reinstall(context, true, mFollowupProfileServiceRequest))
				    		{
				    			// With a SCEP payload the screen stays open after a successful
				    			// reinstall; the certificate-installed branch of
				    			// ProfileStatusReceiver finishes it.
				    			if (!mConfigurationProfile.containsScepProfile())
				    			{
									mConfigurationProfile.save(context);
									
									Toast.makeText(context, "Updated existing configuration profile", Toast.LENGTH_LONG).show();
									mActivity.finish();
				    			}
				    		}
				    		else // Reinstall failed - report an error to the user
				    		{
				    			new AlertDialog.Builder(mInstallDialog.getContext())
				    			.setTitle("Update Configuration Profile")
				    			.setMessage("The configuration profile is invalid.  Please contact your administrator.") // TODO: Externalize
				    			.setPositiveButton
				    			(
				    				"OK", // TODO: Externalize
				    				new DialogInterface.OnClickListener()
				    				{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											mActivity.finish();
										}
				    				}
				    			)
				    			.show();
				    		}
				    	}
				    	else
				    	{
			    			// Same admin check for a first install; the follow-up arrives as
			    			// REQUEST_CODE_ENABLE_DEVICE_ADMIN.
			    			if (mConfigurationProfile.containsMdmProfile() && !deviceAdminEnabled)
			    			{
			    				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			    				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
			    				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "In order to install this configuration profile, you must activate this device administrator"); // TODO: Externalize
			    				startActivityForResult(intent, REQUEST_CODE_ENABLE_DEVICE_ADMIN);
			    			}
				    		else if (mConfigurationProfile.install(context, true, mFollowupProfileServiceRequest))
				    		{
				    			if (!mConfigurationProfile.containsScepProfile())
				    			{
					    			// For a pending ".new" file, deleteNew runs before the profile
					    			// is saved.
					    			if (mNotificationId != 0)
					    			{
					    				mConfigurationProfile.deleteNew(context);
					    			}
					    			mConfigurationProfile.save(context);
									Toast.makeText(context, "Installed new configuration profile", Toast.LENGTH_LONG).show();
					    			mActivity.finish();
				    			}
				    		}
				    		else // Install failed - report an error to the user
				    		{
				    			new AlertDialog.Builder(mInstallDialog.getContext())
				    			.setTitle("Install Configuration Profile")
				    			.setMessage("The configuration profile is invalid.  Please contact your administrator.") // TODO: Externalize
				    			.setPositiveButton
				    			(
				    				"OK", // TODO: Externalize
				    				new DialogInterface.OnClickListener()
				    				{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											mActivity.finish();
										}
				    				}
				    			)
				    			.show();
				    		}
				    	}
    				}
    			}
    		)    		
    		.setNegativeButton
    		(
    			"Cancel", // TODO: Externalize
    			new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int whichButton)
    				{
    					// Nothing
    				}
    			}
    		)
    		.create();
    		
    		dialog = mInstallDialog;
    		break;
    		
    	case DIALOG_REMOVE:
    		// A profile whose removal is disallowed and that has no passcode gets only an
    		// informational dialog with no removal action.
    		if (mConfigurationProfile.PayloadRemovalDisallowed && !mConfigurationProfile.HasRemovalPasscode)
    		{
	    		mRemoveDialog = new AlertDialog.Builder(this)
	    		.setTitle("Remove Configuration Profile")
	    		.setMessage("Removal of this profile is not allowed.  Please contact your administrator.") // TODO: Externalize
	    		.setPositiveButton
	    		(
	    			"OK", // TODO: Externalize
	    			new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton)
	    				{
	    					// Nothing
	    				}
	    			}
	    		)
	    		.create();
    		}
    		else
    		{
	    		mRemoveDialog = new AlertDialog.Builder(this)
	    		.setTitle("Remove Configuration Profile")
	    		.setMessage("Are you sure you want to remove " + mConfigurationProfile.PayloadDisplayName + "?") // TODO: Externalize
	    		.setPositiveButton
	    		(
	    			"OK", // TODO: Externalize
	    			new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton)
	    				{
	    					// With a passcode, removeProfile runs only after the password dialog
	    					// accepts the entry.
	    					if (mConfigurationProfile.HasRemovalPasscode)
	    					{
	    						showDialog(DIALOG_REMOVE_WITH_PASSWORD);
	    					}
	    					else
	    					{
	    						removeProfile();
	    					}
	    				}
	    			}
	    		)
	    		.setNegativeButton
	    		(
	    			"Cancel", // TODO: Externalize
	    			new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton)
	    				{
	    					// Nothing
	    				}
	    			}
	    		)
	    		.create();
    		}
    		
    		dialog = mRemoveDialog;
    		break;
    		
    	case DIALOG_REMOVE_WITH_PASSWORD:
    		// A plain Dialog with its own layout; its OK and Cancel buttons are wired by hand
    		// instead of through AlertDialog.Builder.
    		final Dialog passwordDialog = new Dialog(this);
    		passwordDialog.setContentView(R.layout.dialog_password_prompt_view);
			passwordDialog.setTitle(getString(R.string.enter_removal_password));
			
			Button okButton = (Button) passwordDialog.findViewById(R.id.ok);
			okButton.setOnClickListener
			(
				new View.OnClickListener()
				{
	
					@Override
					public void onClick(View v)
					{
						EditText passwordEditText = (EditText) passwordDialog.findViewById(R.id.password_edit);
						String enteredPassword = passwordEditText.getText().toString();
						// Empty input gets its own prompt instead of being compared. A wrong
						// password keeps this dialog open so the user can retry.
						if (enteredPassword != null && enteredPassword.length() > 0)
						{
							// Exact, case-sensitive comparison against RemovalPassword.
							if (mConfigurationProfile.RemovalPassword.equals(enteredPassword))
							{
								removeProfile();
								passwordDialog.dismiss();
							}
							else
							{
								new AlertDialog.Builder(passwordDialog.getContext())
								.setMessage("Incorrect password") // TODO: Externalize
								.setPositiveButton
								(
									"OK", //TODO: Externalize
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Nothing
										}
									}
								)
								.show();
							}
						}
						else
						{
							new AlertDialog.Builder(passwordDialog.getContext())
							.setMessage("Please enter removal password") // TODO: Externalize
							.setPositiveButton
							(
								"OK", //TODO: Externalize
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Nothing
									}
								}
							)
							.show();
						}
					}
				}
			);
			Button cancelButton = (Button) passwordDialog.findViewById(R.id.cancel);
			cancelButton.setOnClickListener
			(
				new View.OnClickListener()
				{
	
					@Override
					public void onClick(View v)
					{
						passwordDialog.dismiss();
					}
				}
			);
			passwordDialog.show();
    		
    		dialog = passwordDialog;
    		break;    		
    		
    	case DIALOG_LOADING:
    		ProgressDialog loadingDialog = new ProgressDialog(this);
    		loadingDialog.setMessage("Loading...");
    		loadingDialog.setIndeterminate(true);
    		// Not cancelable, so it stays until a loading-finished broadcast, the
    		// certificate-installed broadcast or onResume dismisses it.
    		loadingDialog.setCancelable(false);
    		dialog = loadingDialog;
    		break;    	
    	
    	case DIALOG_OK:
    		dialog = new AlertDialog.Builder(this)
    		.setTitle(mAlertDialogTitle)
    		.setMessage("")
    		.setPositiveButton
    		(
    			"OK", // TODO: Externalize
    			new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int whichButton)
    				{
    					// finish the activity
    					mActivity.finish();
    				}
    			}
    		)
    		.create();
    		break;    	
    	}
		return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, including the first, and refreshes the
     * content that can change between showings.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	switch (id)
    	{
    	case DIALOG_XML:
    		TextView textLabel = (TextView) dialog.findViewById(R.id.textLabel);
    		// The XML is regenerated from the profile's dictionary each time the dialog is shown.
    		textLabel.setText(mConfigurationProfile.dictionary.toXMLPropertyList());
    		break;
    		
    	case DIALOG_LOADING:
    		mShowingLoadingDialog = true;
    		break;
    	case DIALOG_OK:
    		// A null value keeps whatever title or message the dialog already had.
    		if (mAlertDialogTitle != null)
    		{
    			((AlertDialog)dialog).setTitle(mAlertDialogTitle);
    		}
    		if (mAlertDialogMessage != null)
    		{
    			((AlertDialog)dialog).setMessage(mAlertDialogMessage);
    		}
    		break;
    	
    	default:
    		// Nothing
    	}
    }
    
	/**
	 * Continues the flows that had to leave this screen: device admin activation before install or
	 * reinstall, the details screen, and a certificate install.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_CODE_ENABLE_DEVICE_ADMIN:
    		// Any result other than RESULT_OK is only logged, leaving the screen open with nothing
    		// installed.
    		if (resultCode == RESULT_OK)
    		{
    			Log.i(TAG, "DeviceAdmin enabled");
    			// Repeats the install branch of the install dialog now that the admin is active,
    			// including deleteNew for a pending file; for SCEP profiles the screen stays open.
    			if (mConfigurationProfile.install(this, true, mFollowupProfileServiceRequest)) // If DeviceAdmin is activated, continue with installing profile
    			{
    				if (!mConfigurationProfile.containsScepProfile())
        			{
						if (mNotificationId != 0)
						{
							mConfigurationProfile.deleteNew(this);
						}
						mConfigurationProfile.save(this);
						Toast.makeText(this, "Installed new configuration profile", Toast.LENGTH_LONG).show();
						mActivity.finish();
        			}
    			}
    		}
    		else
    		{
    			Log.i(TAG, "DeviceAdmin enable failed/cancelled");
    		}
			break;
			
		case REQUEST_CODE_UPDATE_DEVICE_ADMIN:
    		if (resultCode == RESULT_OK)
    		{
    			Log.i(TAG, "DeviceAdmin enabled");
    			// Reinstall follow-up; this path also calls deleteNew before saving when
    			// mNotificationId is non-zero.
    			if (mConfigurationProfile.reinstall(this, true, mFollowupProfileServiceRequest)) // If DeviceAdmin is activated, continue with reinstalling profile
    			{
    				if (!mConfigurationProfile.containsScepProfile())
        			{
						if (mNotificationId != 0)
						{
							mConfigurationProfile.deleteNew(this);
						}
						mConfigurationProfile.save(this);
						Toast.makeText(this, "Updated existing configuration profile", Toast.LENGTH_LONG).show();
						mActivity.finish();
        			}
    			}
    		}
    		else
    		{
    			Log.i(TAG, "DeviceAdmin enable failed/cancelled");
    		}
			break;
			
		case REQUEST_CODE_FINISH_REASON:
    		// A details screen returning RESULT_CODE_PROFILE_REMOVED closes this screen too.
    		if (resultCode == ConfigurationProfileDetailsActivity.RESULT_CODE_PROFILE_REMOVED)
    		{
    			finish();
    		}
			break;
			
		case REQUEST_CODE_CA_INSTALL:
			if (resultCode == RESULT_OK)
			{
				Log.i(TAG, "onActivityResult(): KeyChain certificate install intent RESULT_OK");
			}
			else
			{
				Log.w(TAG, "onActivityResult(): KeyChain certificate install intent RESULT_CANCELED"); // The intent for installing the certificate has failed!
				// A cancelled certificate install removes the whole profile again through
				// removeProfile.
				removeProfile();
			}
			break;
			
		default:
			// Ignore
			break;
		}
	}

	/**
	 * Group positions shared by the adapter and the child click listener. The remove group comes
	 * last, so a group count of 2 drops it.
	 */
	private static final int PROPERTIES_GROUP = 0;
	private static final int SETTINGS_GROUP = 1;
	private static final int REMOVE_PROFILE_GROUP = 2;
	
	/**
	 * Computes counts and rows from the activity's fields and a fresh exists check on every call,
	 * so notifyDataSetChanged in onResume rebuilds the rows with the current install state.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Labels for the rows that follow the display properties, in the order Received,
		 * Removable, Contains.
		 */
		private final String[] additionalProperties = {"Received", "Removable", "Contains"};
		
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			Object child = null;
			int k = 0;

			switch (groupPosition)
			{
			case PROPERTIES_GROUP:
				// Positions below the map size are display properties, the next three positions
				// are the extra rows, and any later position returns null.
				if (childPosition < mDisplayProperties.size())
				{
					Set<String> keys = mDisplayProperties.keySet(); 
					Collection<String> values = mDisplayProperties.values();
					String key = "";
					String value = "";
					Iterator<String> keysItr = keys.iterator();
					Iterator<String> valuesItr = values.iterator();
					// Steps both iterators childPosition + 1 times, so they stop on the entry at
					// that index: childPosition 1 takes two steps and yields the second key and
					// value. The keys and values of a LinkedHashMap come in the same insertion
					// order, which keeps each pair matched.
					for (int i = 0; i <= childPosition; i++)
					{
						key = keysItr.next();
						value = valuesItr.next();
					}
					HashMap<String, String> map = new HashMap<String, String>();
					child = map;
					map.put("key", key);
					map.put("value", value);
				}
				else
				{
					if (childPosition == (k = mDisplayProperties.size()))
					{
						// The received time is the file's last-modified time, shown as month, day,
						// year and 24-hour time in the US locale.
						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy  HH:mm", Locale.US);
				    	HashMap<String, String> map = new HashMap<String, String>();
				    	child = map;
				    	map.put("key", additionalProperties[0]);
				    	map.put("value", sdf.format(mConfigurationProfileFile.lastModified()));
					}
					else if (childPosition == k + 1)
					{
						// Disallowed removal reads "No" unless a passcode exists; allowed removal
						// reads "Yes".
						String allowedString = mConfigurationProfile.PayloadRemovalDisallowed ? (mConfigurationProfile.HasRemovalPasscode ? "With passcode from administrator" : "No") : "Yes"; // TODO: Externalize
				    	HashMap<String, String> map = new HashMap<String, String>();
				    	child = map;
				    	map.put("key", additionalProperties[1]);
				    	map.put("value", allowedString);
					}
					else if (childPosition == k + 2)
					{
						StringBuilder contains = new StringBuilder();
						// Joins the payload display names with newlines, one per line; an empty
						// payload list gives an empty value.
						for (Profile profile : mConfigurationProfile.profiles)
						{
							if (contains.length() > 0)
							{
								contains.append("\n");
							}
							contains.append(profile.PayloadDisplayName);
						}
				    	HashMap<String, String> map = new HashMap<String, String>();
				    	child = map;
				    	map.put("key", additionalProperties[2]);
				    	map.put("value", contains.toString());
					}
				}
				break;
				
			case SETTINGS_GROUP:
				child = mConfigurationProfile.profiles.get(childPosition);
				break;
				
			case REMOVE_PROFILE_GROUP:
				child = mConfigurationProfile;
				break;
				
			default:
				// Ignore
				break;
			}

			return child;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are unique only within a group; hasStableIds reports them as stable.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			int count = 0;
			
			switch (groupPosition)
			{
			case PROPERTIES_GROUP:
				// In debug mode all three extra rows count, otherwise only one. Example: 4 display
				// properties give 7 rows in debug mode and 5 otherwise.
				count = mDisplayProperties.size() + (MdmAgent.getDebugMode() ? additionalProperties.length : additionalProperties.length - 2);
				break;
				
			case SETTINGS_GROUP:
				// One row per payload, in the order of mConfigurationProfile.profiles.
				count = mConfigurationProfile.profiles.size();
				break;
				
			// Gives one row when the profile is installed, no notification id is set, and removal
			// is either allowed or protected by a passcode; otherwise zero, so getChildView is
			// never asked for a remove row it cannot build.
			case REMOVE_PROFILE_GROUP:
				// Disable the action to remove profiles when in the process of installing a new profile needing notification id removed
				count = (mNotificationId == 0 && ConfigurationProfile.exists(mActivity, mConfigurationProfile)) ? 
						(
							mConfigurationProfile.PayloadRemovalDisallowed ? (mConfigurationProfile.HasRemovalPasscode ? 1 : 0) : 1
						)
						: 
						0;
				break;

			default:
				// Ignore
				break;
			}

			return count;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent)
		{
			View view = null;
			
			switch (groupPosition)
			{			
			case PROPERTIES_GROUP:
				// Outside debug mode the requested position is shifted by two. Example with 4
				// display properties and 5 rows: positions 0 to 4 read children 2 to 6, which are
				// the third and fourth properties, then Received, Removable and Contains.
				HashMap<String, String> pair = (HashMap<String, String>) getChild(groupPosition,
						MdmAgent.getDebugMode() ? childPosition : childPosition + 2);
				// A fresh row is inflated on every call; convertView is not reused.
				view = getLayoutInflater().inflate(R.layout.list_child_row_2_columns, null);
				
				TextView textLabel = (TextView) view.findViewById(R.id.textLabel);
				textLabel.setText(pair.get("key"));
				TextView detailTextLabel = (TextView) view.findViewById(R.id.detailTextLabel);
				detailTextLabel.setText(pair.get("value"));
				break;
				
			case SETTINGS_GROUP:
				Profile profile = (Profile) getChild(groupPosition, childPosition);
				
				view = getLayoutInflater().inflate(R.layout.list_child_row, null);
				
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.ic_menu_settings);
				
				textLabel = (TextView) view.findViewById(R.id.textLabel);
				textLabel.setText(profile.PayloadDisplayName);
				detailTextLabel = (TextView) view.findViewById(R.id.detailTextLabel);
				detailTextLabel.setText(profile.PayloadDescription);

				ImageView accessoryView = (ImageView) view.findViewById(R.id.accessoryView);
				accessoryView.setImageResource(R.drawable.ic_accessory_chevron);
				break;
				
			case REMOVE_PROFILE_GROUP:
				// Both branches build the same tinted remove button and differ only in which
				// dialog it opens. When removal is disallowed and there is no passcode, no view is
				// built.
				if (!mConfigurationProfile.PayloadRemovalDisallowed)
				{
					view = getLayoutInflater().inflate(R.layout.list_child_row_1_button, null);
					
					Button button = (Button) view.findViewById(R.id.remove_profile_button);
					button.getBackground().setColorFilter(0xFFFE2E2E, PorterDuff.Mode.SRC_ATOP);
					button.setOnClickListener
					(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								showDialog(DIALOG_REMOVE);
							}
						}
					);
				}
				else if (mConfigurationProfile.HasRemovalPasscode)
				{
					view = getLayoutInflater().inflate(R.layout.list_child_row_1_button, null);
					
					Button button = (Button) view.findViewById(R.id.remove_profile_button);
					button.getBackground().setColorFilter(0xFFFE2E2E, PorterDuff.Mode.SRC_ATOP);
					button.setOnClickListener
					(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								showDialog(DIALOG_REMOVE_WITH_PASSWORD);
							}
						}
					);
				}
				break;
				
			default:
				// Ignore
				break;
			}
			
			return view;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			// Ignore
			return null;
		}

		@Override
		public int getGroupCount()
		{
			// Three groups only for an installed profile that is not a pending ".new" file;
			// otherwise the remove group is left out.
			return (mNotificationId == 0 && ConfigurationProfile.exists(mActivity, mConfigurationProfile)) ? 3 : 2;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View view = null;
			
			switch (groupPosition)
			{
			case PROPERTIES_GROUP:
				view = getLayoutInflater().inflate(R.layout.list_group_row, null);
				TextView textView = (TextView) view.findViewById(R.id.sectionTitle);
				textView.setText
				(
					mNotificationId == 0 && ConfigurationProfile.exists(ConfigurationProfileActivity.this, mConfigurationProfile) ?
							"Installed Configuration Profile" // TODO: Externalize 
							:
							ConfigurationProfile.exists(ConfigurationProfileActivity.this, mConfigurationProfile) ?
									"Updated Configuration Profile to install" // TODO: Externalize
									: "New Configuration Profile to install" // TODO: Externalize
				);
				break;
				
			case SETTINGS_GROUP:
				view = getLayoutInflater().inflate(R.layout.list_group_row, null);
				((TextView) view.findViewById(R.id.sectionTitle)).setText("Settings"); // TODO: externalize 
				break;
				
			case REMOVE_PROFILE_GROUP:
				view = getLayoutInflater().inflate(R.layout.list_group_row_divider, null);
				break;
				
			default:
				// Ignore
				break;
			}
			
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			// Every row is selectable; the child click listener decides per group what a tap does.
			return true;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

	}
	
	/**
	 * Receives events from the footer slide-up animation; none of them needs any work.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Nothing
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		// Nothing
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		// Nothing
	}

	@Override
	public void onResume()
	{
		Log.d(TAG, "onResume() >>>>");
		super.onResume();

    	// Clears a loading dialog left over from before the pause. dismissDialog throws if that
    	// dialog was never shown, which is caught here.
    	if (mShowingLoadingDialog)
    	{
    		try
    		{
    			dismissDialog(DIALOG_LOADING);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
			mShowingLoadingDialog = false;
		}
		
		// One receiver is registered for three filters, and a single unregisterReceiver call
		// removes all three registrations. The adapter refresh that follows picks up install state
		// that changed while another screen was in front.
		registerReceiver(mProfileStatusReceiver, mCertificateInstalledIntentFilter, Context.RECEIVER_NOT_EXPORTED); 
		registerReceiver(mProfileStatusReceiver, mProfileRemovedIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(mProfileStatusReceiver, mLoadingIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		((BaseExpandableListAdapter) mView.getExpandableListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		Log.d(TAG, "onPause() >>>>");
		
		// Matches the registration in onResume, so broadcasts are handled only while the screen is
		// in front.
		unregisterReceiver(mProfileStatusReceiver);
		super.onPause();
	}

	@Override
	public void onStop()
	{
		Log.d(TAG, "onStop() >>>>");

		try
		{
			// By this point onPause has normally unregistered the receiver already. A second
			// unregisterReceiver throws IllegalArgumentException, which is swallowed here, and the
			// finally block still calls super.onStop.
			unregisterReceiver(mProfileStatusReceiver);
		}
		catch (Exception e)
		{
			// Nothing
		}
		finally
		{
			super.onStop();
		}
	}

	@Override
	public void onRestart()
	{
		Log.d(TAG, "onRestart() >>>>");
		super.onRestart();
	}
	
	/**
	 * Action bar button that opens the install dialog; the context passed in is stored but
	 * performAction does not read it.
	 */
	public class InstallAction extends ActionBar.AbstractAction
	{
		Context mContext;
		
		public InstallAction(Context context, int drawable)
		{
			super(drawable);
			mContext = context;
		}
		
		@Override
		public void performAction(View view)
		{
    		showDialog(DIALOG_INSTALL);
		}
	}
	
	/**
	 * Action bar button that opens the removal confirmation dialog.
	 */
	public class RemoveAction extends ActionBar.AbstractAction
	{
		Context mContext;
		
		public RemoveAction(Context context, int drawable)
		{
			super(drawable);
			mContext = context;
		}
		
		@Override
		public void performAction(View view)
		{
    		showDialog(DIALOG_REMOVE);
		}
	}
	
	/**
	 * Home action of the action bar; it goes back through onBackPressed, so the reverse slide
	 * transition plays.
	 */
	public class BackAction extends ActionBar.AbstractAction
	{
		Context mContext;
		
		public BackAction(Context context, int drawable)
		{
			super(drawable);
			mContext = context;
		}
		
		@Override
		public void performAction(View view)
		{
    		onBackPressed();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
	    super.onBackPressed();
  		// Plays the slide-out-right transition, the reverse of the one started in onCreate.
  		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	/**
	 * For an MDM payload, deactivates the device admin if it is active and logs the agent state
	 * out before removing. These steps run even if remove then returns false. Only a successful
	 * remove deletes the stored profile, shows a toast and finishes; after a failed remove the
	 * screen stays open without a message.
	 */
	@SuppressWarnings("deprecation")
	private void removeProfile()
	{
		if (mConfigurationProfile.containsMdmProfile())
		{
			DevicePolicyManager mgr = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			boolean deviceAdminEnabled = mgr.isAdminActive(mDeviceAdminReceiver);
			if (deviceAdminEnabled)
			{
				mgr.removeActiveAdmin(mDeviceAdminReceiver);
			}
			
			MdmAgent.State.logout(false);
		}
		if (mConfigurationProfile.remove(this))
		{
			mConfigurationProfile.delete(this);
			Toast.makeText(ConfigurationProfileActivity.this, "Removed configuration profile", Toast.LENGTH_SHORT).show();
			mActivity.finish();
		}
	}
	
	/**
	 * Puts an install action on the bar for a pending or uninstalled profile. Otherwise it adds a
	 * remove action when debug mode is on, removal is allowed, or a passcode exists; with none of
	 * these the bar has no actions.
	 */
	public void updateActionBar()
	{
		mActionBar.removeAllActions();
		if (mNotificationId != 0 || !ConfigurationProfile.exists(this, mConfigurationProfile))
		{
			mInstallAction = new InstallAction(this, R.drawable.ic_install);
			mActionBar.addAction(mInstallAction);
		}
		else
		{
			if (MdmAgent.getDebugMode() || !mConfigurationProfile.PayloadRemovalDisallowed || mConfigurationProfile.HasRemovalPasscode)
			{
				mRemoveAction = new RemoveAction(this, R.drawable.ic_remove);
				mActionBar.addAction(mRemoveAction);
			}
		}
	}
	
	private View mInstallProfilePanel;
	private Button mInstallProfileButton;
	private Button mCancelProfileButton;
	
	private void updateInstallProfilePanel()
	{
    	// The panel is looked up only in the success branch of onCreate, so this guard covers a
    	// layout that was never set.
    	if (mInstallProfilePanel != null)
    	{
	    	// Same condition as the install action: a pending ".new" file or a profile that is not
	    	// installed.
	    	if (mNotificationId != 0 || !ConfigurationProfile.exists(this, mConfigurationProfile))
	    	{
	    		showInstallProfilePanel(true);
	    	}
	    	else
	    	{
	    		showInstallProfilePanel(false);
	    	}
    	}
	}
	
	public IntentFilter mProfileRemovedIntentFilter;
	public IntentFilter mLoadingIntentFilter;

	public BroadcastReceiver mProfileStatusReceiver;
	
	/**
	 * certificate installed finishes the screen, profile removed backs out when the identifier
	 * matches, and loading shows or hides the spinner and may show a result dialog.
	 */
	public class ProfileStatusReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();

			if (intent.getAction().equals("com.brarilin.www.mdmagent.SCEP_CERT_INSTALLED_INTENT"))
			{
				Log.i(TAG, "StartActivityReceiver.onReceive(): certificate installed, finishing activity");
				
				intent.getIntExtra("notificationId", 0);
				
		    	// Dismisses the spinner and clears its flag before finishing.
		    	if (mShowingLoadingDialog)
		    	{
		    		try
		    		{
		    			dismissDialog(DIALOG_LOADING);
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
					mShowingLoadingDialog = false;
				}
				
				mActivity.finish();
			}
			else if (intent.getAction().equals("com.brarilin.www.mdmagent.PROFILE_REMOVED_INTENT"))
			{
				if (extras != null)
				{
					String removedProfileIdentifier = extras.getString("PayloadIdentifier");
					// Only a removal of this same profile, matched by PayloadIdentifier, closes
					// the screen.
					if (removedProfileIdentifier != null && removedProfileIdentifier.equals(mConfigurationProfile.PayloadIdentifier))
					{
						mActivity.onBackPressed();
					}
				}
			}
			else if (intent.getAction().equals("com.brarilin.www.mdmagent.LOADING_INTENT"))
			{
				// A true "loading" extra shows the spinner once; further true broadcasts while it
				// is showing are only logged.
				if (extras.getBoolean("loading", false))
				{
					if (!mShowingLoadingDialog)
					{
						Log.d(TAG, "onReceive() LOADING_INTENT >>>> LOADING:true");
						showDialog(DIALOG_LOADING);
					}
					else
					{
						Log.w(TAG, "onReceive() LOADING_INTENT >>>> LOADING:true ALREADY_SHOWING:" + String.valueOf(mShowingLoadingDialog));
					}
				}
				else
				{
					// A false "loading" extra is acted on only while the spinner is showing, and
					// the alert extras are read only in that case.
					if (mShowingLoadingDialog)
					{
						Log.d(TAG, "onReceive() LOADING_INTENT >>>> LOADING:false");
						
				    	try
				    	{
				    		dismissDialog(DIALOG_LOADING);
				    	}
				    	catch (Exception e)
				    	{
				    		e.printStackTrace();
				    	}
				    	mShowingLoadingDialog = false;

						mAlertDialogTitle = extras.getString("alertTitle");
						mAlertDialogMessage = extras.getString("alertMessage");

						// An alert message sets the caller's result to enrollment failed with
						// EXTRA_ENROLLMENT_FAILED and shows the OK dialog, whose button finishes
						// the screen. A null message leaves the screen open and the result
						// unchanged.
						if (mAlertDialogMessage != null)
						{
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(EXTRA_ENROLLMENT_FAILED, true);
                            mActivity.setResult(RESULT_CODE_ENROLLMENT_FAILED, resultIntent);

							showDialog(DIALOG_OK);
						}
					}
					else
					{
						Log.w(TAG, "onReceive() LOADING_INTENT >>>> LOADING:false ALREADY_SHOWING:" + String.valueOf(mShowingLoadingDialog));
					}
				}
			}
		}
	}
    
	/**
	 * Backs out of the screen when a broadcast names this profile's PayloadIdentifier, the same
	 * check as the removed branch of ProfileStatusReceiver.
	 */
	public class ProfileRemovedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
	
			if (extras != null)
			{
				String removedProfileIdentifier = extras.getString("PayloadIdentifier");
				if (removedProfileIdentifier != null && removedProfileIdentifier.equals(mConfigurationProfile.PayloadIdentifier))
				{
					mActivity.onBackPressed();
				}
			}
		}
	}
	
	/**
	 * Enables or disables both footer buttons on every call, but changes visibility and plays the
	 * slide animation only when the panel is not already in the requested state, so repeated calls
	 * do not replay it.
	 */
	private void showInstallProfilePanel(boolean show)
	{
		if (show)
		{
			mInstallProfileButton.setEnabled(true);
			mCancelProfileButton.setEnabled(true);
			if (mInstallProfilePanel.getVisibility() != View.VISIBLE)
			{
				mInstallProfilePanel.setVisibility(View.VISIBLE);
		  		Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.footer_appear);
		  		slideUp.setAnimationListener(this);
		  		mInstallProfilePanel.startAnimation(slideUp);
			}
		}
		else
		{
			mInstallProfileButton.setEnabled(false);
			mCancelProfileButton.setEnabled(false);
			if (mInstallProfilePanel.getVisibility() != View.GONE)
			{
				mInstallProfilePanel.setVisibility(View.GONE);
		  		Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.footer_disappear);
				mInstallProfilePanel.startAnimation(slideDown);
			}
		}
	}

	/**
	 * Footer buttons: install opens the install dialog and cancel behaves like back.
	 */
	@Override
	public void onClick(View view) 
	{
		switch (view.getId())
		{
		case R.id.install_profile_button:
    		showDialog(DIALOG_INSTALL);
    		break;

		case R.id.cancel_profile_button:
    		onBackPressed();
    		break;
		
		default:
			break;
		}
	}
}
