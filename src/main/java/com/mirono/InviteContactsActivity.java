/*
 * Lists the device's contacts with one selectable row per e-mail address, and sends an invitation
 * to each selected address. The destination depends on the intent's "location" extra: a location
 * sends invites to that site, and its absence sends them to the user's network. Loading and
 * sending each run in a Task. Loaded rows are passed through publishProgress, so the adapter is
 * filled from onProgressUpdate.
 */
package com.mirono;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.adapter.ContactListAdapter;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.Task;
import com.hs.util.ContactUtil;
import com.hs.util.ContactUtil.ContactInfo;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public class InviteContactsActivity extends BaseActivity {
    private ContactListAdapter adapter;
    private ArrayList<ContactInfo> contacts;
    /**
     * Decided in onCreate from whether a location was passed; doInBackground reads it to choose
     * which invite call to make.
     */
    private boolean isSiteSpecific = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_common);
        getTextView(R.id.txt_header).setText("Choose from Contacts");
        ((Button)findViewById(R.id.btnAddNew)).setText(R.string.lbl_send_invite);
        getButton(R.id.btnAddNew).setOnClickListener(this);

        // The launching intent must carry an extras bundle. If the "location" entry is missing,
        // the result is null, which selects network mode.
        locationModel = (LocationModel) getIntent().getExtras().get("location");

        if (locationModel == null) {
            isSiteSpecific = false;
            TextView txtSiteName = (TextView) findViewById(R.id.txt_site_name);
            txtSiteName.setVisibility(View.INVISIBLE);
            findViewById(R.id.logo).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSettings).setVisibility(View.INVISIBLE);
        } else {
            isSiteSpecific = true;
            showMenuButton();
            showLocationName(locationModel);
        }

        loadList();

    }

    private void sendInvite() {
        // Two checks run before any request. An empty list reports "No contacts found", and a list
        // with no selected row, for example three contacts none ticked, reports "Please select
        // contacts".
        if (adapter.getCount() == 0) {
            InfoDialog d = new InfoDialog(this, "ERROR", "No contacts found",
                    "OK");
            d.show();
            return;
        }

        boolean anySelected = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            anySelected = anySelected || ((ContactInfo) adapter.getItem(i)).selected;
        }
        if (!anySelected) {
            InfoDialog d = new InfoDialog(this, "ERROR", "Please select contacts",
                    "OK");
            d.show();
            return;
        }

        // A failed invite is skipped so the rest are still sent. The last failure is the result,
        // so the user sees an error instead of the success dialog.
        Task task = new Task(this, "Sending invites", "please wait...", true) {

            @Override
            protected Object doInBackground(Object... params) {
                Object failure = null;
                try {
                    // The inviter's id is read from the session once, before the loop; network
                    // invites also pass the session user's user_id.
                    String user_id = new Session(mContext).get("user_id");
                    Api api = new Api();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ContactInfo model = (ContactInfo) adapter.getItem(i);
                        boolean selected = model.selected;
                        try {
                            if (selected) {

                                if (isSiteSpecific) {
                                    api.inviteMemberToLocation(user_id,
                                            model.email, locationModel.location_id);
                                } else {
                                    Session session = new Session(getActivityContext());
                                    api.inviteMemberToNetwork(user_id, model.email, session.getUser().user_id);
                                }

                            }

                        } catch (Exception ex) {
                            failure = ex;
                            continue;
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    failure = ex;
                }
                return failure;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // A null result means every selected invite went through, so the success dialog is
                // shown; any exception shows its message instead.
                if (result instanceof Exception) {
                    InfoDialog d = new InfoDialog(mContext, "ERROR",
                            ((Exception) result).getMessage(), "OK");
                    d.show();
                    return;
                }
                InfoDialog d = new InfoDialog(mContext, "SUCCESS",
                        "Invitations sent!", "OK");
                d.show();
            }

        };
        task.execute();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddNew) {

            sendInvite();

        } else {
            super.onClick(v);
        }

    }

    private void loadList() {
        // Created once and attached to the list; each load clears it and fills it again.
        if (adapter == null) {
            adapter = new ContactListAdapter(this);
            ListView list = (ListView) findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setFastScrollEnabled(true);
        }

        Task t = new Task(this, "Contacts", "loading, please wait...", true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work starts, so rows from an earlier
                // load are removed first.
                adapter.clear();

            }

            @Override
            protected Object doInBackground(Object... params) {
                try {

                    contacts = ContactUtil.getContacts(mContext, false);
                    for (ContactInfo contact : contacts) {

                        // one list entry per e-mail address of the contact
                        if (contact.emails != null && contact.emails.size() > 0) {
                            for (int i = 0; i < contact.emails.size(); i++) {
                                // A contact with two addresses gives two copies, each with its own
                                // email. Contacts with no e-mail address get no row at all.
                                ContactInfo c = contact.copy();
                                c.email = contact.emails.get(i).address;
                                publishProgress(c);
                            }
                        }

                    }
                } catch (Exception ex) {
                    // A failure part-way through keeps the rows already published and ends the
                    // load without a message.
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // Runs on the UI thread, adding each copy published by doInBackground in the order
                // it was sent.
                ContactInfo c = (ContactInfo) values[0];
                adapter.add(c);

            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Refreshes the list once after the last row has been added.
                adapter.notifyDataSetChanged();

            }
        };
        t.execute();

    }
}
