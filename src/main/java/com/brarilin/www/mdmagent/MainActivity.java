/*
 * Entry screen that reads an enrollment request from the launching intent and hands it to
 * MdmAgent. The request comes either from the extras of an ENROLL_ACTION intent or from the query
 * parameters of a VIEW intent's data URI, and it carries a bootstrap URL, server, challenge and
 * optional SMS number. MdmAgent stores these and logs in; other intents trigger a token update
 * when already logged in. onCreate then builds the action bar actions and broadcast receivers and
 * opens the profile list. Every navigation path records the chosen screen in the static
 * mCurrentActivityIndex. reloadCurrentTab, updateActionBar and Receiver all switch on that index,
 * so it must track the screen last launched.
 */
package com.brarilin.www.mdmagent;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.brarilin.www.util.Log;

import java.io.File;

public class MainActivity extends ActivityGroup 
{
    private final static String TAG = "MainActivity";

    static final String APP_TAG = "MdmAgent";

    /**
     * Screen indexes used as switch keys in setCurrentActivity, reloadCurrentTab, updateActionBar
     * and Receiver; each value must stay distinct.
     */
    private static final int PROFILE_LIST_ACTIVITY = 0;
    private static final int PROFILE_ACTIVITY = 1;
    private static final int PROFILE_DETAILS_ACTIVITY = 2;
    private static final int SYSTEMINFO_ACTIVITY = 3;
    private static final int SETTINGS_ACTIVITY = 4;
    private static final int WIFIADMIN_ACTIVITY = 5;
    private static final int DEVICEADMIN_ACTIVITY = 6;

    /**
     * Static, so every instance shares it; onCreate assigns it, and child activities are looked up
     * in it by their id strings.
     */
    private static LocalActivityManager mLocalActivityManager = null;
    /**
     * updateActionBar calls methods on this without a null check, so it must be assigned before
     * that method runs.
     */
    private static ActionBar mActionBar = null;

    /**
     * Starts at PROFILE_LIST_ACTIVITY (0) and changes only when setCurrentActivity reaches a
     * launch or one of the two start helpers runs.
     */
    private static int mCurrentActivityIndex = 0;

    /**
     * Both receivers are Receiver instances, which tell the loading and update broadcasts apart by
     * action, so one class serves both filters.
     */
    public IntentFilter mLoadingIntentFilter;
    public BroadcastReceiver mLoadingReceiver;
    public IntentFilter mUpdateIntentFilter;
    public BroadcastReceiver mUpdateReceiver;

    /**
     * Created once in onCreate and read by updateActionBar; several screens share the HomeAction
     * class with different icons because every HomeAction leads to the profile list.
     */
    private HomeAction          mProfileListAction      = null;
    private BackAction          mProfileAction          = null;
    private BackAction          mProfileDetailsAction   = null;
    private HomeAction          mSystemInfoAction       = null;
    private HomeAction          mSettingsAction         = null;
    private CheckInAction       mCheckInAction          = null;
    
