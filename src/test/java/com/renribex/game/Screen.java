package com.renribex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Reads and taps what the screen shows, and lets the app run (for Start and the tests). */
final class Screen {

    /** The showing dialog, or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The visible texts of the activity, then of a showing dialog; buttons as [label]. */
    static String show(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        Dialog d = dialog();
        if (d != null) { sb.append("-- dialog --\n"); collect(d.getWindow().getDecorView(), sb); }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) sb.append("WebView ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        else if (v instanceof Button) sb.append('[').append(((Button) v).getText()).append("]\n");
        else if (v instanceof TextView && ((TextView) v).length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the visible button with this label, in a showing dialog first; false when there is none. */
    static boolean tap(Activity a, String label) {
        Button b = button(a, label);
        if (b == null) return false;
        b.performClick();
        run(0);   // a dialog button's click reaches its listener through the looper
        return true;
    }

    /** The visible button with this label, in a showing dialog first, or null. */
    static Button button(Activity a, String label) {
        Dialog d = dialog();
        View v = d == null ? null : find(d.getWindow().getDecorView(), label);
        return (Button) (v != null ? v : find(a.getWindow().getDecorView(), label));
    }

    /** The activity's WebView, or null. */
    static WebView web(Activity a) { return (WebView) find(a.getWindow().getDecorView(), null); }

    /** The first visible button with this label, or WebView when label is null. */
    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (label == null ? v instanceof WebView
                : v instanceof Button && label.equals(((Button) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    /** The object the page reaches as HYKB_SDK. */
    static MainActivity.HykbBridge bridge(Activity a) {
        return (MainActivity.HykbBridge) shadowOf(web(a)).getJavascriptInterface("HYKB_SDK");
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Activity.MODE_PRIVATE);
    }

    /** Launches the app with the privacy policy agreed to on an earlier launch. */
    static ActivityController<MainActivity> launchAgreed() {
        prefs("privacy").edit().putBoolean("agreed", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        run(1000);
        return c;
    }

    /** Taps the gate's button, then 授权 in the SDK's dialog, and waits for the SDK's answer. */
    static void signIn(Activity a, String gateButton) {
        tap(a, gateButton);
        tap(a, "授权");
        run(2500);
    }

    /** Runs the main looper for ms of its clock. */
    static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lets ms pass on both the looper clock and the wall clock (the gate's check counts the latter). */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 250) { Thread.sleep(250); run(250); }
    }
}
