/*
 * Shows a privacy agreement page in a full-screen WebView with agree and refuse buttons, and
 * reports the choice through a static callback set before launch. Agreeing stores the flag in
 * PrivacyPrefs, while refusing stores nothing. Back, whether from the key, onBackPressed or the
 * API 33 dispatcher, only steps back in web history and never closes the screen. That leaves the
 * two buttons as the only way out. Links are rewritten or sent to other apps by their prefix in
 * the WebView client.
 */
package com.lorvonor.ui;

import app.TivicloudController;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.security.PrivacyPrefs;

import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

public class PrivacyAgreementActivity extends Activity {

	private OnBackInvokedCallback backInvokedCallback;
	public static interface PrivacyCallback {
		void onRefuse();
		void onAgree();
	}

	/**
	 * Static, so it outlives any one instance and stays set until replaced; when it is null the
	 * choice is only stored.
	 */
	private static PrivacyCallback callback;

	public static void setCallback(PrivacyCallback cb) {
		callback = cb;
	}


	private WebView webView;
	private String url;

	@Override
	public void onBackPressed() {
		goBackWebView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			url = getIntent().getStringExtra("url");
		} catch (Exception e) {
			Debug.w(e);
			finish();
			return;
		}

		setContentView(TR.layout.gg_privacy_agreement_dialog);
		webView = findViewById(TR.id.gg_webview_dialog_privacy);
		
		// 设置背景透明
		webView.setBackgroundColor(2);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setBlockNetworkImage(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// 页面加载完成后确保透明
				view.setBackgroundColor(2);
				// 注入JavaScript来透明化网页背景
				view.evaluateJavascript(
					"(function(){" +
					"document.body.style.backgroundColor='transparent';" +
					"document.documentElement.style.backgroundColor='transparent';" +
					"})();", null
				);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					if (url.startsWith("agreement://")) {
						String realUrl = url.replaceFirst("agreement://", "https://");
						view.loadUrl(realUrl);
						return true;
					}
					if (url.startsWith("gavegamesystem")) {
						String link = url.substring(14);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						startActivity(intent);
						return true;
					}
				} catch (Exception e) {
					Debug.w("PrivacyAgreementActivity", "shouldOverrideUrlLoading");
					Debug.w(e);
				}
				// Returning false lets the WebView load any other URL itself, including after a
				// caught exception.
				return false;
			}
		});

		TivicloudController.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});

		Button agreeButton = findViewById(TR.id.gg_button_agree);
		Button refuseButton = findViewById(TR.id.gg_button_refuse);

		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is saved before finish and the callback, so it is stored even if
				// onAgree throws.
				PrivacyPrefs.setPrivacyAgreed(PrivacyAgreementActivity.this, true);
				finish();
				if (callback != null) {
					callback.onAgree();
				}
			}
		});

		refuseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refusing leaves the stored flag unchanged.
				finish();
				if (callback != null) {
					callback.onRefuse();
				}
			}
		});

		registerBackCallback();
	}

	@Override
	protected void onDestroy() {
		// Only API 33 and later have the dispatcher; the callback is dropped here so it does not
		// outlive the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
			backInvokedCallback = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackWebView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns whether history was used, but every caller ignores the result and back is consumed
	 * either way.
	 */
	private boolean goBackWebView() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration also runs on every resume; registerBackCallback removes the previous
		// callback first, so onCreate followed by onResume leaves only one.
		registerBackCallback();
	}

	private void registerBackCallback() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return;
		}
		if (backInvokedCallback != null) {
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
		}
		backInvokedCallback = new OnBackInvokedCallback() {
			@Override
			public void onBackInvoked() {
				goBackWebView();
			}
		};
		// Overlay priority puts this callback ahead of default back handling, so on these versions
		// back never finishes the activity.
		getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, backInvokedCallback);
	}


}
