/*
 * Drives the app's post screens end to end under Robolectric against the server reached through
 * Api: creating discussions, tasks and alerts, listing and opening them, completing them,
 * commenting, liking and editing photos. Each test seeds members, a site and sometimes posts
 * straight through Api, logs one member in, then builds activities from intents like the ones the
 * app sends and taps their views. Robolectric only records activity starts, so the helpers read
 * the recorded intent and build the next screen from it. Results are checked both on screen and by
 * reading the server back, with polling where the app works in the background.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.api.Api;
import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.CommentModel;
import com.mirono.api.model.LikeModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;

import org.json.JSONObject;

public class PostJobsTest extends AppTest {

	/** Picks "Choose From Existing" in the app's image chooser and hands back a new photo from the gallery. */
	private static void pickPhoto(Activity activity) throws Exception {
		// The chooser is the dialog opened by the attach button tapped just before, so this must
		// run right after that tap. The nanoTime suffix gives each picked file its own name, so a
		// test that attaches several photos never overwrites an earlier file.
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(chooser).clickOnItem(1);
		fromGallery(activity, write("photo" + System.nanoTime() + ".png", png()));
	}

	@Test
	public void postDiscussionWithTagsAndPhoto() throws Exception {
		UserModel ann = member("Ann", "secret12"), bob = member("Bob", "secret12"), cy = member("Cy", "secret12");
		LocationModel site = site(ann, "Pier", bob, cy);
		logIn(ann, "secret12");
		final CreateDiscussionTaskActivity screen = open(CreateDiscussionTaskActivity.class, site);
		final TextView tagged = screen.findViewById(R.id.txt_tagged_members);
		// The tagged line is filled from the site's members after launch; waiting for Cy Lee makes
		// sure the members are loaded before the tag dialog is opened.
		waitFor(() -> tagged.getText().toString().contains("Cy Lee"));

		screen.findViewById(R.id.txt_change_tagged_members).performClick();
		AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog lists three rows, one per site member; after one tap on row 0 the line must
		// read Bob and Cy, and two tags must reach the server below.
		waitFor(() -> tags.getListView().getChildCount() == 3);
		shadowOf(tags).clickOnItem(0);
		assertEquals("Bob Lee, Cy Lee", tagged.getText().toString());

		type(screen, R.id.edit_subject_discussion, "Rebar");
		type(screen, R.id.edit_comment_discussion, "Delivery at noon");
		screen.findViewById(R.id.btnAttachPhotoToDiscussion).performClick();
		pickPhoto(screen);
		screen.findViewById(R.id.btnCreateDiscussion).performClick();
		dialog("Discussion created successfully");

		Api api = new Api();
		// Only one discussion exists at this site, so element 0 of the location's discussions is
		// the one just created, and its check_in_id is the key getDiscussion takes.
		final String id = ((TimelineModel) api.getDiscussionsForLocation(site.location_id).get(0)).check_in_id;
		// Polls until two tags and one picture are stored, so the field checks below never read a
		// partly saved post.
		waitFor(() -> api.getDiscussion(id).users_tagged.size() == 2 && api.getDiscussion(id).pictures.size() == 1);
		TimelineModel posted = api.getDiscussion(id);
		assertEquals("Rebar", posted.discussion_title);
		assertEquals("Delivery at noon", posted.note);
		assertEquals("Bob Lee", posted.users_tagged.get(0).getFullName());
	}

	/** Opens the create screen from a list's "add new" button, as the list starts it. */
	private static CreateDiscussionTaskActivity addNew(Activity list) {
		// The tap only records the start; building the create screen from the recorded intent
		// gives it the same extras the list put on it.
		list.findViewById(R.id.btnAddNew).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(CreateDiscussionTaskActivity.class, next).setup().get();
	}

	/** Fills the task pane: subject, comment, tomorrow 14:30 as due, the first member as assignee, a photo. */
	private static void fillTask(CreateDiscussionTaskActivity screen, String subject) throws Exception {
		type(screen, R.id.edit_subject_task, subject);
		type(screen, R.id.edit_comment_task, "Check the scaffold");
		// Calendar.add rolls over month and year ends, and Calendar.MONTH is zero-based just as
		// updateDate expects, so the fields pass through unchanged.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_MONTH, 1);
		screen.findViewById(R.id.txt_due_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.findViewById(R.id.txt_due_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 14:30 is the time the task check expects as the end of due_date, " 14:30:00".
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView assignTo = screen.findViewById(R.id.dropdown_assign_to);
		// performClick does nothing on a view without a click listener, so the test waits until
		// the dropdown has one.
		waitFor(() -> assignTo.hasOnClickListeners());
		assignTo.performClick();
		// Row 1 of the assignee list is chosen; the task test expects the stored user_id to be
		// Bob's.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		screen.findViewById(R.id.btnAttachPhotoToTask).performClick();
		pickPhoto(screen);
		screen.findViewById(R.id.btnCreateTask).performClick();
	}

	@Test
	public void assignTaskAndRaiseAlertWithPhotos() throws Exception {
		UserModel ann = member("Ann", "secret12"), bob = member("Bob", "secret12");
		LocationModel site = site(ann, "Pier", bob);
		logIn(ann, "secret12");
		fillTask(addNew(open(AssignmentListActivity.class, site)), "Scaffold");
		dialog("Task created successfully");

		CreateDiscussionTaskActivity alert = addNew(open(AlertListActivity.class, site));
		// Opened from the alert list, the same create screen starts with the alert box already
		// ticked, which makes the second post an alert.
		assertTrue(((CheckBox) alert.findViewById(R.id.chk_make_alert)).isChecked());
		fillTask(alert, "Gas leak");
		dialog("Alert created successfully");

		Api api = new Api();
		// Polls until the alert and its one picture are on the server; the task was already
		// confirmed by its own success dialog.
		waitFor(() -> api.getAlertsForLocation(site.location_id).size() == 1
				&& ((TimelineModel) api.getAlertsForLocation(site.location_id).get(0)).pictures.size() == 1);
		TimelineModel task = (TimelineModel) api.getTasksforLocation(site.location_id).get(0);
		assertEquals("Scaffold", task.title);
		assertEquals("Check the scaffold", task.note);
		assertEquals(bob.user_id, task.user_id);
		// Only the time part is checked, because the date part depends on the day the test runs.
		assertTrue(task.due_date.endsWith(" 14:30:00"));
		assertEquals(1, task.pictures.size());
		assertEquals("Gas leak", ((TimelineModel) api.getAlertsForLocation(site.location_id).get(0)).title);
	}

	/** A discussion on the server, posted by the author. */
	private static String discussion(LocationModel site, UserModel author, String subject) throws Exception {
		// Seeds the post through the server, not the UI; the note "About " plus the subject is
		// what readPostAndCommentWithPhoto expects in the description view.
		CheckinModel c = new CheckinModel();
		c.location_id = site.location_id;
		c.user_id = author.user_id;
		c.discussion_title = subject;
		c.note = "About " + subject;
		return new Api().createDiscussion(c);
	}

	/** A task (alert "0") or an alert ("1") on the server, from the author to the assignee. */
	private static String task(LocationModel site, UserModel author, UserModel assignee, String title, String alert) throws Exception {
		// created_by holds the author and user_id the assignee; the completion test reads
		// completed_by back against the assignee.
		TimelineModel t = new TimelineModel();
		t.location_id = site.location_id;
		t.created_by = author.user_id;
		t.user_id = assignee.user_id;
		t.title = title;
		t.note = "About " + title;
		t.alert = alert;
		t.due_date = "2030-01-01 09:00:00";
		return new Api().createTask(t);
	}

	/** A site screen as the site menu opens it. */
	private static <T extends Activity> T open(Class<T> screen, LocationModel site) {
		// setup runs create, start and resume, so the returned screen has already begun loading
		// for the site passed under "location".
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("location", site)).setup().get();
	}

	/** The list's row at the position, once its title shows. */
	private static View row(Activity screen, int position, String title) throws Exception {
		final ListView list = screen.findViewById(R.id.list);
		// getChildAt only covers rows the list has laid out; checking the title too means a row
		// still showing other data is never returned.
		waitFor(() -> list.getChildCount() > position
				&& title.equals(((TextView) list.getChildAt(position).findViewById(R.id.txt_title)).getText().toString()));
		return list.getChildAt(position);
	}

	/** The list shows the post; a tap on its row opens it with its type. */
	private static void opensPost(Class<? extends Activity> screen, LocationModel site, String title, String type) throws Exception {
		Activity list = open(screen, site);
		row(list, 0, title).performClick();
		// The tap is only recorded; its intent must name the details screen, carry the tapped post
		// as a TimelineModel under "model" and the kind under "type".
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(title, ((TimelineModel) next.getSerializableExtra("model")).getTitle());
		assertEquals(type, next.getStringExtra("type"));
	}

	@Test
	public void siteListsShowPostsAndOpenThem() throws Exception {
		UserModel ann = member("Ann", "secret12"), bob = member("Bob", "secret12");
		LocationModel site = site(ann, "Pier", bob);
		// One post of each kind at one site, the discussion from Bob, the task from Ann to Bob and
		// the alert from Bob to Ann, so each list shows its single post at row 0.
		discussion(site, bob, "Rebar");
		task(site, ann, bob, "Scaffold", "0");
		task(site, bob, ann, "Gas leak", "1");
		logIn(ann, "secret12");
		opensPost(DiscussionListActivity.class, site, "Rebar", "checkin");
		opensPost(AssignmentListActivity.class, site, "Scaffold", "task");
		opensPost(AlertListActivity.class, site, "Gas leak", "alert");
	}

	@Test
	public void completeTaskFromListRowAndAlertFromPost() throws Exception {
		UserModel ann = member("Ann", "secret12"), bob = member("Bob", "secret12");
		LocationModel site = site(ann, "Pier", bob);
		String taskId = task(site, ann, bob, "Scaffold", "0"), alertId = task(site, ann, bob, "Gas leak", "1");
		logIn(bob, "secret12");
		Api api = new Api();

		AssignmentListActivity list = open(AssignmentListActivity.class, site);
		// The row's checkbox starts completion; the first dialog confirms it and the second
		// answers the prompt for a comment or photo.
		row(list, 0, "Scaffold").findViewById(R.id.chk_task).performClick();
		press(dialog("Do you really want to mark this task as complete?"), DialogInterface.BUTTON_POSITIVE);
		press(dialog("Please add a comment or photo to the task for completion."), DialogInterface.BUTTON_POSITIVE);
		assertEquals(bob.user_id, api.getTask(taskId).completed_by);
		// row looks the row up again on every poll, so a view rebuilt by a reload is still found;
		// the disabled box marks the completed task.
		waitFor(() -> !row(list, 0, "Scaffold").findViewById(R.id.chk_task).isEnabled());
		// The positive answer to the prompt opens the completed task's details; the intent carries
		// that task's id.
		Intent post = shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoDetailsActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(taskId, ((TimelineModel) post.getSerializableExtra("model")).task_id);

		// The alert's details are built straight from the server's copy of the alert with type
		// "alert", not from a list tap.
		Intent start = new Intent(list, PhotoDetailsActivity.class).putExtra("model", api.getTask(alertId)).putExtra("type", "alert");
		PhotoDetailsActivity details = Robolectric.buildActivity(PhotoDetailsActivity.class, start).setup().get();
		CheckBox mark = details.findViewById(R.id.chk_mark_as_complete);
		mark.performClick();
		press(dialog("Do you really want to mark this task as complete?"), DialogInterface.BUTTON_POSITIVE);
		dialog("Task completed successfully!");
		assertEquals(bob.user_id, api.getTask(alertId).completed_by);
		assertFalse(mark.isEnabled());
	}

	/** Waits until the list's row at the position, drawn by its adapter, shows the text in the view. */
	private static void shows(ListView list, int position, int view, String text) throws Exception {
		// Asks the adapter for a fresh row view instead of laid-out children, so rows past the
		// visible area are checked too; the adapter stays null until the screen sets it.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position
				&& text.equals(text(list.getAdapter().getView(position, null, list), view)));
	}

	@Test
	public void readPostAndCommentWithPhoto() throws Exception {
		UserModel ann = member("Ann", "secret12"), bob = member("Bob", "secret12");
		LocationModel site = site(ann, "Pier", bob);
		String id = discussion(site, bob, "Rebar");
		Api api = new Api();
		// This comment exists before the screen opens, so it is row 0 and the comments posted here
		// become rows 1, 2 and 3.
		api.createComment("CheckIn", id, bob.user_id, "Seen it");
		logIn(ann, "secret12");
		DiscussionListActivity list = open(DiscussionListActivity.class, site);
		row(list, 0, "Rebar").performClick();
		PhotoDetailsActivity post = Robolectric.buildActivity(PhotoDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView comments = post.findViewById(R.id.list_comments);
		shows(comments, 0, R.id.txt_description, "Seen it");
		assertEquals("About Rebar", ((TextView) post.findViewById(R.id.txt_description)).getText().toString());

		type(post, R.id.edit_comment, "On my way");
		post.findViewById(R.id.btn_post).performClick();
		press(dialog("Comment Created Successfully!"), DialogInterface.BUTTON_POSITIVE);
		shows(comments, 1, R.id.txt_description, "On my way");

		String[] withPhotos = { "Photo attached", "Second photo" };
		// Each round posts one comment with one photo; the upload confirm and the upload result
		// dialogs follow the post tap in that order.
		for (int i = 0; i < 2; i++) {
			type(post, R.id.edit_comment, withPhotos[i]);
			post.findViewById(R.id.btn_attachment).performClick();
			pickPhoto(post);
			post.findViewById(R.id.btn_post).performClick();
			press(dialog("Please confirm file uplaod"), DialogInterface.BUTTON_POSITIVE);
			press(dialog("Pictures uploaded!"), DialogInterface.BUTTON_POSITIVE);
			// Rows 0 and 1 hold the earlier text comments, so the photo comments land at 2 and 3;
			// the server lists comments in the same order, so the same index reads the stored one.
			final int row = 2 + i;
			shows(comments, row, R.id.txt_description, withPhotos[i]);
			assertEquals(withPhotos[i], ((CommentModel) api.getCommentsFor("CheckIn", id).get(row)).comment);
			// The picture count is polled until the upload shows on the stored comment.
			waitFor(() -> ((CommentModel) api.getCommentsFor("CheckIn", id).get(row)).pictures.size() == 1);
		}
	}

	@Test
	public void likeFromRowAndDislikeFromPost() throws Exception {
		UserModel ann = member("Ann", "secret12"), bob = member("Bob", "secret12");
		LocationModel site = site(ann, "Pier", bob);
		String id = task(site, bob, ann, "Scaffold", "0");
		LikeModel like = new LikeModel();
		like.post_type = "task";
		like.post_id = id;
		like.user_id = bob.user_id;
		// Bob's like is seeded on the server, so the row starts at one like and Ann's tap takes it
		// to two.
		like.like_status = "1";
		new Api().recordLike(like);
		logIn(ann, "secret12");

		AssignmentListActivity list = open(AssignmentListActivity.class, site);
		ListView rows = list.findViewById(R.id.list);
		shows(rows, 0, R.id.view_like, "Like (1)");
		// The tap goes to the laid-out row, the view on screen, while shows only reads fresh
		// copies from the adapter.
		rows.getChildAt(0).findViewById(R.id.view_like).performClick();
		shows(rows, 0, R.id.view_like, "Like (2)");

		row(list, 0, "Scaffold").performClick();
		final PhotoDetailsActivity post = Robolectric.buildActivity(PhotoDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("2", text(post, R.id.txt_like_count));
		post.findViewById(R.id.img_like_next).performClick();
		AlertDialog likes = (AlertDialog) ShadowDialog.getLatestDialog();
		// The likers dialog names Bob and shows Ann, the viewer, as "You".
		assertEquals("[Bob Lee, You]", Arrays.toString(shadowOf(likes).getItems()));
		// Disliking moves Ann's vote: the dislike count becomes 1, the like count drops from 2 to
		// 1, and the server counts one dislike.
		post.findViewById(R.id.img_dislike).performClick();
		waitFor(() -> text(post, R.id.txt_dislike_count).equals("1"));
		assertEquals("1", text(post, R.id.txt_like_count));
		assertEquals(1L, (long) new Api().getTask(id).getTotalDislikes());
	}

	@Test
	public void viewPhotoFullSizeAndUploadEditedCopy() throws Exception {
		UserModel ann = member("Ann", "secret12"), bob = member("Bob", "secret12");
		LocationModel site = site(ann, "Pier", bob);
		String id = discussion(site, bob, "Rebar");
		File photo = write("photo.png", png());
		// The picture record ties the uploaded filename to Bob, the site and the discussion, so
		// the discussion's details show it as its photo.
		JSONObject picture = new JSONObject().put("user_id", bob.user_id).put("location_id", site.location_id).put("check_in_id", id)
				.put("filename", upload(photo));
		Api api = new Api();
		api.createPicture(picture);
		logIn(ann, "secret12");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsActivity.class).putExtra("model", api.getDiscussion(id)).putExtra("type", "checkin");
		ActivityController<PhotoDetailsActivity> controller = Robolectric.buildActivity(PhotoDetailsActivity.class, start).setup();
		PhotoDetailsActivity post = controller.get();
		ImageView shown = post.findViewById(R.id.photo);
		// performClick does nothing without a listener, so the test waits for the photo view's
		// listener before tapping.
		waitFor(() -> shown.hasOnClickListeners());

		shown.performClick();
		// The negative button opens the full-size view, whose intent carries the upload base URL
		// joined with the stored filename.
		press(dialog("Please choose open or edit picture?"), DialogInterface.BUTTON_NEGATIVE);
		Intent view = shadowOf(post).getNextStartedActivity();
		assertEquals(Api.BASE_URL_UPLOAD + picture.getString("filename"), view.getStringExtra("image_path"));
		FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class, view).setup().get();
		ImageView image = full.findViewById(R.id.full_image_view);
		waitFor(() -> image.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The full-size screen shows the image fetched from that path; 640x480 is the decoded size
		// the check expects.
		assertEquals("640x480", bitmap.getWidth() + "x" + bitmap.getHeight());

		shown.performClick();
		press(dialog("Please choose open or edit picture?"), DialogInterface.BUTTON_POSITIVE);
		// The positive button starts ACTION_EDIT on a local file whose length equals the uploaded
		// photo's.
		Intent edit = started();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		File edited = new File(edit.getData().getPath());
		assertEquals(photo.length(), edited.length());
		// Pausing through resuming stands for leaving to the editor and coming back; on the return
		// the screen asks whether to upload the edited picture.
		controller.pause().stop().restart().start().resume();
		press(dialog("You have just edited a picture.\nYou may select that image from gallery and upload it.\nPlease confirm if you want to upload this edited picture?"),
				DialogInterface.BUTTON_POSITIVE);
		// Choosing the edited file from the gallery and confirming uploads it as the second
		// picture at the site.
		fromGallery(post, edited);
		press(dialog("Please confirm you want to upload selected picture?"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> api.getPicturesForLocation(site.location_id).size() == 2);
	}
}
