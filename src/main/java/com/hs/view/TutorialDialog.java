/*
 * Builder for a Close-only message dialog whose text is rendered from HTML.
 */
package com.hs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

/**
 * Shows a tutorial (or other server text) given as HTML, with a Close button.
 */
public class TutorialDialog extends AlertDialog.Builder {

	public TutorialDialog(Context context) {
		super(context);
		setPositiveButton("Close", null);
	}

	/**
	 * The text is null or empty while the tutorial has not been fetched yet.
	 */
	public void setHtmlText(String html) {
		// Html.fromHtml turns tags into styled text. Missing text is replaced by a fixed notice
		// rather than left as an empty message.
		setMessage(html == null || html.length() == 0 ? "No tutorial available yet." : Html.fromHtml(html));
	}
}
