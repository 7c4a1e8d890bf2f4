/*
 * Event carrying one int account result. The constants give logout 0, login 1 and change 2, but
 * the constructor accepts any int.
 */
package com.lorvonor.event;

public final class AccountEvent implements Event{
    public static final int ACCOUNT_LOGIN = 1;
    public static final int ACCOUNT_LOGOUT = 0;
    public static final int ACCOUNT_CHANGE = 2;

    private int result;

    public AccountEvent(int result){
            this.result = result;
        }

        public int getResult() {
            return result;
        }
}
