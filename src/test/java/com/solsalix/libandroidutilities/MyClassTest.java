/*
 * Checks the bundle-manager side: MyClass launched as an activity, the MyReceiver it registers,
 * and the values MyClass gives to scripts. ask() sends an ordered broadcast carrying a game's
 * package as initial result data and reads back a MyReceiver's reply, so trial counts and play
 * permission can be followed across queries. install() is shared with BeizLibTest.
 * MyReceiver.instance()'s play flag is reset after each test so one test's permission does not
 * reach the next.
 */
package com.solsalix.libandroidutilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The bundle-manager side: MyClass launched as Android launches it, and its MyReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MyClassTest {
    /**
     * The package whose preferences getWidgetGroup() reads.
     */
    static final String WIDGET = "com.solsalix.lolagroupselectionwidget";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Tests that allow play would otherwise leave OKtoPlay answers for later tests.
        MyReceiver.instance().setPlayAllowed(false);
    }

    static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package gets a data directory inside the test app's own storage; its package-context
        // preferences are written in the tests at 352 and 235.
        info.applicationInfo.dataDir = app.getDir(packageName, 0).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private long registeredReceivers() {
        // Counts only MyReceiver registrations, so other receivers do not change the
        // before-and-after comparison.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof MyReceiver).count();
    }

    /** A game's query; every MyReceiver in the ordered chain holds the reply afterwards. */
    private String ask(String action, String gamePackage) {
        // Arguments after the intent: no permission, result receiver or scheduler, initial code
        // RESULT_OK, initial data the game's package, no extras.
        app.sendOrderedBroadcast(new Intent(action), null, null, null, Activity.RESULT_OK, gamePackage, null);
        ShadowLooper.idleMainLooper();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof MyReceiver) { return w.broadcastReceiver.getResultData(); }
        }
        // Null when no MyReceiver is registered.
        return null;
    }

    @Test
    public void launchRegistersReceiverAndDestroyUnregistersIt() {
        ActivityController<MyClass> controller = Robolectric.buildActivity(MyClass.class);
        long before = registeredReceivers();
        controller.setup();
        assertEquals(before + 1, registeredReceivers());
        controller.destroy();
        assertEquals(before, registeredReceivers());
    }

    @Test
    public void receiverCountsTrialsPerGameAndAnswersOkOnlyWhenAllowed() {
        Robolectric.buildActivity(MyClass.class).setup();
        assertEquals("1", ask("com.solsalix.bundle.intent.CanIPlayGame", "com.solsalix.game"));
        // The pro action feeds the same counter, so the second query from com.solsalix.game gets
        // "2", and another game starts again at "1".
        assertEquals("2", ask("com.solsalix.bundle.pro.intent.CanIPlayGame", "com.solsalix.game"));
        assertEquals("1", ask("com.solsalix.bundle.intent.CanIPlayGame", "com.solsalix.other"));

        // A different action leaves the count for "game" at 2.
        new MyReceiver().onReceive(app, new Intent("com.solsalix.bundle.intent.Other"));
        assertEquals(2, MyClass.instance().getTrialCount("game"));

        MyReceiver.instance().setPlayAllowed(true);
        // Once play is allowed the answer is OKtoPlay and the count does not grow.
        assertEquals("OKtoPlay", ask("com.solsalix.bundle.intent.CanIPlayGame", "com.solsalix.game"));
        assertEquals(2, MyClass.instance().getTrialCount("game"));
    }

    @Test
    public void scriptsIncreaseTheCountersThatTheReceiverKeeps() {
        Robolectric.buildActivity(MyClass.class).setup();
        MyClass.instance().increaseTrialCount("game");
        MyClass.instance().increaseTrialCount("game");
        assertEquals(2, MyClass.instance().getTrialCount("game"));
        // After two script increases the next query answers "3", so the receiver counts the query
        // before answering.
        assertEquals("3", ask("com.solsalix.bundle.intent.CanIPlayGame", "com.solsalix.game"));
        // A game that never asked reads 0.
        assertEquals(0, MyClass.instance().getTrialCount("other"));
    }

    @Test
    public void networkStatusIsOneOnlyForAValidatedInternetNetwork() {
        Robolectric.buildActivity(MyClass.class).setup();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // INTERNET alone gives 0.
        assertEquals(0, MyClass.instance().getNetworkStatus());

        // The same capabilities object is changed after being set, and the next read sees
        // VALIDATED and gives 1.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(1, MyClass.instance().getNetworkStatus());
    }

    @Test
    public void widgetGroupIsTheOneChosenInTheWidget() throws Exception {
        Robolectric.buildActivity(MyClass.class).setup();
        install(app, WIDGET);
        // The widget keeps the group in its "SelectedGroup" preferences under key "avain2".
        app.createPackageContext(WIDGET, 0).getSharedPreferences("SelectedGroup", Context.MODE_PRIVATE)
                .edit().putString("avain2", "Karhut").commit();
        assertEquals("Karhut", MyClass.instance().getWidgetGroup());
    }

    @Test
    public void widgetGroupDefaultsWhenUnsetAndIsEmptyWithoutTheWidget() {
        Robolectric.buildActivity(MyClass.class).setup();
        // Without the widget package the group is empty; with it installed but no value saved, the
        // string asserted at 362 is returned.
        assertEquals("", MyClass.instance().getWidgetGroup());
        install(app, WIDGET);
        assertEquals("Ei valittua ryhmää", MyClass.instance().getWidgetGroup());
    }
}
