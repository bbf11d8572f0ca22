/*
 * One-button AlertDialog whose dismiss listener forwards to an overridable onDismiss hook.
 * getInstance is a plain factory around the same constructor.
 */
package com.hs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialog with one button. onDismiss runs once the dialog is gone, whichever way it went.
 */
public class InfoDialog extends AlertDialog {

	public InfoDialog(Context context, String title, String message, String buttonText) {
		super(context);
		setTitle(title);
		setMessage(message);
		// A null listener means the button just dismisses the dialog, and that still reaches
		// onDismiss.
		setButton(BUTTON_POSITIVE, buttonText, (OnClickListener) null);
		// Set in the constructor, so a later setOnDismissListener call replaces this forwarding
		// and onDismiss no longer runs.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				InfoDialog.this.onDismiss();
			}
		});
	}

	public static InfoDialog getInstance(Context context, String title, String message, String buttonText) {
		return new InfoDialog(context, title, message, buttonText);
	}

	public void onDismiss() {
		//override it
	}
}
