/*
 * Serves tutorial text with a cache-then-refresh pattern. getTutorial returns whatever copy is
 * stored on disk right away. It also starts a thread that fetches the latest text from the server,
 * overwrites the file and passes the new text to the listener. Each tutorial type string doubles
 * as the file name in the app's files directory.
 */
package com.mirono.tutorial;

import android.content.Context;

import com.mirono.api.Api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class TutorialCache {
	
	
	// *** tutorial titles by feature, also used as cache file names ***
	public final static String TYPE_WORK_SITES = "worksites";
	public final static String TYPE_CREATE_NEW_WORKSITE = "Create New Worksite";
	public final static String TYPE_CREATE_NEW_WORKSITE_3 = "Create New Worksite pg3";
	public final static String TYPE_WORKSITE_TEAM = "Worksite Team";
	public final static String TYPE_CREATE_EVENT = "Create New Event";
	public final static String TYPE_TEAM = "team";
	public final static String TYPE_CALENDAR = "calendar";
	public final static String TYPE_SITE_LOG = "Site Log";
	public final static String TYPE_PHOTOS = "Photos";
	public final static String TYPE_FILES = "Files";
	public final static String TYPE_NOTIFICATIONS = "notifications";
	public final static String TYPE_DASHBOARD = "dashboard";
	
	
	public interface OnReceivedTutorialListener {
		public void onReceive(String json);
	}
	

	/**
	 * The returned string is the earlier cached copy, empty if no file exists yet, and null only
	 * if reading fails. The listener may fire later with newer text, and it is called on the
	 * worker thread, not on the caller's.
	 */
	public static String getTutorial(Context context, final String tutorialType,
			final OnReceivedTutorialListener listener) {
		try {
			
			// read from disk
			ByteArrayOutputStream buff = new ByteArrayOutputStream();

			final File file = new File(context.getFilesDir(), tutorialType);
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);

				// Reads in 512-byte chunks until read reports -1, writing only the bytes actually
				// read in each pass.
				while (true) {
					byte[] data = new byte[512];
					int got = in.read(data);
					if (got == -1) break; // end of stream
					buff.write(data, 0, got);
				}
				in.close();
			}
			
			
			// read from server and save in disk
			Thread th = new Thread() {
				@Override
				public void run() {
					try {
						Api api = new Api();
						String text = api.getTutorialByTitle(tutorialType);
						
						// overwrite local copy
						FileOutputStream out = new FileOutputStream(file);
						out.write(text.getBytes());
						out.flush();
						out.close();
						
						listener.onReceive(text);
						
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			th.start();
			
			
			// return local file
			return buff.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
