package com.garnolia.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * 
 * The objective of this class is to talk to the configuration server, read
 * the source parameters, and then move to the download or main activity.
 */
public class splash extends Activity  {

   private static String TAG = splash.class.getSimpleName(); // for logging
	
    Dialog dialog; // reference to a error dialog
    static final int DIALOG_NET_ERROR = 0; // user error dialog
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        dialog = null;
        
        Log.v(TAG, "android.os.Build.BRAND: " + Build.BRAND);
        Log.v(TAG, "android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
        Log.v(TAG, "android.os.Build.MODEL: " + Build.MODEL);

        // setup the visual status
        setContentView(R.layout.splash);
        
        final bbApplication myApp = (bbApplication) this.getApplication();

        // no network on the main thread: fetch on another, then go on in the main one
        new Thread(new Runnable() {
            public void run() {
        try {
        	// Order matters: fetch, then print the raw body, then parse. The print works only
        	// because the fetched body is buffered and can be read twice.
        	myApp.gInitParms.getServerParams(myApp.gHttpClient);
            myApp.gInitParms.dumpParams(myApp);
            myApp.gInitParms.parseParams();
            final Intent myIntent;
            // A 'latest' tag leads to download. A missing one, including a file that has only
            // 'min' or 'coming', leads to main.
            if (myApp.gInitParms.mSW_Version_Latest.found) {
            	// if the attribute exists then there's something new to download
            	myIntent = new Intent(splash.this, download.class);            	
            } else {
            	myIntent = new Intent(splash.this, main.class);            	
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isFinishing() || isDestroyed()) return;
            startActivity(myIntent);
        	// Finishing keeps Back from returning to this screen.
        	finish(); // be gone
                }
            });

        }
        catch (Exception e) {
        	 Log.e(TAG, "unable to read config file");
        	// Any fetch or parse failure ends here. The activity then shows the error dialog
        	// instead of moving on.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isFinishing() || isDestroyed()) return;
        	showDialog(DIALOG_NET_ERROR);
                }
            });
        }
            }
        }).start();

    }

    /**
     * Provides a dialog in a pop-up form using the specified id.
     * <p>
     * @param id for the dialog contents you want displayed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Log.v(TAG, "onCreateDialog: called for [" + id + "]");
  
    	
        switch (id) {
        case DIALOG_NET_ERROR:

  	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Connection error")
		       .setMessage("Sorry, the MovieHub server cannot be found. Please make sure your device is connected to a data network (3G or Wi-Fi) and try again.")
		       .setIcon(this.getResources().getDrawable(R.drawable.transparent))
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // OK closes the splash screen, since the dialog cannot be cancelled.
		                splash.this.finish();
		           }
		       });
	        dialog = builder.create();

	        Log.v(TAG, "dialog built");

	        break;
	        
        default:
            // Unknown ids return null and clear the stored dialog.
            dialog = null;

        } // end of case statement
        return dialog;
    } // end of onCreateDialog
	
    /** Called when activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();  // Always call the superclass

        Log.v(TAG, "onStop: called, dialog[" + dialog + "]");
        
        // The field is set only after the error dialog has been built. Leaving the screen with it
        // set dismisses the dialog and ends the activity.
        if (dialog != null) {
        	dialog.dismiss();
        	finish();
        }
    	
    }
    
    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();  // Always call the superclass
        Log.v(TAG, "onDestroy: called");

    }    
    
    /** Called when the activity is restarting. */
    @Override
    protected void onRestart() {
        super.onRestart();  // Always call the superclass
    	Log.v(TAG, "onRestart: called");      
    }
    
}
