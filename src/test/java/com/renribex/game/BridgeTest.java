/*
 * Drives the page's HYKB_SDK bridge from Java the way the page would call it. Each test launches
 * with the privacy policy already agreed, calls bridge methods, taps the dialogs they raise and
 * runs the main looper so that delayed answers arrive. Results are read back from the last
 * JavaScript the WebView evaluated, from the "hykb" preferences and from the activities the test
 * activity starts.
 */
package com.renribex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The page's bridge HYKB_SDK, called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * The deep link that both 前往更新 in the update dialog and openUpdate start with ACTION_VIEW; its
     * gameId matches the one getEnv reports.
     */
    private static final String UPDATE_URL = "hykb://openTopic?type=gamedetail&gameId=45404";

    /**
     * Runs before each test so that a sign-in or anti-addiction block left in GameHykb by an
     * earlier test does not change what the bridge reports.
     */
    @Before
    public void signedOut() {
        GameHykb.doLogout(null);
        GameHykb.resetAnti();
    }

    @Test
    public void loginAnswersThePageCallback() {
        MainActivity a = Screen.launchAgreed().get();
        MainActivity.HykbBridge sdk = Screen.bridge(a);
        assertEquals("", sdk.getLoginState());
        // The callback name contains a quote so the test can check that the answer escapes it as
        // on\'Login inside window['...'].
        sdk.login("on'Login");
        assertTrue(Screen.tap(a, "授权"));
        // 2.5 s of looper time is enough for the login answer to be passed to the page's callback.
        Screen.run(2500);
        String js = shadowOf(Screen.web(a)).getLastEvaluatedJavascript();
        // The page receives code 0, msg OK and the user as data, and that data has an openid
        // field.
        assertTrue(js, js.contains("window['on\\'Login']({code:0,msg:'OK',data:{") && js.contains("\"openid\""));
        assertTrue(sdk.getLoginState().contains("\"openid\""));
        // After logout, getLoginState is the empty string again, as it was before the login.
        sdk.logout();
        assertEquals("", sdk.getLoginState());
    }

    @Test
    public void loginAnswerAfterTheActivityIsGone() {
        ActivityController<MainActivity> c = Screen.launchAgreed();
        Screen.bridge(c.get()).login("onLogin");
        // The activity is destroyed before the answer arrives; the test passes as long as running
        // the looper afterwards throws nothing.
        c.destroy();
        Screen.run(2500);   // the SDK's answer comes when there is no page left
        assertTrue(c.get().isDestroyed());
    }

    @Test
    public void userAndEnv() {
        MainActivity a = Screen.launchAgreed().get();
        MainActivity.HykbBridge sdk = Screen.bridge(a);
        assertEquals("", sdk.getUser());
        Screen.signIn(a, "好游快爆登录");
        String user = sdk.getUser();
        assertTrue(user.contains("\"openid\""));
        // getUser returns exactly the JSON stored under "user" in the hykb preferences.
        assertEquals(Screen.prefs("hykb").getString("user", null), user);
        assertEquals("{\"inApp\":true,\"sdk\":\"hykb\",\"gameId\":\"45404\"}", sdk.getEnv());
    }

    @Test
    public void updateDialogAndPage() {
        MainActivity a = Screen.launchAgreed().get();
        // checkUpdate raises the update dialog; 暂不更新 closes it without starting any activity.
        Screen.bridge(a).checkUpdate();
        assertTrue(Screen.show(a).contains("有新版本上线"));
        assertTrue(Screen.tap(a, "暂不更新"));
        assertNull(Screen.dialog());
        assertNull(shadowOf(a).getNextStartedActivity());

        // On a fresh activity, 前往更新 starts ACTION_VIEW on the deep link instead.
        MainActivity b = Screen.launchAgreed().get();
        Screen.bridge(b).checkUpdate();
        assertTrue(Screen.tap(b, "前往更新"));
        Intent go = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals(UPDATE_URL, go.getDataString());

        // openUpdate starts the same link directly, with no dialog in between.
        Screen.bridge(b).openUpdate();
        assertEquals(UPDATE_URL, shadowOf(b).getNextStartedActivity().getDataString());
    }

    @Test
    public void updatePageFallsBackToTheWeb() {
        MainActivity a = Screen.launchAgreed().get();
        // With checkActivities(true), starting an intent that no activity resolves fails, so the
        // deep link has nowhere to go and openUpdate must fall back to the web page registered as
        // resolvable below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.3839.com/")), browser);
        Screen.bridge(a).openUpdate();
        assertEquals("https://www.3839.com/", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
