/*
 * Lists the files of one location, read from the "location" intent extra, and lets the user open
 * files or upload new ones. Each onStart reloads the list through GetFilesForLocationTask into one
 * adapter, which is built on the first load. Tapping a file asks for confirmation, downloads it to
 * a local file, opens it and remembers it in selectedFileModel. A picked file or photo is
 * confirmed, sent with FileUploadTask and then recorded by CreateFileTask, after which the list is
 * reloaded. When onResume finds the inherited isFileEdited flag set, it offers to upload
 * mEditedFile as a new revision of selectedFileModel.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mirono.adapter.FileListAdapter;
import com.mirono.api.Api;
import com.mirono.api.model.FileModel;
import com.mirono.api.model.LocationModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.CreateFileTask;
import com.mirono.task.FileDownloadTask;
import com.mirono.task.FileUploadTask;
import com.mirono.task.GetFilesForLocationTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.hs.util.FileUtil;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileListActivity extends BaseActivity {

	private FileListAdapter adapter;
	/**
	 * Set only when a downloaded file is opened; onResume passes it to createFileRevision as the
	 * file that the edited copy belongs to.
	 */
	private FileModel selectedFileModel;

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
		addNew.setOnClickListener(this);

		/**
		 * Get Location Model from attached Intent data and show its name.
		 */
		locationModel = (LocationModel) getIntent().getExtras().get("location");
		// locationModel is inherited, not declared here; onStart and every upload read its
		// location_id, so the starting intent must carry the "location" extra.
		showLocationName(locationModel);

		/**
		 * this will turn visible tutorial button for the first time when
		 * screen is opened and sets button click listener.
		 */
		if (tutorialText == null)
		{
			/**
			 * make tutorial button visible for the first time only and set
			 * OnClickListener
			 */
			getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
			// Clicks on the tutorial button reach super.onClick, since this class's onClick only
			// adds the btnAddNew case after calling it.
			getButton(R.id.btnTutorial).setOnClickListener(this);

			/* get tutorial */
			tutorialText = TutorialCache.getTutorial(getApplicationContext(), "Files", new TutorialCache.OnReceivedTutorialListener()
			{
				@Override
				public void onReceive(String text)
				{
					// Replaces the value that getTutorial returned directly once the listener
					// delivers the text.
					tutorialText = text;
				}
			});
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, not only the first, so returning from another screen refetches the
		// list.
		loadFiles(locationModel.location_id);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if (v.getId() == R.id.btnAddNew)
		{
			try
			{
				// The picker result arrives in onFileSelected or
				// onImageSelectedFromGalleryOrCamera, and both lead to createFile; an exception
				// thrown while starting the picker is only printed.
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
		createFile(path);
	}

	@Override
	protected void onImageSelectedFromGalleryOrCamera(String picturePath, boolean fromCamera)
	{
		super.onImageSelectedFromGalleryOrCamera(picturePath, fromCamera);
		createFile(picturePath);
	}

	private void loadFiles(String location_id)
	{
		/* init adapter only once */
		if (adapter == null)
		{
			// Built once and kept; later loadFiles calls only refill it. The anonymous subclass
			// supplies the two row actions.
			adapter = new FileListAdapter(this) {

				@Override
				public void viewFileRevisions(FileModel file)
				{
					Intent i = new Intent(FileListActivity.this, FileRevisionActivity.class);
					i.putExtra("file", file);
					// The location goes along because FileRevisionActivity reads both extras in
					// onCreate.
					i.putExtra("location", locationModel);
					startActivity(i);
				}

				@Override
				public void onFileClicked(final FileModel file)
				{
					ConfirmationDialog d = new ConfirmationDialog(FileListActivity.this, "CONFIRM", "Please confirm you want to open file?", "Open", "Cancel") {

						@Override
						protected void onAccept()
						{
							super.onAccept();
							// download file before opening it

							/* download folder url */
							String url = Api.BASE_URL_UPLOAD + file.filename;

							// The local name is the last path segment of file.filename, so
							// "uploads/a/plan.pdf" is saved as plan.pdf. An IOException from
							// createNewFile is only printed, and the download still runs.
							File target = FileUtil.getNewFile(FileListActivity.this, getPackageName(), new File(file.filename).getName());
							if (!target.exists())
							{
								try
								{
									target.createNewFile();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}

							CALogger.getInstance(getApplicationContext()).print("target file: " + target.getPath());

							/* call asynctask for download */
							FileDownloadTask task = new FileDownloadTask(FileListActivity.this, "Downloading", "please wait...", true) {
								@Override
								public void onSuccess(File downloaded)
								{
									// open file
									selectedFileModel = file;
									openFile(downloaded);
								}

								@Override
								public void onError()
								{
								}
							};

							task.execute(url, target);
						}
					};
					d.show();
				}
			};

			ListView list = getListView(R.id.list);
			list.setAdapter(adapter);
		}

		/* call asynctask to load the files of the location */
		GetFilesForLocationTask task = new GetFilesForLocationTask(this, null, null, true) {
			@Override
			public void onSuccess(ArrayList<?> files)
			{
				// Cleared before the size check, so an empty result also empties the list instead
				// of leaving old rows.
				adapter.clear();
				if (files.size() == 0)
				{
					showEmptyDataMsg(FileListActivity.this);
				}
				else
				{
					for (Object obj : files)
					{
						// The cast relies on the task returning FileModel objects; any other
						// element type throws here.
						FileModel m = (FileModel) obj;
						adapter.add(m);
					}
				}
				adapter.notifyDataSetChanged();
			}
		};

		task.execute(location_id);
	}

	private void createFile(final String file_path)
	{
		ConfirmationDialog d = new ConfirmationDialog(FileListActivity.this, "CONFIRM", "Please confirm file upload", "Upload", "Cancel") {
			@Override
			protected void onAccept()
			{
				super.onAccept();
				/**
				 * retrieve file extension
				 */
				String filename = new File(file_path).getName();
				// The extension is the text after the last dot, kept only if that dot comes after
				// any path separator. For "report.v2.pdf", i=9 and p=-1, giving "pdf". For
				// "README", i=-1 and the type is empty. For ".bashrc", i=0, giving "bashrc".
				int i = filename.lastIndexOf('.');
				int p = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
				String s = (i > p) ? filename.substring(i + 1) : "";

				final String location_id = locationModel.location_id;
				final String title = filename;
				final String file_type = s;

				/* call asynctask for upload */
				FileUploadTask up = new FileUploadTask(getContext(), "FILE UPLOAD", "uploading...", true) {
					@Override
					public void onFinished()
					{
					}

					@Override
					public void onFileUploaded(String newFileName)
					{
						/* call asynctask for database entry */
						CreateFileTask task = new CreateFileTask(mContext, "Add File", "please wait...", true) {
							@Override
							public void onSuccess(String file_id)
							{
								InfoDialog d = new InfoDialog(FileListActivity.this, "Add File", "File added successfully", "OK");
								d.show();

								// Reloading reuses the existing adapter, so the new file shows up
								// in the same list.
								loadFiles(locationModel.location_id);
							}
						};
						// The two empty strings fill fixed argument positions of CreateFileTask;
						// createFileRevision sends the same list plus a trailing file_id.
						task.execute(file_path, "", "", location_id, newFileName, file_type, title);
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
		/* handle file edited event */
		if (isFileEdited)
		{
			// Reset before the dialog appears, so each edit is offered for upload once, even if
			// the user cancels.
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
					// selectedFileModel is the file last opened from this list, so the revision is
					// attached to that file.
					createFileRevision(mEditedFile.getPath(), selectedFileModel);
				}
			};
			d.show();
		}
	}

	private void createFileRevision(final String file_path, final FileModel fileModel)
	{
		/**
		 * retrieve file extension
		 */
		String filename = new File(file_path).getName();
		int i = filename.lastIndexOf('.');
		int p = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		String s = (i > p) ? filename.substring(i + 1) : "";

		final String location_id = locationModel.location_id;
		final String title = filename;
		// The revision is filed under the existing file's id instead of creating a new file entry.
		final String file_id = fileModel.file_id;
		final String file_type = s;

		/* call asynctask for upload */
		FileUploadTask up = new FileUploadTask(this, "UPLOAD REVISION", "uploading...", true) {
			@Override
			public void onFileUploaded(String newFileName)
			{
				/* call asynctask for database entry */
				CreateFileTask task = new CreateFileTask(mContext, "UPLOAD REVISION", "please wait...", true) {
					@Override
					public void onSuccess(String file_id)
					{
						InfoDialog d = new InfoDialog(FileListActivity.this, "SUCCESS", "File revision added successfully", "OK");
						d.show();

						loadFiles(locationModel.location_id);
					}
				};
				task.execute(file_path, "", "", location_id, newFileName, file_type, title, file_id);
			}

			@Override
			public void onFinished()
			{
			}
		};

		FileUploadTask.FileData data = new FileUploadTask.FileData();
		data.filepath = file_path;
		up.execute(data);
	}
}
