/*
 * Checked network error whose message is either given directly or built from desc, " : " and a
 * message derived from the status code and body.
 */
package net.gardanex;

import com.lorvonor.network.NetworkUtil;

public class NetworkException extends Exception{
	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String desc, String body, int statusCode) {
		super(desc + " : " + NetworkUtil.getCommonErrorMessage(statusCode, body));
	}

}
