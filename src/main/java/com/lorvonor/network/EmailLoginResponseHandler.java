/*
 * Holds an email request with its email and plain password, and passes each server result to
 * V1LoginResponseUtil with an EmailLoginCallback that reads these fields back.
 */
package com.lorvonor.network;

class EmailLoginResponseHandler implements Response {

    final EmailLoginRequest request;
    final String email;
    final String password;

    EmailLoginResponseHandler(EmailLoginRequest request, String email, String password) {
        this.request = request;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onResponse(Result result) {
        V1LoginResponseUtil.parseLoginResponse(result, new EmailLoginCallback(this));
    }
}
