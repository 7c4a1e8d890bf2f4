package com.lorvonor.ui.pay;

import app.TivicloudController;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import app.security.Md5Util;
import app.security.SignatureUtil;

import com.safedk.android.utils.Logger;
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

import storage.OrderStore;

public class PayActivity extends Activity {

    private final int retryLimit = 3;
    /**
     * Request code for the external pay app; onActivityResult ignores results with any other code.
     */
    private final int TOKEN_REQUEST_CODE = 16800;
    /**
     * Also used by HtmlLoadTask as the base URL for loadDataWithBaseURL.
     */
    final String payPageUrl = NetworkUtil.getBaseUrl() + "/mobile/pay/select";
    /**
     * Read from the "request" extra. verifyOrder reads server and game-user fields from it, so it
     * must be present when a success is verified.
     */
    private PaymentManager.PaymentRequest paymentRequest = null;
    /**
     * pendingIntent and launchUrl hold the arguments of the last launchPayIntent call, so the
     * retry dialog can repeat that call.
     */
    private Intent pendingIntent;
    protected BroadcastReceiver downloadReceiver;
    protected long downloadId;
    private String orderId;
    private String downloadUrl;
    private String packageName;
    private String launchUrl;
    protected DownloadManager downloadManager;
    /**
     * Passed to the pay app as the screen_orientation extra. onCreate replaces this portrait
     * default with the controller's setting.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * Page script calls this on a non-UI thread, so the work is posted with runOnUiThread. Closing
     * the page counts as a failure for the current orderId.
     */
    @JavascriptInterface
    public void closeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Debug.d("PayActivity", "closeDialog");
                notifyPayResult(TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_FAILED, orderId, null);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.d("PayActivity", "onActivityResult  requestCode = " + requestCode + " resultCode " + resultCode);
        if (requestCode == TOKEN_REQUEST_CODE) {
            try {
                Debug.d("PayActivity", "onActivityResult token app return");
                int code = data.getIntExtra("code", -1);
                String message = data.getStringExtra("message");
                String orderID = data.getStringExtra("orderID");
                String productID = data.getStringExtra("productID");
                Debug.d("PayActivity", "onActivityResult  code = " + code + " , message = " + message + " , orderID = " + orderID + " , productID = " + productID);

                if (resultCode == RESULT_OK && code == 0) {
                    notifyPayResult(code, orderID, productID);
                    verifyOrder(orderID, paymentRequest);
                } else {
                    Debug.d("PayActivity", "notifyActivityPayResult");
                    notifyPayResult(code, orderID, productID);
                }
                finish();
            } catch (Exception ex) {
                notifyPayResult(TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_FAILED, null, null);
                Debug.w("PayActivity", "onActivityResult throw exception :");
                Debug.w("PayActivity", ex.toString());
                finish();
            }
        }
    }

    @Override
    @JavascriptInterface
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A controller orientation of 0 selects landscape; any other value selects portrait.
        orientation = TivicloudController.getInstance().getScreenOrientation() == 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(orientation);
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(TR.layout.gg_payment_activity);

        Intent intent = getIntent();
        String userId = intent.getStringExtra("userId");
        paymentRequest = (PaymentManager.PaymentRequest) intent.getSerializableExtra("request");
        orderId = intent.getStringExtra("orderId");
        WebView pWebView = (WebView) findViewById(TR.id.gg_webview_payment);
        Button cancelButton = (Button) findViewById(TR.id.gg_btn_close);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCancelDialog().create().show();
            }
        });

        // JavaScript must be enabled for the js2java bridge and the page scripts. Scripts may also
        // open windows without a user gesture.
        pWebView.getSettings().setJavaScriptEnabled(true);
        pWebView.getSettings().setDomStorageEnabled(true);
        pWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        pWebView.getSettings().setDefaultTextEncodingName("utf-8");
        pWebView.getSettings().setBlockNetworkImage(false);
        pWebView.setWebChromeClient(new WebChromeClient());
        pWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") || url.startsWith("https")) {
                    pWebView.loadUrl(url);
                } else {
                    try {
                        if (url.startsWith("intent://")) {
                            Debug.d("PayActivity", "PayActivity UrlLoading start with intent");
                            Intent sendIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (sendIntent.getScheme().startsWith("gavegame")) {
                                Debug.d("PayActivity", "PayActivity UrlLoading intent start with Acmepay");
                                sendIntent.putExtra("screen_orientation", orientation);
                                sendIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                launchPayIntent(sendIntent, url);
                            } else {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivityChecked(PayActivity.this, viewIntent);
                            }
                        }
                    } catch (URISyntaxException e) {
                        Debug.w("PayActivity", "PayActivity UrlLoading throw URISyntaxException exception :");
                        Debug.w("PayActivity", e.toString());
                        safeFinish();
                    } catch (Exception ex) {
                        Debug.w("PayActivity", "PayActivity UrlLoading throw exception :");
                        Debug.w("PayActivity", ex.toString());
                        safeFinish();
                    }
                }
                return true;
            }
        });

        // Page scripts reach payResult and closeDialog through this name.
        pWebView.addJavascriptInterface(this, "js2java");
        // The page HTML reaches the WebView only through this loader's onDataReceived callback.
        new PayPageLoader(this, userId, orderId, pWebView).cancel();
        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        registerDownloadReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TivicloudController.getInstance().getActivityManager().release();
        unregisterReceiver(downloadReceiver);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the page directly; it opens the cancel dialog, whose confirm button
        // reports a canceled result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            createCancelDialog().create().show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Debug.i("PayActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Debug.i("PayActivity", "onStop");
    }

    @JavascriptInterface
    public void payResult(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int ret = jsonObject.getInt("ret");
                    Debug.d("PayActivity", "ret = " + jsonObject.toString());
                    String msg = jsonObject.getString("msg");
                    String orderId = jsonObject.getString("orderId");
                    String productId = jsonObject.getString("type");
                    notifyPayResult(ret, orderId, productId);
                    if (ret == 0) {
                        verifyOrder(orderId, paymentRequest);
                    }
                    finish();
                } catch (JSONException e) {
                    Debug.w("PayActivity", "payResult throw exception: ");
                    Debug.w(e);
                }
            }
        });
    }

    /**
     * Queues the APK at downloadUrl with DownloadManager, shown in notifications and allowed over
     * mobile, Wi-Fi and roaming. The destination URI set later, built by getApkPath, replaces the
     * app-specific directory chosen above API level N. This lets isApkDownloaded and installApk
     * find the file. The queue id is also saved in the download_id preferences.
     */
    protected void startDownload() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            request.setDestinationInExternalFilesDir(TivicloudController.getInstance().getCurrentContext(), "apk", downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
        }
        request.setAllowedOverRoaming(true);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File(getApkPath())));
        downloadId = downloadManager.enqueue(request);
        getSharedPreferences("download_id", MODE_PRIVATE).edit().putLong("download_id", downloadId).commit();

    }

    /**
     * Posts finish plus a canceled event with no ids to the main thread. If posting throws, the
     * event is still sent, but the activity is not finished.
     */
    protected void safeFinish() {
        try {
            TivicloudController.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Debug.w("PayActivity", "safe finish");
                    finish();
                    notifyPayResult(TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_CANCELED, null, null);
                }
            });
        } catch (Exception ex) {
            Debug.w("PayActivity", "safe finish exception :");
            Debug.w("PayActivity", ex.toString());
            notifyPayResult(TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_CANCELED, null, null);
        }
    }

    /**
     * Opens the system package installer on the APK through this app's FileProvider authority
     * (package name plus .fileProvider), with read permission granted. It then shows the retry
     * dialog so the user can relaunch the pay app after installing.
     */
    public void installApk() {
        File apkFile = new File(getApkPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileProvider", apkFile);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityChecked(this, intent);
        createRetryDialog().create().show();
    }

    private String getApkPath() {
        // The external Download folder plus the last path segment of downloadUrl; for example, a
        // URL ending in /app.apk yields <external storage>/Download/app.apk. downloadUrl must
        // already be set by tryResolvedActivity.
        return Environment.getExternalStorageDirectory() + "/Download/" + downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
    }

    protected void notifyPayResult(int ret, String orderId, String productId) {
        TivicloudController.getInstance().getEventManager().dispatchEvent(new ActivityPayResultEvent(ret, orderId, productId));
    }

    /**
     * Confirm reports a canceled result for the current orderId and finishes; the negative button
     * only dismisses, leaving the page open.
     */
    public AlertDialog.Builder createCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TR.string.gg_pay_cancel_tips);
        builder.setTitle(TR.string.gg_pay_title);
        builder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyPayResult(TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_CANCELED, orderId, null);
                finish();
            }
        });
        builder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }

    /**
     * Not cancelable, so the user must choose. Cancel reports a failure and finishes; confirm
     * repeats launchPayIntent with the saved intent and URL.
     */
    protected AlertDialog.Builder createRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TR.string.gg_token_retry_tips);
        builder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyPayResult(TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_FAILED, orderId, null);
                finish();
            }
        });
        builder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchPayIntent(pendingIntent, launchUrl);
            }
        });
        builder.setCancelable(false);
        return builder;
    }


    private boolean isApkDownloaded() {
        File apkFile = new File(getApkPath());
        return apkFile.exists();
    }

    /**
     * Copies the bundled jiangjunling.apk asset to the same path that getApkPath builds, creating
     * the Download folder if needed (mkdir creates only the last level). On IOException it logs
     * and returns false; the finally block closes whatever was opened. launchPayIntent re-checks
     * the file with isApkDownloaded instead of using this result.
     */
    private Boolean copyAssetApk() {
        AssetManager am = getAssets();
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = am.open("jiangjunling.apk");
            String downloadDir = Environment.getExternalStorageDirectory() + "/Download/";
            String apkName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
            File dir = new File(downloadDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File apkFile = new File(downloadDir, apkName);
            myOutput = new FileOutputStream(apkFile);
            copyStream(myInput, myOutput);
            myInput.close();
            myOutput.flush();
            myOutput.close();
            return true;
        } catch (IOException e) {
            Debug.w(e);
        } finally {
            try {
                if (myInput != null) myInput.close();
                if (myOutput != null) myOutput.close();
            } catch (IOException e) {
                Debug.w(e);
            }
        }
        return false;
    }

    /**
     * Searches only the asset root listing, comparing exactly against the trimmed name. A listing
     * error is printed and treated as not present.
     */
    private boolean isAssetPresent(String filename) {
        AssetManager am = getAssets();
        try {
            String fileList[] = am.list("");
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].equals(filename.trim()))
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isSignatureValid() {
        // Compares the MD5 of the file at getApkPath with the inclusions_signature query parameter
        // of launchUrl. The comparison is exact and case-sensitive, and a missing parameter gives
        // false.
        String fileMd5 = Md5Util.md5File(getApkPath());
        String expectedMd5 = Uri.parse(launchUrl).getQueryParameter("inclusions_signature");
        if (fileMd5.equals(expectedMd5)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the intent and URL for the retry dialog, then tries the installed apps first. If none
     * matches, write-storage permission is required. The bundled APK is copied when no file exists
     * yet. A file that is still missing, or has an MD5 mismatch, brings up the download-offer
     * dialog; a matching file goes straight to install. Without permission only a toast is shown
     * and the activity stays open.
     */
    protected void launchPayIntent(Intent intent, String url) {
        launchUrl = url;
        pendingIntent = intent;
        // Clearing the selector makes resolution and the launch use this intent itself rather than
        // a selector intent.
        intent.setSelector(null);
        if (tryResolvedActivity(intent, Uri.parse(url))) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The asset copy is attempted only when nothing is at the APK path yet.
            if (!isApkDownloaded() && isAssetPresent("jiangjunling.apk")) {
                copyAssetApk();
            }

            if (!isApkDownloaded() || !isSignatureValid()) {
                createErrorDialog(TivicloudString.token_app_not_installed_tips).create().show();
            } else {
                installApk();
            }
        } else {
            Toast.makeText(this, TivicloudString.token_app_url_not_authorize, Toast.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * Also records downloadUrl and packageName from the URL, which the download and install paths
     * depend on, so this must run before them. Each resolved activity's signing key is MD5-hashed
     * and compared with package_sign. The first match is started for TOKEN_REQUEST_CODE and true
     * is returned; no resolver or no match returns false.
     */
    private boolean tryResolvedActivity(Intent intent, Uri uri) {
        List<ResolveInfo> resolves = getPackageManager().queryIntentActivities(intent, 0);
        downloadUrl = uri.getQueryParameter("packgae_download_url");
        packageName = uri.getQueryParameter("package");
        Debug.d("PayActivity", "PayActivity UrlLoading packgae_download_url " + downloadUrl);
        Debug.d("PayActivity", "PayActivity UrlLoading package = " + uri.getQueryParameter("package") + ", package_sign = " + uri.getQueryParameter("package_sign"));
        Debug.d("PayActivity", "PayActivity UrlLoading resolves.size = " + resolves.size());
        if (resolves.size() > 0) {
            for (ResolveInfo resolve : resolves) {
                String packageSign = Md5Util.md5(SignatureUtil.getSignatureKey(PayActivity.this, resolve.activityInfo.packageName));
                Debug.d("PayActivity", "PayActivity UrlLoading resolves packageName = " + resolve.activityInfo.packageName);
                Debug.d("PayActivity", "PayActivity UrlLoading resolves packageSign = " + packageSign);
                if (packageSign.equals(uri.getQueryParameter("package_sign"))) {
                    startActivityForResultChecked(this, intent, TOKEN_REQUEST_CODE);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; closing both streams is left to the caller.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Not cancelable. Cancel finishes and reports a failure with no ids; confirm starts the
     * download, and installation then depends on downloadReceiver.
     */
    protected AlertDialog.Builder createErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMsg);
        builder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                notifyPayResult(TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_FAILED, null, null);
            }
        });
        builder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        });
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Asks the server to check the order. On success it stores an Order built from the response
     * plus the server and game-user fields of paymentRequest, with payment type fixed at 3.
     */
    protected void verifyOrder(String orderID, PaymentManager.PaymentRequest paymentRequest) {
        new CheckOrderRequest(orderID, null) {
            @Override
            protected void onCheckOrderSuccess(JSONObject object) {
                try {
                    Debug.d("PayActivity", "onCheckOrderSuccess");
                    Order order = new Order();
                    order.setOrderId(orderID);
                    order.setPayWay(object.optString("payment_type"));
                    order.setPaymentType(3);
                    order.setPaySum(object.optDouble("pay_sum"));
                    order.setServerId(paymentRequest.getServerId());
                    order.setServerName(paymentRequest.getServerName());
                    order.setGameUserId(paymentRequest.getGameUserId());
                    order.setGameUsername(paymentRequest.getGameUsername());
                    // optString gives "" for a missing key, so parseInt or parseFloat throws on a
                    // missing or non-numeric create_at, update_at, amount or count. The catch only
                    // logs this, and addOrder is skipped.
                    order.setCreatedAt(Integer.parseInt(object.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(object.optString("update_at")));
                    order.setAmount(Float.parseFloat(object.optString("amount")));
                    order.setProductId(object.optString("product_id"));
                    order.setProductName(object.optString("product_name"));
                    order.setProductDescription(object.optString("product_description"));
                    order.setCurrency(object.optString("currency"));
                    order.setCount(Integer.parseInt(object.optString("count")));
                    order.setCreatedAt(Integer.parseInt(object.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(object.optString("update_at")));
                    OrderStore.getInstance().addOrder(order);
                    // status is parsed only after the order is stored, so a bad status skips
                    // tracking but keeps the order. A value of 100 or more tracks FINISH_ORDER.
                    if (Integer.valueOf(object.optString("status")) >= 100) {
                        Debug.d("PayActivity", "track finish event");
                        TivicloudController.getInstance().getTrackManager().trackEvent(new TrackManager.TrackEvent("FINISH_ORDER").put("orderId", orderID));
                    }
                } catch (Exception e) {
                    Debug.w("PayActivity", "checkPurchase throw exception");
                    Debug.w(e);
                }
            }

            @Override
            protected void onCheckOrderFailed(int errCode, String errMsg) {
                // A failed check is only logged; the pay result has already been dispatched by the
                // caller.
                Debug.w("PayActivity", "checkPurchase : failed to checkPurchase " + errCode + ", " + errMsg);
            }
        }.cancel();

    }

    public void registerDownloadReceiver() {
        // Listens for ACTION_MAIN broadcasts, not exported on API level 26 and up. When the data
        // extra equals DOWNLOAD_COMPLETE, it installs the APK if its MD5 matches launchUrl's
        // signature.
        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("data");//data为广播中的字段标签
                Debug.w("AcmepayDownloadReceiver", "data" + data);
                if (data.equals("DOWNLOAD_COMPLETE")) {
                    Debug.w("AcmepayDownloadReceiver", "data2222s" + data);
                    if (isSignatureValid()) {
                        installApk();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * A null intent is ignored; otherwise the call is logged and passed straight through.
     * startActivityChecked below works the same way for startActivity.
     */
    public static void startActivityForResultChecked(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");

        if (intent == null)
            return;

        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityChecked(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");

        if (intent == null)
            return;

        context.startActivity(intent);
    }
}
