/*
 * Application subclass that forwards its base-context attach, create and terminate callbacks to
 * TivicloudPlatform, each after the superclass call. onCreate also turns on Debug once the
 * platform has seen the application.
 */
package com.lorvonor.engine;

import android.app.Application;
import android.content.Context;

import com.lorvonor.utils.Debug;
import com.lorvonor.utils.NotProguard;

public class TivicloudApplication extends Application implements
		NotProguard {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		TivicloudPlatform.onApplicationAttachBaseContext(base);
	}

	@Override
	public Context getApplicationContext() {
		return super.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		TivicloudPlatform.onApplicationCreate(this);
		Debug.setDebug(true);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		TivicloudPlatform.onApplicationTerminate(this);
	}

}
