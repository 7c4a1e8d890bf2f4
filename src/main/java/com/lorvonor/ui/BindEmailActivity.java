/*
 * Collects an email address and a password typed twice, checks them in order, and binds the email
 * to the signed-in user. Each ClearableInput wraps one EditText with its clear and alert icons.
 * When a check fails, a toast shows the reason VerifyUtil gives and that field flashes its error.
 * A checkbox switches both password fields between visible and masked text together. onBindSuccess
 * records email as the login type, updates the session with the bound address and closes the
 * screen; back and the close icon also go through close.
 */
package com.lorvonor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import app.TivicloudController;

import com.lorvonor.network.BindEmailRequest;
import com.lorvonor.utils.TR;
import com.lorvonor.utils.VerifyUtil;

import ui.widget.CheckBoxHelper;
import ui.widget.ClearableInput;

public class BindEmailActivity extends Activity {

	/**
	 * Built in onCreate and read by the bind button and the visibility toggle, so these are null
	 * until onCreate has run.
	 */
	private ClearableInput emailField;
	private ClearableInput passwordField;
	private ClearableInput confirmPasswordField;

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(TR.layout.gg_bind_email);
		findViewById(TR.id.gg_iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});

		emailField = new ClearableInput((EditText) findViewById(TR.id.gg_et_bindemail), (ImageView) findViewById(TR.id.gg_iv_bindemail_clear), (ImageView) findViewById(TR.id.gg_iv_bindemail_alert));
		passwordField = new ClearableInput((EditText) findViewById(TR.id.gg_et_password), (ImageView) findViewById(TR.id.gg_iv_password_clear), (ImageView) findViewById(TR.id.gg_iv_password_alert));
		confirmPasswordField = new ClearableInput((EditText) findViewById(TR.id.gg_et_confirm_password), (ImageView) findViewById(TR.id.gg_iv_confirm_password_clear), (ImageView) findViewById(TR.id.gg_iv_confirm_password_alert));
		new CheckBoxHelper(findViewById(TR.id.gg_checkbox_password_visible), (ImageView) findViewById(TR.id.gg_iv_password_visible)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					// Both fields always switch together, so the confirmation shows the same way
					// as the password.
					passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});

		findViewById(TR.id.gg_btn_bindemail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The trimmed values are both checked and sent, so spaces at either end of a
				// password are dropped before the match check.
				String email = emailField.getText().trim();
				String password = passwordField.getText().trim();
				String confirmPassword = confirmPasswordField.getText().trim();
				// Checks run email, then password, then match; the first failure shows its toast,
				// flashes that field and stops, so one tap shows at most one error.
				if (!checkEmail(email)) {
					emailField.flashError();
					return;
				}
				if (!checkPassword(password)) {
					passwordField.flashError();
					return;
				}
				if (!checkPasswordMatch(password, confirmPassword)) {
					confirmPasswordField.flashError();
					return;
				}
				// With no active user the tap does nothing and shows no message.
				if (TivicloudController.getInstance().getUserSession().getActiveUser() != null) {
					String uid = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();
					String token = TivicloudController.getInstance().getUserSession().getActiveUser().getToken();
					// The session's user id and token go with the email and password; the
					// overrides below decide what happens with the reply.
					new BindEmailRequest(uid, token, email, password) {

						@Override
						protected void onBindFailed(int code, String msg) {
							showError(msg);
						}

						@Override
						protected void onBindSuccess(String boundEmail) {
							// The login type is set before the session learns the bound address,
							// and close then finishes on the main thread.
							TivicloudController.getInstance().setLoginType("email");
							TivicloudController.getInstance().getUserSession().onEmailBound(boundEmail);
							close();
						}
					}.cancel();
				}
			}
		});
	}

	private void close() {
		// The bind reply comes on the network thread, so the finish runs on the main thread.
		TivicloudController.getInstance().runOnMainThread(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Each check returns true when VerifyUtil gives null, and otherwise toasts the message and
	 * returns false; being protected, subclasses can override them.
	 */
	protected boolean checkEmail(String email) {
		String error = VerifyUtil.verifyEmail(email);
		if (error != null) {
			showError(error);
			return false;
		}
		return true;
	}

	protected boolean checkPassword(String password) {
		String error = VerifyUtil.verifyPassword(password);
		if (error != null) {
			showError(error);
			return false;
		}
		return true;
	}

	protected boolean checkPasswordMatch(String password, String confirmPassword) {
		String error = VerifyUtil.verifyConfirmPassword(password, confirmPassword);
		if (error != null) {
			showError(error);
			return false;
		}
		return true;
	}

	protected void showError(String msg) {
		TivicloudController.getInstance().showToast(msg);
	}
}
