/*
 * Builds a vertical list of two-column rows from maps of label texts, and rebuilds all of the rows
 * whenever setMap is called.
 */
package com.brarilin.www.mdmagent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of one Wi-Fi network shown in WifiAdminActivity's dialogs, one textLabel /
 * detailTextLabel row per map, in list order. The dialogs find it by its id, 1.
 */
public class WifiConfigurationView extends LinearLayout {

	public WifiConfigurationView(Context context, ArrayList<HashMap<String, Object>> maps) {
		super(context);
		setId(1);
		setOrientation(VERTICAL);
		setMap(maps);
	}

	public void setMap(ArrayList<HashMap<String, Object>> maps) {
		// Clears the old rows first, so a second call replaces the rows instead of adding to them.
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (HashMap<String, Object> map : maps) {
			// Inflating with this view as parent but not attached gives the row this layout's
			// params; addView then attaches it below the previous row.
			View row = inflater.inflate(R.layout.list_child_row_2_columns, this, false);
			((TextView) row.findViewById(R.id.textLabel)).setText((CharSequence) map.get("textLabel"));
			((TextView) row.findViewById(R.id.detailTextLabel)).setText((CharSequence) map.get("detailTextLabel"));
			addView(row);
		}
	}
}
