/*
 * Hands a video URL to whatever activity handles ACTION_VIEW, and falls back to an error dialog
 * when none is installed.
 */
package com.hs.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hs.view.InfoDialog;

public class VideoUtil {

	/**
	 * Opens the video page in the app that views its URL, such as a browser.
	 */
	public static void play(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException ex) {
			// With no handler, startActivity throws ActivityNotFoundException; this dialog tells
			// the user instead of letting the app crash.
			new InfoDialog(context, "ERROR", "No Application Found To Play Video", "Close").show();
		}
	}
}
