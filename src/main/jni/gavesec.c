/*
 * gavesec: the native part of com.utils.EncryptUtil.
 * nativeEncrypt: lower-case hex MD5 of the text (the request's sign).
 * nativeAES: AES/CBC/PKCS5 of the text with the key and IV that app.security.AesUtil decrypts with.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static const unsigned char AES_KEY[] = "YOUR_AES_KEY_16B";
static const unsigned char AES_IV[] = "YOUR_AES_IV_16BY";

JNIEXPORT jstring JNICALL Java_com_utils_EncryptUtil_nativeEncrypt(JNIEnv *env, jclass cls, jstring value) {
    if (value == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    EVP_Digest(text, strlen(text), digest, &len, EVP_md5(), NULL);
    (*env)->ReleaseStringUTFChars(env, value, text);
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    static const char digits[] = "0123456789abcdef";
    for (unsigned int i = 0; i < len; i++) {
        hex[2 * i] = digits[digest[i] >> 4];
        hex[2 * i + 1] = digits[digest[i] & 0xf];
    }
    hex[2 * len] = '\0';
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jbyteArray JNICALL Java_com_utils_EncryptUtil_nativeAES(JNIEnv *env, jclass cls, jstring value) {
    if (value == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    int textLen = (int) strlen(text);
    unsigned char *out = (unsigned char *) malloc(textLen + 32);
    int outLen = 0, finalLen = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = ctx != NULL
            && EVP_EncryptInit_ex(ctx, EVP_aes_128_cbc(), NULL, AES_KEY, AES_IV)
            && EVP_EncryptUpdate(ctx, out, &outLen, (const unsigned char *) text, textLen)
            && EVP_EncryptFinal_ex(ctx, out + outLen, &finalLen);
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseStringUTFChars(env, value, text);
    jbyteArray result = NULL;
    if (ok) {
        result = (*env)->NewByteArray(env, outLen + finalLen);
        (*env)->SetByteArrayRegion(env, result, 0, outLen + finalLen, (const jbyte *) out);
    }
    free(out);
    return result;
}
