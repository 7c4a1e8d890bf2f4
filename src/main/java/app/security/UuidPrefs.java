/*
 * Saves and reads one UUID string under a single key in its own private preferences file. getUuid
 * returns null until saveUuid has stored a value.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lorvonor.utils.Debug;

import java.io.File;

abstract public class UuidPrefs {
	public static String logTag = "TivicloudSDK-UdidUtil";
	
	private static final String galleryDir = Environment.DIRECTORY_PICTURES + File.separator + "gavegame";

	/**
	 * 將uuid放入SharedPreference
	 */
	public static void saveUuid(Context context, String uuid){
		Debug.i(logTag,"writeUuidToSharedPreferences: "+" "+uuid);
		SharedPreferences prefs = context.getSharedPreferences("gavegameUUID",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gavegameUUID", uuid);
		// apply() writes to disk in the background, but getUuid sees the new value right away.
		editor.apply();
	}

	/**
	 * 從SharedPreference 取得 uuid
	 */
	public static String getUuid(Context context){
		SharedPreferences prefs = context.getSharedPreferences("gavegameUUID",Context.MODE_PRIVATE);
		return prefs.getString("gavegameUUID",null);
	}
}
