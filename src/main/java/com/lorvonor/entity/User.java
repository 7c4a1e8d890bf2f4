/*
 * Read-only view of a signed-in account: display name, token, user id, third-party platform
 * details and extra string pairs.
 */
package com.lorvonor.entity;

import com.lorvonor.utils.NotProguard;

import java.util.Map;

public interface User extends NotProguard {
        String getDisplayName();

        Map<String,String> getExtraData();

        String getThirdPlatformName();

        String getThirdPlatformUserId();

        String getThirdPlatfromUserId();

        String getToken();

        String getUserId();
}
