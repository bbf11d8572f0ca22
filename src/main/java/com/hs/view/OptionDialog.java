/*
 * Builder that defers setting up its list until show, so the mode and selected index at that
 * moment decide the layout. selected is shared by the pick listener, getSelectedItem and onYes.
 */
package com.hs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lets the user pick one of the items, listed by their text; the first starts selected. As a
 * single-choice list the yes button confirms the pick, otherwise a tap picks and confirms.
 */
public class OptionDialog<T> extends AlertDialog.Builder {

	private ArrayList<T> items;
	/**
	 * Index into items. It starts at 0, so getSelectedItem returns the first item even if the user
	 * confirms without tapping.
	 */
	private int selected = 0;
	private boolean singleChoice = false;

	public OptionDialog(Context context, String title, ArrayList<T> items) {
		super(context);
		this.items = items;
		setTitle(title);
	}

	public void setYesButton(String label) {
		setPositiveButton(label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onYes();
			}
		});
	}

	public void setNoButton(String label) {
		setNegativeButton(label, null);
	}

	public void setSingleChoiceEnabled(boolean enabled) {
		singleChoice = enabled;
	}

	@Override
	public AlertDialog show() {
		// The adapter shows each item's toString; the single-choice layout adds a radio button to
		// each row.
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(getContext(), singleChoice ? android.R.layout.select_dialog_singlechoice : android.R.layout.select_dialog_item, items);
		DialogInterface.OnClickListener pick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Recorded before onYes so that the hook can read it through getSelectedItem.
				selected = which;
				if (!singleChoice) {
					onYes();
				}
			}
		};
		// In single-choice mode a tap only moves the check and the dialog stays open. The current
		// index is pre-checked, so a dialog shown again keeps the last pick.
		if (singleChoice) {
			setSingleChoiceItems(adapter, selected, pick);
		} else {
			setAdapter(adapter, pick);
		}
		// The list is attached just before the dialog is built, so setSingleChoiceEnabled has no
		// effect on a dialog already shown.
		return super.show();
	}

	public T getSelectedItem() {
		return items.get(selected);
	}

	public void onYes() {
		//override it
	}
}
