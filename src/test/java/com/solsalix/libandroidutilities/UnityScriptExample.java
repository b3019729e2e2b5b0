/*
 * Runs the whole start-up path once and prints what scripts would read, asserting nothing:
 * MyClass's activity is set up, BeizLib.start() is called as a game script would call it, and the
 * main looper is drained. It then prints the latest dialog's title and message, the trial count
 * for "game", the network status, the widget group and BeizLib's message.
 */
package com.solsalix.libandroidutilities;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The start: Android launches MyClass, then a game's Unity script calls BeizLib.start() and reads what the scripts read. */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    @Test
    public void run() {
        Robolectric.buildActivity(MyClass.class).setup();
        BeizLib.start();
        // Runs the work start() posted, such as the query and its dialog, so the dialog exists
        // before the cast at 388.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        System.out.println("Trial count of com.solsalix.game: " + MyClass.instance().getTrialCount("game"));
        System.out.println("Network status: " + MyClass.instance().getNetworkStatus());
        System.out.println("Widget group: \"" + MyClass.instance().getWidgetGroup() + "\"");
        System.out.println("Selected group: \"" + BeizLib.instance.getMessage() + "\"");
    }
}
