package com.beltetix.android.gcm;

import android.content.Context;

import com.beltetix.android.utils.Utils;

public final class CommonUtilities {
	/* GCM sender ID: */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	private static final String EXTRA_MESSAGE = "message";
	/**
	 * Logs a message.
	 *
	 * @param context application's context.
	 * @param message message to be logged.
	 */
	public static void displayMessage(Context context, String message) {
		Utils.l(message);
	}
}
