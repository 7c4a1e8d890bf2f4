/*
 * Defines the account operations a game can request: login, logout, account switch and the user
 * center, each answered through its own handler type, plus updateGameUserInfo, which takes a
 * GameUserInfo describing the game's role. GameUserInfo is a plain holder whose fields are all
 * Strings, so levels and the creation time travel as text.
 */
package com.lorvonor.manager;

import android.app.Activity;

import com.lorvonor.event.handler.SwitchUserHandler;
import com.lorvonor.event.handler.UserInfoHandler;
import com.lorvonor.event.handler.UserLoginHandler;
import com.lorvonor.event.handler.UserLogoutHandler;

public interface UserManager {

    void requestLogin(Activity activity, UserLoginHandler handler);

    /**
     * Logout alone takes no Activity, so it can be requested without a screen in front.
     */
    void requestLogout(UserLogoutHandler handler);

    void requestSwitchUser(Activity activity, SwitchUserHandler handler);

    void requestUserCenter(Activity activity, UserInfoHandler handler);

    void updateGameUserInfo(GameUserInfo gameUserInfo);

    /**
     * The game's role, reported to the trackers as UPDATE_GAME_USER_INFO. type is "CreateRole",
     * "EnterServer" or "LevelUp"; the trackers send a level-up only for the exact levels they list.
     */
    class GameUserInfo {
        /**
         * No constructor is declared, so every field starts null and stays null until its setter
         * runs; callers set only the fields they have.
         */
        private String serverId;
        private String serverName;
        private String gameUserId;
        private String gameUsername;
        private String roleCreatedAt;
        private String gameUserLevel;
        private String vipLevel;
        private String type;

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getGameUserId() {
            return gameUserId;
        }

        public void setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
        }

        public String getGameUsername() {
            return gameUsername;
        }

        public void setGameUsername(String gameUsername) {
            this.gameUsername = gameUsername;
        }

        public String getRoleCreatedAt() {
            return roleCreatedAt;
        }

        public void setRoleCreatedAt(String roleCreatedAt) {
            this.roleCreatedAt = roleCreatedAt;
        }

        public String getGameUserLevel() {
            return gameUserLevel;
        }

        public void setGameUserLevel(String gameUserLevel) {
            this.gameUserLevel = gameUserLevel;
        }

        public String getVipLevel() {
            return vipLevel;
        }

        public void setVipLevel(String vipLevel) {
            this.vipLevel = vipLevel;
        }

        public String getType() {
            return type;
        }

        /**
         * Takes any string; nothing here checks it against CreateRole, EnterServer or LevelUp, so
         * a misspelt type passes through unchanged.
         */
        public void setType(String type) {
            this.type = type;
        }
    }
}
