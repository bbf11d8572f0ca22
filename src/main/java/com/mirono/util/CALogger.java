/*
 * Debug logger kept as one shared instance. Each getInstance call with a context refreshes whether
 * the app is debuggable. print logs to logcat only in that case, and can also append timestamped
 * lines to a file on external storage.
 */
package com.mirono.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CALogger {
					
	private static final String TAG = "MiroNo";
	private static CALogger logger;
	private FileOutputStream log;
	
	private boolean debug = false;
	
	private CALogger() { }
	
	public static CALogger getInstance(Context context) {
		if (logger == null) {
			logger = new CALogger();
		}
		
		// check if app is debuggable
		if (context != null) {
			logger.debug = (0 != (context.getApplicationInfo().flags &
					ApplicationInfo.FLAG_DEBUGGABLE));
		}

		return logger;
	}
	
	private final String logFileName = "MiroNo_log.txt";
	
	public void print(String text) {
		print(text, false);
	}
	
	public void print(String text, boolean writeToFile) {
		
		if (!debug) {
			return;
		}
		
		if (text != null) {
			// The file stream is opened lazily on the first file write, in append mode, and kept
			// open; if opening fails, the next file write tries again.
			if (log == null &&
				writeToFile) {
				File logFile = new File(Environment.getExternalStorageDirectory(), logFileName);
				try {
					log = new FileOutputStream(logFile, true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, text);
			
			if (log != null &&
				writeToFile) {
				try {
					// Each line is the current Date.toString(), then " = ", then the text.
					log.write((new Date().toString()+" = "+text+"\n").getBytes());
					log.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
