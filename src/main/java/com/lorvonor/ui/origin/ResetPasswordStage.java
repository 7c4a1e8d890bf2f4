/*
 * Handles the reset step after a code has been sent. The email comes from the arguments, a
 * 60-second countdown gates resending, and the confirm button submits the new password.
 * submitNewPassword validates the email, password and code, then builds a ResetPasswordRequest
 * whose success callback calls loginWithNewPassword. That records an email login through
 * TivicloudController and calls finishLogin(false). resendTimer and resendButton are shared by
 * startCountDown, resetResendButton and the timer callbacks, and resetResendButton is the one
 * place that cancels the timer.
 */
package com.lorvonor.ui.origin;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.TivicloudController;
import com.lorvonor.network.EmailLoginRequest;
import com.lorvonor.network.ResetPasswordRequest;
import com.lorvonor.network.TypedLoginRequest;
import ui.widget.ClearableInput;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import java.util.Map;

/**
 * Sets a new password for the email passed in the "email" argument, using a code sent to that
 * email, then logs in with the new password. Without a usable email, it shows a toast, calls
 * backFromResetPasswordStage() and attaches no button actions.
 */
public class ResetPasswordStage extends LoginVerifyFragment
{
    private ClearableInput newPasswordInput;
    private EditText verifyCodeEditText;
    private TextView resendButton;
    /**
     * Non-null while a countdown runs; resetResendButton sets it back to null.
     */
    private ResetCountDownTimer resendTimer;
    private String verifyCodeTip;
    /**
     * Starts as the empty string and stays so when there are no arguments or the key is missing, a
     * value that the check in onCreateView rejects.
     */
    private String email = "";

    private void submitNewPassword()
    {
        final String newPassword = newPasswordInput.getText().trim();
        String verifyCode = verifyCodeEditText.getText().toString().trim();
        // The stored email is checked again here, and a bad one gives the same toast as in
        // onCreateView instead of a field flash.
        if (!checkEmail(email))
        {
            TivicloudController.getInstance().showToast(getString(TR.string.gg_email_not_exist));
            return;
        }
        // Checks run in a fixed order: email, then new password via checkPassword, then code via
        // checkCaptcha.
        if (!checkPassword(newPassword))
        {
            newPasswordInput.flashError();
            return;
        }

        if (!checkCaptcha(verifyCode))
        {
            TivicloudController.getInstance().showToast(verifyCodeTip);
            return;
        }

        // On success, log in right away with the new password
        new ResetPasswordRequest(email, verifyCode, newPassword)
        {
            @Override
            protected void onSuccess()
            {
                // The login reuses the stage's email and the trimmed new password, so the user
                // signs in without retyping them.
                loginWithNewPassword(email, newPassword);
            }

            @Override
            protected void onError(int code, String error)
            {
                Debug.w(error);
                // Reset errors go out as a plain toast on the main thread, not through reportError
                // as the other failures here do.
                TivicloudController.getInstance().runOnMainThread(() -> TivicloudController.getInstance().showToast(error));
            }
        }.cancel();

    }

    private void resendVerifyCode()
    {
        // No validation is needed here, because the resend button gets this listener only after
        // the email passed the checks in onCreateView.
        new TypedLoginRequest(email)
        {
            @Override
            protected void onEmailCodeSuccess(String emailAddress)
            {
                Debug.i("ResetPasswordStage", "resend verify code success");
                // The countdown restarts only after the success callback, and it runs on the main
                // thread.
                TivicloudController.getInstance().runOnMainThread(ResetPasswordStage.this::startCountDown);
            }

            @Override
            protected void onEmailCodeFailed(int code, final String error)
            {
                Debug.w(error);
                TivicloudController.getInstance().runOnMainThread(() -> reportError(error));
            }
        }.cancel();
    }

