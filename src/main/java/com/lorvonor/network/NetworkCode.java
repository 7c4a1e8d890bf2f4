/*
 * Integer result codes compared against the codes carried by Response.Result. NO_ERROR is the
 * value every callback in this package treats as success. CODE_ERROR is reused by the login
 * parsers when a code-0 body cannot be parsed. Values are compared by number, so two constants
 * sharing a value could not be told apart by the callbacks.
 */
package com.lorvonor.network;

import com.lorvonor.utils.NotProguard;

/**
 * These are compile-time int constants, so code compiled against them inlines the values. Changing
 * one means rebuilding every caller.
 */
public class NetworkCode implements NotProguard {
    /**
     * This is the only success value. Each callback in this package takes any other code as a
     * failure.
     */
    public static final int NO_ERROR                                 = 0;

    public static final int NETWORK_NOT_AVAILABLE                    = -1;

    public static final int NETWORK_TIMED_OUT                        = 2;
    public static final int NETWORK_INTERRUPTED                      = 3;
    public static final int UNKNOWN_SERVER_ERROR                     = 4;
    public static final int UNKNOWN_HOST_ERROR                       = 5;
    public static final int PARSE_JSON_ERROR                         = 6;

    public static final int PARAMS_ERROR                             = -5;
    public static final int INVALID_APP                              = -6;
    public static final int SERVER_ERROR                             = -10;
    public static final int TOKEN_INVALID                            = -16;

    public static final int ANTI_ADDICTION_ERROR                     = -213;
    public static final int OPEN_FUNCTION                            = -214;

    public static final int USERNAME_ERROR                           = -100;
    public static final int PASSWORD_ERROR                           = -101;
    public static final int ERROR_ACCOUNT_NOT_EXIST                  = -103;
    public static final int USERNAME_PASSWORD_ERROR                  = -104;
    public static final int USERNAME_EXISTS                          = -107;
    public static final int USERNAME_INVALID                         = -113;
    public static final int EMAIL_FORMAT_INCORRECT                   = -116;
    public static final int EMAIL_HAS_BEEN_BOUND                     = -117;
    public static final int EMAIL_NOT_REGISTERED                     = -118;
    public static final int MOBILE_HAS_BIND                          = -120;
    public static final int MOBILE_INVALID                           = -121;
    /**
     * TokenLoginRequest and V1LoginResponseUtil also report this code when a code-0 body is
     * missing a required field.
     */
    public static final int CODE_ERROR                               = -122;
    public static final int ERROR_GUEST_PAY_REFUSED = -124;

    public static final int USER_HAS_BIND_MOBILE = -163;

    public static final int PAY_PASSWORD_INVALID                     = -401;
    public static final int PAY_ASK_INVALID = -403;
    public static final int PAY_ANSWER_ERROR  = -404;
    public static final int PAY_PASSWORD_ERROR = -405;

    public static final int PAY_ORDERID_NOT_EXISTS                   = -19032;
    public static final int PAY_VERIFY_ORDER_FAILED                  = -19033;
    public static final int PAY_VERIFY_ORDER_TIMED_OUT               = -19034;

    public static final int INFORMATION_ALREADY_EXISTS               = -210;
    public static final int INVALID_INFORMATION_SUBMITTED            = -211;
    public static final int INFORMATION_NOT_STORED                   = -212;

}
