package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.mirono.api.Api;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;

public class PostJobsTest extends AppTest {

	/** A site created by the owner, with the others added to it. */
	private static LocationModel site(UserModel owner, UserModel... others) throws Exception {
		LocationModel loc = new LocationModel();
		loc.name = "Pier " + owner.user_id;
		loc.created_by_user = owner.user_id;
		loc.lat = "40.7";
		loc.lng = "-74.0";
		Api api = new Api();
		String id = api.createLocation(loc);
		for (UserModel u : others)
			api.addMemberToLocation(u.user_id, id, owner.user_id);
		return api.getLocation(id);
	}

	/** The phone's media store: a picked image's row gives its file. */
	public static class MediaProvider extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Picks "Choose From Existing" in the app's image chooser and hands back a photo from the gallery. */
	private static void pickPhoto(Activity activity) throws Exception {
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(chooser).clickOnItem(1);
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File file = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MediaProvider.path = file.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
	}

	/** Waits until the dialog shown last says the text. */
	private static void awaitDialog(String text) throws Exception {
		waitFor(() -> text.equals(dialogMessage()));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void postDiscussionWithTagsAndPhoto() throws Exception {
		UserModel ann = member("Ann", "secret12"), bob = member("Bob", "secret12"), cy = member("Cy", "secret12");
		LocationModel site = site(ann, bob, cy);
		logIn(ann, "secret12");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CreateDiscussionTaskActivity.class).putExtra("location", site);
		final CreateDiscussionTaskActivity screen = Robolectric.buildActivity(CreateDiscussionTaskActivity.class, start).setup().get();
		final TextView tagged = screen.findViewById(R.id.txt_tagged_members);
		waitFor(() -> tagged.getText().toString().contains("Cy Lee"));

		screen.findViewById(R.id.txt_change_tagged_members).performClick();
		AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> tags.getListView().getChildCount() == 3);
		shadowOf(tags).clickOnItem(0);
		assertEquals("Bob Lee, Cy Lee", tagged.getText().toString());

		type(screen, R.id.edit_subject_discussion, "Rebar");
		type(screen, R.id.edit_comment_discussion, "Delivery at noon");
		screen.findViewById(R.id.btnAttachPhotoToDiscussion).performClick();
		pickPhoto(screen);
		screen.findViewById(R.id.btnCreateDiscussion).performClick();
		awaitDialog("Discussion created successfully");

		Api api = new Api();
		final String id = ((TimelineModel) api.getDiscussionsForLocation(site.location_id).get(0)).check_in_id;
		waitFor(() -> api.getDiscussion(id).users_tagged.size() == 2 && api.getDiscussion(id).pictures.size() == 1);
		TimelineModel posted = api.getDiscussion(id);
		assertEquals("Rebar", posted.discussion_title);
		assertEquals("Delivery at noon", posted.note);
		assertEquals("Bob Lee", posted.users_tagged.get(0).getFullName());
	}
}
