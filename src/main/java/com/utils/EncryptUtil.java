/*
 * Loads the native gavesec library when the class is first used, and passes string encryption to
 * native code.
 */
package com.utils;

import com.lorvonor.utils.NotProguard;

public class EncryptUtil implements NotProguard {
    static {
        System.loadLibrary("gavesec");
    }

    public static String encryptString(String input) {

        return nativeEncrypt(input);
    }

    private static native String nativeEncrypt(String value);

    public static native byte[] nativeAES(String value);

}
