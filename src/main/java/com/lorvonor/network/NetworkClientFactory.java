/*
 * Each create call builds a new NetworkClientURLConnectionImpl, the only client type returned
 * here.
 */
package com.lorvonor.network;

public abstract class NetworkClientFactory {
    public static NetworkClient create() {
        return new NetworkClientURLConnectionImpl();
    }
}
