/*
 * Describes an authorization outcome: a type code (SUCCESS 0, ERROR 1, CANCEL 2), a platform name,
 * an access token and a parameter map. The class is final, has no setters, and fixes every field
 * in the constructor.
 */
package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

import java.util.Map;

/**
 * 授权事件
 */

public final class AuthorizeEvent implements Event {
    /** ERROR */
    public static final int ERROR = 1;
    /** CANCEL */
    public static final int CANCEL = 2;
    /** SUCCESS */
    public static final int SUCCESS = 0;


    /** 类型 */
    private int type;
    /** 平台名字 */
    private String platformName;
    /** AccessToken */
    private String accessToken;
    /** 参数 */
    private Map<String, String> paramMap;


    /**
     * The map reference is kept as given, without copy or null check, and type is not checked
     * against the three constants.
     */
    public AuthorizeEvent(int type, String platformName, String accessToken, Map<String, String> paramMap) {
        this.type = type;
        this.platformName = platformName;
        this.accessToken = accessToken;
        this.paramMap = paramMap;
    }


    public String getAccessToken() {
        return accessToken;
    }


    public Map<String, String> getParamMap() {
        return paramMap;
    }


    public String getPlatformName() {
        return platformName;
    }


    public int getType() {
        return type;
    }
}
