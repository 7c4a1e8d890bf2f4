/*
 * Base class for fragment-hosting screens that report their lifecycle to the controller and the
 * platform. Each instance pushes itself onto the controller's activity manager when created and
 * pops it on destroy. It passes activity results and start/stop to the platform, and it ignores
 * touches that land outside its window.
 */
package com.lorvonor.ui;

import app.TivicloudController;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorvonor.engine.TivicloudPlatform;

public abstract class LoginActivity extends FragmentActivity {

	protected FragmentManager fragmentManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The platform sees each result before the framework's own handling in super.
		TivicloudPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TivicloudController.getInstance().getActivityManager().pushActivity(this);
		fragmentManager = this.getSupportFragmentManager();

	}

	@Override
	protected void onDestroy() {
		// The controller may already be gone at destroy time, and then the pop is skipped.
		if (TivicloudController.getInstance() != null) {
			TivicloudController.getInstance().getActivityManager().popActivity();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		TivicloudPlatform.getInstance().onActivityStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		TivicloudPlatform.getInstance().onActivityStop();
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Consuming the down event here keeps it from super, whose default handling can finish
			// the activity on an outside touch.
			if (isTouchOutside(this, event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	private boolean isTouchOutside(Activity act, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(act).getScaledWindowTouchSlop();
		final View decorView = act.getWindow().getDecorView();
		// The window bounds are widened by the touch slop: with a 600-pixel-wide decor and a slop
		// of 10, x = 605 counts as inside and x = 611 as outside.
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
	}
}
