package com.obterex.sdk.internal;

/**
 * The current user: the Obterex id set when a session starts, the game's user info and the
 * account details the passport returns.
 */
public class UserInfo {
    private String uid;
    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    private String level;
    private String vipLevel;
    private boolean paidUser;

    private String userIdentify;
    private String snsId;
    private String email;
    private String uidCreateTs;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * A null value keeps what was stored before; isPaidUser is always replaced.
     */
    public void update(String gameServerId, String gameUserId, String gameUserName,
                       String level, String vipLevel, boolean isPaidUser) {
        if (gameServerId != null) this.gameServerId = gameServerId;
        if (gameUserId != null) this.gameUserId = gameUserId;
        if (gameUserName != null) this.gameUserName = gameUserName;
        if (level != null) this.level = level;
        if (vipLevel != null) this.vipLevel = vipLevel;
        this.paidUser = isPaidUser;
    }

    /**
     * Account details of a login: how the user signed in ("email" or a social type), the social
     * platform id, the email and the account's creation time in seconds.
     */
    public void update(String userIdentify, String snsId, String email, String uidCreateTs) {
        this.userIdentify = userIdentify;
        this.snsId = snsId;
        this.email = email;
        this.uidCreateTs = uidCreateTs;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public boolean isPaidUser() {
        return paidUser;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }
}
