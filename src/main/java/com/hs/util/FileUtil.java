/*
 * Provides file helpers for the app. It can create a file in a named external storage folder,
 * falling back to the app's internal files directory. It maps a file's extension to a MIME type,
 * falling back to application/octet-stream. It can open a file in an app that handles ACTION_EDIT,
 * and it resolves content and file URIs to file system paths.
 */
package com.hs.util;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public class FileUtil {

	/**
	 * file switches to the external copy whenever createNewFile does not throw. That includes a
	 * false result for a file that already exists, and existing contents are kept. The final check
	 * creates the internal fallback only when it is still missing.
	 */
	public static File getNewFile(Context ctx, String folderName,
			String filename) {

		// falls back to the app's private files dir if external storage fails
		File file = new File(ctx.getFilesDir(), filename);

		File fileRoot = new File(Environment.getExternalStorageDirectory(),
				folderName);

		if (!fileRoot.exists()) {
			try {
				File temp;

				fileRoot.mkdir();
				temp = new File(fileRoot, filename);
				temp.createNewFile();
				file = temp;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File temp = new File(fileRoot, filename);
			try {
				temp.createNewFile();
				file = temp;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * The extension is the text after the last dot, so "notes.txt" gives "txt" and a mapped type,
	 * and "archive.tar.gz" gives "gz". A name with no dot gives "", an unmapped lookup, and
	 * octet-stream. FLAG_ACTIVITY_NEW_TASK is added for non-activity contexts, which cannot start
	 * an activity otherwise. When no app handles the intent, the trace is printed.
	 */
	public static void editFile(Context context, String filepath) {
		try {
			String extension = "";
			try {
				int i = new File(filepath).getName().lastIndexOf(".");

				if (i != -1)
					extension = new File(filepath).getName().substring(i + 1);
			} catch (Exception e) {

			}

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(extension);

			if (type == null)
				type = "application/octet-stream";

			Log.d("test", "File: " + filepath + " ; Content-Type: " + type);

			Intent intent = new Intent(android.content.Intent.ACTION_EDIT);
			intent.setDataAndType(Uri.fromFile(new File(filepath)), type);

			if (!(context instanceof Activity)
					&& !(context instanceof ActivityGroup)
					&& !(context instanceof FragmentActivity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			context.startActivity(intent);

		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		}

	}

	/**
	 * Uses the same last-dot rule and octet-stream fallback as editFile.
	 */
	public static String getContentType(File file) {

		String extension = "";
		try {
			int i = file.getName().lastIndexOf(".");

			if (i != -1)
				extension = file.getName().substring(i + 1);
		} catch (Exception e) {

		}

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(extension);

		if (type == null)
			type = "application/octet-stream";

		return type;
	}

	/**
	 * For content URIs, the path is the _data column of the first row, and a failed query or an
	 * empty cursor gives null. For file URIs, the path is taken from the URI itself. Any other
	 * scheme gives null.
	 */
	public static String getPath(Context context, Uri uri)
			throws URISyntaxException {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(uri, projection,
						null, null, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
				// ignored, falls through to null
			}
		}

		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		return null;
	}

}
