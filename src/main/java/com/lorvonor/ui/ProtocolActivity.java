package com.lorvonor.ui;

import app.TivicloudController;

import android.app.Activity;
import android.content.Context;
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

import com.safedk.android.utils.Logger;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

public class ProtocolActivity extends Activity {
	private WebView webView;
	String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Must run before setContentView below, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try
		{
			url = getIntent().getStringExtra("url");
			if (url != null && url.startsWith("agreement://")){
				url = url.replaceFirst("agreement://", "https://");
			}
		} catch (Exception e) {
			Debug.w(e);
			finish();
			return;
		}

		setContentView(TR.layout.gg_protocol_activity);

		this.webView = (WebView)findViewById(TR.id.gg_webview_protocol);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 设置字符编码
		this.webView.getSettings().setDefaultTextEncodingName("utf-8");
		//不拦截网络图片请求
		this.webView.getSettings().setBlockNetworkImage(false);

		this.webView.setWebChromeClient(new WebChromeClient());

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// A certificate error cancels the load.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Debug.e(" shouldOverrideUrlLoading  " + url);
					if (url.startsWith("agreement://")){
						url = url.replaceFirst("agreement://", "https://");
					}
					if (url.startsWith("gavegamesystem")) {
						url = url.substring("gavegamesystem".length());
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivityChecked(ProtocolActivity.this, intent);
					} else {
						ProtocolActivity.this.webView.loadUrl(url);
					}
				} catch (Exception e) {
					Debug.w("ProtocolActivity", "shouldOverrideUrlLoading");
					Debug.w(e);
				}
				// Always true, so each navigation goes through this method's own load or intent.
				return true;
			}
		});
		TivicloudController.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ProtocolActivity.this.webView.loadUrl(url);
			}
		});
		findViewById(TR.id.gg_iv_protocol_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back through the page history first; the screen closes only when there is
				// nothing to go back to.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
					return;
				}
				finish();
			}
		});
		findViewById(TR.id.gg_iv_protocol_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView != null && this.webView.canGoBack()){
				this.webView.goBack();
				return true;
			}
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts the intent from the given context, doing nothing for a null intent, after writing a
	 * fixed log line.
	 */
	public static void startActivityChecked(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
