/*
 * Shows one item in detail: a timeline post (check-in, discussion, alert, task or file), a
 * picture, or an event, chosen by whichever intent extra is present. onCreate calls reloadData,
 * which reads the extras, sets the shared commentType, keyFieldName and keyFieldValue, and either
 * draws the item or first fetches it. The fetch runs through a reload overload whose callback
 * writes the fresh model back into the intent and redraws. Like, comment, upload and
 * task-completion actions all read those shared fields and the currently non-null model, then call
 * reload again so the screen shows the server's new state. Pictures picked for a comment wait in
 * the pictures list until a comment is created, and are uploaded against that comment's id.
 */
package com.mirono;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.adapter.CommentListAdapter;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.CommentModel;
import com.mirono.api.model.EventModel;
import com.mirono.api.model.LikeModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.callback.TaskStatusListener;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.task.CreateCommentTask;
import com.mirono.task.CreatePictureTask;
import com.mirono.task.FileDownloadTask;
import com.mirono.task.FileUploadTask;
import com.mirono.task.GetCommentsTask;
import com.mirono.task.RecordLikeTask;
import com.mirono.task.ReloadEventModelTask;
import com.mirono.task.ReloadPictureModelTask;
import com.mirono.task.ReloadTimelineModelTask;
import com.mirono.util.CALogger;
import com.mirono.util.DateUtil;
import com.mirono.util.InputValidator;
import com.mirono.util.KeyboardUtil;
import com.hs.util.FileUtil;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Registers itself as the click listener for its buttons and images, so every tap lands in
 * onClick, and unhandled ids fall through to BaseActivity.onClick.
 */
public class PhotoDetailsActivity extends BaseActivity {
  private UserModel currentUser;
  /**
   * Which of these models is non-null selects the like lists, the like post type and the reload
   * path. The like and dislike buttons test pictureModel first, while the like-list dialogs and
   * recordLike test timelineModel first.
   */
  private EventModel eventModel;
  private TimelineModel timelineModel;
  private PictureModel pictureModel;

  /**
   * Created with the activity on the main thread, so the Runnables posted to it by image download
   * callbacks update views on that thread.
   */
  private Handler handler = new Handler();
  private ImageDownloader imageGrabber = new ImageDownloader();
  /**
   * Files picked through the attachment button, kept until the next comment is created and then
   * uploaded; cleared once the upload task finishes.
   */
  private ArrayList<FileUploadTask.FileData> pictures = new ArrayList<FileUploadTask.FileData>();

  /**
   * Passed as the first argument to GetCommentsTask and CreateCommentTask, to say which kind of
   * item the comments belong to.
   */
  private enum CommentType {CheckIn, File, Alert, Picture, Task}

  /**
   * Stays CheckIn for events, which never set a type and have commenting hidden.
   */
  private CommentType commentType = CommentType.CheckIn;
  private String strCommentType = null;
  /**
   * keyFieldName is the request parameter name for the item's id, and keyFieldValue is that id.
   * The value is posted as post_id for likes and used to fetch and create comments. createComment
   * refuses to run while the value is null.
   */
  private String keyFieldName, keyFieldValue;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before setContentView, because a theme only affects views inflated after it is applied.
    setTheme(android.R.style.Theme_NoTitleBar);
    setContentView(R.layout.activity_photo_details2);

    findViewById(R.id.btnSettings).setVisibility(View.INVISIBLE);
    findViewById(R.id.btnMenu).setVisibility(View.INVISIBLE);
    // Compared against like and dislike lists to colour the like icons and to show "You" in the
    // list dialogs.
    currentUser = new Session(this).getUser();

    findViewById(R.id.btn_attachment).setOnClickListener(this);
    findViewById(R.id.btn_post).setOnClickListener(this);

