/*
 * Shows the photos of one folder at one location in a grid and lets the user select several to
 * delete or move, or add a new one from the gallery or camera. The folder and location come from
 * the launching intent. loadPictures runs on every onStart and again at the end of every action.
 * Selection mode is a flag in the adapter: the Select Multiple button toggles it, its label
 * follows the flag, and turning it off clears the marks. Uploading runs two tasks in sequence: the
 * file upload returns a server file name, and a second task turns it into a picture in this
 * folder.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.mirono.adapter.PhotoGridAdapter;
import com.mirono.api.model.FolderModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.image.ImageCache;
import com.mirono.task.CreatePictureTask;
import com.mirono.task.DeletePhotosTask;
import com.mirono.task.FileUploadTask;
import com.mirono.task.GetFoldersForLocationTask;
import com.mirono.task.GetPhotosForFolderTask;
import com.mirono.task.MovePhotosTask;
import com.mirono.util.CALogger;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;
import com.hs.view.OptionDialog;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ManagePhotosActivity extends BaseActivity {
	
	private PhotoGridAdapter 	adapter; 
	/**
	 * Folder being shown; its id keys the photo fetch, is excluded from the move targets and tags
	 * new uploads.
	 */
	private FolderModel			folderModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_photos);
		showMenuButton();
		// Both extras are required: the folder is dereferenced just below, and the location's id
		// is used when photos load.
		folderModel = (FolderModel)getIntent().getExtras().get("folder");
		locationModel = (LocationModel)getIntent().getExtras().get("location");
		showLocationName(locationModel);
		getTextView(R.id.txt_header).setText(folderModel.getName());
		adapter = new PhotoGridAdapter(this) {

			@Override
			public void onPictureClick(PictureModel model) {
				Intent i = new Intent(getActivityContext(), PhotoDetailsActivity.class);
				// REORDER_TO_FRONT brings an existing details screen forward instead of stacking
				// another copy.
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("picture", model);
				startActivity(i);
			} 
			
		};
		GridView grid = (GridView)findViewById(R.id.grid_photo);
		grid.setAdapter(adapter);
		
		getButton(R.id.btnSelectMultiple).setOnClickListener(this);
		getButton(R.id.btnDelete).setOnClickListener(this);
		getButton(R.id.btnMoveTo).setOnClickListener(this);
		getButton(R.id.btnAddNew).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSelectMultiple) {
			if(adapter.getCount() == 0) {
				InfoDialog d = new InfoDialog(getActivityContext(), null, "No pictures found for selection.", "OK");
				d.show();
			} else {
				toggleSelection();	
			}			
		} else if(v.getId() == R.id.btnDelete) {
			delete();
		} else if(v.getId() == R.id.btnMoveTo) {
			moveTo();
		}  else if(v.getId() == R.id.btnAddNew) {
			//upload new picture
			selectImage();
		} else {
			// Only clicks not handled above reach the base handler.
			super.onClick(v);			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start rebuilds the grid each time the screen comes back into view.
		loadPictures();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cached images are dropped whenever the screen leaves view; onStart reloads the grid
		// anyway.
		ImageCache.getInstance().clear();
	}
	
	private void loadPictures() {
		GetPhotosForFolderTask task = new GetPhotosForFolderTask(this, null, null, true) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
				if(progress != null) {
					progress.setVisibility(View.VISIBLE);	
				}				
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
				if(progress != null) {
					progress.setVisibility(View.GONE);				
				}
			}
			
			@Override
			public void onSuccess(ArrayList<?> pictures) {
				// Clearing first makes a reload replace the grid rather than append to it. A null
				// or empty result shows the empty-data message and leaves the grid empty.
				adapter.clear();
				if(pictures == null || pictures.size() == 0) {
					showEmptyDataMsg(getActivityContext());	
				} else {
					for(Object obj: pictures) {
						PictureModel model = (PictureModel)obj;
						adapter.add(model);
					}
				}
				adapter.notifyDataSetChanged();
				
			}

			@Override
			public void onError() {
				// A failed fetch keeps the previous grid contents, because clear runs only on
				// success.
				InfoDialog d = new InfoDialog(getActivityContext(), null, "No pictures found.", "OK");
				d.show();
			}
		};
		task.execute(locationModel.location_id, folderModel.folder_id);
	}
	
	private void moveTo() {
		if(adapter.getCount() == 0) {
			InfoDialog d = new InfoDialog(getActivityContext(), null, "No pictures found to move.", "OK");
			d.show();
		} else if(adapter.getSelectedPictures().size() == 0) {
			InfoDialog d = new InfoDialog(getActivityContext(), null, "Tap on \"Select Multiple\" and select photos to move.", "OK");
			d.show();
		} else {
			final ArrayList<String> pids = new ArrayList<String>();
			// Ids are gathered by walking every position and keeping those the adapter marks
			// selected. pids is final so the nested callbacks can send it later.
			for(int i = 0; i < adapter.getCount(); i++) {
				PictureModel photo = adapter.getItem(i);
				if(adapter.isSelected(i)) {
					pids.add(photo.photo_id);
				}
			}			
			if(!pids.isEmpty()) {
				GetFoldersForLocationTask task = new GetFoldersForLocationTask(getActivityContext(), "Folders", "loading folders, please wait...", false) {					
					@Override
					public void onSuccess(ArrayList<?> folders) {
						ArrayList<FolderModel> folderList = (ArrayList<FolderModel>)folders;						
						// Removes the current folder from the choices, so photos are never offered
						// their own folder. Example: folders A, B and C while viewing B leaves A
						// and C. The loop breaks right after the removal, because the list
						// iterator would throw on its next step after a change.
						for(FolderModel fm : folderList) {
							if(fm.folder_id.equalsIgnoreCase(folderModel.folder_id)) {
								folderList.remove(fm);
								break;
							}
						}
						// If the current folder was the only one, the list is now empty and the
						// user is told no target exists.
						if(folderList == null || folderList.size() == 0) {
							InfoDialog d = new InfoDialog(getActivityContext(), null, "No folders found.", "OK");
							d.show();
						} else {
							OptionDialog<FolderModel> d = new OptionDialog<FolderModel>(mContext, "Select Folder", folderList) {
								@Override
								public void onYes() {
									super.onYes();
									MovePhotosTask task = new MovePhotosTask(mContext, "Moving Photos", "please wait...", false) {
										@Override
										public void onSuccess() {
											// toggleSelection flips the mode; when selection was
											// on, this also clears the marks before the grid
											// reloads.
											toggleSelection();
											InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Photos moved successfully!", "OK");
											d.show();
											loadPictures();
										}										
									};
									// Sends the target folder id, the location id and the
									// collected photo ids; getSelectedItem is the single choice
									// enabled below.
									task.execute(getSelectedItem().folder_id, locationModel.location_id, pids);
								}									
							}; 
							d.setYesButton("Move Photos");
							d.setNoButton("Cancel");
							d.setSingleChoiceEnabled(true);
							// show() returns the dialog, so outside taps are disabled on the shown
							// instance and the user must pick Move Photos or Cancel.
							d.show().setCanceledOnTouchOutside(false);
						}						
					}
				};
				task.execute(locationModel.location_id);
			}
		}
	}
	
	private void delete() {
		if(adapter.getCount() == 0) {
			InfoDialog d = new InfoDialog(getActivityContext(), null, "No pictures found to delete.", "OK");
			d.show();
		} else if(adapter.getSelectedPictures().size() == 0) {
			InfoDialog d = new InfoDialog(getActivityContext(), null, "Tap on \"Select Multiple\" and select photos to delete.", "OK");
			d.show();
		} else {
			final ArrayList<String> pids = new ArrayList<String>();
			for(int i = 0; i < adapter.getCount(); i++) {
				PictureModel photo = adapter.getItem(i);
				if(adapter.isSelected(i)) {
					pids.add(photo.photo_id);
				}
			}			
			if(!pids.isEmpty()) {
				// Nothing is deleted until the user accepts; Cancel leaves both the selection and
				// the grid as they are.
				ConfirmationDialog d = new ConfirmationDialog(getActivityContext(), "CONFIRM DELETE", "Do you really want to delete selected photos?", "Yes", "Cancel") {
					@Override
					protected void onAccept() {
						super.onAccept();
						DeletePhotosTask task = new DeletePhotosTask(getActivityContext(), "Delete Photos", "please wait...", false) {

							@Override
							public void onSuccess() {
								toggleSelection();
								InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Photos deleted successfully!", "OK");
								d.show();
								loadPictures();
							}
							
						};
						task.execute(pids);
					}			
				};
				d.show();
			}
		}
	}
	
	private void clearSelection() {
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// While selection is on, Back leaves selection mode through the button's own click path
		// instead of leaving the screen.
		if(adapter.isSelectionEnabled()) {
			getButton(R.id.btnSelectMultiple).performClick();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onImageSelectedFromGalleryOrCamera(String picturePath, boolean fromCamera) {
		super.onImageSelectedFromGalleryOrCamera(picturePath, fromCamera);
		CALogger.getInstance(getApplicationContext()).print("image selected : " + picturePath, true);
		ConfirmationDialog d = new ConfirmationDialog(getActivityContext(), "CONFIRM", "Please confirm file upload?", "Upload", "Cancel") {
			@Override
			protected void onAccept() {
				super.onAccept();
				//with picturePath upload file to server					
				FileUploadTask up = new FileUploadTask(getActivityContext(), "Uploading", "please wait...", false) {

					@Override
					public void onFinished() {
						
					}

					@Override
					public void onFileUploaded(String newFileName) {
						//now create picture model with newFileName
						CreatePictureTask task = new CreatePictureTask(getActivityContext(), "CREATE PICTURE", "please wait...", false) {

							@Override
							public void onSuccess(String photo_id) {
								InfoDialog d = new InfoDialog(getActivityContext(), "SUCCESS", "Picture uploaded successfully.", "OK");
								d.show();
								loadPictures();
							}							
						};
						// The second task gets the server-side name returned by the upload, not
						// the local path, along with the location id and the folder id as a form
						// pair.
						FileUploadTask.FileData data = new FileUploadTask.FileData();
						data.filepath = newFileName;
						BasicNameValuePair pair = new BasicNameValuePair("folder_id", folderModel.folder_id);
						task.execute(data, locationModel.location_id, pair);
					}					
				};
				FileUploadTask.FileData data = new FileUploadTask.FileData();
				data.filepath = picturePath;
				up.execute(data);				
			}			
		};
		// A failure while showing the confirmation is logged and no upload starts.
		try {
			d.show();
			d.setCanceledOnTouchOutside(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void toggleSelection() {
		try {
			// The flag is flipped first so the label and the clearing below follow the new mode;
			// any exception is logged and leaves whatever state was reached.
			adapter.setSelectionEnabled(!adapter.isSelectionEnabled());
			adapter.notifyDataSetChanged();
			if(adapter.isSelectionEnabled()) {
				getButton(R.id.btnSelectMultiple).setText(R.string.lbl_disable_selection);
			} else {
				getButton(R.id.btnSelectMultiple).setText(R.string.lbl_select_multiple);
				clearSelection();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
}
