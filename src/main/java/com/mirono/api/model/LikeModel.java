/*
 * One user's like status for one post, with the post's type and id.
 */
package com.mirono.api.model;

public class LikeModel {
	
	public String post_type;	
	public String user_id;
	public String post_id;
	public String like_status;	
	
}
