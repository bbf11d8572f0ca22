/*
 * Holds one user's profile, contact, billing and account data as public string fields, plus
 * UI-only flags (selected, team member, tagged member, add to primary site, create sub-site) kept
 * in private fields behind accessors. getFullName builds a display name by capitalising the first
 * letter of each name part. toString returns that name, so anything that prints the object shows
 * the person's name. isIndividual classifies the account from account_type.
 */
package com.mirono.api.model;

import java.util.ArrayList;

public class UserModel extends BaseModel {

    public String user_id;
    public String username;
    public String first_name;
    public String last_name;
    public String business_name;
    public String security_code;
    public String profile_pic;

    public String middle_name;
    public String home_number;
    public String cell_number;
    public String work_number;
    public String fax_number;
    public String website;
    public String facebook_link;

    public String city;
    public String state;
    public String zip;

    public String email;
    public String account_type;
    public String date_added;
    public String user_billing_id;
    public String tax_id;
    public String license_number;
    public String signup_date;
    public String blocked;
    public String password;

    public String google_play_id;
    public String apple_id;

    public String ip_address;
    public String last_file;
    public String last_photo;
    public String timezone;

    public String bill_to_first_name;
    public String bill_to_last_name;
    public String bill_to_city;
    public String bill_to_state;
    public String bill_to_zip;
    public String cc_num;
    public String expiration;
    public String bill_to_name_on_card;
    public String latest_checkin;
    public String latest_checkin_location;
    public CheckinModel latest_check_in;
    public String confirmed;
    public String last_account_update;
    public String last_login;

    public String fbid;

    public String linkedin_link;
    public String trade_list;
    public ArrayList<SkillModel> skills;

    /**
     * Boxed, unlike the other flags, so setIsTaggedMember can store null and getIsTaggedMember
     * then returns null; it starts as false.
     */
    private Boolean isTaggedMember = false;

    /**
     * Reports SkillModel as the element class of the skills list, since generic type arguments are
     * erased at run time and cannot be read from the field itself.
     */
    public Class<?> skillsElementType() {
        return SkillModel.class;
    }

    private boolean isSelected = false;

    private boolean isTeamMember = false;

    private boolean isAddToPrimarySite = false;
    private boolean isCreateSubSite = false;

    public void setAddToPrimarySite(boolean isAddToPrimarySite) {
        this.isAddToPrimarySite = isAddToPrimarySite;
    }

    public boolean isAddToPrimarySite() {
        return isAddToPrimarySite;
    }

    public void setCreateSubSite(boolean isCreateSubSite) {
        this.isCreateSubSite = isCreateSubSite;
    }

    public boolean isCreateSubSite() {
        return isCreateSubSite;
    }

    public void setIsTaggedMember(Boolean isTaggedMember) {
        this.isTaggedMember = isTaggedMember;
    }

    public Boolean getIsTaggedMember() {
        return isTaggedMember;
    }

    public boolean isTeamMember() {
        return isTeamMember;
    }

    public void setTeamMember(boolean isTeamMember) {
        this.isTeamMember = isTeamMember;
    }

    /**
     * Only the first character of each part is upper-cased and the rest is kept as given:
     * first_name "mary" and last_name "o'neil" give "Mary O'neil". An empty part stays empty, and
     * a null part is concatenated as the text "null".
     */
    public String getFullName() {
        String firstName = this.first_name;
        String lastName = this.last_name;

        if (firstName != null) {
            // A one-letter part has no remainder to append, so it is upper-cased whole.
            if (firstName.length() == 1) {
                firstName = firstName.toUpperCase();
            } else if (firstName.length() > 1) {
                firstName = firstName.substring(0, 1).toUpperCase()
                        + firstName.substring(1);
            }
        }

        if (lastName != null) {
            if (lastName.length() == 1) {
                lastName = lastName.toUpperCase();
            } else if (lastName.length() > 1) {
                lastName = lastName.substring(0, 1).toUpperCase()
                        + lastName.substring(1);
            }
        }

        return firstName + " " + lastName;
    }

    @Override
    public String toString() {
        return getFullName();
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Whitespace and case are ignored, so " individual " and "INDIVIDUAL" both match; a null
     * account_type counts as not individual.
     */
    public boolean isIndividual() {
        return (this.account_type != null && this.account_type.trim()
                .equalsIgnoreCase("Individual"));
    }

}
