/*
 * Checks the login gate shown over the game page. After SDK start-up the gate asks for a 好游快爆
 * sign-in and then shows 校验中… while a check runs; only after that does it leave the WebView alone
 * on screen. Anti-addiction events are pushed with HykbLogin.sendAnti, which calls the listener
 * the app registered, and each blocking code must replace the gate text with its reason and a 重新登录
 * button. Screen.pass also sleeps, because the gate's check counts wall-clock time.
 */
package com.renribex.game;

import static org.junit.Assert.*;

import android.view.View;

import com.m3839.sdk.login.HykbLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** SDK start, login gate, anti-addiction block, back to the foreground. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    /** The screen once the gate has opened: the game page alone. */
    private static final String GAME_ONLY = "WebView file:///android_asset/index.html\n";

    @Before
    public void signedOut() {
        GameHykb.doLogout(null);
        GameHykb.resetAnti();
    }

    /**
     * Fails with the whole screen text in the message, so a missing line shows what was there
     * instead.
     */
    private static void assertShows(MainActivity a, String... texts) {
        String s = Screen.show(a);
        for (String t : texts) assertTrue(t + " not in\n" + s, s.contains(t));
    }

    @Test
    public void sdkStartsAndReportsToThePage() {
        MainActivity a = Screen.launchAgreed().get();
        // getDiag returns the start-up log, and these lines confirm three things: the login class
        // was found, the four-argument init succeeded, and both the user and anti-addiction
        // listeners were registered.
        String diag = Screen.bridge(a).getDiag();
        assertTrue(diag, diag.contains("登录类命中: com.m3839.sdk.login.HykbLogin")
                && diag.contains(">>> initSdk 调用成功: init(Activity, String, int, HykbV2InitListener)")
                && diag.contains("已注册用户回调") && diag.contains("已注册防沉迷回调"));
        // The test expects initFcm to return text beginning 未接入 single.aar rather than a success.
        assertTrue(GameHykb.initFcm(a, "45404", true).startsWith("未接入 single.aar"));
    }

    @Test
    public void gateLoginOpensTheGame() throws Exception {
        MainActivity a = Screen.launchAgreed().get();
        assertShows(a, "请先使用好游快爆账号登录", "[好游快爆登录]");
        Screen.signIn(a, "好游快爆登录");
        // Signing in stores the user JSON and a positive login_ok_at value.
        assertTrue(Screen.prefs("hykb").getString("user", "").contains("\"openid\""));
        assertTrue(Screen.prefs("hykb").getLong("login_ok_at", 0) > 0);
        assertShows(a, "[校验中…]");
        // 4.5 s on both the looper and wall clocks is enough for the check to finish and the gate
        // to go.
        Screen.pass(4500);
        assertEquals(GAME_ONLY, Screen.show(a));
    }

    @Test
    public void cancelledThenLateAuthorisation() throws Exception {
        MainActivity a = Screen.launchAgreed().get();
        // 取消 makes HykbLogin report onLoginFailed. After 2.5 s the gate is still waiting for the
        // client, and after 3 s more it gives up with 登录未完成 and enables the button again.
        Screen.tap(a, "好游快爆登录");
        assertTrue(Screen.tap(a, "取消"));
        Screen.run(2500);
        assertShows(a, "请在好游快爆客户端确认授权…");
        Screen.run(3000);
        assertShows(a, "登录未完成，请重试");
        assertTrue(Screen.button(a, "好游快爆登录").isEnabled());

        // A tap anywhere on the gate logs in too; 授权 comes only after the SDK's 2.5 s.
        ((View) Screen.button(a, "好游快爆登录").getParent()).performClick();
        // The looper runs before 授权 is tapped, so the gate is shown waiting for the client first.
        Screen.run(2500);
        assertShows(a, "请在好游快爆客户端确认授权…");
        assertTrue(Screen.tap(a, "授权"));
        Screen.run(3000);
        assertShows(a, "[校验中…]");
        Screen.pass(4500);
        assertEquals(GAME_ONLY, Screen.show(a));
    }

    @Test
    public void signedInAtLaunchOpensWithoutATap() throws Exception {
        // The first activity signs in; the second launch finds the stored user and goes straight
        // to 校验中… with no tap.
        Screen.signIn(Screen.launchAgreed().get(), "好游快爆登录");
        MainActivity again = Screen.launchAgreed().get();
        assertShows(again, "[校验中…]");
        Screen.pass(4500);
        assertEquals(GAME_ONLY, Screen.show(again));
    }

    @Test
    public void blockDuringTheCheckThenLoginAgain() throws Exception {
        MainActivity a = Screen.launchAgreed().get();
        Screen.signIn(a, "好游快爆登录");
        // Code 1050 pushed during the check blocks the game; 250 ms of looper time lets the block
        // reach the screen.
        HykbLogin.sendAnti(1050, "时长已用完");
        Screen.run(250);
        assertShows(a, "当日可玩时长已用完", "[重新登录]");
        Screen.signIn(a, "重新登录");
        Screen.pass(4500);
        assertEquals(GAME_ONLY, Screen.show(a));
    }

    @Test
    public void eachBlockingCodeShowsItsReason() {
        // Each blocking code paired with the reason the gate must show for it.
        Object[][] reasons = {{1030, "当前时段限制，无法进入游戏"}, {1050, "当日可玩时长已用完"},
                {1100, "年龄限制，无法进入游戏"}, {2005, "未完成实名认证，无法进入游戏"},
                {1000, "防沉迷凭证无效，请重新登录"}, {9002, "您关闭了实名认证窗口\n完成实名认证后才能进入游戏"},
                {1001, "账号已切换，请重新登录"}};
        MainActivity a = Screen.launchAgreed().get();
        String button = "好游快爆登录";
        // Each round signs in again, first from the gate button and then from 重新登录, so every code
        // lands on a fresh sign-in.
        for (Object[] r : reasons) {
            Screen.signIn(a, button);
            HykbLogin.sendAnti((Integer) r[0], "");
            Screen.run(250);
            assertShows(a, (String) r[1], "[重新登录]");
            button = "重新登录";
        }
        Screen.signIn(a, button);
        // Code 0 does not block: the gate stays on 校验中….
        HykbLogin.sendAnti(0, "");
        Screen.run(1000);
        assertShows(a, "[校验中…]");
    }

    @Test
    public void backToTheForegroundChecksAgain() throws Exception {
        ActivityController<MainActivity> c = Screen.launchAgreed();
        MainActivity a = c.get();
        Screen.signIn(a, "好游快爆登录");
        Screen.pass(4500);
        // The event arrives while the game is showing, but the test only expects it on screen
        // after pause and resume bring the activity back to the foreground.
        HykbLogin.sendAnti(1030, "");
        c.pause().resume();
        Screen.run(500);
        assertShows(a, "当前时段限制，无法进入游戏", "[重新登录]");

        Screen.signIn(a, "重新登录");
        Screen.pass(4500);
        assertEquals(GAME_ONLY, Screen.show(a));
        // Logging out through the bridge and then returning to the foreground is reported as an
        // account switch.
        Screen.bridge(a).logout();
        c.pause().resume();
        Screen.run(500);
        assertShows(a, "账号已切换，请重新登录", "[重新登录]");
    }
}
