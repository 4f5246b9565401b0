/*
 * Presents Wi-Fi state as a five-group expandable list whose rows are read from static lists of
 * HashMaps held by DeviceManager, and opens managed dialogs to add, connect to or remove networks.
 * onResume registers a scan-results receiver and calls reloadAsync, which asks DeviceManager to
 * refresh its connection, scan and configured-network lists before the adapter is notified. The
 * receiver repeats the scan-results refresh whenever that broadcast arrives. A child click stores
 * that row's "detailMaps" list in mWifiConfigurationMap and then calls showDialog, so
 * onCreateDialog, onPrepareDialog and the dialog buttons all read the row clicked last. Every
 * button action that adds, connects or removes a network ends with reloadAsync, so the list is
 * re-read after the change.
 */
package com.brarilin.www.mdmagent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarilin.www.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the Wi-Fi settings, the current connection, available and configured
 * networks in an expandable list and lets the user add, connect or forget networks.
 */
public class WifiAdminActivity extends ExpandableListActivity {
    private static final String TAG = "WifiAdminActivity";

    /**
     * Group positions in the list; each value is also the index of its title in the adapter's
     * groups array, so the constants and that array must be kept in the same order.
     */
    private static final int SETTINGS_GROUP = 0;
    private static final int CURRENT_CONNECTION_GROUP = 1;
    private static final int SCANNED_NETWORKS_GROUP = 2;
    private static final int CONFIGURED_NETWORKS_GROUP = 3;
    private static final int ADD_NETWORK_GROUP = 4;

    /**
     * Set once in onCreate; reloadAsync casts it to BaseExpandableListAdapter to signal data
     * changes.
     */
    private ExpandableListAdapter mAdapter;
    /**
     * The activity's list view, also used by Receiver to reach the adapter.
     */
    private ExpandableListView mView;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause; the two calls must
     * stay paired because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public IntentFilter mScanResultsIntentFilter;
    public BroadcastReceiver mScanResultsReceiver;

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once per id and onPrepareDialog
     * refreshes it before every showing.
     */
    public static final int DIALOG_WIFI_AVAILABLE = 0;
    public static final int DIALOG_WIFI_CONFIGURED = 1;
    public static final int DIALOG_WIFI_ADD = 2;
    /**
     * Detail rows of the network last clicked, taken from its "detailMaps" entry; index 0 holds
     * the SSID in its "detailTextLabel". The dialogs and their buttons read this field when they
     * run, not when they were built.
     */
    private ArrayList<HashMap<String,Object>> mWifiConfigurationMap = null;
    
    /**
     * Reloads the scan results and refreshes the list when new scan results are available.
     */
    public class Receiver extends BroadcastReceiver {
        /**
         * Only the scan-results action is acted on. mView is assigned in onCreate, before onResume
         * registers the receiver, so it is set whenever this runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                DeviceManager.getScanResults();
                // The adapter is reached through mView rather than mAdapter; both refer to the
                // adapter installed by setListAdapter in onCreate.
                BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)mView.getExpandableListAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * ExpandableListAdapter whose children are the HashMaps kept by DeviceManager
     * and which manages the layout of each row.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        
        /**
         * Titles indexed by the group constants; the array's length sets the group count to five.
         */
        private final String[] groups = { "Settings", "Current Connection", "Available Networks", 
        									"Configured Networks", "Add Wi-Fi Network" };

