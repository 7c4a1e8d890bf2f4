/*
 * Runs the account user-centre page in a WebView and answers its requests natively. onCreate
 * configures the view, then fetchUcenterAuth exchanges the active user's id and token for a
 * user-centre session. The session's token and URL are stored, and the URL is opened through
 * openUrl, which adds a Bearer header only when a token is held and the URL is same-origin. The
 * first page finish after that sends init data to the page once. Page messages that enter through
 * ucenter are dispatched on the UI thread, with this activity as the BridgeListener. A
 * non-cancelable progress dialog covers each openUrl load until a page finishes.
 */
package com.lorvonor.ui.user;

import app.TivicloudController;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.safedk.android.utils.Logger;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.engine.manager.impl.FacebookSignInHelper;
import com.lorvonor.engine.manager.impl.UserManagerImpl;
import com.lorvonor.event.AccountEvent;
import com.lorvonor.network.UcenterAuthRequest;
import com.lorvonor.network.NetworkUtil;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import java.util.HashMap;
import java.util.Map;

public class OriginalUserCenterWebActivity extends Activity implements UcenterWebBridge.BridgeListener {
    private WebView webView;
    private Dialog progressDialog;
    private String currentUrl;
    /**
     * Null until the auth exchange succeeds; while it is null, openUrl sends no header and
     * onPageFinished sends no init.
     */
    private String accessToken;
    /**
     * The origin that decides which URLs stay in the view and receive the token; it is null until
     * auth succeeds, or when the session has no URL.
     */
    private Uri ucenterUri;
    /**
     * Set by every openUrl; together with urlLoaded, it gates the one-time init in onPageFinished.
     */
    private boolean loadPending;
    /**
     * Once true it is never reset, so init data reaches the page at most once per activity
     * instance.
     */
    private boolean urlLoaded;
    /**
     * Id of the bind request waiting for the Facebook login result; whichever callback answers it
     * clears it.
     */
    private String pendingRequestId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TivicloudPlatform.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(TR.layout.gg_user_center_activity);
        webView = (WebView) findViewById(TR.id.gg_webview_user_center);
        findViewById(TR.id.gg_iv_user_center_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitPage();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setBlockNetworkImage(false);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Init is sent only after an openUrl load while a token is held, such as the first
                // authorised page; later page finishes only dismiss the dialog.
                if (loadPending) {
                    if (!urlLoaded && accessToken != null) {
                        urlLoaded = true;
                        loadPending = false;
                        // 先填充 appid/locale 等环境信息
                        loadUcenterPage();
                    }
                }
                // Every finished page, including ones not started by openUrl, closes the progress
                // dialog.
                dismissProgressDialog();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links that leave the user centre's origin open outside, never in this view with its bridges.
                if (!isUcenterOrigin(url)) {
                    try {
                        Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivityChecked(OriginalUserCenterWebActivity.this,webViewIntent);
                    } catch (Exception e) {
                        Debug.w("OriginalUserCenterWebActivity", "shouldOverrideUrlLoading");
                        Debug.w(e);
                    }
                } else {
                    // Same-origin links go through openUrl, so they carry the Bearer header and
                    // show the progress dialog.
                    openUrl(url);
                }
                // Both branches return true, so the WebView never follows a link on its own.
                return true;
            }
        });

        // Pages can reach the same message entry as js2java or as android.
        webView.addJavascriptInterface(this, "js2java");
        webView.addJavascriptInterface(new UcenterJsBridge(), "android");
        // Auth starts only after the WebView and bridges are ready, because its success path loads
        // the URL into that view.
        fetchUcenterAuth();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through page history first, and at the root asks for confirmation instead
            // of finishing.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            createExitDialog().create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @JavascriptInterface
    public void ucenter(final String message) {
        // Bridge calls arrive on a WebView background thread. Dispatch moves to the UI thread
        // because the listener callbacks touch the WebView and finish the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UcenterWebBridge.dispatchMessage(message, OriginalUserCenterWebActivity.this);
            }
        });
    }

    /**
     * A second JavaScript object whose only method forwards to the activity's ucenter, giving
     * pages the same entry under another name.
     */
    private class UcenterJsBridge {
        @JavascriptInterface
        public void ucenter(String message) {
            OriginalUserCenterWebActivity.this.ucenter(message);
        }
    }

    private void fetchUcenterAuth() {
        // Without an active user there is nothing to exchange, so the activity closes before any
        // dialog is shown.
        if (TivicloudController.getInstance().getUserSession().getActiveUser() == null) {
            Debug.e("OriginalUserCenterWebActivity", "active user is null");
            finish();
            return;
        }
        showProgressDialog();
        // The auth request is executed from a new thread, and both outcomes return to the main
        // thread before touching fields, the dialog or the WebView.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new UcenterAuthRequest(
                        TivicloudController.getInstance().getUserSession().getActiveUser().getUserId(),
                        TivicloudController.getInstance().getUserSession().getActiveUser().getToken()) {
                    @Override
                    protected void onSuccess(final UcenterAuthRequest.UcenterSession result) {
                        TivicloudController.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                accessToken = result.token;
                                // The session URL becomes the origin that isUcenterOrigin checks,
                                // so it must be stored before openUrl uses it.
                                ucenterUri = result.url == null ? null : Uri.parse(result.url);
                                openUrl(result.url);
                            }
                        });
                    }

                    @Override
                    protected void onFailure(int errorCode, String errorMessage) {
                        Debug.e("V1UcenterAuthExchangeRequest", "errorMessage :" + errorMessage);
                        TivicloudController.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                // Auth failure closes the dialog and the activity, and no page is
                                // loaded.
                                finish();
                            }
                        });
                    }
                }.execute();
            }
        }).start();
    }

    private void loadUcenterPage() {
        // userId stays null when there is no active user by the time the page finishes; the other
        // init values come from the controller.
        String userId = null;
        if (TivicloudController.getInstance().getUserSession().getActiveUser() != null) {
            userId = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();
        }
        UcenterWebBridge.sendInit(
                webView,
                accessToken,
                TivicloudController.getInstance().getAppId(),
                TivicloudController.getInstance().getChannelId(),
                userId,
                TivicloudController.getInstance().getLocale()
        );
    }

    private void showProgressDialog() {
        // No dialog is shown for a finishing activity, and one already showing is kept, so
        // repeated openUrl calls don't stack dialogs.
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new Dialog(this, TR.style.tivic_transparent_dialog);
        progressDialog.setContentView(TR.layout.gg_progress_dialog);
        TextView progressText = (TextView) progressDialog.findViewById(TR.id.gg_progress_dialog_text);
        if (progressText != null) {
            progressText.setText(TR.string.tivic_network_loading_loading);
        }
        // Not cancelable, so back can't dismiss it; it closes on page finish, auth failure or
        // destroy.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void openUrl(String url) {
        currentUrl = url;
        loadPending = true;
        showProgressDialog();
        // The token is sent only when it is present and the URL shares the user-centre origin; for
        // example, token abc becomes the header "Bearer abc". Other URLs load without headers.
        if (accessToken == null || accessToken.isEmpty() || !isUcenterOrigin(url)) {
            webView.loadUrl(url);
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        webView.loadUrl(url, headers);
    }

    private boolean isUcenterOrigin(String url) {
        return NetworkUtil.isSameOrigin(ucenterUri, url);
    }

    // ---- BridgeListener callbacks ----

    @Override
    public void onUserInfoUpdated(final String requestId, final UcenterWebBridge.UserInfo userInfo) {
        Debug.d("OriginalUserCenterWebActivity", "user_info_updated requestId=" + requestId);
        // 更新原生侧用户信息（不回 response）
        TivicloudController.getInstance().getUserSession().applyUcenterUpdate(userInfo);
    }

    @Override
    public void onBindFacebook(String requestId) {
        // 触发原生 FB 登录，并回传绑定结果
        if (TivicloudController.getInstance().getUserSession().getActiveUser() == null) {
            // With no active user, the page is told at once that binding failed, with a null
            // Facebook user id.
            UcenterWebBridge.sendBindFacebookResult(webView, requestId, false, null);
            return;
        }

        // The request id is kept in a field because login answers later. A second bind before then
        // overwrites it, and the helper's listener is replaced on each call.
        pendingRequestId = requestId;
        UserManagerImpl manager = (UserManagerImpl) TivicloudPlatform.getInstance().getUserManager();
        FacebookSignInHelper helper = manager.getFacebookSignInHelper();
        helper.setListener(new FacebookSignInHelper.LoginCallback() {
            @Override
            public void onSuccess(final String facebookUserId) {
                // Each callback takes and clears the pending id before posting, so the page gets
                // one answer per login result, carrying the id captured here.
                final String pending = pendingRequestId;
                pendingRequestId = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UcenterWebBridge.sendBindFacebookResult(webView, pending, true, facebookUserId);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Debug.e("OriginalUserCenterWebActivity", "bind facebook failed: " + errorMessage);
                final String pending = pendingRequestId;
                pendingRequestId = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UcenterWebBridge.sendBindFacebookResult(webView, pending, false, null);
                    }
                });
            }
        });
        // Starts the Facebook login with this activity as host; the result arrives in the listener
        // set above.
        helper.logIn(this);
    }

    @Override
    public void onNeedRelogin(String requestId, String reason) {
        // ucenter 要求重新登录，sdk 触发用户登出事件
        Debug.d("OriginalUserCenterWebActivity", "need_relogin reason=" + reason);
        // Logs out, announces ACCOUNT_CHANGE and closes; the page gets no reply for requestId.
        TivicloudPlatform.requestLogout(null);
        TivicloudController.getInstance().getEventManager().dispatchEvent(new AccountEvent(AccountEvent.ACCOUNT_CHANGE));
        finish();
    }

    @Override
    public void onSwitchAccount(String requestId) {
        // ucenter 切换账号，sdk 触发用户登出事件
        TivicloudPlatform.requestLogout(null);
        // Same sequence as onNeedRelogin: logout, then the ACCOUNT_CHANGE event, then finish, with
        // no reply to the page.
        TivicloudController.getInstance().getEventManager().dispatchEvent(new AccountEvent(AccountEvent.ACCOUNT_CHANGE));
        finish();
    }

    @Override
    public void onClosePage(String requestId, String reason) {
        Debug.d("OriginalUserCenterWebActivity", "close_page reason=" + reason);
        // Only the reason is logged; requestId gets no reply.
        finish();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is nulled even when the dialog wasn't showing, so the next showProgressDialog
        // builds a fresh one.
        progressDialog = null;
    }

    private void exitPage() {
        finish();
    }

    /**
     * Builds but does not show the exit confirmation; the positive button finishes through
     * exitPage and the negative one only dismisses the dialog.
     */
    public AlertDialog.Builder createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TR.string.gg_user_center_title_text);
        builder.setTitle(TR.string.gg_user_center_exit_text);
        builder.setPositiveButton(TR.string.gg_paymengt_alertdialog_positive_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitPage();
                    }
                });
        builder.setNegativeButton(TR.string.gg_paymengt_alertdialog_neutral_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder;
    }

    /**
     * Logs a fixed trace line, skips a null intent, and otherwise starts the intent from the given
     * context.
     */
    private static void startActivityChecked(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
