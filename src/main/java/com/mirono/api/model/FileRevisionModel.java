/*
 * One stored revision of a file, with its own filename, size, upload time, revision number and
 * note, tied to the parent by file_id.
 */
package com.mirono.api.model;

public class FileRevisionModel extends BaseModel {

	public String file_revision_id;
	public String file_id;
	public String user_id;
	public String check_in_id;
	public String location_id;
	public String filename;
	public String original_filename;
	public String file_type;
	public String date_posted;
	public String time_uploaded;
	public String title;
	public String filesize;
	public String revision_number;
	public String revision_note;

}
