/*
 * Runs as a headless retained fragment on the Unity player's activity and lets play continue only
 * alongside a companion app chosen from three package names. onCreate picks the first installed
 * variant in a fixed order, or the first name when none is installed. If that variant is not
 * running, or is not installed, it shows a non-cancelable dialog asking the user to launch or
 * install it. Once started, onResume sends an ordered broadcast to the companion and reads its
 * result data. Any result other than the accepted string falls back to a local trial counter, and
 * a refused check sends the user back to the companion. The fields bundleName, isStarted and
 * isAlert and the static trial counters carry state between these steps. getMessage reads a group
 * name out of the companion's preferences.
 */
package com.solsalix.libandroidutilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.List;

public class BeizLib extends Fragment {


    /**
     * Set once by start(); getMessage and handleDismissAlert reach the activity through it, so
     * start must run before they are used.
     */
    public static BeizLib instance = null;

    /**
     * Creates and attaches the fragment only when none exists, so repeated calls do nothing; the
     * commit is asynchronous, so onCreate runs later, not inside this call.
     */
    public static void start() {
        if (instance==null){
            instance = new BeizLib();

            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, "BeizLib").commit();
        }
    }
    public static final String TAG = "BeizLib";



    private static final String PACKAGE_NAME_PRO = "com.solsalix.bundle.manager.pro";
    private static final String PACKAGE_NAME_EDU = "com.solsalix.bundle.manager.edu";
    private static final String PACKAGE_NAME_CONSUMER = "com.solsalix.bundle.manager";
    /**
     * Filled in onCreate with the host app's own package name and passed as the initial result
     * data of the ordered broadcast.
     */
    private static String PACKAGE_NAME ;
    /**
     * Upper bound for the local trial counter: checkTrial stops counting up once the stored value
     * reaches it.
     */
    private static int trialtimes = 2;
    private static int trialsUsed;
    private String bundleName = "";
    /**
     * Set just before each dialog is shown; handleDismissAlert does nothing while it is false.
     */
    private boolean isAlert = false;



    /**
     * When true, onResume sends the play query. It is set when the companion is already running,
     * when an install dialog is offered, or when OK is pressed on the run dialog.
     * handleDismissAlert clears it.
     */
    private Boolean isStarted = false;

    private static int bundleTrials;

    /**
     * Value returned by getMessage; it is reset to an empty string before every read.
     */
    protected String mCurrentGroup;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment and its fields across activity recreation, so the detection below is
        // not repeated on a configuration change.
        setRetainInstance(true);
        PACKAGE_NAME = getActivity().getApplicationContext().getPackageName();
        // Seeds both trial values above the limit (2 + 100 = 102), so the early return in the
        // broadcast receiver cannot pass before real values arrive.
        trialsUsed = trialtimes + 100;
        bundleTrials = trialtimes + 100;

        // An intent carrying EXIT=true finishes the host activity, but the checks below still run.
        if (getActivity().getIntent().getBooleanExtra("EXIT", false)) {
            getActivity().finish();
        }

        // The first installed variant becomes bundleName. isStarted is set here only when that
        // variant's task is already running; otherwise OK on the run dialog sets it.
        if (isPackageExisted(PACKAGE_NAME_PRO)) {
            bundleName = PACKAGE_NAME_PRO;
            System.out.println("Beiz Android: Pro exists");
            if(isPackageRunning(PACKAGE_NAME_PRO)) {
                isStarted=true;
                System.out.println("Beiz Android: Pro running");
            }
            else{
                System.out.println("Beiz Android: Pro not running");
                askToRunBundleApp(PACKAGE_NAME_PRO);
            }
        } else if (isPackageExisted(PACKAGE_NAME_EDU)) {
            bundleName = PACKAGE_NAME_EDU;
            System.out.println("Beiz Android: Edu exists");
            if(isPackageRunning(PACKAGE_NAME_EDU)) {
                isStarted = true;
                System.out.println("Beiz Android: Edu running");
            }
            else{
                System.out.println("Beiz Android: Edu not running");
                askToRunBundleApp(PACKAGE_NAME_EDU);
            }

        } else if (isPackageExisted(PACKAGE_NAME_CONSUMER)) {
            bundleName = PACKAGE_NAME_CONSUMER;
            System.out.println("Beiz Android: Consumer exists");

            if(isPackageRunning(PACKAGE_NAME_CONSUMER)) {
                isStarted = true;
                System.out.println("Beiz Android: Consumer running");
            }
            else {
                System.out.println("Beiz Android: Consumer not running");

                askToRunBundleApp(PACKAGE_NAME_CONSUMER);
            }
        } else {
            // With no variant installed, the first name becomes the install target, and isStarted
            // is set at once so that onResume still sends the query.
            bundleName = PACKAGE_NAME_PRO;
            askToInstallBundleApp(PACKAGE_NAME_PRO);
            isStarted = true;
            System.out.println("Beiz Android: Ask to install Pro");

        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the play check on every resume once started, including when the user returns
        // from the companion.
        if (isStarted) { startBundleTest(); }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void finishApp() {
        getActivity().finish();
    }


    /**
     * Shows the install dialog on the UI thread. OK launches bundleName, or opens its store page
     * when it has no launch intent, and the exit button finishes the activity.
     */
    public void askToInstallBundleApp(final String packageName) {
        getActivity().runOnUiThread(new Runnable() { @Override public void run() {
            AlertDialog.Builder altdial = new AlertDialog.Builder(getActivity());
            altdial.setTitle(R.string.installBundleTitle);
            altdial.setMessage(R.string.installBundle);
            altdial.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    launchBundle();
                }
            });

            altdial.setNegativeButton(R.string.exitButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishApp();
                }
            });

            altdial.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handleDismissAlert();
                }
            });

            // handleDismissAlert requires this flag.
            isAlert=true;
            altdial.setCancelable(false);

            altdial.show();
        }});
    }

    public void askToRunBundleApp(final String packageName) {
        getActivity().runOnUiThread(new Runnable() { @Override public void run() {
            AlertDialog.Builder altdial = new AlertDialog.Builder(getActivity());
            altdial.setTitle(R.string.checkLicense);
            altdial.setMessage(R.string.gotoBundle);
            altdial.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    launchBundle();
                    // Marks the fragment as started, so the play query is sent when the user comes
                    // back and onResume runs.
                    isStarted=true;
                }
            });

            altdial.setNegativeButton(R.string.exitButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishApp();
                }
            });

            altdial.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handleDismissAlert();
                }
            });

            isAlert=true;
            altdial.setCancelable(false);

            altdial.show();
        }});

    }
    /**
     * Called when the play check fails. If the companion is installed and running, it shows the
     * activation dialog, which gets the trial-over title only for the consumer variant. If the
     * companion is installed but not running, it asks the user to run it. If it is missing, it
     * asks the user to install it and marks the fragment started so the check repeats on resume.
     */
    public void resumeGoToBundleApp() {
        if (isPackageExisted(bundleName)) {
            if(isPackageRunning(bundleName)) {
                getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                    AlertDialog.Builder altdial = new AlertDialog.Builder(getActivity());
                    if (bundleName.equals(PACKAGE_NAME_CONSUMER)) {
                        altdial.setTitle(R.string.trialOver);
                    }
                    altdial.setMessage(R.string.activateBundle);
                    altdial.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            launchBundle();
                        }
                    });

                    altdial.setNegativeButton(R.string.exitButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishApp();
                        }
                    });

                    altdial.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            handleDismissAlert();
                        }
                    });

                    isAlert=true;
                    altdial.setCancelable(false);

                    altdial.show();
                }});
            }
            else {
                askToRunBundleApp(bundleName);
            }
        }
        else {
            askToInstallBundleApp(bundleName);
            isStarted=true;
        }

    }

    /**
     * Acts only for the consumer variant, and only after a dialog has been shown. If that app is
     * running, it clears isStarted so onResume stops querying. If the app is installed but not
     * running, it asks again to run it. If it is not installed, it tries to store trialcounter=100
     * in a preferences file under that package and then asks the user to install it.
     */
    public void handleDismissAlert() {
        if (isAlert && bundleName == PACKAGE_NAME_CONSUMER) {
            if(isPackageExisted(PACKAGE_NAME_CONSUMER)) {
                if (isPackageRunning(PACKAGE_NAME_CONSUMER)) { isStarted=false; }
               else { askToRunBundleApp(PACKAGE_NAME_CONSUMER); }
            }
            else {
                mCurrentGroup = "";
                Context appContext = null;
                try {
                    // A missing package makes createPackageContext throw NameNotFoundException,
                    // which leaves appContext null and skips the write below.
                    appContext = instance.getActivity().createPackageContext(bundleName, 0);
                    System.out.println("Lola Rhyming: Context from BUNDLE received as  :" + appContext);

                } catch (PackageManager.NameNotFoundException e) {
                    System.out.println(" BEIZ: *¨¨¨  EXCEPTION : NAME NOT FOUND " + bundleName);
                    e.getStackTrace();
                }
                if (appContext != null) {
                    SharedPreferences prefs = appContext.getSharedPreferences(bundleName + "v2.playerprefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsWriter = prefs.edit();
                    prefsWriter.putInt("trialcounter", 100);
                    prefsWriter.apply();
                }
                askToInstallBundleApp(PACKAGE_NAME_CONSUMER);
                isStarted=false;
            }
        }
    }

    /**
     * A successful getPackageInfo lookup counts as installed; NameNotFoundException means the
     * package is absent, so the method returns false.
     */
    public boolean isPackageExisted(String targetPackage){
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("BEIZ ERROR : PACKAGEMANAGER DID NOT FIND " + targetPackage);
            return false;
        }

    }

    /**
     * Walks every task that getRunningTasks returns and compares the package of each task's base
     * activity, returning true on the first match.
     */
    public boolean isPackageRunning(String targetPackage) {
        ActivityManager am = (ActivityManager)getActivity().getSystemService(getActivity().getApplicationContext().ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        for(int i=0; i<taskInfo.size(); i++){
            if(taskInfo.get(i).baseActivity.getPackageName().toString().equals(targetPackage))
                return true;
        }
        return false;
    }


    /**
     * Starts the companion in a new task when it exposes a launch intent. When it has none,
     * because it is not installed or has no launcher activity, the store page opens instead.
     */
    private void launchBundle() {
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(bundleName);
        if(intent!=null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            gotoBundleInAppStore(intent,bundleName);
        }
    }


    /**
     * Tries the market: URI first; if no activity handles it, the ActivityNotFoundException leads
     * to the web store page for the same package.
     */
    public void gotoBundleInAppStore(Intent intent, String packageName) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id="+packageName));
            startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            // if Google Play is not installed, use the browser
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
            startActivity(i);

        }
    }



    /**
     * Uses up one local trial and reports whether play is allowed; non-consumer variants always
     * get false. With no stored counter, the first use stores 1. A stored value below trialtimes
     * is raised and stored: with trialtimes 2, a stored 1 becomes 2 and the method returns true. A
     * stored 2 or more returns false and writes nothing. trialsUsed ends as the value written, or
     * as the stored value when play is refused.
     */
    private boolean checkTrial() {
        if (!bundleName.equals(PACKAGE_NAME_CONSUMER)) {return false;}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs.contains("trialcounter")) {
            int trial = prefs.getInt("trialcounter", 3);
            trialsUsed=trial;
            if (trial < trialtimes) {
                trial++;
                trialsUsed=trial;
            } else {
                return false;
            }

        } else {
            trialsUsed = 1;

        }

        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putInt("trialcounter",trialsUsed);
        prefsWriter.apply();

        return true;
    }

    /**
     * True only when the count equals the trialsUsed left by the latest checkTrial.
     */
    private boolean compareTrial(int trial) {
        if (trial==trialsUsed) { return true;}
        return false;
    }


    /**
     * Sends an explicit ordered broadcast to a named receiver class inside the companion package,
     * limited to receivers that hold the given permission. The host package name is the initial
     * result data. The anonymous receiver runs last and sees whatever result data the companion
     * set.
     */
    private void startBundleTest() {
        Intent intent = new Intent();

        intent.setAction("com.solsalix.bundle.intent.CanIPlayGame");

        intent.setComponent(new ComponentName(bundleName, "com.solsalix.libandroidutilities.MyReceiver"));

        getActivity().sendOrderedBroadcast(intent, "com.solsalix.bundle.allowplaypermission", new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = getResultData();
                System.out.println("Beiz App, result for Can I Play query = " + result);
                // Only the exact string OKtoPlay allows play without touching any counter.
                if (result!=null && result.equals("OKtoPlay")) { System.out.println("Beiz App: response from intent = " + result);}
                else {
                    boolean canPlay = checkTrial();
                    System.out.println("Beiz App: canPlay is " + canPlay);
                    if (canPlay) {
                        // The companion's result is read as its trial count. A non-numeric result,
                        // such as the untouched initial data (the host package name), leaves
                        // bundleTrials as it was, which is 102 on the first pass after onCreate.
                        try { bundleTrials = Integer.parseInt(result);} catch (NumberFormatException e) {};
                        // Play continues only when the companion's count equals the local count
                        // just written and is within trialtimes. For example, local 2 against a
                        // companion result of "2" returns here, while local 1 against 102 falls
                        // through to resumeGoToBundleApp.
                        if (compareTrial(bundleTrials) && bundleTrials<=trialtimes) { return; }
                    }
                    resumeGoToBundleApp();
                }
            }
        }, null, Activity.RESULT_OK, PACKAGE_NAME, null);


    }

    /**
     * Reads the companion's selected_group preference again on every call. It returns the decoded
     * value, or an empty string when the companion context or the value is not available.
     */
    public String getMessage() {
        getSharedPrefsFromBundleApp();
        return mCurrentGroup;
    }


    private void getSharedPrefsFromBundleApp() {
        mCurrentGroup = "";
        System.out.println(" BEIZ: *¨¨¨  Rhyme-Game CALLED getSharedPreferencesFrom BUNDLE APP");


        Context appContext = null;
        try {
            // Uses the static instance, so this needs start() to have attached the fragment to an
            // activity.
            appContext = instance.getActivity().createPackageContext(bundleName, 0);
            System.out.println("Lola Rhyming: Context from BUNDLE received as  :" + appContext);

        } catch (PackageManager.NameNotFoundException e) {
            System.out.println(" BEIZ: *¨¨¨  EXCEPTION : NAME NOT FOUND " + bundleName);
            e.getStackTrace();
        }

        if (appContext != null) {
            if (!isPackageRunning(bundleName)) { System.out.println("LOLA RHYMING : " + bundleName + " IS NOT RUNNING!" );}
            SharedPreferences prefs = appContext.getSharedPreferences(bundleName + ".v2.playerprefs", Context.MODE_PRIVATE);
            //set the return value; the active string value
            mCurrentGroup = prefs.getString("selected_group", "");
            // URLDecoder turns + into a space and %XX sequences into UTF-8 characters; if decoding
            // fails, the raw stored string stays in mCurrentGroup.
            if (!mCurrentGroup.isEmpty() && !mCurrentGroup.equals("")) {
                // the stored group name is URL-encoded
                try {
                    mCurrentGroup = URLDecoder.decode(mCurrentGroup, "UTF-8");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
                else {
                System.out.println("LolasABC:  Current Group info EMPTY !!!");
            }
        }
    }

    /**
     * Reads avain2 from the widget package's SelectedGroup preferences into mCurrentGroup. A
     * missing key gives the fixed default string, and a missing widget package leaves the value
     * empty.
     */
    private void getSharedPrefsFromWidget() {
        mCurrentGroup = "";
        Context appContext = null;
        System.out.println("BeizLib: Fetching shared preferences from Widget");
        try {
            appContext = instance.getActivity().createPackageContext("com.solsalix.lolagroupselectionwidget", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.getStackTrace();
        }

        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences("SelectedGroup", Context.MODE_PRIVATE);
            //set the return value; the active string value
            mCurrentGroup = prefs.getString("avain2", "Ei valittua ryhmää");
            if (mCurrentGroup.isEmpty() || mCurrentGroup.equals("")) {
            }
        }
    }
}
