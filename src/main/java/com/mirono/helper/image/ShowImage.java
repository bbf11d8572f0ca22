/*
 * Shows a bitmap in an ImageView, making the view visible first, and leaves the view alone when
 * the bitmap is null. It touches the view, so it has to run on the UI thread, for example posted
 * through a Handler.
 */
package com.mirono.helper.image;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class ShowImage implements Runnable {
	
	public static final String TAG = "ShowImage";
	
	private Bitmap image;
	private ImageView view;
	
	public ShowImage(ImageView view,Bitmap image) {
		this.view=view;
		this.image=image;
	}
	
	@Override
	public void run() {
		try {
			if (image != null) {
				view.setVisibility(View.VISIBLE);
				view.setImageBitmap(image);
				view.invalidate();
				Log.d(TAG,"image posted on UI");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
