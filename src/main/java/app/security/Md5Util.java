/*
 * Computes MD5 digests as 32-character lowercase hex. md5File streams a file through a
 * DigestInputStream and formats the result with toHex, while md5 hashes the UTF-8 bytes of a
 * string and formats them inline. md5File returns null on failure, and md5 returns an empty string
 * when MD5 is unavailable.
 */
package app.security;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Util {

    public static String md5File(String path) {
        FileInputStream fis = null;
        DigestInputStream dis = null;
        try {
            // 拿到一个MD5转换器（如果想要SHA1参数换成"SHA1"）
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(path);
            dis = new DigestInputStream(fis, messageDigest);

            // read的过程中进行MD5处理，直到读完文件
            byte[] buffer = new byte[256 * 1024];
            while (dis.read(buffer) > 0) ;

            // 拿到最终的MD5值，是一个128位的长整数，
            // 然后把这个长整数转换成16进制的字符串（32位）
            messageDigest = dis.getMessageDigest();
            byte[] resultByteArry = messageDigest.digest();
            return toHex(resultByteArry);
        } catch (NoSuchAlgorithmException e) {
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close sits in its own try, so a null stream left by a failed open, or an error
            // from close, is swallowed silently.
            try {
                dis.close();
            } catch (Exception ex) {
            }
            try {
                fis.close();
            } catch (Exception ex) {
            }
        }

        return null;
    }

    //字符串MD5
    public static String md5(String plainText) {
        //定义一个字节数组
        byte[] secretBytes = null;
        MessageDigest md;
        try {
            // 生成一个MD5加密计算摘要
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        //对字符串进行加密
        byte[] plainBytes = plainText.getBytes(StandardCharsets.UTF_8);
        secretBytes = md.digest(plainBytes);
        //把没意义的字节数组转换为有意义字符串
        StringBuffer md5code = new StringBuffer();
        for (int i = 0; i < secretBytes.length; i++) {
            int temp = secretBytes[i] & 0xFF;
            // Integer.toHexString drops leading zeros, so bytes up to 0x0F get a padding zero:
            // 0x0A gives temp 10 and appends "0a", while byte -1 gives temp 255 and appends "ff".
            if (temp <= 0x0F) {
                md5code.append("0");
            }
            md5code.append(Integer.toHexString(temp));
        }
        return md5code.toString();
    }

    private static String toHex(byte[] buffer) {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] chars = new char[buffer.length * 2];
        int k = 0;
        for (byte byte0 : buffer) {
            // The byte is sign-extended to int, but masking after the shift keeps only the high
            // nibble: byte 0xAB becomes 0xFFFFFFAB, shifts to 0x0FFFFFFA, masks to 0xA and writes
            // 'a'.
            chars[k++] = digits[byte0 >>> 4 & 0xf];
            chars[k++] = digits[byte0 & 0xf];
        }
        return new String(chars);
    }

}
