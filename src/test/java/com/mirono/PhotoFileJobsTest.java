/*
 * Drives a site's photo folders, photos, files and file revisions, starting from the site details
 * menu. site(String) must run first, because it creates and logs in the member held in owner, and
 * photo and file post as that member. Each screen is reached by clicking a control and building
 * the next activity from the intent the previous screen started, after checking which screen was
 * asked for. Lists are laid out by hand and polled, because their rows appear only after loading.
 * Dialogs are answered through the shadow of the dialog shown last, by message, by list item or by
 * typed text.
 */
package com.mirono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mirono.api.Api;
import com.mirono.api.model.FileModel;
import com.mirono.api.model.FileRevisionModel;
import com.mirono.api.model.FolderModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.UserModel;

/**
 * A site's photo folders, its photos, its files and their revisions, from the site menu on.
 */
public class PhotoFileJobsTest extends AppTest {
	/**
	 * The member made by site(String); it stays null until that runs.
	 */
	private UserModel owner;

	/** The phone's media store, which also scans the file that the camera is to write, keeping its path. */
	public static class Media extends PhoneProvider {
		/**
		 * Whatever method is asked for, the reply puts a file URI for the given path under
		 * EXTRA_STREAM, so the caller gets back the file for the path it passed.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
	}

	/** A new member logs in and creates a site; the site as the app reads it. */
	private LocationModel site(String first) throws Exception {
		owner = member(first, "secret12");
		logIn(owner, "secret12");
		return site(owner, first + "'s yard");
	}

	/** The site's details screen, its site menu, and the screen that the menu's button opens. */
	private static <T extends Activity> ActivityController<T> fromSiteMenu(LocationModel site, int button, Class<T> screen) {
		// The site goes in as the "location" extra, and the menu is opened before its button is
		// clicked.
		Activity details = Robolectric.buildActivity(SiteDetailsActivity.class, new Intent().putExtra("location", site)).setup().get();
		details.findViewById(R.id.btnMenu).performClick();
		details.findViewById(button).performClick();
		return next(details, screen);
	}

	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		// Reads the next intent that this activity started, checks its target class, and only then
		// builds and sets up the screen from it.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup();
	}

	private static View row(final AbsListView list, final int i) throws Exception {
		waitFor(() -> {
			// A list view creates child views only when it is laid out, so each try measures it
			// and lays it out at 1080 by 1920. The poll ends once row i has a view.
			list.measure(0, 0);
			list.layout(0, 0, 1080, 1920);
			return list.getChildCount() > i;
		});
		return list.getChildAt(i);
	}

	/** Types into the input dialog shown last and confirms. */
	private static void input(String text) throws Exception {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	/** Taps the item with this text in the list dialog shown last. */
	private static void item(String text) throws Exception {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// String.valueOf lets items of any type be matched by their text.
			if (text.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(d).clickOnItem(i);
				// The condition already holds, so waitFor is called only for its waiting step
				// after the click.
				waitFor(() -> true);
				return;
			}
		}
		// A missing item fails the test at once instead of clicking a wrong row.
		fail("no item " + text);
	}

