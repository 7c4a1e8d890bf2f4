/*
 * Contract that every platform loaded by ThirdPlatformManager implements: display name, icon,
 * login, share and parameter lookup.
 */
package com.lorvonor.engine.thirdplatform;

import com.lorvonor.manager.ShareManager;
import com.lorvonor.utils.NotProguard;

public interface ThirdPlatform extends NotProguard {
    String getName();

    void  requestLogin();

    void  requestShare(ShareManager.ShareRequest request);

    int getIconResource();

    String getParam(String name);


}
