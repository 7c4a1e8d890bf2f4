/*
 * Wraps an EditText with a clear button and an error icon. The clear button shows only while the
 * field has focus and text, and losing focus validates the content according to the view's tag. A
 * failed check shows a toast with VerifyUtil's message and flashes the error icon for three
 * seconds. The registration password is kept in a static field that every instance shares.
 */
package ui.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.TivicloudController;
import com.lorvonor.utils.VerifyUtil;

public class ClearableInput {
	protected EditText input;
	protected ImageView clearButton;
	protected ImageView errorIcon;

	/**
	 * Set whenever a field tagged registpassword loses focus, even when the value fails
	 * validation.
	 */
	static String lastPassword;
	
	public ClearableInput(EditText input, ImageView clearButton, ImageView errorIcon) {
		this.input = input;
		this.clearButton = clearButton;
		this.errorIcon = errorIcon;

		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the clear button's setText(""), which hides the
				// button because the length drops to 0.
				ClearableInput.this.clearButton.setVisibility(s.length() > 0 && ClearableInput.this.input.hasFocus() ? View.VISIBLE : View.GONE);
			}
		});

		this.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && ClearableInput.this.input.getText().length() > 0) {
					ClearableInput.this.clearButton.setVisibility(View.VISIBLE);
				} else {
					ClearableInput.this.clearButton.setVisibility(View.GONE);
				}


				String tag = (String) ClearableInput.this.input.getTag();
				String content = ClearableInput.this.input.getText().toString();

				// Validation runs only on focus loss and only for tagged fields; an unknown tag is
				// ignored.
				if (!ClearableInput.this.input.hasFocus() && tag != null) {
					if (tag.equals("registName")) {
						if (!checkName(content)){
							flashError();
						}
					} else if (tag.equals("registpassword")) {
						lastPassword = content;
						if (!checkPassword(content)) {
							flashError();
						}
					} else if (tag.equals("registeremail")) {
						if(content != null && !checkEmail(content)) {
							flashError();
						}
					} else if (tag.equals("bindemail")) {
						if (!checkEmail(content)) {
							flashError();
						}
					} else if (tag.equals("mobile")) {
						if(!checkMobile(content)) {
							flashError();
						}
					} else if (tag.equals("code")) {
						if (!checkCode(content)) {
							flashError();
						}
					} else if (tag.equals("answer")) {
						// The answer tag has no VerifyUtil check; only an empty string fails, and
						// it shows a fixed toast message.
						if (content == null || "".equals(content)) {
							flashError();
							showMessage("安全问题答案不能为空");
						}
					}
				}

			}
		});

		this.clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting defers the clear until the view's message queue runs it, after the click
				// handling returns.
				ClearableInput.this.input.post(new Runnable() {
					@Override
					public void run() {
						ClearableInput.this.input.setText("");
					}
				});
			}
		});
	}

	/**
	 * Hides the clear button while the error icon is up. After 3000 ms the icon hides and the
	 * clear button comes back under the same focus-and-text rule.
	 */
	public void flashError() {
		clearButton.setVisibility(View.GONE);

		errorIcon.setVisibility(View.VISIBLE);
		errorIcon.postDelayed(new Runnable() {

			@Override
			public void run() {
				errorIcon.setVisibility(View.GONE);

				if (input.hasFocus() && input.getText().length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		}, 3000);
	}

	public String getText() {
		return input.getText().toString();
	}

	/**
	 * VerifyUtil validators return null for valid input and an error message otherwise; each check
	 * shows that message as a toast and returns false.
	 */
	protected boolean checkCode(String content) {
		String codeMessage = VerifyUtil.validateCode(content);
		if (codeMessage != null) {
			showMessage(codeMessage);
			return false;
		}
		return true;
	}

	protected boolean checkEmail(String content) {
		String emailMessage = VerifyUtil.validateEmail(content);
		if (emailMessage != null) {
			showMessage(emailMessage);
			return false;
		}
		return true;
	}

	protected boolean checkMobile(String content) {
		String message = VerifyUtil.validateMobile(content);
		if(message != null){
			showMessage(message);
			return false;
		}
		return true;
	}

	protected boolean checkPassword(String content) {
		String pwdMessage = VerifyUtil.validatePassword(content);
		if(pwdMessage != null){
			showMessage(pwdMessage);
			return false;
		}
		return true;
	}

	protected boolean checkName(String content) {
		String nameMessage = VerifyUtil.validateName(content);
		if(nameMessage != null){
			showMessage(nameMessage);
			return false;
		}
		return true;
	}

	/**
	 * All messages go through the toast of the TivicloudController singleton.
	 */
	protected void showMessage(String message) {
		TivicloudController.getInstance().showToast(message);
	}

	public void setText(String text){
		input.setText(text);
	}

	public void hidePassword() {
		input.post(new Runnable() {
			@Override
			public void run() {
				// PasswordTransformationMethod masks the characters, while showPassword's
				// HideReturnsTransformationMethod shows them as typed.
				input.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});

	}

	public void showPassword() {
		input.post(new Runnable() {
			@Override
			public void run() {
				input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}
		});
	}

	public void setInputType(int inputType) {
		input.setInputType(inputType);
	}
}
