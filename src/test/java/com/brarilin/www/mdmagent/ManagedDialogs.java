/*
 * A Robolectric shadow of Activity that sends showDialog, dismissDialog and removeDialog straight
 * to the framework code, so ShadowActivity's versions never run. Each override goes through a
 * reflector bound to the real activity.
 */
package com.brarilin.www.mdmagent;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host shows an activity's managed dialogs as Android does: the dialog is created, its content
 * built, then onPrepareDialog(id, dialog, args) runs and it is shown. Robolectric's own version
 * prepares the dialog before its content exists and skips the three-argument onPrepareDialog.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	/**
	 * Robolectric injects the activity this shadow belongs to.
	 */
	@RealObject
	private Activity mActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// The framework showDialog runs onCreateDialog, builds the content, then calls
		// onPrepareDialog with args and shows the dialog; it returns false when onCreateDialog
		// gives null.
		return reflector(ActivityReflector.class, mActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		// Goes to the framework as well, so it finds the dialog record the real showDialog made.
		reflector(ActivityReflector.class, mActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ActivityReflector.class, mActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
