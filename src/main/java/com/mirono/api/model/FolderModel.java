/*
 * A file folder at a site, with helpers for the hidden flag, a shortened label and a capitalized
 * name.
 */
package com.mirono.api.model;

import com.hs.util.StringUtil;

public class FolderModel extends BaseModel {
    public String folder_id;
    public String name;
    public String created_by;
    public String location_id;
    public String created_date;
    public String hidden;

    public boolean isHidden() {
        // Only the text "1", with surrounding spaces ignored, means hidden.
        if (this.hidden != null && this.hidden.trim().equals("1")) {
            return true;
        }
        return false;

    }

    public String toString() {
        // A name over 30 characters is cut to 27 plus "...", so a 40-character name shows as
        // exactly 30.
        if (name != null && name.length() > 30)
            return name.substring(0, 27) + "...";
        return name;
    }

    public boolean isGeneralFolder() {
        // A missing id or "-1" marks the general folder.
        if (folder_id == null || folder_id.equalsIgnoreCase("-1")) return true;
        return false;
    }

    public String getName() {
        return StringUtil.initCapWords(name);
    }
}
