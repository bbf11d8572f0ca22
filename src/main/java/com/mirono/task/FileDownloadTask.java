/*
 * Streams a URL's body into a given File in the background and passes that File to onSuccess, or
 * calls onError. backgroundTask copies until read returns -1 and closes both streams in finally on
 * every path. Any exception yields null, which onPostExecute routes to onError.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.helper.HttpHelper;
import com.mirono.helper.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * file path is passed to onSuccess() call.
 * downloads file from url to desired location (also should specify file type in the file path string)
 */
public abstract class FileDownloadTask extends Task
{
	public FileDownloadTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		InputStream is = null;
		FileOutputStream os = null;
		try
		{
			String url = (String) objects[0];
			File outputFile = (File) objects[1];

			is = HttpHelper.getInstance().getStream(url);
			os = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024];
			int r = 0;
			// Each pass writes only the r bytes just read, so a final short read of 300 bytes
			// writes 300, not the whole 1024-byte buffer.
			while((r = is.read(buffer)) != -1) {
				os.write(buffer, 0, r);
			}
			
			// success
			return outputFile;
		} catch(Exception ex) {
			// A failure after the output stream opened can leave a partly written file behind;
			// only the null result signals the failure.
			ex.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		
		return null;
	}
	
	protected void onPostExecute(Object f) 
	{
		super.onPostExecute(f);
		
		if(f != null && f instanceof File) {
			onSuccess((File) f);
		}
		else {
			onError();
		}
	}
	
	public abstract void onSuccess(File f);
	public abstract void onError();
}
