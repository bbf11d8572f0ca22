package com.mirono;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.mirono.base.BaseActivity;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;

/**
 * Shows the picture whose URL comes in the extra "image_path", over the whole screen.
 */
public class FullScreenImageActivity extends BaseActivity {

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_image);
		final ImageView img = (ImageView) findViewById(R.id.full_image_view);
		new ImageDownloader().downloadImage(this, getIntent().getStringExtra("image_path"), new ImageDownloader.OnFinishListener() {
			@Override
			public void onFinish(Bitmap bitmap) {
				handler.post(new ShowImage(img, bitmap));
			}
		});
	}
}
