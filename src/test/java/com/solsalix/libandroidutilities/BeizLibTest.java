/*
 * Checks BeizLib's start-up licence check as a game sees it, inside Robolectric. launch() builds
 * MyClass's activity, unregisters its MyReceiver and registers an anonymous receiver that answers
 * every CanIPlayGame query with reply or a running count. install() adds bundle packages and, for
 * running ones, lists them as running tasks. start() and resume() trigger BeizLib and drain the
 * main looper before reading the latest alert dialog. Tests then check which bundle is asked,
 * which dialog appears and what its buttons start.
 */
package com.solsalix.libandroidutilities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game side: BeizLib started on MyClass's activity, as a game script starts it. */
@RunWith(RobolectricTestRunner.class)
public class BeizLibTest {
    /**
     * The test at 120 expects PRO to be asked first, then EDU, then CONSUMER, whenever the earlier
     * ones are removed.
     */
    private static final String PRO = "com.solsalix.bundle.manager.pro";
    private static final String EDU = "com.solsalix.bundle.manager.edu";
    private static final String CONSUMER = "com.solsalix.bundle.manager";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept across install() calls, so a package added as running stays running until the list is
     * cleared, as at 215.
     */
    private final List<ComponentName> running = new ArrayList<>();
    private ActivityController<MyClass> controller;
    /** The bundle manager's answer; null counts the trials as MyReceiver does. */
    private String reply;
    /**
     * With reply null the count is also the answer: the first query gets "1", the second "2".
     */
    private int queries;
    /**
     * The result data the query arrived with; the test at 182 expects the game's own package name
     * here.
     */
    private String queriedBy;

