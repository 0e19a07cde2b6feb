package com.renribex.game;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would and prints its screen; -Dtaps=a,b taps those labels in turn.
 * mvn -q test -Dtest=Start -Dtaps=同意,好游快爆登录,授权
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.run(1000);
        System.out.println("== " + a.getPackageName() + "\n" + Screen.show(a));
        for (String label : System.getProperty("taps", "").split(",")) {
            if (label.isEmpty()) continue;
            System.out.println("== tap " + label);
            if (!Screen.tap(a, label)) System.out.println("(" + label + " is not on screen)");
            Screen.run(1000);
            System.out.println(Screen.show(a) + (a.isFinishing() ? "(finished)\n" : ""));
        }
        Screen.pass(6000);
        System.out.println("== 6 s later\n" + Screen.show(a) + (a.isFinishing() ? "(finished)\n" : ""));
    }
}
