/*
 * Builds a test screen for the SDK and drives it through TivicloudPlatform. onCreate stacks a
 * status line and one button per call inside a scrolling vertical layout, then calls init. Each
 * button builds its request with fixed sample values and passes a handler whose callbacks report
 * through show. show posts its text to the UI thread, so callbacks from any thread can write to
 * the status line. The lifecycle overrides call super first and then pass the same arguments on to
 * the platform.
 */
package com.example.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.entity.ShareInfo;
import com.lorvonor.entity.User;
import com.lorvonor.event.handler.AccountEventHandler;
import com.lorvonor.event.handler.ExitHandler;
import com.lorvonor.event.handler.InvitationHandler;
import com.lorvonor.event.handler.PaymentHandler;
import com.lorvonor.event.handler.ShareHandler;
import com.lorvonor.event.handler.SwitchUserHandler;
import com.lorvonor.event.handler.UserLoginHandler;
import com.lorvonor.event.handler.UserLogoutHandler;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.manager.ShareManager;
import com.lorvonor.manager.UserManager;
import com.lorvonor.ui.BindEmailActivity;
import com.lorvonor.ui.share.ShareActivity;

import java.util.HashMap;
import java.util.List;

/**
 * The host game's part: starts the SDK, forwards its lifecycle and results, and has one button per
 * public call of TivicloudPlatform. The last result is shown in the status line.
 */
public class MainActivity extends Activity {
    /**
     * A relative path, not a full URL, handed to openWebViewWithUrl together with a payment
     * request.
     */
    public static final String WEB_PAY_PATH = "mobile/pay/web?action=requestProducts";

    /**
     * The first child of the buttons layout, so it stays above every button; it holds only the
     * most recent result.
     */
    private TextView status;
    /**
     * add appends buttons to this layout, and button(label) searches it.
     */
    private LinearLayout buttons;