    /**
     * Records whether DIALOG_LOADING is up, so repeated loading broadcasts show or dismiss it only
     * once per change.
     */
    private Boolean mShowingLoadingDialog = false;
    /**
     * Id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    public static final int DIALOG_LOADING = 0;

    public class SettingsAction extends ActionBar.AbstractAction 
    {
        Context mContext;

        public SettingsAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }

        /**
         * Switches to the settings screen and records SETTINGS_ACTIVITY as current.
         */
        public void performAction(View view) {
            MainActivity.this.setCurrentActivity(SETTINGS_ACTIVITY, false);
        }
    }

    public class InfoAction extends ActionBar.AbstractAction 
    {
        Context mContext;

        public InfoAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }

        /**
         * Switches to the system information screen.
         */
        public void performAction(View view) {
            MainActivity.this.setCurrentActivity(SYSTEMINFO_ACTIVITY, false);
        }
    }

    public class HomeAction extends ActionBar.AbstractAction 
    {
        Context mContext;

        public HomeAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }

        /**
         * Every HomeAction returns to the profile list, whatever icon it was built with.
         */
        public void performAction(View view) {
            MainActivity.this.setCurrentActivity(PROFILE_LIST_ACTIVITY, false);
        }
    }

    public class BackAction extends ActionBar.AbstractAction 
    {
        Context mContext;

        public BackAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }

        /**
         * Delegates to the activity's normal back handling, so the back icon behaves like the
         * device back key.
         */
        public void performAction(View view) {
            MainActivity.this.onBackPressed();
        }
    }

    public class ReloadAction extends ActionBar.AbstractAction 
    {
        private Context mContext;

        public ReloadAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }

        /**
         * reloadCurrentTab decides which child to refresh from mCurrentActivityIndex.
         */
        public void performAction(View view) {
            MainActivity.this.reloadCurrentTab();
        }
    }
    
    public class CheckInAction extends ActionBar.AbstractAction 
    {
        Context mContext;
        public CheckInAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }
        /**
         * Sends an Authenticate intent through MdmIntentService using the context captured at
         * construction.
         */
        public void performAction(View view) {
            Intent mdmIntent = new Intent("com.brarilin.www.mdm.Authenticate");
            MdmIntentService.runIntentInService(mContext, mdmIntent);
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // MdmAgent must be initialised before any MdmAgent.State call below reads or changes
        // enrollment state.
        MdmAgent.init(getApplicationContext());
        
        // Set for any enroll or view intent, even one missing parameters; it drives the second
        // login attempt at the end of onCreate.
        Boolean loggingIn = false;
        
        Intent intent = getIntent();
        String action = intent.getAction();
        
        if (action != null) {
        	Boolean enrollIntent = action.equals("com.brarilin.www.mdmagent.ENROLL_ACTION");
        	Boolean viewIntent = action.equals(Intent.ACTION_VIEW);
    		String bootstrapURL = null;
    		String server = null;
    		String challenge = null;
    		String sms = null;
        	if (enrollIntent || viewIntent) {
        		loggingIn = true;
        		// Enroll intents carry the values as string extras; absent extras come back null.
        		if (enrollIntent) {
	                bootstrapURL = intent.getStringExtra("bootstrap_url");
	                server = intent.getStringExtra("server");
	                challenge = intent.getStringExtra("challenge");
	                sms = intent.getStringExtra("sms");
	                Log.d(TAG, "bootstrap_url: " + bootstrapURL + '\n' + "server: " + server + '\n' + "challenge: " + challenge + '\n' + "sms: " + sms);        			
        		} else if (viewIntent) {
                    // View intents carry the values in the data URI's query; a query of
                    // server=a&bootstrap_url=b&challenge=c yields server "a", bootstrapURL "b",
                    // challenge "c" and sms null.
                    String urlString = intent.getDataString();
                    Log.d(TAG, urlString);
                    Uri uri = Uri.parse(urlString);
                    server = uri.getQueryParameter("server");
                    bootstrapURL = uri.getQueryParameter("bootstrap_url");
                    server = uri.getQueryParameter("server");
                    challenge = uri.getQueryParameter("challenge");
                    sms = uri.getQueryParameter("sms");
        		}
        	}
                
            // Bootstrap URL, server and challenge are all required, while sms is optional; if any
            // is missing, the intent falls through to the token-update branch.
            if (bootstrapURL != null && server != null && challenge != null) {  
            	// An already enrolled device with stored preferences is only told so; nothing is
            	// changed.
            	if (MdmAgent.State.loggedIn() && MdmAgent.areMdmPreferencesSet()) {
            		
    				AlertDialog.Builder alert = new AlertDialog.Builder(this);
    				alert.setTitle("Enroll Device");
    				alert.setMessage("This device is already enrolled.  To re-enroll, remove all profiles and try again.");
    				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    					}
    				});
    				alert.show();	
    				
            	} else {               		
                	// The state is forced to LOGGED_OUT before the new values are stored, then
                	// login runs.
                	MdmAgent.State.set(MdmAgent.State.LOGGED_OUT, null);
                	MdmAgent.setOtaBootstrapURL(bootstrapURL);
                	MdmAgent.setServer(server);
                	MdmAgent.setChallenge(challenge);
                	if (sms != null) {
                		MdmAgent.setSMSPhoneNumber(sms);
                	}

                	// login and tokenUpdate return null on success and an error text otherwise;
                	// that text is shown in a dialog with a dismiss-only OK button.
                	String errorString = MdmAgent.State.login();
        
                    if (errorString != null) {
    					AlertDialog.Builder alert = new AlertDialog.Builder(this);
    					alert.setTitle("Enroll Device");
    					alert.setMessage(errorString);
    					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {
    						}
    					});
    					alert.show();
                    }
            	}
            } else {
            	// handle odd Intents as updates
            	
            	if (MdmAgent.State.loggedIn()) {   		
            		// Only tried when already logged in; a logged-out device receiving incomplete
            		// parameters gets no token update here.
            		String errorString = MdmAgent.State.tokenUpdate();
                    if (errorString != null) {
    					AlertDialog.Builder alert = new AlertDialog.Builder(this);
    					alert.setTitle("Mobile Device Management");
    					alert.setMessage(errorString);
    					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {
    						}
    					});
    					alert.show();
                    }
            	}
            }
        }
        
        // Stored in the static field so reloadCurrentTab and Receiver can reach the child
        // activities.
        mLocalActivityManager = this.getLocalActivityManager();
        
        DeviceManager.init(this);
        
        // These instances are what updateActionBar installs; the settings action is assigned
        // directly rather than through a setter.
        setProfileListAction(   new  HomeAction(this, R.drawable.ic_profile));
        setProfileAction(       new  BackAction(this, R.drawable.ic_profile_back));
        setProfileDetailsAction(new  BackAction(this, R.drawable.ic_settings_back));
        setSystemInfoAction(    new  HomeAction(this, R.drawable.ic_info));
        				mSettingsAction = new  HomeAction(this, R.drawable.ic_setting);
        setCheckInAction(		new CheckInAction(this, R.drawable.ic_reload));
        				
				mLoadingReceiver = new Receiver();
				// Each filter matches a single action, which is how Receiver.onReceive tells the
				// two broadcasts apart.
				mLoadingIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.LOADING_INTENT");
				mLoadingIntentFilter.setPriority(0);
				
				mUpdateReceiver = new Receiver();
				mUpdateIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.UPDATE_INTENT");
				
		        // The profile list is always opened first, whichever intent started the activity.
		        setCurrentActivity(PROFILE_LIST_ACTIVITY, false);
		        
		        // Second login attempt. For an enroll intent missing its challenge, loggingIn is
		        // true but the first block skipped login, so login runs here if the state is
		        // logged out and any error is shown.
		        if (loggingIn) {
					if (MdmAgent.State.loggedOut()) {
				    	String errorString = MdmAgent.State.login();
				    	if (errorString != null) {
							AlertDialog.Builder alert = new AlertDialog.Builder(this);
							alert.setTitle("Enroll This Device");
							alert.setMessage(errorString);
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
							alert.show();
				    	}
					}
		        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The menu is inflated from R.layout.options_menu, and the item ids below come from it.
        inflater.inflate(R.layout.options_menu, menu);
        return true;
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All four items are re-enabled every time the menu opens.
        menu.findItem(R.id.profiles_menu        ).setEnabled(true);
        menu.findItem(R.id.messages_menu		).setEnabled(true);
        menu.findItem(R.id.systeminfo_menu		).setEnabled(true);
        menu.findItem(R.id.settings_menu		).setEnabled(true);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    // messages_menu has no case here, so it goes to the superclass and its result is returned.
	    switch (item.getItemId()) {
	    case R.id.profiles_menu:
	    	setCurrentActivity(PROFILE_LIST_ACTIVITY, true);
	        break;
	    case R.id.systeminfo_menu:
	    	setCurrentActivity(SYSTEMINFO_ACTIVITY, true);
	        break;
	    case R.id.settings_menu:
	    	setCurrentActivity(SETTINGS_ACTIVITY, true);
	        break;
	    default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	/**
	 * Each case casts the child found under a fixed id string, so those ids and types must match
	 * how the children are registered; other indexes do nothing.
	 */
	public void reloadCurrentTab() {
        switch (mCurrentActivityIndex) {
        case PROFILE_LIST_ACTIVITY:
        	((ConfigurationProfileListActivity) mLocalActivityManager.getActivity("Configuration Profiles")).reloadAsync();
        	break;
        case SYSTEMINFO_ACTIVITY:
        	((SystemInfoActivity) mLocalActivityManager.getActivity("System Info")).reloadAsync();
        	break;
        case WIFIADMIN_ACTIVITY:
        	((WifiAdminActivity) mLocalActivityManager.getActivity("Wi-Fi Settings")).reloadAsync();
        	break;
        case DEVICEADMIN_ACTIVITY:
        	((DeviceAdminActivity) mLocalActivityManager.getActivity("Device Admin")).updateButtonStates();
        	break;
        }
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch(id) {
        case DIALOG_LOADING:
        	ProgressDialog loadingDialog = new ProgressDialog(this);
        	loadingDialog.setMessage("Loading..."); // you can set this to whatever you want
        	loadingDialog.setIndeterminate(true);
        	loadingDialog.setCancelable(false);
            dialog = loadingDialog;
            break;
        default:
        	dialog = null;
        }
        return dialog;
    }
    
    /**
     * Handles both broadcasts on the activity's behalf, reading and changing its dialog flag and
     * current index.
     */
    public class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if (intent.getAction().equals("com.brarilin.www.mdmagent.LOADING_INTENT")) {
                Bundle extras = intent.getExtras();
            	// A missing "loading" extra counts as false and hides the dialog.
            	if (extras.getBoolean("loading", false)) {
            		if (! mShowingLoadingDialog) {
            			showDialog(DIALOG_LOADING);
            			mShowingLoadingDialog = true;
            		}
            	} else {
            		// The flag check avoids calling dismissDialog for a dialog never shown, which
            		// the platform rejects with IllegalArgumentException.
            		if (mShowingLoadingDialog) {
            			dismissDialog(DIALOG_LOADING);
            			mShowingLoadingDialog = false;
            		}
            	}
            } else if (intent.getAction().equals("com.brarilin.www.mdmagent.UPDATE_INTENT")) {
                Log.d(TAG, "onReceive() UPDATE_INTENT >>>>");
                // Only the system information screen reacts to updates; it tells its expandable
                // list to redraw from the adapter, which must be a BaseExpandableListAdapter.
                switch (mCurrentActivityIndex) {
                case SYSTEMINFO_ACTIVITY:
                {
                	SystemInfoActivity systemInfoActivity = (SystemInfoActivity) mLocalActivityManager.getActivity("System Info");
        			((BaseExpandableListAdapter) systemInfoActivity.getExpandableListAdapter()).notifyDataSetChanged();
                }
                	break;
                }	
            }
            
        }
    }

    /**
     * Each case launches with NEW_TASK and CLEAR_TOP, so an existing instance is brought forward
     * and activities above it are finished. An index with no case, such as WIFIADMIN_ACTIVITY (5),
     * returns early and leaves mCurrentActivityIndex unchanged.
     */
    public void setCurrentActivity(int activityIndex, boolean pushOnStack) {
            
        switch (activityIndex) {
        case PROFILE_LIST_ACTIVITY:
            startActivity(new Intent(this, ConfigurationProfileListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
        case PROFILE_ACTIVITY:
            startActivity(new Intent(this, ConfigurationProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
        case PROFILE_DETAILS_ACTIVITY:
            startActivity(new Intent(this, ConfigurationProfileDetailsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
        case SYSTEMINFO_ACTIVITY:
            startActivity(new Intent(this, SystemInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
        case SETTINGS_ACTIVITY:
            startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
        default:
            return;
        }
        mCurrentActivityIndex = activityIndex;    
    }
    
    /**
     * Passes the notification id and the profile File, a Serializable extra, then records
     * PROFILE_ACTIVITY as current.
     */
    public void startConfigurationProfileActivity(int notificationId, File file) {
        Intent activityIntent = (new Intent(this, ConfigurationProfileActivity.class));
        activityIntent.putExtra("notificationId", notificationId);
        activityIntent.putExtra("configurationProfileFile", file);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activityIntent);
        mCurrentActivityIndex = PROFILE_ACTIVITY;
    }
   

    /**
     * Like startConfigurationProfileActivity, plus the index of the selected profile, and records
     * PROFILE_DETAILS_ACTIVITY.
     */
    public void startConfigurationProfileDetailsActivity(int selectedNotificationId, File file, int selectedProfileIndex) {
        Intent activityIntent = (new Intent(this, ConfigurationProfileDetailsActivity.class));
        activityIntent.putExtra("notificationId", selectedNotificationId);
        activityIntent.putExtra("configurationProfileFile", file);
        activityIntent.putExtra("selectedProfileIndex", selectedProfileIndex);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activityIntent);
        mCurrentActivityIndex = PROFILE_DETAILS_ACTIVITY;
    }

    /**
     * Clears every action first so each screen starts from an empty set. The check-in action is
     * added only on the profile list and settings screens, and only in debug mode. The Wi-Fi and
     * device admin screens reuse the profile back action as home.
     */
    protected void updateActionBar(int activityCode) {
    	
    	mActionBar.removeAllActions();
        
        switch (activityCode) {
        case PROFILE_LIST_ACTIVITY:
        	mActionBar.clearHomeAction();
        	mActionBar.setHomeAction(getProfileListAction());
        	mActionBar.setTitle("Profiles");
        	if (MdmAgent.getDebugMode()) {
        		mActionBar.addAction(getCheckInAction());
        	}
        	break;
        case PROFILE_ACTIVITY:
        	mActionBar.clearHomeAction();
        	mActionBar.setHomeAction(getProfileAction());
        	mActionBar.setTitle("Configuration Profile");
        	break;
        case PROFILE_DETAILS_ACTIVITY:
        	mActionBar.clearHomeAction();
        	mActionBar.setHomeAction(getProfileDetailsAction());
        	mActionBar.setTitle("Profile Details");
        	break;
        case SYSTEMINFO_ACTIVITY:
        	mActionBar.clearHomeAction();
        	mActionBar.setHomeAction(getSystemInfoAction());
        	mActionBar.setTitle("System Information");
        	break;
        case SETTINGS_ACTIVITY:
        	mActionBar.clearHomeAction();
        	mActionBar.setHomeAction(mSettingsAction);
        	mActionBar.setTitle("Settings");
        	if (MdmAgent.getDebugMode()) {
        		mActionBar.addAction(getCheckInAction());
        	}
        	break;
        case WIFIADMIN_ACTIVITY:
        	mActionBar.clearHomeAction();
        	mActionBar.setHomeAction(getProfileAction());
        	mActionBar.setTitle("Wi-Fi Settings");
        	break;
        case DEVICEADMIN_ACTIVITY:
        	mActionBar.clearHomeAction();
        	mActionBar.setHomeAction(getProfileAction());
        	mActionBar.setTitle("Device Administration");
        	break;
        }
    }
  
    public BackAction getProfileDetailsAction() {
        return mProfileDetailsAction;
    }

    public void setProfileDetailsAction(BackAction profileDetailsAction) {
        this.mProfileDetailsAction = profileDetailsAction;
    }

    public BackAction getProfileAction() {
        return mProfileAction;
    }

    public void setProfileAction(BackAction profileAction) {
        this.mProfileAction = profileAction;
    }

    public HomeAction getSystemInfoAction() {
        return mSystemInfoAction;
    }

    public void setSystemInfoAction(HomeAction systemInfoAction) {
        this.mSystemInfoAction = systemInfoAction;
    }

    public HomeAction getProfileListAction() {
        return mProfileListAction;
    }

    public void setProfileListAction(HomeAction profileListAction) {
        this.mProfileListAction = profileListAction;
    }

    public CheckInAction getCheckInAction() {
        return mCheckInAction;
    }

    public void setCheckInAction(CheckInAction checkInAction) {
        this.mCheckInAction = checkInAction;
    }
    
    /**
     * Static nested class with no reference to MainActivity; it shows a short toast in the
     * receiving context for TOAST_INTENT broadcasts that carry a non-null toastMessage.
     */
    public static class ToastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if (intent.getAction().equals("com.brarilin.www.mdmagent.TOAST_INTENT")) {
                Bundle extras = intent.getExtras();
                String toastMessage = extras.getString("toastMessage");
                if (toastMessage != null) {
                	Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
