/*
 * Exercises MainActivity's screens in launch order: the privacy consent screen, the WebView
 * version check, then the full-screen game WebView. It also covers the WebChromeClient hooks that
 * answer the page's alert, confirm, prompt and file-chooser calls, and the back key. Tests read
 * the screen through Screen.show and tap by label, so they depend on the exact Chinese labels. The
 * default user agent and the device brand and model are set per test to steer the version check
 * and the rendering mode.
 */
package com.renribex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebSettings;

/** Privacy screen, compatibility check, game screen, page dialogs, file chooser, back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * How Screen.show prints the WebView line once the game page is loaded.
     */
    private static final String GAME_URL = "WebView file:///android_asset/index.html";

    @Test
    public void agreeingStartsTheGameAndIsRemembered() {
        // No agreement is stored yet, so the consent screen shows and no WebView exists.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.show(a).contains("隐私政策"));
        assertNull(Screen.web(a));

        // 同意 stores agreed=true in the privacy preferences, shows the game page with the gate over
        // it, and registers the HYKB_SDK interface.
        assertTrue(Screen.tap(a, "同意"));
        assertTrue(Screen.prefs("privacy").getBoolean("agreed", false));
        String s = Screen.show(a);
        assertTrue(s, s.contains(GAME_URL) && s.contains("[好游快爆登录]"));
        assertNotNull(shadowOf(Screen.web(a)).getJavascriptInterface("HYKB_SDK"));

        // A second launch reads the stored flag and goes straight to the game.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        s = Screen.show(next);
        assertFalse(s.contains("隐私政策"));
        assertTrue(s.contains(GAME_URL));
    }

    @Test
    public void disagreeingFinishesAndStoresNothing() {
        // Robolectric's default screen is 320 dp wide: the short label.
        MainActivity narrow = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Screen.button(narrow, "不同意"));

        // At 640 dp wide, the disagree button carries the longer label 不同意并退出.
        RuntimeEnvironment.setQualifiers("w640dp-h400dp");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.tap(a, "不同意并退出"));
        // Disagreeing finishes the activity without writing the agreed key, so the next launch
        // asks again.
        assertTrue(a.isFinishing());
        assertFalse(Screen.prefs("privacy").contains("agreed"));
        assertTrue(Screen.show(Robolectric.buildActivity(MainActivity.class).setup().get()).contains("隐私政策"));
    }

    @Test
    public void oldWebViewGetsTheDialog() {
        // A user agent reporting Chrome 69 makes the version check hold back the game and name the
        // version it found.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 9) Chrome/69.0.3497.100 Mobile Safari/537.36");
        MainActivity a = Screen.launchAgreed().get();
        String s = Screen.show(a);
        assertTrue(s, s.contains("无法运行本游戏") && s.contains("当前 Chrome 69"));
        assertNull(Screen.web(a));
        // 仍要尝试 loads the game anyway.
        assertTrue(Screen.tap(a, "仍要尝试"));
        assertTrue(Screen.show(a).contains(GAME_URL));

        // The Chrome 69 user agent is still set, so a new activity shows the same dialog, and 退出
        // finishes it.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.tap(b, "退出"));
        assertTrue(b.isFinishing());
    }

    @Test
    public void chrome70AndNoVersionPass() {
        // Chrome 70 passes, and so does a user agent with no number after Chrome/.
        for (String ua : new String[] {"Mozilla/5.0 Chrome/70.0.3538.110 Safari/537.36", "Mozilla/5.0 Chrome/ Safari"}) {
            ShadowWebSettings.setDefaultUserAgent(ua);
            MainActivity a = Screen.launchAgreed().get();
            assertNull(ua, Screen.dialog());
            assertNotNull(ua, Screen.web(a));
        }
    }

    @Test
    public void gameScreenIsAFullScreenWebView() {
        MainActivity a = Screen.launchAgreed().get();
        WebView w = Screen.web(a);
        // The page loads from assets with JavaScript on, a user agent ending in html2apk/HYKB, a
        // hardware layer and a full-screen window.
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" html2apk/HYKB"));
        assertEquals(View.LAYER_TYPE_HARDWARE, w.getLayerType());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Calling onPageFinished by hand shows that the client then runs script setting
        // window.__hykbReady=1.
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/index.html");
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("window.__hykbReady=1"));
    }

    @Test
    public void listedDevicesRenderInSoftware() {
        // On this brand and model the WebView gets a software layer instead of a hardware one.
        ShadowBuild.setBrand("asus");
        ShadowBuild.setModel("ASUS_AI2401");
        assertEquals(View.LAYER_TYPE_SOFTWARE, Screen.web(Screen.launchAgreed().get()).getLayerType());
    }

    @Test
    public void pageDialogsAnswerThePage() {
        MainActivity a = Screen.launchAgreed().get();
        WebView w = Screen.web(a);
        WebChromeClient c = shadowOf(w).getWebChromeClient();
        // A receiver that ignores completion, since the test reads each JsResult directly.
        JsResult.ResultReceiver page = new JsResult.ResultReceiver() { public void onJsResultComplete(JsResult r) {} };

        JsResult alert = new JsResult(page);
        // Returning true means the activity shows its own dialog and settles the result from it.
        assertTrue(c.onJsAlert(w, "", "提示一下", alert));
        assertTrue(Screen.show(a).contains("提示一下"));
        assertTrue(Screen.tap(a, "OK"));
        assertTrue(alert.getResult());

        JsResult no = new JsResult(page), yes = new JsResult(page);
        assertTrue(c.onJsConfirm(w, "", "确定吗", no));
        // Cancel on a confirm cancels the result; OK confirms it.
        assertTrue(Screen.tap(a, "Cancel"));
        assertTrue(shadowOf(no).wasCancelled());
        c.onJsConfirm(w, "", "确定吗", yes);
        assertTrue(Screen.tap(a, "OK"));
        assertTrue(yes.getResult() && !shadowOf(yes).wasCancelled());

        JsPromptResult p = new JsPromptResult(page);
        assertTrue(c.onJsPrompt(w, "", "名字", "玩家", p));
        // The prompt's input is the first child of the dialog's custom view, filled in with the
        // page's default value.
        EditText et = (EditText) ((ViewGroup) Screen.dialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("玩家", et.getText().toString());
        et.setText("小明");
        assertTrue(Screen.tap(a, "OK"));
        assertEquals("小明", p.getStringResult());
    }

    /**
     * Holds the Uri array handed to the page's callback; it is an array field so the anonymous
     * callback can write to it.
     */
    private static final Uri[][] picked = new Uri[1][];

    /** Opens the page's file chooser and returns the picker intent the activity started. */
    private static ShadowActivity.IntentForResult choose(MainActivity a, String accept, int mode) {
        WebView w = Screen.web(a);
        // A null accept string becomes an empty accept list.
        final String[] types = accept == null ? new String[0] : new String[] {accept};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // Reset first, so that a null delivered by the callback is seen as null and not as the
        // last test's value.
        picked[0] = new Uri[0];
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] v) { picked[0] = v; }
        }, params));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The activity starts the chooser with request code 1001, and the result is delivered back
        // against that start.
        assertEquals(1001, started.requestCode);
        return started;
    }

    @Test
    public void fileChooserReturnsSeveralPickedFiles() {
        MainActivity a = Screen.launchAgreed().get();
        ShadowActivity.IntentForResult started = choose(a, "image/*", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        // The started intent wraps the ACTION_GET_CONTENT picker in EXTRA_INTENT, as a chooser
        // intent does.
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // MODE_OPEN_MULTIPLE turns on EXTRA_ALLOW_MULTIPLE.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://pics/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://pics/2")));
        // Two picks come back as ClipData items, and each becomes one Uri for the page, in order.
        data.setClipData(clip);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[] {Uri.parse("content://pics/1"), Uri.parse("content://pics/2")}, picked[0]);
    }

    @Test
    public void fileChooserFilterOneFileAndCancel() {
        MainActivity a = Screen.launchAgreed().get();
        for (String accept : new String[] {".jpg", null}) {
            ShadowActivity.IntentForResult started = choose(a, accept, WebChromeClient.FileChooserParams.MODE_OPEN);
            Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("*/*", pick.getType());
            assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
            if (accept != null) {
                // A single pick comes back as the intent's data and reaches the page as a
                // one-element array.
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/9")));
                assertArrayEquals(new Uri[] {Uri.parse("content://pics/9")}, picked[0]);
            } else {
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                // Cancelling hands the page null.
                assertNull(picked[0]);
            }
        }
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        ActivityController<MainActivity> c = Screen.launchAgreed();
        MainActivity a = c.get();
        WebView w = Screen.web(a);
        // While the WebView can go back, the back key goes back in the page and keeps the
        // activity; once it can't, back finishes the activity.
        shadowOf(w).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(w).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // The activity passes its pause, resume and destroy on to the WebView.
        c.pause();
        assertTrue(shadowOf(w).wasOnPauseCalled());
        c.resume();
        assertTrue(shadowOf(w).wasOnResumeCalled());
        c.pause().stop().destroy();
        assertTrue(shadowOf(w).wasDestroyCalled());
    }
}