    /**
     * The layout is attached before init so that show has a view to write to when init's callback
     * fires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        buttons.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(buttons);
        setContentView(scroll);

        show("init ...");
        // The callback only reports the code it receives; the buttons are added whether or not
        // init has succeeded.
        TivicloudPlatform.init(this, code -> show("init: " + code));

        // Each outcome of the login handler becomes one status line; a third-party failure also
        // carries the reasons string it was given.
        add("Login", v -> TivicloudPlatform.requestLogin(this, new UserLoginHandler() {
            protected void onLoginSuccess(User user) { show("login: " + user.getUserId() + " " + user.getDisplayName()); }
            protected void onLoginFailed() { show("login: failed"); }
            protected void onTPLoginFailed(String reasons) { show("login: third platform failed " + reasons); }
            protected void onUserCancel() { show("login: cancelled"); }
        }));
        // Logout takes no activity, only a handler.
        add("Logout", v -> TivicloudPlatform.requestLogout(new UserLogoutHandler() {
            protected void onUserNotLogin() { show("logout: not logged in"); }
            protected void onLogoutSuccess(User user) { show("logout: " + user.getUserId()); }
        }));
        // Reached through the user manager instance, not a static call; a null new user shows as
        // "switch: null".
        add("Switch user", v -> TivicloudPlatform.getInstance().getUserManager().requestSwitchUser(this, new SwitchUserHandler() {
            protected void onSwitchSuccess(User oldUser, User newUser) { show("switch: " + (newUser == null ? null : newUser.getUserId())); }
        }));
        // A fresh request and handler are built on each tap; the name "pay" prefixes every line
        // the handler writes.
        add("Pay", v -> TivicloudPlatform.requestPay(this, paymentRequest(), paymentHandler("pay")));
        // No handler is passed here, so this button writes no outcome to the status line.
        add("Web pay", v -> TivicloudPlatform.openWebViewWithUrl(this, WEB_PAY_PATH, paymentRequest()));
        // The target link is built from this app's own package name, for example
        // "...details?id=com.example.game".
        add("Share", v -> {
            ShareManager.ShareRequest request = new ShareManager.ShareRequest();
            request.setTargetLink("https://play.google.com/store/apps/details?id=" + getPackageName());
            request.setMessage("Come and play");
            TivicloudPlatform.requestShare(this, "Facebook", request, shareHandler());
        });
        // This starts ShareActivity directly and passes it no handler, so a share handler is
        // registered with the platform first to report the outcome.
        add("Share preview", v -> {
            TivicloudPlatform.getInstance().registerEventHandler(shareHandler());
            ShareManager.ShareRequest request = new ShareManager.ShareRequest();
            request.setTargetLink("https://play.google.com/store/apps/details?id=" + getPackageName());
            request.setMessage("Come and play");
            request.setAppName(getApplicationInfo().loadLabel(getPackageManager()).toString());
            request.setDescription("Collect gems with your friends");
            request.setCaption("Free to play");
            // The request goes into the static Holder.pending field before startActivity; the
            // intent itself carries only the platform name.
            ShareManager.ShareRequest.Holder.pending = request;
            startActivity(new Intent(this, ShareActivity.class).putExtra("platform_name", "Facebook"));
        });
        add("Invite", v -> TivicloudPlatform.requestInvitation(this, "Join me", "Come and play", new InvitationHandler() {
            protected void onInvitationSuccess(List data) { show("invite: " + data); }
            protected void onInvitationFailed() { show("invite: failed"); }
            protected void onInvitationCancel() { show("invite: cancelled"); }
        }));
        add("Share page", v -> TivicloudPlatform.openShareWebView(this,
                new ShareInfo().setGameUserId("role-1").setGameUserName("Hero").setServerId("s1")));
        add("User centre", v -> TivicloudPlatform.openUserCenter(this));
        // Started directly, with no handler, so nothing is reported back here.
        add("Bind email", v -> startActivity(new Intent(this, BindEmailActivity.class)));
        add("Show toolbar", v -> TivicloudPlatform.getInstance().getToolbarManager().show());
        add("Hide toolbar", v -> TivicloudPlatform.getInstance().getToolbarManager().hide());
        add("Account events", v -> TivicloudPlatform.registerAccountEvent(this, new AccountEventHandler() {
            protected void onAccountLogout() { show("account: logout"); }
            protected void onAccountLogin() { show("account: login"); }
            protected void onAccountChange() { show("account: change"); }
        }));
        // Every field is sent as a string, including the numeric level, VIP level and creation
        // time; the status only confirms that the call was made.
        add("Game user info", v -> {
            UserManager.GameUserInfo info = new UserManager.GameUserInfo();
            info.setServerId("s1");
            info.setServerName("Server 1");
            info.setGameUserId("role-1");
            info.setGameUsername("Hero");
            info.setRoleCreatedAt("1700000000");
            info.setGameUserLevel("10");
            info.setVipLevel("1");
            info.setType("LevelUp");
            TivicloudPlatform.updateGameUserInfo(info);
            show("game user info sent");
        });
        // The event name and its parameter map are sent as given; like the buttons next to it, it
        // reports only that the call returned.
        add("Custom event", v -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("stage", "1");
            TivicloudPlatform.updateCustomEvent("tutorial_done", params);
            show("custom event sent");
        });
        add("Action info", v -> {
            HashMap<String, String> detail = new HashMap<>();
            detail.put("stage", "1");
            TivicloudPlatform.getInstance().sendActionInfo("game", "tutorial_done", detail);
            show("action info sent");
        });
        // Reads all six values at once and joins them into one status line.
        add("Device info", v -> show("app " + TivicloudPlatform.getAppID() + " channel " + TivicloudPlatform.getChannel()
                + " package " + TivicloudPlatform.getPackageID() + " device " + TivicloudPlatform.getDeviceID()
                + " guest " + TivicloudPlatform.isGuestUser() + " privacy " + TivicloudPlatform.getPrivacyUrl()));
        // Only a confirmed exit finishes the activity; a cancel leaves it running.
        add("Exit", v -> TivicloudPlatform.exit(this, new ExitHandler() {
            protected void onExit() { show("exit: confirmed"); finish(); }
            protected void onCancel() { show("exit: cancelled"); }
        }));
    }

    /**
     * Returns a new request on each call. The server, role and level values match the ones sent by
     * the "Game user info" button. The amount 0.99 in USD buys 100 game coins, with a count of 1.
     */
    private PaymentManager.PaymentRequest paymentRequest() {
        PaymentManager.PaymentRequest request = new PaymentManager.PaymentRequest();
        request.setProductId("gem_100");
        request.setProductName("100 gems");
        request.setProductDescription("A bag of 100 gems");
        request.setCurrency("USD");
        request.setAmount(0.99f);
        request.setGameCoinAmount(100);
        request.setCount(1);
        request.setServerId("s1");
        request.setServerName("Server 1");
        request.setGameUserId("role-1");
        request.setGameUsername("Hero");
        request.setGameUserLevel("10");
        return request;
    }

