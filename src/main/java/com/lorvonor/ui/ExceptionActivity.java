/*
 * Shows the text passed in the intent's Exception extra on a plain full-screen page titled
 * Uncatched Exception, and closes on back.
 */
package com.lorvonor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ExceptionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle("Uncatched Exception");
		LinearLayout view = new LinearLayout(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final TextView textView = new TextView(this);
		textView.setText(intent.getStringExtra("Exception"));
		ListView listView = new ListView(this);
		// The adapter reports one row and always returns the same TextView, so the whole text sits
		// in a single list row that the ListView can scroll.
		listView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return textView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				// No data model backs the row, so getItem returns null and getItemId just echoes
				// the position.
				return null;
			}

			@Override
			public int getCount() {
				return 1;
			}
		});

		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		view.addView(listView);
		setContentView(view);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
