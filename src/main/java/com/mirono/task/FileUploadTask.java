/*
 * Uploads files one at a time in the background, reporting each name returned by the server
 * through onFileUploaded as it finishes, then calling onFinished. Each FileData is posted under
 * the form field Filedata to the host's uploadify.php, with a MIME type guessed from its
 * extension. publishProgress carries each name to onProgressUpdate, which forwards it.
 */
package com.mirono.task;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.mirono.api.Api;
import com.mirono.helper.HttpFileUploader;
import com.mirono.helper.Task;

import java.io.File;

public abstract class FileUploadTask extends Task
{
	
	public FileUploadTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	public static class FileData {
		public String filepath;
		
		/**
		 * Takes the text after the last dot of the file name, so report.pdf gives pdf and
		 * archive.tar.gz gives gz. When the map returns null for that extension, including the
		 * empty one used when there is no dot, the type falls back to application/octet-stream.
		 */
		public String getContentType() {
			String ext = "";
			try {
				int dot= new File(filepath).getName().lastIndexOf( "." );
				if (dot != -1) {
					ext = new File(filepath).getName().substring( dot + 1 );
				}
			} catch(Exception ex) {}

			
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if(type == null)
				type = "application/octet-stream";
			
			return type;
		}
	}
	
	private final static String urlString = Api.URL_HOST + "uploadify.php";
	
	@Override
	protected Object backgroundTask(Object... objects)
	{
		try
		{
			if(objects != null) {
				for(Object file : objects) {
					FileData fileData = (FileData) file;
					HttpFileUploader uploader = new HttpFileUploader("Filedata", fileData.filepath, fileData.getContentType(), urlString);
					String newName = uploader.doStart();
					publishProgress(newName);
				}
			}
		} catch(Exception ex) {
			// An exception stops the loop, so later files are not uploaded, yet onPostExecute
			// still calls onFinished.
			ex.printStackTrace();
		} 
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Object... objects)
	{
		super.onProgressUpdate(objects);
		
		if(objects != null && objects[0] instanceof String) {
			onFileUploaded((String)objects[0]);
		}
	}
	
	protected void onPostExecute(Object f) 
	{
		super.onPostExecute(f);
		
		onFinished();
	}
	
	public abstract void onFileUploaded(String filename);
	public abstract void onFinished();
}
