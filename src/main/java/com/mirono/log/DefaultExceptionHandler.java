/*
 * Handles uncaught exceptions: it writes the stack trace to the log under the tag crash, appends
 * the same text to the given file, then exits the process with status 1.
 */
package com.mirono.log;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	
    private File logFile;
    
    public DefaultExceptionHandler(File logfile) {
    	logFile = logfile;
    }
    
    @Override
    public void uncaughtException(Thread th, Throwable ex) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);

            String strException = sw.toString();
		    Log.e("crash",strException);
		    
		    // true opens the file for appending, so earlier crashes stay in it. If writing fails,
		    // System.exit is skipped and that failure's trace is printed instead.
		    FileOutputStream out = new FileOutputStream(logFile,true);
            out.write(strException.getBytes());
            out.close();
            
            System.exit(1);
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
