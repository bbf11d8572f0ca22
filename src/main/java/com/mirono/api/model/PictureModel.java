/*
 * A photo posted to a site, check-in, comment or task, with like and dislike counts, the users
 * behind them, comments and an optional decoded bitmap. The helpers build the image URL and tell
 * whether a given user liked or disliked the photo.
 */
package com.mirono.api.model;

import android.graphics.Bitmap;

import com.mirono.api.Api;

import java.util.ArrayList;

public class PictureModel extends BaseModel {

	public String check_in_id;
	public String user_id;
	public String photo_id;
	public String location_id;
	public String filename;
	public String original_filename;
	public String check_in_comment_id;
	public String file_type;
	public String caption;
	public String file_size;
	public String time_taken;
	public String file_date_time;
	public String date_posted;
	public String reviewed;
	public String date_reviewed;
	public String folder_id;
	public String task_id;
	public String task_comment_id;
	public Long total_likes;
	public Long total_dislikes;
	public ArrayList<UserModel> user_likes;
	public ArrayList<UserModel> user_dislikes;
	public UserModel user;
	public ArrayList<CommentModel> comments;
	public LocationModel location;
	/**
	 * Transient, so the decoded image is not serialized with the model.
	 */
	public transient Bitmap bitmap;

	public Class<?> user_likesElementType() {
		return UserModel.class;
	}

	public Class<?> user_dislikesElementType() {
		return UserModel.class;
	}

	public Class<?> commentsElementType() {
		return CommentModel.class;
	}

	// methods
	public String getOriginalImageUrl() {
		// Prefers the original upload over the stored filename; either one is appended to
		// Api.BASE_URL_UPLOAD.
		if (this.original_filename != null) {
			return Api.BASE_URL_UPLOAD + this.original_filename;
		} else {
			return Api.BASE_URL_UPLOAD + this.filename;
		}
	}

	public Long getTotalLikes() {
		// A missing count reads as zero.
		return (total_likes == null) ? new Long(0) : total_likes;
	}

	public Long getTotalDislikes() {
		return (total_dislikes == null) ? new Long(0) : total_dislikes;
	}

	public boolean isLikedByMe(UserModel you) {
		// A null list or user is skipped, as are entries with no id. Ids match regardless of
		// letter case.
		if (user_likes != null && you != null) {
			for (UserModel x : user_likes) {
				if (x != null)
					if (x.user_id != null)
						if (x.user_id.equalsIgnoreCase(you.user_id)) {
							return true;
						}
			}
		}

		return false;
	}

	/**
	 * Uses the same matching rules as isLikedByMe, applied to the dislike list.
	 */
	public boolean isDislikedByMe(UserModel you) {
		if (user_dislikes != null && you != null) {
			for (UserModel x : user_dislikes) {
				if (x != null)
					if (x.user_id != null)
						if (x.user_id.equalsIgnoreCase(you.user_id)) {
							return true;
						}
			}
		}

		return false;
	}

}
