/*
 * Checks that requests built with EncryptUtil can be read back with AesUtil and that its hashing
 * matches Md5Util, with Robolectric supplying android.util.Base64.
 */
package com.utils;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import app.security.AesUtil;
import app.security.Md5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EncryptUtilTest {

    @Test
    public void requestEncodingIsTheProtocolThatResponsesAreReadWith() throws Exception {
        String envelope = "{\"sign\":\"abc\",\"data\":\"%7B%22app_id%22%3A%221%22%7D\"}";
        // NetworkUtil.encodeRequest wraps the cipher text in Base64.DEFAULT.
        String sent = new String(Base64.encode(EncryptUtil.nativeAES(envelope), Base64.DEFAULT), "UTF-8");
        // Base64.DEFAULT wraps its output with newlines, so they are stripped before decrypting.
        assertEquals(envelope, AesUtil.decryptAes(sent.replace("\n", "")));

        String signed = "%7B%22app_id%22%3A%221%22%7Dkey";
        // The sign string is the URL-encoded data followed by a key, and both hashers must give
        // the same digest for it.
        assertEquals(Md5Util.md5(signed), EncryptUtil.encryptString(signed));
        // A password beyond Latin-1 hashes as its UTF-8 bytes, as the sign does.
        assertEquals(EncryptUtil.encryptString("密码secret"), Md5Util.md5("密码secret"));
    }
}
