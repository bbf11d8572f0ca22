/*
 * Lists the folders of one location and lets the user create, open, rename and delete them. Each
 * onStart reloads the list through GetFoldersForLocationTask into an adapter that is built once.
 * Create, rename and delete each run their own task and reload the list on success. Before a
 * create or rename request is sent, the folder name is checked without case against the rows
 * currently loaded. Opening a folder starts ManagePhotosActivity with the location and the folder.
 */
package com.mirono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mirono.adapter.FolderListAdapter;
import com.mirono.api.model.FolderModel;
import com.mirono.api.model.LocationModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.CreateFolderTask;
import com.mirono.task.DeleteFolderTask;
import com.mirono.task.GetFoldersForLocationTask;
import com.mirono.task.RenameFolderTask;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;
import com.hs.view.InputDialog;

import java.util.ArrayList;

public class FolderListActivity extends BaseActivity {

	/**
	 * Holds the folders from the last load. Besides backing the list, it is the only source for
	 * the duplicate-name checks.
	 */
	private FolderListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_common);
		showMenuButton();

		/**
		 * Set Title text for this screen.
		 */
		getTextView(R.id.txt_header).setText(getString(R.string.lbl_folders));

		Button addNew = (Button) findViewById(R.id.btnAddNew);
		addNew.setOnClickListener(this);

		/**
		 * Get Location Model from attached intent data.
		 */
		locationModel = (LocationModel) getIntent().getExtras().get("location");

		showLocationName(locationModel);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so returning from ManagePhotosActivity refetches the folders.
		loadFolders(locationModel.location_id);
	}

	@Override
	public void onClick(View v)
	{
		// Only btnAddNew is handled here. Every other view goes to super.onClick, which this
		// method skips for the add button.
		if (v.getId() == R.id.btnAddNew)
		{
			try
			{
				InputDialog d = new InputDialog(getActivityContext(), "Enter Folder Name") {
					@Override
					public void onInput(String text)
					{
						// Blank or whitespace-only input is refused. Any other text is passed on
						// untrimmed, so "  Docs " is checked and sent with its spaces.
						if (text == null || text.trim().length() == 0)
						{
							/* show dialog */
							InfoDialog d = new InfoDialog(getActivityContext(), null, "Please enter a valid folder name.", "OK");
							d.show();
						}
						else
						{
							/* create folder */
							createFolder(text);
						}
					}

					@Override
					public void onCancel()
					{
					}
				};
				d.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			super.onClick(v);
		}
	}

	private void createFolder(String name)
	{
		/* check if folder name already exists */
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// The comparison ignores case, so "photos" is refused when "Photos" is loaded. A
			// folder added on the server since the last load is not seen by this check.
			FolderModel f = adapter.getItem(i);
			if (f.name.equalsIgnoreCase(name))
			{
				/* show dialog */
				InfoDialog d = new InfoDialog(getActivityContext(), null, "A folder with this name already exists.", "OK");
				d.show();
				return;
			}
		}

		/* call asynctask for db insert */
		CreateFolderTask task = new CreateFolderTask(this, "CREATE FOLDER", "creating folder, please wait...", true) {
			@Override
			public void onSuccess(String folder_id)
			{
				InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Folder Created.", "OK");
				d.show();

				loadFolders(locationModel.location_id);
			}
		};
		// The arguments are the name and then the location id; the list is reloaded only on
		// success.
		task.execute(name, locationModel.location_id);
	}

	private void loadFolders(String location_id)
	{
		/* init adapter only once */
		if (adapter == null)
		{
			// Built once; later loadFolders calls only refill it.
			adapter = new FolderListAdapter(this) {
				@Override
				public void onSelected(final FolderModel item)
				{
					/* these folders shall be opened directly */
					if (item.isGeneralFolder())
					{
						// Folders for which isGeneralFolder is true open straight away and never
						// offer rename or delete.
						openFolder(item);
					}
					else
					{
						/* let user choose operation type */
						AlertDialog.Builder b = new AlertDialog.Builder(getActivityContext());
						b.setTitle(item.name);
						b.setItems(new CharSequence[]
						{ "Open Folder", "Rename Folder", "Delete Folder" }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();

								// which is the index into the item array above, so reordering
								// those labels means changing these branches too.
								if (which == 0)
								{
									openFolder(item);
								}
								else if (which == 1)
								{
									renameFolder(item);
								}
								else if (which == 2)
								{
									deleteFolder(item);
								}
							}
						});
						b.show();
					}
				}
			};

			ListView list = getListView(R.id.list);
			list.setAdapter(adapter);
		}

		/* call asynctask to load the folders of the location */
		GetFoldersForLocationTask task = new GetFoldersForLocationTask(this, "Folders", "loading, please wait...", false) {
			@Override
			public void onSuccess(ArrayList<?> folders)
			{
				// Cleared before the size check, so an empty result also removes rows from an
				// earlier load.
				adapter.clear();
				if (folders.size() == 0)
				{
					showEmptyDataMsg(FolderListActivity.this);
				}
				else
				{
					for (Object obj : folders)
					{
						FolderModel m = (FolderModel) obj;
						adapter.add(m);
					}
				}
				adapter.notifyDataSetChanged();
			}
		};

		task.execute(location_id);
	}

	private void openFolder(FolderModel folder)
	{
		/* open next activity */
		Intent i = new Intent(this, ManagePhotosActivity.class);
		i.putExtra("location", locationModel);
		i.putExtra("folder", folder);
		// With this flag, an existing ManagePhotosActivity in the task is brought forward instead
		// of a new one being stacked on top.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	private void renameFolder(final FolderModel folder)
	{
		/* show dialog to enter new name */
		InputDialog d = new InputDialog(getActivityContext(), "Enter New Name") {
			@Override
			public void onInput(String text)
			{
				if (text == null || text.trim().length() == 0)
				{
					/* show dialog */
					InfoDialog d = new InfoDialog(getActivityContext(), null, "Please enter a valid folder name.", "OK");
					d.show();
					return;
				}
				/* check if folder name already exists */
				for (int i = 0; i < adapter.getCount(); i++)
				{
					FolderModel f = adapter.getItem(i);
					// The folder being renamed is still in the adapter, so entering its current
					// name, in any case, is refused like any other duplicate.
					if (f.name.equalsIgnoreCase(text))
					{
						/* show dialog */
						InfoDialog d = new InfoDialog(getActivityContext(), null, "A folder with this name already exists.", "OK");
						d.show();
						return;
					}
				}

				RenameFolderTask task = new RenameFolderTask(getActivityContext(), "RENAME FOLDER", "working, please wait...", false) {
					@Override
					public void onSuccess(String success)
					{
						InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Folder Renamed!", "OK");
						d.show();

						loadFolders(locationModel.location_id);
					}
				};
				// Sends the folder's id with the entered text as typed.
				task.execute(folder.folder_id, text);
			}

			@Override
			public void onCancel()
			{
			}
		};
		// Fills the dialog with the current name so the user edits it instead of retyping it.
		d.setInput(folder.name);
		d.show();
	}

	private void deleteFolder(final FolderModel folder)
	{
		/* show confirmation dialog */
		ConfirmationDialog d = new ConfirmationDialog(getActivityContext(), "CONFIRM DELETE", "Do you really want to delete this folder?", "Delete",
				"Cancel") {
			@Override
			protected void onAccept()
			{
				super.onAccept();
				/* call asynctask to delete folder */
				DeleteFolderTask task = new DeleteFolderTask(getActivityContext(), "DELETE FOLDER", "working, please wait...", false) {
					@Override
					public void onSuccess(String success)
					{
						InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Folder Deleted!", "OK");
						d.show();

						loadFolders(locationModel.location_id);
					}
				};
				// Only the folder id is sent, and the list is reloaded after the task reports
				// success.
				task.execute(folder.folder_id);
			}
		};
		d.show();
	}
}
