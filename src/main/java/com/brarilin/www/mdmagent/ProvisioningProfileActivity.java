/*
 * Shows a provisioning profile, loaded from a File passed in the launching intent, as an
 * always-expanded list of label/value rows, and lets the user install, update or remove it.
 * onCreate reads the notification id and the file from the intent, cancels that notification,
 * loads the profile and binds the adapter, which reads the profile's displayProperties. onResume
 * rebuilds the action bar: it offers a remove action when the profile already exists and no
 * notification id was given, and an install action otherwise. The actions open managed dialogs
 * built in onCreateDialog, whose OK handlers install, reinstall or remove the profile, then save
 * or delete it and finish the activity on success.
 */
package com.brarilin.www.mdmagent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.brarilin.www.mdm.profile.ProvisioningProfile;
import com.brarilin.www.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class ProvisioningProfileActivity extends ExpandableListActivity {
	private static final String TAG = "ProvisioningProfileActivity";
	/**
	 * Holds this activity so the anonymous listeners and inner action classes can pass it as the
	 * Context.
	 */
	private ProvisioningProfileActivity mActivity = null;
	/**
	 * Id of the notification that opened this screen, or 0 when there was none; a nonzero value
	 * treats the profile as pending, which changes the group title, the action bar and the install
	 * cleanup.
	 */
	private int mNotificationId = 0;
	private File mProvisioningProfileFile = null;
	private ProvisioningProfile mProvisioningProfile = null;
	/**
	 * Ordered label-to-value pairs shown as child rows; the LinkedHashMap iteration order fixes
	 * which pair appears at each child position.
	 */
	private LinkedHashMap<String, String> mDisplayProperties = null;
	private ExpandableListView mView;
	private ExpandableListAdapter mAdapter;

	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			HashMap<String, String> item = null;

			switch (groupPosition) {
			case PROPERTIES_GROUP:
				// Key and value iterators come from the same LinkedHashMap, so they advance in the
				// same order and stay paired; the loop runs childPosition+1 times, so position 2
				// yields the third entry, and every group except PROPERTIES_GROUP gets null.
				Set<String> keys = mDisplayProperties.keySet();
				Collection<String> values = mDisplayProperties.values();
				Iterator<String> keysItr = keys.iterator();
				Iterator<String> valuesItr = values.iterator();
				
				String key = "";
				String value = "";

				for (int i = 0; i <= childPosition; i++) {
					key = keysItr.next();
					value = valuesItr.next();
				}
			
				item = new HashMap<String, String>();
				item.put("key", key);
				item.put("value", value);
				
				break;

			default:
				break;
			}
			return item;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are plain positions, so with hasStableIds returning true they stay stable
			// only while the property map is unchanged.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;

			switch (groupPosition) {
			case PROPERTIES_GROUP:
				// Any other group reports zero children, so only group 0 shows rows.
				count = mDisplayProperties.size();
				break;

			default:
				break;
			}
			return count;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View childRow = null;
			switch (groupPosition) {
			case PROPERTIES_GROUP:
				// The cast relies on getChild returning a HashMap for this group.
				HashMap<String, String> properties = (HashMap<String, String>) getChild(
						groupPosition, childPosition);

				// A fresh row is inflated on every call; convertView is not reused.
				childRow = getLayoutInflater().inflate(
						R.layout.list_child_row_2_columns, null);
				TextView textView = (TextView) childRow
						.findViewById(R.id.textLabel);
				textView.setText(properties.get("key"));

				TextView detailTextView = (TextView) childRow
						.findViewById(R.id.detailTextLabel);
				detailTextView.setText(properties.get("value"));

				break;

			default:
				break;
			}
			return childRow;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// Two groups are reported, but only PROPERTIES_GROUP gets children and a title; group
			// 1 shows a header with an empty title.
			return 2;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			String groupTitle = "";
			View groupRow = getLayoutInflater().inflate(
					R.layout.list_group_row, null);

			TextView textView = (TextView) groupRow
					.findViewById(R.id.sectionTitle);

			switch (groupPosition) {
			case PROPERTIES_GROUP:
				// The title depends on whether the profile exists and whether a notification id
				// was given: if it exists and the id is 0 the profile is installed, if it exists
				// and the id is, say, 5 it is an update, and if it does not exist it is new.
				if (mNotificationId == 0
						&& ProvisioningProfile.exists(mActivity, mProvisioningProfile)) {
					groupTitle = "Installed Provisioning Profile";
				}
				else {
					if (ProvisioningProfile.exists(mActivity, mProvisioningProfile)) {
						groupTitle = "Updated Provisioning Profile to install";
					}
					else {
						groupTitle = "New Provisioning Profile to install";
					}
				}
				break;

			default:
				break;
			}
			textView.setText(groupTitle);
			return groupRow;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog;
	 * PROPERTIES_GROUP is a group index, not a dialog id.
	 */
	public static final int DIALOG_XML = 0;
	private static final int PROPERTIES_GROUP = 0;
	public static final int DIALOG_INSTALL = 1;
	public static final int DIALOG_REMOVE = 2;

	private AlertDialog mInstallDialog = null;
	private AlertDialog mRemoveDialog = null;
	private AlertDialog mDescriptionDialog = null;
	private View mDescriptionView = null;
	private ActionBar mActionBar = null;
	private InstallAction mInstallAction = null;
	private RemoveAction mRemoveAction = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() >>>>");		
		super.onCreate(savedInstanceState);

		mActivity = this;
		Intent activityIntent = getIntent();

		// A missing extra yields 0, and only positive ids are cancelled in the notification
		// manager.
		mNotificationId = activityIntent.getIntExtra("notificationId", 0);		
		if (mNotificationId > 0) {
			NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
			nm.cancel(mNotificationId);
		}

		// The profile file arrives as a Serializable extra; its loaded displayProperties are
		// assigned before the adapter is set, so the list has data to show.
		mProvisioningProfileFile = (File) activityIntent
				.getSerializableExtra("configurationProfileFile");
		
		mProvisioningProfile = ProvisioningProfile.load(mProvisioningProfileFile);
		mDisplayProperties = mProvisioningProfile.displayProperties;

		mAdapter = new MyExpandableListAdapter();
		setListAdapter(mAdapter);

		View view = getLayoutInflater().inflate(
				R.layout.configuration_profile_details_view, null);
		
		// The inflated layout must contain the ExpandableListView that ExpandableListActivity
		// looks up, so this runs before getExpandableListView and findViewById.
		setContentView(view);
		mActionBar = (ActionBar) findViewById(R.id.configuration_profile_details_actionbar);

		mView = getExpandableListView();
		mView.setGroupIndicator(null);
		// Returning true consumes group clicks, so the groups expanded by the loop below can never
		// be collapsed.
		mView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		mView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning false leaves child clicks unhandled by this listener.
				return false;
			}
		});

		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mView.expandGroup(i);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		case DIALOG_XML:
			mDescriptionView = getLayoutInflater().inflate(
					R.layout.dialog_description, null);

			// The text view inside this dialog starts empty; onPrepareDialog fills it with the
			// profile XML each time the dialog is shown.
			mDescriptionDialog = new AlertDialog.Builder(this).setView(
					mDescriptionView).setTitle("Payload XML").setNegativeButton(
					"Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			dialog = mDescriptionDialog;
			break;

		case DIALOG_INSTALL:
			String title;
			String message;

			// The wording is chosen when the dialog is first created; managed dialogs are created
			// once per id and reused, so later showings keep that wording.
			if (ProvisioningProfile.exists(mActivity, mProvisioningProfile)) {
				title = "Update Configuration Request";
				message = "Are you sure you want to update " + mProvisioningProfile.Name + "?";
			}
			else {
				title = "Install Configuration Request";
				message = "Are you sure you want to install " + mProvisioningProfile.Name + "?";
			}
			
			mInstallDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(
					message).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Context context = mActivity;
							
							// An existing profile is reinstalled; a new one is installed, and its
							// pending new file is deleted when a notification id was given. Either
							// path saves the profile and finishes the activity only when the call
							// returns true; on false the dialog closes and the screen stays open.
							if (ProvisioningProfile.exists(context, mProvisioningProfile)) {
								if (mProvisioningProfile.reinstall(context)) {
									mProvisioningProfile.save(context);
									Toast.makeText(context, "Updated existing provisioning profile", Toast.LENGTH_LONG).show();
									mActivity.finish();						
								}
							}
							else {
								if (mProvisioningProfile.install(context)) {
									if (mNotificationId != 0) {
										mProvisioningProfile.deleteNew(context);//the new file to be installed
									}
									mProvisioningProfile.save(context);
									Toast.makeText(context, "Installed new provisioning profile", Toast.LENGTH_LONG).show();
									mActivity.finish();						
								}
							}														
						}
					}).setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();

			dialog = mInstallDialog;
			break;
			
		case DIALOG_REMOVE:
			mRemoveDialog = new AlertDialog.Builder(this).setTitle("Remove Configuration Request").setMessage(
					"Are you sure you want to remove " + mProvisioningProfile.Name + "?").setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Context context = mActivity;

							// The stored copy is deleted and the activity finishes only after
							// remove reports success.
							if (mProvisioningProfile.remove(context)) {
								mProvisioningProfile.delete(context);
								Toast.makeText(context, "Removed provisioning profile", Toast.LENGTH_SHORT).show();
								
								mActivity.finish();
							}
						}
					}).setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();

			dialog = mRemoveDialog;
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_XML:
			TextView textView = (TextView) dialog
					.findViewById(R.id.textLabel);
			// The profile dictionary is serialized to XML property-list text on every showing, so
			// the text reflects the dictionary's current contents.
			textView.setText(mProvisioningProfile.dictionary.toXMLPropertyList());
			break;
		default:
			break;
		}
	}
	
	public class InstallAction extends ActionBar.AbstractAction {
		/**
		 * Context handed in by the activity and used for the install call.
		 */
		Context mContext;
		
		public InstallAction(Context context, int drawable) {
			super(drawable);
			mContext = context;
		}

		@Override
		public void performAction(View view) {
			// install is called first, and the confirmation dialog appears only when that call
			// returns true.
			if (mProvisioningProfile.install(mContext)) {
				showDialog(DIALOG_INSTALL);
			}
		}
	}

	public class RemoveAction extends ActionBar.AbstractAction {
		Context mContext;
		
		public RemoveAction(Context context, int drawable) {
			super(drawable);
			mContext = context;
		}

		@Override
		public void performAction(View view) {
			// Remove opens its confirmation dialog directly, with no prior call.
			showDialog(DIALOG_REMOVE);
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume() >>>>");
		super.onResume();

		// The action bar is rebuilt on each resume so the offered action matches the current
		// installation state.
		updateActionBar();

		((BaseExpandableListAdapter)mView.getExpandableListAdapter()).notifyDataSetChanged();
	}
	
	public void updateActionBar() {
		// Clearing first keeps actions from accumulating across repeated resumes.
		mActionBar.removeAllActions();
		
		// Uses the same test as the group title: remove is offered only for an installed profile
		// when no notification id was given; everything else gets install.
		if (mNotificationId == 0 && ProvisioningProfile.exists(this, mProvisioningProfile)) {
			mRemoveAction = new RemoveAction(this,R.drawable.ic_remove);
			mActionBar.addAction(mRemoveAction);						
		}
		else {
			mInstallAction = new InstallAction(this,R.drawable.ic_install);
			mActionBar.addAction(mInstallAction);									
		}
		return;
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause() >>>>");	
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
}
