/*
 * Collects an email for a password reset and builds a TypedLoginRequest to get a code for it. The
 * send button trims and validates the email before building the request, and the success callback
 * hands off to the activity. When ServerConfig supplies support contact text, a link opens a
 * dialog showing that text; otherwise the link is hidden.
 */
package com.lorvonor.ui.origin;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.TivicloudController;
import com.lorvonor.network.TypedLoginRequest;
import ui.widget.ClearableInput;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.ServerConfig;
import com.lorvonor.utils.TR;

/**
 * Requests a verification code for an email. On success it passes a Bundle holding the email under
 * "email" to the activity's onResetCodeSent().
 */
public class ForgetPasswordStage extends LoginVerifyFragment
{
    /**
     * Wraps the email field together with its clear and alert icons; onVerifyStart empties it.
     */
    private ClearableInput emailInput;
    private ImageView returnButton,closeButton;
    private Button sendButton;
    private TextView customerServiceInfo;

    /**
     * The return button runs this and leaves through the activity's backFromStage(), while close
     * calls finishLogin(true).
     */
    @Override
    protected void onVerifyEnd()
    {
        ((OriginalLoginActivity) getActivity()).backFromStage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(TR.layout.gg_forget_password_stage, null);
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
        emailInput = new ClearableInput((EditText) contentView.findViewById(TR.id.gg_et_email), (ImageView) contentView.findViewById(TR.id.gg_iv_email_clear), (ImageView) contentView.findViewById(TR.id.gg_iv_email_alert));
        sendButton = (Button) contentView.findViewById(TR.id.gg_btn_send_verify_code);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The email is trimmed before validation. If it fails checkEmail, the field
                // flashes and no request is sent.
                final String email = emailInput.getText().trim();
                if (!checkEmail(email))
                {
                    emailInput.flashError();
                    return;
                }

                new TypedLoginRequest(email)
                {
                    @Override
                    protected void onEmailCodeSuccess(String emailAddress)
                    {
                        Debug.i("send verify code success");
                        // The instanceof check skips the hand-off when the fragment is not in an
                        // OriginalLoginActivity, including when it is detached and getActivity()
                        // returns null.
                        if (getActivity() instanceof OriginalLoginActivity)
                        {
                            Bundle bundle = new Bundle();
                            // The next stage receives the trimmed email typed here, not the
                            // callback's emailAddress.
                            bundle.putString("email", email);
                            ((OriginalLoginActivity) getActivity()).onResetCodeSent(bundle);
                        }
                    }

                    @Override
                    protected void onEmailCodeFailed(int code, String error)
                    {
                        Debug.w(error);
                        reportError(error);
                    }
                }.cancel();
            }
        });

        customerServiceInfo = (TextView) contentView.findViewById(TR.id.gg_tv_customer_service);
        // Read once while the view is built; the listener below keeps this captured value.
        final String csInfo = ServerConfig.getCsInfo();
        // Null or empty text hides the link, so the dialog opens only when there is contact text
        // to show.
        if (TextUtils.isEmpty(csInfo))
        {
            customerServiceInfo.setVisibility(View.GONE);
        } else
        {
            // Show the support contact in a dialog; tapping it copies it to the clipboard
            customerServiceInfo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = new TextView(getActivity());
                    // Converts 24 dp to pixels; at a density of 2.0 this is 48 px of padding on
                    // each side.
                    int padding = (int) (getResources().getDisplayMetrics().density * 24.0f);
                    textView.setPadding(padding, padding, padding, padding);
                    textView.setText(csInfo);
                    textView.setTextSize(16);
                    textView.setTextColor(getResources().getColor(TR.color.gg_blue));
                    // setFlags replaces the paint's whole flag set with only the underline flag.
                    textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    textView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip is labelled "email" and holds the same text shown in the
                            // dialog.
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("email", csInfo));
                            TivicloudController.getInstance().showToast(getString(TR.string.gg_copy_success));
                        }
                    });

                    // A new view and dialog are built on every tap; the confirm button only
                    // dismisses the dialog.
                    new AlertDialog.Builder(getActivity()).setTitle(TR.string.gg_customer_service_email)
                            .setView(textView)
                            .setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                }
            });
        }
        return contentView;
    }

    @Override
    protected void onVerifyStart()
    {
        // Assumes onCreateView has already run, since emailInput is used here without a null
        // check.
        emailInput.setText("");
        super.onVerifyStart();
    }
}
