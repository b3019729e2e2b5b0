/*
 * Answers "CanIPlayGame" ordered broadcasts from two action names by writing a reply into the
 * broadcast's result data. Until play is allowed, each request counts one more trial for the
 * asking package in the default shared preferences, and that count is the reply; once allowed, the
 * reply is "OKtoPlay". State is static, so setPlayAllowed on any instance changes what every later
 * broadcast receives. Preferences are reached through the application context of
 * MyClass.instance().
 */
package com.solsalix.libandroidutilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MyReceiver extends BroadcastReceiver {


    /**
     * Static and false by default, so every request is counted as a trial until
     * setPlayAllowed(true) is called in this process.
     */
    private static Boolean allowPlay = false;
    private static Boolean allowPlaySet = false;
    private static Boolean screenTimeOutSet = false;

    public static String text = "";
    private UnityPlayer unityPlayer;
    
    
    private static MyReceiver instance = null;
	    
	    public MyReceiver() {
	    	// Each construction replaces the shared instance, so instance() returns the most
	    	// recently built receiver.
	    	instance=this;
	    }
	    
	    public static void createInstance() {
	
	    	if (instance == null)
	    		instance=new MyReceiver();
	    	}
	    
	    
	    public static MyReceiver instance() {
	    	if (instance == null)
	    	    instance = new MyReceiver();
	    	return instance;
	    	}

    public Context getContext() {
        Context context = null;

        try {
            // If MyClass.instance() is null, the exception is caught and null is returned, which
            // makes checkTrial skip storage and return 1.
            context = MyClass.instance().getApplicationContext();

        } catch (NullPointerException ne) {
            Log.e("BeiZ exception: ", ne.getMessage());
        }
        return context;
    }


    public void onReceive(Context context, Intent intent) {


        System.out.println("BeizLib MyReceiver: onReceive, Intent Received!");

        String action = intent.getAction();

        if (  action.equals("com.solsalix.bundle.intent.CanIPlayGame")
                ||
                action.equals("com.solsalix.bundle.pro.intent.CanIPlayGame"))
        {
            // The sender's initial result data carries the package name; the same slot is later
            // overwritten with the reply.
            String packageName = getResultData();
            int trials = 0;

            System.out.println("BeizLib MyReceiver: onReceive, INTENT received --- CAN I PLAY !  --- " + packageName);
            if(!allowPlay)
            {
                System.out.println("BeizLib MyReceiver: onReceive, allowPlay not set...");
                trials = checkTrial(packageName);
            }
            // Aborting stops lower-priority receivers, but the result data set below still reaches
            // the sender's final result receiver.
            if (isOrderedBroadcast())
                abortBroadcast();

            String allowedReply;
            if (allowPlay) {
                System.out.println("BeizLib MyReceiver: onReceive, You can PLAY !");
                allowedReply = "OKtoPlay";
            } else {
                System.out.println("BeizLib MyReceiver: onReceive, Sorry, Not allowed to PLAY !");
                // The reply is the count as text, e.g. a package's third request gets "3".
                allowedReply = String.valueOf(trials);
                System.out.println("BeizLib MyReceiver: onReceive, not allowed / Trials counter : " + allowedReply);
            }

            if (allowPlaySet) {
                System.out.println(" BeizLIB MyReceiver: onReceive,  allowPlay is  SET");
                Intent responseIntent = new Intent();
                responseIntent.putExtra("play_allowed", allowPlay);
                setResultData(allowedReply);
            } else {
                System.out.println("  BeiZLib MyReceiver: onReceive - play not set");
                Intent responseIntent = new Intent();
                responseIntent.putExtra("play_allowed", allowPlay);
                setResultData(allowedReply);
            }
        }
    }


    /**
     * Once called, allowPlaySet stays true for the process; passing false brings back trial
     * counting.
     */
    public void setPlayAllowed(boolean paramBoolean) {
        System.out.println("BeizLib MyReceiver setPlayAllowed: SET ALLOWPLAY = " + paramBoolean);
        allowPlay = Boolean.valueOf(paramBoolean);
        allowPlaySet = true;
    }

    private int checkTrial(String packageName) {
        Context context = getContext();
        int trials = 1;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref != null) {
                // Keys are per package, e.g. "trialcounter_com.example.game"; a stored 2 becomes
                // 3, a missing key starts at 1.
                if (sharedPref.contains("trialcounter_" + packageName)) {
                    trials   = sharedPref.getInt("trialcounter_" + packageName, 300);
                    System.out.println("BeizLib MyReceiver checkTrial: trials found : "+ trials);
                    trials += 1;
                } else {
                    trials = 1;
                    System.out.println("BeizLib MyReceiver checkTrial: no trials stored : "+ trials);
                }
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("trialcounter_" + packageName, trials );
                // apply() writes to disk in the background, but the in-memory value is updated at
                // once, so the next request reads the new count.
                editor.apply();
            } else {
                System.out.println("BeiZLib MyReceiver checkTrial: Handle Case 1");
            }
        } else {
            System.out.println("BeiZLib MyReceiver checkTrial: Handle Case 0");
        }
        return trials;
    }

}