    /** The bundle manager is another app: its answer stands in for MyReceiver, which Robolectric would let abort the game's result receiver. */
    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, which registers a
        // MyReceiver; the loop below removes it so only the receiver registered next answers.
        controller = Robolectric.buildActivity(MyClass.class).setup();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof MyReceiver) { app.unregisterReceiver(w.broadcastReceiver); }
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                queries++;
                queriedBy = getResultData();
                // Answers in the ordered broadcast's result data, which BeizLib reads as the
                // bundle manager's reply.
                setResultData(reply != null ? reply : String.valueOf(queries));
            }
        }, new IntentFilter("com.solsalix.bundle.intent.CanIPlayGame"));
    }

    @After
    public void reset() {
        // The static instance would otherwise carry one test's state into the next.
        BeizLib.instance = null;
    }

    private void install(String packageName, boolean isRunning) {
        MyClassTest.install(app, packageName);
        // Only running packages get a task, with base activity packageName + ".Main".
        if (isRunning) { running.add(new ComponentName(packageName, packageName + ".Main")); }
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (ComponentName activity : running) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = activity;
            tasks.add(task);
        }
        // setTasks replaces the whole list, so it is rebuilt from running on every call; passing
        // false after clearing running empties it.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
    }

    private AlertDialog start() {
        // Cleared so each start() begins without the BeizLib.instance of an earlier call.
        BeizLib.instance = null;
        BeizLib.start();
        // Runs work posted to the main looper, such as the query and any dialog, before the result
        // is read; the latest dialog is null when none was shown, as asserted at 178.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog resume() {
        // Pausing and resuming the game makes BeizLib query again; the test at 135 sees queries
        // rise after resume().
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A null title means the dialog must have an empty title, as for PRO at 203.
     */
    private void assertDialog(Integer title, int message, AlertDialog dialog) {
        assertEquals(title == null ? "" : app.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
    }

    private Intent click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the next intent the app started.
        return shadowOf(app).getNextStartedActivity();
    }

    private String lastQueriedBundle() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast's component shows which bundle manager was asked.
        return sent.get(sent.size() - 1).getComponent().getPackageName();
    }

    @Test
    public void startAsksToInstallProWhenNoBundleManagerIsInstalled() {
        assertDialog(R.string.installBundleTitle, R.string.installBundle, start());
        // Even with nothing installed, the query is addressed to PRO.
        assertEquals(PRO, lastQueriedBundle());
    }

    @Test
    public void proCountsBeforeEduBeforeConsumer() {
        reply = "OKtoPlay";
        install(CONSUMER, true);
        install(EDU, true);
        install(PRO, true);
        start();
        assertEquals(PRO, lastQueriedBundle());
        // Removing the preferred bundle moves the query to the next one while the others stay
        // installed and running.
        shadowOf(app.getPackageManager()).removePackage(PRO);
        start();
        assertEquals(EDU, lastQueriedBundle());
        shadowOf(app.getPackageManager()).removePackage(EDU);
        start();
        assertEquals(CONSUMER, lastQueriedBundle());
    }

    @Test
    public void installedButNotRunningBundleIsLaunchedByOkThenQueried() {
        reply = "OKtoPlay";
        install(CONSUMER, false);
        ComponentName main = new ComponentName(CONSUMER, CONSUMER + ".Main");
        // A launcher activity for the bundle, so the OK button's launch intent resolves to main.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        AlertDialog dialog = start();
        assertDialog(R.string.checkLicense, R.string.gotoBundle, dialog);
        resume();
        // While the bundle is installed but not running, resuming sends no query until OK starts
        // its main activity.
        assertEquals(0, queries);

        assertEquals(main, click(dialog, AlertDialog.BUTTON_POSITIVE).getComponent());
        resume();
        assertEquals(1, queries);
    }

    @Test
    public void okOpensTheStorePageAndExitFinishesTheGame() {
        AlertDialog dialog = start();
        // Nothing is installed, so OK opens PRO's store page; the negative button finishes the
        // game's activity.
        assertEquals(Uri.parse("market://details?id=" + PRO), click(dialog, AlertDialog.BUTTON_POSITIVE).getData());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutAStoreAppOkOpensTheStoreInTheBrowser() {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PRO));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.browser", "Browser"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, info);
        // With checkActivities(true), starting an intent that resolves to no activity throws, so
        // only the browser intent added above can be started.
        shadowOf(app).checkActivities(true);

        assertEquals(browser.getData(), click(start(), AlertDialog.BUTTON_POSITIVE).getData());
    }

    @Test
    public void okToPlayReplyToTheQueryLetsThePlayerPlay() {
        reply = "OKtoPlay";
        install(CONSUMER, true);
        assertNull(start());
        Intent query = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.solsalix.bundle.intent.CanIPlayGame", query.getAction());
        // The query is explicit: the bundle's package with MyReceiver's class name.
        assertEquals(new ComponentName(CONSUMER, "com.solsalix.libandroidutilities.MyReceiver"), query.getComponent());
        assertEquals(app.getPackageName(), queriedBy);
    }

    @Test
    public void consumerBundleGivesTwoTrialsThenTrialIsOver() {
        // reply is null, so answers are "1" at start and "2" on the first resume, both without a
        // dialog; the third answer, "3", gives the trial-over dialog.
        install(CONSUMER, true);
        assertNull(start());
        assertNull(resume());
        assertDialog(R.string.trialOver, R.string.activateBundle, resume());
    }

    @Test
    public void replyThatIsNoNumberIsNoTrial() {
        // An answer that is neither OKtoPlay nor a number gives the trial-over dialog at once.
        reply = "maybe";
        install(CONSUMER, true);
        assertDialog(R.string.trialOver, R.string.activateBundle, start());
    }

    @Test
    public void proWithoutOkToPlayAsksToActivateWithNoTrial() {
        install(PRO, true);
        // PRO gets the answer "1" yet shows activation with no title, so no trial is given.
        assertDialog(null, R.string.activateBundle, start());
    }

    @Test
    public void dismissedConsumerAlertStopsQueriesOrAsksToRunOrInstall() {
        reply = "maybe";
        install(CONSUMER, true);
        start();
        BeizLib.instance.handleDismissAlert();
        resume();
        // After the alert is dismissed while the bundle runs, resuming sends no further query.
        assertEquals(1, queries);

        running.clear();
        // Re-installing with running cleared empties the task list, so the bundle counts as
        // installed but not running.
        install(CONSUMER, false);
        int shown = ShadowDialog.getShownDialogs().size();
        BeizLib.instance.handleDismissAlert();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertDialog(R.string.checkLicense, R.string.gotoBundle, ShadowAlertDialog.getLatestAlertDialog());

        // With the package gone, dismissing asks to install, and resuming still sends no query.
        shadowOf(app.getPackageManager()).removePackage(CONSUMER);
        BeizLib.instance.handleDismissAlert();
        assertDialog(R.string.installBundleTitle, R.string.installBundle, ShadowAlertDialog.getLatestAlertDialog());
        resume();
        assertEquals(1, queries);
    }

    @Test
    public void messageIsTheUrlDecodedGroupSelectedInTheBundleManager() throws Exception {
        reply = "OKtoPlay";
        install(CONSUMER, true);
        start();
        assertEquals("", BeizLib.instance.getMessage());
        // The bundle's preferences file name is its package plus ".v2.playerprefs"; getMessage()
        // returns the URL-decoded selected_group value, with escapes and + turned back into
        // characters.
        app.createPackageContext(CONSUMER, 0).getSharedPreferences(CONSUMER + ".v2.playerprefs", Context.MODE_PRIVATE)
                .edit().putString("selected_group", "Ryhm%C3%A4+1").commit();
        assertEquals("Ryhmä 1", BeizLib.instance.getMessage());
    }
}
