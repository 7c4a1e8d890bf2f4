/*
 * Checks what the user typed for email, password, account, code, phone and name. Each check
 * returns null when the value passes, or an English message ready to show when it fails. The
 * check..., validate... and verify... methods with the same subject give the same result.
 */
package com.lorvonor.utils;

import java.util.regex.Pattern;

/**
 * Input checks. Each check returns the text to show the user when the value is not good, or null
 * when it is.
 */
public class VerifyUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    // 6 to 20 characters, no spaces
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");
    // A user name may also be an email address
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_.@+-]{4,50}$");
    // The code sent by email
    private static final Pattern CODE = Pattern.compile("^[A-Za-z0-9]{4,8}$");
    /**
     * An optional leading + followed by 6 to 15 digits, so "+4412345" passes but "0123 456" fails
     * because of its space.
     */
    private static final Pattern MOBILE = Pattern.compile("^\\+?[0-9]{6,15}$");
    /**
     * Compared with the untrimmed length, so leading and trailing spaces count toward the limit.
     */
    private static final int NAME_MAX_LENGTH = 20;

    public static boolean notEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isEmpty(String value) {
        return !notEmpty(value);
    }

    public static String verifyEmail(String email) {
        if (isEmpty(email)) {
            return "Please enter your email address";
        }
        if (!EMAIL.matcher(email).matches()) {
            return "Please enter a valid email address";
        }
        return null;
    }

    public static String verifyPassword(String password) {
        if (isEmpty(password)) {
            return "Please enter your password";
        }
        if (!PASSWORD.matcher(password).matches()) {
            return "The password must be 6 to 20 characters without spaces";
        }
        return null;
    }

    /**
     * Only equality with password is checked, not the password rules; a null password makes any
     * confirmation a mismatch.
     */
    public static String verifyConfirmPassword(String password, String confirmPassword) {
        if (isEmpty(confirmPassword)) {
            return "Please enter the password again";
        }
        if (!confirmPassword.equals(password)) {
            return "The two passwords do not match";
        }
        return null;
    }

    public static String verifyMatch(String first, String second) {
        // A null first value fails even when second is also null, because the check is "first is
        // non-null and equal".
        if (first == null || !first.equals(second)) {
            return "The two entries do not match";
        }
        return null;
    }

    public static String verifyUsername(String username) {
        if (isEmpty(username)) {
            return "Please enter your account";
        }
        if (!USERNAME.matcher(username).matches()) {
            return "The account must be 4 to 50 letters, digits or _ . @ + -";
        }
        return null;
    }

    public static String verifyCaptcha(String code) {
        if (isEmpty(code)) {
            return "Please enter the verification code";
        }
        if (!CODE.matcher(code).matches()) {
            return "Please enter a valid verification code";
        }
        return null;
    }

    public static String validateMobile(String mobile) {
        if (isEmpty(mobile)) {
            return "Please enter your phone number";
        }
        if (!MOBILE.matcher(mobile).matches()) {
            return "Please enter a valid phone number";
        }
        return null;
    }

    public static String validateName(String name) {
        // A value made only of spaces counts as empty here, unlike the other checks, which treat "
        // " as text.
        if (isEmpty(name) || name.trim().length() == 0) {
            return "Please enter your name";
        }
        // "  Ann" is 5 characters long, so surrounding spaces still count toward the limit of 20.
        if (name.length() > NAME_MAX_LENGTH) {
            return "The name must be at most " + NAME_MAX_LENGTH + " characters";
        }
        return null;
    }

    /**
     * This and the four methods below are other names for the same checks and return the same
     * messages.
     */
    public static String checkEmail(String email) {
        return verifyEmail(email);
    }

    public static String validateEmail(String email) {
        return verifyEmail(email);
    }

    public static String checkPassword(String password) {
        return verifyPassword(password);
    }

    public static String validatePassword(String password) {
        return verifyPassword(password);
    }

    public static String validateCode(String code) {
        return verifyCaptcha(code);
    }
}
