/*
 * Stand-in for the stock mail app's com.android.email.Account, which is not a library: it keeps
 * what the agent sets and saves it into the stand-in Preferences.
 */
package com.android.email;

import android.content.Context;

import java.util.UUID;

public class Account {

	private final String mUuid = UUID.randomUUID().toString();
	private String mDescription;
	private String mEmail;
	private String mName;
	private String mDraftsFolderName;
	private String mOutboxFolderName;
	private String mSentFolderName;
	private String mTrashFolderName;
	private String mSenderUri;
	private String mStoreUri;
	private int mAutomaticCheckIntervalMinutes;
	private int mDeletePolicy;
	private boolean mNotifyNewMail;
	private boolean mVibrate;

	public Account(Context context) {
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setDraftsFolderName(String name) {
		mDraftsFolderName = name;
	}

	public void setOutboxFolderName(String name) {
		mOutboxFolderName = name;
	}

	public void setSentFolderName(String name) {
		mSentFolderName = name;
	}

	public void setTrashFolderName(String name) {
		mTrashFolderName = name;
	}

	public void setSenderUri(String uri) {
		mSenderUri = uri;
	}

	public void setStoreUri(String uri) {
		mStoreUri = uri;
	}

	public void setAutomaticCheckIntervalMinutes(int minutes) {
		mAutomaticCheckIntervalMinutes = minutes;
	}

	public void setDeletePolicy(int policy) {
		mDeletePolicy = policy;
	}

	public void setNotifyNewMail(boolean notifyNewMail) {
		mNotifyNewMail = notifyNewMail;
	}

	public void setVibrate(boolean vibrate) {
		mVibrate = vibrate;
	}

	/** Writes the account under its own key prefix, as the mail app keeps its accounts. */
	public void save(Preferences preferences) {
		String prefix = mUuid + ".";
		preferences.mSharedPreferences.edit()
				.putString(prefix + "description", mDescription)
				.putString(prefix + "email", mEmail)
				.putString(prefix + "name", mName)
				.putString(prefix + "draftsFolderName", mDraftsFolderName)
				.putString(prefix + "outboxFolderName", mOutboxFolderName)
				.putString(prefix + "sentFolderName", mSentFolderName)
				.putString(prefix + "trashFolderName", mTrashFolderName)
				.putString(prefix + "senderUri", mSenderUri)
				.putString(prefix + "storeUri", mStoreUri)
				.putInt(prefix + "automaticCheckIntervalMinutes", mAutomaticCheckIntervalMinutes)
				.putInt(prefix + "deletePolicy", mDeletePolicy)
				.putBoolean(prefix + "notifyNewMail", mNotifyNewMail)
				.putBoolean(prefix + "vibrate", mVibrate)
				.putString("accountUuids", join(preferences.mSharedPreferences.getString("accountUuids", null), mUuid))
				.commit();
	}

	private static String join(String uuids, String uuid) {
		return uuids == null || uuids.length() == 0 ? uuid : uuids + "," + uuid;
	}
}
