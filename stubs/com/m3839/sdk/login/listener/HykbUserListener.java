// Stand-in for the 好游快爆 login SDK's AAR (login.aar): not the SDK, only what GameHykb calls.
package com.m3839.sdk.login.listener;

import com.m3839.sdk.login.HykbUser;

public interface HykbUserListener {
    void onLoginSucceed(HykbUser user);
    void onLoginFailed(int code, String msg);
    void onSwitchUser(HykbUser user);
}
