/*
 * Requests an email code through V1GetEmailCodeRequest with the type value 1.
 */
package com.lorvonor.network;

public abstract class TypedGuestLoginRequest extends V1GetEmailCodeRequest{
    public TypedGuestLoginRequest(String email) {
        super(email, 1);
    }
}
