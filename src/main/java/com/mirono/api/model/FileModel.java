/*
 * An uploaded file linked to a site, check-in or comment, with its uploader, its location and its
 * revision history; revisionsElementType names FileRevisionModel as the class of each revision.
 */
package com.mirono.api.model;

import java.util.ArrayList;

public class FileModel extends BaseModel {

	public String file_id;
	public String check_in_id;
	public String check_in_comment_id;
	public String location_id;
	public String user_id;
	public String filename;
	public String original_filename;
	public String file_type;
	public String date_posted;
	public String time_uploaded;
	public String title;
	public String filesize;
	public ArrayList<FileRevisionModel> revisions;
	public LocationModel location;
	public UserModel user;

	public Class<?> revisionsElementType() {
		return FileRevisionModel.class;
	}

}
