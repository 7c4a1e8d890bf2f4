/*
 * Shows one notice item in a fragment, in one of three modes picked by the item's action: plain
 * text, text with a button that opens a link outside the app, or a web page in an embedded
 * WebView. The item comes from the two-argument constructor or, when the system re-creates the
 * fragment, from the "notice" JSON string kept in the arguments, which onCreate parses.
 * onCreateView inflates the layout once, keeps it in rootView and fills it through showNotify.
 * Later calls return that same view, which onDestroyView first detaches from its parent. Pages on
 * the platform's own hosts get this object as the "js2java" script bridge, through which getInfo
 * and openSystemWebvew can be called.
 */
package com.lorvonor.ui;

import app.TivicloudController;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.safedk.android.utils.Logger;
import com.lorvonor.entity.User;
import com.lorvonor.network.NetworkUtil;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyFragment extends Fragment {
   
    /**
     * The item being shown; still null after a system re-creation until onCreate rebuilds it from
     * the arguments.
     */
    private NotifyActivity.NotifyItem notifyInfo;
    /**
     * Kept across view re-creation, so the WebView and its loaded page are reused instead of being
     * built again.
     */
    private View rootView;
    private WebView webView;
    private Button confirmButton;
    private TextView titleView;
    private TextView contentView;
    
    /**
     * Used when the system re-creates the fragment; notifyInfo is then null and comes from the
     * arguments in onCreate.
     */
    public NotifyFragment() {
	}

    public NotifyFragment(NotifyActivity.NotifyItem item, String notice) {
		this.notifyInfo = item;
		// The notice also goes in the arguments, for the fragment the system makes again (onCreate).
		Bundle args = new Bundle();
		args.putString("notice", notice);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null here only for a re-created fragment. The item is an inner class of the host, so the
		// host activity must be a NotifyActivity. If the JSON does not parse, notifyInfo stays
		// null.
		if(notifyInfo == null) {
			try {
				notifyInfo = ((NotifyActivity) getActivity()).new NotifyItem(new JSONObject(getArguments().getString("notice")));
			} catch (JSONException e) {
				Debug.w(e);
			}
		}
	}
    

    /**
     * Page scripts call this as js2java.getInfo(). It returns a JSON object string of app,
     * platform and channel ids and udid, plus user_id and login_token when a user is active. An
     * exception stops the filling, but the keys already put are still returned, e.g. only the
     * three ids if the user session lookup throws.
     */
    @JavascriptInterface
	public String getInfo() {

		Debug.i("WebviewActivity getInfo pid = "+android.os.Process.myPid()+" , tid = "+android.os.Process.myTid()+" , uid = "+android.os.Process.myUid());
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("app_id", TivicloudController.getInstance().getAppId());
			map.put("platform_id", TivicloudController.getInstance().getPlatformId());
            map.put("channel_id", TivicloudController.getInstance().getChannelId());
			User user = TivicloudController.getInstance().getUserSession().getActiveUser();
			if(user != null) {
				map.put("user_id", user.getUserId());
				map.put("login_token", user.getToken());
			}
			map.put("udid", TivicloudController.getInstance().getSystemInfo().udid);
		} catch (Exception e) {
			Debug.w(e);
		}
		// Only the key names are logged, so the token value does not reach the log.
		Debug.i("js bridge getInfo", map.keySet().toString());
		return new JSONObject(map).toString();
	}
	
	@JavascriptInterface
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Debug.i("onCreateView event " + notifyInfo.id +" "+notifyInfo.subject);	
		
		// Inflated only on the first call; a later view creation returns the same rootView with
		// its page and settings kept.
		if(rootView == null) {
			rootView = inflater.inflate(
					TR.layout.gg_notify_stage, container, false);
			
			webView = rootView.findViewById(TR.id.gg_webview_notify);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// 设置字符编码
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			//不拦截网络图片请求
			webView.getSettings().setBlockNetworkImage(false);
			titleView = rootView.findViewById(TR.id.gg_tv_title);
			contentView = rootView.findViewById(TR.id.gg_tv_content);
			confirmButton = rootView.findViewById(TR.id.gg_btn_notify_confirm);
			// All four views must be looked up first, because the showNotify branches touch them.
			showNotify(this.notifyInfo);
		}
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		Debug.i("onDestroy event " + notifyInfo.id +" "+notifyInfo.subject);	
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Debug.i("onDestroyView event " + notifyInfo.id +" "+notifyInfo.subject);	
		
		// A view that still has a parent cannot be added to another container, so it is detached
		// here to let onCreateView return it again.
		if(rootView != null) {
			ViewGroup p = (ViewGroup)rootView .getParent(); 
			p.removeView(rootView);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Debug.i("onDetach event " + notifyInfo.id +" "+notifyInfo.subject);	
		super.onDetach();
	}
	
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW. Errors, such as no matching activity,
	 * are logged and dropped.
	 */
	@JavascriptInterface
	public void openSystemWebvew(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startFragmentActivityChecked(NotifyFragment.this, intent);
		} catch (Exception e) {
			Debug.e(e);
		}
	}
	
	protected void showNotify(NotifyActivity.NotifyItem item) {
		// Compares item.action exactly. A value other than the three cases leaves every view as
		// the layout inflated it.
		switch(item.action) {
		case "text":
			webView.setVisibility(View.GONE);
			confirmButton.setVisibility(View.GONE);
			titleView.setText(item.subject);
			contentView.setText(item.content);
			confirmButton.setText(item.btnName);
			break;

		case "redirect":
			webView.setVisibility(View.GONE);
			titleView.setText(item.subject);
			contentView.setText(item.content);
			confirmButton.setText(item.btnName);
			final String url = item.url;
			// With a null url the button stays visible but has no click listener.
			if(url != null) {
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openSystemWebvew(url);
					}
				});
			}
			break;
		case "url":
			titleView.setVisibility(View.GONE);
			contentView.setVisibility(View.GONE);
			confirmButton.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);

			String pageUrl = item.url;
			// Only a page of the platform's own hosts gets the js2java bridge, which hands out the login.
			final boolean platformPage = NetworkUtil.isPlatformUrl(pageUrl);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					Debug.i("onReceivedSslError");
					// Any certificate error cancels the load rather than continuing.
					handler.cancel();
				};
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Debug.i("shouldOverrideUrlLoading"+url);
					// On a platform page, a link to another http host goes to the system browser.
					// On any other page, every http link loads in place. Schemes such as "mailto:"
					// always leave the app.
					if((url.startsWith("http")||url.startsWith("https")) && (!platformPage || NetworkUtil.isPlatformUrl(url))) {
						webView.loadUrl(url);
					}else {//非网络协议,或带 js2java 的页面中其他站点的网页,调系统浏览器打开。
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startFragmentActivityChecked(NotifyFragment.this, intent);
						}catch(Exception e) {
							Debug.w(e);
						}
						
					}
					// True in every branch, so the WebView never loads a URL on its own.
					return true;
				};
			});	
			
			if(platformPage) {
				// Added before the load below, so the first page can already reach js2java.
				webView.addJavascriptInterface(this, "js2java");
			}
			
			TivicloudController.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(pageUrl);
				}
			});
			
			// The app does not save downloads; the download URL goes to the outside viewer.
			webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
						long contentLength) {
					Debug.d("DownloadListener"+url);
					openSystemWebvew(url);
				}
			});		
			
			break;
		}
	}

	/**
	 * Starts the intent from the fragment, doing nothing for a null intent, after writing a fixed
	 * log line. The fragment must be attached to an activity.
	 */
	public static void startFragmentActivityChecked(Fragment fragment, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		fragment.startActivity(intent);
	}

}
