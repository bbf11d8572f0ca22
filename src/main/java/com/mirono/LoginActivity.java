/*
 * Signs a user in with typed credentials or through Facebook, passing either to LoginTask. On
 * success it saves the remember-me state, opens the dashboard and finishes. On the Facebook path,
 * HSFacebook's login callback hands the Graph user's id to LoginTask. If the server rejects that
 * id, the user's names and username are carried into account creation. onStart restores saved
 * credentials from this activity's private preferences, unless the launching intent passes
 * remember=false; in that case the fields and the stored values are cleared.
 */
package com.mirono;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.LoginTask;
import com.mirono.util.InputValidator;
import com.facebook.hs.HSFacebook;
import com.facebook.model.GraphUser;
import com.hs.util.NetworkUtil;
import com.hs.view.InfoDialog;

public class LoginActivity extends BaseActivity {
	/**
	 * Drives the title bar's indeterminate progress indicator from HSFacebook's start and stop
	 * events.
	 */
	private HSFacebook.ProgressListener listener = new HSFacebook.ProgressListener() {				
		@Override
		public void onStop() {
			setProgressBarIndeterminateVisibility(false);
			
		}
		
		@Override
		public void onStart() {
			setProgressBarIndeterminateVisibility(true);					
		}
	};
	/**
	 * Set to the inverse of getUserInfo's result when the Facebook button is tapped; while it is
	 * true, each opened session asks for the user info again.
	 */
	private boolean fbLoginFailed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setProgressBarIndeterminate(true);
		Button fbLogin = getButton(R.id.btnFacebookLogin);
		fbLogin.setOnClickListener(this);
		Button createNewAccount = getButton(R.id.btnCreateAccount);
		createNewAccount.setOnClickListener(this);
		Button login = getButton(R.id.btnLogin);
		login.setOnClickListener(this);
		
		facebook = new HSFacebook(listener) {
			@Override
			public void onSessionOpened() {									
				if(fbLoginFailed) {
					//attempt to get User Info
					facebook.getUserInfo(LoginActivity.this);
				}
			}	
			@Override
			public void onSessionClosed() {
				
			}
			@Override
			public void onLogin() {
				// final so the failure callback below can still reach the Graph user when it
				// builds the sign-up data.
				final GraphUser user = getCurrentUser();
				Log.d("test", "user logged in : " + user.getId());
				Log.d("test", user.toString());
				LoginTask t = new LoginTask(LoginActivity.this, "Login By Facebook", "Please wait...", false) {

					@Override
					public void onLogin(UserModel result) {
						rememberMe();
						showDashboard();
						finish();
					}

					@Override
					public void onFacebookLoginFailed() {
						// The activity start is posted with runOnUiThread so it happens on the
						// main thread, whichever thread LoginTask reports the failure from.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								signUpByFacebook(user);								
							}
						});
					}					
				};
				// The Facebook id is the only argument here, unlike the username and password pair
				// passed in onClick.
				t.execute(user.getId());				
			}
		};		
		facebook.onCreate(this, savedInstanceState);
		
		if(!NetworkUtil.isOnline(this)) {
			InfoDialog d = new InfoDialog(this, "Network Unavailable", "Please check the network connectivity", "OK");
			d.show();
		}
		
	}
	
	private void signUpByFacebook(GraphUser graphUser) {
		UserModel user = new UserModel();
		user.first_name = graphUser.getFirstName();
		user.last_name = graphUser.getLastName();
		user.username = graphUser.getUsername();
		// The Facebook username is copied into the email field too, so the account form starts
		// with it as the email.
		user.email = user.username;
		user.fbid = graphUser.getId();
		Intent i = new Intent(this, CreateAccount1Activity.class);
		i.putExtra("user", user);
		startActivity(i);
	}
	
	private boolean validated() {
		boolean valid = false;
		EditText username = getEditText(R.id.edit_username);
		EditText password = getEditText(R.id.edit_password);
		
		// Checks only that the fields are not empty, not the email format; the first empty field
		// found shows its own dialog and the result stays false.
		if(InputValidator.isEmpty(username)) {
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter valid email address", "OK");
			d.show();
		} else if(InputValidator.isEmpty(password)) {
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter valid password", "OK");
			d.show();
		} else {
			valid = true;
		}
		return valid;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent i = getIntent();
		// Defaults to true, so only an explicit remember=false extra forces the fields to be
		// cleared.
		boolean remember = i.getBooleanExtra("remember", true);
		checkIfUserRemembered(remember);
	}
	
	private void checkIfUserRemembered(boolean remember) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean remembered = prefs.getBoolean("login_remember_me", false);
		CheckBox chkRemember = getCheckBox(R.id.chk_remember_me);
		chkRemember.setChecked(remembered);
		EditText username = getEditText(R.id.edit_username);
		EditText password = getEditText(R.id.edit_password);
		// Both the saved flag and the intent must agree. Example: the flag is saved as true but
		// the intent passes false. The else branch then unchecks the box, and rememberMe removes
		// the stored username and password and writes the flag as false.
		if(remembered && remember){
			username.setText(prefs.getString("login_username", ""));
			password.setText(prefs.getString("login_password", ""));
		} else {
			username.setText("");
			password.setText("");
			chkRemember.setChecked(false);
			rememberMe();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnLogin) {
			
			if(!validated()) return;
			
			EditText username = (EditText)findViewById(R.id.edit_username);
			EditText password = (EditText)findViewById(R.id.edit_password);
			
			LoginTask t = new LoginTask(LoginActivity.this, "Login", "please wait...", false) {
				@Override
				public void onLogin(UserModel result) {
					rememberMe();
					showDashboard();
					finish();
				}

				@Override
				public void onFacebookLoginFailed() {
					
				}					
			};
			t.execute(username.getText().toString(), password.getText().toString());
		} else if(v.getId() == R.id.btnFacebookLogin) {
			if(facebook != null) {
				fbLoginFailed = !facebook.getUserInfo(this);
			}			
		}
		// The base handler runs for every click, including the two buttons handled above.
		super.onClick(v);
	}

	private void rememberMe() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		CheckBox remember = getCheckBox(R.id.chk_remember_me);
		// Writes the current field text only when the box is checked; otherwise any earlier saved
		// values are removed. The flag always mirrors the box.
		if(remember.isChecked()) {
			EditText username = getEditText(R.id.edit_username);
			EditText password = getEditText(R.id.edit_password);
			edit.putString("login_username", username.getText().toString());
			edit.putString("login_password", password.getText().toString());
		} else {
			edit.remove("login_username");
			edit.remove("login_password");
		}
		edit.putBoolean("login_remember_me", remember.isChecked());
		// commit writes synchronously, so the values are stored before the dashboard opens and
		// this activity finishes.
		edit.commit();
	}
	
	@Override
	protected void trackNearbySites() {
		//no need to track sites here
	}
}
