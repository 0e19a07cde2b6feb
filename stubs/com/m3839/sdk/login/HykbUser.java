// Stand-in for the 好游快爆 login SDK's AAR (login.aar): not the SDK, only what GameHykb calls.
package com.m3839.sdk.login;

/** A signed-in 好游快爆 account. */
public class HykbUser {
    private final String userId, nick, accessToken;

    HykbUser(String userId, String nick, String accessToken) {
        this.userId = userId; this.nick = nick; this.accessToken = accessToken;
    }

    public String getUserId() { return userId; }
    public String getNick() { return nick; }
    public String getAccessToken() { return accessToken; }
}
