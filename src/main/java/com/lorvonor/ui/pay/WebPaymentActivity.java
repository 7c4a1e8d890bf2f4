/*
 * Hosts the payment web page and turns its outcomes into pay-result events, stored orders and
 * tracking. onCreate configures the WebView, exposes payResult and closeDialog to page script as
 * js2java, and starts a PaymentWebLoader for the page. Non-http links become intents; intent URLs
 * with a matching custom scheme go through handlePaymentIntent, which opens an installed app whose
 * signing-key MD5 matches the URL's package_sign, or otherwise copies, downloads and installs an
 * APK whose file MD5 must match inclusions_signature. That app's reply arrives in onActivityResult
 * under request code 16800, and successful results, like script-reported ones, are checked with
 * verifyOrderAndTrack.
 */
package com.lorvonor.ui.pay;

import app.TivicloudController;
import app.security.Md5Util;
import app.security.SignatureUtil;

import storage.OrderStore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.engine.manager.impl.TivicloudPaymentManagerImpl;
import com.lorvonor.entity.Order;
import com.lorvonor.event.exevent.ActivityPayResultEvent;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.network.CheckOrderRequest;
import com.lorvonor.network.NetworkUtil;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;
import com.lorvonor.utils.TivicloudString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPaymentActivity extends Activity {
    private static final String TAG = "WebPaymentActivity";


    /**
     * Fixed value written into every Order stored by verifyOrderAndTrack.
     */
    private final int paymentType = 3;
    /**
     * Read from the launching intent's "request" extra in onCreate; verifyOrderAndTrack copies its
     * server and user fields into stored orders.
     */
    private PaymentManager.PaymentRequest paymentRequest = null;

    protected DownloadManager downloadManager;
    /**
     * Id returned by DownloadManager.enqueue in startApkDownload, also persisted to shared
     * preferences.
     */
    protected long downloadId ;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    protected BroadcastReceiver downloadReceiver;
    /**
     * Either portrait or landscape config value; it is also forwarded to the launched payment app
     * as the "screen_orientation" extra.
     */
    private int screenOrientation = TivicloudRunConfig.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * pendingIntent and appUrl hold the last intent and URL given to handlePaymentIntent, so the
     * retry dialog can replay that call.
     */
    private Intent pendingIntent;

    private String appUrl;
    /**
     * Both are filled from URL query parameters by tryOpenResolvedApp, so every download-path
     * method depends on that call having run first.
     */
    private String downloadUrl;
    private String packageName;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.d(TAG, "onActivityResult  requestCode = " + requestCode + " resultCode " + resultCode);
        // token app 支付返回
        if (requestCode == 16800){
            // If data is null, reading the extras throws here and the catch reports a failure
            // result and finishes instead.
            try {
                Debug.d(TAG, "onActivityResult token app return");
                int code = data.getIntExtra("code", -1);
                String message = data.getStringExtra("message");
                String orderId = data.getStringExtra("orderID");
                String productId = data.getStringExtra("productID");
                Debug.d(TAG, "onActivityResult  code = " + code  + " , message = " + message + " , orderID = " + orderId + " , productID = " + productId);
                // Both the activity result and the app's own "code" must signal success; otherwise
                // the result is dispatched without an order check. For example, RESULT_OK with
                // code 2 only dispatches code 2.
                if (resultCode == RESULT_OK && code == 0){
                    dispatchPayResult(code, orderId, productId);
                    verifyOrderAndTrack(orderId, paymentRequest);
                }else {
                    Debug.d(TAG, "notifyActivityPayResult");
                    dispatchPayResult(code, orderId, productId);
                }
                finish();
            }catch (Exception e){
                Debug.w(TAG, "onActivityResult throw exception :");
                Debug.w(TAG, e.toString());
                dispatchPayResult(TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_FAILED, null, null);
                finish();
            }

        }
    }

    /**
     * Reports the outcome to the rest of the SDK through the controller's event manager as an
     * ActivityPayResultEvent.
     */
    protected void dispatchPayResult(int code, String orderId, String productId) {
        TivicloudController.getInstance().getEventManager()
                .dispatchEvent(new ActivityPayResultEvent(code, orderId, productId));
    }

    @Override
    @JavascriptInterface
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, which comes a few lines later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Any controller orientation other than landscape is treated as portrait.
        screenOrientation = TivicloudController.getInstance().getScreenOrientation() == TivicloudRunConfig.SCREEN_ORIENTATION_LANDSCAPE ? TivicloudRunConfig.SCREEN_ORIENTATION_LANDSCAPE : TivicloudRunConfig.SCREEN_ORIENTATION_PORTRAIT;

        setRequestedOrientation(screenOrientation == TivicloudRunConfig.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(TR.layout.gg_payment_activity);        //设置界面
        Intent intent = getIntent();                            //获取参数
        paymentRequest = (PaymentManager.PaymentRequest) intent.getSerializableExtra("request");
        String url = NetworkUtil.getBaseUrl() + "/" + intent.getStringExtra("url");

        WebView webView = (WebView) findViewById(TR.id.gg_webview_payment);

        // 关闭界面按钮：
        Button btnClose = (Button) findViewById(TR.id.gg_btn_close);
        // Closing asks for confirmation through the same cancel dialog the back key shows.
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 创建 finish dialog.
                createCancelDialog().create().show();
            }
        });

        // 配置web页面
        webView.getSettings().setJavaScriptEnabled(true);         //支持js
        // DOM storage and automatic window opening are enabled so the page's script and pop-ups
        // work inside the WebView.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //允许弹窗
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setBlockNetworkImage(false);
        //支持alert对话框
        webView.setWebChromeClient(new WebChromeClient());

        // 调整URL重定向，http链接由WebView打开，其他链接则采用系统调用或token app的方式执行
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Pages with certificate errors are never loaded; the handler cancels every such
                // request.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Debug.d(TAG, "UrlLoading url = " + url);
                // 如果 url 不为 https 或者 http，将其转换为intent跳转
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    // Any URL starting with "http" (which includes https) skips this branch and
                    // loads in the WebView; other schemes are turned into intents here.
                    try {
                        if (url.startsWith("intent://")) {
                            Debug.d(TAG, "UrlLoading start with intent");
                            Intent call;
                            call = Intent.parseUri(
                                    url, Intent.URI_INTENT_SCHEME);
                            String scheme = call.getScheme();
                            // A parsed intent without a scheme would make getScheme() return null,
                            // which the generic catch below turns into safeFinish.
                            if (scheme.startsWith("gavegame")) {
                                Debug.d(TAG, "UrlLoading intent start with gavegame");
                                // The copy carries the current orientation and the BROWSABLE
                                // category before handlePaymentIntent resolves it.
                                Intent intent = new Intent(call);
                                intent.putExtra("screen_orientation", screenOrientation);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                handlePaymentIntent(intent, url);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                WebPaymentActivity.this.startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            WebPaymentActivity.this.startActivity(intent);
                        }
                    } catch (URISyntaxException e) {
                        Debug.w(TAG, "UrlLoading throw URISyntaxException exception :");
                        Debug.w(TAG, e.toString());
                        safeFinish();
                    }catch (Exception e){
                        Debug.w(TAG, "UrlLoading throw exception :");
                        Debug.w(TAG, e.toString());
                        safeFinish();
                    }
                } else {
                    Debug.d(TAG, "UrlLoading start with http or https");
                    webView.loadUrl(url);
                }
                // Returning true tells the WebView the URL was handled here, including the http
                // case that is reloaded explicitly above.
                return true;
            }
        });
        // 添加js交互接口类
        webView.addJavascriptInterface(this, "js2java");

        // 获取支付所需的html页面并渲染：
        new PaymentWebLoader(this, url, paymentRequest, webView).cancel();

        // The receiver must exist before any download completes, and onDestroy unregisters it.
        registerDownloadReceiver();

    }

    @JavascriptInterface
    public void payResult(final String result) {
        // Script calls arrive off the UI thread, so parsing and dialog display are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects JSON such as {"ret":0,"msg":"ok","orderId":"A1"}; a missing key
                    // throws JSONException, which is only logged and shows no dialog.
                    JSONObject jsonObject = new JSONObject(result);
                    int ret = jsonObject.getInt("ret");
                    Debug.w(TAG, "ret = " + ret);
                    String message = jsonObject.getString("msg");
                    String orderId = jsonObject.getString("orderId");
                    // ret is only logged; the order is verified and the result dialog shown
                    // whatever its value.
                    verifyOrderAndTrack(orderId, paymentRequest);

                    AlertDialog.Builder mDialog = createPayResultDialog(message);
                    mDialog.create().show();
                } catch (JSONException e) {
                    Debug.w(TAG, "payResult throw exception: ");
                    Debug.w(e);
                }
            }
        });

    }

    /**
     * Posts finish() through the controller's main-thread runner and logs, rather than rethrows,
     * any exception raised while posting.
     */
    protected void safeFinish(){
        try {
            TivicloudController.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Debug.w(TAG, "safe finish");
                    finish();
                }
            });
        }catch (Exception e){
            Debug.w(TAG, "safe finish exception :");
            Debug.w(TAG, e.toString());
        }

    }


    protected void verifyOrderAndTrack(final String orderId, final PaymentManager.PaymentRequest request) {
        // The callback builds an Order from the server's check data plus the stored payment
        // request and saves it to OrderStore.
        CheckOrderRequest checkOrderRequest = new CheckOrderRequest(orderId, null) {
            @Override
            protected void onCheckOrderSuccess(JSONObject data) {
                try {
                    Debug.d(TAG, "onCheckOrderSuccess");
                    // A missing numeric field yields "" from optString and makes parseInt throw,
                    // so the catch logs it and no order is stored; a null request fails the same
                    // way.
                    Order order = new Order();
                    order.setOrderId(orderId);
                    order.setPayWay(data.optString("payment_type"));
                    order.setPaymentType(paymentType);
                    order.setPaySum(data.optDouble("pay_sum"));
                    order.setServerId(request.getServerId());
                    order.setServerName(request.getServerName());
                    order.setGameUserId(request.getGameUserId());
                    order.setGameUsername(request.getGameUsername());
                    order.setCreatedAt(Integer.parseInt(data.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(data.optString("update_at")));
                    order.setAmount(Float.parseFloat(data.optString("amount")));
                    order.setProductId(data.optString("product_id"));
                    order.setProductName(data.optString("product_name"));
                    order.setProductDescription(data.optString("product_description"));
                    order.setCurrency(data.optString("currency"));
                    order.setCount(Integer.parseInt(data.optString("count")));
                    order.setCreatedAt(Integer.parseInt(data.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(data.optString("update_at")));
                    // The order is saved before the status is parsed, so an unparsable status
                    // still leaves the order stored but skips tracking.
                    OrderStore.getInstance().addOrder(order);

                    long status = Integer.valueOf(data.optString("status"));
                    // Status 100 or above counts as finished: e.g. "120" sends the FINISH_ORDER
                    // event with the order id, "50" does not.
                    if (status >= 100) {
                        Debug.d(TAG, "track finish event");
                        // 完成交易SDK埋点，告知完成购买的信息。
                        TivicloudController
                                .getInstance().getTrackManager()
                                .trackEvent(new TrackManager.TrackEvent("FINISH_ORDER")
                                        .addParam("orderId", orderId));
                    }
                }catch (Exception e){
                    Debug.w(TAG, "checkPurchase throw exception");
                    Debug.w(e);
                }
            }

            @Override
            protected void onCheckOrderFailed(int errCode, String errorMessage) {
                Debug.w(TAG, "checkPurchase : failed to checkPurchase " + errCode + ", " + errorMessage);
            }
        };
        checkOrderRequest.cancel();
    }

    /**
     * Single-button dialog used by payResult; confirming closes the activity.
     */
    public AlertDialog.Builder createPayResultDialog(String message) {
        // 创建 finish dialog.
        AlertDialog.Builder finishDialogBuilder = new AlertDialog.Builder(this);
        finishDialogBuilder.setMessage(message);
        finishDialogBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        return finishDialogBuilder;
    }

    /**
     * js来调用，直接关闭webactivity，恢复游戏
     */
    @JavascriptInterface
    public void closeDialog() {
        // Hops to the UI thread first; safeFinish then posts finish() once more through the
        // controller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Debug.d(TAG, "close dialog");
                safeFinish();
            }
        });
    }


    /**
     * Saves the intent and URL so the retry dialog can call this again after an install.
     */
    protected void handlePaymentIntent(Intent intent, String url) {
        appUrl = url;
        pendingIntent = intent;
        // The selector is cleared so the intent is resolved by its own action, data and category
        // only.
        intent.setSelector(null);
        // tryOpenResolvedApp also fills downloadUrl and packageName from the URL, which the path
        // and download steps below need.
        if (!tryOpenResolvedApp(intent, Uri.parse(url))){
            int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without write access to external storage nothing is copied or downloaded; only a
            // toast is shown and the activity stays open.
            if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, TivicloudString.token_app_url_not_authorize, Toast.LENGTH_LONG).show();
            }else {
                // A bundled APK asset is copied to the download path only if no file is there yet.
                if(!isApkDownloaded()){
                    if (isAssetPresent("jiangjunling.apk")){
                        copyApkFromAssets();
                    }
                }

                // An existing file is installed only if its MD5 matches inclusions_signature;
                // otherwise the user is offered a download.
                if (isApkDownloaded() && isApkSignatureValid()) {
                    installDownloadedApk();
                }else {
                    createNotInstalledDialog(TivicloudString.token_app_not_installed_tips).create().show();
                }
            }

        }
    }

    /**
     * Opens the system package installer on the APK at getDownloadFilePath, then shows the retry
     * dialog so the user can re-run the payment intent once the app is installed.
     */
    public void installDownloadedApk() {
        File apkFile = new File(getDownloadFilePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the host app's package name plus ".fileProvider", which has to match
        // the FileProvider declared for this app.
        Uri uri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileProvider",
                apkFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read-URI grant lets the installer open the file through the content URI instead of a
        // file path.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        createRetryDialog().create().show();
    }

    /**
     * Takes the text after the last "/" of downloadUrl as the file name, e.g. ".../dl/pay.apk"
     * gives "<external storage>/Download/pay.apk"; with no "/" the whole URL is used. downloadUrl
     * must already be set.
     */
    private String getDownloadFilePath() {
        String base = Environment.getExternalStorageDirectory()+"";
        String downloadDir = base + "/Download/";
        return downloadDir + downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
    }

    /**
     * Only checks that a file exists at the download path, not its size or contents.
     */
    private boolean isApkDownloaded(){
        String downloadFilePath = getDownloadFilePath();
        File file = new File(downloadFilePath);
        if (!file.exists()){
            return false;
        }
        return true;
    }

    /**
     * Hashes the whole file with MD5 and compares it to the "inclusions_signature" query parameter
     * of appUrl; a missing parameter never matches.
     */
    private boolean isApkSignatureValid(){
        String downloadFilePath = getDownloadFilePath();
        String apkSignature = Md5Util.md5File(downloadFilePath);
        String signature = Uri.parse(appUrl).getQueryParameter("inclusions_signature");
        if (!apkSignature.equals(signature)){
            return false;
        }
        return true;
    }

    /**
     * Non-cancelable dialog: cancel closes the activity, confirm replays handlePaymentIntent with
     * the saved intent and URL.
     */
    protected AlertDialog.Builder createRetryDialog() {
        // 创建 finish dialog.
        AlertDialog.Builder finishDialogBuilder = new AlertDialog.Builder(this);
        finishDialogBuilder.setMessage(TR.string.gg_token_retry_tips);
        finishDialogBuilder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        finishDialogBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handlePaymentIntent(pendingIntent, appUrl);
            }
        });
        finishDialogBuilder.setCancelable(false);
        return finishDialogBuilder;
    }


    /**
     * Non-cancelable dialog: cancel closes the activity, confirm starts the APK download.
     */
    protected AlertDialog.Builder createNotInstalledDialog(String msgStr) {
        // 创建 finish dialog.
        AlertDialog.Builder finishDialogBuilder = new AlertDialog.Builder(this);
        finishDialogBuilder.setMessage(msgStr);
        finishDialogBuilder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        finishDialogBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startApkDownload();
            }
        });
        finishDialogBuilder.setCancelable(false);
        return finishDialogBuilder;
    }

    /**
     * Returns true only after launching a resolved activity whose signing key matches; as a side
     * effect it records downloadUrl and packageName from the URL's query parameters.
     */
    private boolean tryOpenResolvedApp(Intent intent, Uri appUri) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
        // The query parameter keys are read exactly as spelled here and must match the URL the
        // page sends.
        downloadUrl = appUri.getQueryParameter("packgae_download_url");
        packageName = appUri.getQueryParameter("package");
        Debug.d(TAG, "UrlLoading packgae_download_url " + downloadUrl);
        Debug.d(TAG, "UrlLoading package = " + appUri.getQueryParameter("package") + ", package_sign = " + appUri.getQueryParameter("package_sign"));

        Debug.d(TAG, "UrlLoading resolves.size = " + resolves.size());

        if (resolves.size() > 0) {
            for (ResolveInfo resolve : resolves) {
                // Each candidate's signing key is hashed with MD5 and compared to the
                // "package_sign" query parameter.
                String md5 = Md5Util.md5(SignatureUtil.getSignatureKey(this, resolve.activityInfo.packageName));
                Debug.d(TAG, "UrlLoading resolves packageName = " + resolve.activityInfo.packageName);
                Debug.d(TAG, "UrlLoading resolves packageSign = " + md5);

                // 只打开签名与 package_sign 一致的应用
                if (md5.equals(appUri.getQueryParameter("package_sign"))) {
                    // The first matching activity is launched for a result under request code
                    // 16800, handled in onActivityResult; later matches are ignored.
                    startActivityForResult(intent, 16800);
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Queues the APK download over mobile or Wi-Fi and stores the returned id in the "download_id"
     * preferences file.
     */
    protected void startApkDownload() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // On API levels above N a destination in the app's external files dir is set first.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N){
            request.setDestinationInExternalFilesDir(TivicloudController.getInstance().getCurrentContext(),
                    "apk", downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
        }

        // Roaming is allowed and the download stays visible in the system downloads UI.
        request.setAllowedOverRoaming(true);
        // 设置在下载管理界面中可见
        request.setVisibleInDownloadsUi(true);

        // 设置下载路径
        request.setDestinationUri(Uri.fromFile(new File(getDownloadFilePath())));
        // setDestinationUri above replaces any earlier destination, so the file lands at
        // getDownloadFilePath, where isApkDownloaded and installDownloadedApk look for it.
        downloadId = downloadManager.enqueue(request);

        // 保存下载id
        SharedPreferences sPreferences = getSharedPreferences("download_id", Context.MODE_PRIVATE);
        // commit() writes the id synchronously before returning.
        sPreferences.edit().putLong("download_id",downloadId).commit();
    }


    /**
     * Listens for ACTION_MAIN broadcasts carrying a "data" extra; on "DOWNLOAD_COMPLETE" it
     * installs the APK, but only if its MD5 matches.
     */
    public void registerDownloadReceiver(){
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("data");
                Debug.w("TivicloudDownloadReceiver", "data" + data);
                // A broadcast without the "data" extra leaves data null, and the equals call
                // throws.
                if (data.equals("DOWNLOAD_COMPLETE")){
                    Debug.w("TivicloudDownloadReceiver", "data2222s" + data);
                    if(isApkSignatureValid()){
                        installDownloadedApk();
                    }

                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        registerReceiver(downloadReceiver, filter);
    }

    /**
     * Tells the controller's activity manager the activity is gone and removes the receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        TivicloudController.getInstance().getActivityManager().onActivityDestroyed();
        // 注销下载广播
        unregisterReceiver(downloadReceiver);
    }

    /**
     * The back key is consumed and only opens the cancel confirmation; other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 创建 finish confirmation dialog.
            createCancelDialog().create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirm closes the activity; cancel only dismisses the dialog and keeps the payment page.
     */
    protected AlertDialog.Builder createCancelDialog() {
        // 创建 finish dialog.
        AlertDialog.Builder finishDialogBuilder = new AlertDialog.Builder(this);
        finishDialogBuilder.setMessage(TR.string.gg_pay_cancel_tips);
        finishDialogBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        finishDialogBuilder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return finishDialogBuilder;
    }
    /**
     * Copies the bundled APK asset to the same path getDownloadFilePath builds, so isApkDownloaded
     * becomes true; returns false after logging an IOException.
     */
    private Boolean copyApkFromAssets() {
        AssetManager am = getAssets();
        // 拿到AssetManager
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = am.open("jiangjunling.apk");
            // 拿到输入流
            String filePath = Environment.getExternalStorageDirectory() + "/Download/";
            // The file name comes from downloadUrl, so that field must already be set by
            // tryOpenResolvedApp.
            String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
            File dir = new File(filePath);
            if (!dir.exists()){
                // mkdir creates only the last directory level, so the external storage root must
                // already exist.
                dir.mkdir();
            }
            // 在文件夹上面创建文件
            File file = new File(filePath , fileName);
            os = new FileOutputStream(file);
            // 拿到输出流
            copyStream(is, os);
            // 把输入流中的内容写到输出流，然后关闭文件流
            is.close();
            os.flush();
            os.close();
            return true;
        } catch (IOException e) {

            Debug.w(e);
            return false;
        } finally {
            // On the error path the streams may still be open, so they are closed here; close
            // errors are only logged.
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                Debug.w(e);
            }
        }
    }

    /**
     * Looks only at the top level of assets and needs an exact match with the trimmed file name; a
     * listing error counts as absent.
     */
    private boolean isAssetPresent(String filename) {
        AssetManager assetManager = getAssets();
        // 拿到AssetManager
        try {
            String assetList[] = assetManager.list("");
            // 得到assets目录下面的资源列表
            for (int i = 0 ; i < assetList.length; i++){
                if (assetList[i].equals(filename.trim())){
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing just the bytes read each time; it
     * does not close either stream.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len = -1;
        while ((len = is.read(buf)) != -1){
            os.write(buf, 0, len);
            // 把输入流中的内容写到输出流中
        }
    }

    /**
     * Adds no behavior beyond the superclass call.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
