/*
 * Shared base for the Robolectric app tests: it starts the local ApiServer once, makes members,
 * sites and subscriptions on it through the app's own Api and tasks, and drives screens, dialogs,
 * uploads and a gallery pick. waitFor is the hinge: it idles the main looper every 10 ms until a
 * condition holds or 30 seconds pass, so callbacks from the app's background tasks get delivered.
 * The static fields carry state across tests in a sandbox: host keeps the server from starting
 * twice, members keeps emails unique, and found remembers the last dialog matched so the next
 * dialog() call only looks past it.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.Sku;
import com.mirono.api.Api;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.helper.HttpFileUploader;
import com.mirono.helper.HttpHelper;
import com.mirono.task.AddBillingHistoryTask;
import com.mirono.task.LoginTask;

import server.ApiServer;

/**
 * Jobs run in Robolectric against the replacement server, started once per sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Null until the first startServer; once set, later test classes in the same sandbox reuse the
	 * running server.
	 */
	private static String host;
	/**
	 * Only ever incremented, so each member() call in the run gets a new number in its email.
	 */
	private static int members;
	/**
	 * Starts null; lastIndexOf(null) then gives -1, so the first dialog() call searches every
	 * shown dialog.
	 */
	private static Dialog found;

	/** The phone's content (calendars, events, the gallery): tables named by the uri's first segment, rows found by one "column=?". */
	public static class PhoneProvider extends ContentProvider {
		/**
		 * Keyed by the uri's first path segment, so "external/images/media" lands in "external".
		 * Static, so it outlives a test and callers must clear it or replace a table before use.
		 */
		static final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

		/**
		 * Creates an empty table on first touch, so callers can call tables.get afterwards without
		 * a null check. A selection "name=?" becomes the column "name", compared with args[0]; a
		 * null selection returns every row. Later path segments, such as a row id, are ignored.
		 */
		private static List<ContentValues> rows(Uri uri, String selection, String[] args) {
			String table = uri.getPathSegments().get(0);
			if (!tables.containsKey(table))
				tables.put(table, new ArrayList<ContentValues>());
			List<ContentValues> found = new ArrayList<ContentValues>();
			for (ContentValues row : tables.get(table))
				if (selection == null || args[0].equals(row.getAsString(selection.replace("=?", ""))))
					found.add(row);
			return found;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor's columns are exactly the projection, so projection must not be null, and
			// a column a row lacks comes back as null.
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues row : rows(uri, selection, args)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < values.length; i++)
					values[i] = row.get(projection[i]);
				c.addRow(values);
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The id is one more than the row count over all tables: with one calendar row stored,
			// the first event gets id 2.
			long id = tables.values().stream().mapToInt(List::size).sum() + 1;
			values.put(BaseColumns._ID, id);
			// Called only to create the table, so the get on the next line cannot return null.
			rows(uri, null, null);
			tables.get(uri.getPathSegments().get(0)).add(values);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Returns how many rows matched; those same row objects are then removed from the
			// table.
			List<ContentValues> found = rows(uri, selection, args);
			tables.get(uri.getPathSegments().get(0)).removeAll(found);
			return found.size();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Changes nothing and reports no rows updated.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Guards the start so the server is started and published once, however many subclasses
		// run.
		if (host == null) {
			// The value ApiServer.start returns becomes the port; the trailing slash lets paths be
			// appended directly.
			host = "http://127.0.0.1:" + ApiServer.start(0) + "/";
			System.setProperty("api.host", host);
		}
	}

	/** A new member on the server; the email is unique to this run. */
	protected static UserModel member(String first, String password) throws Exception {
		UserModel u = new UserModel();
		u.first_name = first;
		u.last_name = "Lee";
		u.email = first.toLowerCase() + (++members) + "@example.org";
		u.username = u.email;
		u.password = password;
		return new Api().createMember(u);
	}

	/** A site the owner created on the server, with the members added; the site as the app reads it. */
	protected static LocationModel site(UserModel owner, String name, UserModel... members) throws Exception {
		LocationModel l = new LocationModel();
		l.name = name;
		l.address = "1 Main St";
		l.lat = "40.7";
		l.lng = "-74.0";
		l.created_by_user = owner.user_id;
		Api api = new Api();
		// createLocation returns the new id, which the member additions and the final reread use.
		String id = api.createLocation(l);
		for (UserModel m : members)
			api.addMemberToLocation(m.user_id, id, owner.user_id);
		return api.getLocation(id);
	}

	/** Logs the member in through the app's own LoginTask, as the login screen does. */
	protected static void logIn(UserModel member, String password) throws Exception {
		// A one-element array, so the anonymous task can set the flag that the lambda below reads.
		final boolean[] done = { false };
		new LoginTask(RuntimeEnvironment.getApplication(), null, null, false) {
			@Override
			public void onLogin(UserModel u) {
				done[0] = true;
			}

			@Override
			public void onFacebookLoginFailed() {
			}
		}.execute(member.email, password);
		// Only onLogin sets the flag, so a failed login ends in waitFor's timeout.
		waitFor(() -> done[0]);
	}

	/** The logged-in member pays through the client's own billing call, as after a purchase. */
	protected static void subscribe() throws Exception {
		Sku sku = new Sku();
		sku.paid = true;
		sku.productId = "monthly_subscription";
		sku.price = "$9.99";
		sku.orderId = "order-1";
		final String[] result = { null };
		new AddBillingHistoryTask(RuntimeEnvironment.getApplication(), null, null, false) {
			@Override
			public void onSuccess(String r) {
				result[0] = r;
			}
		}.execute(sku);
		// Any result other than "true", or none, ends in waitFor's timeout.
		waitFor(() -> "true".equals(result[0]));
	}

	/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Runs what is queued on the main looper, where the tasks' result callbacks arrive.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		// Throws an AssertionError, failing the calling test.
		fail("timed out");
	}

	/**
	 * The newest showing dialog, not a task's progress dialog, whose title or message is the text, once one
	 * shows after the dialog that the call before found.
	 */
	protected static AlertDialog dialog(String text) throws Exception {
		// Searches from newest to oldest, stopping just above the last found dialog: with shown
		// [A, B, C] and found A, it checks C, then B. A match is a showing, non-progress dialog
		// whose message view or AlertDialog title equals the text.
		waitFor(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			int before = shown.lastIndexOf(found);
			for (int i = shown.size() - 1; i > before; i--) {
				Dialog d = shown.get(i);
				TextView message = d.findViewById(android.R.id.message);
				if (d.isShowing() && !(d instanceof ProgressDialog) && (message != null && text.equals(message.getText().toString())
						|| d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))) {
					// Remembered so the next call with the same text waits for a new dialog
					// instead of matching this one again.
					found = d;
					return true;
				}
			}
			return false;
		});
		return (AlertDialog) found;
	}

	/** Presses the dialog's button and lets the main looper run what it started. */
	protected static void press(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// A condition that holds at once, so the looper is idled exactly once.
		waitFor(() -> true);
	}

	/** The next activity the app starts, once it does. */
	protected static Intent started() throws Exception {
		// peek leaves the intent queued, so the get below returns and removes that same intent.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The text that the screen's view shows. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text that the view inside v shows. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Types the text into the screen's field. */
	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Types the text into the field and presses Enter, as a search field takes it. */
	protected static void enter(EditText field, String text) {
		field.setText(text);
		// Only the key-up is dispatched.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** A 640x480 PNG picture, as a phone's photo. */
	protected static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank image of that size, encoded as PNG into memory.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A file of these bytes in the app's cache, as the phone holds it. */
	protected static File write(String name, byte[] bytes) throws Exception {
		// The file lives in the app's external cache directory.
		File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
		FileUtils.writeByteArrayToFile(f, bytes);
		return f;
	}

	/** Uploads the file as the app's uploader does; the server's name for it. */
	protected static String upload(File f) throws Exception {
		// Posts the file under the form field "Filedata" to uploadify.php on Api.URL_HOST;
		// doStart's result is the stored name.
		return new HttpFileUploader("Filedata", f.getPath(), "application/octet-stream", Api.URL_HOST + "uploadify.php").doStart();
	}

	/** The bytes the server stores under the uploaded name. */
	protected static byte[] download(String name) throws Exception {
		return IOUtils.toByteArray(HttpHelper.getInstance().getStream(Api.BASE_URL_UPLOAD + name));
	}

	/** The gallery that the screen opened hands back the picture, as the phone's media store holds it. */
	protected static void fromGallery(Activity screen, File picture) {
		// Takes the pick intent that the screen started for a result and checks it asks for
		// ACTION_PICK.
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		ContentValues entry = new ContentValues();
		entry.put(MediaStore.Images.Media.DATA, picture.getPath());
		// The media table holds only this row, whose DATA column is the file's path; since rows()
		// ignores the id, any query on "external" returns it.
		PhoneProvider.tables.put("external", new ArrayList<ContentValues>(Arrays.asList(entry)));
		Robolectric.setupContentProvider(PhoneProvider.class, MediaStore.AUTHORITY);
		// Delivers the pick result with id 1 under the external images uri, as if the user chose
		// that picture.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
	}
}
