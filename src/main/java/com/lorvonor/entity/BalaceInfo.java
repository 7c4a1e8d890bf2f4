/*
 * Mutable bean with three public String fields describing a balance entry, readable directly or
 * through getters, and replaceable one by one or all at once.
 */
package com.lorvonor.entity;

import com.lorvonor.utils.NotProguard;

public class BalaceInfo implements NotProguard {
    public String balanceID;
    public String balanceName;
    public String balanceNum;

    public BalaceInfo(String balanceID, String balanceName, String balanceNum) {
        this.balanceID = balanceID;
        this.balanceName = balanceName;
        this.balanceNum = balanceNum;
    }

    public String getBalanceID() {
        return this.balanceID;
    }

    public String getBalanceName() {
        return this.balanceName;
    }

    public String getBalanceNum() {
        return this.balanceNum;
    }

    /**
     * Copies all three fields from info, overwriting this object's values; a null info throws
     * NullPointerException.
     */
    public void set(BalaceInfo info) {
        this.balanceID = info.balanceID;
        this.balanceName = info.balanceName;
        this.balanceNum = info.balanceNum;
    }

    public void setBalanceID(String balanceID) {
        this.balanceID = balanceID;
    }

    public void setBalanceName(String balanceName) {
        this.balanceName = balanceName;
    }

    public void setBalanceNum(String balanceNum) {
        this.balanceNum = balanceNum;
    }
}