        /**
         * Returns the DeviceManager map behind a row, or null for the Settings and Add groups,
         * whose rows use fixed text. The lists are read live, so childPosition must be below the
         * size getChildrenCount last reported.
         */
        public Object getChild(int groupPosition, int childPosition) {
        	HashMap<String,Object> map;
        	
            switch (groupPosition) {
	        	case SETTINGS_GROUP:
	        		map = null;
	        		break;
        		case CURRENT_CONNECTION_GROUP:
        			map = DeviceManager.mWifiInfoMaps.get(childPosition);
        			break;
	        	case SCANNED_NETWORKS_GROUP:
	            	map = DeviceManager.mScanResultsMaps.get(childPosition);
	            	break;
	        	case CONFIGURED_NETWORKS_GROUP:
	        		map = DeviceManager.mConfiguredNetworksMaps.get(childPosition);
	        		break;
	        	case ADD_NETWORK_GROUP:
	        		map = null;
	        		break;
	        	default:
	        		map = null;
	        		break;
            }

            return map;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Counts come straight from the DeviceManager lists, so an empty list gives a group with
         * no rows; Settings reports none and Add always reports exactly one row.
         */
        public int getChildrenCount(int groupPosition) {
        	int count = 0;
        	
            switch (groupPosition) {
	        	case SETTINGS_GROUP:
	        		count = 0;
	        		break;
	        	case CURRENT_CONNECTION_GROUP:
	        		count = DeviceManager.mWifiInfoMaps.size();
	        		break;
	        	case SCANNED_NETWORKS_GROUP:
	            	count = DeviceManager.mScanResultsMaps.size();
	            	break;
	        	case CONFIGURED_NETWORKS_GROUP:
	        		count = DeviceManager.mConfiguredNetworksMaps.size();
	            	break;
	        	case ADD_NETWORK_GROUP:
	            	count = 1;
	            	break;
            }

        	return count;        
        }
        
        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        public int getGroupCount() {
            return groups.length;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        
        /**
         * A new row view is inflated on every call and convertView is not reused. Current
         * Connection rows show two text columns; Available and Configured rows add an icon whose
         * resource id is the Integer stored under "accessoryView", so a missing value fails when
         * it is unboxed for setImageResource.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
        	View view = null;

        	switch (groupPosition) {
        	case SETTINGS_GROUP:
        		view = getLayoutInflater().inflate(R.layout.list_child_row_checked, null);
                TextView v1 = (TextView)view.findViewById(R.id.textLabel);
                v1.setText("Wi-Fi");
        		break;
        	case CURRENT_CONNECTION_GROUP:
        		// Values are cast to String, so "textLabel" and "detailTextLabel" must hold
        		// strings or the cast throws ClassCastException.
        		HashMap<String,Object> map = (HashMap<String,Object>) getChild(groupPosition, childPosition);
                view = getLayoutInflater().inflate(R.layout.list_child_row_2_columns, null);
                TextView tv = (TextView)view.findViewById(R.id.textLabel);
                tv.setText((String)map.get("textLabel"));
                TextView tv2 = (TextView)view.findViewById(R.id.detailTextLabel);
                tv2.setText((String)map.get("detailTextLabel"));
        		break;
        	case SCANNED_NETWORKS_GROUP:
        	// Both lists share one layout and fall through to the same code.
        	case CONFIGURED_NETWORKS_GROUP:
        		map = (HashMap<String,Object>) getChild(groupPosition, childPosition);
                view = getLayoutInflater().inflate(R.layout.list_child_row_no_image, null);
                TextView label = (TextView)view.findViewById(R.id.textLabel);
                label.setText((String)map.get("textLabel"));
                TextView detail = (TextView)view.findViewById(R.id.detailTextLabel);
                detail.setText((String)map.get("detailTextLabel"));
                ImageView icon = (ImageView)view.findViewById(R.id.accessoryView);
                icon.setImageResource((Integer)map.get("accessoryView"));
        		break;
        	case ADD_NETWORK_GROUP:
                view = getLayoutInflater().inflate(R.layout.list_child_row_1_line, null);
                TextView v2 = (TextView)view.findViewById(R.id.textLabel);
                v2.setText("Add Wi-Fi Network");
                break;

            }

        	return view;
        }
        
        /**
         * Settings and Add get a plain divider row with no title; the three data groups draw their
         * own expand arrow and title, because onCreate removes the list's built-in indicator.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
        	View view = null;
        		        	
        	switch (groupPosition) {
            case SETTINGS_GROUP:
            	view = getLayoutInflater().inflate(R.layout.list_group_row_divider, null);
            	break;
            case ADD_NETWORK_GROUP:
            	view = getLayoutInflater().inflate(R.layout.list_group_row_divider, null);
                break;
            case CURRENT_CONNECTION_GROUP:
            case SCANNED_NETWORKS_GROUP:
            case CONFIGURED_NETWORKS_GROUP:
                view = getLayoutInflater().inflate(R.layout.list_group_row_expandable, null);
                ImageView indicator = (ImageView)view.findViewById(R.id.groupIndicator);
                indicator.setImageResource(isExpanded?R.drawable.ic_group_indicator_expanded:R.drawable.ic_group_indicator_collapsed);
                TextView v = (TextView)view.findViewById(R.id.sectionTitle);
                v.setText((String) getGroup(groupPosition));
                break;
            }
            return view;
        }

        /**
         * Every row is selectable so the child click listener receives clicks on any row.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean hasStableIds() {
            return true;
        }

    }

    /**
     * Builds the list, wires the click handlers and prepares the scan receiver; the data itself is
     * first loaded in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up our adapter
        mAdapter = new MyExpandableListAdapter();
        setListAdapter(mAdapter);

        mView = getExpandableListView();
        
        // Removes the built-in indicator; getGroupView draws its own arrow image instead.
        mView.setGroupIndicator(null);
        // Returning false leaves the default expand and collapse behaviour in place.
        mView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
        	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        		return false;
        	}
        });
        // Data rows open a dialog only when their map carries a "detailMaps" list, and returning
        // true then marks the click as handled. Settings and Current Connection rows do nothing.
        mView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        		HashMap<String,Object> map;
        		
        		switch (groupPosition) {
	        	case SETTINGS_GROUP:
	        		break;
        		case CURRENT_CONNECTION_GROUP:
        			break;
	        	case SCANNED_NETWORKS_GROUP:
	        		map = DeviceManager.mScanResultsMaps.get(childPosition);
	        		// The field must be set before showDialog, because onCreateDialog and
	        		// onPrepareDialog read it to title and fill the dialog.
	        		mWifiConfigurationMap = (ArrayList<HashMap<String,Object>>)map.get("detailMaps");
	        		if (mWifiConfigurationMap != null) {
	        			showDialog(DIALOG_WIFI_AVAILABLE);
	        			return true;
	        		}
	        		break;
	        	case CONFIGURED_NETWORKS_GROUP:
	          		map = DeviceManager.mConfiguredNetworksMaps.get(childPosition);
	        		mWifiConfigurationMap = (ArrayList<HashMap<String,Object>>)map.get("detailMaps");
	        		if (mWifiConfigurationMap != null) {
	        			showDialog(DIALOG_WIFI_CONFIGURED);
	        			return true;
	        		}
	        		break;
	        	// The Add row shows its dialog but still falls through to return false.
	        	case ADD_NETWORK_GROUP:
	        		showDialog(DIALOG_WIFI_ADD);
	        		break;
	        	default:
	        		break;
        		}
        		return false;
        	}
        });

		// The filter and receiver are only created here; registration waits for onResume.
		mScanResultsIntentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mScanResultsReceiver = new Receiver();

        // Settings and Add start expanded; the three data groups start collapsed.
        mView.expandGroup(SETTINGS_GROUP);
        mView.expandGroup(ADD_NETWORK_GROUP);
              
    }

	/**
	 * Shows or hides fields of the add-network dialog by the security spinner position: 0 hides
	 * every credential field, 1 and 2 show only the password, and 3 shows the password with the
	 * EAP, phase 2, certificate and identity fields. These positions must match the order of
	 * wifi_security_array and the switch in the dialog's Add handler.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	    public void onItemSelected(AdapterView<?> parent,
	        View view, int pos, long id) {
	      // Walks two levels up from the spinner to the view holding all dialog fields, so this
	      // depends on the nesting in dialog_wifi_add_view; with a different nesting the lookups
	      // below return null.
	      View dialogView = (View)parent.getParent().getParent();

	      TextView passwordLabelView = (TextView)dialogView.findViewById(R.id.wifi_password_label);
	      EditText passwordEditView = (EditText)dialogView.findViewById(R.id.wifi_password_edit);
	      TextView eapLabelView = (TextView)dialogView.findViewById(R.id.wifi_eap_label);
	      Spinner eapSpinner = (Spinner)dialogView.findViewById(R.id.wifi_eap_spinner);
	      TextView phase2LabelView = (TextView)dialogView.findViewById(R.id.wifi_phase2_label);
	      Spinner phase2Spinner = (Spinner)dialogView.findViewById(R.id.wifi_phase2_spinner);
	      TextView caCertificateLabelView = (TextView)dialogView.findViewById(R.id.wifi_ca_certificate_label);
	      Spinner caCertificateSpinner = (Spinner)dialogView.findViewById(R.id.wifi_ca_certificate_spinner);
	      TextView userCertificateLabelView = (TextView)dialogView.findViewById(R.id.wifi_user_certificate_label);
	      Spinner userCertificateSpinner = (Spinner)dialogView.findViewById(R.id.wifi_user_certificate_spinner);
	      TextView identityLabelView = (TextView)dialogView.findViewById(R.id.wifi_identity_label);
	      EditText identityEditView = (EditText)dialogView.findViewById(R.id.wifi_identity_edit);
	      TextView anonymousIdentityLabelView = (TextView)dialogView.findViewById(R.id.wifi_anonymous_identity_label);
	      EditText anonymousIdentityEditView = (EditText)dialogView.findViewById(R.id.wifi_anonymous_identity_edit);

	      switch (pos) {
    		case 0:
    			passwordLabelView.setVisibility(View.GONE);
    			passwordEditView.setVisibility(View.GONE);
    			eapLabelView.setVisibility(View.GONE);
    			eapSpinner.setVisibility(View.GONE);
    			phase2LabelView.setVisibility(View.GONE);
    			phase2Spinner.setVisibility(View.GONE);
    			caCertificateLabelView.setVisibility(View.GONE);
    			caCertificateSpinner.setVisibility(View.GONE);
    			userCertificateLabelView.setVisibility(View.GONE);
    			userCertificateSpinner.setVisibility(View.GONE);
    			identityLabelView.setVisibility(View.GONE);
    			identityEditView.setVisibility(View.GONE);
    			anonymousIdentityLabelView.setVisibility(View.GONE);
    			anonymousIdentityEditView.setVisibility(View.GONE);
    			break;
    		case 1:
    		case 2:
    			passwordLabelView.setVisibility(View.VISIBLE);
    			passwordEditView.setVisibility(View.VISIBLE);
    			eapLabelView.setVisibility(View.GONE);
    			eapSpinner.setVisibility(View.GONE);
    			phase2LabelView.setVisibility(View.GONE);
    			phase2Spinner.setVisibility(View.GONE);
    			caCertificateLabelView.setVisibility(View.GONE);
    			caCertificateSpinner.setVisibility(View.GONE);
    			userCertificateLabelView.setVisibility(View.GONE);
    			userCertificateSpinner.setVisibility(View.GONE);
    			identityLabelView.setVisibility(View.GONE);
    			identityEditView.setVisibility(View.GONE);
    			anonymousIdentityLabelView.setVisibility(View.GONE);
    			anonymousIdentityEditView.setVisibility(View.GONE);
    			break;
    		case 3:
    			passwordLabelView.setVisibility(View.VISIBLE);
    			passwordEditView.setVisibility(View.VISIBLE);
    			eapLabelView.setVisibility(View.VISIBLE);
				eapSpinner.setVisibility(View.VISIBLE);
				phase2LabelView.setVisibility(View.VISIBLE);
				phase2Spinner.setVisibility(View.VISIBLE);
				caCertificateLabelView.setVisibility(View.VISIBLE);
				caCertificateSpinner.setVisibility(View.VISIBLE);
				userCertificateLabelView.setVisibility(View.VISIBLE);
				userCertificateSpinner.setVisibility(View.VISIBLE);
				identityLabelView.setVisibility(View.VISIBLE);
				identityEditView.setVisibility(View.VISIBLE);
				anonymousIdentityLabelView.setVisibility(View.VISIBLE);
				anonymousIdentityEditView.setVisibility(View.VISIBLE);
				break;
    		// Any other position leaves the current visibility unchanged.
    		default:
	      }
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
    /**
     * Registers the receiver and reloads all data each time the activity comes to the front, so
     * changes made while it was in the background are shown.
     */
    @Override
    public void onResume()
    {
    	Log.d(TAG, "onResume() >>>>");
        super.onResume();
        
		registerReceiver(mScanResultsReceiver, mScanResultsIntentFilter);
		
		reloadAsync();
    }

    @Override
    public void onPause()
    {
    	Log.d(TAG, "onPause() >>>>");
		// Pairs with registerReceiver in onResume; scan broadcasts stop reaching Receiver while
		// the activity is paused.
		unregisterReceiver(mScanResultsReceiver);
    	
        super.onPause();
    }

    /**
     * onStop and onRestart only log and defer to the framework; no state is kept or released in
     * them.
     */
    @Override
    public void onStop()
    {
    	Log.d(TAG, "onStop() >>>>");
        super.onStop();
    }

    @Override
    public void onRestart()
    {
    	Log.d(TAG, "onRestart() >>>>");
        super.onRestart();
    }
    	
	/**
	 * Refreshes the DeviceManager connection, scan and configured-network data that the adapter
	 * reads, and redraws the list.
	 */
	public void reloadAsync() {
		// Each DeviceManager call runs in turn and the adapter is notified once, after all four
		// return. Results of the scan started here that arrive later reach the list through
		// Receiver when the scan-results broadcast fires.
		DeviceManager.getConnectionInfo();
		
		DeviceManager.startScan();
		DeviceManager.getScanResults();
		
		DeviceManager.getConfiguredNetworks();
		((BaseExpandableListAdapter) mAdapter).notifyDataSetChanged();
	}

    /**
     * Called once per dialog id by the managed-dialog mechanism; later showings reuse the built
     * dialog and go through onPrepareDialog, so the title and detail list set here matter only for
     * the first showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
	        case DIALOG_WIFI_AVAILABLE:
	        {
        		// Index 0 carries the SSID, which is shown as the title without its leading and
        		// trailing quotes.
        		String titleString = (String) mWifiConfigurationMap.get(0).get("detailTextLabel");
            	View configurationView = new WifiConfigurationView(WifiAdminActivity.this, mWifiConfigurationMap);
        		dialog = new AlertDialog.Builder(WifiAdminActivity.this)
        		.setTitle(DeviceManager.stripLeadingAndTrailingQuotes(titleString))
        		.setView(configurationView)
        		.setPositiveButton("Add", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// Rows 0, 1 and 2 of the detail list are read as SSID, BSSID and security,
        				// so the list must hold at least three entries or get throws
        				// IndexOutOfBoundsException.
        				String ssid = (String) mWifiConfigurationMap.get(0).get("detailTextLabel");
    					String bssid = (String) mWifiConfigurationMap.get(1).get("detailTextLabel");
    					String security = (String) mWifiConfigurationMap.get(2).get("detailTextLabel");
    					String identity = "<wifi-password>";
    					
    					DeviceManager.addNetwork(ssid, bssid, identity, security);
    					
        				reloadAsync();        				
        			}
				})
        		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		}).create();
	        }
	        break;
	        
	        case DIALOG_WIFI_CONFIGURED:
	        {
        		String titleString = (String) mWifiConfigurationMap.get(0).get("detailTextLabel");
            	View configurationView = new WifiConfigurationView(WifiAdminActivity.this, mWifiConfigurationMap);
        		dialog = new AlertDialog.Builder(WifiAdminActivity.this)
        		.setTitle(DeviceManager.stripLeadingAndTrailingQuotes(titleString))
        		.setView(configurationView)
        		.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// Row 2 of a configured network holds its network id as text; for example
        				// "5" enables network 5, while a non-numeric value makes Integer.parseInt
        				// throw NumberFormatException.
        				String networkIdString = (String) mWifiConfigurationMap.get(2).get("detailTextLabel");
        				DeviceManager.enableNetwork(Integer.parseInt(networkIdString), true);
        				
    					reloadAsync();    				
        			}
				})
        		.setNeutralButton("Forget", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				String networkIdString = (String) mWifiConfigurationMap.get(2).get("detailTextLabel");
        				// Uses the same id row as Connect but removes the network instead, then
        				// reloads the list.
        				DeviceManager.removeNetwork(Integer.parseInt(networkIdString));
        				
    					reloadAsync();    				
        			}
				})
        		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		}).create();
	        }
	        break;
	        
	        case DIALOG_WIFI_ADD:
	        {
	        	// This dialog is built from a layout rather than from mWifiConfigurationMap, so it
	        	// does not depend on the last clicked row.
	        	View addNetworkDialogView = getLayoutInflater().inflate(R.layout.dialog_wifi_add_view, null);
	        	
		        // Spinner for security method
	        	Spinner spinner = (Spinner) addNetworkDialogView.findViewById(R.id.wifi_security_spinner);
	        	// Create an ArrayAdapter using the string array and a default spinner layout
	        	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	        	        this, R.array.wifi_security_array, android.R.layout.simple_spinner_item);
	        	// Specify the layout to use when the list of choices appears
	        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	// Apply the adapter to the spinner
	        	spinner.setAdapter(adapter);
	        	// Only the security spinner gets a listener; it decides which of the other fields
	        	// are visible.
	        	spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		        // Spinner for EAP
	        	Spinner eapspinner = (Spinner) addNetworkDialogView.findViewById(R.id.wifi_eap_spinner);
	        	adapter = ArrayAdapter.createFromResource(
	        	        this, R.array.wifi_eap_array, android.R.layout.simple_spinner_item);
	        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	eapspinner.setAdapter(adapter);

		        // Spinner for EAP phase 2 authentication
	        	Spinner phase2spinner = (Spinner) addNetworkDialogView.findViewById(R.id.wifi_phase2_spinner);
	        	adapter = ArrayAdapter.createFromResource(
	        	        this, R.array.wifi_phase2_array, android.R.layout.simple_spinner_item);
	        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	phase2spinner.setAdapter(adapter);

		        // Spinner for CA Certificate
	        	Spinner ca_certificatespinner = (Spinner) addNetworkDialogView.findViewById(R.id.wifi_ca_certificate_spinner);
	        	adapter = ArrayAdapter.createFromResource(
	        	        this, R.array.wifi_ca_certificate_array, android.R.layout.simple_spinner_item);
	        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	ca_certificatespinner.setAdapter(adapter);

		        // Spinner for User Certificate
	        	Spinner user_certificatespinner = (Spinner) addNetworkDialogView.findViewById(R.id.wifi_user_certificate_spinner);
	        	adapter = ArrayAdapter.createFromResource(
	        	        this, R.array.wifi_user_certificate_array, android.R.layout.simple_spinner_item);
	        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	user_certificatespinner.setAdapter(adapter);

	        	// Final so the Add handler can read the fields when the button is pressed.
	        	final EditText ssidEditText = (EditText) addNetworkDialogView.findViewById(R.id.wifi_ssid_edit);
	        	final EditText passwordEditText = (EditText) addNetworkDialogView.findViewById(R.id.wifi_password_edit);
	        	final EditText identityEditText = (EditText) addNetworkDialogView.findViewById(R.id.wifi_identity_edit);
	        	final EditText anonymousIdentityEditText = (EditText) addNetworkDialogView.findViewById(R.id.wifi_anonymous_identity_edit);
	        	
	        	dialog = new AlertDialog.Builder(WifiAdminActivity.this)
	        	.setTitle("Add Wi-Fi Network")
	        	.setView(addNetworkDialogView)
	        	.setPositiveButton("Add", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
						String ssid = ssidEditText.getText().toString();
	        			// The security position selects the add call: 0 adds nothing and skips the
	        			// reload, 1 passes the password as a WEP key, 2 passes it as a WPA key,
	        			// and 3 builds an EAP network. The BSSID is passed as null in the WEP and
	        			// WPA cases.
	        			int securitySpinnerIndex = spinner.getSelectedItemPosition();
						switch (securitySpinnerIndex) {
		        		case 0:
		        			break;
		        		case 1:
		        		{
		    				String wepkey = passwordEditText.getText().toString();
							
							DeviceManager.addWepNetwork(ssid, null, wepkey);
							
							reloadAsync();
		        		}
		        		break;

		        		case 2:
		        		{
		    				String wpakey = passwordEditText.getText().toString();
							
							DeviceManager.addWpaNetwork(ssid, null, wpakey);
							
							reloadAsync();
		        		}
		        		break;

		        		case 3:
		        		{
		        			// EAP, phase 2 and certificate choices are sent as raw spinner
		        			// positions, so reordering those array resources changes the values
		        			// passed to addEapNetwork.
		        			int eapspinnerIndex = eapspinner.getSelectedItemPosition();
		        			int phase2spinnerIndex = phase2spinner.getSelectedItemPosition();
		        			int ca_certificatespinnerIndex = ca_certificatespinner.getSelectedItemPosition();
		        			int user_certificatespinnerIndex = user_certificatespinner.getSelectedItemPosition();

		        			String identity = identityEditText.getText().toString();
		        			String anonymousIdentity = anonymousIdentityEditText.getText().toString();
		    				String password = passwordEditText.getText().toString();
							
		    				DeviceManager.addEapNetwork(ssid, password, eapspinnerIndex, phase2spinnerIndex, ca_certificatespinnerIndex, user_certificatespinnerIndex, identity, anonymousIdentity);							
		    				reloadAsync();
		        		}
		        		break;
		        		}
	        			
	        		}
					})
	        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        			}
	        		}).create();
	        }
	        break;
        }
        return dialog;
    }
    
    /**
     * Runs before every showing, including the first, so reused dialogs get fresh contents: the
     * two network dialogs are retitled and given the current detail list, and the add dialog is
     * cleared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
	        case DIALOG_WIFI_AVAILABLE:
	        {
        		String titleString = (String) mWifiConfigurationMap.get(0).get("detailTextLabel");
        		dialog.setTitle(DeviceManager.stripLeadingAndTrailingQuotes(titleString));
        		// Looks up the configuration view by id 1 and hands it the current list; if no
        		// view in the dialog has that id, the lookup returns null and setMap throws
        		// NullPointerException.
        		WifiConfigurationView configurationView = (WifiConfigurationView)dialog.findViewById(1);
        		configurationView.setMap(mWifiConfigurationMap);
	        }
	        break;
	        
	        case DIALOG_WIFI_CONFIGURED:
	        {
        		String titleString = (String) mWifiConfigurationMap.get(0).get("detailTextLabel");
        		dialog.setTitle(DeviceManager.stripLeadingAndTrailingQuotes(titleString));
        		WifiConfigurationView configurationView = (WifiConfigurationView)dialog.findViewById(1);
        		configurationView.setMap(mWifiConfigurationMap);
	        }
	        break;
	        
	        case DIALOG_WIFI_ADD:
	        {
	        	// Clearing each text field keeps values typed for an earlier network out of the
	        	// next add.
	        	EditText ssidEditView = (EditText)dialog.findViewById(R.id.wifi_ssid_edit);
	        	ssidEditView.setText("");

	        	Spinner spinnerView = (Spinner)dialog.findViewById(R.id.wifi_security_spinner);
	        	// Position 0 is the security choice under which MyOnItemSelectedListener hides
	        	// every credential field.
	        	spinnerView.setSelection(0);
	        	
	        	TextView passwordLabelView = (TextView)dialog.findViewById(R.id.wifi_password_label);
	        	passwordLabelView.setVisibility(View.GONE);
	        	EditText passwordEditView = (EditText)dialog.findViewById(R.id.wifi_password_edit);
	        	passwordEditView.setVisibility(View.GONE);
	        	passwordEditView.setText("");
	        	
	        	// The EAP and certificate spinners return to their first entry; their labels and
	        	// spinners are not hidden here, so their visibility follows the security spinner
	        	// listener.
	        	Spinner eapspinnerView = (Spinner)dialog.findViewById(R.id.wifi_eap_spinner);
	        	eapspinnerView.setSelection(0);
	        	
	        	Spinner phase2spinnerView = (Spinner)dialog.findViewById(R.id.wifi_phase2_spinner);
	        	phase2spinnerView.setSelection(0);

	        	spinnerView = (Spinner)dialog.findViewById(R.id.wifi_ca_certificate_spinner);
	        	spinnerView.setSelection(0);

	        	spinnerView = (Spinner)dialog.findViewById(R.id.wifi_user_certificate_spinner);
	        	spinnerView.setSelection(0);

	        	TextView identityLabelView = (TextView)dialog.findViewById(R.id.wifi_identity_label);
	        	identityLabelView.setVisibility(View.GONE);
	        	EditText identityEditView = (EditText)dialog.findViewById(R.id.wifi_identity_edit);
	        	identityEditView.setVisibility(View.GONE);
	        	identityEditView.setText("");
	        	
	        	TextView anonymousIdentityLabelView = (TextView)dialog.findViewById(R.id.wifi_anonymous_identity_label);
	        	anonymousIdentityLabelView.setVisibility(View.GONE);
	        	EditText anonymousIdentityEditView = (EditText)dialog.findViewById(R.id.wifi_anonymous_identity_edit);
	        	anonymousIdentityEditView.setVisibility(View.GONE);
	        	anonymousIdentityEditView.setText("");

	        	break;
	        }
        }
    }
    
}
