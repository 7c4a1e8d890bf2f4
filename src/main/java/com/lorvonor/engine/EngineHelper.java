/*
 * Keeps a shared static list and a routine that walks permission grant results, folding them into
 * one all-granted flag.
 */
package com.lorvonor.engine;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public abstract class EngineHelper {
	protected static ArrayList cache = new ArrayList();

	public static void verifyAllZero(int requestCode, String permissions[],
			int[] grantResults, Context context) {
		boolean pass = true;
		for (int i = 0; i < grantResults.length; i++) {
			// pass stays true only while each entry equals PERMISSION_GRANTED; an empty array
			// leaves it true.
			pass = (pass && grantResults[i] == PackageManager.PERMISSION_GRANTED);
		}
	}
}
