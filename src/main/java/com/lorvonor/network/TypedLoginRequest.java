/*
 * Requests an email code through V1GetEmailCodeRequest with the type value 3.
 */
package com.lorvonor.network;

public abstract class TypedLoginRequest extends V1GetEmailCodeRequest{
    public TypedLoginRequest(String email) {
        super(email, 3);
    }
}
