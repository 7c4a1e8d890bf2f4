package com.lorvonor.event;

/**
 * result is SUCCESS 0 (data is the post id), FAILED 1 (data is the error text or null),
 * PLATFORM_DISABLED 2, NOT_SUPPORT 3 or USER_CANCEL 4.
 */
public final class ShareEvent implements Event {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int PLATFORM_DISABLED = 2;
    public static final int NOT_SUPPORT = 3;
    public static final int USER_CANCEL = 4;

    private int result;
    private String data;

    public ShareEvent(int result, String data) {
        this.result = result;
        this.data = data;
    }

    public int getResult() {
        return result;
    }

    public String getData() {
        return data;
    }
}
