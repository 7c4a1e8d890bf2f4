/*
 * Startup screen that fades through splash images from the app's assets and then opens the main
 * activity named in a string table. showSplash reads the main class name and duration from
 * TivicloudString static fields, first injecting resources if either is null. It then builds a
 * full-screen ImageView and gathers every non-empty "splash_path_" field. playSplashSequence shows
 * the images in turn, each fading in over splashDuration milliseconds, and launchActivity then
 * starts the main activity and finishes this one. With no paths, or on an exception during setup,
 * it goes straight to the main activity.
 */
package com.lorvonor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.safedk.android.utils.Logger;
import com.lorvonor.engine.EngineHelper;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;

import app.security.ResourceInjector;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
	/**
	 * Milliseconds per image; showSplash replaces it with the parsed setting.
	 */
	protected long splashDuration = 500L;
	protected String mainActivity;
	protected List<String> splashPaths;
	protected ImageView splashView;
	protected RelativeLayout rootLayout;

	/**
	 * Null, empty, "null" in any case, or non-numeric text all give 500. E.g. "1500" gives 1500
	 * ms, while "1.5s" logs a warning and gives 500.
	 */
	private static long parseDuration(String value) {
		long defaultDuration = 500L;
		if ((value == null) || (value.length() == 0) || ("null".equalsIgnoreCase(value))) {
			return defaultDuration;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			Debug.w("SplashActivity", "invalid splash_duration: " + value);
		}
		return defaultDuration;
	}

	protected List<String> loadSplashPaths() {
		List<String> result = new ArrayList<>();
		// getFields returns public fields only, in no particular order, so the image order follows
		// reflection order.
		Field[] fields = TivicloudString.class.getFields();
		int len = fields.length;
		for (int i = 0; i < len; i++) {
			Field f = fields[i];
			if (f.getName().startsWith("splash_path_")) {
				try {
					// get(null) reads the static value. A value that is null, empty or the text
					// "null" is skipped.
					String path = (String)f.get(null);
					if ((path != null) && (!path.equals("null")) && (path.length() > 0)) {
						result.add(path);
					}
				} catch (IllegalArgumentException e) {
					Debug.w("SplashActivity", "IllegalArgumentException");
					Debug.w(e);
				} catch (IllegalAccessException e) {
					Debug.w("SplashActivity", "IllegalAccessException");
					Debug.w(e);
				}
			}
		}
		return result;
	}

	protected void showSplash() {
		// onCreate already runs on the UI thread, so this runs at once; the views must be built on
		// that thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Must come before any TivicloudString field is read, since the injection may
					// be what fills them.
					SplashActivity.this.ensureStrings();
					SplashActivity.this.mainActivity = TivicloudString.main_activity;
					SplashActivity.this.splashDuration = SplashActivity.parseDuration(TivicloudString.splash_duration);
					SplashActivity.this.rootLayout = new RelativeLayout(SplashActivity.this);
					SplashActivity.this.setContentView(SplashActivity.this.rootLayout);

					SplashActivity.this.splashView = new ImageView(SplashActivity.this);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					SplashActivity.this.splashView.setLayoutParams(layoutParams);
					SplashActivity.this.splashView.setScaleType(ImageView.ScaleType.FIT_XY);
					SplashActivity.this.rootLayout.addView(SplashActivity.this.splashView);

					SplashActivity.this.splashPaths = SplashActivity.this.loadSplashPaths();
					Debug.w("SplashActivity size = " + SplashActivity.this.splashPaths.size());
					// E.g. three paths start the chain as playSplashSequence(view, 0, 3).
					if (SplashActivity.this.splashPaths.size() > 0) {
						SplashActivity.this.playSplashSequence(SplashActivity.this.splashView, 0, SplashActivity.this.splashPaths.size());
					} else {
						SplashActivity.this.launchActivity(SplashActivity.this.mainActivity);
					}
				} catch (Exception e) {
					// If setup failed before the class name was read, it is read here so the
					// launch still has a target.
					if (SplashActivity.this.mainActivity == null) {
						SplashActivity.this.ensureStrings();
						SplashActivity.this.mainActivity = TivicloudString.main_activity;
					}
					SplashActivity.this.launchActivity(SplashActivity.this.mainActivity);
					Debug.w("SplashActivity");
					Debug.w(e);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 如果当前，不是最底层的，就不处理资源初始化
		if( !isTaskRoot() ) {
			Debug.e("Tivicloud", "isTaskRoot , then return");
			finish();
			return;
		}
		Debug.i("Tivicloud", "SplashActivity onCreate");
		// Requested before showSplash calls setContentView, as the framework requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		showSplash();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try{
			// Permission results go to the engine helper. An exception there is logged so the
			// superclass call still runs.
			EngineHelper.verifyAllZero(requestCode, permissions, grantResults, this);
		}catch (Exception e) {
			Debug.e(" throw exception");
			Debug.e(e);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Starts the named class within this app's package. A null or empty name skips the start, but
	 * finish still runs, so this screen always closes. overridePendingTransition(0, 0) removes the
	 * switch animation.
	 */
	protected void launchActivity(String activity) {
		try {
			if ((activity != null) && (activity.length() > 0)) {
				Intent intent = new Intent();
				intent.setClassName(this, activity);
				startActivityChecked(this, intent);
				overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			Debug.e("SplashActivity");
			Debug.e(e);
		}
		finish();
	}

	private void ensureStrings() {
		// Injection runs only when one of the two fields is null; values already set are kept.
		if ((TivicloudString.splash_duration != null) && (TivicloudString.main_activity != null)) {
			return;
		}
		try {
			ResourceInjector.injectResources(getApplicationContext());
		} catch (Exception e) {
			Debug.w("SplashActivity", "ensureTivicloudStrings failed");
			Debug.w(e);
		}
	}

	/**
	 * Shows image index and fades it from 0.1 to full alpha; the end callback calls again with
	 * index + 1 until index reaches count - 1. With count 3, images 0, 1 and 2 each take
	 * splashDuration, then the launch follows. If mainActivity is empty at the end, the last image
	 * stays on screen.
	 */
	protected void playSplashSequence(final ImageView imageView, final int index, final int count) {
		Animation animation = new AlphaAnimation(0.1F, 1.0F);
		animation.setDuration(this.splashDuration);

		// The bitmap is set before the animation starts, so the new image is what fades in.
		setSplashImage(imageView, this.splashPaths.get(index));
		imageView.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (index < count - 1) {
					SplashActivity.this.playSplashSequence(imageView, index + 1, count);
				} else if ((SplashActivity.this.mainActivity != null) && (SplashActivity.this.mainActivity.length() > 0)) {
					SplashActivity.this.launchActivity(SplashActivity.this.mainActivity);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
	}

	protected void setSplashImage(ImageView imageView, String imgName) {
		try {
			// Draws into the splashView field. A null bitmap from loadBitmap leaves the view
			// empty.
			this.splashView.setImageBitmap(loadBitmap(imgName));
		} catch (Exception e) {
			Debug.w("SplashActivity", "setImage");
			Debug.w(e);
		}
	}

	/**
	 * Opens the name as a path under the assets root; returns null if the asset cannot be opened.
	 */
	protected Bitmap loadBitmap(String name) {
		AssetManager assetManager = getResources().getAssets();
		Bitmap bitmap = null;
		try {
			InputStream is = assetManager.open(name);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Debug.w("SplashActivity", "IOException");
			Debug.w(e);
		}
		return bitmap;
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
