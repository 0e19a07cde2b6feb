// Stand-in for the 好游快爆 login SDK's AAR (login.aar): not the SDK, only what GameHykb calls.
package com.m3839.sdk.login.listener;

public interface HykbV2InitListener {
    void onSucceed();
    void onFailed(int code, String msg);
}
