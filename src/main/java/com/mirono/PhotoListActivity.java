/*
 * Shows a grid of photos for the location passed in the "location" extra and lets the user add a
 * new one. Pictures are fetched again in onStart, with the progress bar visible during the
 * request. The grid adapter is created on the first non-empty result and reused after that. Adding
 * starts with selectImage. onImageSelectedFromGalleryOrCamera then asks for confirmation, uploads
 * the file, creates a picture record from the returned server file name and reloads the grid.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.mirono.adapter.PhotoGridAdapter;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.image.ImageCache;
import com.mirono.task.CreatePictureTask;
import com.mirono.task.FileUploadTask;
import com.mirono.task.GetPicturesForLocationTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.hs.view.ConfirmationDialog;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class PhotoListActivity extends BaseActivity {

	private PhotoGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_list);

		showMenuButton();

		// The intent must carry a "location" extra, since getExtras() is used without a check.
		locationModel = (LocationModel) getIntent().getExtras().get("location");
		showLocationName(locationModel);
		getTextView(R.id.txt_header).setText(getString(R.string.lbl_photos));
		Button addnew = (Button) findViewById(R.id.btnAddNew);
		addnew.setOnClickListener(this);

		if (tutorialText == null) {
			getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
			getButton(R.id.btnTutorial).setOnClickListener(this);
			tutorialText = TutorialCache.getTutorial(getApplicationContext(),
					"Photos", new TutorialCache.OnReceivedTutorialListener() {
						@Override
						public void onReceive(String tutorial) {
							tutorialText = tutorial;
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnAddNew) {
			selectImage();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		loadPictures();
	}

	@Override
	protected void onStop() {
		// ImageCache is a shared singleton, so clearing it here empties it for every user of that
		// instance.
		super.onStop();
		// clear ImageCache
		ImageCache.getInstance().clear();
	}

	private void loadPictures() {
		GetPicturesForLocationTask task = new GetPicturesForLocationTask(this,
				null, null, true) {
			// The progress view is looked up on each call and null-checked, so layouts without it
			// still work.
			protected void onPreExecute() {
				super.onPreExecute();
				ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
			};

			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			};

			@Override
			public void onSuccess(ArrayList<?> pictures) {
				// An empty result only shows the empty-data message. The adapter is not cleared,
				// so photos shown earlier stay visible.
				if (pictures.size() == 0) {
					showEmptyDataMsg(PhotoListActivity.this);
				} else {
					// The adapter is created and attached to the grid once; later loads clear and
					// refill the same instance.
					if (adapter == null) {
						adapter = new PhotoGridAdapter(mContext) {
							@Override
							public void onPictureClick(PictureModel model) {
								Intent i = new Intent(PhotoListActivity.this,
										PhotoDetailsActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								i.putExtra("picture", model);
								startActivity(i);
							}
						};
						GridView grid = (GridView) findViewById(R.id.grid_photo);
						grid.setAdapter(adapter);
					}

					adapter.clear();
					for (Object obj : pictures) {
						PictureModel model = (PictureModel) obj;
						adapter.add(model);
					}

					adapter.notifyDataSetChanged();
				}
			}

		};
		task.execute(locationModel.location_id);
	}

	@Override
	protected void onImageSelectedFromGalleryOrCamera(String picturePath,
			boolean fromCamera) {
		// The base class handles the selection first. This screen then confirms, uploads, creates
		// the picture record and reloads the grid.
		super.onImageSelectedFromGalleryOrCamera(picturePath, fromCamera);

		CALogger.getInstance(getApplicationContext()).print(
				"image selected : " + picturePath, true);

		ConfirmationDialog d = new ConfirmationDialog(getActivityContext(),
				"CONFIRM", "Please confirm file upload", "Upload", "Cancel") {
			@Override
			protected void onAccept() {
				super.onAccept();

				// upload file
				FileUploadTask up = new FileUploadTask(getActivityContext(),
						"Uploading", "please wait...", false) {

					@Override
					public void onFinished() {

					}

					@Override
					public void onFileUploaded(String newFileName) {
						// create new picture
						CreatePictureTask task = new CreatePictureTask(
								getActivityContext(), "CREATE PICTURE",
								"please wait...", false) {

							// Reloading clears and refills the adapter so the new picture appears.
							@Override
							public void onSuccess(String photo_id) {
								// reload photos
								loadPictures();
							}
						};

						FileData data = new FileData();
						// The picture record uses the server-side name returned by the upload, not
						// the local path.
						data.filepath = newFileName;

						// check_in_id is sent as a null value, so the new picture is not tied to a
						// check-in.
						BasicNameValuePair pair = new BasicNameValuePair(
								"check_in_id", null);
						task.execute(data, locationModel.location_id, pair);
					}
				};

				FileUploadTask.FileData file = new FileUploadTask.FileData();
				file.filepath = picturePath;

				up.execute(file);
			}
		};
		try {
			d.show();
			// Once shown, the dialog cannot be dismissed by tapping outside it, so the user must
			// choose Upload or Cancel.
			d.setCanceledOnTouchOutside(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
