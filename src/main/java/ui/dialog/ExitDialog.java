/*
 * Shows a non-cancelable exit dialog with confirm and cancel buttons on the activity's UI thread,
 * and reports the chosen button through ExitCallback. The button and message texts come from
 * TivicloudString fields that ResourceInjector fills in.
 */
package ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorvonor.utils.TivicloudString;

public class ExitDialog {
	public interface ExitCallback {
		void onConfirm();
		void onCancel();
	}

	private void showDialog(final Activity activity, final ExitCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// With setCancelable(false), the back key and outside touches do not close the dialog, so
		// it closes through one of the two buttons.
		builder.setMessage(TivicloudString.exit_title)
				.setCancelable(false)
				.setPositiveButton(TivicloudString.exit_confirm, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						callback.onConfirm();
					}
				})
				.setNegativeButton(TivicloudString.exit_cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						callback.onCancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showExitDialog(final Activity activity, final ExitCallback callback) {
		// Android views must be built on the UI thread, so callers on any thread can show the
		// dialog this way.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(activity, callback);
			}
		});
	}
}
