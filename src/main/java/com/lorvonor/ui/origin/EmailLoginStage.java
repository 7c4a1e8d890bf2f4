/*
 * Signs a user in with an email and a one-time code sent to that email. onCreateView wires the
 * return, close, send-code and login buttons. It fills the email field from the "email" argument,
 * or otherwise from the newest saved history entry. Sending a code builds a TypedGuestLoginRequest
 * whose success callback starts a 60-second countdown on the resend button. Logging in validates
 * both fields and builds a V1EmailCodeLoginRequest whose success callback records the login with
 * TivicloudController and saves the email to history. The timer, popup and adapter fields are
 * shared across these paths and are torn down by resetResendButton, dismissPopupWindow and
 * onDestroy.
 */
package com.lorvonor.ui.origin;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.TivicloudController;
import app.security.PrefsUtil;
import com.lorvonor.network.TypedGuestLoginRequest;
import com.lorvonor.network.V1EmailCodeLoginRequest;
import ui.widget.ClearableInput;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import java.util.ArrayList;
import java.util.Map;

public class EmailLoginStage extends LoginVerifyFragment
{
    /**
     * Its background switches between the expand and close drawables as the history popup opens
     * and is dismissed.
     */
    private ImageView historyIcon;
    /**
     * Tap target for the history popup; it is hidden when there is no history or when the last
     * entry is removed from the popup.
     */
    private FrameLayout historyLayout;
    private ClearableInput emailInput;
    private View viewContainer;
    private EditText verifyCodeEditText;
    /**
     * Non-null only while a countdown runs; resetResendButton cancels it and sets it back to null.
     */
    private ResendCountDownTimer timer;
    private TextView resendButton;
    /**
     * Created on the first history tap and reused afterwards; onDestroy nulls it so a later
     * showHistory builds a new one.
     */
    private PopupWindow popupWindow;
    private EmailHistoryAdapter adapter;
    /**
     * Resolved once in onAttach, because getString needs an attached context; it is shown as a
     * toast when the code check fails.
     */
    private String verifyCodeTip;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The null check keeps the first resolved text if the fragment is attached again.
        if (verifyCodeTip == null)
        {
            verifyCodeTip = getString(TR.string.gg_verify_code_tip);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        viewContainer = inflater.inflate(TR.layout.gg_email_login_stage, null);

        ImageView returnButton = (ImageView) viewContainer.findViewById(TR.id.gg_iv_return);
        ImageView closeButton = (ImageView) viewContainer.findViewById(TR.id.gg_iv_close);

        returnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Return goes through onVerifyEnd so the popup and countdown are cleared before
                // the activity leaves this stage.
                onVerifyEnd();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Close passes true, while a successful login passes false to the same
                // finishLogin.
                finishLogin(true);
            }
        });

        EditText emailEditText = (EditText) viewContainer.findViewById(TR.id.gg_et_email);
        ImageView clearImageView = (ImageView) viewContainer.findViewById(TR.id.gg_iv_email_clear);
        ImageView alertImageView = (ImageView) viewContainer.findViewById(TR.id.gg_iv_email_alert);
        emailInput = new ClearableInput(emailEditText, clearImageView, alertImageView);
        // An "email" argument fills the field first; setupEmailHistory below overwrites it from
        // history only when no such argument exists.
        if (getArguments() != null)
        {
            String email = getArguments().getString("email");
            if (email != null && !email.isEmpty())
            {
                emailInput.setText(email);
            }
        }

        // Must run after emailInput is built, because it may prefill that input.
        setupEmailHistory();

        verifyCodeEditText = ((EditText) viewContainer.findViewById(TR.id.gg_et_verify_code));
        resendButton = (TextView) viewContainer.findViewById(TR.id.gg_btn_resend_validate_code);
        resendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resendVerifyCode();
            }
        });

        View loginButton = viewContainer.findViewById(TR.id.gg_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                login();
            }
        });

        return viewContainer;
    }

    @Override
    public void onDestroy()
    {
        // The popup is dismissed and the timer cancelled before super.onDestroy, so no popup or
        // tick outlives the fragment.
        dismissPopupWindow();
        resetResendButton();
        adapter = null;
        popupWindow = null;
        super.onDestroy();
    }

    /**
     * Cancels any running countdown and restores the button to its enabled send state; both steps
     * are null-guarded, so this can run before onCreateView or after teardown.
     */
    private void resetResendButton()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if (resendButton != null)
        {
            resendButton.setEnabled(true);
            resendButton.setText(TR.string.gg_send_verify_code);
        }
    }

    private void dismissPopupWindow()
    {
        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
    }

    private void login()
    {
        // Checks run in order and only the first failure is reported: a trimmed email that fails
        // checkEmail flashes the field, and a trimmed code that fails checkCaptcha shows
        // verifyCodeTip as a toast.
        final String email = emailInput.getText().trim();
        String verifyCode = verifyCodeEditText.getText().toString().trim();
        if (!checkEmail(email))
        {
            emailInput.flashError();
            return;
        }
        if (!checkCaptcha(verifyCode))
        {
            TivicloudController.getInstance().showToast(verifyCodeTip);
            return;
        }
        // Both callbacks move their work to the main thread with runOnMainThread before touching
        // the UI or the controller.
        new V1EmailCodeLoginRequest(email, verifyCode)
        {
            @Override
            protected void onLoginFailed(int code, final String error)
            {
                TivicloudController.getInstance().runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reportError(error);
                    }
                });
            }

            @Override
            protected void onLoginSuccess(final String userId, final String displayName,final String loginToken, final Map extraData, boolean isNewRegister)
            {
                TivicloudController.getInstance().runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The login type is set before onLoginSuccess is reported, and the email
                        // saved to history is the trimmed text typed here, not a value from the
                        // response.
                        TivicloudController.getInstance().setLoginType("email");
                        TivicloudController.getInstance().onLoginSuccess(userId, displayName,loginToken, null, null, extraData);
                        TivicloudController.getInstance().saveHistoryUserName(email);
                        finishLogin(false);
                    }
                });
            }
        }.cancel();

    }

    private void resendVerifyCode()
    {
        // A code is requested only after the trimmed email passes checkEmail; an invalid email
        // only flashes the field.
        final String email = emailInput.getText().trim();
        if (!checkEmail(email))
        {
            emailInput.flashError();
            return;
        }

        new TypedGuestLoginRequest(email)
        {
            @Override
            protected void onEmailCodeSuccess(String emailAddress)
            {
                Debug.i("EmailLoginStage", "send verify code success");
                TivicloudController.getInstance().runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The countdown starts only in the success callback, so a failed send
                        // leaves the button enabled for another try.
                        startCountDown();
                    }
                });
            }

            @Override
            protected void onEmailCodeFailed(int code, final String error)
            {
                Debug.w(error);
                TivicloudController.getInstance().runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reportError(error);
                    }
                });
            }
        }.cancel();
    }

    private void setupEmailHistory()
    {
        historyIcon = (ImageView) viewContainer.findViewById(TR.id.gg_iv_email_history);
        historyLayout = (FrameLayout) viewContainer.findViewById(TR.id.gg_fl_email_history);
        // This list is handed to the click listener and then to the adapter, so removals made in
        // the popup act on this same list.
        final ArrayList<String> history = TivicloudController.getInstance().getUserSession().getHistoryUserNames();
        // A null or empty history hides the history tap target entirely.
        if (history != null && history.size() > 0)
        {
            historyLayout.setVisibility(View.VISIBLE);
            historyLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    historyIcon.setBackgroundResource(TR.drawable.gg_btn_username_history_expand);
                    showHistory(history);
                }
            });

            // Prefill with the most recent email unless one was passed in
            if (getArguments() == null || getArguments().getString("email") == null)
            {
                // Index 0 is taken as the most recent entry; a null entry leaves the field as it
                // is.
                String email = history.get(0);
                if (email != null)
                {
                    emailInput.setText(email);
                }
            }
        } else
        {
            historyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any running timer is cancelled first so that two timers never write to the same button.
     */
    private void startCountDown()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        // 60 000 ms in total, with a tick every 1 000 ms; each tick shows the whole seconds left.
        timer = new ResendCountDownTimer(60 * 1000, 1000);
        timer.start();
    }

    @Override
    protected void onVerifyEnd()
    {
        // Clearing the popup and countdown here keeps them from showing or ticking after
        // backFromStage switches stages.
        dismissPopupWindow();
        resetResendButton();
        ((OriginalLoginActivity) getActivity()).backFromStage();
    }

    /**
     * Builds the popup once, sized to the email box, then shows it below that box on every call.
     */
    private void showHistory(ArrayList<String> history)
    {
        if (popupWindow == null)
        {
            final View contentView = getActivity().getLayoutInflater().inflate(TR.layout.gg_username_history_popwindow, null);
            // The adapter is bound to the list passed on this first call; later calls reuse it
            // unchanged.
            adapter = new EmailHistoryAdapter(history);
            ((ListView) contentView.findViewById(TR.id.gg_lv_usernames)).setAdapter(adapter);
            // The width is read at tap time, after layout has run; during onCreateView it would
            // still be 0.
            int width = viewContainer.findViewById(TR.id.gg_box_email).getWidth();
            popupWindow = new PopupWindow(contentView, width, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(null);
            // The icon is reset however the popup closes, including through dismissPopupWindow.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    historyIcon.setBackgroundResource(TR.drawable.gg_btn_username_history_close);
                }
            });

        }

        popupWindow.showAsDropDown(viewContainer.findViewById(TR.id.gg_box_email));
    }

    @Override
    protected void onVerifyStart()
    {
        // Resets the popup, both fields and the countdown so the stage starts empty each time; the
        // null checks allow this before the views exist.
        dismissPopupWindow();

        if (emailInput != null)
        {
            emailInput.setText("");
        }
        if (verifyCodeEditText != null)
        {
            verifyCodeEditText.setText("");
        }

        resetResendButton();

        super.onVerifyStart();

    }


    /**
     * Lists saved emails. Tapping a row fills the email field, and a row's clear button deletes
     * that entry from the session, from PrefsUtil and from this list.
     */
    private class EmailHistoryAdapter extends BaseAdapter
    {
        private final ArrayList<String> items;

        EmailHistoryAdapter(ArrayList<String> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, which avoids repeated findViewById;
            // the listeners below are set again on every bind so they capture the current
            // position.
            if (view == null)
            {
                holder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(TR.layout.gg_username_history_listview_item, null);
                holder.usernameText = ((TextView) view.findViewById(TR.id.gg_tv_username));
                holder.clearButton = ((ImageView) view.findViewById(TR.id.gg_iv_name_clear));
                view.setTag(holder);
            }else
            {
                holder = (ViewHolder) view.getTag();
            }

            holder.usernameText.setText(items.get(position));
            holder.usernameText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    emailInput.setText(items.get(position));
                    dismissPopupWindow();
                }
            });
            holder.clearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Removal order is session history, then the PrefsUtil entry keyed by the
                    // email, then this list. A failure in the prefs step is logged and the list
                    // removal still goes ahead.
                    TivicloudController.getInstance().getUserSession().removeHistoryUserName(items.get(position));
                    try
                    {
                        PrefsUtil.removeString(getContext(), items.get(position));
                    } catch (final Exception e)
                    {
                        Debug.e("account not exist " + e.getMessage());
                    }
                    // For example, removing position 1 of [a, b, c] leaves [a, c];
                    // notifyDataSetChanged then rebinds the rows so their listeners capture the
                    // new positions.
                    items.remove(position);
                    adapter.notifyDataSetChanged();
                    // When the last entry goes, the popup closes and the tap target is hidden,
                    // matching the empty-history case in setupEmailHistory.
                    if (items.isEmpty())
                    {
                        dismissPopupWindow();
                        historyLayout.setVisibility(View.GONE);
                    }
                }
            });

            return view;
        }



        class ViewHolder
        {
            TextView usernameText;
            ImageView clearButton;
        }
    }

    /**
     * Drives the resend button: it is disabled with a seconds label while counting, then
     * re-enabled with the send label when done.
     */
    private class ResendCountDownTimer extends CountDownTimer
    {
        ResendCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            resendButton.setEnabled(true);
            resendButton.setText(TR.string.gg_send_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            resendButton.setEnabled(false);
            // Integer division drops the remainder; for example, 42 500 ms left shows "42 s".
            resendButton.setText(millisUntilFinished / 1000 + " s");
        }
    }

}
