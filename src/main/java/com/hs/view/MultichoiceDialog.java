/*
 * Builder for a check-list dialog that reports every toggle through an overridable onSelected
 * hook. The hook is empty here; the button only closes the dialog.
 */
package com.hs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Check list of the items, listed by their text; every toggle is passed to onSelected.
 */
public class MultichoiceDialog<T> extends AlertDialog.Builder {

	public MultichoiceDialog(Context context, String title, final ArrayList<T> items, boolean[] checked, String buttonText) {
		super(context);
		// Labels are taken once with String.valueOf, so a null item shows as "null" and later
		// changes to the items do not update the text.
		String[] labels = new String[items.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = String.valueOf(items.get(i));
		}
		setTitle(title);
		// checked, when not null, should hold one entry per item in the same order.
		setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// which indexes items directly, since the labels keep the items' order.
				onSelected(which, items.get(which), isChecked);
			}
		});
		setPositiveButton(buttonText, null);
	}

	public void onSelected(int position, Object selectedItem, boolean isChecked) {
		//override it
	}
}
