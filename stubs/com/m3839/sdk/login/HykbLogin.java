// Stand-in for the 好游快爆 login SDK's AAR (login.aar): not the SDK, only what GameHykb calls.
// login() stands for the 好游快爆 app's authorisation with a plain dialog; sendAnti() stands for
// the service pushing an anti-addiction event.
package com.m3839.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.m3839.sdk.login.listener.HykbAntiListener;
import com.m3839.sdk.login.listener.HykbUserListener;
import com.m3839.sdk.login.listener.HykbV2InitListener;

import java.util.Random;
import java.util.UUID;

public class HykbLogin {
    private static HykbUserListener userListener;
    private static HykbAntiListener antiListener;
    private static HykbUser user;
    private static String initGameId;

    public static void init(Activity act, String gameId, int orientation, HykbV2InitListener listener) {
        initGameId = gameId;
        if (listener != null) listener.onSucceed();
    }

    public static void setUserListener(HykbUserListener listener) { userListener = listener; }

    public static void setAntiListener(HykbAntiListener listener) { antiListener = listener; }

    /** Asks the player to authorise the game that init named; 授权 signs in a new account, 取消 leaves none. */
    public static void login(Activity act, String gameId) {
        if (!gameId.equals(initGameId)) throw new IllegalArgumentException("未初始化的游戏ID: " + gameId);
        new AlertDialog.Builder(act)
            .setTitle("好游快爆授权登录")
            .setMessage("允许该游戏使用你的好游快爆账号登录？")
            .setPositiveButton("授权", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String id = String.valueOf(10000000 + new Random().nextInt(90000000));
                    user = new HykbUser(id, "快爆玩家" + id.substring(4), UUID.randomUUID().toString());
                    if (userListener != null) userListener.onLoginSucceed(user);
                }})
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    user = null;
                    if (userListener != null) userListener.onLoginFailed(-1, "用户取消授权");
                }})
            .show();
    }

    public static HykbUser getUser() { return user; }

    public static void logout(Activity act) { user = null; }

    /** The service pushing an anti-addiction event to the game. */
    public static void sendAnti(int code, String msg) {
        if (antiListener != null) antiListener.onAnti(code, msg);
    }
}
