package com.dorvofen.alerts.models;

import android.os.Bundle;

/**
 * What an alert's GCM message carries: the text to show and where its extra data lies.
 */
public class PwAlertExtras {

	public static final String KEY_ALERT = "alert";
	public static final String KEY_DATA_PUSH_TYPE = "dataPushType";
	public static final String KEY_DATA_PID = "pid";

	private String mAlert;
	private int mDataPushType;
	private String mDataPID;

	/**
	 * Reads the message's extras. A message without a data push type has no extra data (type 1).
	 *
	 * @throws NumberFormatException when the data push type is not a number
	 */
	public void parseExtra(Bundle bundle) {
		mAlert = bundle.getString(KEY_ALERT);
		mDataPushType = Integer.parseInt(bundle.getString(KEY_DATA_PUSH_TYPE, "1"));
		mDataPID = bundle.getString(KEY_DATA_PID);
	}

	/**
	 * The alert's text, shown to the user.
	 */
	public String getAlert() {
		return mAlert;
	}

	/**
	 * 0: the extra data is the app's own event, 1: there is none, 2: a custom event.
	 */
	public int getDataPushType() {
		return mDataPushType;
	}

	public String getDataPID() {
		return mDataPID;
	}
}
