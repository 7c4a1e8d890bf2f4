/*
 * Shows an editable preview of a pending share and hands it to a third-party platform. onCreate
 * takes the one-shot request left in ShareManager.ShareRequest.Holder.pending and fills in its
 * message, app name, description, caption and optional image. The share button writes the edited
 * text back into the request and passes it to the platform named by the "platform_name" extra.
 * Pressing back, or finding no request, ends with a USER_CANCEL ShareEvent. Lifecycle and result
 * callbacks are forwarded to TivicloudPlatform's static hooks.
 */
package com.lorvonor.ui.share;

import app.TivicloudController;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.event.ShareEvent;
import com.lorvonor.manager.ShareManager;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

public class ShareActivity extends Activity  {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TivicloudPlatform.getInstance();
		// Results go to the platform layer before the framework handles them, and the codes are
		// then logged.
		TivicloudPlatform.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
		Debug.i("ShareActivity", "onActivityResult" +
				" requestCode = " + requestCode + " resultCode = " + resultCode);
	}

	@Override
	public void onBackPressed() {
		// Leaving with back tells listeners the share was cancelled; the share button path
		// finishes without sending this event.
		TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.USER_CANCEL, null));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before setContentView, because Android throws if content has already been
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only the exact landscape or portrait values are forced; any other configured orientation
		// leaves the activity's default in place.
		if (TivicloudController.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (TivicloudController.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(TR.layout.gg_origin_share_view);

		Intent intent = getIntent();

		final ShareManager.ShareRequest request = ShareManager.ShareRequest.Holder.pending;
		// Clearing the holder right after reading it makes the handoff single-use, so any later
		// instance sees null below.
		ShareManager.ShareRequest.Holder.pending = null;
		if (request == null) {
			// Made again after its process ended or a configuration change: the request is gone,
			// so the share ends cancelled.
			TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.USER_CANCEL, null));
			finish();
			return;
		}
		final String platformName = intent.getStringExtra("platform_name");

		final EditText editText = (EditText) findViewById(TR.id.gg_et_share);
		editText.setText(request.getMessage());

		TextView titleText = (TextView) findViewById(TR.id.gg_tv_share_appname);
		titleText.setText(request.getAppName());

		TextView descriptionText = (TextView) findViewById(TR.id.gg_tv_share_description);
		descriptionText.setText(request.getDescription());

		TextView caption = (TextView) findViewById(TR.id.gg_tv_share_caption);
		caption.setText(request.getCaption());

		findViewById(TR.id.gg_tv_sharebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The edited text replaces the request's message before sending, so the user's
				// changes reach the platform.
				request.setMessage(editText.getText().toString());
				TivicloudController.getInstance().getThirdPlatformManager().findPlatform(platformName).requestShare(request);
				finish();
			}
		});

		// Without a picture, the image view is removed from the layout with GONE rather than left
		// as an empty box.
		if (request.getPictureSource() != null){
			ImageView imageView = (ImageView) findViewById(TR.id.gg_iv_share_image);
			imageView.setImageBitmap(request.getPictureSource());
		} else {
			findViewById(TR.id.gg_iv_share_image).setVisibility(View.GONE);
		}

	}

	@Override
	protected void onStart() {
		TivicloudPlatform.getInstance();
		TivicloudPlatform.onActivityStart();
		super.onStart();
		Debug.i("ShareActivity", "onStart");
	}

	@Override
	protected void onStop() {
		TivicloudPlatform.getInstance();
		TivicloudPlatform.onActivityStop();
		super.onStop();
		Debug.i("ShareActivity", "onStop");
	}
}
