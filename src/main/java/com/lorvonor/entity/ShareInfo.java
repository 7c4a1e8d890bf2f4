/*
 * Serializable holder of game user and server fields plus an extra string, filled by setters that
 * return this for chaining.
 */
package com.lorvonor.entity;

import com.lorvonor.utils.NotProguard;

import java.io.Serializable;

public class ShareInfo implements Serializable, NotProguard {
    private String gameUserId;
    private String gameUserName;
    /**
     * Server fields and gameExtra start as null, so a reader must handle their absence when a
     * caller sets only the user fields.
     */
    private String serverId = null;
    private String serverName = null;
    private String gameExtra = null;

    public String getGameExtra() {
        return this.gameExtra;
    }

    public String getGameUserId() {
        return this.gameUserId;
    }

    public String getGameUsername() {
        return this.gameUserName;
    }

    public String getServerId() {
        return this.serverId;
    }

    public String getServerName() {
        return this.serverName;
    }

    public ShareInfo setGameExtra(String gameExtra) {
        this.gameExtra = gameExtra;
        return this;
    }

    public ShareInfo setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
        return this;
    }

    public ShareInfo setGameUserName(String username) {
        this.gameUserName = username;
        return this;
    }

    public ShareInfo setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    /**
     * Unlike the other setters this returns void, so it must be the last call of a chain or be
     * made separately.
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
