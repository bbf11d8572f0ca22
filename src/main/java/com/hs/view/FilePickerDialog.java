/*
 * Folder browser built from plain AlertDialogs. show lists the current folder; onClick either
 * opens a folder in a new dialog or reports the picked file, and both cancel paths go to the
 * listener. dir and files are shared between show and onClick, so files must match the list on
 * screen.
 */
package com.hs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.Arrays;

/**
 * Browses the device's folders from a start folder: a tap on a folder (or "..") opens it, a tap on
 * a file picks it. Cancel or back calls the listener's onCancel.
 */
public class FilePickerDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	public interface IOnFileSelectedListener {
		void onSelectFile(File file);
		void onCancel();
	}

	private Context context;
	private File dir;
	/**
	 * Rebuilt by every show. The which of a tap indexes straight into it, with the parent at 0
	 * when there is one.
	 */
	private File[] files;
	private IOnFileSelectedListener listener;

	public FilePickerDialog(Context context, File startDir, IOnFileSelectedListener listener) {
		this.context = context;
		this.dir = startDir;
		this.listener = listener;
	}

	public void show() {
		File[] list = dir.listFiles();
		// listFiles gives null for a folder that cannot be read. An empty list still lets the user
		// go up.
		if (list == null) {
			list = new File[0];
		}
		// Sorted in File's natural order, which compares the paths.
		Arrays.sort(list);
		File parent = dir.getParentFile();
		// Offset of the first real entry: 1 when a ".." row for the parent comes first. For
		// example, a folder with 3 entries that has a parent shows 4 rows.
		int first = parent == null ? 0 : 1;
		files = new File[list.length + first];
		String[] names = new String[files.length];
		if (parent != null) {
			files[0] = parent;
			names[0] = "..";
		}
		for (int i = 0; i < list.length; i++) {
			files[first + i] = list[i];
			names[first + i] = list[i].getName() + (list[i].isDirectory() ? "/" : "");
		}
		new AlertDialog.Builder(context).setTitle(dir.getPath()).setItems(names, this)
				.setNegativeButton("Cancel", this).setOnCancelListener(this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A negative which comes from a button, and the only button is Cancel.
		if (which < 0) {
			listener.onCancel();
		} else if (files[which].isDirectory()) {
			// The tapped dialog closes on its own, and the chosen folder opens in a new dialog.
			dir = files[which];
			show();
		} else {
			listener.onSelectFile(files[which]);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		listener.onCancel();
	}
}
