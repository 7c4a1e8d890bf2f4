/*
 * Hosts a web page that lists share items and bridges it to native sharing and invitations.
 * onCreate reads a ShareInfo extra, configures a JavaScript-enabled WebView and exposes this
 * activity to the page as js2java. It then loads HTML fetched by FacebookShareListRequest for the
 * current tab. The page reports its tab through resultTab, asks for a link share through
 * resultData and asks for an invitation through result. A native success is reported with
 * UploadEventRequest, and once that upload succeeds the list is fetched again with the stored tab.
 * Refresh repeats the load, while close, or back with no page history, finishes the activity.
 */
package com.lorvonor.ui.share;

import app.TivicloudController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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

import com.safedk.android.utils.Logger;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.entity.ShareInfo;
import com.lorvonor.event.exevent.ActivityResultEvent;
import com.lorvonor.event.handler.InvitationHandler;
import com.lorvonor.event.handler.ShareHandler;
import com.lorvonor.manager.ShareManager;
import com.lorvonor.network.NetworkUtil;
import com.lorvonor.network.FacebookShareListRequest;
import com.lorvonor.network.UploadEventRequest;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareWebActivity extends Activity  {
	private WebView webView;
	private ShareInfo shareInfo;
	/**
	 * Built once per instance from the base URL and used as the base for the loaded HTML, so
	 * relative links and the page's origin resolve against the share-list endpoint.
	 */
	private final String shareListUrl = NetworkUtil.getBaseUrl() + "/api/fbshare/get_share_list";
	/**
	 * Starts empty, so loads send an empty tab until the page calls resultTab.
	 */
	private String tab = "" ;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			TivicloudController.getInstance().getEventManager().dispatchEvent(new ActivityResultEvent(requestCode, resultCode, data));
		} catch (Exception e) {
			Debug.e("onActivityResult throw exception");
			Debug.e(e);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@JavascriptInterface
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before the setContentView call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		try {
			// If the extra can't be read as ShareInfo, the exception is logged and the activity
			// finishes before any view is set up.
			shareInfo = (ShareInfo) intent.getSerializableExtra("shareInfo");
		}catch (Exception e){
			Debug.w(e);
			finish();
			return;
		}

		setContentView(TR.layout.gg_share_activity);
		webView = (WebView) findViewById(TR.id.gg_webview_share);
		webView.setBackgroundColor(2);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setBlockNetworkImage(false); // 解決图片不显示

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// The 14-character prefix is stripped and the rest is opened as a view intent;
					// for example, "gavegamesystemX" opens "X".
					if (url.startsWith("gavegamesystem")) {
						String realUrl = url.substring(14);
						Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
						startActivityChecked(ShareWebActivity.this,webViewIntent);
					} else if (NetworkUtil.isPlatformUrl(url)) {
						webView.loadUrl(url);
					} else {
						// Pages of other hosts open outside, never in this view with its js2java bridge.
						startActivityChecked(ShareWebActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}

				} catch (Exception e) {
					Debug.w("ShareWebActivity", "shouldOverrideUrlLoading");
					Debug.w(e);
				}
				return true;
			}
		});

		// Exposes this activity's @JavascriptInterface methods (result, resultData, resultTab) to
		// pages as js2java; the WebView calls them on a background thread, not the UI thread.
		webView.addJavascriptInterface(ShareWebActivity.this, "js2java");
		// Remote debugging of page contents is turned on only in debuggable builds.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		loadShareList(ShareWebActivity.this, shareInfo, getTab(), shareListUrl);

		findViewById(TR.id.gg_btn_close_share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(TR.id.gg_btn_share_refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				loadShareList(ShareWebActivity.this, shareInfo, getTab(), shareListUrl);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and finishes only when there is none; both cases
		// consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@JavascriptInterface
	public void result(final String targetLink, final String quoteContent) {
		Debug.i("ShareWebActivity result ", "JavascriptInterface  message=" + quoteContent + "titie=" + targetLink);

		InvitationHandler handler = new InvitationHandler() {

			@Override
			protected void onInvitationSuccess(List userIds) {

				JSONObject object ;
				try {
					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < userIds.size(); i++) {
						jsonArray.put(userIds.get(i)) ;
					}

					object = new JSONObject() ;
					object.put("fb_to",jsonArray) ;

				} catch (JSONException e) {
					Debug.e(e);
					// A JSON error returns before any upload, so the list is not refreshed.
					return;
				}

				new UploadEventRequest(ShareWebActivity.this, shareInfo, "2", object.toString()) {
					@Override
					protected void onUploadSuccess() {
						// Reloads with the tab current when the upload finishes, not the one
						// current when the invitation began.
						loadShareList(ShareWebActivity.this, shareInfo, getTab(), shareListUrl);
					}

					@Override
					protected void onUploadFailed(int errorCode, String errorMessage) {}
					}.execute();
			}

			@Override
			protected void onInvitationFailed() {

			}

			@Override
			protected void onInvitationCancel() {

			}
		};

		TivicloudPlatform.requestInvitation(ShareWebActivity.this,targetLink, quoteContent, handler);
	}


	@JavascriptInterface
	public void resultData(final String url) {
		Debug.i("ShareWebActivity resultData", "url = "+url);
		// A null URL is ignored. Otherwise the share runs on the UI thread, because this method is
		// called from the WebView's background thread.
		if(url == null){
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				final ShareManager.ShareRequest shareRequest = new ShareManager.ShareRequest();
				shareRequest.setTargetLink(url);

				ShareHandler handler = new ShareHandler() {
					@Override
					protected void onShareSuccess(String postId) {

						JSONObject object = new JSONObject() ;
						try{
							// A successful post is reported as event type "1" with the body
							// {"content_url":url}; cancel, failure and platform errors send
							// nothing.
							object.put("content_url",url) ;
						}catch (JSONException e){
							return;
						}
						new UploadEventRequest(ShareWebActivity.this, shareInfo, "1", object.toString()){
							@Override
							protected void onUploadSuccess() {
								loadShareList(ShareWebActivity.this, shareInfo, getTab(), shareListUrl);
							}

							@Override
							protected void onUploadFailed(int errorCode, String errorMessage) {

							}

						}.execute();
					}

					@Override
					protected void onUserCancel() {

					}

					@Override
					protected void onShareFailed() {

					}

					@Override
					protected void onPlatformDisabled() {

					}

					@Override
					protected void onPlatformNotSupport() {

					}
				} ;

				TivicloudPlatform.requestShare(ShareWebActivity.this,"Facebook", shareRequest, handler);
			}
		});
	}

	@JavascriptInterface
	public void resultTab(final String tab) {
		Debug.i("ShareWebActivity resultTab  ", "JavascriptInterface  tab=" + tab);
        setTab(tab);
	}
	
	public void setTab(String tab){
		this.tab = tab;
		
	}
	
	public String getTab(){
		return tab;
	}

	/**
	 * Fetches the list HTML for the given tab and shows it when onDataReceived fires. onError
	 * leaves the current page unchanged, and exceptions while building or starting the request are
	 * only logged.
	 */
	protected void loadShareList(final Activity callerActivity, ShareInfo sInfo , final String tab, final String listUrl) {
		try {
			FacebookShareListRequest request = new FacebookShareListRequest(callerActivity,sInfo,tab) {
				@Override
				protected void onDataReceived(final String htmlString) {
					// The HTML is loaded on the main thread because WebView methods must be called
					// there; using listUrl as the base URL gives relative resources their origin.
					TivicloudController.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run() {

							webView.loadDataWithBaseURL(listUrl, htmlString, "text/html", "UTF-8", null);
						}
					});
				}
				@Override
				protected void onError(int errorCode, String errorMessage) {

				}
			};
			request.execute() ;

		} catch (Exception e) {
			Debug.e(e);
		}
	}

	/**
	 * Logs a fixed trace line, ignores a null intent, and starts any other intent from the given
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
