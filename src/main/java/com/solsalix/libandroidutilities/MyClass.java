/*
 * Acts as the Unity player activity and as an object that Unity calls into. While the activity
 * exists, it listens for the play-query action. It keeps per-package trial counters in the default
 * preferences, reads the group chosen in a widget package, and reports network connectivity as 1
 * or 0. The preference and service methods use context, which only onCreate sets, so they must be
 * called after the activity has been created.
 */
package com.solsalix.libandroidutilities;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayerActivity;

public class MyClass extends UnityPlayerActivity {
    /**
     * Holds the most recently constructed object; the constructor assigns it, so the activity
     * Android creates replaces any earlier one.
     */
    private static MyClass ourInstance;
    private Context context;
    private MyReceiver myReceiver;
    private Boolean screenTimeOutSet = false;

    public MyClass() {
        ourInstance = this;
    }

    /**
     * Returns the existing activity. When there is none, it builds a plain object on which
     * onCreate never runs, so its context stays null.
     */
    public static MyClass instance() {
        if (ourInstance == null) {
            ourInstance = new MyClass();
        }
        return ourInstance;
    }


    protected String mCurrentGroup;


    public void setContext(Context incontext) {

    }

    public String getWidgetGroup() {
        getSharedPrefsFromWidget();
        return mCurrentGroup;
    }


    /**
     * The key is the fixed prefix plus the argument, so "game" reads
     * trialcounter_com.solsalix.game; an absent key counts as 0.
     */
    public int getTrialCount(String packageName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getInt("trialcounter_com.solsalix."+packageName,0);
    }


    /**
     * Reads, increments and writes the counter with commit, so the new value is on disk before the
     * method returns; starting from an absent key, the first call stores 1.
     */
    public void increaseTrialCount(String packageName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int trial = prefs.getInt("trialcounter_com.solsalix."+packageName,0);
        trial++;

        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putInt("trialcounter_com.solsalix."+packageName,trial);
        prefsWriter.commit();
    }

    /**
     * Same lookup as in BeizLib, but through the application context set in onCreate. A missing
     * widget package leaves mCurrentGroup empty, and a missing key gives the fixed default string.
     */
    private void getSharedPrefsFromWidget() {
        mCurrentGroup = "";
        Context appContext = null;
        try {
            appContext = context.createPackageContext("com.solsalix.lolagroupselectionwidget", 0);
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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        if (myReceiver==null) { myReceiver = new MyReceiver(); }
        // Registers MyReceiver for the CanIPlayGame action for the life of the activity; onDestroy
        // unregisters it.
        registerReceiver(myReceiver, new IntentFilter("com.solsalix.bundle.intent.CanIPlayGame"));
    }

    /**
     * Returns 1 when connected and 0 otherwise. From API 23 on, the active network must report
     * both the internet and validated capabilities; earlier releases only check
     * NetworkInfo.isConnected.
     */
    public int getNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc == null || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                System.out.println("Beiz MyClass Network Test M: Network is not connected!");
                return 0;
            } else {
                System.out.println("Beiz MyClass Network Test M: Network is connected!");
                return 1;
            }
        } else {
            if (info == null || !info.isConnected()) {
                System.out.println("Beiz MyClass Network Test: Network is not connected!");
                return 0;
            } else {
                System.out.println("Beiz MyClass Network Test: Network is connected!");
                return 1;
            }
        }
    }


    protected void onDestroy () {
        if (myReceiver != null){
            this.unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }

    public boolean isSettingsPermissionGranted() {
        return false;
    };

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }


    public void setScreenTimeOut() {

    }

    public void askScreenTimeout(int timeout) {

    }

    public void setScreenTimeOut2(int timeout) {

    }

    public void trackChildLockFirstOpen() {

    }

    public void trackIAPConversion(String product) {

    }

    public void trackFirstInstall() {

    }
}
