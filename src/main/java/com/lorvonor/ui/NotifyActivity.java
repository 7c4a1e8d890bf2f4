/*
 * Shows notices from a JSON array in the intent's data extra as pages you can swipe, with a row of
 * dots marking the current one. loadNotices turns each entry into a NotifyItem and a
 * NotifyFragment and adds one dot for it. It then wires up the pager, the close button and the
 * page listeners. A notice whose report flag is set is reported once, through NoticeReporter, when
 * its page is shown. If any notice is not cancelable, closing also asks the controller to finish
 * its activity.
 */
package com.lorvonor.ui;

import app.TivicloudController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvonor.network.EventRequest;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyActivity extends FragmentActivity {

	protected ViewPager viewPager;
	protected LinearLayout indicatorLayout;
	protected NotifyPagerAdapter pagerAdapter;
	private NotifyFragment[] fragments;
	private NotifyItem[] items;
	/**
	 * Index of the dot that is enabled right now; onPageScrolled moves it.
	 */
	private int currentPage = 0;
	/**
	 * Starts true and is ANDed with each notice's cancelable flag, so a single false entry makes
	 * it false.
	 */
	private boolean allCancelable = true;
	protected Button closeButton;

	@Override
	public void onBackPressed() {
		close();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(TivicloudController.getInstance().getScreenOrientation());
		setContentView(TR.layout.gg_notify_activity);
		loadNotices(getIntent().getStringExtra("data"));
	}

	@Override
	protected void onDestroy() {
		Debug.i("Notify Activity onDestroy" + allCancelable);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void loadNotices(String noticesJson) {
		try {
			viewPager = (ViewPager) findViewById(TR.id.gg_vp);
			indicatorLayout = (LinearLayout) findViewById(TR.id.gg_indicator);
			closeButton = (Button) findViewById(TR.id.gg_btn_notify_close);

			// Missing or malformed JSON throws into the catch below, which finishes the activity
			// before the pager is set up.
			JSONArray fragmentArray = new JSONArray(noticesJson);

			items = new NotifyItem[fragmentArray.length()];
			fragments = new NotifyFragment[fragmentArray.length()];
			for (int i = 0; i < fragmentArray.length(); i++) {
				JSONObject fragmentObject = fragmentArray.getJSONObject(i);
				NotifyItem item = new NotifyItem(fragmentObject);
				items[i] = item;
				fragments[i] = new NotifyFragment(item, fragmentObject.toString());
				allCancelable &= item.cancelable;
				// indicator

				View indicator = new View(this);
				indicator.setBackgroundResource(TR.drawable.gg_circle_indicator);
				indicator.setEnabled(false);
				// Dots are 30 by 30 pixels, with a 10-pixel gap before every dot except the first.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 30);
				if (i != 0) {
					layoutParams.leftMargin = 10;
				}
				indicatorLayout.addView(indicator, layoutParams);
			}
		} catch (Exception e) {
			Debug.w(e);
			finish();
			return;
		}
		pagerAdapter = new NotifyPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		currentPage = 0;

		// The first dot starts enabled to match page 0.
		indicatorLayout.getChildAt(0).setEnabled(true);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				close();
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				// Turns off the old dot and turns on the one at position, then records position so
				// the next call knows which dot to turn off.
				indicatorLayout.getChildAt(currentPage).setEnabled(false);
				indicatorLayout.getChildAt(position).setEnabled(true);
				currentPage = position;
			}

			@Override
			public void onPageSelected(int position) {
				Debug.d("onPageSelected " + position + " r = " + items[position].report);
				reportNotice(items[position]);
			}
		});
		viewPager.setCurrentItem(0);
		// Page 0 is already current, so the first notice is reported directly here.
		reportNotice(items[0]);
	}

	protected void reportNotice(final NotifyItem item) {
		// The flag is cleared before the request, so swiping back to a page never reports it
		// twice.
		if (item.report) {
			item.report = false;
			new NoticeReporter(item.id).execute();
		}
	}

	protected void close() {
		Debug.i("cancel??" + allCancelable);
		// A non-cancelable notice makes closing finish the controller's activity as well as this
		// screen.
		if (!allCancelable) {
			TivicloudController.getInstance().finishActivity();
		}
		finish();
	}

	/**
	 * Sends one event for a notice id and only logs the reply or the error code.
	 */
	static class NoticeReporter extends EventRequest {
		public NoticeReporter(int noticeId) {
			super(noticeId);
		}

		@Override
		protected void onSuccess(JSONObject jsonObj) {
			Debug.i("reportEvent " + jsonObj.toString());
		}

		@Override
		protected void onError(int code, String msg) {
			Debug.i("reportEvent " + code);
		}
	}

	public class NotifyPagerAdapter extends FragmentPagerAdapter {
		public NotifyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// fragments is filled in loadNotices before the adapter is made, so its length is the
			// page count.
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}
	}

	public class NotifyItem {
		public int id = 0;
		public String subject = "";
		public String content = "";
		public String url = "";
		public boolean report = false;
		public boolean cancelable = true;
		public String action = "";
		public String btnName = "";

		/**
		 * Keys are read in order, and the first missing or mistyped key stops parsing and leaves
		 * later fields at their defaults; for example, without url, report stays false and
		 * cancelable stays true.
		 */
		public NotifyItem(JSONObject data) {
			try {
				id = data.getInt("id");
				subject = data.getString("subject");
				content = data.getString("content");
				url = data.getString("url");
				report = data.getBoolean("report");
				cancelable = data.getBoolean("cancelable");
				action = data.getString("action");
				btnName = data.getString("btn_name");
			} catch (JSONException e) {
				Debug.w(e);
			}
		}
	}

}
