/*
 * Shows the items returned by MdmMessage.loadAllMessages and loadAllUpdates as two groups of an
 * expandable list. The user can open one item in a dialog, tick several to email or delete them,
 * or request a check-in from the action bar. Both lists are reloaded into mMessages and mUpdates
 * on every resume through reloadAsync, and the inner adapter reads those fields directly: group 0
 * is messages and group 1 is updates. Selection lives in each MdmMessage's selected flag.
 * updateMultiSelectButtons recounts those flags into the two counters that the bulk actions, the
 * delete dialogs and the bottom panel rely on. mUpdateReceiver is registered only between onResume
 * and onPause, and all ticks are cleared on pause.
 */
package com.brarilin.www.mdmagent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;

/**
 * The activity is the click listener for the three multi-select panel buttons and the listener for
 * the panel's slide-in animation.
 */
public class MessageListActivity extends ExpandableListMenuActivity implements Animation.AnimationListener, View.OnClickListener {

	private static final String TAG = "MessageListActivity";

	/**
	 * Ids passed to showDialog. The framework builds each dialog once in onCreateDialog and
	 * refreshes its text or title in onPrepareDialog before every showing.
	 */
	public static final int DIALOG_MESSAGE = 0;
	public static final int DIALOG_UPDATE = 1;
	public static final int DIALOG_DELETE_SELECTED_MESSAGES = 2;
	public static final int DIALOG_DELETE_SELECTED_UPDATES = 3;

	/**
	 * List rows show at most this many characters of a message. A 200-character message shows
	 * characters 0 to 177, and the dialog still shows the full text.
	 */
	private static final int DISPLAY_MESSAGE_LENGTH = 178;

	private ActionBar mActionBar = null;
	private CheckInAction mCheckInAction = null;
	private HomeAction mMessageListAction = null;
	
	private ExpandableListView mExpandableListView = null;
	private MyExpandableListAdapter mMyExpandableListAdapter = null;
	
	private ArrayList<MdmMessage> mMessages = null;
	private ArrayList<MdmMessage> mUpdates = null;
	/**
	 * Item last tapped in group 0 (mSelectedMessage) or group 1 (mSelectedUpdate). onPrepareDialog
	 * reads it, and it is saved and restored with the instance state.
	 */
	private MdmMessage mSelectedMessage = null;
	private MdmMessage mSelectedUpdate = null;
	private IntentFilter mMessageIntentFilter;
	/**
	 * Number of ticked items per group. updateMultiSelectButtons recounts it from the flags, and
	 * the bulk actions reset it to 0. The email subject and the "Delete All" title depend on it
	 * being current.
	 */
	private Integer mNumberMessagesSelected = 0;
	private Integer mNumberUpdatesSelected = 0;

	/**
	 * Bottom panel that is visible only while at least one item in either group is ticked.
	 */
	private View mMultiSelectPanel;
	private Button mMultiSelectAllButton;
	private Button mMultiMarkReadButton;
	private Button mMultiDeleteButton;
	private Context mContext = null;
	
	/**
	 * Home icon of the action bar. It keeps a context, but tapping it does nothing.
	 */
	public class HomeAction extends ActionBar.AbstractAction {

		Context mContext;
		
		public HomeAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }

