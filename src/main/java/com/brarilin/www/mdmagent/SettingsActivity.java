/*
 * Shows the preference screen built from R.xml.preferences, after MdmAgent.init has run with this
 * activity.
 */
package com.brarilin.www.mdmagent;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The agent's settings: the auto-connect interval, the maximum message age, debug mode and the
 * About entry. MdmAgent reads them under the keys res/xml/preferences.xml gives them.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity; the suppression covers that
	 * call.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MdmAgent.init(this);
		addPreferencesFromResource(R.xml.preferences);
	}
}