    /**
     * Returns a new handler on each call, which writes one status line per outcome, with the post
     * id on success.
     */
    private ShareHandler shareHandler() {
        return new ShareHandler() {
            protected void onShareSuccess(String postId) { show("share: " + postId); }
            protected void onShareFailed() { show("share: failed"); }
            protected void onPlatformDisabled() { show("share: platform disabled"); }
            protected void onPlatformNotSupport() { show("share: platform not supported"); }
            protected void onUserCancel() { show("share: cancelled"); }
        };
    }

    /**
     * Each line starts with the name, so "pay" gives lines such as "pay: paid " followed by the
     * order id; the token callback names no order.
     */
    private PaymentHandler paymentHandler(final String name) {
        return new PaymentHandler() {
            protected void onPaySuccess(String orderId, String productId) { show(name + ": paid " + orderId); }
            protected void onPayFailed(String orderId, String productId) { show(name + ": failed " + orderId); }
            protected void onPayCancel(String orderId, String productId) { show(name + ": cancelled " + orderId); }
            protected void onPayProcessing(String orderId, String productId) { show(name + ": processing " + orderId); }
            protected void onUserTokenUnavailable() { show(name + ": login again"); }
        };
    }

    /**
     * Buttons appear in the order onCreate calls add, below the status line.
     */
    private void add(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }

    /**
     * runOnUiThread runs the update at once on the UI thread and posts it from any other thread,
     * so the text can lag briefly behind the call.
     */
    private void show(final String text) {
        runOnUiThread(() -> status.setText(text));
    }

    /**
     * Returns the first Button whose text equals the label exactly, or null when none matches; the
     * status TextView is skipped because it is not a Button.
     */
    public Button button(String label) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        return null;
    }

    /**
     * Because show may post its update, this can still return the earlier text until the UI thread
     * runs the update.
     */
    public CharSequence status() {
        return status.getText();
    }

    @Override
    protected void onStart() { super.onStart(); TivicloudPlatform.onActivityStart(); }
    @Override
    protected void onRestart() { super.onRestart(); TivicloudPlatform.onActivityRestart(); }
    @Override
    protected void onResume() { super.onResume(); TivicloudPlatform.onActivityResume(); }
    @Override
    protected void onPause() { super.onPause(); TivicloudPlatform.onActivityPause(); }
    @Override
    protected void onStop() { super.onStop(); TivicloudPlatform.onActivityStop(); }
    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); TivicloudPlatform.onActivityNewIntent(intent); }
    /**
     * super runs first and may finish the activity before the platform is told of the press.
     */
    @Override
    public void onBackPressed() { super.onBackPressed(); TivicloudPlatform.onActivityBackPressed(); }
    @Override
    public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); TivicloudPlatform.onActivityConfigurationChanged(newConfig); }
    /**
     * Every request and result code is passed on unfiltered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TivicloudPlatform.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TivicloudPlatform.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