	/** In the file picker: up to the root, then down the file's path. */
	private static void pick(File file) throws Exception {
		// The dialog's title names the folder shown, so ".." is tapped until the title reads "/".
		while (!"/".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())))
			item("..");
		// The leading slash is dropped before splitting, and every part but the last gets a
		// trailing slash. For example, /tmp/a/notes.txt taps "tmp/", then "a/", then "notes.txt".
		String[] parts = file.getAbsolutePath().substring(1).split("/");
		for (int i = 0; i < parts.length; i++)
			item(parts[i] + (i < parts.length - 1 ? "/" : ""));
	}

	/** A photo posted to the site (General) by its owner. */
	private String photo(LocationModel site) throws Exception {
		// The PNG is uploaded first, and its returned name serves as both filename and title. No
		// folder is given, so the photo shows in General.
		String name = upload(write("shot.png", png()));
		return new JSONObject(new Api().createPicture(new JSONObject().put("user_id", owner.user_id).put("filename", name)
				.put("title", name).put("file_type", "image/png").put("location_id", site.location_id))).getString("photo_id");
	}

	/** A text file added to the site by its owner. */
	private String file(LocationModel site, String title, String content) throws Exception {
		// Posts with empty strings for the two middle fields and "txt" as the type. The returned
		// id is the file's, and the tests later count its revisions.
		return new Api().createFile(owner.user_id, "", "", site.location_id, upload(write(title, content.getBytes())), "txt", title);
	}

	private static ActivityController<ManagePhotosActivity> general(LocationModel site) throws Exception {
		FolderListActivity folders = fromSiteMenu(site, R.id.btnMenuPhotos, FolderListActivity.class).get();
		// Row 0, General, opens its photos on a plain click, while another folder's row first
		// offers a list that includes "Open Folder".
		row(folders.findViewById(R.id.list), 0).performClick();
		return next(folders, ManagePhotosActivity.class);
	}

	@Test
	public void foldersListGeneralFirstAndAreCreatedRenamedAndDeleted() throws Exception {
		LocationModel site = site("Fay");
		FolderListActivity folders = fromSiteMenu(site, R.id.btnMenuPhotos, FolderListActivity.class).get();
		AbsListView list = folders.findViewById(R.id.list);
		assertEquals("General", text(row(list, 0), R.id.txt_name));

		folders.findViewById(R.id.btnAddNew).performClick();
		// A blank name is refused, and a later try with the same button makes the folder.
		input(" ");
		dialog("Please enter a valid folder name.");
		folders.findViewById(R.id.btnAddNew).performClick();
		input("Roof");
		dialog("Folder Created.");
		assertEquals("Roof", text(row(list, 1), R.id.txt_name));
		folders.findViewById(R.id.btnAddNew).performClick();
		// A name that differs only in case counts as already taken.
		input("roof");
		dialog("A folder with this name already exists.");

		row(list, 1).performClick();
		item("Rename Folder");
		input("Attic");
		dialog("Folder Renamed!");
		// The stored folders keep General first, with the renamed folder's new name in place.
		ArrayList<?> stored = new Api().getFoldersForLocation(site.location_id);
		assertEquals("General", ((FolderModel) stored.get(0)).name);
		assertEquals("Attic", ((FolderModel) stored.get(1)).name);

		row(list, 1).performClick();
		item("Delete Folder");
		press(dialog("Do you really want to delete this folder?"), AlertDialog.BUTTON_POSITIVE);
		dialog("Folder Deleted!");
		assertEquals(1, new Api().getFoldersForLocation(site.location_id).size());
	}

	@Test
	public void aFoldersPhotosShowTheirPicturesAndOpenTheirPost() throws Exception {
		LocationModel site = site("Gus");
		// Three photos are posted in order, and the grid lists them newest first.
		String[] posted = { photo(site), photo(site), photo(site) };
		ManagePhotosActivity photos = general(site).get();
		assertEquals("General", text(photos, R.id.txt_header));
		AbsListView grid = photos.findViewById(R.id.grid_photo);
		Intent post = null;
		for (int i = 0; i < 3; i++) {
			final ImageView picture = row(grid, i).findViewById(R.id.picture);
			// The picture's click listener is set after the row appears, so the test waits for it
			// before clicking.
			waitFor(() -> picture.hasOnClickListeners());
			assertNotNull(picture.getDrawable());
			picture.performClick();
			post = shadowOf(photos).getNextStartedActivity();
			assertEquals(PhotoDetailsActivity.class.getName(), post.getComponent().getClassName());
			// Row i shows the photo at posted[2 - i]: row 0 is the third post and row 2 is the
			// first.
			assertEquals(posted[2 - i], ((PictureModel) post.getSerializableExtra("picture")).photo_id);
		}
		PictureModel shown = (PictureModel) post.getSerializableExtra("picture");
		TextView caption = Robolectric.buildActivity(PhotoDetailsActivity.class, post).setup().get().findViewById(R.id.photo_caption);
		// The caption fills in after setup and reads as the photo's filename followed by two
		// spaces.
		waitFor(() -> caption.getText().toString().equals(shown.filename + "  "));
	}

	@Test
	public void aPhotoFromTheGalleryIsUploadedIntoTheOpenFolder() throws Exception {
		LocationModel site = site("Hal");
		FolderListActivity folders = fromSiteMenu(site, R.id.btnMenuPhotos, FolderListActivity.class).get();
		folders.findViewById(R.id.btnAddNew).performClick();
		input("Roof Deck");
		dialog("Folder Created.");
		row(folders.findViewById(R.id.list), 1).performClick();
		item("Open Folder");
		ManagePhotosActivity photos = next(folders, ManagePhotosActivity.class).get();
		// An empty folder opens with a "No results found" dialog, which is dismissed first.
		press(dialog("No results found"), AlertDialog.BUTTON_POSITIVE);
		photos.findViewById(R.id.btnAddNew).performClick();
		item("Choose From Existing");
		byte[] shot = png();
		fromGallery(photos, write("IMG_7.png", shot));
		press(dialog("Please confirm file upload?"), AlertDialog.BUTTON_POSITIVE);
		dialog("Picture uploaded successfully.");
		// Index 1 is the new folder, because General stays first.
		String roofDeck = ((FolderModel) new Api().getFoldersForLocation(site.location_id).get(1)).folder_id;
		ArrayList<?> stored = new Api().getPhotosForFolder(site.location_id, roofDeck);
		assertEquals(1, stored.size());
		assertArrayEquals(shot, download(((PictureModel) stored.get(0)).filename));
		// "-1" is the folder id these tests read General's photos under. It stays empty because
		// the upload went to the open folder.
		assertEquals(0, new Api().getPhotosForFolder(site.location_id, "-1").size());
		final ImageView picture = row(photos.findViewById(R.id.grid_photo), 0).findViewById(R.id.picture);
		waitFor(() -> picture.hasOnClickListeners());
	}

	@Test
	public void aGalleryPickWithNoFileIsIgnoredAndACameraShotIsUploaded() throws Exception {
		LocationModel site = site("Lou");
		ManagePhotosActivity photos = general(site).get();
		press(dialog("No results found"), AlertDialog.BUTTON_POSITIVE);
		photos.findViewById(R.id.btnAddNew).performClick();
		item("Choose From Existing");
		Intent gallery = shadowOf(photos).getNextStartedActivityForResult().intent;
		// The external media table is emptied before the provider is registered, so the picked
		// content URI has no row behind it.
		PhoneProvider.tables.put("external", new ArrayList<ContentValues>());
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		photos.findViewById(R.id.btnAddNew).performClick();
		item("Take New Photo");
		Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
		byte[] shot = png();
		// The camera is answered by writing the PNG to the file named by the request's
		// EXTRA_OUTPUT URI, then returning RESULT_OK with an empty intent.
		FileUtils.writeByteArrayToFile(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), shot);
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent());
		press(dialog("Please confirm file upload?"), AlertDialog.BUTTON_POSITIVE);
		dialog("Picture uploaded successfully.");
		ArrayList<?> stored = new Api().getPhotosForFolder(site.location_id, "-1");
		assertArrayEquals(shot, download(((PictureModel) stored.get(0)).filename));
	}

	@Test
	public void selectedPhotosAreMovedToAnotherFolderOrDeleted() throws Exception {
		LocationModel site = site("Ivy");
		String first = photo(site), second = photo(site), third = photo(site);
		String roof = new Api().createFolder(site.location_id, "Roof", owner.user_id);
		ManagePhotosActivity photos = general(site).get();
		AbsListView grid = photos.findViewById(R.id.grid_photo);

		// Places 0 and 1 hold the two newest photos, the third and second posted, and they arrive
		// in Roof in that order.
		select(photos, grid, 0, 1);
		photos.findViewById(R.id.btnMoveTo).performClick();
		// The folder chooser is confirmed without picking, and the photos end up in Roof, the only
		// other folder.
		press(dialog("Select Folder"), AlertDialog.BUTTON_POSITIVE);
		dialog("Photos moved successfully!");
		ArrayList<?> moved = new Api().getPhotosForFolder(site.location_id, roof);
		assertEquals(third, ((PictureModel) moved.get(0)).photo_id);
		assertEquals(second, ((PictureModel) moved.get(1)).photo_id);

		// The grid refreshes after the move and keeps only the first photo.
		waitFor(() -> grid.getAdapter().getCount() == 1);
		select(photos, grid, 0);
		photos.findViewById(R.id.btnDelete).performClick();
		press(dialog("Do you really want to delete selected photos?"), AlertDialog.BUTTON_POSITIVE);
		dialog("Photos deleted successfully!");
		assertEquals(0, new Api().getPhotosForFolder(site.location_id, "-1").size());
		waitFor(() -> grid.getAdapter().getCount() == 0);
	}

	/** "Select Multiple", then the photos at these places are ticked. */
	private static void select(Activity photos, AbsListView grid, int... places) throws Exception {
		// Waiting for the last place first makes sure every chosen row exists before selection
		// mode starts.
		row(grid, places[places.length - 1]);
		photos.findViewById(R.id.btnSelectMultiple).performClick();
		for (int i : places) {
			// The tick boxes appear only after "Select Multiple" takes effect, so the test waits
			// for each one before clicking it.
			waitFor(() -> row(grid, i).findViewById(R.id.chk_selected).getVisibility() == View.VISIBLE);
			row(grid, i).findViewById(R.id.chk_selected).performClick();
		}
	}

	@Test
	public void anOpenedFileIsDownloadedForAnEditorAndItsEditUploadedAsARevision() throws Exception {
		LocationModel site = site("Jan");
		String id = file(site, "plan.txt", "first draft");
		ActivityController<FileListActivity> screen = fromSiteMenu(site, R.id.btnMenuFiles, FileListActivity.class);
		FileListActivity files = screen.get();
		View plan = row(files.findViewById(R.id.list), 0);
		assertEquals("plan.txt", text(plan, R.id.txt_name));
		plan.performClick();
		press(dialog("Please confirm you want to open file?"), AlertDialog.BUTTON_POSITIVE);
		Intent editor = started();
		assertEquals(Intent.ACTION_EDIT, editor.getAction());
		// The download goes to an editor as text/plain with a local file path, and the file holds
		// the uploaded draft.
		assertEquals("text/plain", editor.getType());
		File opened = new File(editor.getData().getPath());
		assertEquals("first draft", FileUtils.readFileToString(opened, "UTF-8"));

		FileUtils.writeStringToFile(opened, "second draft", "UTF-8");
		// The edit dialog appears only after the screen comes back through restart and resume,
		// once the file has been rewritten.
		screen.pause().stop().restart().start().resume();
		press(dialog("FILE EDITED"), AlertDialog.BUTTON_POSITIVE);
		dialog("File revision added successfully");
		ArrayList<?> revisions = new Api().getFileRevisionsById(id);
		// The original and the edit make two revisions, with the newest at index 0.
		assertEquals(2, revisions.size());
		assertEquals("second draft", new String(download(((FileRevisionModel) revisions.get(0)).filename), "UTF-8"));
	}

	@Test
	public void aFileChosenInThePickerIsUploaded() throws Exception {
		LocationModel site = site("Kim");
		File chosen = write("notes.txt", "bring ladders".getBytes());
		FileListActivity files = fromSiteMenu(site, R.id.btnMenuFiles, FileListActivity.class).get();
		press(dialog("No results found"), AlertDialog.BUTTON_POSITIVE);
		files.findViewById(R.id.btnAddNew).performClick();
		pick(chosen);
		press(dialog("Please confirm file upload"), AlertDialog.BUTTON_POSITIVE);
		dialog("File added successfully");
		FileModel stored = (FileModel) new Api().getFilesForLocation(site.location_id).get(0);
		assertEquals("notes.txt", stored.original_filename);
		assertEquals("bring ladders", new String(download(stored.filename), "UTF-8"));
		assertEquals("notes.txt", text(row(files.findViewById(R.id.list), 0), R.id.txt_name));
	}

	@Test
	public void revisionsAreListedAddedAndDownloaded() throws Exception {
		LocationModel site = site("Lou");
		String id = file(site, "plan.txt", "first draft");
		FileListActivity files = fromSiteMenu(site, R.id.btnMenuFiles, FileListActivity.class).get();
		TextView count = row(files.findViewById(R.id.list), 0).findViewById(R.id.txt_revision);
		// The revision count text loads after the row and reads one revision for a new file.
		waitFor(() -> "1 Revisions".equals(count.getText().toString()));
		count.performClick();
		FileRevisionActivity revisions = next(files, FileRevisionActivity.class).get();
		AbsListView list = revisions.findViewById(R.id.list);
		assertEquals("plan.txt", text(row(list, 0), R.id.txt_name));

		File edited = write("plan2.txt", "second draft".getBytes());
		revisions.findViewById(R.id.btnAddNew).performClick();
		pick(edited);
		press(dialog("Please confirm file upload"), AlertDialog.BUTTON_POSITIVE);
		dialog("File revision added successfully");
		assertEquals(2, new Api().getFileRevisionsById(id).size());

		// Rows run newest first, so row 1 is the original, and its download holds the first draft.
		row(list, 1).findViewById(R.id.txt_download).performClick();
		press(dialog("Downloaded successfully!"), AlertDialog.BUTTON_POSITIVE);
		Intent viewer = shadowOf(revisions).getNextStartedActivity();
		// After the download dialog is confirmed, a viewer is started on the downloaded file's
		// path.
		assertEquals("first draft", FileUtils.readFileToString(new File(viewer.getData().getPath()), "UTF-8"));
	}
}
