/*
 * Sends one file to a URL as a hand-built multipart body. The constructor fixes the field name,
 * path, content type and URL, and doStart performs the whole request, returning the trimmed
 * response body.
 */
package com.mirono.helper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Uploads one file as a multipart/form-data POST with a single part; the server answers with
 * the name it stored the file under.
 */
public class HttpFileUploader {
	private String fieldName, filePath, contentType, uploadUrl;

	public HttpFileUploader(String fieldName, String filePath, String contentType, String uploadUrl) {
		this.fieldName = fieldName;
		this.filePath = filePath;
		this.contentType = contentType;
		this.uploadUrl = uploadUrl;
	}

	/**
	 * Returns the server's file name; throws when the upload fails or the answer is empty.
	 */
	public String doStart() throws Exception {
		// The body is delimited by "--" plus this clock-based boundary, and closed with the same
		// line followed by a trailing "--".
		String boundary = "----" + System.currentTimeMillis();
		File file = new File(filePath);
		HttpURLConnection c = (HttpURLConnection) new URL(uploadUrl).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = c.getOutputStream();
		// Part header: the field name, the file name without its folders and the content type,
		// then a blank line before the raw bytes.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + contentType
				+ "\r\n\r\n").getBytes("UTF-8"));
		// The file bytes are written unchanged, with no encoding.
		FileUtils.copyFile(file, out);
		// The CRLF ends the file bytes, and the trailing "--" marks the last part.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// Any status other than 200 fails, including other 2xx codes.
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("Upload failed: " + c.getResponseCode());
		// Trimmed so that a trailing newline from the server is not part of the name.
		String name = IOUtils.toString(c.getInputStream(), "UTF-8").trim();
		c.disconnect();
		if (name.length() == 0)
			throw new Exception("Upload failed");
		return name;
	}
}
