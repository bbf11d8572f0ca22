/*
 * Shows the user's notifications in a list and sends a tap on one to the matching detail screen.
 * onCreate builds the list adapter, whose onClickedViewDetails checks the notification's ids in a
 * fixed order. Most ids start PhotoDetailsActivity with a TimelineModel, PictureModel or
 * EventModel extra. A file id instead reloads the file record, asks for confirmation, downloads
 * the file and opens it. onStart fetches the notifications again each time the screen becomes
 * visible, and the Back key always leads to the dashboard.
 */
package com.mirono;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.mirono.adapter.NotificationListAdapter;
import com.mirono.api.Api;
import com.mirono.api.model.EventModel;
import com.mirono.api.model.FileModel;
import com.mirono.api.model.LocationScheduleModel;
import com.mirono.api.model.NotificationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.FileDownloadTask;
import com.mirono.task.GetLocationScheduleTask;
import com.mirono.task.GetNotificationsTask;
import com.mirono.task.ReloadFileModelTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.hs.util.FileUtil;
import com.hs.view.ConfirmationDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NotificationActivity extends BaseActivity {

	private NotificationListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification);

		getButton(R.id.btnTutorial).setOnClickListener(this);

		// The settings button is hidden on this screen.
		getButton(R.id.btnSettings).setVisibility(View.GONE);

		// The tutorial text is fetched only when none is held yet; the returned value is stored at
		// once and the listener overwrites it when a result arrives.
		if (tutorialText == null) {
			getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
			getButton(R.id.btnTutorial).setOnClickListener(this);

			tutorialText = TutorialCache.getTutorial(getApplicationContext(),
					"notifications", new TutorialCache.OnReceivedTutorialListener() {

						@Override
						public void onReceive(String tutorial) {
							tutorialText = tutorial;
						}
					});
		}

		adapter = new NotificationListAdapter(this) {

			@Override
			public void onClickedViewDetails(NotificationModel model) {
				// Only the first non-null id counts, in this order: check-in, discussion, alert,
				// task, photo, file, location schedule. A notification carrying several ids opens
				// only the first match, and one with none does nothing.
				if (model.check_in_id != null) {
					TimelineModel tm = new TimelineModel();
					// discussion_only "0" marks a plain check-in for the details screen.
					tm.discussion_only = "0";
					tm.check_in_id = model.check_in_id;

					Intent i = new Intent(NotificationActivity.this,
							PhotoDetailsActivity.class);
					// REORDER_TO_FRONT brings an existing PhotoDetailsActivity forward instead of
					// stacking a new instance.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("timeline_notification", tm);
					startActivity(i);
				} else if (model.discussion_id != null) {
					TimelineModel tm = new TimelineModel();
					// A discussion id travels in the check_in_id field, so discussion_only "1" is
					// what tells it apart from a check-in.
					tm.discussion_only = "1";
					tm.check_in_id = model.discussion_id;

					Intent i = new Intent(NotificationActivity.this,
							PhotoDetailsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("timeline_notification", tm);
					startActivity(i);
				} else if (model.alert_id != null) {
					// Alert ids and task ids both go into task_id, so the details screen receives
					// them the same way.
					TimelineModel tm = new TimelineModel();
					tm.task_id = model.alert_id;

					Intent i = new Intent(NotificationActivity.this,
							PhotoDetailsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("timeline_notification", tm);
					startActivity(i);
				} else if (model.task_id != null) {
					TimelineModel tm = new TimelineModel();
					tm.task_id = model.task_id;

					Intent i = new Intent(NotificationActivity.this,
							PhotoDetailsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("timeline_notification", tm);
					startActivity(i);
				} else if (model.photo_id != null) {

					PictureModel pm = new PictureModel();
					pm.photo_id = model.photo_id;

					Intent i = new Intent(NotificationActivity.this,
							PhotoDetailsActivity.class);

					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Photos use a PictureModel under "picture_notification" rather than the
					// timeline extra.
					i.putExtra("picture_notification", pm);
					startActivity(i);
				} else if (model.file_id != null) {
					FileModel file = new FileModel();
					file.file_id = model.file_id;

					// The notification carries only file_id, so the full file record is fetched
					// before anything can be opened.
					ReloadFileModelTask task = new ReloadFileModelTask(
							NotificationActivity.this.getParent(), "Loading",
							"please wait...", false) {

						@Override
						public void onReloaded(final FileModel model) {
							final Context context = mContext;
							ConfirmationDialog d = new ConfirmationDialog(
									context, "OPEN FILE",
									"Do you want to open file?", "Yes",
									"Cancel") {
								@Override
								protected void onAccept() {

									// The download URL is the upload base plus the stored
									// filename, while the local copy keeps only its last path
									// segment; for example, "docs/a.pdf" is saved as a.pdf.
									String url = Api.BASE_URL_UPLOAD
											+ model.filename;
									File target = FileUtil.getNewFile(context,
											getPackageName(),
											new File(model.filename).getName());

									// A missing target file is created empty before the download;
									// an IOException here is only printed and the download still
									// runs.
									if (!target.exists()) {
										try {
											target.createNewFile();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									CALogger.getInstance(getApplicationContext())
											.print("target file: "
													+ target.getPath());
									// start file download task
									FileDownloadTask task = new FileDownloadTask(
											context,
											"Downloading",
											"please wait...", false) {

										@Override
										public void onSuccess(File outFile) {
											openFile(outFile);
										}

										@Override
										public void onError() {

										}
									};

									task.execute(url, target);
								}
							};

							// Any exception from showing the dialog is printed and swallowed, so
							// the tap then has no visible effect.
							try {
								d.show();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					task.execute(file);
				} else if (model.location_schedule_id != null) {
					// The whole schedule for location_id is fetched, and every event whose
					// location_schedule_id equals this id starts a details screen.
					final String eventId = model.location_schedule_id;
					GetLocationScheduleTask task = new GetLocationScheduleTask(
							NotificationActivity.this.getParent(), "Loading",
							"please wait...", false) {

						@Override
						public void onSuccess(LocationScheduleModel schedule) {
							for (EventModel event : schedule.getEvents()) {
								if (event.location_schedule_id.equals(eventId)) {
									Intent i = new Intent(NotificationActivity.this,
											PhotoDetailsActivity.class);
									i.putExtra("event", event);
									startActivity(i);
								}
							}
						}
					};
					task.execute(model.location_id);
				}

			}

		};

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading in onStart refreshes the list whenever the user returns to this screen.
		loadNotifications();
	}

	private void loadNotifications() {
		GetNotificationsTask task = new GetNotificationsTask(
				this.getParent(), "Loading", "please wait...", false) {

			@Override
			public void onSuccess(ArrayList<?> notifications) {
				try {
					// The adapter is cleared and refilled, then notified once. Any exception,
					// including a failed cast, is printed and may leave the list partly filled.
					adapter.clear();
					for (Object obj : notifications) {
						NotificationModel n = (NotificationModel) obj;
						adapter.add(n);
					}
					adapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		task.execute();
	}

	@Override
	public void onClick(View v) {
		// Clicks, including the tutorial button registered in onCreate, are handled entirely by
		// the base class.
		super.onClick(v);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed on key up as well as key down, and each calls onBackPressed; other keys
		// go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CALogger.getInstance(getApplicationContext()).print(
					"back key pressed");
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CALogger.getInstance(getApplicationContext()).print(
					"back key pressed");
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onBackPressed() {

		// Back leads to the dashboard rather than finishing this activity.
		switchToDashboard();
	}
}
