/*
 * Builder for a one-field text prompt; subclasses must implement onInput and onCancel. The
 * EditText is created up front so that setInput can prefill it before the dialog is shown.
 */
package com.hs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for one line of text. OK passes the text to onInput; Cancel or back calls onCancel.
 */
public abstract class InputDialog extends AlertDialog.Builder {

	private EditText input;

	public InputDialog(Context context, String title) {
		super(context);
		input = new EditText(context);
		setTitle(title);
		setView(input);
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is read at click time and passed on as typed, so it may be empty.
				onInput(input.getText().toString());
			}
		});
		setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel is used rather than dismiss so that the Cancel button reaches the same
				// OnCancelListener as back, and onCancel runs once.
				dialog.cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				InputDialog.this.onCancel();
			}
		});
	}

	public void setInput(String text) {
		input.setText(text);
	}

	public abstract void onInput(String text);

	public abstract void onCancel();
}
