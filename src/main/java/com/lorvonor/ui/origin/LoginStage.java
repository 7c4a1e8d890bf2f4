/*
 * Builds the login screen as a LoginVerifyFragment: onCreateView wires click handlers for email
 * login, Google and Facebook sign-in, the privacy and service protocol pages, the bind and
 * forgot-password stages and a password visibility toggle. A past-login dropdown is built from the
 * UserSession's stored guest account and stored usernames. historyItems, historyAdapter and
 * popupWindow are shared between the dropdown container, the popup and the adapter's row handlers,
 * and are rebuilt or dropped as rows are deleted. Network success callbacks switch to the main
 * thread, hand the result to TivicloudController and then call finishLogin(false). onCreateView
 * must run before onVerifyStart, which uses the fields and rootView that onCreateView sets.
 */
package com.lorvonor.ui.origin;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.TivicloudController;
import app.UserSession;
import app.security.PrefsUtil;
import ui.widget.ClearableInput;

import com.facebook.login.LoginManager;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.engine.manager.impl.UserManagerImpl;
import com.lorvonor.entity.User;
import com.lorvonor.event.handler.UserLoginHandler;
import com.lorvonor.network.EmailLoginRequest;
import com.lorvonor.network.GuestLoginRequest;
import com.lorvonor.ui.ProtocolActivity;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Login stage with email login, Google and Facebook sign-in, and a dropdown of past logins. The
 * dropdown lists the stored guest account and stored usernames. Only a successful login, back or
 * close ends the stage, always through finishLogin.
 */