    private void startCountDown()
    {
        // Clearing any previous timer first keeps a single timer writing to the button.
        resetResendButton();
        // 60 000 ms in 1 000 ms steps, the same timing as the email login stage.
        resendTimer = new ResetCountDownTimer(60 * 1000, 1000);
        resendTimer.start();
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // getString needs an attached context, so the tip is resolved here once and kept across
        // later attaches.
        if (verifyCodeTip == null)
        {
            verifyCodeTip = getString(TR.string.gg_verify_code_tip);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            // The two-argument getString returns "" when the key is missing, so email is never
            // null after this line.
            email = getArguments().getString("email", "");
        }
        View contentView = inflater.inflate(TR.layout.gg_reset_password_stage, null);
        ImageView returnButton = (ImageView) contentView.findViewById(TR.id.gg_iv_return);
        ImageView closeButton = (ImageView) contentView.findViewById(TR.id.gg_iv_close);
        returnButton.setOnClickListener(v -> onVerifyEnd());

        closeButton.setOnClickListener(v -> finishLogin(true));

        resendButton = (TextView) contentView.findViewById(TR.id.gg_btn_resend_validate_code);

        newPasswordInput = new ClearableInput((EditText) contentView.findViewById(TR.id.gg_et_new_password), (ImageView) contentView.findViewById(TR.id.gg_iv_password_clear), (ImageView) contentView.findViewById(TR.id.gg_iv_password_alert));

        verifyCodeEditText = ((EditText) contentView.findViewById(TR.id.gg_et_verify_code));

        // The empty check runs first, so checkEmail never sees an empty string. If the check
        // fails, the resend and confirm buttons get no listeners.
        if (TextUtils.isEmpty(email) || !checkEmail(email))
        {
            TivicloudController.getInstance().showToast(getString(TR.string.gg_email_not_exist));
            if (getActivity() instanceof OriginalLoginActivity)
            {
                ((OriginalLoginActivity) getActivity()).backFromResetPasswordStage();
            }
        } else
        {
            // A code was just sent from the previous stage, so start the countdown immediately
            startCountDown();

            resendButton.setOnClickListener(v -> resendVerifyCode());

            View confirmButton = contentView.findViewById(TR.id.gg_btn_confirm);
            confirmButton.setOnClickListener(v -> submitNewPassword());
        }

        return contentView;
    }

    /**
     * Cancels and drops the timer, then re-enables the button with the resend label; both steps
     * are null-guarded for use before or after the views exist.
     */
    private void resetResendButton()
    {
        if (resendTimer != null)
        {
            resendTimer.cancel();
            resendTimer = null;
        }
        if (resendButton != null)
        {
            resendButton.setEnabled(true);
            resendButton.setText(TR.string.gg_resend_verify_code);
        }
    }

    /**
     * Inside onSuccess, the outer password is shadowed by the callback's own password, and that
     * callback value is what onEmailLoginSuccess receives.
     */
    private void loginWithNewPassword(final String email, String password)
    {
        new EmailLoginRequest(email, password)
        {
            @Override
            protected void onSuccess(final String userName, final String loginName,final String password, final String userId, final String displayName,  final String loginToken,final Map extraData)
            {

                TivicloudController.getInstance().runOnMainThread(() ->
                {
                    TivicloudController.getInstance().setLoginType("email");
                    TivicloudController.getInstance().onEmailLoginSuccess(userName, loginName, password,userId, displayName,loginToken, extraData);
                    finishLogin(false);
                });
            }

            @Override
            protected void onFailure(int code, final String errorMsg)
            {
                Debug.w(errorMsg);
                TivicloudController.getInstance().runOnMainThread(() -> reportError(errorMsg));
            }
        }.cancel();
    }

    @Override
    protected void onVerifyStart()
    {
        // The timer stops before the fields are cleared, and the null checks let this run before
        // onCreateView; email is kept, so a resend still targets the same address.
        resetResendButton();

        if (newPasswordInput != null)
        {
            newPasswordInput.setText("");
        }
        if (verifyCodeEditText != null)
        {
            verifyCodeEditText.setText("");
        }
        super.onVerifyStart();
    }

    @Override
    protected void onVerifyEnd()
    {
        // The countdown is cancelled so its ticks stop before backFromResetPasswordStage() is called.
        resetResendButton();
        ((OriginalLoginActivity) getActivity()).backFromResetPasswordStage();
    }

    /**
     * Both callbacks check resendButton for null before writing to it; for example, 30 999 ms left
     * reads "30 s".
     */
    private class ResetCountDownTimer extends CountDownTimer
    {
        ResetCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            if (resendButton != null)
            {
                resendButton.setEnabled(true);
                resendButton.setText(TR.string.gg_resend_verify_code);
            }
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            if (resendButton != null)
            {
                resendButton.setEnabled(false);
                resendButton.setText(millisUntilFinished / 1000 + " s");
            }
        }
    }

}
