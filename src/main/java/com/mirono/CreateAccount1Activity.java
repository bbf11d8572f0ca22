/*
 * First registration step: collects full name, email and password, checks them, and creates the
 * account through CreateAccountTask. A "user" extra prefills name and email and supplies the fbid
 * sent with the new account. Once the success dialog is dismissed, accountCreated is set and
 * CreateAccount2Activity starts, and onStop then finishes this activity.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.CreateAccountTask;
import com.mirono.util.InputValidator;
import com.hs.view.InfoDialog;

public class CreateAccount1Activity extends BaseActivity {

	/**
	 * Profile passed in as the "user" extra; only its names, email and fbid are read.
	 */
	private UserModel fbuser;
	private boolean accountCreated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account_1);

		Button cancel = getButton(R.id.btnCancel);
		cancel.setOnClickListener(this);
		Button continueRegistration = getButton(R.id.btnContinueRegistration);
		continueRegistration.setOnClickListener(this);

		if (getIntent().hasExtra("user")) {
			this.fbuser = (UserModel) getIntent().getExtras().get("user");
			if (fbuser != null) {
				viewData(fbuser);
			}
		}
	}

	private void viewData(UserModel user) {
		EditText fullname = getEditText(R.id.edit_full_name);
		EditText email = getEditText(R.id.edit_email_address);
		fullname.setText(user.first_name + " " + user.last_name);
		email.setText(user.email);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnContinueRegistration) {
			if (!isValid()) {
				return;
			}
			final CreateAccountTask task = new CreateAccountTask(this,
					"Create Account", "please wait...", true) {
				@Override
				public void onSuccess() {
					InfoDialog d = new InfoDialog(CreateAccount1Activity.this,
							"SUCCESS", "Account created successfully", "OK") {
						@Override
						public void onDismiss() {
							accountCreated = true;
							Intent i = new Intent(
									CreateAccount1Activity.this,
									CreateAccount2Activity.class);
							startActivity(i);
						}
					};
					d.show();
				}
			};
			EditText name = (EditText) findViewById(R.id.edit_full_name);
			EditText email = (EditText) findViewById(R.id.edit_email_address);
			EditText password = (EditText) findViewById(R.id.edit_password);

			UserModel user = new UserModel();

			// isValid has already required exactly two space-separated parts, so "Ann Lee" gives
			// first name "Ann" and last name "Lee".
			if (name.getText().toString().split(" ").length >= 1) {
				user.first_name = name.getText().toString().split(" ")[0];
			}
			if (name.getText().toString().split(" ").length >= 2) {
				user.last_name = name.getText().toString().split(" ")[1];

			}
			user.email = email.getText().toString();
			// The email doubles as the username.
			user.username = user.email;
			user.password = password.getText().toString();
			if (fbuser != null) {
				user.fbid = fbuser.fbid;
			}
			task.execute(user);
		}
		super.onClick(v);
	}

	/**
	 * Checks run in a fixed order and only the first failure's dialog is shown; the result is true
	 * only when every check passes.
	 */
	private boolean isValid() {
		boolean valid = false;

		EditText pass = getEditText(R.id.edit_password);
		EditText confirmpass = getEditText(R.id.edit_confirm_password);

		EditText fullname = getEditText(R.id.edit_full_name);
		EditText email_address = getEditText(R.id.edit_email_address);

		if (InputValidator.isEmpty(fullname)) {
			InfoDialog d = InfoDialog.getInstance(this, "ERROR",
					"Please enter full name", "OK");
			d.show();
		} else if (fullname.getText().toString().split(" ").length != 2) {
			InfoDialog d = InfoDialog.getInstance(this, "ERROR",
					"Please enter full name", "OK");
			d.show();
		} else if (!InputValidator.isValidEmail(email_address)) {
			InfoDialog d = InfoDialog.getInstance(this, "ERROR",
					"Please enter valid email address", "OK");
			d.show();
		} else if (!InputValidator.isValidPassword(pass)) {
			InfoDialog d = InfoDialog.getInstance(this, "ERROR",
					"Please enter valid password", "OK");
			d.show();
		} else {
			// Confirmation is compared only after the password itself passes the validator.
			if (!pass.getText().toString()
					.equals(confirmpass.getText().toString())) {
				InfoDialog d = InfoDialog
						.getInstance(this, "ERROR",
								"Password does not match with Confirm Password, please verify.",
								"OK");
				d.show();
			} else {
				valid = true;
			}
		}
		return valid;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing once the account is created means back from CreateAccount2Activity does not
		// return to this form, while a form sent to the background keeps what was typed.
		if (accountCreated) {
			finish();
		}
	}
}
