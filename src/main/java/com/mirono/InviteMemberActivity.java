/*
 * Collects email addresses one at a time into a list adapter, then sends one invite per address in
 * a background task. The "location" extra sets the mode: with a location each address is invited
 * to that location, and without one it is invited to the network of the session user. Pressing
 * Enter in the email field validates the address and appends it. The send button reads the
 * adapter's contents and empties it only when every invite succeeds. The contacts button passes
 * the same location on to the contacts screen.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.adapter.InviteMemberListAdapter;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.EmailModel;
import com.mirono.api.model.LocationModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.Task;
import com.mirono.util.InputValidator;
import com.hs.view.InfoDialog;

public class InviteMemberActivity extends BaseActivity implements View.OnKeyListener {

	private InviteMemberListAdapter adapter;
	/**
	 * Set once in onCreate from whether a location extra arrived, and read later on the background
	 * thread to choose between the location invite and the network invite.
	 */
	private boolean isSiteSpecific = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_common);
		
		// Adds the invite panel into the container under the shared list layout; the email field
		// and invite-another-person ids looked up below exist only after this inflation.
		getLayoutInflater().inflate(R.layout.panel_invite_member_bottom, (ViewGroup)findViewById(R.id.containerBelowCommonList));
		
		getTextView(R.id.txt_header).setText("Invite New Member");
		((Button)findViewById(R.id.btnAddNew)).setText(R.string.lbl_send_invite);
		getButton(R.id.btnAddNew).setOnClickListener(this);
		getEditText(R.id.edit_email).setOnKeyListener(this);
		getTextView(R.id.txt_invite_another_person).setOnClickListener(this);
						
		getButton(R.id.btnBelowCommonList).setText("Invite from Contacts");
		getButton(R.id.btnBelowCommonList).setOnClickListener(this);
		
		ListView lv = (ListView)findViewById(R.id.list);
		adapter = new InviteMemberListAdapter(this);		
		lv.setAdapter(adapter);		
		
		// getExtras() must not be null here, so this screen always needs an extras bundle, even
		// when the location itself is absent.
		locationModel = (LocationModel)getIntent().getExtras().get("location");
		if(locationModel == null) {
			//no specific site has been selected
			isSiteSpecific = false;
			TextView txtSiteName = (TextView)findViewById(R.id.txt_site_name);
			txtSiteName.setVisibility(View.INVISIBLE);
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
			findViewById(R.id.btnSettings).setVisibility(View.INVISIBLE);
		} else {
			isSiteSpecific = true;
			showMenuButton();
			showLocationName(locationModel);
		}
	}
	
	private void sendInvite() {
				
		// Checks for an empty list before any task starts, so no progress dialog or network work
		// runs when there is nothing to send.
		if(adapter.getCount() == 0) {
			InfoDialog d = new InfoDialog(this, "ERROR", "Please add email addresses", "OK");
			d.show();
		} else {
			Task task = new Task(this, "Sending invites", "please wait...", true) {

				@Override
				protected Object doInBackground(Object... params) {
					try {
						String user_id = new Session(mContext).get("user_id");
						Api api = new Api();
						
						// Invites go out one by one, and the first failure leaves the loop.
						// Addresses before it are already invited, and the ones after it are
						// skipped.
						for(int i = 0;i < adapter.getCount(); i++) {
							EmailModel model = (EmailModel)adapter.getItem(i);
							
							if(isSiteSpecific) {
								api.inviteMemberToLocation(user_id, model.email, locationModel.location_id);
							} else {
								Session session = new Session(InviteMemberActivity.this.getActivityContext());
								api.inviteMemberToNetwork(user_id, model.email, session.getUser().user_id);
							}											
						}						
					} catch (Exception ex) {
						ex.printStackTrace();
						return ex;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					// A returned Exception marks failure: its message is shown and the adapter is
					// kept, so the same list can be sent again.
					if(result instanceof Exception) {
						InfoDialog d = new InfoDialog(mContext, "ERROR", ((Exception)result).getMessage(), "OK");
						d.show();
						return;
					}
					InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Invitations sent!", "OK");
					d.show();
					adapter.clear();
					adapter.notifyDataSetChanged();
				}
			};
			task.execute();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The send button is handled here alone; every other click also reaches the base handler
		// after the local action.
		if(v.getId() == R.id.btnAddNew) {
			sendInvite();
		} else {
			if(v.getId() == R.id.btnBelowCommonList){
				inviteFromContacts();
			} else if(v.getId() == R.id.txt_invite_another_person) {
				getEditText(R.id.edit_email).setVisibility(View.VISIBLE);
			}
			super.onClick(v);
		}
	}
	
	private void inviteFromContacts() {
		Intent i = new Intent(this, InviteContactsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra("location", locationModel);
		startActivity(i);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key release counts, so a single Enter press adds the address once rather than
		// on both down and up.
		if(v.getId() == R.id.edit_email &&
				keyCode == KeyEvent.KEYCODE_ENTER &&
				event.getAction() == KeyEvent.ACTION_UP) {
			EditText email = (EditText)v;
			if(InputValidator.isValidEmail(email)) {
				email.setError(null);
				addEmailAddress(email.getText().toString());
				email.setText("");
				// The field is hidden after each accepted address; tapping the
				// invite-another-person text shows it again.
				email.setVisibility(View.GONE);
			} else {
				email.setError("invalid email");
				email.requestFocus();
			}
		}
		// Returning false lets the key event continue to its default handling.
		return false;
	}
	
	private void addEmailAddress(String emailAddress) {
		EmailModel model = new EmailModel();
		model.email = emailAddress;
		adapter.add(model);
		adapter.notifyDataSetChanged();
	}
}
