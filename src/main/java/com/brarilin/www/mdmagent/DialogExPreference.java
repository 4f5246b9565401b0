/*
 * A dialog preference with no added behavior, usable from XML through its attribute constructor.
 */
package com.brarilin.www.mdmagent;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DialogExPreference extends DialogPreference {

	public DialogExPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
