/*
 * Downloads the picture at the URL given in the intent extra into a new local file, then decodes
 * it and shows it in the full-screen ImageView.
 */
package com.mirono;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.mirono.base.BaseActivity;
import com.mirono.task.FileDownloadTask;
import com.hs.util.FileUtil;

import java.io.File;

/**
 * Shows the picture whose URL comes in the extra "image_path", over the whole screen, at its own size.
 */
public class FullScreenImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_image);
		final ImageView img = (ImageView) findViewById(R.id.full_image_view);
		String url = getIntent().getStringExtra("image_path");
		FileDownloadTask task = new FileDownloadTask(this, "Loading", "please wait...", false) {
			@Override
			public void onSuccess(File downloaded) {
				// Decoded at full size, with no sample size.
				img.setImageBitmap(BitmapFactory.decodeFile(downloaded.getPath()));
			}

			// A failed download leaves the view empty.
			@Override
			public void onError() {
			}
		};
		// The local file is named after the URL's last path segment through File.getName. For
		// example, ".../photos/a.jpg" gives "a.jpg".
		task.execute(url, FileUtil.getNewFile(this, getPackageName(), new File(url).getName()));
	}
}
