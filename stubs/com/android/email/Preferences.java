/*
 * Stand-in for the stock mail app's com.android.email.Preferences, which is not a library: the
 * store that Account.save writes the mail accounts into.
 */
package com.android.email;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	final SharedPreferences mSharedPreferences;

	private Preferences(Context context) {
		mSharedPreferences = context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
	}

	public static Preferences getPreferences(Context context) {
		return new Preferences(context);
	}
}
