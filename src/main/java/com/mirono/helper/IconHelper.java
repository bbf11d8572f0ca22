/*
 * Maps a file name to a drawable resource id by its lower-cased ending, falling back to the
 * generic ext_other icon.
 */
package com.mirono.helper;

import com.mirono.R;

public class IconHelper {
    /**
     * Checks suffixes in order and returns the first match; no dot is required, so "report.PDF"
     * and "mypdf" both give ext_pdf. png, bmp, jpg and jpeg share the jpg icon, and a null name
     * throws from toLowerCase.
     */
    public static int getIconFromFilename(String fileName) throws Exception {
	int imgIcon = R.drawable.ext_other;
	fileName=fileName.toLowerCase();
	if (fileName.endsWith("pdf")) {
	    imgIcon = R.drawable.ext_pdf;
	} else if (fileName.endsWith("doc") || fileName.endsWith("docx")) {
	    imgIcon = R.drawable.ext_doc;
	} else if (fileName.endsWith("ai")) {
	    imgIcon = R.drawable.ext_ai;
	} else if (fileName.endsWith("eps")) {
	    imgIcon = R.drawable.ext_eps;
	} else if (fileName.endsWith("ppt") || fileName.endsWith("pptx")) {
	    imgIcon = R.drawable.ext_ppt;
	} else if (fileName.endsWith("psd")) {
	    imgIcon = R.drawable.ext_psd;
	} else if (fileName.endsWith("rar")) {
	    imgIcon = R.drawable.rar_icon;
	} else if (fileName.endsWith("zip")) {
	    imgIcon = R.drawable.zip_icon;
	} else if (fileName.endsWith("xml")) {
	    imgIcon = R.drawable.ext_xml;
	} else if (fileName.endsWith("gif")) {
	    imgIcon = R.drawable.ext_gif;
	} else if (fileName.endsWith("jpeg") || fileName.endsWith("jpg")) {
	    imgIcon = R.drawable.ext_jpg;
	} else if (fileName.endsWith("png")) {
	    imgIcon = R.drawable.ext_jpg;
	} else if (fileName.endsWith("bmp")) {
	    imgIcon = R.drawable.ext_jpg;
	}

	return imgIcon;
    }
}