public class LoginStage extends LoginVerifyFragment {
    private View rootView;
    /**
     * True shows the password as plain text; flipped by the eye icon and set back to false by
     * onVerifyStart.
     */
    private boolean passwordVisible = false;
    private ClearableInput usernameField;
    private ClearableInput passwordField;
    /**
     * Created on the first dropdown open and reused after that; set to null in onDestroy and when
     * the last row is deleted, so the next open builds a fresh popup.
     */
    private PopupWindow popupWindow;
    /**
     * Lives and dies with popupWindow; its list is swapped through setItems rather than replaced
     * by a new adapter.
     */
    private HistoryAdapter historyAdapter;
    /**
     * Latest snapshot from buildHistoryItems; its first element decides whether the username field
     * is prefilled.
     */
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private ImageView historyButton;
    private FrameLayout historyContainer;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Optional views below are null-checked so a layout may leave them out; gg_btn_login and
        // gg_btn_forget_password are used without a check and must exist in the layout.
        rootView = inflater.inflate(TR.layout.gg_login_stage, null);
        // 返回
        View returnView = rootView.findViewById(TR.id.gg_iv_return);
        if(returnView != null){
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back and close lead to the same call, since onVerifyEnd is
                    // finishLogin(true).
                    onVerifyEnd();
                }
            });
        }
        // 关闭
        View closeView = rootView.findViewById(TR.id.gg_iv_close);
        if(closeView != null){
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishLogin(true);
                }
            });
        }
        // 登录
        rootView.findViewById(TR.id.gg_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login type is set before the fields are checked, so it reads "email" even
                // when validation fails and no request is built.
                TivicloudController.getInstance().setLoginType("email");
                loginWithEmail();
            }
        });
        // 用户名字段
        usernameField = new ClearableInput(
                (EditText) rootView.findViewById(TR.id.gg_et_username),
                (ImageView) rootView.findViewById(TR.id.gg_iv_username_clear),
                (ImageView) rootView.findViewById(TR.id.gg_iv_username_alert)
        );
        // 密码字段
        passwordField = new ClearableInput(
                (EditText) rootView.findViewById(TR.id.gg_et_password),
                (ImageView) rootView.findViewById(TR.id.gg_iv_password_clear),
                (ImageView) rootView.findViewById(TR.id.gg_iv_password_alert)
        );
        // 密码可见
        final ImageView passwordVisibleView = (ImageView) rootView.findViewById(TR.id.gg_iv_password_visible);
        if (passwordVisibleView != null) {
            passwordVisibleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag first and then applies it, so the first tap shows the text
                    // and swaps to the ic_visibility icon.
                    passwordVisible = !passwordVisible;
                    // Looks the EditText up again instead of going through passwordField; if it is
                    // missing, only the flag changes.
                    EditText passwordEidt = (EditText) rootView.findViewById(TR.id.gg_et_password);
                    if (passwordEidt != null) {
                        if (passwordVisible) {
                            // HideReturnsTransformationMethod shows the characters as typed, while
                            // PasswordTransformationMethod masks them.
                            passwordEidt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            passwordVisibleView.setImageResource(TR.drawable.ic_visibility);
                        } else {
                            passwordEidt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            passwordVisibleView.setImageResource(TR.drawable.ic_visibility_off);
                        }
                        // Swapping the transformation method can move the cursor, so it is put
                        // back after the last character.
                        passwordEidt.setSelection(passwordEidt.getText().length());
                    }
                }
            });
        }
        // 绑定账号
        View bindView = rootView.findViewById(TR.id.gg_btn_bind);
        if (bindView != null) {
            bindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OriginalLoginActivity) getActivity()).showBindStage();
                }
            });
        }

        // 忘记密码
        rootView.findViewById(TR.id.gg_btn_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OriginalLoginActivity) getActivity()).showForgetPasswordStage();
            }
        });

        // 隐私协议
        View privacyProtocolButton = rootView.findViewById(TR.id.gg_btn_privacy_protocol);
        if (privacyProtocolButton != null) {
            privacyProtocolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or null URL shows a toast with the protocol label instead of
                    // opening ProtocolActivity.
                    String url = TivicloudPlatform.getUserPrivacyUrl();
                    if (url == null || url.isEmpty()) {
                        Toast.makeText(getActivity(), getString(TR.string.gg_privacy_protocol), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getActivity(), ProtocolActivity.class);
                    intent.putExtra("url", url);
                    getActivity().startActivity(intent);
                }
            });
        }

        // 服务协议
        View serviceProtocolButton = rootView.findViewById(TR.id.gg_btn_service_protocol);
        if (serviceProtocolButton != null) {
            serviceProtocolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = TivicloudPlatform.getUserAgreementUrl();
                    if (url == null || url.isEmpty()) {
                        Toast.makeText(getActivity(), getString(TR.string.gg_service_protocol), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getActivity(), ProtocolActivity.class);
                    intent.putExtra("url", url);
                    getActivity().startActivity(intent);
                }
            });
        }

        // Google登录
        View googleLoginView = rootView.findViewById(TR.id.gg_btn_google_login);
        if (googleLoginView != null) {
            googleLoginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A new handler is registered on every tap before sign-in starts; it only
                        // acts on success, so failure or cancel leaves this stage open.
                        TivicloudController.getInstance().setLoginType("google");
                        TivicloudController.getInstance().getEventManager().registerEventHandler(new UserLoginHandler(){

                            @Override
                            protected void onLoginSuccess(User user) {
                                finishLogin(false);
                            }

                            @Override
                            protected void onLoginFailed() {

                            }

                            @Override
                            protected void onTPLoginFailed(String reasons) {

                            }

                            @Override
                            protected void onUserCancel() {

                            }
                        });
                        ((UserManagerImpl) TivicloudPlatform.getInstance().getUserManager()).getGoogleSignInHelper().signIn(getActivity());
                    }catch (Exception e){
                        // Any exception, including from the cast of the user manager or from
                        // signIn, is only logged and the stage stays open.
                        Debug.w("LoginStage","google login");
                        Debug.w(e);
                    }
                }
            });
        }

        // Facebook登录
        ImageView facebookLoginView = (ImageView) rootView.findViewById(TR.id.gg_iv_facebook_login);
        if (facebookLoginView != null) {
            facebookLoginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickView) {
                    TivicloudController.getInstance().setLoginType("facebook");

                    TivicloudController.getInstance().getEventManager().registerEventHandler(new UserLoginHandler(){
                        @Override
                        protected void onLoginSuccess(User user) {
                            finishLogin(false);
                        }

                        @Override
                        protected void onLoginFailed() {

                        }

                        @Override
                        protected void onTPLoginFailed(String reasons) {

                        }

                        @Override
                        protected void onUserCancel() {

                        }
                    });

                    // The Facebook result callback is registered on the shared LoginManager before
                    // logInWithReadPermissions, so the login result reaches the sign-in helper.
                    LoginManager loginManager = LoginManager.getInstance();
                    UserManagerImpl userManager = (UserManagerImpl) TivicloudPlatform.getInstance().getUserManager();
                    userManager.getFacebookSignInHelper().registerLoginCallback(loginManager);

                    // Asks only for the "public_profile" read permission.
                    loginManager.logInWithReadPermissions(LoginStage.this.getActivity(), Arrays.asList("public_profile"));

                }
            });
        }
        // history
        historyButton = (ImageView) rootView.findViewById(TR.id.gg_iv_username_history);
        // Built once here so refreshHistoryView can decide whether to show the dropdown and which
        // username to prefill.
        this.historyItems = buildHistoryItems();

        historyContainer = (FrameLayout) rootView.findViewById(TR.id.gg_fl_username_history);
        refreshHistoryView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Debug.i("LoginStage", "onDestroy");
        // Drops the popup and adapter so a re-created view builds them again against its own
        // rootView.
        this.historyAdapter = null;
        this.popupWindow = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Debug.i("LoginStage", "onDetach");
        super.onDetach();
    }

    /**
     * Shows or hides the dropdown container from historyItems and prefills the username field from
     * its first entry.
     */
    private void refreshHistoryView() {
        if(historyContainer!= null){
            if(this.historyItems==null || this.historyItems.size()<=0){
                historyContainer.setVisibility(View.GONE);
            } else {
                historyContainer.setVisibility(View.VISIBLE);
                historyContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Rebuilt on every open so deletions or new logins since the last open are
                        // shown.
                        historyItems = buildHistoryItems();
                        historyButton.setBackgroundResource(TR.drawable.gg_btn_username_history_expand);
                        showHistoryPopup(historyItems);
                    }
                });
                // Only a username entry is prefilled. With a stored guest account and names
                // ["a@x"], the list is [account, a@x] and nothing is prefilled; with no guest
                // account and ["a@x", "b@y"], "a@x" is put in the field.
                HistoryItem latest = historyItems.get(0);
                if (latest.type == HistoryItem.TYPE_USERNAME && latest.username != null) {
                    Debug.d("LoginStage", latest.username + " ");
                    usernameField.setText(latest.username);
                }
            }
        }
    }

    /**
     * Order: guest account (if any), then stored usernames in the order returned, then, when no
     * guest account is stored, the plain guest login row, so a first guest login is possible.
     * A null username list is skipped; the list is never empty.
     */
    private ArrayList<HistoryItem> buildHistoryItems() {
        ArrayList<HistoryItem> items = new ArrayList<>();
        UserSession session = TivicloudController.getInstance().getUserSession();
        UserSession.GuestAccount guestAccount = session.getGuestAccount();
        if (guestAccount != null) {
            items.add(HistoryItem.ofAccount(guestAccount));
        }
        ArrayList<String> usernames = session.getHistoryUserNames();
        if (usernames != null) {
            for (String username : usernames) {
                items.add(HistoryItem.ofUsername(username));
            }
        }
        if (guestAccount == null) {
            items.add(HistoryItem.ofAccount(null));
        }
        return items;

    }

    private void showHistoryPopup(ArrayList<HistoryItem> data) {
        // The first open inflates the popup and adapter; later opens only swap the adapter's list.
        if (this.popupWindow == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View contentView = inflater.inflate(TR.layout.gg_username_history_popwindow, null);
            this.historyAdapter = new HistoryAdapter(data);
            ListView listView = (ListView) contentView.findViewById(TR.id.gg_lv_usernames);
            listView.setAdapter(this.historyAdapter);

            // The popup takes the username box's current width, so it must open after that box has
            // been laid out, or the width is 0.
            int width = rootView.findViewById(TR.id.gg_box_username).getWidth();

            // Focusable and outside-touchable, so a tap outside closes it and triggers the dismiss
            // listener that resets the arrow icon.
            this.popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            this.popupWindow.setOutsideTouchable(true);
            this.popupWindow.setBackgroundDrawable(null);
            this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // 恢复箭头
                    rootView.findViewById(TR.id.gg_iv_username_history)
                            .setBackgroundResource(TR.drawable.gg_btn_username_history_close);
                }
            });
        } else {
            // Reusing the popup means the adapter must be told its list changed, or it keeps
            // drawing the old rows.
            this.historyAdapter.setItems(data);
            this.historyAdapter.notifyDataSetChanged();
        }

        // 显示
        this.popupWindow.showAsDropDown(rootView.findViewById(TR.id.gg_box_username));
    }

    /**
     * Safe to call before any popup exists; a real dismiss runs the listener that restores the
     * closed-arrow icon.
     */
    private void dismissPopup() {
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
    }

    @Override
    protected void onVerifyStart() {
        // 默认输入框为空
        usernameField.setText("");
        // Clears both fields and puts the mask flag and its icon back to the hidden state each
        // time the stage starts.
        passwordField.setText("");
        passwordVisible = false;
        ImageView passwordVisibleView = (ImageView) rootView.findViewById(TR.id.gg_iv_password_visible);
        if (passwordVisibleView != null) {
            passwordVisibleView.setImageResource(TR.drawable.ic_visibility_off);
        }
    }

    @Override
    protected void onVerifyEnd() {
        finishLogin(true);
    }

    /**
     * Builds a guest login request; on success the result is passed to
     * TivicloudController.onGuestLoginSuccess with login type "guest", and on failure the message
     * goes to reportError.
     */
    private void loginAsGuest() {
        new GuestLoginRequest() {
            @Override
            protected void onSuccess(final String userId, final String loginToken, final String displayName, final Map extraData, boolean isNewUser) {
                // The reply comes on the network thread; the login and the close run on the main thread.
                TivicloudController.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        TivicloudController.getInstance().setLoginType("guest");
                        // Login type is set before the controller is told of the guest login, both
                        // on the main thread and before the stage is closed.
                        TivicloudController.getInstance().onGuestLoginSuccess(userId,loginToken,displayName,extraData );
                        finishLogin(false);
                    }
                });
            }

            @Override
            protected void onFailure(int code, String message) {
                reportError(message);
            }
        }.cancel();
    }

    private void loginWithEmail() {
        // Both values are trimmed, so a password with leading or trailing spaces is checked and
        // sent without them.
        final String username = usernameField.getText().trim();
        final String password = passwordField.getText().trim();
        // The username is checked first, so when both are invalid only the username field flashes.
        if (!checkUsername(username)) {
            usernameField.flashError();
            return;
        }
        if (!checkPassword(password)) {
            passwordField.flashError();
            return;
        }
        new EmailLoginRequest(username, password) {
            @Override
            protected void onSuccess(final String userName, final String loginName, final String password, final String userId, final String displayName, final String loginToken, final Map extraData) {
                // The reply is handed to the main thread before the controller is updated and the
                // stage is closed.
                TivicloudController.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        TivicloudController.getInstance().onEmailLoginSuccess(userName, loginName, password, userId, displayName, loginToken, extraData);
                        finishLogin(false);
                    }
                });
            }

            @Override
            protected void onFailure(int code, String message) {
                reportError(message);
            }
        }.cancel();
    }

    /**
     * Label for a guest row: the plain guest-login text for a null account, otherwise the account
     * label filled with a name chosen by the rules below.
     */
    private String accountLabel(UserSession.GuestAccount account) {
        if (account == null) {
            return getString(TR.string.gg_guest_login);
        }
        String name;
        // A non-empty display name wins; otherwise an id longer than 4 characters is cut to its
        // last 4, so "123456789" becomes "6789".
        if (account.displayName != null && !account.displayName.isEmpty()) {
            name = account.displayName;
        } else if (account.userId != null && account.userId.length() > 4) {
            name = account.userId.substring(account.userId.length() - 4);
        } else {
            // An id of 4 or fewer characters is shown whole, so "12" stays "12"; a null id gives
            // an empty name.
            name = account.userId != null ? account.userId : "";
        }
        return getString(TR.string.gg_guest_account_label, name);
    }

    /**
     * One dropdown row: a TYPE_USERNAME row carries only username, a TYPE_ACCOUNT row carries only
     * account, which is null for the plain guest-login row.
     */
    private static final class HistoryItem {
        static final int TYPE_USERNAME = 0;
        static final int TYPE_ACCOUNT = 1;

        final int type;
        final String username;
        final UserSession.GuestAccount account;

        private HistoryItem(int type, String username, UserSession.GuestAccount account) {
            this.type = type;
            this.username = username;
            this.account = account;
        }

        static HistoryItem ofUsername(String username) {
            return new HistoryItem(TYPE_USERNAME, username, null);
        }

        static HistoryItem ofAccount(UserSession.GuestAccount account) {
            return new HistoryItem(TYPE_ACCOUNT, null, account);
        }
    }

    /**
     * Draws the dropdown rows and handles their select and delete taps; it keeps the list it is
     * given, not a copy, so historyItems and the adapter's list can be the same object.
     */
    private class HistoryAdapter extends BaseAdapter {
        private ArrayList<HistoryItem> items = new ArrayList<>();

        public HistoryAdapter(ArrayList<HistoryItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when rows are removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Reuses recycled rows through the ViewHolder tag and inflates a new row only when
            // none is given.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(LoginStage.this.getActivity()).inflate(TR.layout.gg_username_history_listview_item, null);
                holder.usernameView = (TextView) view.findViewById(TR.id.gg_tv_username);
                holder.clearView = (ImageView) view.findViewById(TR.id.gg_iv_name_clear);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            // Listeners are bound again on every call, because a recycled row would otherwise keep
            // the item and position of its earlier use.
            final HistoryItem item = this.items.get(position);
            if (item.type == HistoryItem.TYPE_ACCOUNT) {
                holder.usernameView.setText(accountLabel(item.account));
            } else {
                holder.usernameView.setText(item.username);
            }
            // 选定 click
            holder.usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any account row, stored guest or plain guest, closes the popup and starts a
                    // guest login instead of filling the fields.
                    if (item.type == HistoryItem.TYPE_ACCOUNT) {
                        dismissPopup();
                        loginAsGuest();
                        return;
                    }
                    usernameField.setText(item.username);
                    try {
                        // The saved password is read from PrefsUtil under the username as key; if
                        // the read throws, the password field is cleared.
                        String password = PrefsUtil.getString(getContext(), item.username);
                        passwordField.setText(password);
                    } catch (Exception e) {
                        passwordField.setText("");
                    }
                    dismissPopup();
                }
            });

            // 删除 clear
            holder.clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting an account row clears the stored guest data, even on the plain
                    // guest-login row.
                    if (item.type == HistoryItem.TYPE_ACCOUNT) {
                        TivicloudController.getInstance().getUserSession().clearGuestPrefs();
                    } else {
                        TivicloudController.getInstance().getUserSession().removeHistoryUserName(item.username);
                        try {
                            PrefsUtil.removeString(getContext(), item.username);
                        } catch (Exception exp) {
                            Debug.e("account not exist " + exp.getMessage());
                        }
                    }
                    // Removes the row from the current list, then builds the list again from the
                    // session so a removed guest account brings back the plain guest row:
                    // [account, a@x] becomes [a@x, guest login].
                    HistoryAdapter.this.items.remove(position);
                    historyItems = buildHistoryItems();
                    // 刷新列表
                    historyAdapter.setItems(historyItems);
                    historyAdapter.notifyDataSetChanged();
                    // 已删除完
                    if (HistoryAdapter.this.items.isEmpty()) {
                        // 关闭popup
                        dismissPopup();
                        // 清空缓存对象
                        popupWindow = null;
                        // With both references cleared, the next open inflates a new popup;
                        // refreshHistoryView then updates the container from the rebuilt list.
                        historyAdapter=null;
                        refreshHistoryView();
                    }
                }
            });

            return view;
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged for the change to
         * show.
         */
        public void setItems(ArrayList<HistoryItem> items) {
            this.items = items;
        }

        class ViewHolder {
            TextView usernameView;
            ImageView clearView;
        }
    }
}
