/*
 * An Android activity that builds on the library activity and, on each resume, resets the speakDAV
 * button icon. If that button can't be found or set, it loads the main layout and queues
 * startupViews on startupViewsHandler. If queuing fails, it relaunches itself.
 */
package com.fenvetec.touchbible;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.fenvetec.touchbiblelibrary.TouchBibleLibrary;

public class TouchBible extends TouchBibleLibrary {
    public boolean canStart = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("touchbible","tblocallog: onCreate");
    }

    protected void onResume() {
        super.onResume();
        Log.d("touchbible","tblocallog: onResume");
        try{
            Log.d("touchbible", "speakDAV?");
            // When the layout has no speakDAV view, findViewById returns null and the next call
            // throws, which sends control to the setup path.
            Button speakDAV = (Button) findViewById(R.id.speakDAV);
            speakDAV.setBackgroundResource(android.R.drawable.ic_media_play);
        }catch(Throwable t){
            Log.d("touchbible", "speakDAV -- NO");
            setContentView(R.layout.main);
            initiateLaunch();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void initiateLaunch(){
        Log.d("touchbible", "tblocallog: startingActivity");
        try {
            startupViewsHandler.post(new Runnable() {
                public void run() {
                    startupViews();
                }
            });
        } catch (Exception e) {
            Log.d("touchbible", "tblocallog: err " + e);
            // The activity is finished and then started again with the same intent, so a new
            // instance is created.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }
}
