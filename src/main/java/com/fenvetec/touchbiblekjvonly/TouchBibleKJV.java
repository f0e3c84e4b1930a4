/*
 * Activity built on TouchBibleLibrary that, on each resume, tries to restyle the speakDAV button;
 * if that throws, it sets the main layout and queues startupViews on startupViewsHandler, and if
 * queueing fails it relaunches itself.
 */
package com.fenvetec.touchbiblekjvonly;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.fenvetec.touchbiblelibrary.TouchBibleLibrary;

public class TouchBibleKJV extends TouchBibleLibrary
{
    public boolean canStart = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("touchbible","tblocallog: onCreate");
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
    	Log.d("touchbible","tblocallog: onResume");
    	// Before the main layout is set, findViewById returns null, so the cast-and-call throws
    	// and sends control to the setup branch.
    	try{
    		Log.d("touchbible","speakDAV?");
    		((Button)findViewById(R.id.speakDAV)).setBackgroundResource(android.R.drawable.ic_media_play);
    	}
    	catch(Throwable t){
        	// The views are not set up yet, so build the layout and start them
        	Log.d("touchbible","speakDAV -- NO");
    		setContentView(R.layout.main);
            initiateLaunch();
    	}
    	
    }	

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }

    public void initiateLaunch()
    {

        Log.d("touchbible","tblocallog: startingActivity");



        try{
            // Posting defers startupViews until after onResume returns.
            startupViewsHandler.post(new Runnable() {
				 @Override
				 public void run() { startupViews(); }});
        }
        catch (Exception e) {
            Log.d("touchbible","tblocallog: err "+ e);
            // The launching intent is kept before finish so the same activity restarts with its
            // original extras.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
   }
}
