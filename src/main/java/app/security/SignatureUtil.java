/*
 * Computes a SHA-1 fingerprint of the first signing certificate of a named package and formats it
 * as colon-separated upper-case hex. getSignatureKey fetches the signatures through the activity's
 * PackageManager, digests the first one, and hands the digest to bytesToHex. A lookup failure, a
 * digest failure or an empty signature array gives null after logging.
 */
package app.security;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.lorvonor.utils.Debug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract public class SignatureUtil{

	public static String getSignatureKey(Activity activity, String packageName) {
		String key = null;
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
			Signature[] signs = packageInfo.signatures;
			if(signs.length > 0){
				// Only the first signature is digested, and any others are ignored.
				Signature sign = signs[0];

				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(sign.toByteArray());
	            byte[] digest = md.digest();
	            // A 20-byte SHA-1 digest becomes 59 characters: 20 hex pairs plus 19 colons.
	            key = bytesToHex(digest);
	            Debug.i("SignUtil", "key = " + key);
	            return key;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Debug.w("SignUtil", "PackageManager.NameNotFoundException");
			Debug.w(e);
		} catch (NoSuchAlgorithmException e) {
			Debug.w("SignUtil", "NoSuchAlgorithmException");
			Debug.w(e);
		} catch (Exception e){
			Debug.w("SignUtil", "Exception");
			Debug.w(e);
		}
        return null;
	}

	// Formats bytes as upper-case hex pairs separated by ':'
	private static String bytesToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Negative bytes sign-extend, so -102 gives "ffffff9a", which is cut to the last two
            // characters "9a" and then "9A". Byte 5 gives "5", which is padded to "05".
            String tempStr = Integer.toHexString(bytes[i]);
            int tempLen = tempStr.length();
            if (tempLen == 1) {
                tempStr = "0" + tempStr;
            }
            if (tempLen > 2) {
                tempStr = tempStr.substring(tempLen-2, tempLen);
            }
            buf.append(tempStr.toUpperCase());
            // A colon goes between pairs but not after the last one.
            if (i < bytes.length-1) {
                buf.append(':');
            }
        }
        return buf.toString();
    }
}
