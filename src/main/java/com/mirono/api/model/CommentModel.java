/*
 * One comment on a check-in, with its author, review state and attached pictures;
 * picturesElementType gives the class of each picture.
 */
package com.mirono.api.model;

import java.util.ArrayList;

public class CommentModel extends BaseModel {

	public String check_in_comment_id;
	public String check_in_id;
	public String date_posted;
	public String user_id;
	public String comment;
	public String reviewed;
	public String date_reviewed;
	public ArrayList<PictureModel> pictures;
	public UserModel user;
	
	public Class<?> picturesElementType() { return PictureModel.class; }

}
