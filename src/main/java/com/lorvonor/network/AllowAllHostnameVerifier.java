/*
 * Accepts a TLS host only when it is non-null and the platform's default HttpsURLConnection
 * hostname verifier also accepts it for the given session.
 */
package com.lorvonor.network;

import com.lorvonor.utils.Debug;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String host, SSLSession session) {
		Debug.d("RestUtilImpl", "Approving certificate for " + host);
		return host != null && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
}
