package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.helper.HttpFileUploader;
import com.mirono.tabs.HomeTabActivity;
import com.mirono.tabs.NotificationGroupActivity;

import server.ApiServer;

public class NotificationsAndSettingsJobsTest extends AppTest {
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	/** Uploads bytes as the app's uploader does; returns the server's name for them. */
	private static String upload(String name, byte[] bytes) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), bytes);
		return new HttpFileUploader("Filedata", f.getPath(), "application/octet-stream", Api.URL_HOST + "uploadify.php").doStart();
	}

	/** Waits until the latest dialog shows this message. */
	private static void waitForMessage(final String message) throws Exception {
		waitFor(() -> {
			TextView m = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
			return m != null && message.equals(m.getText().toString());
		});
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Chooses a new picture from the camera: the test writes the photo the camera would take. */
	private static void takePicture(Activity settings, int link) throws Exception {
		settings.findViewById(link).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(photo.getPath()).toPath(), PNG);
		shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void notificationDetailsOpenTheTaskPhotoOrFile() throws Exception {
		UserModel ann = member("Ann", "secret12");
		UserModel bob = member("Bob", "secret12");
		Api api = new Api();
		LocationModel site = new LocationModel();
		site.name = "Wharf";
		site.created_by_user = ann.user_id;
		site.location_id = api.createLocation(site);
		api.addMemberToLocation(bob.user_id, site.location_id, ann.user_id);
		TimelineModel task = new TimelineModel();
		task.location_id = site.location_id;
		task.user_id = ann.user_id;
		task.created_by = bob.user_id;
		task.note = "Check the pumps";
		task.alert = "0";
		String taskId = api.createTask(task);
		String photo = api.createPicture(new JSONObject().put("user_id", bob.user_id).put("location_id", site.location_id)
				.put("filename", upload("pump.png", PNG)).put("file_type", "image/png"));
		api.createFile(bob.user_id, null, null, site.location_id, upload("plan.txt", "level 2".getBytes()), "text/plain", "plan.txt");
		logIn(ann, "secret12");
		subscribe();

		HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTab(4);
		String group = NotificationGroupActivity.class.getName();
		ActivityGroup g = (ActivityGroup) tabs.getLocalActivityManager().getActivity(group);
		final ListView list = g.getLocalActivityManager().getActivity(group).findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++)
			rows[i] = list.getAdapter().getView(i, null, list);
		final TextView note = rows[2].findViewById(R.id.txt_note);
		waitFor(() -> note.getText().length() > 0);
		assertEquals("Bob assigned you a task", note.getText().toString());
		assertEquals("Bob posted a photo", ((TextView) rows[1].findViewById(R.id.txt_note)).getText().toString());
		assertEquals("Wharf", ((TextView) rows[0].findViewById(R.id.txt_site)).getText().toString());

		rows[2].findViewById(R.id.btn_view_details).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(taskId, ((TimelineModel) opened.getSerializableExtra("timeline_notification")).task_id);
		rows[1].findViewById(R.id.btn_view_details).performClick();
		opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new JSONObject(photo).getString("photo_id"), ((PictureModel) opened.getSerializableExtra("picture_notification")).photo_id);

		rows[0].findViewById(R.id.btn_view_details).performClick();
		waitForMessage("Do you want to open file?");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, opened.getAction());
		assertEquals("level 2", new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath())));
	}
}
