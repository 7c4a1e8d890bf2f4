/*
 * Manager contract that stores login details: account, password and tivicloudUid.
 */
package com.lorvonor.engine.manager;

public interface UserInfoCache extends BaseManager{
    void saveLoginInfo(String account, String password, String tivicloudUid);
}
