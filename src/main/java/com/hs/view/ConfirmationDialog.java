/*
 * AlertDialog that routes both of its buttons through one click handler into two hooks. The hooks
 * are empty here; subclasses override onAccept and onReject.
 */
package com.hs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Yes/no dialog: the accept button calls onAccept, the reject button onReject. Back calls neither.
 */
public class ConfirmationDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public ConfirmationDialog(Context context, String title, String message, String acceptText, String rejectText) {
		// Dialogs built with this constructor can be dismissed with back.
		this(context, title, message, acceptText, rejectText, true);
	}

	public ConfirmationDialog(Context context, String title, String message, String acceptText, String rejectText, boolean cancelable) {
		super(context);
		setTitle(title);
		setMessage(message);
		setCancelable(cancelable);
		setButton(BUTTON_POSITIVE, acceptText, this);
		setButton(BUTTON_NEGATIVE, rejectText, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than the positive one, including the negative, goes to onReject.
		if (which == BUTTON_POSITIVE) {
			onAccept();
		} else {
			onReject();
		}
	}

	protected void onAccept() {
		//override it
	}

	protected void onReject() {
		//override it
	}
}
