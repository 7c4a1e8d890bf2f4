/*
 * Decrypts Base64 text with AES/CBC/PKCS5Padding under a key and IV taken from fixed string
 * literals, and returns the plaintext as a String. Every checked crypto exception passes straight
 * to the caller.
 */
package app.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesUtil {

    //AES解密
    public static String decryptAes(String ciphertext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec("YOUR_AES_IV_16BY".getBytes());
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // Malformed Base64 makes the decoder throw IllegalArgumentException before any decryption
        // runs.
        byte[] decodeBuffer = Base64.getDecoder().decode(ciphertext);
        // doFinal throws BadPaddingException when the padding check fails, for example under a
        // wrong key or damaged input.
        byte[] raw = cipher.doFinal(decodeBuffer);

        //构造输出对象
        // The result was decoded with the platform default charset.
        return new String(raw);
    }
}
