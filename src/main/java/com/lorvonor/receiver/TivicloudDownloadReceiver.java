/*
 * Reacts to download-complete broadcasts. When the finished id matches the one saved in the
 * "download_id" preferences, it asks DownloadManager for the file's local URI. If a file is found,
 * it broadcasts an ACTION_MAIN intent with "data" = "DOWNLOAD_COMPLETE".
 */
package com.lorvonor.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lorvonor.utils.Debug;

import java.io.File;

public class TivicloudDownloadReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			final long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);

			Debug.e("dddddddd","completeDownloadId=="+completeDownloadId);


			// A missing saved id reads as 0, while a missing extra reads as -1, so the two
			// defaults never match each other.
			long downloadId = context.getSharedPreferences("download_id", Context.MODE_PRIVATE).getLong("download_id",0l);

			if(completeDownloadId==downloadId) {
				File localFile =getDownloadedFile(downloadId,(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE));
				if(localFile!=null) {
					Debug.w("TivicloudDownloadRecevier", "TivicloudDownloadRecevier111+ ");
					Intent completeIntent = new Intent(Intent.ACTION_MAIN);
					completeIntent.putExtra("data", "DOWNLOAD_COMPLETE");
					context.sendBroadcast(completeIntent);

				}
			}

		}
	}
	
	protected File getDownloadedFile(final long downloadId,DownloadManager dm) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor cursor = null;
		try {
			cursor = dm.query(query);
			// Returns null when no row matches the id. A File is built from the URI path without
			// checking that it exists.
			if (cursor!=null && cursor.moveToFirst()){
				String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				Debug.e("getFilePath", filePath);
				return new File(Uri.parse(filePath).getPath());
			} else {
				return null;
			}
		} catch (Exception e) {
			Debug.w("getFilePath", "getFilePath throws Exception : ");
			Debug.w(e);
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		return null;
	}
}
