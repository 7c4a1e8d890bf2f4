/*
 * Handles the install-referrer broadcast. It URL-decodes the referrer, reports it as an
 * "install_referrer" statistics event, and stores it in the "SevengaReferrer" preferences if
 * reporting throws. It then forwards the same intent by reflection to Adjust's ReferrerReceiver
 * when that class can be loaded.
 */
package com.lorvonor.receiver;

import app.TivicloudController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lorvonor.utils.Debug;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TivicloudReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Debug.d("TivicloudReferrerReceiver", "Receive Intent : " + intent.getAction());
		if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")){
			String rawReferrer = intent.getStringExtra("referrer");
			// The one-argument URLDecoder.decode uses the platform default charset. A missing
			// extra stays null and is still sent or saved as null.
			String referrer = rawReferrer != null ? URLDecoder.decode(rawReferrer) : null;
			// The application context is used from here on, including for the preferences
			// fallback.
			if(context.getApplicationContext() != null)
				context = context.getApplicationContext();
			
			if(referrer == null || referrer.length()==0)
				Debug.d("TivicloudReferrerReceiver", "Have No Referrer.");
			else
				Debug.d("TivicloudReferrerReceiver", "Referrer:" + referrer);
			
			try{
				Map<String, String> args = new HashMap<>();
				args.put("referrer", referrer);
				TivicloudController.getInstance().getStatisticManager().sendEvent("install_referrer", args, false);
				
			}catch(Exception e){
				Debug.w("TivicloudReferrerReceiver", "Send Referrer throw Exceptions.Try save it.");
				Debug.w(e);
				SharedPreferences sp = context.getSharedPreferences("SevengaReferrer", Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.putString("Referrer", referrer);
				// commit() writes synchronously, so the value is stored before onReceive
				// continues.
				editor.commit();
			}

			try{
				// Any failure here, such as the class being absent, is only logged and has no
				// effect on the statistics step above.
				Class<?> adjustReceiverClass = Class.forName("com.adjust.sdk.ReferrerReceiver");
				Object adjustReceiver = adjustReceiverClass.newInstance();
				Method onReceiveMethod = adjustReceiverClass.getDeclaredMethod("onReceive", Context.class, Intent.class);
				onReceiveMethod.invoke(adjustReceiver, context, intent);
			}catch(Exception e){
				Debug.w("TivicloudReferrerReceiver", "Error when calling adjust's ReferrerReceiver");
				Debug.w(e);
			}
			
		}
	}
}
