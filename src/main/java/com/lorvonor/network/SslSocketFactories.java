/*
 * Lazily builds one shared TrustAllSocketFactory and returns it as an SSLSocketFactory.
 */
package com.lorvonor.network;

import com.lorvonor.utils.Debug;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLSocketFactory;

public abstract class SslSocketFactories {

    /**
     * Public and mutable, so callers can read or replace it directly without going through
     * getSocketFactory().
     */
    public static TrustAllSocketFactory sslSocketFactory = null;
    public static SSLSocketFactory getSocketFactory() {
        // If construction throws any of the four caught exceptions, the failure is logged and null
        // is returned. The field stays null, so the next call tries again.
        if (sslSocketFactory == null) {
            try {
                sslSocketFactory = new TrustAllSocketFactory();
            } catch (KeyManagementException e) {
                Debug.w("SSL", "getSocketFactoryAx KeyManagementException");
                Debug.w(e);
            } catch (UnrecoverableKeyException e) {
                Debug.w("SSL", "getSocketFactoryAx UnrecoverableKeyException");
                Debug.w(e);
            } catch (NoSuchAlgorithmException e) {
                Debug.w("SSL", "getSocketFactoryAx NoSuchAlgorithmException");
                Debug.w(e);
            } catch (KeyStoreException e) {
                Debug.w("SSL", "getSocketFactoryAx KeyStoreException");
                Debug.w(e);
            }
        }
        return sslSocketFactory;
    }
}
