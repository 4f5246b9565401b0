package com.brarilin.www.mdmagent;

import android.os.Build;

/*
 * Very simple code to allow fetching of some values not available on older API levels.
 */
public abstract class VersionedBuild {

	/**
	 * Chooses by SDK_INT: below 9 gives Build8, 9 to 13 gives Build9, and 14 and above gives
	 * Build14.
	 */
	public static VersionedBuild getInstance() {
		VersionedBuild versionedBuild;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				versionedBuild = new Build14();
			}
			else {
				versionedBuild = new Build9();
			}
		}
		else {
			versionedBuild = new Build8();
		}

		return versionedBuild;
	}

	public abstract String getSerialNumber();

	public abstract String getRadioVersion();


	/*
	 * Implementation of VersionedBuild for API Version < 9.
	 */
	private static class Build8 extends VersionedBuild {
		private static final String TAG = "DeviceBuild8";

		public Build8() {}

		@Override
			public String getSerialNumber() {
			// Build.SERIAL only exists from API 9, so on older releases no serial is available.
			return null;
		}

		@Override
			public String getRadioVersion() {
			// RADIO may be missing or empty
			return ((Build.RADIO != null) && (Build.RADIO.length() > 0)) ? Build.RADIO : "Unavailable";
		}
	}


	/*
	 * Implementation of VersionedBuild for API Version 9-13
	 */
	private static class Build9 extends Build8 {
		public Build9() {
		}

		@Override
			public String getSerialNumber() {
			// Available from API 9.
			return Build.SERIAL;
		}
	}

	/*
	 * Implementation of VersionedBuild for API Version 14+
	 */
	@SuppressWarnings("unused")
	private static class Build14 extends Build9 {
		public Build14() {
		}

		@Override
			@SuppressWarnings("deprecation")
			public String getRadioVersion() {
			// Build.getRadioVersion() exists from API 14 and replaces the inherited Build.RADIO
			// check.
			return Build.getRadioVersion();
		}
	}
}
