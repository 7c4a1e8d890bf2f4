/*
 * Shows an update notice page in a full-screen WebView, taking the page address and a force flag
 * from the launching intent. A force_update of 0 lets the user leave through the close button or
 * the back key. Any other value hides the button and swallows back, so the screen stays up. Links
 * with the gavegamesystem prefix open outside the app, and all other links load in the same
 * WebView.
 */
package com.lorvonor.ui;

import app.TivicloudController;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

public class CheckVersionActivity extends Activity {
	String descriptionUrl;
	int forceUpdate;
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			// A missing or non-numeric force_update makes parseInt throw, and the screen closes
			// before any layout is set.
			forceUpdate = Integer.parseInt(getIntent().getStringExtra("force_update"));
			descriptionUrl = getIntent().getStringExtra("description_url");
		} catch (Exception e) {
			Debug.w(e);
			finish();
			return;
		}

		setContentView(TR.layout.gg_check_activity);
		webView = (WebView) findViewById(TR.id.gg_webview_check);
		// 设置javascript
		webView.getSettings().setJavaScriptEnabled(true);
		// 启用DOM存储
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 设置文件编码格式
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// 设置网页能否加载图片
		webView.getSettings().setBlockNetworkImage(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// The prefix is 14 characters long, so substring(14) keeps only the address
					// after it, which goes to whatever app handles ACTION_VIEW for it.
					if (url.startsWith("gavegamesystem")) {
						String link = url.substring(14);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						startActivity(intent);
					} else {
						// 如果不是通过startActivity跳转，则使用这个方法，在WebView中显示要跳转的页面
						webView.loadUrl(url);
					}
				} catch (Exception e) {
					Debug.w("CheckVersionActivity", "shouldOverrideUrlLoading");
					Debug.w(e);
				}
				// Returning true in every case tells WebView the URL was dealt with here, even
				// after a caught exception.
				return true;
			}
		});

		TivicloudController.getInstance().runOnMainThread(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl(descriptionUrl);
			}
		});
		if (forceUpdate == 0) {
			findViewById(TR.id.gg_btn_close_check).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		} else {
			findViewById(TR.id.gg_btn_close_check).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history and finishes only when none is left; when
		// forceUpdate is nonzero the key is consumed and nothing happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (forceUpdate == 0) {
				if (webView != null) {
					if (webView.canGoBack()) {
						webView.goBack();
						return true;
					}
				}
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