    // Everything shown, including the first network fetch, starts from the intent extras read
    // here.
    reloadData();
  }

  /**
   * Branches on intent extras in a fixed order: "model", then "picture", "event",
   * "timeline_notification" and "picture_notification", and only the first one present is used.
   * The reload callbacks rewrite these extras and call back here, so a later pass can take a
   * different branch than the first one did.
   */
  private void reloadData() {
    // The filler stays visible until showData or showEvent hides it, so it covers the screen while
    // a fetch is running.
    findViewById(R.id.filler).setVisibility(View.VISIBLE);

    CheckBox chkComplete = getCheckBox(R.id.chk_mark_as_complete);
    if (getIntent().hasExtra("model")) {
      timelineModel = (TimelineModel) getIntent().getExtras().get("model");
      // A photo post is not drawn as a post. A PictureModel with only photo_id set is fetched, and
      // because pictureModel is still null, reload's callback switches the whole screen into
      // picture mode.
      if (timelineModel.isPhoto()) {
        PictureModel pic = new PictureModel();
        pic.photo_id = timelineModel.photo_id;
        reload(pic);
      } else {
        // The drawing code reads model.user, so the creator is copied into it when only
        // created_by_user is filled.
        if (timelineModel.user == null
            && timelineModel.created_by_user != null) {
          timelineModel.user = timelineModel.created_by_user;
        }
        // An explicit "type" extra wins over the type derived from the model. For example, an
        // alert opened with type "file" is keyed by file_id.
        if (getIntent().hasExtra("type")) {
          strCommentType = getIntent().getExtras().getString("type");
        } else {
          if (timelineModel.isAlert()) {
            strCommentType = "alert";
          } else if (timelineModel.isTask()) {
            strCommentType = "task";
          } else if (timelineModel.isCheckIn() || timelineModel.isDiscussion()) {
            strCommentType = "checkin";
          }
        }

        // File, alert, picture and task all take their id from task_id; only check-ins use
        // check_in_id. The file, picture and check-in branches hide the complete checkbox, while
        // alert and task leave it for showData to decide.
        if (strCommentType.equalsIgnoreCase("checkin")) {
          commentType = CommentType.CheckIn;
          keyFieldName = "check_in_id";
          keyFieldValue = timelineModel.check_in_id;
          chkComplete.setVisibility(View.GONE);
        } else if (strCommentType.equalsIgnoreCase("file")) {
          commentType = CommentType.File;
          keyFieldName = "file_id";
          keyFieldValue = timelineModel.task_id;
          chkComplete.setVisibility(View.GONE);
        } else if (strCommentType.equalsIgnoreCase("alert")) {
          commentType = CommentType.Alert;
          keyFieldName = "alert_id";
          keyFieldValue = timelineModel.task_id;
        } else if (strCommentType.equalsIgnoreCase("picture")) {
          commentType = CommentType.Picture;
          keyFieldName = "photo_id";
          keyFieldValue = timelineModel.task_id;
          chkComplete.setVisibility(View.GONE);
        } else if (strCommentType.equalsIgnoreCase("task")) {
          commentType = CommentType.Task;
          keyFieldName = "task_id";
          keyFieldValue = timelineModel.task_id;
        }
        // showData runs before showComments. showComments either draws the comments embedded in
        // the model or fetches them with the keyFieldValue that was just set.
        showData(timelineModel);
        showComments(timelineModel.comments);
      }
    } else if (getIntent().hasExtra("picture")) {
      // keyFieldName is set only here for pictures opened directly, because reload's refresh
      // branch keeps the existing name and only replaces the value.
      pictureModel = (PictureModel) getIntent().getExtras().get("picture");
      commentType = CommentType.Picture;
      keyFieldName = "photo_id";
      keyFieldValue = pictureModel.photo_id;
      reload(pictureModel);
    } else if (getIntent().hasExtra("event")) {
      eventModel = (EventModel) getIntent().getExtras().get("event");
      // Events are drawn straight from the extra without a fetch.
      showEvent(eventModel);
    } else if (getIntent().hasExtra("timeline_notification")) {
      TimelineModel notification = (TimelineModel) getIntent().getExtras()
          .get("timeline_notification");
      // The fetched model is stored under "model", so the reloadData pass that follows takes the
      // first branch.
      reload(notification);
    } else if (getIntent().hasExtra("picture_notification")) {
      PictureModel notification = (PictureModel) getIntent().getExtras()
          .get("picture_notification");
      // pictureModel is null here, so reload's callback takes the branch that stores the result
      // under "picture" and sets the photo_id key.
      reload(notification);

    }
  }

  /**
   * Posts the like or dislike, then refetches the active model, timeline first, so the counts and
   * icon states come from the server rather than being changed locally.
   */
  public void recordLike(LikeModel likeModel) {
    RecordLikeTask task = new RecordLikeTask(this, "Posting", "please wait...", false) {
      @Override
      public void onSuccess(String res) {
        CALogger.getInstance(getApplicationContext()).print("recordLike succeeded!");
        if (timelineModel != null) {
          reload(timelineModel);
        } else if (pictureModel != null) {
          reload(pictureModel);
        }
      }
    };
    task.execute(likeModel);
  }

  /**
   * Event view: hides the attachment, like, photo, comment and post controls, and shows times,
   * note, owner, tagged users and an Edit button.
   */
  private void showEvent(EventModel model) {
    findViewById(R.id.filler).setVisibility(View.GONE);
    findViewById(R.id.btn_attachment).setVisibility(View.GONE);
    findViewById(R.id.view_like_panel).setVisibility(View.GONE);
    showLocationName(model.location);
    findViewById(R.id.photo).setVisibility(View.GONE);
    findViewById(R.id.photo_caption).setVisibility(View.GONE);

    findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
    getButton(R.id.btnEdit).setOnClickListener(this);

    TextView date = getTextView(R.id.txt_date);
    date.setVisibility(View.VISIBLE);
    // Lets the two-line start and end time text scroll. The times are shown as the raw strings
    // from the model.
    date.setMovementMethod(new ScrollingMovementMethod());
    date.setText("Start Time: " + model.start_time
        + "\nEnd Time: " + model.end_time);

    TextView note = getTextView(R.id.txt_description);
    note.setTextColor(getResources().getColor(R.color.black));
    note.setTextSize(16);
    // The note is capped at 12 visible lines, with the rest reachable by scrolling.
    note.setText("\nNote:\n" + model.note);
    note.setMaxLines(12);
    note.setMovementMethod(new ScrollingMovementMethod());

    if (model.user != null) {
      TextView title = getTextView(R.id.txt_title);
      title.setText(model.user.getFullName());

      // Avatar URL is the upload base URL with the user's profile_pic appended; the same pattern
      // is used for every image on this screen.
      String url = Api.BASE_URL_UPLOAD
          + model.user.profile_pic;
      imageGrabber.downloadImage(this, url, new ImageDownloader.OnFinishListener() {
        @Override
        public void onFinish(Bitmap bitmap) {
          final ImageView profilePic = (ImageView) findViewById(R.id.img_profile_pic);
          handler.post(new ShowImage(profilePic, bitmap));
        }
      });
    }

    getCheckBox(R.id.chk_mark_as_complete).setVisibility(View.GONE);
    getButton(R.id.btn_post).setVisibility(View.GONE);

    findViewById(R.id.container_panel_discussion).setVisibility(View.GONE);

    ListView lv = (ListView) findViewById(R.id.list_comments);
    lv.setVisibility(View.GONE);

    TextView tagged = getTextView(R.id.txt_tagged);
    if (model.users_tagged != null) {
      tagged.setVisibility(View.VISIBLE);
      // Builds "Tagged:  \n" followed by each name and ", ", then drops the last two characters.
      // For users A and B, "Tagged:  \nA, B, " becomes "Tagged:  \nA, B". With an empty list, the
      // cut removes the newline and one space instead.
      StringBuffer buff = new StringBuffer("Tagged:  \n");
      for (UserModel u : model.users_tagged) {
        buff.append(u.getFullName() + ", ");
      }
      tagged.setText(buff.subSequence(0, buff.length() - 2));
    }
  }

  /**
   * Picture view: fills counts, like icons, poster, date and comments from the fetched
   * PictureModel. Unlike the timeline view, it keeps the description hidden and guards every use
   * of model.user.
   */
  private void showData(PictureModel model) {
    findViewById(R.id.filler).setVisibility(View.GONE);
    findViewById(R.id.btn_attachment).setVisibility(View.GONE);
    showLocationName(model.location);

    showPicture(model);

    TextView likeCount = getTextView(R.id.txt_like_count);
    likeCount.setText("" + model.getTotalLikes());
    TextView dislikeCount = getTextView(R.id.txt_dislike_count);
    dislikeCount.setText("" + model.getTotalDislikes());

    ImageView imgLikeNext = (ImageView) findViewById(R.id.img_like_next);
    ImageView imgDislikeNext = (ImageView) findViewById(R.id.img_dislike_next);
    imgLikeNext.setOnClickListener(this);
    imgDislikeNext.setOnClickListener(this);

    ImageView like = (ImageView) findViewById(R.id.img_like);
    // An icon already chosen by the current user is drawn in colour with its click listener
    // removed, so the same vote cannot be sent twice; otherwise it is grey and clickable.
    if (model.isLikedByMe(currentUser)) {
      like.setImageResource(R.drawable.ic_like);
      like.setOnClickListener(null);
    } else {
      like.setImageResource(R.drawable.ic_like_gray);
      like.setOnClickListener(this);
    }

    ImageView dislike = (ImageView) findViewById(R.id.img_dislike);
    if (model.isDislikedByMe(currentUser)) {
      dislike.setImageResource(R.drawable.ic_dislike);
      dislike.setOnClickListener(null);
    } else {
      dislike.setImageResource(R.drawable.ic_dislike_gray);
      dislike.setOnClickListener(this);
    }

    TextView title = getTextView(R.id.txt_title);
    if (model.user != null) {
      title.setText(model.user.getFullName());
    }

    String strDate = "";
    String strTime = "";
    // Without date_posted both parts stay empty, giving text like "Name posted on  at ".
    if (model.date_posted != null) {
      strDate = DateUtil.formatAlertListItem(model.date_posted);
      strTime = DateUtil.getTimeString(model.date_posted);
    }
    TextView date = getTextView(R.id.txt_date);
    date.setVisibility(View.VISIBLE);
    if (model.user != null) {
      date.setText(model.user.getFullName() + " posted on " + strDate + " at " + strTime);
    }

    getTextView(R.id.txt_description).setVisibility(View.GONE);
    if (model.user != null) {
      String url = Api.BASE_URL_UPLOAD
          + model.user.profile_pic;
      imageGrabber.downloadImage(this, url, new ImageDownloader.OnFinishListener() {
        @Override
        public void onFinish(Bitmap bitmap) {
          final ImageView profilePic = (ImageView) findViewById(R.id.img_profile_pic);
          handler.post(new ShowImage(profilePic, bitmap));
        }
      });
    }

    getCheckBox(R.id.chk_mark_as_complete).setVisibility(View.GONE);

    Button btnCreate = getButton(R.id.btn_post);
    btnCreate.setOnClickListener(this);

    // Picture comments are drawn from the model or, when it has none, fetched using the photo_id
    // key set before this call.
    showComments(model.comments);
  }

  /**
   * A non-empty list goes straight to a new adapter. A null or empty list starts GetCommentsTask
   * with the current commentType and keyFieldValue, and its callback calls back here only with a
   * non-empty result, so the recursion always ends in the adapter branch. An empty fetch leaves
   * the old list on screen.
   */
  private void showComments(ArrayList<CommentModel> comments) {
    final ListView lv = (ListView) findViewById(R.id.list_comments);
    if (comments != null && comments.size() > 0) {
      final CommentListAdapter adapter = new CommentListAdapter(this) {
        @Override
        public void onSelectPicture(PictureModel picture) {
          // Tapping a picture inside a comment shows it in the main photo area.
          showPicture(picture);
        }
      };
      lv.setAdapter(adapter);
      for (CommentModel comment : comments) {
        adapter.add(comment);
      }
      adapter.notifyDataSetChanged();
    } else {
      GetCommentsTask task = new GetCommentsTask(getActivityContext(), "Comments", "Loading, please wait...", true) {
        @Override
        public void onSuccess(ArrayList<?> comments) {
          if (comments != null && comments.size() > 0) {
            showComments((ArrayList<CommentModel>) comments);
          }
        }
      };
      task.execute(commentType, keyFieldValue);

    }
  }

  /**
   * Timeline view. Reads model.user without a null check, relying on reloadData having copied
   * created_by_user into it.
   */
  private void showData(TimelineModel model) {
    findViewById(R.id.filler).setVisibility(View.GONE);

    // Clears the main photo first; showPictures below replaces it with the first attached picture
    // when there is one.
    showPicture(null);
    showLocationName(model.location);
    TextView likeCount = getTextView(R.id.txt_like_count);
    likeCount.setText("" + model.getTotalLikes());
    TextView dislikeCount = getTextView(R.id.txt_dislike_count);
    dislikeCount.setText("" + model.getTotalDislikes());

    ImageView imgLikeNext = (ImageView) findViewById(R.id.img_like_next);
    ImageView imgDislikeNext = (ImageView) findViewById(R.id.img_dislike_next);
    imgLikeNext.setOnClickListener(this);
    imgDislikeNext.setOnClickListener(this);

    ImageView like = (ImageView) findViewById(R.id.img_like);
    if (model.isLikedByMe(currentUser)) {
      like.setImageResource(R.drawable.ic_like);
      like.setOnClickListener(null);
    } else {
      like.setImageResource(R.drawable.ic_like_gray);
      like.setOnClickListener(this);
    }

    ImageView dislike = (ImageView) findViewById(R.id.img_dislike);
    if (model.isDislikedByMe(currentUser)) {
      dislike.setImageResource(R.drawable.ic_dislike);
      dislike.setOnClickListener(null);
    } else {
      dislike.setImageResource(R.drawable.ic_dislike_gray);
      dislike.setOnClickListener(this);
    }

    TextView title = getTextView(R.id.txt_title);
    title.setMaxLines(100);
    title.setText(model.user.getFullName());

    TextView note = getTextView(R.id.txt_description);
    note.setText(model.note);
    note.setMovementMethod(new ScrollingMovementMethod());

    String url = Api.BASE_URL_UPLOAD
        + model.user.profile_pic;
    imageGrabber.downloadImage(this, url, new ImageDownloader.OnFinishListener() {
      @Override
      public void onFinish(Bitmap bitmap) {
        final ImageView profilePic = (ImageView) findViewById(R.id.img_profile_pic);
        handler.post(new ShowImage(profilePic, bitmap));
      }
    });

    CheckBox chkComplete = getCheckBox(R.id.chk_mark_as_complete);
    // Only alerts, tasks and other non-check-in, non-discussion items get the checkbox. An item
    // with completed_by set shows checked and disabled; otherwise tapping it reaches onClick.
    if (!model.isCheckIn() && !model.isDiscussion()) {
      chkComplete.setVisibility(View.VISIBLE);
      if (model.completed_by != null) {
        chkComplete.setChecked(true);
        chkComplete.setEnabled(false);
      } else {
        chkComplete.setOnClickListener(this);
      }
    } else {
      chkComplete.setVisibility(View.GONE);
    }
    // Attached pictures become thumbnails, and the first one also fills the main photo.
    showPictures((LinearLayout) findViewById(R.id.container_pictures),
        model.pictures);

    Button btnCreate = getButton(R.id.btn_post);
    btnCreate.setOnClickListener(this);

  }

  @Override
  public void onClick(final View v) {
    // Dispatches on view id. The like, dislike, tutorial and edit branches return early; the other
    // branches, and any unknown id, also reach super.onClick.
    if (v.getId() == R.id.chk_mark_as_complete) {
      CheckBox chkMarkComplete = (CheckBox) v;
      // Only a tap that leaves the box checked completes the task; unchecking sends nothing. After
      // success the box is disabled so it cannot be toggled back.
      if (chkMarkComplete.isChecked()) {
        completeTask(v, timelineModel, new TaskStatusListener() {

          @Override
          public void onTaskComplete(TimelineModel task) {
            InfoDialog d = InfoDialog.getInstance(PhotoDetailsActivity.this, "SUCCESS",
                "Task completed successfully!", "Close");
            d.show();
            v.setEnabled(false);
          }
        }, false);
      }
    } else if (v.getId() == R.id.btn_post) {
      KeyboardUtil.hideSoftKeyboard(this, (EditText) findViewById(R.id.edit_comment));
      createComment();
    } else if (v.getId() == R.id.btn_attachment) {
      KeyboardUtil.hideSoftKeyboard(this, (EditText) findViewById(R.id.edit_comment));
      selectImage();
    } else if (v.getId() == R.id.img_like_next) {
      // Lists who liked the item, taking the list from whichever model is active. The current
      // user, matched by user_id ignoring case, is shown as "You". For example, likes by the
      // current user and by Ann give the items "You" and "Ann". No dialog opens when the list is
      // null.
      ArrayList<UserModel> users = null;
      if (timelineModel != null) {
        users = timelineModel.user_likes;
      } else if (pictureModel != null) {
        users = pictureModel.user_likes;
      }
      if (users != null) {
        String[] items = new String[users.size()];
        int index = 0;
        for (UserModel u : users) {
          if (currentUser.user_id.equalsIgnoreCase(u.user_id)) {
            items[index++] = "You";
          } else {
            items[index++] = u.getFullName();
          }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Likes");
        builder.setNeutralButton("Close", null);
        builder.setItems(items, null);
        builder.show();
      }
    } else if (v.getId() == R.id.img_dislike_next) {
      ArrayList<UserModel> users = null;
      if (timelineModel != null) {
        users = timelineModel.user_dislikes;
      } else if (pictureModel != null) {
        users = pictureModel.user_dislikes;
      }
      if (users != null) {
        String[] items = new String[users.size()];
        int index = 0;
        for (UserModel u : users) {
          if (currentUser.user_id.equalsIgnoreCase(u.user_id)) {
            items[index++] = "You";
          } else {
            items[index++] = u.getFullName();
          }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Dislikes");
        builder.setNeutralButton("Close", null);
        builder.setItems(items, null);
        builder.show();
      }
    } else if (v.getId() == R.id.img_like) {
      LikeModel lm = new LikeModel();
      // like_status "1" records a like and "0" a dislike. post_type is "photo" for pictures or
      // comes from the timeline item, and post_id is always keyFieldValue.
      lm.like_status = "1";
      if (pictureModel != null) {
        lm.post_type = "photo";
      } else if (timelineModel != null) {
        lm.post_type = timelineModel.getPostTypeForLike();
      }
      lm.post_id = keyFieldValue;
      recordLike(lm);
      return;
    } else if (v.getId() == R.id.img_dislike) {
      LikeModel lm = new LikeModel();
      lm.like_status = "0";
      if (pictureModel != null) {
        lm.post_type = "photo";
      } else if (timelineModel != null) {
        lm.post_type = timelineModel.getPostTypeForLike();
      }
      lm.post_id = keyFieldValue;
      recordLike(lm);
      return;
    } else if (v.getId() == R.id.btnTutorial) {
      finish();
      return;
    } else if (v.getId() == R.id.btnEdit) {
      // Events whose end_time is already past are refused. Otherwise the event is sent to
      // CreateEventActivity, and the result comes back through onActivityResult.
      if (InputValidator.isTimestampInPast(DateUtil.toDate(eventModel.end_time))) {
        InfoDialog.getInstance(this, "ERROR", "Expired event can not be edited", "OK").show();
        return;
      }
      Intent intent = new Intent(this, CreateEventActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.putExtra("event", eventModel);
      startActivityForResult(intent, REQUEST_CODE_EDIT_EVENT);
      return;
    }
    super.onClick(v);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The edited event replaces the "event" extra and the screen is redrawn. reloadData reaches
    // the event branch only because this screen was opened without a "model" or "picture" extra.
    if (requestCode == REQUEST_CODE_EDIT_EVENT && resultCode == RESULT_OK) {
      if (data != null) {
        if (data.hasExtra("event")) {
          eventModel = (EventModel) data.getExtras().get("event");
          getIntent().putExtra("event", eventModel);
          reloadData();
        }
      }
    }
  }

  /**
   * Shows the first picture large, then rebuilds the thumbnail strip. Each thumbnail is added when
   * its own download finishes, so the strip fills in the order the callbacks run rather than
   * strictly in list order.
   */
  private void showPictures(final LinearLayout container,
                            final ArrayList<PictureModel> pictures) {
    if (pictures != null) {
      if (pictures.size() >= 1) {
        showPicture(pictures.get(0));
      }

      container.removeAllViews();
      for (final PictureModel model : pictures) {
        String url = Api.BASE_URL_UPLOAD + model.filename;
        imageGrabber.downloadImage(this, url, new ImageDownloader.OnFinishListener() {
          @Override
          public void onFinish(final Bitmap bitmap) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                ImageView img = new ImageView(PhotoDetailsActivity.this);
                // The model is kept as the view's tag so the shared click code can read back which
                // picture was tapped.
                img.setTag(model);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    100, 100);
                params.rightMargin = 2;
                img.setLayoutParams(params);
                img.setImageBitmap(bitmap);
                container.addView(img);
                container.invalidate();
                img.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                    PictureModel val = (PictureModel) v.getTag();
                    showPicture(val);
                  }
                });
              }
            });
          }
        });
      }
    }
  }

  /**
   * A null model hides the photo and caption. Otherwise the caption shows the filename and the
   * image is downloaded. Tapping the image does nothing unless an original URL exists; in that
   * case a dialog offers Edit, which downloads the original to a new local file and opens it, or
   * View, which opens the URL full screen.
   */
  private void showPicture(final PictureModel pictureModel) {
    final ImageView img = (ImageView) findViewById(R.id.photo);
    final TextView photoCaption = getTextView(R.id.photo_caption);
    if (pictureModel == null) {
      img.setVisibility(View.GONE);
      photoCaption.setVisibility(View.GONE);
    } else {
      photoCaption.setText(pictureModel.filename + "  ");
      String url = Api.BASE_URL_UPLOAD + pictureModel.filename;
      imageGrabber.downloadImage(this, url, new ImageDownloader.OnFinishListener() {
        @Override
        public void onFinish(final Bitmap bitmap) {
          handler.post(new ShowImage(img, bitmap));
        }
      });

      img.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (pictureModel.getOriginalImageUrl() != null) {
            // The download task is built on every tap but runs only if the user picks Edit.
            final FileDownloadTask task = new FileDownloadTask(
                PhotoDetailsActivity.this, "Loading", "please wait...", false) {
              @Override
              public void onSuccess(File downloaded) {
                openFile(downloaded);
              }

              @Override
              public void onError() {
              }
            };
            ConfirmationDialog confirm = new ConfirmationDialog(PhotoDetailsActivity.this, "PICTURE", "Please choose open or edit picture?", "Edit", "View") {
              @Override
              protected void onAccept() {
                // The destination file comes from FileUtil, using this package name and the
                // picture's original filename.
                File file = FileUtil.getNewFile(PhotoDetailsActivity.this, getPackageName(), pictureModel.original_filename);
                task.execute(pictureModel.getOriginalImageUrl(), file);
              }

              @Override
              protected void onReject() {
                Intent i = new Intent(PhotoDetailsActivity.this, FullScreenImageActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra("image_path", pictureModel.getOriginalImageUrl());
                startActivity(i);
              }
            };
            // An exception while showing the dialog is only printed, so the tap simply does
            // nothing.
            try {
              confirm.show();
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      });
    }
  }

  /**
   * Refuses when no item id is known, or when the comment box is empty. Otherwise it posts the
   * text for the current commentType and keyFieldValue. On success it clears the box and either
   * hands the new comment id to uploadPictures or shows a success dialog.
   */
  private void createComment() {
    if (keyFieldValue == null) {
      InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Cannot add comment", "OK");
      d.show();
    } else {
      final EditText comment = getEditText(R.id.edit_comment);
      if (InputValidator.isEmpty(comment)) {
        InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please add comment", "OK");
        d.show();
      } else {
        final CreateCommentTask task = new CreateCommentTask(this, "CREATE COMMENT", "please wait...", true) {
          @Override
          public void onSuccess(final String comment_id) {
            getEditText(R.id.edit_comment).setText("");
            if (pictures != null && pictures.size() > 0) {
              uploadPictures(comment_id, keyFieldName);
            } else {
              InfoDialog d = new InfoDialog(PhotoDetailsActivity.this, "SUCCESS", "Comment Created Successfully!", "Done") {
                @Override
                public void onDismiss() {
                  super.onDismiss();
                  // reloadData redraws from the intent extras, which in picture mode refetches the
                  // picture; for timeline items the explicit reload then fetches the post again to
                  // pick up the new comment.
                  reloadData();
                  if (timelineModel != null) {
                    reload(timelineModel);
                  }
                }
              };
              d.show();
            }
          }
        };
        task.execute(commentType, keyFieldValue, comment.getText().toString());
      }
    }
  }

  /**
   * Asks for confirmation, then uploads every pending file. For each uploaded file it creates a
   * picture record tied to both the new comment and the commented item.
   */
  private void uploadPictures(final String comment_id, final String keyFieldName) {
    ConfirmationDialog d = new ConfirmationDialog(this, "CONFIRM", "Please confirm file uplaod", "Upload Pictures", "Cancel") {
      @Override
      protected void onAccept() {
        super.onAccept();
        FileUploadTask task = new FileUploadTask(getContext(), "UPLOAD", "uploading pictures...", true) {
          @Override
          public void onFileUploaded(String newFileName) {
            CreatePictureTask pic = new CreatePictureTask(mContext, null, null, true) {

              @Override
              public void onSuccess(String photo_id) {
                CALogger.getInstance(getApplicationContext()).print("create picture done: " + photo_id);

              }
            };
            FileUploadTask.FileData data = new FileUploadTask.FileData();
            data.filepath = newFileName;
            // The comment link name is derived from the item key. For example, "check_in_id"
            // becomes "check_in_comment_id" and "photo_id" becomes "photo_comment_id", each paired
            // with comment_id.
            BasicNameValuePair pair = new BasicNameValuePair(keyFieldName
                .replace("_id", "_comment_id"), comment_id);
            BasicNameValuePair pair2 = new BasicNameValuePair(keyFieldName,
                keyFieldValue);
            // The picture is filed under the location of the active model, timeline first.
            if (timelineModel != null) {
              pic.execute(data, timelineModel.location_id, pair, pair2);
            } else {
              pic.execute(data, pictureModel.location_id, pair, pair2);
            }
          }

          @Override
          public void onFinished() {
            // Runs after the upload task finishes. It empties the pending list and its previews
            // before the success dialog, so a later comment does not upload them again.
            pictures.clear();
            showCommentPictures(null);
            InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Pictures uploaded!", "Close") {
              @Override
              public void onDismiss() {
                super.onDismiss();
                if (timelineModel != null) {
                  reload(timelineModel);
                } else {
                  // Passing null makes showComments fetch the list again from the server.
                  showComments(null);
                }
              }
            };
            d.show();
          }
        };
        // The pending FileData objects are passed as an Object array to the task's execute.
        task.execute(pictures.toArray());
      }
    };
    d.show();
  }

  @Override
  protected void onImageSelectedFromGalleryOrCamera(final String picturePath, boolean fromCamera) {
    super.onImageSelectedFromGalleryOrCamera(picturePath, fromCamera);
    if (isFileEdited) {
      // The flag is cleared first, so the next selection takes the normal comment-attachment path.
      isFileEdited = false;
      final FileUploadTask up = new FileUploadTask(getActivityContext(), "Uploading", "please wait...", false) {

        @Override
        public void onFinished() {
        }

        @Override
        public void onFileUploaded(String newFileName) {
          CreatePictureTask task = new CreatePictureTask(mContext, "CREATE PICTURE", "please wait...", false) {
            @Override
            public void onSuccess(String photo_id) {
            }
          };
          FileUploadTask.FileData data = new FileUploadTask.FileData();
          data.filepath = newFileName;
          BasicNameValuePair pair = new BasicNameValuePair("check_in_id", null);
          task.execute(data, locationModel.location_id, pair);
        }
      };
      ConfirmationDialog d = new ConfirmationDialog(getActivityContext(), "CONFIRM UPLOAD", "Please confirm you want to upload selected picture?", "Yes", "Cancel") {
        @Override
        protected void onAccept() {
          super.onAccept();
          FileUploadTask.FileData data = new FileUploadTask.FileData();
          data.filepath = picturePath;
          up.execute(data);
        }
      };
      try {
        d.show();
        // Applied after show, so tapping outside the dialog cannot dismiss the upload prompt.
        d.setCanceledOnTouchOutside(false);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

    } else {
      FileUploadTask.FileData data = new FileUploadTask.FileData();
      data.filepath = picturePath;
      this.pictures.add(data);
      showCommentPictures(this.pictures);
    }
  }

  /**
   * Clears the comment preview strip and, unless the argument is null, redraws one 100 by 100
   * pixel preview per file. Files whose bitmap cannot be loaded are skipped.
   */
  private void showCommentPictures(
      ArrayList<FileUploadTask.FileData> pictures) {
    LinearLayout container = (LinearLayout) findViewById(R.id.container_pictures_for_comment);
    container.removeAllViews();
    container.invalidate();
    if (pictures != null) {
      for (FileUploadTask.FileData pic : pictures) {
        Bitmap bitmap = getBitmap(pic.filepath);
        if (bitmap != null) {
          ImageView img = new ImageView(this);
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);
          params.rightMargin = 2;
          img.setLayoutParams(params);
          img.setImageBitmap(bitmap);
          container.addView(img);
          container.invalidate();
        }
      }
    }
  }

  /**
   * Fetches the post, stores it under "model" and reruns reloadData. A photo post then turns into
   * a picture fetch there.
   */
  private void reload(TimelineModel model) {
    ReloadTimelineModelTask task = new ReloadTimelineModelTask(this, "Loading", "please wait...", false) {
      @Override
      public void onReloaded(TimelineModel model) {
        timelineModel = model;
        getIntent().putExtra("model", timelineModel);
        reloadData();
      }
    };
    task.execute(model);
  }

  /**
   * If a picture is already shown, only the model and key value are refreshed, keeping
   * keyFieldName, and the comment previews are cleared. On the first switch from a timeline item
   * or notification, the result is stored under "picture" and "model" is removed, because
   * reloadData checks "model" first and would otherwise send the screen back to timeline mode.
   */
  private void reload(PictureModel model) {
    ReloadPictureModelTask task = new ReloadPictureModelTask(getActivityContext(), "Loading", "please wait...", false) {
      @Override
      public void onReloaded(PictureModel model) {
        if (pictureModel != null) {
          pictureModel = model;
          commentType = CommentType.Picture;
          keyFieldValue = pictureModel.photo_id;
          showData(pictureModel);
          showCommentPictures(null);
        } else {
          pictureModel = model;
          getIntent().putExtra("picture", pictureModel);
          getIntent().removeExtra("model");
          timelineModel = null;
          commentType = CommentType.Picture;
          keyFieldName = "photo_id";
          keyFieldValue = pictureModel.photo_id;
          showData(pictureModel);
        }
      }
    };
    task.execute(model);
  }

  /**
   * Fetches the event, stores it under "event" and redraws through reloadData's event branch.
   */
  private void reload(EventModel model) {
    ReloadEventModelTask task = new ReloadEventModelTask(this, "Loading", "please wait...", false) {
      @Override
      public void onReloaded(EventModel model) {
        eventModel = model;
        getIntent().putExtra("event", eventModel);
        reloadData();
      }
    };
    task.execute(model);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // After a picture was edited outside the app, asks whether to upload it. Accepting opens the
    // gallery, and since isFileEdited is still set, the selection then takes the direct-upload
    // path in onImageSelectedFromGalleryOrCamera.
    if (isFileEdited) {
      CALogger.getInstance(getApplicationContext()).print("picture has been edited: " + mEditedFile.getPath());
      ConfirmationDialog d = new ConfirmationDialog(this, "PICTURE EDITED", "You have just edited a picture.\nYou may select that image from gallery and upload it.\nPlease confirm if you want to upload this edited picture?", "Upload Edited Picture", "Cancel") {
        @Override
        protected void onAccept() {
          super.onAccept();
          selectImageFromGallery();
        }
      };
      try {
        d.show();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
