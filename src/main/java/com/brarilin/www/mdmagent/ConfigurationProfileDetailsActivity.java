/*
 * Shows the settings of one payload from a configuration profile file as a single expandable group
 * of key/value rows. onCreate loads the profile from the File extra and picks the payload by
 * index; onNewIntent does the same for a new intent. The adapter then reads that payload's
 * displayProperties in map order. A broadcast receiver, registered in onResume and unregistered in
 * onPause, closes the screen with RESULT_CODE_PROFILE_REMOVED when a removal broadcast names the
 * loaded profile. In debug mode, tapping a row opens a dialog with the payload as an XML property
 * list.
 */
package com.brarilin.www.mdmagent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdm.profile.Profile;
import com.brarilin.www.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class ConfigurationProfileDetailsActivity extends ExpandableListMenuActivity {

	private static final String TAG = "ConfigurationProfileDetailsActivity";

    /**
     * Result reported to the caller when the shown profile is removed while this screen is open.
     * Otherwise the RESULT_OK set in onCreate stays.
     */
    static final int RESULT_CODE_PROFILE_REMOVED = 100;

    public BroadcastReceiver mProfileRemovedReceiver;
    public IntentFilter mProfileRemovedIntentFilter;

    /**
     * Holds this activity so the inner receiver can call setResult and onBackPressed on it.
     */
    private ConfigurationProfileDetailsActivity	mActivity					= null;
    private ActionBar							mActionBar					= null;
    private BackAction				 			mProfileDetailsAction		= null;
    private ConfigurationProfile 				mConfigurationProfile		= null;
    private Profile								mSelectedProfile			= null;
    /**
     * Shared with the adapter, which maps row positions to entries by iterating this map in order.
     * It is replaced whole when onNewIntent runs.
     */
    private LinkedHashMap<String, String>		mDisplayProperties			= null;

    private ExpandableListView					mView;
	private ExpandableListAdapter 				mAdapter;

    /**
     * Id passed to showDialog, onCreateDialog and onPrepareDialog to select the XML dialog.
     */
    public static final int						DIALOG_XML					= 0;
    private AlertDialog							mDescriptionDialog			= null;
    private View								mDescriptionView			= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() >>>>");
        mActivity = this;
        super.onCreate(savedInstanceState);

        // Default result for a normal back press. The removal receiver overrides it before
        // leaving.
        setResult(RESULT_OK);

        // Retrieve intent information
        Intent intent = this.getIntent();
        File configurationProfileFile = (File) intent.getSerializableExtra("configurationProfileFile");

        // Populate the displayProperties with information pertinent for showing
        mConfigurationProfile = ConfigurationProfile.load(configurationProfileFile);
        // Defaults to 0 when the extra is absent. An index outside the payload list makes get
        // throw.
        int selectedProfileIndex = intent.getIntExtra("selectedProfileIndex", 0);
        mSelectedProfile = mConfigurationProfile.profiles.get(selectedProfileIndex);
        mDisplayProperties = mSelectedProfile.displayProperties;
        
        // Set the content view and assign variables to the UI elements
        setContentView(R.layout.configuration_profile_details_view);
        mActionBar = (ActionBar) findViewById(R.id.configuration_profile_details_actionbar);
        mActionBar.setTitle(mSelectedProfile.PayloadDisplayName + " Settings");
        mProfileDetailsAction = new BackAction(mActivity, R.drawable.ic_settings_back);
        mActionBar.setHomeAction(mProfileDetailsAction);
        mActionBar.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	getExpandableListView().smoothScrollToPosition(0); // Scroll to first position in the set 
            }
        });

		mAdapter = new MyExpandableListAdapter();
		setListAdapter(mAdapter);
		mView = getExpandableListView();
		mView.setGroupIndicator(null); // Remove the default indicator icon
		// Returning true consumes the click, so the one group cannot be collapsed by tapping its
		// header.
		mView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() { // Ignore a click on the group header
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return( true );
			}
		});
		mView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { // Process a click on a child entry
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				
				// showDialog builds the dialog once through onCreateDialog, then calls
				// onPrepareDialog before each showing to refill its text.
				if (MdmAgent.getDebugMode()) showDialog(DIALOG_XML);
				
				// Returning false leaves the click unconsumed.
				return( false );
			}
		});
		// Group 0 is the only group (getGroupCount returns 1). Expanding it shows the rows at
		// once.
		mView.expandGroup(0);

        // Register receiver to recognize removal of the profile
        mProfileRemovedReceiver = new ProfileRemovedReceiver();
        // Created here but registered only in onResume, so removal broadcasts are handled only
        // while the activity is in the foreground.
        mProfileRemovedIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.PROFILE_REMOVED_INTENT");

        // Animate the view in.
    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
     
        switch(id) {
        case DIALOG_XML:
        	mDescriptionView = getLayoutInflater().inflate(R.layout.dialog_description, null);
        	mDescriptionDialog = new AlertDialog.Builder(this)
        		.setView(mDescriptionView)
        		.setTitle("Payload XML")
        		.setNegativeButton("Close", new DialogInterface.OnClickListener() {
        			// Empty handler: the Close button only dismisses the dialog.
        			public void onClick(DialogInterface dialog, int whichButton) {

        			}
        		})
        		.create();
        	dialog = mDescriptionDialog;
            break;
        default:
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case DIALOG_XML: {
        	TextView textView = (TextView) dialog.findViewById(R.id.textLabel);
        	// Set on every showing, so the XML follows mSelectedProfile even after onNewIntent
        	// replaced it.
        	textView.setText(mSelectedProfile.dictionary.toXMLPropertyList());
        	break;
        }
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() >>>>");
        super.onResume();
        // Paired with unregisterReceiver in onPause.
        registerReceiver(mProfileRemovedReceiver, mProfileRemovedIntentFilter);
		((BaseExpandableListAdapter)mView.getExpandableListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() >>>>");
        unregisterReceiver(mProfileRemovedReceiver);
        super.onPause();
    }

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

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Animate the view back out.
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);    	
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Retrieve intent information
        File configurationProfileFile = (File) intent.getSerializableExtra("configurationProfileFile");

        // Populate the displayProperties with information pertinent for showing
        mConfigurationProfile = ConfigurationProfile.load(configurationProfileFile);
        int selectedProfileIndex = intent.getIntExtra("selectedProfileIndex", 0);
        // Replaces the profile, the selected payload and its properties. The list is redrawn in
        // onResume, which runs after onNewIntent.
        mSelectedProfile = mConfigurationProfile.profiles.get(selectedProfileIndex);
        mDisplayProperties = mSelectedProfile.displayProperties;
    	
        super.onNewIntent(intent);
    }

    public class BackAction extends ActionBar.AbstractAction {
        Context mContext;

        public BackAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }

        @Override
        public void performAction(View view) {
            // The action bar's back button goes through the same path as the hardware back key,
            // including the exit animation.
            onBackPressed();
        }
    }

    public class ProfileRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String removedProfileIdentifier = extras.getString("PayloadIdentifier");
                if (removedProfileIdentifier != null) {
                    // Compares against the whole configuration profile's identifier, not the
                    // selected payload's. Removing the profile therefore closes the view of any of
                    // its payloads.
                    if (removedProfileIdentifier.equals(mConfigurationProfile.PayloadIdentifier)) {
                        // Set before onBackPressed so the finishing activity returns this code
                        // instead of RESULT_OK.
                        mActivity.setResult(RESULT_CODE_PROFILE_REMOVED);
                        mActivity.onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * Adapter with one group whose header is the payload description and whose children are the
     * entries of mDisplayProperties.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		public Object getChild(int groupPosition, int childPosition) {

			// Keys and values are walked with two iterators in step. Both follow the
			// LinkedHashMap's insertion order, so the i-th key pairs with the i-th value.
			Set<String> key = mDisplayProperties.keySet();
			Collection<String> value = mDisplayProperties.values();
			Iterator<String> keyItr = key.iterator();
			Iterator<String> valueItr = value.iterator();
			String keyStr = "";
			String valueStr = "";
			
			// Runs childPosition + 1 times and keeps the last pair. For childPosition 2 it stops
			// on the third entry. A position at or past the map size makes next throw.
			for (int i=0; i <= childPosition; i++) {
				keyStr = keyItr.next();
				valueStr = valueItr.next();
			}
			
			// Wrapped in a map under "key" and "value", the two names getChildView reads back.
			HashMap<String, String> attribute = new HashMap<String, String>();
			attribute.put("key", keyStr);
			attribute.put("value", valueStr);
			
			return( attribute );
		}

		public long getChildId(int groupPosition, int childPosition) {
			return( childPosition );
		}

		public int getChildrenCount(int groupPosition) {
			// BuildConfig.DEBUG is false, so only MdmAgent.getDebugMode decides. With 5 properties
			// this gives 5 rows in debug mode and 3 otherwise.
			if (groupPosition == 0 && (BuildConfig.DEBUG || MdmAgent.getDebugMode())) {
				// In debug mode show all fields
				return( mDisplayProperties.size() );
			} else {
				// In normal mode omit the first two properties
				return( mDisplayProperties.size() - 2 );
			}
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			
			HashMap<String, String> childDly;
			
			View view;
			if (groupPosition == 0) {
				if (BuildConfig.DEBUG || MdmAgent.getDebugMode()) {
					childDly = (HashMap<String, String>)(getChild(groupPosition, childPosition));
				} else {
					// Row positions are shifted by two to match the size - 2 count. With 5
					// properties, row 0 shows the third entry and row 2 the fifth.
					childDly = (HashMap<String, String>)(getChild(groupPosition, childPosition + 2)); // Skip the first two properties
				}
			} else {
				childDly = (HashMap<String, String>)(getChild(groupPosition, childPosition));
			}

			// Inflates a new row on every call; convertView is not reused.
			view = getLayoutInflater().inflate(R.layout.list_child_row_2_columns, null);

			TextView key = (TextView) view.findViewById(R.id.textLabel);
			key.setText( childDly.get("key") );

			TextView value = (TextView) view.findViewById(R.id.detailTextLabel);
			value.setText( childDly.get("value") );

			return( view );
		}

		public Object getGroup(int groupPosition) {
			// No group object is needed: getGroupView reads the header text straight from
			// mSelectedProfile.
			return( null );
		}

		public int getGroupCount() {
			return( 1 );
		}

		public long getGroupId(int groupPosition) {
			return( groupPosition );
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)	{			
			String section = "";
			View view;
			
			view = getLayoutInflater().inflate(R.layout.list_group_row, null);

			TextView sectionHdr = (TextView) view.findViewById(R.id.sectionTitle);
			// The header shows the selected payload's description, so it changes when onNewIntent
			// picks another payload.
			section = mSelectedProfile.PayloadDescription;
			sectionHdr.setText(section);

			return(view);
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return( true );
		}

		/**
		 * Ids come from positions, as returned by getGroupId and getChildId.
		 */
		public boolean hasStableIds() {
			return( true );
		}

    }
}
