package com.garnolia.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Application activity.  Instructs the user to download the app and
 * affords the user the opportunity to open its page in the Android Market.
 * <p>
 * The activity is entered when the configuration file contains a 'latest'
 * SW_Version entry.
 */
public class download extends Activity implements View.OnClickListener {
    protected Application mApp; // convenience handle to application
    private String TAG;
    private boolean startFlag; // indicates if we're being started from scratch

    
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
		// True only from onCreate until the first onResume. A later onResume with no new create
		// sends the user back to splash.
		startFlag = true;
        // these parameters need defining before attempting any functionality
        mApp = this.getApplication();
        // onClick and onResume log with this tag, so it must be set before they run.
        TAG = this.getString(R.string.app_name) + ":" +  this.getClass().getSimpleName();

        bbApplication myApp = (bbApplication) this.getApplication();
        
        // set up the layout
        setContentView(R.layout.download);
        
		// get the message field so we can update it
        TextView fixedMessage = findViewById(R.id.fixedMessage);
        fixedMessage.setText("The MovieHub Application is available\nfrom the Android Market.");
        fixedMessage.setTextSize(14);
        
        // show the description of the latest version
        TextView downloadMessage = findViewById(R.id.downloadMessage);

        // Empty unless the 'latest' tag had a description.
        downloadMessage.setText(myApp.gInitParms.mSW_Version_Latest.description);
        downloadMessage.setTextSize(13);
        
        // get the button and set-up to intercept clicks
        Button btnDownload = findViewById(R.id.btnMkt);
        btnDownload.setOnClickListener(this);

    } // end of onCreate
    
    /**
     * Click handler for the button; opens the app's page in the Market.
     * @param view the button that was clicked
     */
	public void onClick(View view) {
		try {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        String tgt = "market://details?id=" +
	        	mApp.getResources().getString(R.string.market_package);
	        intent.setData(Uri.parse(tgt));
	        Log.v(TAG, "Target URL in Market [" + tgt + "]");

	        startActivity(intent);
		} catch (Exception lExc) {
			 // Also catches the case where no installed activity handles the market: scheme.
			 Log.e(TAG, "onCreate: launch of Market failed: " + lExc.toString(), lExc);
		}
		
	} // end of onClick

    /**
     * When the activity is resumed without a fresh create, start over
     * from the splash screen.
     */

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume called");
                
        if (startFlag) {
        	Log.v(TAG, "Starting from Create");
        } else {
        	Log.v(TAG, "Restarted without Create");
        	Intent myIntent = new Intent(mApp.getApplicationContext(), splash.class);
        	myIntent.setAction(Intent.ACTION_VIEW);
        	// NEW_TASK is needed because the intent is started from the application context.
        	// CLEAR_TOP removes activities above an existing splash.
        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        	mApp.startActivity(myIntent);
        	finish(); // be gone
        }
        
    	startFlag = false; // turn-off for subsequent starts
    }
	
} // end of download class
