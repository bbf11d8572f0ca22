/*
 * Builds a JSON record for a picture and sends it to createPicture in the background, passing the
 * returned id to onSuccess. The arguments are a FileData, a location id, one name/value pair and
 * an optional second pair. The file name and content type come from the FileData path. A null
 * output or any exception is returned as an Exception, so onPostExecute shows a dialog instead.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.io.File;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * get the photo_id from the created object of onSuccess() and call FileUploadTask so the task is finished
 * @see FileUploadTask
 */
/* parameters: FileData - location_id - name/value pair - second name/value pair (optional) */
public abstract class CreatePictureTask extends Task
{

	public CreatePictureTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		Object output = null;
		try
		{
			Session s = new Session(mContext);
			Api api = new Api();

			FileUploadTask.FileData fd = (FileUploadTask.FileData) objects[0];
			String location_id = (String) objects[1];
			BasicNameValuePair nameval1 = (BasicNameValuePair) objects[2];
			BasicNameValuePair nameval2 = null;
			// Only a length of exactly four reads the second pair; any further arguments are
			// ignored.
			if(objects.length == 4) {
				nameval2 = (BasicNameValuePair) objects[3];
			}
			
			JSONObject obj = new JSONObject();
			obj.put("user_id", s.getUser().user_id);
			// For a path such as /sdcard/a.jpg the filename is a.jpg, while title below keeps the
			// full path.
			obj.put("filename", new File(fd.filepath).getName());
			obj.put("file_type", fd.getContentType());
			obj.put("title", fd.filepath);
			obj.put("location_id", location_id);
			// The caller's pairs are put after the fixed keys, so a pair named like user_id or
			// title replaces that value in the JSON.
			obj.put(nameval1.getName(),nameval1.getValue());
			if(nameval2 != null )
				obj.put(nameval2.getName(),nameval2.getValue());
			
			

			output =  api.createPicture(obj);
			if(output == null) {
				throw new Exception("Failed to create site");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			output = ex;
		}
		return output;
	}
	
	protected void onPostExecute(Object f) 
	{
		super.onPostExecute(f);
		if(f != null && f instanceof Exception) {
			/* handle error here */
			InfoDialog.getInstance(mContext, "Error", ((Exception) f).getMessage(), "Close").show();
		}
		else {
			onSuccess(String.valueOf(f));
		}
	}
	
	public abstract void onSuccess(String photo_id);
}
