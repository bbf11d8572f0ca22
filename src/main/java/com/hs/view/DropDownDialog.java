/*
 * Builder for a list dialog whose rows show each item's toString text. Subclasses override
 * onSelected to receive the tapped position and item.
 */
package com.hs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the items by their text; a tap closes the list and passes the item to onSelected.
 */
public class DropDownDialog extends AlertDialog.Builder {

	public DropDownDialog(Context context, String title, ArrayList<?> items, String buttonText) {
		// The list is copied into an array, so later changes to the list do not reach the dialog.
		this(context, title, items.toArray(), buttonText);
	}

	public DropDownDialog(Context context, String title, final Object[] items, String buttonText) {
		super(context);
		setTitle(title);
		setAdapter(new ArrayAdapter<Object>(context, android.R.layout.select_dialog_item, items), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row position, so it indexes the same array the adapter shows.
				onSelected(which, items[which]);
			}
		});
		// A null listener means the button only closes the dialog.
		setNegativeButton(buttonText, null);
	}

	public void onSelected(int which, Object selected) {
		//override it
	}
}
