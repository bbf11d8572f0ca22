/*
 * Extends the timeline adapter by swapping the row layout and decorating each row that
 * super.getView returns with like and dislike counts and click wiring. This adapter is the click
 * listener for those buttons and for the thumbnails, and onClick dispatches by view id or tag,
 * handing everything else to the superclass. Each button's tag carries its model so the one shared
 * listener knows which post was clicked.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.model.LikeModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.task.RecordLikeTask;

/**
 * TimelineListAdapter whose task, alert and discussion rows (list_item_timeline2) also have a like
 * and a dislike button, each with its count, and open a picture on a tap on its thumbnail.
 * Subclasses say what follows a recorded like and a picture tap.
 */
public abstract class TimelineListAdapter2 extends TimelineListAdapter {

	public TimelineListAdapter2(Context context) {
		this(context, true);
	}

	public TimelineListAdapter2(Context context, boolean isDashboard) {
		super(context, isDashboard);
		// Overrides the timelineLayout field inherited from TimelineListAdapter with the layout
		// that has the like row.
		timelineLayout = R.layout.list_item_timeline2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView builds or recycles the row, and the lines below only add to it. On
		// recycled rows they run again and overwrite the old tags, texts and listeners.
		View view = super.getView(position, convertView, parent);
		TimelineModel model = (TimelineModel) getItem(position);
		TextView like = (TextView) view.findViewById(R.id.view_like);
		// Check-in rows have no like row.
		if (like != null) {
			TextView dislike = (TextView) view.findViewById(R.id.view_dislike);
			like.setText("Like (" + model.getTotalLikes() + ")");
			dislike.setText("Dislike (" + model.getTotalDislikes() + ")");
			// The tag carries the model because one listener serves every row.
			like.setTag(model);
			dislike.setTag(model);
			like.setOnClickListener(this);
			dislike.setOnClickListener(this);
			// Thumbnails are added as their downloads finish, each with its PictureModel as tag.
			((ViewGroup) view.findViewById(R.id.container_pictures)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				@Override
				public void onChildViewAdded(View parent, View child) {
					// Every thumbnail added gets the adapter as its click listener; onClick then
					// recognises it by its PictureModel tag.
					child.setOnClickListener(TimelineListAdapter2.this);
				}

				@Override
				public void onChildViewRemoved(View parent, View child) {
				}
			});
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_like || v.getId() == R.id.view_dislike) {
			TimelineModel model = (TimelineModel) v.getTag();
			LikeModel lm = new LikeModel();
			// "1" records a like and "0" a dislike. Tasks and alerts are keyed by task_id,
			// discussions by check_in_id.
			lm.like_status = v.getId() == R.id.view_like ? "1" : "0";
			lm.post_type = model.getPostTypeForLike();
			lm.post_id = model.task_id != null ? model.task_id : model.check_in_id;
			// Nothing on screen changes here. onLikeRecorded runs only when the task reports
			// success.
			new RecordLikeTask(context) {
				@Override
				public void onSuccess(String msg) {
					onLikeRecorded();
				}
			}.execute(lm);
		} else if (v.getTag() instanceof PictureModel) {
			// Thumbnail taps are recognised by their tag rather than by their id.
			onClickedPicture((PictureModel) v.getTag());
		} else {
			// All other views keep the superclass's click handling.
			super.onClick(v);
		}
	}

	public abstract void onLikeRecorded();

	public abstract void onClickedPicture(PictureModel picture);
}