        @Override
        public void performAction(View view) {
        }
	}

	/**
	 * Reload icon of the action bar. When the device is logged in, it hands a connect intent to
	 * MdmIntentService; otherwise it explains that no refresh is possible.
	 */
	public class CheckInAction extends ActionBar.AbstractAction {

		Context mContext;
		
		public CheckInAction(Context context, int drawable) {
            super(drawable);
            mContext = context;
        }

        @Override
        public void performAction(View view) {
        	if (MdmAgent.State.loggedIn()) {
				// The intent carries the push magic twice: as push_magic, and inside command_uuid
				// after the "MDM_PushMagic: " prefix.
				Intent mdmIntent = new Intent("com.brarilin.www.mdm.Connect");
				String pushMagic = MdmAgent.getPushMagic();
				mdmIntent.putExtra("command_uuid", "MDM_PushMagic: " + pushMagic);
				mdmIntent.putExtra("push_magic", pushMagic);
				MdmIntentService.runIntentInService(mContext, mdmIntent);
        	} else {
	    		// The OK button only dismisses the alert; nothing else happens when not enrolled.
	    		new AlertDialog.Builder(MessageListActivity.this).setTitle("Cannot Refresh").setMessage("Device is not enrolled.")
	    			.setPositiveButton("OK", 
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						return;
	    					}
	    			}).show();
        	}
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A message or update dialog that the system restores is prepared again with these.
		if (savedInstanceState != null) {
			mSelectedMessage = (MdmMessage) savedInstanceState.getSerializable("selectedMessage");
			mSelectedUpdate = (MdmMessage) savedInstanceState.getSerializable("selectedUpdate");
		}

		setContentView(R.layout.message_list_view);
		
		mContext = this;
		
        mActionBar = (ActionBar) findViewById(R.id.message_list_actionbar);
        mMessageListAction = new HomeAction(this, R.drawable.ic_message);
        mActionBar.setHomeAction(mMessageListAction);
        mCheckInAction = new CheckInAction(this, R.drawable.ic_reload);
        mActionBar.addAction(mCheckInAction);
        mActionBar.setTitle("Messages");

        mActionBar.setOnTitleClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// scroll message list to top
				getExpandableListView().smoothScrollToPosition(0);
			}
		});
        // The adapter must exist before setListAdapter, expandGroup and updateMultiSelectButtons,
        // because all three read it through the list or the field.
        setMyExpandableListAdapter(new MyExpandableListAdapter());
        setListAdapter(getMyExpandableListAdapter());

        mExpandableListView = getExpandableListView();
		mExpandableListView.setGroupIndicator(null);

		// Returning false leaves expanding and collapsing a group to the list view's default
		// handling.
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return false;
			}
		});
		// The size checks ignore a tap on a position that a reload has already removed. markRead
		// runs before the dialog, and notifyDataSetChanged then redraws the row as read (not
		// bold). Returning true marks the click as handled.
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				switch (groupPosition) {
				case 0:
					if (mMessages.size() > childPosition) {
						mSelectedMessage = mMessages.get(childPosition);
						mSelectedMessage.markRead(mContext);
						showDialog(MessageListActivity.DIALOG_MESSAGE);
					}
					getMyExpandableListAdapter().notifyDataSetChanged();
					break;
				case 1:
					if (mUpdates.size() > childPosition) {
						mSelectedUpdate = mUpdates.get(childPosition);
						mSelectedUpdate.markRead(mContext);
						showDialog(MessageListActivity.DIALOG_UPDATE);
					}
					getMyExpandableListAdapter().notifyDataSetChanged();
					break;
				default:
					break;
				}
				
				return true;
			}
		});
		
        // Used in onResume to register mUpdateReceiver and released in onPause.
        mMessageIntentFilter = new IntentFilter("com.brarilin.www.mdmagent.MESSAGE_INTENT");
        
        // Both groups start expanded, so their items are visible without a tap.
        mExpandableListView.expandGroup(0);
        mExpandableListView.expandGroup(1);

        mMultiSelectPanel = findViewById(R.id.multi_select_panel);
        mMultiSelectAllButton = (Button) findViewById(R.id.multi_select_all_button);
        mMultiSelectAllButton.setOnClickListener(this);
        mMultiMarkReadButton = (Button) findViewById(R.id.multi_mark_read_button);
        mMultiMarkReadButton.setOnClickListener(this);
        mMultiDeleteButton = (Button) findViewById(R.id.multi_delete_button);
        mMultiDeleteButton.setOnClickListener(this);
        
        // At this point mMessages and mUpdates are still null, because loading happens in
        // onResume. Both counts therefore come out 0 and the panel stays hidden.
        updateMultiSelectButtons();
        
        // The launching intent, such as a tapped message notice, is handled as later ones are.
        onNewIntent(getIntent());
	}

	/**
	 * Only the two tapped items are kept. onCreate casts them back, so MdmMessage must stay
	 * Serializable.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("selectedMessage", mSelectedMessage);
		outState.putSerializable("selectedUpdate", mSelectedUpdate);
	}

	/**
	 * Every delivered intent first refreshes the installed-package list. Only the two
	 * message/update actions lead to a popup, and only when a message extra is present; its title
	 * is the dateTimeString extra, which may be null.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		
		Log.d(TAG, "onNewIntent() >>>>");
		
		MdmAgent.updateInstalledPackages();
		
		String action = intent.getAction();
		if (action != null && (action.equals("com.brarilin.www.mdmagent.MESSAGE_ACTION") || action.equals("com.brarilin.www.mdmagent.UPDATE_ACTION"))) {
			// Handle the message action by showing an alert popup dialog for the given message.
			int notificationId = intent.getIntExtra("notificationId", 0);
			// A notificationId of 0 is the default when the extra is absent, so 0 means the intent
			// did not come from a notification.
			if (notificationId != 0) {
				// coming from a notification -- cancel it
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(notificationId);
			}
			String message = intent.getStringExtra("message");
			String dateTimeString = intent.getStringExtra("dateTimeString");
			if (message != null) {
				// Both branches build the same popup with an OK button that only dismisses it.
				if (action.equals("com.brarilin.www.mdmagent.MESSAGE_ACTION")) {
					new AlertDialog.Builder(this)
					.setTitle(dateTimeString)
					.setMessage(message).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
				} else {
					new AlertDialog.Builder(this)
					.setTitle(dateTimeString)
					.setMessage(message).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
				}
			}
		}

		// The superclass handling runs after the popup has been shown.
		super.onNewIntent(intent);
	}

	/**
	 * The message and update dialogs start with an empty message, since the text depends on which
	 * row was tapped and is set in onPrepareDialog. Any unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DIALOG_MESSAGE: {
			return new AlertDialog.Builder(MessageListActivity.this)
				.setTitle("MDM Message")
				.setMessage("")
				.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							return;
						}
				}).create();
	    }
	    case DIALOG_UPDATE: {
			return new AlertDialog.Builder(MessageListActivity.this)
				.setTitle("MDM Update")
				.setMessage("")
				.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							return;
						}
					}).create();
	    }
	    // Confirmation dialogs: OK runs the matching bulk delete for one group, and Cancel only
	    // dismisses.
	    case DIALOG_DELETE_SELECTED_MESSAGES: {
			return new AlertDialog.Builder(MessageListActivity.this)
				.setTitle("Delete Selected")
				.setMessage("Are you sure you want to delete the selected message(s)?")
				.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteSelectedMessages();
						}
				}).setNegativeButton("Cancel", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
				}).create();
	    }
	    case DIALOG_DELETE_SELECTED_UPDATES: {
			return new AlertDialog.Builder(MessageListActivity.this)
				.setTitle("Delete Selected")
				.setMessage("Are you sure you want to delete the selected update(s)?")
				.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteSelectedUpdates();
						}
				}).setNegativeButton("Cancel", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
				}).create();
	    }
	    default:
	        return null;
	    }
	}

	/**
	 * Runs before each showing of a dialog created once. The message dialogs need mSelectedMessage
	 * or mSelectedUpdate to be set, either by a row tap or by the restored state. A delete dialog
	 * is titled "Delete All" when the count equals the list size (for example, 3 ticked of 3) and
	 * "Delete Selected" otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		
		String title;
		switch (id) {
		case DIALOG_MESSAGE:
			((AlertDialog) dialog).setMessage(mSelectedMessage.dateTimeString + "\n" + mSelectedMessage.message);
			break;
		case DIALOG_UPDATE:
			((AlertDialog) dialog).setMessage(mSelectedUpdate.dateTimeString + "\n" + mSelectedUpdate.message);
			break;
		case DIALOG_DELETE_SELECTED_MESSAGES:
			if (mNumberMessagesSelected == mMessages.size()) {
				title = "Delete All";
			} else {
				title = "Delete Selected";
			}
			dialog.setTitle(title);
			break;
		case DIALOG_DELETE_SELECTED_UPDATES:
			if (mNumberUpdatesSelected == mUpdates.size()) {
				title = "Delete All";
			} else {
				title = "Delete Selected";
			}
			dialog.setTitle(title);
			break;
		default:
			break;
		}
		
	}
 
	/**
	 * The receiver is registered before the reload, and the lists are reloaded every time the
	 * activity returns to the front.
	 */
	@Override
	public void onResume() {
		super.onResume();

        registerReceiver(mUpdateReceiver, mMessageIntentFilter);
        reloadAsync();
	}
	
	/**
	 * Ticks are cleared and redrawn before the receiver registered in onResume is released, so the
	 * next visit starts with nothing selected and the panel hidden.
	 */
	@Override
	public void onPause() {
		
		deselectAll();
		getMyExpandableListAdapter().notifyDataSetChanged();
		
        unregisterReceiver(mUpdateReceiver);
        
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Each list is replaced with a newly loaded one. The adapter reads the fields on every call,
	 * so the new lists take effect from then on.
	 */
	@Override
	public void reloadAsync() {

		if (mMessages != null) {
			mMessages.clear();
		}
		mMessages = MdmMessage.loadAllMessages(this);
		
		if (mUpdates != null) {
			mUpdates.clear();
		}
		mUpdates = MdmMessage.loadAllUpdates(this);

		super.reloadAsync();
	}
	
	/**
	 * The panel animates only when its visibility actually changes, so repeated calls with the
	 * same value neither restart the animation nor flicker. Only the slide-in reports to this
	 * activity's AnimationListener methods.
	 */
	private void showMultiPanel(boolean visible) {
		if (visible && mMultiSelectPanel.getVisibility() != View.VISIBLE) {
			mMultiSelectPanel.setVisibility(View.VISIBLE);
			Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.footer_appear);
			slideIn.setAnimationListener(this);
			mMultiSelectPanel.startAnimation(slideIn);
		} else if (!visible && mMultiSelectPanel.getVisibility() != View.GONE) {
			mMultiSelectPanel.setVisibility(View.GONE);
			Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.footer_disappear);
			mMultiSelectPanel.startAnimation(slideOut);
		}
	}
	
	/**
	 * After one item is deleted, the whole message list is reloaded instead of removing the entry,
	 * so positions in the list match the loaded data again.
	 */
	void deleteMessage(MdmMessage message) {
		Log.d(TAG, "deleteMessage() " + message.dateTimeString);
		
		message.delete(this);
		mMessages = MdmMessage.loadAllMessages(this);
		getMyExpandableListAdapter().notifyDataSetChanged();
	}

	/**
	 * Does nothing when no message is counted as ticked. It walks from the last item to the first
	 * and deletes every ticked one; mMessages itself stays unchanged until the reload afterwards.
	 * The count is then reset and the list redrawn.
	 */
	void deleteSelectedMessages() {
		if (mNumberMessagesSelected > 0) {
			int count = mMessages.size();
			if (count > 0) {
				for (int i = count-1; i >= 0; i--) {
					MdmMessage message = mMessages.get(i);
					if (message.selected) {
						message.delete(this);
					}
				}
			}
			mMessages = MdmMessage.loadAllMessages(this);
			mNumberMessagesSelected = 0;
			getMyExpandableListAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Builds one body line per ticked message, in the form "dateTimeString message", and unticks
	 * each one as it goes. With 2 ticked, the subject reads "MDM: 2 messages from " followed by
	 * the device model and the UDID in brackets. The counter is reset before the mail is handed to
	 * MdmAgent.email.
	 */
	void emailSelectedMessages() {
		if (mNumberMessagesSelected > 0) {
			String emailBody = "";
			int count = mMessages.size();
			for (int i = 0; i < count; i++) {
				MdmMessage message = mMessages.get(i);
				if (message.selected) {
					emailBody = emailBody + message.dateTimeString + " " + message.message + "\n";
					message.selected = false;
				}
			}
			String ending = (mNumberMessagesSelected == 1) ? " message from " : " messages from ";
			String subject = "MDM: " + mNumberMessagesSelected + ending + Build.MODEL + " [" + MdmAgent.getUDID() + "]";
			mNumberMessagesSelected = 0;
			MdmAgent.email(this, subject, emailBody);
		}
	}
	
	/**
	 * Calls markRead only on unread ticked messages, and unticks every ticked message whether it
	 * was read or not.
	 */
	void markSelectedMessagesRead() {
		if (mNumberMessagesSelected > 0) {
			int count = mMessages.size();
			for (int i = 0; i < count; i++) {
				MdmMessage message = mMessages.get(i);
				if (message.selected) {
					if (!message.read) {
						message.markRead(this);
					}
					message.selected = false;
				}
			}
			mNumberMessagesSelected = 0;
		}
	}

	/**
	 * Ignores the ticks and sends every message. The subject count is the list size, so one
	 * message gives " message from ".
	 */
	void emailAllMessages() {
		int count = mMessages.size();
		if (count > 0) {
			String emailBody = "";
			for (int i = 0; i < count; i++) {
				MdmMessage message = mMessages.get(i);
				emailBody = emailBody + message.dateTimeString + " " + message.message + "\n";
			}
			getMyExpandableListAdapter().notifyDataSetChanged();
			String ending = (count == 1) ? " message from " : " messages from ";
			String subject = "MDM: " + count + ending + Build.MODEL + " [" + MdmAgent.getUDID() + "]";
			MdmAgent.email(this, subject, emailBody);
			getMyExpandableListAdapter().notifyDataSetChanged();
		}
	}
	
	/**
	 * Calls markRead only on messages not yet read, then redraws so their rows lose the bold
	 * style.
	 */
	void markAllMessagesRead() {
		int count = mMessages.size();
		for (int i = 0; i < count; i++) {
			MdmMessage message = mMessages.get(i);
			if (!message.read) {
				message.markRead(this);
			}
		}
		getMyExpandableListAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Group 1 counterpart of deleteMessage: it deletes one update and reloads mUpdates.
	 */
	void deleteUpdate(MdmMessage update) {
		Log.d(TAG, "deleteUpdate() " + update.dateTimeString);
		
		update.delete(this);
		mUpdates = MdmMessage.loadAllUpdates(this);
		getMyExpandableListAdapter().notifyDataSetChanged();
	}

	/**
	 * Group 1 counterpart of deleteSelectedMessages, driven by mNumberUpdatesSelected.
	 */
	void deleteSelectedUpdates() {
		if (mNumberUpdatesSelected > 0) {
			int count = mUpdates.size();
			if (count > 0) {
				for (int i = count-1; i >= 0; i--) {
					MdmMessage update = mUpdates.get(i);
					if (update.selected) {
						update.delete(this);
					}
				}
			}
			mUpdates = MdmMessage.loadAllUpdates(this);
			mNumberUpdatesSelected = 0;
			getMyExpandableListAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Same as emailSelectedMessages for updates. The subject says " update from " or " updates
	 * from " depending on the count.
	 */
	void emailSelectedUpdates() {
		if (mNumberUpdatesSelected > 0) {
			String emailBody = "";
			int count = mUpdates.size();
			for (int i = 0; i < count; i++) {
				MdmMessage update = mUpdates.get(i);
				if (update.selected) {
					emailBody = emailBody + update.dateTimeString + " " + update.message + "\n";
					update.selected = false;
				}
			}
			String ending = (mNumberUpdatesSelected == 1) ? " update from " : " updates from ";
			String subject = "MDM: " + mNumberUpdatesSelected + ending + Build.MODEL + " [" + MdmAgent.getUDID() + "]";
			mNumberUpdatesSelected = 0;
			MdmAgent.email(this, subject, emailBody);
		}
	}
	
	/**
	 * Same as markSelectedMessagesRead for updates.
	 */
	void markSelectedUpdatesRead() {
		if (mNumberUpdatesSelected > 0) {
			int count = mUpdates.size();
			for (int i = 0; i < count; i++) {
				MdmMessage update = mUpdates.get(i);
				if (update.selected) {
					if (!update.read) {
						update.markRead(this);
					}
					update.selected = false;
				}
			}
			mNumberUpdatesSelected = 0;
		}
	}

	/**
	 * Same as emailAllMessages for updates.
	 */
	void emailAllUpdates() {
		int count = mUpdates.size();
		if (count > 0) {
			String emailBody = "";
			for (int i = 0; i < count; i++) {
				MdmMessage update = mUpdates.get(i);
				emailBody = emailBody + update.dateTimeString + " " + update.message + "\n";
			}
			getMyExpandableListAdapter().notifyDataSetChanged();
			String ending = (count == 1) ? " update from " : " updates from ";
			String subject = "MDM: " + count + ending + Build.MODEL + " [" + MdmAgent.getUDID() + "]";
			MdmAgent.email(this, subject, emailBody);
			getMyExpandableListAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Same as markAllMessagesRead, except that the redraw is skipped when there are no updates.
	 */
	void markAllUpdatesRead() {
		int count = mUpdates.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				MdmMessage update = mUpdates.get(i);
				if (!update.read) {
					update.markRead(this);
				}
			}
			getMyExpandableListAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * The three AnimationListener callbacks are empty; the activity is registered only on the
	 * panel's slide-in.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * The select-all button decides by its current label, which updateMultiSelectButtons,
	 * selectAll and deselectAll keep as "Select All" or "Deselect All". The middle button is
	 * labelled "Email". It mails the ticked items of both groups; the email methods have already
	 * zeroed the counts, so deselectAll then only resets the buttons and hides the panel. Delete
	 * removes ticked items of both groups right away.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.multi_select_all_button:
			if (mMultiSelectAllButton.getText().toString().matches("Select All")) {
				selectAll();
			} else {
				deselectAll();
			}
			getMyExpandableListAdapter().notifyDataSetChanged();
			break;
		case R.id.multi_mark_read_button:
			emailSelectedMessages();
			emailSelectedUpdates();
			deselectAll();
			break;
		case R.id.multi_delete_button:
			deleteSelectedMessages();
			deleteSelectedUpdates();
			deselectAll();
			break;
		default:
			break;
		}
	}
	
	/**
	 * True only when group 0 has at least one child and every child is ticked; an empty group
	 * gives false.
	 */
	@SuppressWarnings(value = { "unused" })
	private boolean allMessagesSelected() {
		int totalSelectableMessages = mMyExpandableListAdapter.getChildrenCount(0);
		for (int i = 0; i < totalSelectableMessages; i++) {
			MdmMessage message = (MdmMessage) mMyExpandableListAdapter.getChild(0, i);
			if (!message.selected) {
				return false;
			}
		}
		if (totalSelectableMessages > 0) {
			return true;
		} else {
			return false;
		} 
	}

	/**
	 * Same check for group 1.
	 */
	@SuppressWarnings(value = { "unused" })
	private boolean allUpdatesSelected() {
		int totalSelectableUpdates = mMyExpandableListAdapter.getChildrenCount(1);
		for (int i = 0; i < totalSelectableUpdates; i++) {
			MdmMessage message = (MdmMessage) mMyExpandableListAdapter.getChild(1, i);
			if (!message.selected) {
				return false;
			}
		}
		if (totalSelectableUpdates > 0) {
			return true;
		} else {
			return false;
		} 
	}

	/**
	 * Recounts both counters from the selected flags through the adapter, so the counters always
	 * match the checkboxes after a toggle. Any tick enables Email and shows the count on Delete: 2
	 * messages and 1 update ticked gives "Delete (3)". The select-all label flips to "Deselect
	 * All" only when every item in both groups is ticked. The null check skips all of this when
	 * the panel view has not been looked up.
	 */
	private void updateMultiSelectButtons() {

		if (mMultiSelectPanel != null) {
			
			mNumberMessagesSelected = 0;
			int totalSelectableMessages = mMyExpandableListAdapter.getChildrenCount(0);
			for (int i = 0; i < totalSelectableMessages; i++) {
				MdmMessage message = (MdmMessage) mMyExpandableListAdapter.getChild(0, i);
				if (message.selected) {
					mNumberMessagesSelected++;
				}
			}
			
			mNumberUpdatesSelected = 0;
			int totalSelectableUpdates = mMyExpandableListAdapter.getChildrenCount(1);
			for (int i = 0; i < totalSelectableUpdates; i++) {
				MdmMessage message = (MdmMessage) mMyExpandableListAdapter.getChild(1, i);
				if (message.selected) {
					mNumberUpdatesSelected++;
				}
			}
			
			int totalSelectable = totalSelectableMessages + totalSelectableUpdates;
			int totalNumberSelected = mNumberMessagesSelected + mNumberUpdatesSelected;

			if (totalNumberSelected > 0) {
				mMultiMarkReadButton.setEnabled(true);
				mMultiDeleteButton.setText("Delete (" + totalNumberSelected + ")");
				mMultiDeleteButton.setEnabled(true);
				showMultiPanel(true);
			} else {
				mMultiMarkReadButton.setEnabled(false);
				mMultiDeleteButton.setText("Delete");
				mMultiDeleteButton.setEnabled(false);
				showMultiPanel(false);
			}
			
			mMultiMarkReadButton.setText("Email");
			if (totalNumberSelected > 0 && totalNumberSelected == totalSelectable) {
				mMultiSelectAllButton.setText("Deselect All");
			} else {
				mMultiSelectAllButton.setText("Select All");
			}
		}
	}

	/**
	 * Ticks every non-null child of group 0 and counts them. It returns the child count, not the
	 * number ticked.
	 */
	public int selectAllMessages() {
		int totalSelectableMessages = mMyExpandableListAdapter.getChildrenCount(0);
		
		mNumberMessagesSelected = 0;
		for (int i = 0; i < totalSelectableMessages; i++) {
			MdmMessage message = (MdmMessage) mMyExpandableListAdapter.getChild(0, i);
			if (message != null) {
				message.selected = true;
				mNumberMessagesSelected++;
			}
		}
		
		return totalSelectableMessages;
	}
	
	public int selectAllUpdates() {
		int totalSelectableUpdates = mMyExpandableListAdapter.getChildrenCount(1);
		
		mNumberUpdatesSelected = 0;
		for (int i = 0; i < totalSelectableUpdates; i++) {
			MdmMessage message = (MdmMessage) mMyExpandableListAdapter.getChild(1, i);
			if (message != null) {
				message.selected = true;
				mNumberUpdatesSelected++;
			}
		}
		
		return totalSelectableUpdates;
	}
	
	/**
	 * The Delete label uses the two child counts, so 4 messages and 2 updates give "Delete (6)".
	 * With both groups empty, the panel is hidden and Delete is disabled.
	 */
	public void selectAll() {
		int totalSelectableMessages = selectAllMessages();
		int totalSelectableUpdates = selectAllUpdates();
		int totalNumberSelected = totalSelectableMessages + totalSelectableUpdates;
		if (totalNumberSelected > 0) {
			mMultiDeleteButton.setText("Delete (" + totalNumberSelected + ")");
			mMultiDeleteButton.setEnabled(true);
			mMultiSelectAllButton.setText("Deselect All");
			showMultiPanel(true);
		} else {
			mMultiDeleteButton.setText("Delete");
			mMultiDeleteButton.setEnabled(false);
			showMultiPanel(false);
		}
	}

	/**
	 * The loop runs only when the counter is above 0, so it relies on the counter matching the
	 * flags. The counter is always reset to 0 afterwards.
	 */
	public void deselectAllMessages() {
    	if (mNumberMessagesSelected > 0) {
    		int totalSelectableMessages = mMyExpandableListAdapter.getChildrenCount(0);
    		
    		for (int i = 0; i < totalSelectableMessages; i++) {
    			MdmMessage message = (MdmMessage) mMyExpandableListAdapter.getChild(0, i);
    			if (message != null) {
    				message.selected = false;
    			}
    		}
    	}
		mNumberMessagesSelected = 0;
	}
	
	public void deselectAllUpdates() {
    	if (mNumberUpdatesSelected > 0) {
    		int totalSelectableUpdates = mMyExpandableListAdapter.getChildrenCount(1);
    		
    		for (int i = 0; i < totalSelectableUpdates; i++) {
    			MdmMessage message = (MdmMessage) mMyExpandableListAdapter.getChild(1, i);
    			if (message != null) {
    				message.selected = false;
    			}
    		}
    	}
		mNumberUpdatesSelected = 0;
	}
	
	/**
	 * Clears both groups and puts the panel buttons back in their no-selection state before hiding
	 * the panel.
	 */
	public void deselectAll() {
		deselectAllMessages();
		deselectAllUpdates();
		mMultiDeleteButton.setText("Delete");
		mMultiDeleteButton.setEnabled(false);
		mMultiSelectAllButton.setText("Select All");
		showMultiPanel(false);
	}

	/**
	 * Exactly two groups, named in groups. Child data comes from the activity's mMessages and
	 * mUpdates, so replacing those lists needs only notifyDataSetChanged.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		String[] groups = { "Messages", "Updates" };
		
		/**
		 * Returns null when the group's list has not been loaded yet, or for a group other than 0
		 * and 1. An index past the end throws from ArrayList.get.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			switch (groupPosition) {
			case 0:
				if (mMessages != null) {
					return mMessages.get(childPosition);
				}
				break;
			case 1:
				if (mUpdates != null) {
					return mUpdates.get(childPosition);
				}
				break;
			default:
				break;
			}
			return null;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A group whose list is not loaded has 0 children, so loops over children do nothing
		 * before the first reload.
		 */
		public int getChildrenCount(int groupPosition) {
			switch (groupPosition) {
			case 0:
				if (mMessages != null) {
					return mMessages.size();
				}
				break;
			case 1:
				if (mUpdates != null) {
					return mUpdates.size();
				}
				break;
			default:
				break;
			}
			return 0;
		}

		/**
		 * A recycled row is reused only when its tag holds the selectable-row layout id. A row
		 * with no tag makes the Integer unboxing throw a NullPointerException, which is caught;
		 * oldViewType stays 0, so a new row is inflated and tagged.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			MdmMessage message = (MdmMessage) getChild(groupPosition, childPosition);
			
			int oldViewType = 0;
			try {
				if (convertView != null) {
					oldViewType = (Integer) convertView.getTag();
				}
			} catch (NullPointerException npe) {
	    		npe.printStackTrace();
			}
			

			if (groupPosition == 0) {
				if (oldViewType != R.layout.list_child_row_selectable) {
					convertView = getLayoutInflater().inflate(R.layout.list_child_row_selectable, null);
					convertView.setTag(R.layout.list_child_row_selectable);
				}
				
				CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBox);
				// The old listener is removed before setChecked, because restoring the box from
				// message.selected would otherwise fire the listener left on the recycled row and
				// change another item's flag.
				cb.setOnCheckedChangeListener(null);

				if (message.selected) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				
				// The row's current position is stored on the checkbox, so the listener finds the
				// item even after the view is reused for another row.
				cb.setTag(new Integer(childPosition));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
						
						Integer i = (Integer) checkBox.getTag();
						int childPosition = i.intValue();
						
						// Checking the size again covers a list that was reloaded shorter after
						// this row was drawn. In that case the list is only redrawn.
						if (mMessages.size() > childPosition) {
							MdmMessage message = mMessages.get(childPosition);
							if (checkBox.isChecked()) {
								message.selected = true;
							} else {
								message.selected = false;
							}
							updateMultiSelectButtons();
							getMyExpandableListAdapter().notifyDataSetChanged();
						} else {
							getMyExpandableListAdapter().notifyDataSetChanged();
						}

					}
				});
	
			} else if (groupPosition == 1) {

				// The updates group uses the same selectable row layout and the same checkbox
				// handling, but works on mUpdates.
				if (oldViewType != R.layout.list_child_row_selectable) {
					convertView = getLayoutInflater().inflate(R.layout.list_child_row_selectable, null);
					convertView.setTag(R.layout.list_child_row_selectable);
				}
				
				CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBox);
				cb.setOnCheckedChangeListener(null);

				if (message.selected) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				
				cb.setTag(new Integer(childPosition));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
						
						Integer i = (Integer) checkBox.getTag();
						int childPosition = i.intValue();
						
						if (mUpdates.size() > childPosition) {
							MdmMessage message = mUpdates.get(childPosition);
							if (checkBox.isChecked()) {
								message.selected = true;
							} else {
								message.selected = false;
							}
							updateMultiSelectButtons();
							getMyExpandableListAdapter().notifyDataSetChanged();
						} else {
							getMyExpandableListAdapter().notifyDataSetChanged();
						}

					}
				});

			}

			// A read item's text takes the detail label's colours and a regular face; an unread
			// item is bold white.
			TextView detailText = (TextView) convertView.findViewById(R.id.detailTextLabel);
			detailText.setText(message.dateTimeString);
			TextView text = (TextView) convertView.findViewById(R.id.textLabel);
			if (message.read) {
				ColorStateList colors = detailText.getTextColors();
				text.setTypeface(Typeface.DEFAULT);
				text.setTextColor(colors);
			} else {
				text.setTypeface(Typeface.DEFAULT_BOLD);
				text.setTextColor(Color.WHITE);
			}
			// Long texts are cut to DISPLAY_MESSAGE_LENGTH characters for the row only.
			String string = message.message;
			if (string.length() > DISPLAY_MESSAGE_LENGTH) {
				string = string.substring(0, DISPLAY_MESSAGE_LENGTH);
			}
			text.setText(string);
			
			return convertView;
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
		 * When a group's list is loaded, it uses the expandable group row: its indicator shows the
		 * isExpanded state and its title carries the item count, for example "Messages (5)".
		 * Before loading, a plain group row is used. Rows are reused by their layout-id tag, as
		 * child rows are.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			TextView tvGroupName = null;

			int oldViewType = 0;
			try {
				if (convertView != null) {
					oldViewType = (Integer) convertView.getTag();
				}
			} catch (NullPointerException npe) {
	    		npe.printStackTrace();
			}
			
			String groupSection = "";
			ImageView imageView = null;
			int count = 0;
			switch (groupPosition) {
			case 0:
				if (mMessages != null) {
					if (oldViewType != R.layout.list_group_row_expandable) {
						convertView = getLayoutInflater().inflate(R.layout.list_group_row_expandable, null);
						convertView.setTag(R.layout.list_group_row_expandable);
					}
					imageView = (ImageView) convertView.findViewById(R.id.groupIndicator);
					imageView.setImageResource(isExpanded ? R.drawable.ic_group_indicator_expanded : R.drawable.ic_group_indicator_collapsed);
					tvGroupName = (TextView) convertView.findViewById(R.id.sectionTitle);
					count = mMessages.size();
					groupSection = "Messages (" + count + ")";
				} else {
					if (oldViewType != R.layout.list_group_row) {
						convertView = getLayoutInflater().inflate(R.layout.list_group_row, null);
						convertView.setTag(R.layout.list_group_row);
					}
					groupSection = "Messsages (0)";
				}
				break;
			case 1:
				if (mUpdates != null) {
					if (oldViewType != R.layout.list_group_row_expandable) {
						convertView = getLayoutInflater().inflate(R.layout.list_group_row_expandable, null);
						convertView.setTag(R.layout.list_group_row_expandable);
					}
					imageView = (ImageView) convertView.findViewById(R.id.groupIndicator);
					imageView.setImageResource(isExpanded ? R.drawable.ic_group_indicator_expanded : R.drawable.ic_group_indicator_collapsed);
					tvGroupName = (TextView) convertView.findViewById(R.id.sectionTitle);
					count = mUpdates.size();
					groupSection = "Updates (" + count + ")";
				} else {
					if (oldViewType != R.layout.list_group_row) {
						convertView = getLayoutInflater().inflate(R.layout.list_group_row, null);
						convertView.setTag(R.layout.list_group_row);
					}
					groupSection = "Updates (0)";
				}
				break;
			default:
				break;
			}

			tvGroupName.setText("" + groupSection);

			return convertView;
		}

		/**
		 * Every child is clickable, so the child click listener in onCreate receives all taps.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

	}
	
	/**
	 * @return the mMyExpandableListAdapter
	 */
	public MyExpandableListAdapter getMyExpandableListAdapter() {
		return mMyExpandableListAdapter;
	}

	/**
	 * @param mMyExpandableListAdapter the mMyExpandableListAdapter to set
	 */
	public void setMyExpandableListAdapter(MyExpandableListAdapter mMyExpandableListAdapter) {
		this.mMyExpandableListAdapter = mMyExpandableListAdapter;
	}
	
}
