/*
 * Creates an email account with a password and then signs in with it. onCreateView wires return
 * and close, the register button, show and hide toggles for both password fields, and the
 * agreement link. The register button validates the three fields, then builds a RegisterRequest.
 * Its success callback reports the new ids to TivicloudController and builds an EmailLoginRequest
 * with the returned credentials. That login's success callback records an email login and calls
 * finishLogin(false). The passwordVisible and confirmVisible flags hold each field's display state
 * and are reset in onVerifyStart.
 */
package com.lorvonor.ui.origin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.TivicloudController;
import com.lorvonor.network.EmailLoginRequest;
import com.lorvonor.network.RegisterRequest;
import ui.widget.ClearableInput;
import com.lorvonor.utils.TR;

import java.util.Map;

public class RegisterStage extends LoginVerifyFragment
{

    /**
     * The username is checked as an email; the two password inputs are compared with each other by
     * checkMatch.
     */
    private ClearableInput usernameInput, passwordInput, confirmPasswordInput;
    private ImageView returnButton, passwordVisiblilityImageView, confirmPasswordVisiblilityImageView,closeButton;
    /**
     * Each flag records whether its field shows plain text; a tap flips the flag before the field
     * and icon are updated.
     */
    private boolean passwordVisible = false;
    private boolean confirmVisible = false;
    private Button registerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(TR.layout.gg_register_stage, null);

        returnButton = (ImageView) contentView.findViewById(TR.id.gg_iv_return);
        closeButton = (ImageView) contentView.findViewById(TR.id.gg_iv_close);
        returnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onVerifyEnd();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishLogin(true);
            }
        });
        registerButton = (Button) contentView.findViewById(TR.id.gg_btn_register);
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All three values are trimmed, so leading or trailing spaces in a password are
                // dropped before it is checked and registered.
                final String username = usernameInput.getText().trim();
                final String password = passwordInput.getText().trim();
                String confirmPassword = confirmPasswordInput.getText().trim();
                // Checks run in a fixed order: username via checkEmail, password via
                // checkPassword, then checkMatch. Only the first failing field flashes.
                if (!checkEmail(username))
                {
                    usernameInput.flashError();
                    return;
                }

                if (!checkPassword(password))
                {
                    passwordInput.flashError();
                    return;
                }
                if (!checkMatch(password, confirmPassword))
                {
                    confirmPasswordInput.flashError();
                    return;
                }

                // Register first, then log in with the new credentials
                new RegisterRequest(username, password)
                {
                    @Override
                    protected void onSuccess(String username, String password, final String userId, final String loginName)
                    {
                        // Only userId and username are supplied; the two trailing arguments are
                        // passed as null.
                        TivicloudController.getInstance().notifyRegisterWithIds(userId, username, null, null);
                        new EmailLoginRequest(username, password)
                        {
                            @Override
                            protected void onSuccess(final String userName, final String loginName, final String password, final String userId, final String displayName,  final String loginToken,final Map extraData)
                            {
                                TivicloudController.getInstance().runOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The login type is set before onEmailLoginSuccess runs,
                                        // and only then does finishLogin(false) end the flow.
                                        TivicloudController.getInstance().setLoginType("email");
                                        TivicloudController.getInstance().onEmailLoginSuccess(userName, loginName, password,userId, displayName,loginToken, extraData);
                                        finishLogin(false);
                                    }
                                });
                            }

                            @Override
                            protected void onFailure(int code, final String errorMsg)
                            {
                                // A login failure after a successful register goes through the
                                // same reportError path as a register failure.
                                reportError(errorMsg);
                            }
                        }.cancel();
                    }

                    @Override
                    protected void onFailure(int code, final String errorMsg)
                    {
                        reportError(errorMsg);
                    }
                }.cancel();
            }
        });

        // These inputs are built after the register listener is attached, which works because the
        // listener reads them only when clicked.
        usernameInput = new ClearableInput((EditText) contentView.findViewById(TR.id.gg_et_username), (ImageView) contentView.findViewById(TR.id.gg_iv_username_clear), (ImageView) contentView.findViewById(TR.id.gg_iv_username_alert));
        passwordInput = new ClearableInput((EditText) contentView.findViewById(TR.id.gg_et_password), (ImageView) contentView.findViewById(TR.id.gg_iv_password_clear), (ImageView) contentView.findViewById(TR.id.gg_iv_password_alert));
        confirmPasswordInput = new ClearableInput((EditText) contentView.findViewById(TR.id.gg_et_confirm_password), (ImageView) contentView.findViewById(TR.id.gg_iv_confirm_password_clear), (ImageView) contentView.findViewById(TR.id.gg_iv_confirm_password_alert));

        passwordVisiblilityImageView = (ImageView) contentView.findViewById(TR.id.gg_iv_password_visible);
        confirmPasswordVisiblilityImageView = (ImageView) contentView.findViewById(TR.id.gg_iv_confirm_password_visible);

        passwordVisiblilityImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Example: starting hidden (false), the first tap sets true and shows the text
                // with the visible icon; a second tap hides it again.
                passwordVisible = !passwordVisible;
                if (passwordVisible)
                {
                    passwordInput.showPassword();
                    passwordVisiblilityImageView.setImageResource(TR.drawable.ic_visibility);
                } else
                {
                    passwordInput.hidePassword();
                    passwordVisiblilityImageView.setImageResource(TR.drawable.ic_visibility_off);
                }
            }
        });

        confirmPasswordVisiblilityImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmVisible = !confirmVisible;
                if (confirmVisible)
                {
                    confirmPasswordInput.showPassword();
                    confirmPasswordVisiblilityImageView.setImageResource(TR.drawable.ic_visibility);
                } else
                {
                    confirmPasswordInput.hidePassword();
                    confirmPasswordVisiblilityImageView.setImageResource(TR.drawable.ic_visibility_off);
                }
            }
        });

        TextView serviceAgreement = (TextView) contentView.findViewById(TR.id.gg_agree_agreement_tv);
        // Tapping the agreement text calls the activity's backFromStage(), the same call as onVerifyEnd.
        serviceAgreement.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((OriginalLoginActivity) getActivity()).backFromStage();
            }
        });

        return contentView;
    }

    @Override
    protected void onVerifyStart()
    {
        // Clears all three fields and resets both flags to false, so the next toggle tap on either
        // field calls showPassword; the inputs must already exist.
        usernameInput.setText("");
        passwordInput.setText("");
        confirmPasswordInput.setText("");
        passwordVisible = false;
        confirmVisible = false;

        super.onVerifyStart();
    }

    @Override
    protected void onVerifyEnd()
    {
        ((OriginalLoginActivity) getActivity()).backFromStage();
    }
}
