package com.garnolia.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 
 * Displays the 'coming soon' page with a button that links to the mobile site.
 */
public class main extends Activity {
    private Application mApp; // convenience handle to application
    private String TAG;
    private boolean startFlag; // indicates if we're being started from scratch
    public boolean orientLand; // denotes if this was invoked in landscape mode

    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		// True only from onCreate until the first onResume. A later onResume with no new create
		// goes back to splash.
		startFlag = true;

        // these parameters need defining before attempting any functionality
        mApp = this.getApplication();
        TAG = this.getString(R.string.app_name) + ":" +  this.getClass().getSimpleName();

        bbApplication myApp = (bbApplication) this.getApplication();
        
        // set up the layout
        setContentView(R.layout.main);

        
        // determine the state of the device
        DisplayMetrics lMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(lMetrics);

        // assume if the screen is taller than it is wide then we're in portrait orientation
        if (lMetrics.heightPixels > lMetrics.widthPixels) {
        	orientLand = false;
        } else {
        	orientLand = true;
        }

		// get the message field so we can update it
        TextView comingMessage = findViewById(R.id.comingMessage);
        
        // Shown when there is no 'coming' tag or it has no parseable release date.
        if (!myApp.gInitParms.mSW_Version_Coming.found || 
        	(myApp.gInitParms.mSW_Version_Coming.found && 
        	 myApp.gInitParms.mSW_Version_Coming.releaseDate == null)) {
        	comingMessage.setText("COMING SOON");
        } else {
        	// if here then the version is defined and the date is not null
        	GregorianCalendar now = new GregorianCalendar();
        	// Midnight today, local time, so the countdown counts whole calendar days.
        	GregorianCalendar dayOnly = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        	// A release date at or before today's midnight falls through to "Available now!".
        	if (myApp.gInitParms.mSW_Version_Coming.releaseDate.after(dayOnly.getTime())) {
        		long oneMinute = 60 * 1000;  // milliseconds
        		long oneDay = oneMinute * 60 * 24;
        		long difference = myApp.gInitParms.mSW_Version_Coming.releaseDate.getTime() - dayOnly.getTime().getTime();
        		// a daylight-saving change in between is no part of a day
        		difference += dayOnly.getTimeZone().getOffset(myApp.gInitParms.mSW_Version_Coming.releaseDate.getTime()) - dayOnly.getTimeZone().getOffset(dayOnly.getTimeInMillis());
        		// A partial day rounds up. A release at local midnight three days ahead gives 3 ×
        		// 86,400,000 ms, so the message is "Available in 3 days". A single day gives "1
        		// day", singular.
        		long countDown = Math.round(Math.ceil((double) difference / oneDay));
        		String msg = "Available in " + countDown + " day";
        		if (1 != countDown) msg += "s";
        		comingMessage.setText(msg);
        	} else {
        		Log.d(TAG, "onCreate: missing 'latest' version but 'coming soon' date is in past.");
        		comingMessage.setText("Available now!");
        	}

        }
        

        comingMessage.setTextSize(24);
        TextView userMessage = findViewById(R.id.userMessage);
        userMessage.setText("Check back soon to get the MovieHub Application!");

        
		// get the message field so we can update it
        TextView fixedMessage = findViewById(R.id.fixedMessage);
        // Empty unless the 'coming' tag had a description.
        fixedMessage.setText(myApp.gInitParms.mSW_Version_Coming.description);
        
        
		// get the button and set-up to intercept clicks
        Button btnMobile = findViewById(R.id.btnMobilesite);
        btnMobile.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.moviehub.example"));
					startActivity(intent);
				} catch (Exception lExc) {
					Log.e(TAG, "onCreate: launch of Mobile Site failed: " + lExc.toString(), lExc);
				}
			}
		});
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume called");
                
        if (startFlag) {
        	Log.v(TAG, "Starting from Create");
        } else {
        	Log.v(TAG, "Restarted without Create");
        	// This fresh start goes through splash, which fetches the configuration again.
        	Intent myIntent = new Intent(mApp.getApplicationContext(), splash.class);
        	myIntent.setAction(Intent.ACTION_VIEW);
        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        	mApp.startActivity(myIntent);
        	finish(); // be gone
        }
        
    	startFlag = false; // turn-off for subsequent start
    }

} // end of main
