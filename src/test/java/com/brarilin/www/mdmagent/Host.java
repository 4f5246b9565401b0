/*
 * Drives the app under Robolectric the way the platform would. Tests call start, broadcast, tap or
 * one of the click methods, and each of these ends in run. run idles the main looper, closes
 * finishing activities, launches newly started activities and runs started services, round after
 * round, until a round finds nothing to do. mStack holds one controller per open activity, bottom
 * first, and mRequesters runs parallel to it, so every push and pop must touch both lists
 * together. The reading methods work on the front screen: layout sizes it before texts, views,
 * print or screenshot walk it, and dialogs keeps only those belonging to the top activity.
 */
package com.brarilin.www.mdmagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app under Robolectric, and no more: it starts each activity and
 * service the app starts, brings results back to the activity that asked, grants the device admin
 * when the app asks for it, and delivers broadcasts, until nothing is pending. Intents for other
 * apps (the mail chooser, the store) are kept in {@link #external}.
 */
public class Host {
	/**
	 * Every system service and shadow the host touches is taken from this application.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects intents that resolve to no activity, to another package's activity, or to a service
	 * outside the app; tests read the last entry to see what was handed out, and print lists them
	 * all.
	 */
	public final List<Intent> external = new ArrayList<Intent>();

	/**
	 * The last entry is the screen in front, as top reads it; a controller stays here from launch
	 * until finishTop or pop removes it.
	 */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Entry i is the activity that started entry i for a result, or null for a plain start;
	 * finishTop hands the result to it.
	 */
	private final List<Activity> mRequesters = new ArrayList<Activity>();

	/**
	 * A fresh device: Robolectric keeps the app's classes, and so their static state, from test
	 * to test, where Android would start a new process.
	 */
	public Host() {
		ReflectionHelpers.setStaticField(MdmAgent.class, "mContext", null);
		ReflectionHelpers.setStaticField(MdmAgent.class, "mPreferences", null);
		ReflectionHelpers.setStaticField(MdmAgent.class, "mInstalledPackages", null);
		ReflectionHelpers.setStaticField(DeviceManager.class, "mInitialized", false);
		ReflectionHelpers.setStaticField(DeviceManager.class, "mNumberOfRequestsInProgress", 0);
		ReflectionHelpers.setStaticField(DeviceManager.class, "mBatteryLevel", 0);
		ReflectionHelpers.setStaticField(MdmScepClient.class, "mInitialized", false);
		ReflectionHelpers.setStaticField(MdmIntentService.class, "mLocationHelper", null);
		// What a device reports where Robolectric would answer null.
		for (String name : new String[] { PackageManager.FEATURE_WIFI, PackageManager.FEATURE_LOCATION_GPS }) {
			FeatureInfo feature = new FeatureInfo();
			feature.name = name;
			shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
		}
		// Sets an empty list, so the app starts with no networks in range; a test replaces it with
		// setScanResults when it needs some.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
	}

	/** Starts the activity the intent names or resolves to, and runs until nothing is pending. */
	public Activity start(Intent intent) {
		// Launches with no requester, since the first screen answers to nobody. run then handles
		// whatever its onCreate starts, so the returned activity can differ from the one the
		// intent named: a MainActivity intent can come back as ConfigurationProfileListActivity.
		launch(intent, null);
		run();
		return top();
	}

	/** Hands an intent to the app's manifest receivers and services, as the system would. */
	public void broadcast(Intent intent) {
		// run then launches any activity or service the receivers started.
		app.sendBroadcast(intent);
		run();
	}

	/** The user taps the notification, which goes away if it auto-cancels. */
	public void tap(Notification notification) throws Exception {
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
			// Matches only the posted entry holding this very object, compared by reference, and
			// cancels it by its own tag and id; a notification without FLAG_AUTO_CANCEL stays
			// posted.
			if (posted.getNotification() == notification && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				notificationManager.cancel(posted.getTag(), posted.getId());
			}
		}
		// The PendingIntent fires after the cancel, as on a device; whatever it starts is picked
		// up by run.
		notification.contentIntent.send();
		run();
	}

	/** The user taps the view with this id on the screen in front. */
	public void click(int id) {
		// Lays the screen out first so views have sizes and list rows exist; an id with no view
		// gives a NullPointerException on performClick.
		layout().findViewById(id).performClick();
		run();
	}

	/** The user taps the list row headed by this text on the screen in front. */
	public void clickRow(String text) {
		layout();
		// Only a ListView with the framework id android.R.id.list is searched, the id ListActivity
		// and PreferenceActivity use.
		ListView list = (ListView) top().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			List<String> texts = texts(row);
			// A row matches on its first visible text only. Row texts ["Maps", "Disabled"] match
			// "Maps" but not "Disabled".
			if (!texts.isEmpty() && texts.get(0).equals(text)) {
				// Children are only the visible rows, so the adapter position is the child index
				// plus the first visible position: child 2 with first visible position 5 is
				// position 7.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				run();
				return;
			}
		}
		// Includes every text in the list, so a failing test shows which rows there were.
		throw new AssertionError("No row shows " + text + " in " + texts(list));
	}

	/** The user taps the action bar button with this word. */
	public void clickAction(String word) {
		// With no ActionBar on screen, actionBar returns null and views(null, ...) returns an
		// empty list, so the call ends in the AssertionError below.
		for (View button : views(actionBar(layout()), Button.class)) {
			if (word.equals(((Button) button).getText().toString())) {
				button.performClick();
				run();
				return;
			}
		}
		throw new AssertionError("No action " + word);
	}

	/** The views of this class under the given one. */
	public static List<View> views(View view, Class<?> viewClass) {
		List<View> views = new ArrayList<View>();
		// Pre-order: a view comes before its children, so the result follows layout order.
		if (viewClass.isInstance(view)) {
			views.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views.addAll(views(((ViewGroup) view).getChildAt(i), viewClass));
			}
		}
		return views;
	}

	/** The user taps a button (DialogInterface.BUTTON_POSITIVE ...) of the newest dialog. */
	public void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		run();
	}

	/** The system recreates the screen in front from its saved state, as on a rotation. */
	public void rotate() {
		// recreate keeps the controller's place in mStack and its requester, while the controller
		// now holds the new instance, so top returns the recreated activity.
		mStack.get(mStack.size() - 1).recreate();
		run();
	}

	/** The newest notification. */
	public Notification notification() {
		List<Notification> notifications = notifications();
		// The last recorded notification counts as the newest; returns null when none was posted.
		return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	public void run() {
		ShadowApplication shadowApp = shadowOf(app);
		// Each round does one kind of work (one finishing activity, every started activity, or one
		// service) and then starts over, so the looper drains between steps. Capping at 500 rounds
		// turns an app that keeps starting things, such as an activity starting itself from
		// onCreate, into an exception instead of an endless loop.
		for (int round = 0; round < 500; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Closes finishing activities before reading new starts, so a result reaches its
			// requester before anything that requester starts next.
			if (finishTop()) {
				continue;
			}
			List<Intent> activities = new ArrayList<Intent>();
			List<Integer> requestCodes = new ArrayList<Integer>();
			Intent intent;
			// Robolectric hands back the newest start first; the host takes them in order.
			while ((intent = shadowApp.getNextStartedActivity()) != null) {
				// Pairs each started intent with the for-result entry popped in the same step; a
				// missing entry or a negative request code means a plain start.
				ShadowActivity.IntentForResult forResult = shadowApp.getNextStartedActivityForResult();
				// Inserting at 0 turns newest-first into oldest-first: starts A then B come out as
				// B, A and end as [A, B].
				activities.add(0, intent);
				requestCodes.add(0, forResult != null ? forResult.requestCode : -1);
			}
			if (!activities.isEmpty()) {
				for (int i = 0; i < activities.size(); i++) {
					// The requester is whichever activity is on top when this intent is launched;
					// a plain start records null.
					launch(activities.get(i), requestCodes.get(i) >= 0 ? top() : null);
				}
				// Goes round again so messages posted by the new activity's onCreate are idled
				// before any service runs.
				continue;
			}
			// Runs only one service per round, after all activities, so each service's effects are
			// idled before the next starts.
			intent = shadowApp.getNextStartedService();
			if (intent != null) {
				runService(intent);
				continue;
			}
			return;
		}
		throw new IllegalStateException("the app keeps starting things");
	}

	/**
	 * The device-admin request is answered at once and anything outside the app goes to external.
	 * An app activity is either created on top of mStack or brought forward under the CLEAR_TOP
	 * and singleTop rules, and requester is stored beside it for finishTop.
	 */
	private void launch(Intent intent, Activity requester) {
		if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())) {
			// The user accepts the device admin.
			ComponentName admin = intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
			// Makes isAdminActive true for that component, which the device admin screen then
			// reads.
			shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
			if (requester != null) {
				// The result arrives at once as RESULT_OK with no data, and nothing is pushed, so
				// the requester stays in front; a plain start gets no result.
				shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, null);
			}
			return;
		}
		ActivityInfo info = resolve(intent);
		// An unknown component in the app's own package makes resolve return null, so it ends up
		// in external too.
		if (info == null || !info.packageName.equals(app.getPackageName())) {
			external.add(intent);
			return;
		}
		Class<? extends Activity> activityClass = activityClass(info.name);
		int existing = -1;
		// Keeps the last match, so the highest instance of the class on the stack is the one
		// reused.
		for (int i = 0; i < mStack.size(); i++) {
			if (mStack.get(i).get().getClass() == activityClass) {
				existing = i;
			}
		}
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		// onTop holds only when the reused instance is the very top entry.
		boolean onTop = existing >= 0 && existing == mStack.size() - 1;
		// Only the top activity is resumed; those it covers are stopped already.
		if (!mStack.isEmpty() && !(singleTop && onTop)) {
			// Skipped only when the intent goes to the top activity itself as singleTop; that one
			// is paused below instead of stopped.
			mStack.get(mStack.size() - 1).pause().stop();
		}
		// CLEAR_TOP for a class that is not on the stack falls through to a new instance on top.
		if (existing >= 0 && (clearTop || (singleTop && onTop))) {
			while (mStack.size() - 1 > existing) {
				// Activities above the target are destroyed without handing back results, because
				// pop drops their requesters unanswered.
				pop().destroy();
			}
			if (singleTop) {
				ActivityController<? extends Activity> controller = mStack.get(existing);
				if (onTop) {
					// Already on top and not stopped above, it only needs a pause before
					// onNewIntent; a covered instance was stopped, so it goes through restart and
					// start.
					controller.pause();
				} else {
					controller.restart().start();
				}
				controller.newIntent(intent);
				// onNewIntent may finish the activity; it then stays unresumed, and finishTop
				// closes it in the next round.
				if (!controller.get().isFinishing()) {
					controller.resume();
				}
				return;
			}
			// Not singleTop: Android finishes it and creates it anew with the intent.
			requester = mRequesters.get(existing);
			// The recreated instance inherits the old one's requester, not the caller. At this
			// point the old instance is on top, so pop removes exactly it.
			pop().destroy();
		}
		// Sets the explicit component so the activity sees an intent naming its own class, however
		// the caller addressed it.
		intent.setComponent(new ComponentName(app, activityClass));
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
		mStack.add(controller);
		mRequesters.add(requester);
		// setup runs create, start, postCreate, resume and visible, so the new activity is in
		// front and resumed when launch returns.
		controller.setup();
	}

	/**
	 * Removes from both lists together to keep their indexes aligned.
	 */
	private ActivityController<? extends Activity> pop() {
		mRequesters.remove(mRequesters.size() - 1);
		return mStack.remove(mStack.size() - 1);
	}

	/** Closes a finishing activity on top, handing its result back, and shows the one below. */
	private boolean finishTop() {
		// Scans from the top down and handles one finishing activity per call; run loops back, so
		// a chain of finishing activities closes one per round, with an idle between each.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Activity activity = mStack.get(i).get();
			if (!activity.isFinishing()) {
				continue;
			}
			boolean wasTop = (i == mStack.size() - 1);
			Activity requester = mRequesters.remove(i);
			ActivityController<? extends Activity> controller = mStack.remove(i);
			if (wasTop) {
				// Only the top activity was resumed, so only it needs pause and stop before
				// destroy; a covered one is stopped already.
				controller.pause().stop();
			}
			controller.destroy();
			// A requester that is itself finishing gets nothing. Otherwise its onActivityResult
			// receives the code and data this activity set with setResult.
			if (requester != null && !requester.isFinishing()) {
				ShadowActivity shadow = shadowOf(activity);
				shadowOf(requester).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
			}
			if (wasTop && !mStack.isEmpty()) {
				// The new top was stopped when it was covered, so it goes through restart, start
				// and resume, as after Back.
				mStack.get(mStack.size() - 1).restart().start().resume();
			}
			return true;
		}
		return false;
	}

	/**
	 * For an explicit component the info is built by hand, and the package manager is asked only
	 * for launchMode; implicit intents go through resolveActivity.
	 */
	private ActivityInfo resolve(Intent intent) {
		if (intent.getComponent() != null) {
			ActivityInfo info = new ActivityInfo();
			info.packageName = intent.getComponent().getPackageName();
			info.name = intent.getComponent().getClassName();
			try {
				info.launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
			} catch (Exception e) {
				// When getActivityInfo throws for an unknown component, one in the app's package
				// resolves to null, and one in another package keeps its info; launch sends either
				// to external.
				return info.packageName.equals(app.getPackageName()) ? null : info;
			}
			return info;
		}
		ResolveInfo resolveInfo = app.getPackageManager().resolveActivity(intent, 0);
		return resolveInfo != null ? resolveInfo.activityInfo : null;
	}

	/**
	 * Used for service classes as well. The cast is unchecked, so a class of the wrong kind shows
	 * up only where the result is used.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Class<T> activityClass(String name) {
		try {
			return (Class<T>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A class name that is not on the classpath stops the run here.
			throw new IllegalStateException(e);
		}
	}

	/** Runs a service the app started, to the end of its work. */
	private void runService(Intent intent) {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		// Only explicit intents for the app's own services run; an implicit intent, or one for
		// another package, goes to external.
		if (name == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			external.add(intent);
			return;
		}
		Class<? extends Service> serviceClass = activityClass(name);
		// create runs onCreate only; the work is driven below.
		ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
		if (controller.get() instanceof IntentService) {
			// The work runs here, so that it ends before the host goes on.
			ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
					ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		} else {
			// Delivers the first command of a fresh instance: flags 0, start id 1.
			controller.startCommand(0, 1);
		}
		// Every start gets a new instance, destroyed right after its one command, so no service
		// stays alive between rounds.
		controller.destroy();
	}

	/*
	 * What the screen shows
	 */

	public List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The dialogs showing over the activity in front. */
	public List<Dialog> dialogs() {
		List<Dialog> showing = new ArrayList<Dialog>();
		// Filters the shown dialogs below, dropping those dismissed or belonging to a covered or
		// recreated activity.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context context = dialog.getContext();
			// A dialog's context may wrap the activity, for example in a theme wrapper, so base
			// contexts are unwrapped until an Activity is found; a context that is neither ends
			// the loop.
			while (!(context instanceof Activity) && context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			// Compares by identity with the current top, so after a rotation only the recreated
			// instance's dialogs count.
			if (dialog.isShowing() && context == top()) {
				showing.add(dialog);
			}
		}
		return showing;
	}

	public static ActionBar actionBar(View view) {
		List<View> bars = views(view, ActionBar.class);
		return bars.isEmpty() ? null : (ActionBar) bars.get(0);
	}

	/** The texts of the visible TextViews (buttons among them), in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// INVISIBLE and GONE both cut off the whole subtree, so the texts of hidden children are
		// skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Skips null and empty texts, so an empty field adds no blank entry.
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Lays the top screen out on a 480 x 800 display and returns its root view. */
	public View layout() {
		// Needs an activity on top; top returns null before any start.
		View root = top().getWindow().getDecorView();
		// A list fills in its rows on its first pass and settles on the second.
		for (int pass = 0; pass < 2; pass++) {
			// EXACTLY fixes the window at 480 by 800 whatever the content, the same size
			// screenshot draws into.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		return root;
	}

	public void print(PrintStream out) {
		View root = layout();
		out.println("Activity: " + top().getClass().getSimpleName());
		ActionBar bar = actionBar(root);
		if (bar != null) {
			out.println("Action bar: " + texts(bar));
		}
		out.println("Texts:");
		for (String text : texts(root)) {
			out.println("  " + text);
		}
		for (Dialog dialog : dialogs()) {
			// For an AlertDialog the title and message come from its shadow; any other dialog
			// prints its title only, then its own texts.
			out.println("Dialog: " + (dialog instanceof AlertDialog
					? shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage()
					: String.valueOf(shadowOf(dialog).getTitle())) + " " + texts(dialog.getWindow().getDecorView()));
		}
		out.println("Notifications:");
		for (Notification notification : notifications()) {
			// Reads title and text from the extras; a notification built without them prints null.
			out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		for (Intent intent : external) {
			out.println("Handed to another app: " + intent);
		}
	}

	/** Draws the top screen, and the dialogs over it, into a PNG (Robolectric's native graphics). */
	public File screenshot(File file) throws IOException {
		View root = layout();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog dialog : dialogs()) {
			View decor = dialog.getWindow().getDecorView();
			// AT_MOST 440 by 760 leaves at least 20 px around the dialog on every side. A dialog
			// measuring 400 by 300 is then translated to ((480-400)/2, (800-300)/2) = (40, 250).
			decor.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
			decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
			// save and restore stop one dialog's translation from adding to the next.
			canvas.save();
			canvas.translate((480 - decor.getWidth()) / 2f, (800 - decor.getHeight()) / 2f);
			decor.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// Closes the stream in finally so the file is released even if compress throws.
			out.close();
		}
		return file;
	}
}
