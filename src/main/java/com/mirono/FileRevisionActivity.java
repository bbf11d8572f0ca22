/*
 * Shows the revision history of one file and uploads new revisions of it. onCreate reads the
 * "location" and "file" extras, and each onStart fetches the revisions with
 * GetFileRevisionsByIDTask into an adapter that is created once. A row's download action fetches
 * that revision to a local file and offers to open it. A picked file or photo, or an edited file
 * found in onResume, is confirmed, uploaded with FileUploadTask and recorded by CreateFileTask
 * with the file's id, after which the list is reloaded.
 */
package com.mirono;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mirono.adapter.FileRevisionAdapter;
import com.mirono.api.Api;
import com.mirono.api.model.FileModel;
import com.mirono.api.model.FileRevisionModel;
import com.mirono.api.model.LocationModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.CreateFileTask;
import com.mirono.task.FileDownloadTask;
import com.mirono.task.FileUploadTask;
import com.mirono.task.GetFileRevisionsByIDTask;
import com.mirono.util.CALogger;
import com.hs.util.FileUtil;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;

import java.io.File;
import java.util.ArrayList;

public class FileRevisionActivity extends BaseActivity {

	private FileRevisionAdapter adapter;
	/**
	 * Taken from the "file" extra. Its file_id drives the list query and is sent with every
	 * revision upload, so the starting intent must carry it.
	 */
	private FileModel fileModel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_common);
		showMenuButton();

		/**
		 * Set Title text for this screen.
		 */
		getTextView(R.id.txt_header).setText(getString(R.string.lbl_files));

		Button addNew = (Button) findViewById(R.id.btnAddNew);
		// Uses the same shared layout as the file list, restyled and relabelled so the add button
		// reads as a revision upload.
		addNew.setBackgroundResource(R.drawable.ic_button_blue_100);
		addNew.setOnClickListener(this);
		addNew.setText(getString(R.string.lbl_upload_revision));

		/**
		 * Get Location Model from attached intent data
		 */
		locationModel = (LocationModel) getIntent().getExtras().get("location");
		showLocationName(locationModel);

		/**
		 * Get File Model from attached intent data.
		 */
		fileModel = (FileModel) getIntent().getExtras().get("file");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on each start, so the history is refetched whenever the screen becomes visible
		// again.
		loadFileRevisions(fileModel.file_id);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if (v.getId() == R.id.btnAddNew)
		{
			try
			{
				// The picker result comes back through onFileSelected or
				// onImageSelectedFromGalleryOrCamera, and both are routed to createFileRevision.
				selectFile();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onFileSelected(String path)
	{
		super.onFileSelected(path);
		createFileRevision(path);
	}

	@Override
	protected void onImageSelectedFromGalleryOrCamera(String picturePath, boolean fromCamera)
	{
		super.onImageSelectedFromGalleryOrCamera(picturePath, fromCamera);
		createFileRevision(picturePath);
	}

	private void loadFileRevisions(String file_id)
	{
		/* init adapter only once */
		if (adapter == null)
		{
			adapter = new FileRevisionAdapter(this) {

				@Override
				public void downloadFile(FileRevisionModel model)
				{

					/* call asynctask for download */
					final FileDownloadTask task = new FileDownloadTask(FileRevisionActivity.this, model.filename, "downloading...", false) {
						@Override
						public void onSuccess(final File downloaded)
						{
							ConfirmationDialog d = new ConfirmationDialog(mContext, "SUCCESS", "Downloaded successfully!", "Open File", "Close") {

								@Override
								protected void onAccept()
								{
									super.onAccept();
									openFile(downloaded);
								}
							};
							d.show();
						}

						@Override
						public void onError()
						{
							InfoDialog d = new InfoDialog(mContext, "ERROR", "Downloaded failed", "OK");
							d.show();
						}
					};

					/* download folder url */
					String url = Api.BASE_URL_UPLOAD + model.filename;

					// The local name is the last path segment of the revision's filename, so
					// "uploads/x/scan.jpg" becomes scan.jpg.
					File file = FileUtil.getNewFile(FileRevisionActivity.this, getPackageName(), new File(model.filename).getName());
					task.execute(url, file);
				}
			};

			ListView list = getListView(R.id.list);
			list.setAdapter(adapter);
		}

		/* call asynctask to load the revisions of the file */
		GetFileRevisionsByIDTask task = new GetFileRevisionsByIDTask(this, null, null, true) {
			@Override
			public void onSuccess(ArrayList<?> fileRevision)
			{
				// On an empty result the adapter is left as it was and only the empty-data message
				// is shown; rows are replaced only when revisions arrive.
				if (fileRevision.size() == 0)
				{
					showEmptyDataMsg(FileRevisionActivity.this);
				}
				else
				{
					adapter.clear();
					for (Object obj : fileRevision)
					{
						FileRevisionModel m = (FileRevisionModel) obj;
						adapter.add(m);
					}
					adapter.notifyDataSetChanged();
				}
			}
		};

		task.execute(file_id);
	}

	private void createFileRevision(final String file_path)
	{
		ConfirmationDialog d = new ConfirmationDialog(FileRevisionActivity.this, "CONFIRM", "Please confirm file upload", "Upload", "Cancel") {
			@Override
			protected void onAccept()
			{
				super.onAccept();
				/**
				 * retrieve file extension
				 */
				String filename = new File(file_path).getName();
				// Same extension rule as the file list: the text after the last dot, or empty when
				// there is none, so "scan.jpg" gives "jpg".
				int i = filename.lastIndexOf('.');
				int p = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
				String s = (i > p) ? filename.substring(i + 1) : "";

				final String location_id = locationModel.location_id;
				final String title = filename;
				final String file_id = fileModel.file_id;
				final String file_type = s;

				/* call asynctask for upload */
				FileUploadTask up = new FileUploadTask(getContext(), "UPLOAD REVISION", "uploading...", true) {
					@Override
					public void onFinished()
					{

					}

					@Override
					public void onFileUploaded(String newFileName)
					{
						/* call asynctask for database entry */
						CreateFileTask task = new CreateFileTask(mContext, "UPLOAD REVISION", "please wait...", true) {
							@Override
							public void onSuccess(String file_id)
							{
								InfoDialog d = new InfoDialog(FileRevisionActivity.this, "SUCCESS", "File revision added successfully", "OK");
								d.show();

								// Reloads through the same adapter so the new revision shows up.
								loadFileRevisions(fileModel.file_id);
							}
						};
						// The trailing file_id is the only argument that differs from a new-file
						// upload in FileListActivity.
						task.execute(file_path, "", "", location_id, newFileName, file_type, title, file_id);
					}
				};
				FileUploadTask.FileData data = new FileUploadTask.FileData();
				data.filepath = file_path;
				up.execute(data);
			}
		};

		d.show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (isFileEdited)
		{
			// Reset before the dialog appears, so the edit prompt is shown once even if the user
			// cancels.
			isFileEdited = false;
			CALogger.getInstance(getApplicationContext()).print("file has been edited: " + mEditedFile.getPath());

			/* show upload confirmation dialog */
			ConfirmationDialog d = new ConfirmationDialog(this, "FILE EDITED",
					"You have just edited a file.\nUploading this file will create a new revision.\nPlease confirm file upload.", "Upload Revision",
					"Cancel") {
				@Override
				protected void onAccept()
				{
					super.onAccept();
					// The edited copy always goes to this screen's fileModel, whichever of its
					// revisions was opened.
					createFileRevision(mEditedFile.getPath());
				}
			};
			d.show();
		}
	}
}
