/*
 * Runs a Bible reader whose screens are local HTML pages in seven WebViews, with this activity as
 * their native back end for notes, bookmarks, preferences, speech and screen dimming. Pages reach
 * Java in two ways: by loading URLs containing "dotbaction", which every WebViewClient passes to
 * testIncomingURLforJSBridge and then inspectJSBridge, and by alert() calls, which
 * MyWebChromeClient turns into spoken lines or dialogs. Java answers by loading "javascript:" URLs
 * into the pages. Notes live in a SQLite table reached through EventDataSqlHelp, and font size,
 * bookmarks and the last verse live in SharedPreferences under PREFS_NAME. Text-to-speech is
 * checked in onCreate, created by setupTextToSpeech once the check passes, and released by
 * shutdownTTS on pause, stop and destroy.
 */
package com.fenvetec.touchbiblelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Implements OnTouchListener so that one onTouch handler serves the root layout and all seven
 * WebViews, which launchTouchBible registers.
 */
public class TouchBibleLibrary extends Activity implements View.OnTouchListener 
{
	
	/**
	 * Request code for the speech data check started in onCreate and matched in onActivityResult.
	 * It is not given a value here, so it holds the int default 0 until assigned, which keeps it
	 * apart from the file browser codes 100 and 200.
	 */
	public int MY_DATA_CHECK_CODE;
	public TextToSpeech ttobj;

	
	public String ttsTXT;

	/**
	 * Result message written by the backup and import worker threads. tbstopSpinner shows it once
	 * the page sends the stopSpinner command back.
	 */
	public String restoreReport = "";
	private String mChosenFile;
	private static final String FTYPE = ".txt";     
	private static final int DIALOG_LOAD_FILE = 1000;
	public static final String First_Verse_To_Load = "firstVerseToLoad";	
	/**
	 * When true, the next showExtrasView appends a link that sends showBackupRestore through the
	 * bridge. showExtrasView clears the flag again after every show.
	 */
	public Boolean addBackupFeatureButton = false;
	/**
	 * Set by the TTSBEGIN alert and cleared by TTSEND. While it is true, MyWebChromeClient speaks
	 * each alert message instead of showing it in a dialog.
	 */
	public Boolean buildTTSEvents = false;
	/**
	 * True from onPause, onStop or onDestroy until the next onStart, onRestart or onResume. While
	 * it is true, the utterance listener flushes the speech queue instead of advancing the line
	 * counters.
	 */
	public Boolean inactiveState = false;
	/**
	 * Tells the end-of-passage branch in the utterance listener, and the alert handler, that
	 * reading should end rather than move on to the next chapter. shutdownTTS and the speak button
	 * set it.
	 */
	public Boolean stopButtonWasPressed = false;	
	/**
	 * True from the first queued line until stopTalking or pauseTalking. It decides whether
	 * speakText resets the line counters, whether touches rearm the blackout timer, and whether
	 * darkening dims the screen or only lets it sleep.
	 */
	public Boolean isSpeaking = false;	

	/**
	 * SQLiteOpenHelper opens the database lazily, so the notes file is created or opened on the
	 * first getReadableDatabase or getWritableDatabase call, not here.
	 */
	public EventDataSqlHelp eventsData = new EventDataSqlHelp(this);
	/**
	 * One of "not-ready", "ready" or "install". It is set from the speech data check in onCreate
	 * and onActivityResult, and setupTextToSpeech reads it to either build the engine or offer
	 * installation.
	 */
	public String ttsAction = "not-ready";	
	public String newFile;	
	/**
	 * Debounce flag for the speak button. Its click handler clears the flag, and stopTalking,
	 * pauseTalking and speakText set it again, so a second tap is ignored until one of those runs.
	 */
	public Boolean canClickSpeakBtn = true;
	public Boolean ttsReady = false;
	public Intent savedIntent;
	/**
	 * Semicolon-separated JavaScript calls that the Back key hands to the page's goBackInHistory.
	 * hideShowDAV, buttonPressStandardActions, openBookmarksBtnPressed and tbbroadcastUpdates
	 * append to it, and the page can replace the whole string through updateHistoryOfCommands. The
	 * seed repeats closeApp(), the same name that the bridge routes to tbcloseApp.
	 */
	public String historyOfCommands = "closeApp();closeApp();closeApp();closeApp();";
	public static final String Bookmarks_Key = "bookmarks";
	public String bookmarkStr = "";
	public String bookmarks = "";
	public Boolean canEdit = true;
	/**
	 * Id of the note the editor is bound to, or "new". When it is "new", saveNote inserts a row
	 * and stores the returned id; otherwise it updates that row. Repeated saves of one new note
	 * therefore touch a single row.
	 */
	public String editingNoteID = "new";
	/**
	 * Last dialog built by tbonJsAlert. processNotesImport, backupNotesDataBaseFile and
	 * tbOpenSaveReadingPlanLookup cancel it, so each of them expects a popup to have been shown
	 * first.
	 */
	public AlertDialog popupWebViewAlert;
	/**
	 * Gates every reportFeedback call, so all log output in this class stays silent while the flag
	 * is false.
	 */
	public boolean debuggingEnabled = false;
	/**
	 * While chapterBtnsVisible is false, the previous and next chapter buttons do nothing.
	 * buttonPressStandardActions keeps it equal to scriptureScreenVisible, and list screens clear
	 * both.
	 */
	public boolean scriptureScreenVisible;
	public boolean chapterBtnsVisible;
	public static final String LOG_TAG = "TouchBible";
	/**
	 * Mirrors davView's visibility. showDAV and hideDAV keep this field, the view and the page's
	 * davIsVisible variable in step, and hideShowDAV toggles on this field.
	 */
	public boolean davVisible = true;
	/**
	 * Lets the search entry points clear the page's lastSearchBookmarkClicked only on the first
	 * search of the session.
	 */
	public boolean searchButtonNeverPressed = true;
	/**
	 * Stays at 3 when Build.VERSION.SDK cannot be parsed. launchTouchBible uses it to choose
	 * software layers, and installTTSDialog refuses installs below 4.
	 */
	public int currentapiVersion = 3;
	/**
	 * Guards the focus page's onPageFinished so that preferences are pushed into it only once.
	 * startupViews resets it before rebuilding the views.
	 */
	public boolean focusLoaded = false;
	/**
	 * Set by the showBackupRestore dialog. Once it is set, tbonJsAlert adds Backup and Restore
	 * buttons to the Settings popup.
	 */
	public boolean showBackupRestore = false;
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Serves as the Context for the file-browser intent in loadFileList.
	 */
	final Activity activityForButton = this;
	private final String LOGTAG = "AndroidFileBrowserExampleActivity";
	private final int REQUEST_CODE_PICK_DIR = 100;
	private final int REQUEST_CODE_PICK_FILE = 200;
	public ClipboardManager clipboard;
	/**
	 * linesToSpeak is the count the page reports through the linesToSpeak command. For each
	 * finished utterance, the utterance listener decrements it and increments lineCurrentlySpoken.
	 */
	public Integer linesToSpeak;
	public Integer lineCurrentlySpoken;
	public RelativeLayout mainLayoutMain;
	public WebView mWebView;
	public WebView mTraView;
	public WebView mChaView;	
	public WebView mBookView;
	public WebView mVerView;	
	public WebView mExtView;	
	public WebView mListView;	
	public Button nextChBtn;
	public Button prevChBtn;
	public Button normalBrightness;
	public EditText noteEditor;
	public EditText noteTitle;
	public LinearLayout davView;
	public LinearLayout noteView;
	public LinearLayout listView;
	public LinearLayout extraView;
	public LinearLayout darkscreenView;
	public LinearLayout spinner;
	public Button doneExtraBtn;
	public Button doneListBtn;
	public Button backExtraBtn;	
	public Button speakDAVBtn; 
	public TextView listTitle;
	public String lastPopupTitle;
	private String[] mFileList;
	/**
	 * Wording for the backup messages, chosen in backupNotesDataBaseFile. It is either "SD Card"
	 * with a hint about the read-only switch, or "files" with no hint when external storage is
	 * emulated.
	 */
	String storageDevice = "";String steps1 = "";
	public ImageView spinnerImg ;
	public AnimationDrawable spinnerAnm;
	public Handler startupViewsHandler;
	/**
	 * Delay in seconds before the page asks to darken the screen. It is read from preferences with
	 * a default of 15 and turned into milliseconds by appending "000".
	 */
	public int blackoutTimerSecs;
	
	/**
	 * True while the note editor is open for editing. onPause saves the note when it is set, and
	 * notesBtnPressed then reopens the editor instead of the notes list.
	 */
	public boolean editingNote;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);  
        // The Handler is only created on a fresh start; after a recreation with saved state the
        // field stays null.
        if(savedInstanceState == null) {
        	startupViewsHandler = new Handler();
        }
        try
	    {
        	// Asks the platform which text-to-speech voice data is present; the answer arrives in
        	// onActivityResult. If no activity handles the check, ttsAction becomes "install", so
        	// the first speak attempt offers installation instead.
        	Intent checkIntent = new Intent();
    	    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    	    startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
	    }
	    catch (ActivityNotFoundException e)
	    {
	    	ttsAction = "install";
	    }
    
    }
    
    public void loadFileList() {
    	// launches a file browser to pick one backup file
    	reportFeedback("touchbiblelibrary", "tblog: loadFileList() ");
        // Starts FileBrowserActivity with a custom select-directory action, rooted at /sdcard,
        // under REQUEST_CODE_PICK_FILE. onActivityResult reads the chosen path from the file-path
        // extra and offers to merge it.
        Intent directoryExploreIntent = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",
                null,
                activityForButton,
                FileBrowserActivity.class);
        directoryExploreIntent.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath", "/sdcard");
        startActivityForResult(directoryExploreIntent, REQUEST_CODE_PICK_FILE);
    	
    }
    
    /**
     * Only opens the file picker; the import itself starts from the confirmation dialog in
     * onActivityResult.
     */
    public void restore() {
    	reportFeedback("touchbiblelibrary", "tblog: restore();");
    	loadFileList();
    }

    
    /**
     * An IOException from the backup is only printed. The user sees messages only from the dialogs
     * inside backupNotesDataBaseFile.
     */
    public void backup() {
    	reportFeedback("touchbiblelibrary", "tblog: backup();");
    	try {
			backupNotesDataBaseFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    }
    
    
    
    /**
     * Routes three request codes. A directory pick is only logged, a file pick opens a merge
     * confirmation, and the speech data check sets ttsAction and may build the engine.
     * super.onActivityResult runs only in the last branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	reportFeedback("touchbiblelibrary", "tblog: onActivityResult");
    	if (requestCode == REQUEST_CODE_PICK_DIR)
        {
            if (resultCode == RESULT_OK)
            {
                String newDir = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet");
                reportFeedback("touchbiblelibrary", "tblog: Received DIRECTORY path from file browser:\n"+newDir);
            }
        }
        else if (requestCode==REQUEST_CODE_PICK_FILE)
        {
            // newFile is a field so that the anonymous dialog listener can read it later. For a
            // chosen path such as /sdcard/notes.tbf, the title reads "Import notes.tbf?".
            if (resultCode==RESULT_OK) {
            	// file browser returns the selected file
            	newFile = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet");
            	// the title names only the file
            	String[] bits = newFile.split("/");
            	// merge the notes in the selected file with what is here...
                new AlertDialog.Builder(this)
                	.setTitle("Import " + bits[bits.length - 1] + "?")
                	.setMessage("Do you want to merge the notes in this file with the notes inside Touch Bible?")
                	.setIcon(R.drawable.question)                 
                	.setPositiveButton("Merge Notes", new DialogInterface.OnClickListener() 
                	{
                		// Runs on the UI thread after the user confirms. processNotesImport shows
                		// the spinner here, then reads the file and inserts the notes on its own
                		// thread.
                		public void onClick(DialogInterface dialog, int whichButton)            
                		{
                			processNotesImport(newFile);                        
                		}
                	})
                	.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                	{
                		public void onClick(DialogInterface dialog, int whichButton)
                		{
                			
                		}
                	}).show();
            }
        }
    	else
    	{
    		// A passing check marks speech ready and builds the engine at once. Any other result
    		// code, such as missing or partial voice data, marks it for installation.
    		if (requestCode == MY_DATA_CHECK_CODE)
    		{
    			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
    			{
    				// success, create the TTS instance
    				ttsAction = "ready";
    				reportFeedback("touchbiblelibrary", "tblog: setupTextToSpeech about to start");
    				setupTextToSpeech();
    			}
    			else
    			{
    				reportFeedback("touchbiblelibrary", "tblog: setupTextToSpeech a no go");
    				ttsAction = "install";
    			}
    		}
	        super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    /**
     * Returns false so the touched view still receives the event for scrolling and taps. Pressing
     * down cancels the page's blackout timer, and lifting the finger calls resetTimers, which
     * rearms the timer only while speech is playing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// gets called when the user touches a WebView anywhere in the app
    	// putting this on all the webviews, helps to reset the timers.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                reportFeedback("touchbiblelibrary", "tblog: mainview touch start!!!");
            	clearTimers();
                break;
            case MotionEvent.ACTION_UP:
            	reportFeedback("touchbiblelibrary", "tblog: mainview touch up!!!");
            	resetTimers();
                break;
            default:
                break;
        }

        return false;
    }
    
    /**
     * Only a marker is saved here; the reading position is kept in SharedPreferences under
     * First_Verse_To_Load instead.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
    	savedInstanceState.putString("resumed", "true");
    	inactiveState = false;
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    protected void onStart() {
        super.onStart();   // Always call the superclass method first
        inactiveState = false;
    	reportFeedback("touchbiblelibrary", "tblog: onStart");
    }

    /**
     * Restores normal brightness on the way back from the stopped state, in case
     * goDarkScreenBrightness had dimmed the window.
     */
    protected void onRestart() {
        super.onRestart();  
    	goNormalScreenBrigtness();
        inactiveState = false;
    	reportFeedback("touchbiblelibrary", "tblog: onRestart");
    }    
    
    public void onResumeInstanceState(Bundle savedInstanceState) {
    	reportFeedback("touchbiblelibrary", "tblog: onResumeInstanceState");
    }
    
    /**
     * handelIntent runs on every resume with the current intent. onNewIntent replaces that intent
     * first, so a lookup link delivered to a running activity is read here.
     */
    protected void onResume() {
        super.onResume();  // Always call the superclass method first  
        inactiveState = false;
        reportFeedback("touchbiblelibrary", "tblog: onResume() from Library");
        goNormalScreenBrigtness();
    	reportFeedback("touchbiblelibrary", "tblog: onResume");
        savedIntent = getIntent();
        handelIntent(savedIntent);
    }
    
    /**
     * Releases the keep-screen-on flag and the speech engine. Setting inactiveState before
     * shutdownTTS makes any utterance callback still in flight flush the queue instead of
     * advancing.
     */
    protected void onStop() {
    	reportFeedback("touchbiblelibrary", "tblog: onStop");
    	allowAppSleep();
    	inactiveState = true;
        shutdownTTS();
        super.onStop();
    }
    
    /**
     * Android calls this before onResume, so replacing the stored intent here lets onResume's
     * getIntent() see the new lookup link.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
    
    /**
     * Saves an open note before the activity can be killed, because the editor's text lives only
     * in the EditTexts until saveNote writes it.
     */
    protected void onPause() {
    	reportFeedback("touchbiblelibrary", "tblog: onPause");
    	if (editingNote == true) {
    		saveNote();
    		allowAppSleep();
    	}
    	inactiveState = true;
    	shutdownTTS();
    	super.onPause();
    }

    /**
     * eventsData.close releases the database helper. The seven WebViews are destroyed inside one
     * try block, so if launchTouchBible never ran, the first call throws on a null field, the rest
     * are skipped and super.onDestroy still runs.
     */
    protected void onDestroy() {
    	reportFeedback("touchbiblelibrary", "tblog: onDestroy");
    	inactiveState = true;
    	shutdownTTS();
    	eventsData.close();
    	try {
    		allowAppSleep();
    	} catch (Exception e) {}
    	try {
    		mWebView.destroy();
    		mTraView.destroy();
    		mChaView.destroy();
    		mBookView.destroy();
    		mVerView.destroy();
    		mExtView.destroy();
    		mListView.destroy();
    	} catch  (Exception e) {}
    	super.onDestroy();
    }
    
    /**
     * Returns the whole file with every line followed by '\n', including the last line, or " ? "
     * when opening or reading fails. That failure value does not start with "TBN=Y", so the import
     * then reports that the file is not a backup.
     */
    private String readFromFile(String fileName) throws IOException {
         //Get the text file
         File file = new File(fileName);

         //Read text from file
         StringBuilder text = new StringBuilder();

         try
         {
         BufferedReader br = new BufferedReader(new FileReader(file));
         String line;

         while ((line = br.readLine()) != null)
         {
         text.append(line);
         text.append('\n');
         }
         br.close();
         return (text.toString());
         }
         catch (IOException e)
         {
        	 return(" ? ");
         }
        
    }
    
    
    /**
     * Imports a backup written by backupNotesDataBaseFile. The first line must be exactly "TBN=Y",
     * and each later line holding a tab becomes one new note row, added beside the existing notes
     * rather than replacing them. The spinner is shown on the UI thread, the reading and inserting
     * run on a worker thread, and the outcome is left in restoreReport for tbstopSpinner.
     */
    public void processNotesImport(final String newfile) {
    	newFile = newfile;
        // Closes the Settings popup that hosts the Restore button; popupWebViewAlert must already
        // have been set by tbonJsAlert.
        popupWebViewAlert.cancel();
    	// make a spinner.
		spinner.setVisibility(View.VISIBLE);
    	// An alpha of 80 out of 255 dims the spinner backdrop while the page stays faintly visible
    	// underneath it.
    	spinner.getBackground().setAlpha(80);
		spinnerAnm.start();
		Toast.makeText(this, "Recovering files. This may take a while, but please leave Touch Bible open.", Toast.LENGTH_LONG).show();
    	
		new Thread()
     	{ 
     		public void run()
     		{
     			String csv = "";
     	    	try {
					csv = readFromFile(newFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
 		        reportFeedback("touchbiblelibrary", "tblog: csv = " + csv);

 		        // csv should now contain everything in our file. Split into seperate parts
 		        String[] csvParts;
 		        // Splits on '\n' only, which matches the line endings readFromFile writes. One
 		        // line of the backup is one note, because the export encodes line breaks inside a
 		        // body as "<BR>".
 		        csvParts = csv.split("\n");
 		        
 		        reportFeedback("touchbiblelibrary", "tblog: potential notes to import = " + csvParts.length);
 		        
 		        // checks the file type
 		        if (csvParts[0].equals("TBN=Y")) { 		
                     		// begin the import.
                       
 		        	int restoreCount = 0;

 		        	if (csvParts.length > 0) {
 		        		for (int i=0; i < csvParts.length; i++) {
 		        			
 		        			String part = csvParts[i];
 		        			
 		        			reportFeedback("touchbiblelibrary", "tblog: part = " + part);

 		        			// Only lines with a tab after at least one character are treated as
 		        			// notes. The "TBN=Y" header has no tab, and a line starting with a tab
 		        			// (an empty title) is skipped, so neither is counted.
 		        			if (part.indexOf("\t") > 0) {
 		        				
 		        				// The padding guarantees that lParts[1] exists even when the body
 		        				// is empty. Example: "Hi\t" becomes "Hi\t \t \t \t ", which splits
 		        				// into "Hi" and four single spaces, so the body is " ".
 		        				part = part + " \t \t \t ";
 		        			
 		        				String[] lParts;
 		        				lParts = part.split("\t");

 		        				// The title is reduced to its visible text through Html.fromHtml
 		        				// before it is stored.
 		        				String title = stripTags(lParts[0]);
 		        				String body = lParts[1];
 		        			
 		        				reportFeedback("touchbiblelibrary", "tblog: title for note#" + (i+1) + " = " + title);
                     
 		        				SQLiteDatabase db = eventsData.getWritableDatabase();
 		        				ContentValues values = new ContentValues();
                     
 		        				title = cleanJSstrings(title, false);
 		        				// The order matters here. cleanJSstrings first deletes any raw
 		        				// line breaks, and only then do the "<BR>" markers written by the
 		        				// backup become real newlines, so "a<BR>b" is stored as "a\nb".
 		        				body = cleanJSstrings(body, false).replace("<BR>", "\n");
                     
 		        				values.put(EventDataSqlHelp.BODY, body);
 		        				values.put(EventDataSqlHelp.TITLE, title);

 		        				// insert returns the new row id, or -1 when it fails; the count
 		        				// below goes up either way.
 		        				String nID = "" + db.insert(EventDataSqlHelp.NOTES_TABLE, null, values);
                     
 		        				reportFeedback("touchbiblelibrary", "tblog: id for the note = " + nID);
                    
 		        				restoreCount++;
                     
 		        			}
 		        		}
 		        	}
                     
                     
 		        	// The wording follows the count: 1 gives "added 1  note" and 3 gives "added 3
 		        	// notes".
 		        	restoreReport = "";
 		        	if (restoreCount > 0) {
 		        		String noteS = "note";
 		        		if (restoreCount > 1) {
 		        			noteS = "notes";
 		        		}
                        
 		        		restoreReport = "Touch Bible added " + restoreCount + "  " + noteS + " from the file named \""+newFile+"\"";
 		        		reportFeedback("touchbiblelibrary", "tblog: -- " + restoreReport);
 		        	} else {
 		        		restoreReport = "Touch Bible could not recover notes from the file named \"" + newFile + "\"";
 		        		reportFeedback("touchbiblelibrary", "tblog: -- " + restoreReport);
 		        	}

 		        } else {
 		        	restoreReport = "The file named \"" + newFile + "\" was not a Touch Bible File.";
 		        }
     			
 		        // The worker thread cannot touch views, so it asks the page, on the UI thread, to
 		        // send dotbaction:stopSpinner: back. That command reaches tbstopSpinner through
 		        // the bridge, which then shows restoreReport.
 		        runOnUiThread(new Runnable() {
 		        	public void run() {
 		        		mWebView.loadUrl("javascript:sendCommandUp('dotbaction:stopSpinner:');");
 		        	}
 		        });
     		}
     	}.start(); // thread.start()
    	
    }
    
/**
 * Writes every note to a new text file in the external storage root. The file starts with a
 * "TBN=Y" header line, followed by one "title<TAB>body" line per note, with tabs turned into
 * spaces and body line breaks into "<BR>"; this is the format processNotesImport reads back. The
 * storage check and spinner run on the caller's thread, while the query and file write run on a
 * worker thread.
 */
public void backupNotesDataBaseFile() throws IOException {
    	
		storageDevice = "SD Card";
		steps1 = "Make sure it is inserted and the switch is not set to \"Read Only.\"";
		
		 // Emulated storage is not a removable card, so the wording drops the card hint.
		 if( Environment.isExternalStorageEmulated() ) {
			 storageDevice = "files";
			 steps1 = "";
		 }
		
		 // Writing is allowed only in the mounted state. Any other state, such as storage shared
		 // over USB, ends here with a dialog and nothing is written.
		 if(!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED) ) {
			 
			 	String message = "Touch Bible did not have access to your " 
			 			+ storageDevice + ". "+steps1+" If your device is connected to a Computer, try unplugging it.";
		        simpleDialog(message);

		 } else {
    	
			 popupWebViewAlert.cancel();
			 
			 	spinner.setVisibility(View.VISIBLE);
		    	spinner.getBackground().setAlpha(80);
				spinnerAnm.start();
			 
			 new Thread()
	     	{ 
	     		public void run()
	     		{
			 	
			 		String data = "";
			 		data = data + "TBN=Y\n";

					try {
									
						SQLiteDatabase db = eventsData.getReadableDatabase();
						
						Cursor cursor = db.query(EventDataSqlHelp.NOTES_TABLE, new String[] { "body", "title" }, null, null, null, null, null);
						
						// startManagingCursor hands the cursor's lifetime to the activity, which
						// deactivates it on stop and closes it on destroy.
						startManagingCursor(cursor);
				
					    // Loop though cursor and insert to the string
					    while (cursor.moveToNext()) {
					    	
					    	// A single space is kept when reading a column throws.
					    	String noteTitleTxt = " ";
					    	
					    	try {
								noteTitleTxt = cursor.getString(1);
							} catch (Exception e) {}
				
					    	String noteMsgTxt = " ";
					    	
							try {
								noteMsgTxt = cursor.getString(0);
							} catch (Exception e) {}

							// clean the string
							noteTitleTxt = noteTitleTxt.replace("\t", " ");
							noteMsgTxt = noteMsgTxt.replace("\t", " ");
							// Turning both \n and \r into "<BR>" keeps each note on one line, so
							// the import's split on '\n' sees one note per line. Example: "\r\n"
							// becomes "\r<BR>" and then "<BR><BR>".
							noteMsgTxt = noteMsgTxt.replace("\n", "<BR>");
							noteMsgTxt = noteMsgTxt.replace("\r", "<BR>");
				
					      	  	data = data + noteTitleTxt + "\t" + noteMsgTxt + "\n";
				
					    }
					    
		
					} catch (Exception e) {
						simpleDialog("Touch Bible could not access your notes. Have you written any notes on thid device?");
					}
				
					// A number from 0 to 7999 is added to the name, so two backups made on the
					// same day are unlikely to share a file; generateNoteOnSD appends rather than
					// overwrites.
					Random rn = new Random();
					int min = 0;
					int range = 8000 - min;
					int myRandomInt = rn.nextInt(range) + min;
					
					
					Calendar c = Calendar.getInstance();
					// Calendar.MONTH is zero-based, hence the +1. The parts are not zero-padded,
					// so the fourth month and the seventh day appear as "-4-7-".
					int month   = c.get(Calendar.MONTH) + 1;
					int day     = c.get(Calendar.DAY_OF_MONTH);
					int year = c.get(Calendar.YEAR);
					String name = "TouchBible_Notes_" + Integer.toString(year) +"-"+ Integer.toString(month) +"-"+ Integer.toString(day) +"-"+ Integer.toString(myRandomInt) + ".tbf";
					
					
					
					// The success wording names the file and storageDevice. The failure wording
					// adds steps1, which is empty on emulated storage.
					if (generateNoteOnSD(getApplicationContext(), name, data)) {
						restoreReport = "\""+name+"\" Created! Touch Bible created a backup of your notes on your " +storageDevice + ". You can use this file as a backup to move your notes to another version of Touch Bible.";
					} else {
						restoreReport = "Touch Bible could not create \""+name+"\" on your " + storageDevice + ". " + steps1;
					}
					
					runOnUiThread(new Runnable() {
						public void run() {
							mWebView.loadUrl("javascript:sendCommandUp('dotbaction:stopSpinner:');");
						}
					});
	     		}
	     	}.start();  // thread.start()
    
	 }// from media mount check
		
}
	
    /**
     * Appends sBody plus two newlines to sFileName in the external storage root, creating that
     * directory if it is missing. It returns false on any IOException. Because the writer opens in
     * append mode, an existing file of that name is extended rather than replaced.
     */
    public boolean generateNoteOnSD(Context context, String sFileName, String sBody) {
        try {
        	
            File root = new File(Environment.getExternalStorageDirectory(), "");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            
            FileWriter writer = new FileWriter(gpxfile, true);
            writer.append(sBody+"\n\n");
            
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
  	
    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config); 
    }    
	
    /**
     * Central logging switch: every tag and message goes to Log.d only while debuggingEnabled is
     * true.
     */
    public void reportFeedback(String tag, String msg) { 
    	if (debuggingEnabled == true) { 
    		Log.d(tag, msg);
    	}
    }
	
	/**
	 * Stops and releases the engine so that it does not keep talking after the activity leaves the
	 * foreground. The empty QUEUE_FLUSH speak drops queued lines, stopButtonWasPressed keeps the
	 * end-of-passage branch from moving on, and ttsReady false makes the next setupTextToSpeech
	 * build a fresh engine. When no engine exists yet, only the play icon is reset.
	 */
	public void shutdownTTS() {
		
		reportFeedback("touchbiblelibrary", "tblog: shutdownTTS()");
		setPlayButton("play");
				
			if (ttobj != null) {
				reportFeedback("touchbiblelibrary", "tblog: shutting TTS down");
				
				if (ttobj.isSpeaking()) {
					ttobj.speak("", TextToSpeech.QUEUE_FLUSH, null);
				}
				if (isSpeaking) {
					mWebView.loadUrl("javascript:cancelReading=true;");
					stopTalking();
				}
				lineCurrentlySpoken = linesToSpeak = 0;
				ttsReady = false;
				stopButtonWasPressed = true;
				ttobj.stop();
				ttobj.shutdown();
			}
	}
	
	/**
	 * Marks the editor as open and tells the page to show the scripture area. onPause and
	 * notesBtnPressed both read editingNote.
	 */
	public void setNoteEditorViewReadWrite() {
		editingNote = true;
		mWebView.loadUrl("javascript:showDiv('scriptureContent');");
	}
	
	/**
	 * Turns a link whose data contains "lookup=" into a verse lookup. The text after the first
	 * "lookup=" gets " 1 1 1" appended, separators become spaces, multi-word book names are
	 * joined, and the first three words become book, chapter and verse. Example: "John%203:16-18"
	 * becomes "John 3 16 18 1 1 1", giving John, 3 and 16. Any exception from a malformed link is
	 * swallowed by the outer catch and only logged.
	 */
	public void handelIntent(Intent theIntent) {
		reportFeedback("touchbiblelibrary", "tblog: handelIntent()");
		try {
			String url = theIntent.getDataString();
			if (url != "" && url != null) {
				reportFeedback("touchbiblelibrary", "tblog: intent url = " + url);
				String[] urlArray1 = url.split("lookup=");
				if (urlArray1.length > 1) {
					// The two arrays are parallel: index j names the same book in each. An
					// abbreviation found in bookLogosNames is therefore replaced by the program
					// name at the same index.
					final String bookProgramNames[] = {"Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Joshua", "Judges", "Ruth", "ISamuel", "IISamuel", "IKings", "IIKings", "IChronicles", "IIChronicles", "Ezra", "Nehemiah", "Esther", "Job", "Psalms", "Proverbs", "Ecclesiastes", "SongofSolomon", "Isaiah", "Jeremiah", "Lamentations", "Ezekiel", "Daniel", "Hosea", "Joel", "Amos", "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah", "Malachi", "Matthew", "Mark", "Luke", "John", "Acts", "Romans", "ICorinthians", "IICorinthians", "Galatians", "Ephesians", "Philippians", "Colossians", "IThessalonians", "IIThessalonians", "ITimothy", "IITimothy", "Titus", "Philemon", "Hebrews", "James", "IPeter", "IIPeter", "IJohn", "IIJohn", "IIIJohn", "Jude", "Revelation"};
					final String bookLogosNames[] = {"Ge", "Ex", "Le", "Nu", "Dt", "Jos", "Jdg", "Ru", "1 Sa", "2 Sa", "1 Ki", "2 Ki", "1 Ch", "2 Ch", "Ezr", "Ne", "Es", "Job", "Ps", "Pr", "Ec", "So", "Is", "Je", "La", "Eze", "Da", "Ho", "Joe", "Am", "Ob", "Jon", "Mic", "Na", "Hab", "Zep", "Hag", "Zec", "Mal", "Mt", "Mk", "Lk", "Jn", "Ac", "Ro", "1 Co", "2 Co", "Ga", "Eph", "Php", "Col", "1 Th", "2 Th", "1 Ti", "2 Ti", "Tit", "Phm", "Heb", "Jas", "1 Pe", "2 Pe", "1 Jn", "2 Jn", "3 Jn", "Jud", "Re"};
					String lookupString = urlArray1[1];
					lookupString = lookupString + " 1 1 1"; // added in so if the lenth is short I'll have a fallback.
					// Twenty passes of the same replacements collapse long runs of spaces, since
					// each pass of replace("  ", " ") halves a run; a run of four spaces needs two
					// passes.
					for (int g = 0; g < 20; g++) {
						lookupString = lookupString.replace(":", " ");
						lookupString = lookupString.replace(";", " ");
						lookupString = lookupString.replace(".", " ");
						lookupString = lookupString.replace("-", " ");
						lookupString = lookupString.replace("%20", " ");
						lookupString = lookupString.replace("+", " ");
						lookupString = lookupString.replace("  ", " ");
					}
					
					
					/* book names written with a space in them */
					lookupString = lookupString.replace("I Samuel", "ISamuel");
					lookupString = lookupString.replace("II Samuel", "IISamuel");
					lookupString = lookupString.replace("I Kings", "IKings");
					lookupString = lookupString.replace("II Kings", "IIKings");
					lookupString = lookupString.replace("I Chronicles", "IChronicles");
					lookupString = lookupString.replace("II Chronicles", "IIChronicles");
					lookupString = lookupString.replace("I Corinthians", "ICorinthians");
					lookupString = lookupString.replace("II Corinthians", "IICorinthians");
					lookupString = lookupString.replace("I Thessalonians", "IThessalonians");
					lookupString = lookupString.replace("II Thessalonians", "IIThessalonians");
					lookupString = lookupString.replace("I Timothy", "ITimothy");
					lookupString = lookupString.replace("II Timothy", "IITimothy");
					lookupString = lookupString.replace("I Peter", "IPeter");
					lookupString = lookupString.replace("II Peter", "IIPeter");
					lookupString = lookupString.replace("I John", "IJohn");
					lookupString = lookupString.replace("II John", "IIJohn");
					lookupString = lookupString.replace("III John", "IIIJohn");

					/* convert spelled out numbers to abbreviation */
					lookupString = lookupString.replace("1 Samuel", "ISamuel");
					// The digit forms map to the same joined names, so "1 Kings 3" and "I Kings 3"
					// both reach the book check as "IKings".
					lookupString = lookupString.replace("2 Samuel", "IISamuel");
					lookupString = lookupString.replace("1 Kings", "IKings");
					lookupString = lookupString.replace("2 Kings", "IIKings");
					lookupString = lookupString.replace("1 Chronicles", "IChronicles");
					lookupString = lookupString.replace("2 Chronicles", "IIChronicles");
					lookupString = lookupString.replace("1 Corinthians", "ICorinthians");
					lookupString = lookupString.replace("2 Corinthians", "IICorinthians");
					lookupString = lookupString.replace("1 Thessalonians", "IThessalonians");
					lookupString = lookupString.replace("2 Thessalonians", "IIThessalonians");
					lookupString = lookupString.replace("1 Timothy", "ITimothy");
					lookupString = lookupString.replace("2 Timothy", "IITimothy");
					lookupString = lookupString.replace("1 Peter", "IPeter");
					lookupString = lookupString.replace("2 Peter", "IIPeter");
					lookupString = lookupString.replace("1 John", "IJohn");
					lookupString = lookupString.replace("2 John", "IIJohn");
					lookupString = lookupString.replace("3 John", "IIIJohn");
					
					// After the joins, a book name is one word, so positions 0, 1 and 2 are book,
					// chapter and verse. The appended " 1 1 1" keeps index 2 present; for example,
					// "Ruth" alone becomes "Ruth 1 1 1" and opens Ruth 1:1.
					String[] verseComponants = lookupString.split(" ");
					String bookPart = verseComponants[0];
					String chapterPart = verseComponants[1];
					String versePart = verseComponants[2];
					
					 // filter out non-numeric values from the ch and verse
					chapterPart = chapterPart.replaceAll("[\\D]", "");
					// Non-digits are stripped, so "3a" gives "3", and a part with no digits
					// becomes an empty string.
					versePart = versePart.replaceAll("[\\D]", "");
					
					// Matching is exact and case-sensitive. A book that matches neither list
					// leaves foundBook false, and the link is ignored.
					boolean foundBook = false;
					for (int j = 0; j < bookProgramNames.length; j++) {
						String thisProgName = bookProgramNames[j];
						String thisAbrevName = bookLogosNames[j];						
						if (thisProgName.equals(bookPart)) {
							foundBook = true;
						}
						if (thisAbrevName.equals(bookPart)) {
							foundBook = true;
							bookPart = thisProgName;
						}
					}
                    
					if (foundBook) {
						
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
						// Only the version field is taken from the stored last verse, so the
						// lookup opens in whichever version was used last. With no saved value,
						// the default version is net.
						String firstVerseToLoad = settings.getString(First_Verse_To_Load, "net|Genesis|1|1");
						reportFeedback("touchbiblelibrary", "tblog: the firstVerseToLoad = '"+firstVerseToLoad+"'");
						
						String[] firstVerseToLoadParts = firstVerseToLoad.split("\\|");
						String version = firstVerseToLoadParts[0];

						// Builds version|book|chapter|verse, for example "net|John|3|16". This is
						// the same pipe format that broadcastUpdates and First_Verse_To_Load use.
						String finalLookupString = version + "|" + bookPart + "|" + chapterPart + "|" + versePart;
						try {
							
							reportFeedback("touchbiblelibrary", "tblog: sending "+finalLookupString+" to the webview");
							// If the views are not built yet, mWebView is null and this call
							// throws. The catch then stores the lookup as First_Verse_To_Load,
							// which the focus page's first onPageFinished reads.
							mWebView.loadUrl("javascript:sendCommandUp(\"dotbaction:broadcastUpdates:"+finalLookupString+"\");");

						}catch (Exception e) {
							reportFeedback("touchbiblelibrary", "tblog: no webview yet, saving "+finalLookupString+" to load later");
							tbsaveLastVerseLoadedInPrefs(finalLookupString);
						}
						
						
					} // foundBook
					
				} // if lookup
				
			} // if url != ""
			
		} catch (Exception e) {
			reportFeedback("touchbiblelibrary", "tblog: handelIntent() error");
		}

	}
	
	public void setNoteEditorViewReadOnly() {
		editingNote = false;
	}
	
	/**
	 * Resetting focusLoaded lets the rebuilt focus page receive the preferences again when
	 * launchTouchBible loads it.
	 */
	public void startupViews() {
		focusLoaded = false;
	    launchTouchBible();		
	}
	
	public void fixICSShakes() {
	}
	
	/**
	 * Cancels the page's blackoutTimer so the screen is not darkened while the user is touching
	 * it.
	 */
	public void clearTimers() {
		reportFeedback("touchbiblelibrary", "tblog: clearTimers");
		mWebView.loadUrl("javascript:clearTimeout(blackoutTimer)");
	}
	
	/**
	 * Rearms the timer only while reading aloud. With blackoutTimerSecs at 15, the page gets
	 * setTimeout(..., 15000), and when the timer fires the page sends darkenScreen back through
	 * the bridge.
	 */
	public void resetTimers() {
		
		reportFeedback("touchbiblelibrary", "tblog: resetTimers");
		if (isSpeaking == true) {
			// seconds followed by "000" gives milliseconds
			mWebView.loadUrl("javascript:clearTimeout(blackoutTimer);blackoutTimer = setTimeout('sendCommandUp(\"dotbaction:darkenScreen:\")', " + blackoutTimerSecs + "000)");
		}
		
	}
	
	/**
	 * Unlike resetTimers, this neither clears an earlier timer nor checks isSpeaking.
	 * MyWebChromeClient calls it on TTSBEGIN, and hideDarkscreenView calls it when speech is still
	 * playing.
	 */
	public void startJSTimer() {
		reportFeedback("touchbiblelibrary", "tblog: startJSTimer");
		
		mWebView.loadUrl("javascript:blackoutTimer = setTimeout('sendCommandUp(\"dotbaction:darkenScreen:\")', " + blackoutTimerSecs + "000)");
	}
	
	/**
	 * FLAG_KEEP_SCREEN_ON keeps the display from timing out during a long reading; allowAppSleep
	 * clears it.
	 */
	public void keepAppAwake() {
		reportFeedback("touchbiblelibrary", "tblog: goDarkScreenBrightness");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void allowAppSleep() {
		reportFeedback("touchbiblelibrary", "tblog: allowAppSleep");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Handles the page's darkenScreen command. While speaking, it shows the dark overlay and drops
	 * window brightness to 0.1 so reading can continue on a dim screen. Otherwise it only clears
	 * the keep-awake flag and lets the system sleep as usual.
	 */
	public void goDarkScreenBrightness() {
		reportFeedback("touchbiblelibrary", "tblog: goDarkScreenBrightness");
		// make sure that everything but the darkscreenview goes away!
		hideDAV();
		if (isSpeaking == false) {
			allowAppSleep();
		} else {
			showDarkscreenView();
			try {
			    WindowManager.LayoutParams params  = getWindow().getAttributes();
			    params.screenBrightness = 0.1F;                               
			    getWindow().setAttributes(params);
			} catch(Exception e ){}
		}
	}
	
	/**
	 * A brightness of -1 means the window stops overriding the system brightness. Each step has
	 * its own try block, so a null view before launchTouchBible does not stop the later steps.
	 */
	public void goNormalScreenBrigtness() {
		reportFeedback("touchbiblelibrary", "tblog: goNormalScreenBrigtness");
		try {
			clearTimers();
		} catch (Exception e) {}
		try {
			hideDarkscreenView();
		} catch (Exception e) {}
		try {
            WindowManager.LayoutParams params  = getWindow().getAttributes();
            params.screenBrightness = -1.0F;                                     
            getWindow().setAttributes(params);
		} catch(Exception e ){}
	}
    
    /**
     * Builds the whole interface once the layout is present. It finds every view, configures the
     * seven WebViews, wires buttons to page calls, loads each page from the assets and installs
     * WebViewClients that route dotbaction URLs to the bridge. The focus page's first
     * onPageFinished then passes the stored preferences into it.
     */
    public void launchTouchBible() {
	
	getVerseFromDB("book=46 and chapter=6 and verse=9");
    
	scriptureScreenVisible = true;
	chapterBtnsVisible = true;
	editingNote = false;
			
	try {
        // Build.VERSION.SDK is the API level as a string. If parsing fails, the default of 3
        // stays.
        currentapiVersion = Integer.parseInt(Build.VERSION.SDK );
    } catch(Exception e) {
    	// Do nothing
    }

	reportFeedback("touchbiblelibrary", "tblog: currentapiVersion = "+ currentapiVersion);
	
	mainLayoutMain = (RelativeLayout)findViewById(R.id.LinearLayout);
	spinner = (LinearLayout)findViewById(R.id.progressBar);

	// An alpha of 40 out of 255 leaves the spinner backdrop mostly transparent; the import and
	// backup raise it to 80.
	spinner.getBackground().setAlpha(40);
	
	spinnerImg = (ImageView)findViewById(R.id.animated_spinner_img);
	
	spinnerImg.setBackgroundResource(R.drawable.animated_spinner);
	// The AnimationDrawable is taken from the background set just above, so start and stop on
	// spinnerAnm drive the spinner frames.
	spinnerAnm = (AnimationDrawable)spinnerImg.getBackground();
	spinnerAnm.stop();
	
	spinner.setVisibility(View.GONE);
	
	mWebView = new WebView(getApplicationContext());	
	mTraView = new WebView(getApplicationContext());	
	mChaView = new WebView(getApplicationContext());	
	mBookView = new WebView(getApplicationContext());	
	mVerView = new WebView(getApplicationContext());	
	mExtView = new WebView(getApplicationContext());	
	mListView = new WebView(getApplicationContext());	
	
	reportFeedback("touchbiblelibrary", "tblog: created webview objects finished");  
	
	mWebView = (WebView)findViewById(R.id.mainview);
	mTraView = (WebView)findViewById(R.id.VersionView);
	mChaView = (WebView)findViewById(R.id.ChapterView);
	mBookView = (WebView)findViewById(R.id.BookView);
	mVerView = (WebView)findViewById(R.id.VerseView);
	mExtView = (WebView)findViewById(R.id.ExtraWebView);
	mListView = (WebView)findViewById(R.id.ListsWebView);

	// One listener sits on the root and on every WebView, so a touch anywhere restarts the
	// darkening timer.
	mainLayoutMain.setOnTouchListener(this);
	mWebView.setOnTouchListener(this);	
	mTraView.setOnTouchListener(this);	
	mChaView.setOnTouchListener(this);	
	mBookView.setOnTouchListener(this);	
	mVerView.setOnTouchListener(this);
	mExtView.setOnTouchListener(this);	
	mListView.setOnTouchListener(this);	
	
	// The main page gets a hardware layer from KitKat on, while the six smaller pages are forced
	// onto software layers from API 12 on.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	
	davView = (LinearLayout)findViewById(R.id.DavView);
	noteView = (LinearLayout)findViewById(R.id.NoteView);
	darkscreenView = (LinearLayout)findViewById(R.id.DarkscreenView);
	extraView = (LinearLayout)findViewById(R.id.ExtrasView);
	listView = (LinearLayout)findViewById(R.id.ListsView);
	nextChBtn = (Button)findViewById(R.id.nextCh);
	prevChBtn = (Button)findViewById(R.id.prevCh);
	normalBrightness = (Button)findViewById(R.id.gonormal);
	noteEditor = (EditText)findViewById(R.id.NoteEditor);
	noteTitle = (EditText)findViewById(R.id.NoteTitle);
	speakDAVBtn = (Button)findViewById(R.id.speakDAV);
	backExtraBtn = (Button)findViewById(R.id.BackExtras);
	doneExtraBtn = (Button)findViewById(R.id.HideExtras);
	doneListBtn = (Button)findViewById(R.id.HideLists);
	listTitle = (TextView)findViewById(R.id.ListsLabel);
	
	reportFeedback("touchbiblelibrary", "tblog: finished finding all layout elements");
	

	mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	mWebView.getSettings().setAppCacheEnabled(true);

	// Transparent backgrounds let the layout behind each WebView show through.
	mWebView.setBackgroundColor(Color.TRANSPARENT);
	mTraView.setBackgroundColor(Color.TRANSPARENT);
	mChaView.setBackgroundColor(Color.TRANSPARENT);
	mBookView.setBackgroundColor(Color.TRANSPARENT);
	mVerView.setBackgroundColor(Color.TRANSPARENT);
	mExtView.setBackgroundColor(Color.TRANSPARENT);
	mListView.setBackgroundColor(Color.TRANSPARENT);

	if(currentapiVersion > 11) {
		mTraView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mChaView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mBookView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mVerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mExtView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}  
	
	reportFeedback("touchbiblelibrary", "tblog: setup webview properties finished");      
	
	mWebView.setHorizontalScrollBarEnabled(false);
	mTraView.setHorizontalScrollBarEnabled(false);
	mChaView.setHorizontalScrollBarEnabled(false);
	mBookView.setHorizontalScrollBarEnabled(false);
	mVerView.setHorizontalScrollBarEnabled(false);
	mExtView.setHorizontalScrollBarEnabled(false);
	mListView.setHorizontalScrollBarEnabled(false);

	mWebView.setVerticalScrollBarEnabled(false);
	mTraView.setVerticalScrollBarEnabled(false);
	mChaView.setVerticalScrollBarEnabled(false);
	mBookView.setVerticalScrollBarEnabled(false);
	mVerView.setVerticalScrollBarEnabled(false);
	mExtView.setVerticalScrollBarEnabled(false);
	mListView.setVerticalScrollBarEnabled(false);
	
	reportFeedback("touchbiblelibrary", "tblog: setup webview scroll props finished");      

	reportFeedback("touchbiblelibrary", "tblog: hiding noteview");
	
	// buttonDock
	Button davCloseBtn = (Button)findViewById(R.id.CloseDAV);
	// The close button on the picker panel toggles it through hideShowDAV rather than always
	// hiding it.
	davCloseBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			hideShowDAV();
		}
	});
	
	Button jumpToNT = (Button)findViewById(R.id.jumpNT);
	jumpToNT.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			mWebView.loadUrl("javascript:jumpToNT();");
		}
	});

	Button jumpToOT = (Button)findViewById(R.id.jumpOT);
	jumpToOT.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			mWebView.loadUrl("javascript:jumpToOT();");
		}
	});

	
	Button speakDAV = (Button)findViewById(R.id.speakDAV);
	speakDAV.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			
			// The first tap builds the engine if needed; if that fails, the tap is released and
			// nothing else happens. A tap while speaking stops the engine and cancels the page's
			// reading loop. Otherwise the page is asked to read from the start, and its lines come
			// back as alert() calls through MyWebChromeClient.
			if (canClickSpeakBtn) {
				canClickSpeakBtn = false;
				if (ttsReady == false) {
					ttsReady = setupTextToSpeech();
					if (ttsReady == false) {
						canClickSpeakBtn = true;
						return;
					}
				}
				lineCurrentlySpoken = linesToSpeak = 0;
				reportFeedback("touchbiblelibrary", "tblog: readPassageFromBegining or stop");
				if (isSpeaking) {
					// stop talking and set play button.
					stopButtonWasPressed = true;
					mWebView.loadUrl("javascript:cancelReading=true;");
					stopTalking();
				} else {
					// set stop button and load passge
					stopButtonWasPressed = false;
					mWebView.loadUrl("javascript:readPassageFromBegining();");
				}
			}
			
		}
	});
	
	reportFeedback("touchbiblelibrary", "tblog: setup dav buttons finished");      

	Button prevChBtn = (Button)findViewById(R.id.prevCh);
	prevChBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// The chapter buttons do nothing while a list or search screen covers the text.
			if (chapterBtnsVisible) {
				mWebView.loadUrl("javascript:goPrevChapter();");
			}
		}
	});
	
	Button nextChBtn = (Button)findViewById(R.id.nextCh);
	nextChBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if (chapterBtnsVisible) {
				mWebView.loadUrl("javascript:goNextChapter();");
			}
		}
	});
	
	// topMenu
	Button lookupBtn = (Button)findViewById(R.id.lookuptop);
	lookupBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// The top lookup button only toggles the verse picker panel.
			dialAVerseBtnPressed();
		}
	});
	
	Button searchBtn = (Button)findViewById(R.id.searchtop);
	searchBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			searchBtnPressed();
		}
	});
	
	Button extrasBtn = (Button)findViewById(R.id.extrastop);
	extrasBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			showExtrasView();
		}
	});
	
	Button settingsBtn = (Button)findViewById(R.id.settingstop);
	settingsBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			settingsBtnPressed();
		}
	});
	
	// noteView
	Button SaveNote = (Button)findViewById(R.id.SaveNote);
	SaveNote.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			saveNote();
		}
	});
	Button SaveCloseNote = (Button)findViewById(R.id.SaveCloseNote);
	SaveCloseNote.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			saveAndHideNoteView();
		}
	});
	
	Button HideNote = (Button)findViewById(R.id.HideNote);
	HideNote.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			hideNoteView();
		}
	});
	
	Button notesBtn = (Button)findViewById(R.id.notesDock);
	notesBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			notesBtnPressed();
		}
	});
	
	Button bookmarksBtn = (Button)findViewById(R.id.bookmarkDock);
	bookmarksBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			openBookmarksBtnPressed();
		}
	});
	
	Button HideExtrasBtn = (Button)findViewById(R.id.HideExtras);
	HideExtrasBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			extrasHideBtnPressed();
		}
	});

	Button BackExtrasBtn = (Button)findViewById(R.id.BackExtras);
	BackExtrasBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			extrasBackBtnPressed();
		}
	});

	Button HideListsBtn = (Button)findViewById(R.id.HideLists);
	HideListsBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			listsHideBtnPressed();
		}
	});


	Button gonormalBtn = (Button)findViewById(R.id.gonormal);
	gonormalBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			goNormalScreenBrigtness();
		}
	});
	
	reportFeedback("touchbiblelibrary", "tblog: setup dock and other buttons");      
	
	clipboard =  (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	
	WebSettings mainws = mWebView.getSettings();
	mainws.setSavePassword(false);
	mainws.setSaveFormData(false);
	// Every page gets JavaScript, because the bridge and all the javascript: calls in this class
	// depend on it.
	mainws.setJavaScriptEnabled(true);
	mainws.setSupportZoom(false);
	mainws.setAllowFileAccess(true);
	// Each page gets its own MyWebChromeClient, so alert() from any page becomes speech lines or
	// native dialogs.
	mWebView.setWebChromeClient(new MyWebChromeClient());
	
	WebSettings traws = mTraView.getSettings();
	traws.setSavePassword(false);
	traws.setSaveFormData(false);
	traws.setJavaScriptEnabled(true);
	traws.setSupportZoom(false);
	mTraView.setWebChromeClient(new MyWebChromeClient());
	
	WebSettings boows = mBookView.getSettings();
	boows.setSavePassword(false);
	boows.setSaveFormData(false);
	boows.setJavaScriptEnabled(true);
	boows.setSupportZoom(false);
	mBookView.setWebChromeClient(new MyWebChromeClient());
	
	WebSettings chaws = mChaView.getSettings();
	chaws.setSavePassword(false);
	chaws.setSaveFormData(false);
	chaws.setJavaScriptEnabled(true);
	chaws.setSupportZoom(false);
	mChaView.setWebChromeClient(new MyWebChromeClient());
	
	WebSettings verws = mVerView.getSettings();
	verws.setSavePassword(false);
	verws.setSaveFormData(false);
	verws.setJavaScriptEnabled(true);
	verws.setSupportZoom(false);
	mVerView.setWebChromeClient(new MyWebChromeClient());
	
	WebSettings extws = mExtView.getSettings();
	extws.setSavePassword(false);
	extws.setSaveFormData(false);
	extws.setJavaScriptEnabled(true);
	extws.setSupportZoom(false);
	mExtView.setWebChromeClient(new MyWebChromeClient());
	
	WebSettings listws = mListView.getSettings();
	listws.setSavePassword(false);
	listws.setSaveFormData(false);
	listws.setJavaScriptEnabled(true);
	listws.setSupportZoom(false);
	mListView.setWebChromeClient(new MyWebChromeClient());
	
	reportFeedback("touchbiblelibrary", "tblog: setup webview javascript interfaces");      

	mTraView.loadUrl("file:///android_asset/version.html");
	mBookView.loadUrl("file:///android_asset/book.html");
	mChaView.loadUrl("file:///android_asset/chapter.html");
	mVerView.loadUrl("file:///android_asset/verse.html");
	mWebView.loadUrl("file:///android_asset/focus.html");
	mExtView.loadUrl("file:///android_asset/extras__main.html");
	mListView.loadUrl("file:///android_asset/lists.html");
	
	reportFeedback("touchbiblelibrary", "tblog: loaded html files");

	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	String readingPlanDay = settings.getString("readingPlanDay", "1");
	reportFeedback("touchbiblelibrary", "tblog: readingPlanDay = " + readingPlanDay);
	
	// All six auxiliary pages share one routing rule. A URL containing "dotbaction" is consumed by
	// the bridge and the page does not navigate; any other URL is left to the WebView.
	mVerView.setWebViewClient( new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
	        	return testIncomingURLforJSBridge(url);
			}
	        
		}); 
		
	mChaView.setWebViewClient( new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
        	return testIncomingURLforJSBridge(url);
		}
        
	}); 
	
	mBookView.setWebViewClient( new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
        	return testIncomingURLforJSBridge(url);
		}
        
	});
	
	mTraView.setWebViewClient( new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
        	return testIncomingURLforJSBridge(url);
		}
        
	});
	
	mExtView.setWebViewClient( new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
        	return testIncomingURLforJSBridge(url);
		}
        
	});

	mListView.setWebViewClient( new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
        	return testIncomingURLforJSBridge(url);
		}
        
	});
	
	// Read before the focus page finishes loading, so the timer length is ready for the first
	// TTSBEGIN.
	blackoutTimerSecs = settings.getInt("blackoutTimerSecs", 15);
	
	mListView.getSettings().setJavaScriptEnabled(true);
	mListView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	mExtView.getSettings().setJavaScriptEnabled(true);
	mExtView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

	
	// Unlike the other pages, the focus page also pushes the stored preferences into itself on its
	// first load.
	mWebView.setWebViewClient(new WebViewClient() {  
		@Override
    	public void onPageFinished(WebView view, String url)
    	{
			// The flag makes this block run once per startupViews call, so later page loads skip
			// it. URLs containing "#" are skipped as well.
			if (focusLoaded == false) {
				focusLoaded = true;
		        super.onPageFinished(mWebView, url);  
		    	reportFeedback("touchbible", "onPageFinished ====> " + url);
		    	if (url.contains(".html") && ! url.contains("#")) {
		    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		    		
					// Default bookmark string used when none has been saved;
					// openBookmarksBtnPressed uses the same default.
					String defaultBookMarks = "i46|1|18i39|1|1";
		    	    // Get the bookmarks from memory
		    	    bookmarks = settings.getString(Bookmarks_Key, defaultBookMarks);
		    	    
		    		// Get the last look up from memory
					final String defualtFirstVerse = "net|Genesis|1|1";
					String firstVerseToLoad = settings.getString(First_Verse_To_Load, defualtFirstVerse);
					
		    		String savedFontSize = settings.getString("fontSize", "1");
		    		
		    		String savedMode = "day";
		    		savedMode = settings.getString("dayNightMode", "day");
		    		
		    		String saved2ndVersion = "off";
		    		saved2ndVersion = settings.getString("secondaryVersion", "off");

					String saved_voiceEnabled = "true";
		    		saved_voiceEnabled = settings.getString("voiceEnabled", "true");    		 
		    		// Users who turned voice off never see the play button. The page is told
		    		// separately through setVoiceEnabled below.
		    		if (saved_voiceEnabled.equals("false")) {
		    			setPlayButton("gone"); 
		    		}
		    		
		    		/* Hand touch bible the preferences */
		    		String cmds = "setTimeout(\"";
		    		// All the calls run inside one setTimeout of 2500 ms, giving the page's
		    		// scripts time to set up. The outer try/catch runs the same block again if
		    		// scheduling it throws.
		    		cmds = cmds + "scriptureContainingDiv=document.getElementById('scriptureContent');";
		    		cmds = cmds + "updateFocusWithBookmarksOrSearch('"+firstVerseToLoad+"','');";
		    		cmds = cmds + "setupBookmarksAfterLoadingApp('"+bookmarks+"');";
				    cmds = cmds + "setFontSize('"+savedFontSize+"');";
				    cmds = cmds + "setReadingMode('"+savedMode+"');";
				    cmds = cmds + "setSecondaryVersion('"+saved2ndVersion+"');";
				    cmds = cmds + "setVoiceEnabled('"+saved_voiceEnabled+"');";
		    		cmds = cmds + "setupTouchFunctions();";
		    		
		    		cmds = cmds + "\" , 2500);";
				    
				    String commandStr = "javascript: try{" + cmds + "} catch(e){"+cmds+"};";
				    
				    mWebView.loadUrl(commandStr);
				    
				    // Once the preferences are scheduled, the picker panel is closed and the
				    // startup spinner is removed.
				    hideDAV();
				    spinnerAnm.stop();
				    spinner.setVisibility(View.GONE);
				    
		    	} // contains .html	    	
			}
		}

      @Override  
      public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	   	return testIncomingURLforJSBridge(url);  
     }  
	
	  
	}); 
	
	reportFeedback("touchbiblelibrary", "tblog: setup webview events and methods");  
	
    	
    }
    

    
    /**
     * Returns the speech state to idle: play icon, screen allowed to sleep, darkening timer
     * cleared. The engine-side reset only happens when ttsReady is true; it stops the engine,
     * tells the page to cancel its reading loop and restores brightness.
     */
    public void stopTalking() {
    	
    	reportFeedback("touchbiblelibrary", "tblog: stopTalking");
    	canClickSpeakBtn = true;

    	setPlayButton("play");
    	allowAppSleep();
    	clearTimers();
		
    	if (ttsReady) {
	    	ttobj.stop();
	    	lineCurrentlySpoken = linesToSpeak = 0;
	    
		    isSpeaking = false;
		    mWebView.loadUrl("javascript:cancelReading=true;");
		    goNormalScreenBrigtness();
    	}
    }
    
    /**
     * Unlike stopTalking, this neither stops the engine nor clears the counters or timers, so
     * queued lines keep playing. It only releases the button and marks speech as not active.
     */
    public void pauseTalking() {
    	
    	reportFeedback("touchbiblelibrary", "tblog: pauseTalking");
    	canClickSpeakBtn = true; 
    	setPlayButton("play");
    	allowAppSleep();
    	if (ttsReady) {
    		isSpeaking = false;
    	}
    }
    
    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that exception is the
     * only signal used here.
     */
    protected final boolean isPackageInstalled(String packageName) {
    	boolean isPackageInstalled = false;
    	try {
    		getApplication().getPackageManager().getPackageInfo(packageName, 0);
    		isPackageInstalled = true;
    	}catch (PackageManager.NameNotFoundException e) {
    		isPackageInstalled = false;
    	}
    	return isPackageInstalled;
    }
    
    /**
     * Accepts "play", "stop", "busy", "gone" and "visible"; any other string changes nothing, and
     * "stop" uses the media-previous icon. Each call is wrapped in a try block because speakDAVBtn
     * is null until launchTouchBible finds it.
     */
    public void setPlayButton(String buttonToShow) {
    	
    	if (buttonToShow.equals("play")) {
    		try {
    			speakDAVBtn.setBackgroundResource(android.R.drawable.ic_media_play);
    		} catch (Exception e) {}
		}
	    if (buttonToShow.equals("stop")) {
	    	try {
	    		speakDAVBtn.setBackgroundResource(android.R.drawable.ic_media_previous);
	    	} catch (Exception e) {}
	    }
	    if (buttonToShow.equals("busy")) {
	    	try {
	    		speakDAVBtn.setBackgroundResource(android.R.drawable.stat_notify_sync);
	    	} catch (Exception e) {}
	    }
	    if (buttonToShow.equals("gone")) {
	    	try {
	    		speakDAVBtn.setVisibility(View.GONE);
	    	} catch (Exception e) {}
	    }
	    if (buttonToShow.equals("visible")) {
	    	try {
	    		speakDAVBtn.setVisibility(View.VISIBLE);
	    	} catch (Exception e) {}
	    }
    }
    
    /**
     * Besides explaining the problem, this saves voiceEnabled as "false" through
     * tbsaveVoiceEnabled, which hides the play button and tells the page.
     */
    public void speechError() {
    	// alert the user that their phone isn't working.
    	simpleDialog("This device does not have a Text-to-Speech engine and Touch Bible wasn't able to help install one automatically. Ask the makers of this device about Text-to-Speech and if it is available. Also, try searching your device's app store for a Text-To-Speech engine. Touch Bible has disabled the play button for now, but you can re-enable it in the Touch Bible 'Prefs' section. Please note that not all devices can support this feature and Touch Bible support cannot provide help for enableing features on this device. Visit bibleapp.example/androidvoice for details.");
		tbsaveVoiceEnabled("false");
    }
    
    /**
     * Offers installation only on API 4 or later and only when one of the two app-store packages
     * checked here is installed; otherwise it falls back to speechError. Declining hides the play
     * button for this session without saving the preference.
     */
    public void installTTSDialog() {
        
    	if (currentapiVersion < 4) {
    		speechError();
    	} else if (isPackageInstalled("com.google.market") || isPackageInstalled("com.android.vending")) {
    		
	        new AlertDialog.Builder(this)
	    	.setTitle("Text to Speech Not Installed")
	    	.setMessage("Your device is not yet setup to read. You may need to install a free speech app (or allow it to finish installing). Would you like to close Touch Bible and install one now?")
	    	.setIcon(R.drawable.question)                 
	    	.setPositiveButton("Install Speech", new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton)            
	    		{
	    			Intent installIntent = new Intent();
	
	    			try {
	                    // check to see if the Activity can be resolved
	                	PackageManager pm = getPackageManager();
	                	installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	   	
	                	// resolveActivity with MATCH_DEFAULT_ONLY returns null when no installed
	                	// app handles the install intent, so the error path runs instead of
	                	// startActivity being attempted.
	                	ResolveInfo resolvedActivity = pm.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
	                    if(resolvedActivity == null) {
	                    	speechError();
	                    } else {
	                        startActivity(installIntent);
	                    }
	                } catch (ActivityNotFoundException e) {
	                    // In this case, no Activies could be found to handle our Intent.
	                	speechError();
	                }
	    		}
	    	})
	    	.setNegativeButton("Not Now", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton)
	    		{
	    			// hide the button
	    			setPlayButton("gone");
	    			simpleDialog("You can try again the next time you restart Touch Bible.");
	    		}
	    	}).show();
	    	             
        	}
    	else
    	{
        		speechError();
    	}
    }
    
    
    
    /**
     * Does nothing while ttsReady is true. With ttsAction "ready", it builds an engine and sets
     * ttsReady right after the constructor, before onInit has run. With "install", it shows
     * installTTSDialog and returns false; with "not-ready", neither branch runs and it returns
     * false.
     */
    public Boolean setupTextToSpeech() {
		reportFeedback("touchbiblelibrary", "tblog: setupTextToSpeech()");
        if (ttsReady == true) {
        	
        	reportFeedback("touchbiblelibrary", "tblog: ttsReady == true");
        	
        } else {
	    	if (ttsAction.equals("ready")) {
	    		setPlayButton("busy");
	        		reportFeedback("touchbiblelibrary", "tblog: new TextToSpeech...");
	        		ttobj = new TextToSpeech(getApplicationContext(), 
	            		new TextToSpeech.OnInitListener() {
	                    	
	                    	@Override
	                        public void onInit(int status) {
	                    		reportFeedback("touchbiblelibrary", "tblog: onInit ");
	                    		// UK English is chosen only when isLanguageAvailable returns
	                    		// exactly LANG_COUNTRY_AVAILABLE; every other answer selects US
	                    		// English.
	                    		if (ttobj.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
	                    			ttobj.setLanguage(Locale.UK);
	                    		} else {
	                    			ttobj.setLanguage(Locale.US);
	                    		}
	                    		
		                    		// This listener fires only for utterances that carry an
		                    		// utterance id, which speakText always sets. It runs on an
		                    		// engine thread, so the counter changes and page calls are
		                    		// posted to the UI thread.
		                    		ttobj.setOnUtteranceCompletedListener(
			                        		new TextToSpeech.OnUtteranceCompletedListener() {

						                        
						                        public void onUtteranceCompleted(String utteranceId) {
						                        	// While the activity is in the background, the rest
						                        	// of the queue is flushed instead of advancing.
						                        	if (inactiveState) {
						                        		reportFeedback("touchbiblelibrary", "tblog: QUEUE_FLUSH ");

								              	    	ttobj.speak("", TextToSpeech.QUEUE_FLUSH, null); // forced the voice to stop
						                        	} else {
						                        		runOnUiThread(new Runnable() {
						                        		public void run() {
						                        		reportFeedback("touchbiblelibrary", "tblog: utteranceId = " + utteranceId);
						                        			
								                        // For each finished line, lineCurrentlySpoken counts
								                        // up and linesToSpeak counts down. Example with
								                        // linesToSpeak at 3: after the first line it is 2,
								                        // and after the second it is 1, which takes the
								                        // end-of-passage branch below.
								                        lineCurrentlySpoken++;
								                        linesToSpeak--;
								                        if (linesToSpeak < 1) {
					                        				stopTalking();
					                        			}
					
								                        reportFeedback("touchbiblelibrary", "tblog: lineCurrentlySpoken="+lineCurrentlySpoken+" | linesToSpeak="+linesToSpeak);
								                        
								                        // detect and run the last line
								                        if (utteranceId.equals("last") || linesToSpeak == 1) {
					                        				
								                        				reportFeedback("touchbiblelibrary", "tblog: finished talking");
								                        				// The passage ends on the "last" utterance queued by
								                        				// TTSEND, or when one line is left. If stop was
								                        				// pressed, reading ends here. Otherwise the counters
								                        				// reset, and the page moves to the next chapter and
								                        				// starts reading it 4000 ms later, so reading
								                        				// continues chapter after chapter.
								                        				if (stopButtonWasPressed) {
								                        					reportFeedback("touchbiblelibrary", "tblog: stopButtonWasPressed -- should prevent next chapters");
								                                        stopTalking();
								                        				} else {
								                        					setPlayButton("play");
								                        					allowAppSleep();
								                        					reportFeedback("touchbiblelibrary", "tblog: going to next chapter then going to speak it.");
								                        					lineCurrentlySpoken = linesToSpeak = 0;
								                        					mWebView.loadUrl("javascript:goNextChapter();setTimeout('readPassageFromBegining();',4000);");
								                        					isSpeaking = false;
								                        				}

								                        }
						                        		}
						                        		});
						                        	}
						                        }

								            }
	                    				); // new TextToSpeech.OnUtteranceCompletedListener() 		 		           		
	                    		}
									
	
							});
	        		

	        		
	        		ttsReady = true;
	        	
	    	}
			
			// Reached when the data check failed or could not run; the dialog may start the
			// platform installer.
			if (ttsAction.equals("install")) {
				
				setPlayButton("play");
				
				// we know our device can do this, but it isn't installed yet.
		    	installTTSDialog();
		    	
				ttsReady = false;
			}
	    	
        }
	    
	    return(ttsReady);
	    
    }
	        
	/**
	 * Queues one line with QUEUE_ADD, so lines play in arrival order behind anything still
	 * speaking. idTTS becomes the utterance id: "normal" for page lines, "last" for the TTSEND
	 * marker and "directFromWebview" for sendSpeachUtterance. Nothing is queued when the engine is
	 * not ready.
	 */
	public void speakText(String speakMe, String idTTS) {
			final String talktxt = speakMe;
			
			setupTextToSpeech();
    	
			canClickSpeakBtn = true;
	        reportFeedback("touchbiblelibrary", "tblog: speakText()");
	        
	        if (ttsReady == true) {
	        	String s = talktxt;

	        	// clean up string
	        	s = cleanSpeakingText(s);
	        	
	        	// The counters are reset only at the start of a reading, so lines arriving during
	        	// a reading keep the running counts.
	        	if (isSpeaking == false) {
	        		lineCurrentlySpoken = linesToSpeak = 0;
	        	}
	        	
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, idTTS);				
	            	  	
	            try {
	            	ttobj.speak(s, TextToSpeech.QUEUE_ADD, params);
	              		  	
	            } catch(Exception e) {
	            	simpleDialog("There was an error with the Text-to-Speech engine you are using. Please try restarting your device, or pick another Text-to-Speech engine.");
	            }
	            
	            reportFeedback("touchbiblelibrary", "tblog: should be talking right about now");
	            
	            setPlayButton("stop");
	            canClickSpeakBtn = true;
	            isSpeaking = true;
	        
        } // if ttsReady
	}
	
	/**
	 * Returns true for any URL containing "dotbaction", which tells the WebView not to navigate,
	 * and false for everything else, so normal links load. Example of the double decode: "%2520"
	 * becomes "%20" and then a space.
	 */
	public boolean testIncomingURLforJSBridge(String url) {
		reportFeedback("shouldOverrideUrlLoading", url);
		boolean returnBool = false;
    	if (url.contains("dotbaction")) {
			// decode twice so it can be read
    		url = Uri.decode(url);
    		url = Uri.decode(url);
			inspectJSBridge(url);
			returnBool = true;
    	}
		return returnBool;
	}
	
	/**
	 * The keyboard is dismissed for both fields first. The visibility change is posted to the
	 * view's message queue, so it runs on the UI thread after pending work, and focus returns to
	 * the main page.
	 */
	void hideNoteView() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(noteEditor.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(noteTitle.getWindowToken(), 0);

		try {
			noteView.post(new Runnable() { 
				public void run() {
					mWebView.requestFocus();
					noteView.setVisibility(View.GONE);
				}
			});
		} catch (Exception e1) {
			reportFeedback("test", e1.toString());
		}

	}
	
	void hideExtrasView() {
		reportFeedback("hideExtrasView", "");
		try {
			extraView.post(new Runnable() { 
				public void run() {
					mWebView.requestFocus();
					extraView.setVisibility(View.GONE);
				}
			});
		} catch (Exception e1) {
			reportFeedback("test", e1.toString());
		}
	}
	
	public void showListsView() {
		reportFeedback("showLostsView", "");
		try {
			extraView.post(new Runnable() { 
				public void run() {
					mExtView.requestFocus();
					listView.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
			reportFeedback("Error", e.toString());
		}
	}
	
	void hideListsView() {
		reportFeedback("hideListsView", "");
		try {
			extraView.post(new Runnable() { 
				public void run() {
					mWebView.requestFocus();
					listView.setVisibility(View.GONE);
				}
			});
		} catch (Exception e1) {
			reportFeedback("Error", e1.toString());
		}
	}
	
	public void showDarkscreenView() {
		reportFeedback("showDarkscreenView", "");
		try {
			darkscreenView.post(new Runnable() { 
				public void run() {
					darkscreenView.requestFocus();
					darkscreenView.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
			reportFeedback("Error", e.toString());
		}
	}
	
	/**
	 * If speech is still playing when the overlay goes away, the darkening timer starts again, so
	 * the screen dims after another blackoutTimerSecs.
	 */
	void hideDarkscreenView() {
		reportFeedback("hideDarkscreenView", "");
		try {
			darkscreenView.post(new Runnable() { 
				public void run() {
					mWebView.requestFocus();
					darkscreenView.setVisibility(View.GONE);
					if (isSpeaking) {
						startJSTimer();
					}
				}
			});
		} catch (Exception e1) {
			reportFeedback("Error", e1.toString());
		}
	}
	
	/**
	 * The appended link sends showBackupRestore through the bridge when tapped. Because the flag
	 * is cleared after every show, the link is added at most once per request.
	 */
	public void showExtrasView() {
		reportFeedback("showExtrasView", "");
		try {
			extraView.post(new Runnable() { 
				public void run() {
					mExtView.requestFocus();
					extraView.setVisibility(View.VISIBLE);
					if (addBackupFeatureButton) {
						String script = "javascript:document.getElementById('paneContentContainer').innerHTML += '" +
								"<a id=\"backupRestore\" href=\"javascript:window.location.href = \\'dotbaction:showBackupRestore:\\';\">" +
								"<div class=\"roll\">Show Options for Note Backup</div></a>';";
						mExtView.loadUrl(script);
					}
					addBackupFeatureButton = false;
				}
			});
		} catch (Exception e1) {
			reportFeedback("showExtrasView Error", e1.toString());
		}
	}
	
	/**
	 * The lists are hidden first, so the editor does not appear on top of the notes list.
	 */
	public void showNoteEditorView() {
		try {
			noteView.post(new Runnable() { 
				public void run() {
					hideListsView();
					noteView.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e1) {
			reportFeedback("showNoteEditorView", e1.toString());
		}
	}
	
	/**
	 * Saves, closes the editor, then clears editingNote before calling notesBtnPressed, so the
	 * notes list opens instead of the editor again.
	 */
	void saveAndHideNoteView()
	{
		saveNote();
		hideNoteView();
		editingNote = false;
		notesBtnPressed();
	}
	
	/**
	 * Toggles the picker panel. Opening it also shows the scripture area and records that in
	 * historyOfCommands, but the panel itself only reappears when the scripture screen was already
	 * marked visible. Either way, the scripture and chapter-button flags end up true.
	 */
	void hideShowDAV() {
        if (davVisible) { // if the DAV is visible
        	hideDAV();    // hide the DAV
        } else {
			mWebView.loadUrl("javascript:showDiv('scriptureContent');");

    		historyOfCommands = historyOfCommands + "showDiv('scriptureContent');";
        	if(scriptureScreenVisible) { // if it was visible
    			showDAV();               // show the DAV
        	}
        }
		scriptureScreenVisible = true;
		chapterBtnsVisible = true;
	}
	
	void dialAVerseBtnPressed() {
		hideShowDAV();
	}
	
	/**
	 * Runs a page function, records it for the Back key, closes the picker panel and enables the
	 * chapter buttons only when the new screen shows scripture. Example from the first
	 * searchBtnPressed: the page runs "lastSearchBookmarkClicked='';openSearch();;", and the same
	 * text goes into historyOfCommands.
	 */
	void buttonPressStandardActions(String functionToCall, Boolean scriptureScreenVisibilityPassed){
		
			scriptureScreenVisible = scriptureScreenVisibilityPassed;
		
		mWebView.loadUrl("javascript:"+functionToCall+";");
		historyOfCommands = historyOfCommands + functionToCall + ";";
		hideDAV();
		if (scriptureScreenVisible == false) {
			chapterBtnsVisible = false;
		} else {
			chapterBtnsVisible = true;
		}
	}
	
	/**
	 * startManagingCursor hands the cursor's lifetime to the activity.
	 */
	public Cursor getNoteTitlesAndIDs() {
		// Fetch a reference to the local db.
		SQLiteDatabase db = eventsData.getReadableDatabase();
		Cursor cursor = db.query(EventDataSqlHelp.NOTES_TABLE, new String[] { "id", "title" }, null, null, null, null, null);
		startManagingCursor(cursor);
		return(cursor);
	}
	
	/**
	 * Builds one JavaScript statement per note that fills noteTitleArray, keyed by row id. Each
	 * title passes through cleanJSstrings with quote entities, its angle brackets become entities,
	 * and escapeJsString protects the single-quoted literal. Example: id 3 titled Tom's adds
	 * noteTitleArray[3]='Tom&rsquo;s';.
	 */
	public String sendNoteIDsToWebview(Cursor eventsCursor) {
		String jsString = "noteTitleArray = new Array();";
		while (eventsCursor.moveToNext()) {
		      long id = eventsCursor.getLong(0);
		      String title = eventsCursor.getString(1);
		      String titleHtml = cleanJSstrings(title, true).replace("<", "&lt;").replace(">", "&gt;");
		      jsString = jsString + "noteTitleArray["+id+"]='"+ escapeJsString(titleHtml)+"';";	      
		      reportFeedback("touchbible", jsString);
		}
		return (jsString);
	}
	
	/**
	 * Escapes text for a quoted JavaScript literal inside a javascript: URL. Percent signs become
	 * \x25 so that URL decoding does not treat them as escapes, and '<' becomes \x3c. Example:
	 * It's 50% becomes It\'s 50\x25.
	 */
	private static String escapeJsString(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3c"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * With changeQuotes set, apostrophes become &rsquo; and double quotes become &quot;. Line
	 * feeds, carriage returns and tabs are then deleted rather than turned into spaces. Example:
	 * "Line one\nLine two" becomes "Line oneLine two".
	 */
	public String cleanJSstrings(String text, Boolean changeQuotes) {
		if (changeQuotes) {
			text = text.replace("'", "&rsquo;");
			text = text.replace("\"", "&quot;");
			text = text.replace("\"", "&quot;");
		}
			text = text.replaceAll("\\n", "");
			text = text.replaceAll("\\t", "");
			text = text.replaceAll("\r", "");
			text = text.replaceAll("\\r", "");
			text = text.replaceAll("\r\n", "");
			text = text.replaceAll("\\r\\n", "");
			text = text.replaceAll("\n", "");
			text = text.replaceAll("\t", "");
			text = text.replace("\r\n", " ");
			text = text.replace("\n", " ");
	
		return(text);
	}
	
	/**
	 * Prepares page text for speech. Version initials are spelled out with commas so the engine
	 * reads them letter by letter, "~" and "=" become spaces, and spaces are put around angle
	 * brackets so words on either side of a tag stay apart once stripTags removes the markup.
	 * Example: "NET<b>Ruth</b>" becomes "N,E,T <b> Ruth </b> " before stripping.
	 */
	public String cleanSpeakingText(String text) {
		int local = text.indexOf("NET");
		int kjv = text.indexOf("KJV");
		int web = text.indexOf("WEB");
		int asv = text.indexOf("ASV");

		text = text.replaceAll("Book Info", " . . . ");
		text = text.replaceAll("NET", "N,E,T");
		text = text.replaceAll("KJV", "K,J,V");
		text = text.replaceAll("ASV", "A,S,V");
		text = text.replaceAll("WEB", "W,E,B");
		text = text.replaceAll("~", " ");
		text = text.replaceAll("=", " ");
		text = text.replaceAll(">", "> ");
		text = text.replaceAll("<", " <");
		
		text = stripTags(text);
		
		return(text);
	
	}
	
	/**
	 * Html.fromHtml parses tags and entities, so the result is only the visible text, with
	 * entities such as &amp; decoded.
	 */
	public static String stripTags(String html) { // returns only text
		return Html.fromHtml(html).toString();
	}
	
	public void getVerseFromDB(String query) {
	}
	
	/**
	 * Also binds the editor to this id, so a later saveNote updates this row. The id is passed as
	 * a bound argument to the "id = ?" clause.
	 */
	public Cursor getNoteFromID(String id) {
		editingNoteID = id;
		SQLiteDatabase db = eventsData.getReadableDatabase();
		Cursor cursor = db.query(EventDataSqlHelp.NOTES_TABLE,
			new String[] { "body", "title" }, "id = ?",
			new String[] { id }, null, null, null);
		startManagingCursor(cursor);
		return(cursor);
	}
	
	/**
	 * Keeps the values of the last row read; because id is the primary key, at most one row
	 * matches. When no row matches, both strings stay empty and the viewer opens blank. The marker
	 * strings replace a column only when reading it throws, and showNoteViewer checks for them.
	 */
	void getBodyTitleNoteFromID(Cursor eventsCursor) {
		String noteMsgTxt = "";
		String noteTitleTxt = "";
		
		while (eventsCursor.moveToNext()) {
			noteTitleTxt = "e1010101pf"; // marker for a title that could not be read
			try {
				noteTitleTxt = eventsCursor.getString(1);
			} catch (Exception e) {}
			
			noteMsgTxt = "e1010102pf"; // marker for a body that could not be read
			try {
				noteMsgTxt = eventsCursor.getString(0);
			} catch (Exception e) {}
			
		}

		
		showNoteViewer(noteMsgTxt, noteTitleTxt);
		
		// this section is for the note editor.
		noteTitle.setText(noteTitleTxt);
		noteEditor.setText(noteMsgTxt);
	}
	
	/**
	 * Shows a note in a dialog whose content is a WebView running popUp.html. The body is filled
	 * in once the page has loaded, HTML-escaped with line breaks turned into <br>, so the text
	 * shows as typed. The Edit button appears only when the title was read, and it opens the
	 * editor that getBodyTitleNoteFromID has already filled.
	 */
	public void showNoteViewer(final String message, String title) {
		canEdit = true;
		if (title.equals("e1010101pf")) {
			title = "Error Getting Title";
			canEdit = false;
		}
		final WebView popupWebView = new WebView(this);
		WebSettings popupSettings = popupWebView.getSettings();
		popupSettings.setSavePassword(false);
		popupSettings.setSaveFormData(false);
		popupSettings.setJavaScriptEnabled(true);
		popupSettings.setSupportZoom(false);
		popupWebView.loadUrl("file:///android_asset/popUp.html");
		popupWebView.setVerticalScrollBarEnabled(false);
		popupWebView.setHorizontalScrollBarEnabled(false);	    
		popupWebView.setWebChromeClient(new MyWebChromeClient());
	    
	    popupWebView.setWebViewClient(new WebViewClient() {
			@Override
        	public void onPageFinished(WebView view, String url)
        	{
	        	String newMessage = message.replace("'", "\ufffd\ufffd\ufffd");
	        	if (message.equals("e1010102pf")) {
	        		newMessage = "Error Getting Note, Please Try Again. \n\n(Note: Your device may not support notes.)\n\n";
	        		canEdit = false;
	        	}
	        	newMessage = newMessage.replace("<", "&lt;");
	        	newMessage = newMessage.replace(">", "&gt;");
	        	// Each double space becomes a space plus &nbsp;, so runs of spaces survive HTML
	        	// whitespace collapsing and two spaces still render as two.
	        	newMessage = newMessage.replace("  ", " &nbsp;");
	        	newMessage = newMessage.replace("\r", "<br>");
	        	newMessage = newMessage.replace("\n", "<br>");

		        super.onPageFinished(popupWebView, url);
		    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		    	String savedFontSize = settings.getString("fontSize", "1.3");
		    	popupWebView.loadUrl("javascript:setFontSize('"+savedFontSize+"');");
		    	// escapeJsString keeps the body a valid single-quoted literal inside the
		    	// javascript: URL.
		    	popupWebView.loadUrl("javascript:document.getElementById('content').innerHTML = ('"+escapeJsString(newMessage)+"');");
		    	popupWebView.loadUrl("javascript:document.getElementById('content').style.width = '90%';");
		    	popupWebView.loadUrl("javascript:document.getElementById('content').style.overflow = 'hidden';");
		    	popupWebView.loadUrl("javascript:document.getElementById('content').style.margin = '0 auto 0 auto';");
        	}
               
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	return testIncomingURLforJSBridge(url);
        	}
       	
		});
		
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(title);
		alert.setView(popupWebView);
	
		alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				mWebView.invalidate();
				
			}
		});
		
		if (canEdit) {
			alert.setNeutralButton("Edit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					mWebView.invalidate();
					
					showNoteEditorView();
					setNoteEditorViewReadWrite();
				}
			});
		}
		alert.show();
	}
	
	/**
	 * Inserts 200 fixed sample notes titled "title 0" to "title 199". editingNoteID is left at the
	 * last inserted id, so a following saveNote would update that row.
	 */
	public void saveNoteAlotOfNotes() {
		
		// Create a new row of values to insert.
			int i = 0;
			for (i = 0; i < 200; i++) {
				
				SQLiteDatabase db = eventsData.getWritableDatabase();
				ContentValues values = new ContentValues();
				String noteTitlTxt = "title "+ i;
				
				String noteMsgtxt = "body of note body of note body of note body of note body of note body of note body of note body of note body of note body of note body of note body of note ";
				
				values.put(EventDataSqlHelp.BODY, noteMsgtxt);
				values.put(EventDataSqlHelp.TITLE, noteTitlTxt);


			// Insert the new row into the events table
			editingNoteID = "" + db.insert(EventDataSqlHelp.NOTES_TABLE, null, values);
			}
		simpleDialog("made 200 notes");
		
	}
	/**
	 * Only the title goes through cleanJSstrings, which deletes its line breaks; the body is
	 * stored exactly as typed. The first save of a new note inserts a row and remembers its id,
	 * and later saves update that row.
	 */
	public void saveNote() {
		String noteTitleTxt = "";

		// Create a new row of values to insert.
		SQLiteDatabase db = eventsData.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		noteTitleTxt = noteTitle.getText().toString();
		noteTitleTxt = cleanJSstrings(noteTitleTxt, false);
		
		values.put(EventDataSqlHelp.BODY, noteEditor.getText().toString());
		values.put(EventDataSqlHelp.TITLE, noteTitleTxt);


		if (editingNoteID.equals("new")) {
			// Insert the new row into the events table and store the id so save edits later
			editingNoteID = "" + db.insert(EventDataSqlHelp.NOTES_TABLE, null, values);
		} else {
			// save the edit since id is returned from db.insert and not new
			db.update(EventDataSqlHelp.NOTES_TABLE, values, "id = ?", new String[] { editingNoteID });
		}
		
	}
	
	/**
	 * With the editor open, the notes button returns to it; otherwise the notes list opens and the
	 * page is asked to load the notes.
	 */
	public void notesBtnPressed() {
		if (editingNote) {
			showNoteEditorView();
		} else {
			listTitle.setText("Your Notes");
			showListsView();
			mListView.loadUrl("javascript:openNotes('hidden');");
		}
	}
	
	public void ExtrasBtnPressed() {
		showExtrasView();
	}
		
	public void extrasHideBtnPressed() {
		hideExtrasView();
	}
	
	public void listsHideBtnPressed() {
		hideListsView();
	}
	
	/**
	 * Back on the extras panel reloads its main page rather than using the WebView's history.
	 */
	public void extrasBackBtnPressed() {
		
		mExtView.loadUrl("file:///android_asset/extras__main.html");
	}
	

	public void searchBtnPressed() {
		String cmd = "";
		if(searchButtonNeverPressed) {
			cmd = cmd + "lastSearchBookmarkClicked='';";
			searchButtonNeverPressed = false;
		}
		cmd = cmd + "openSearch();";
		
		buttonPressStandardActions(cmd, false);
	}
	
	/**
	 * Applies the same first-search rule as searchBtnPressed, for searches that the page starts
	 * through searchKeywords.
	 */
	public void searchWindowHelper(){
		if(searchButtonNeverPressed) {
			mWebView.loadUrl("javascript:lastSearchBookmarkClicked='';");
			searchButtonNeverPressed = false;
		}
	}
	
	void simpleDialog(final String msg) {
		// worker threads report through this too: the dialog is built on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
		new AlertDialog.Builder(TouchBibleLibrary.this)                  
    	.setMessage(msg)
    	.setPositiveButton("Close", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) {  
    		}
    	}).show();
			}
		});
	}
	
	void extrasBtnPressed() {
		buttonPressStandardActions("openExtras(false)", false);
	}
	
	void settingsBtnPressed() {
		mWebView.loadUrl("javascript:openSettings()");
	}
	
	/**
	 * Only Back is claimed. The page's goBackInHistory receives historyOfCommands as a
	 * double-quoted string and decides what to undo. Any other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			try {
				mWebView.clearHistory();
		    	reportFeedback("touchbible", "javascript:goBackInHistory(\""+historyOfCommands+"\");");
		    	mWebView.loadUrl("javascript:goBackInHistory(\""+historyOfCommands+"\");");
		    	handled = true;
			}
			catch(Throwable t) {}
			break;
		}
		
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}

	/**
	 * Reads the saved bookmark string on every open, so changes saved by tbonAddBookmark or
	 * tbaskAboutDeletingABookmark show at once. The list screen covers the scripture, so the
	 * chapter buttons are disabled.
	 */
	void openBookmarksBtnPressed() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		String defaultBookMarks = "i46|1|18i39|1|1";
	    // Get the Bookmarks from memory
	    bookmarks = settings.getString(Bookmarks_Key, defaultBookMarks);
		
		listTitle.setText("Bookmarks");
		showListsView();
		mListView.loadUrl("javascript:openBookmarksFromSharedPrefs('"+bookmarks+"');");
		
		historyOfCommands = historyOfCommands + "showDiv('bookmarkAreaDiv');";
		scriptureScreenVisible = false;
		hideDAV();
		chapterBtnsVisible = false;
	}

	void hideDAV() {
		davView.setVisibility(View.GONE);
		mWebView.loadUrl("javascript:davIsVisible = false;");
		davVisible = false;
	}
	/**
	 * Slides the picker panel vertically over 200 ms, using offsets relative to its own height. A
	 * positive startY makes the panel visible first and slides it in; otherwise it slides out and
	 * is hidden when the animation ends, with a top padding of four times its height. The
	 * animation is applied as a layout animation with a 0.25 delay between children, so it plays
	 * the next time the panel lays them out.
	 */
	void animateDAV(float startY, float stopY) {
			   AnimationSet set = new AnimationSet(true);

			   Animation animation = new TranslateAnimation(
			     Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
			     0.0f, Animation.RELATIVE_TO_SELF, startY,
			     Animation.RELATIVE_TO_SELF, stopY);
			   animation.setFillEnabled(true);
			   animation.setFillAfter(true);
			   animation.setDuration(200);
			   if(startY > 0f) {
				   davView.setPadding(0, 0, 0, 0);
				   try {
					   davView.setVisibility(View.VISIBLE);
				   } catch (Exception e1) {}
			   } else {
				   animation.setAnimationListener(new Animation.AnimationListener() {
					    public void onAnimationStart(Animation animation) {}
					    public void onAnimationEnd(Animation animation) {
					    	int topPadding = davView.getHeight() * 4;
					    	davView.setPadding(0, topPadding, 0, 0);
					    	try {
					    		davView.setVisibility(View.GONE);
					    	} catch (Exception e) {}
					    }
					    public void onAnimationRepeat(Animation animation) {}
				   });
			   }
			   set.addAnimation(animation);

			   LayoutAnimationController controller = new LayoutAnimationController(
			     set, 0.25f);
			   davView.setLayoutAnimation(controller);
			   
			 }
	
	void showDAV() {
		davView.setVisibility(View.VISIBLE);
		mWebView.loadUrl("javascript:davIsVisible = true;");
		davVisible = true;
	}
	
	 
	/**
	 * Shows a loading message, then reads the note ids and titles on a worker thread. The built
	 * array is loaded into the lists page on the UI thread, followed by a call to
	 * notesListAvailable(). A database error ends in a dialog instead.
	 */
	public void tbgetNotesListFromDB() {
		mListView.loadUrl("javascript:document.getElementById('mainForNotes').innerHTML = '<center>LOADING...</center>'");
		
		new Thread()
       	{ 
       		public void run()
       		{
		   		try {
		   			
		   			Cursor cursor = getNoteTitlesAndIDs();
					
					String jsString = sendNoteIDsToWebview(cursor);
					
					final String jsMsg = "javascript:"+jsString+";notesListAvailable();";
					
					runOnUiThread(new Runnable() {
						public void run() {
							mListView.loadUrl(jsMsg);
						}
					});
		   				
		   		} catch (Exception e) {
		   			simpleDialog("A database error occured.  It is possible your device will not support this feature.");
		   		}
       		}
       	}.start();
	}
	
	public void tblookupChapterInSQL(String lookupString) {
	}
	
	
	
	public void tbshowBookmarks() {
		openBookmarksBtnPressed();
	}
	
	/**
	 * Deletes only after confirmation, then reopens the notes list so the deleted row disappears.
	 */
	public void tbdeleteTheNoteWithID(final String id) {
		
		new AlertDialog.Builder(this)                  
    	.setTitle("Delete Note?")                  
    	.setMessage("Are you sure you want to delete this note?")
    	.setIcon(R.drawable.question)                 
    	.setPositiveButton("Delete Note", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton)            
    		{
    			SQLiteDatabase db = eventsData.getWritableDatabase();
    			db.delete(EventDataSqlHelp.NOTES_TABLE, "id=?", new String[] { id });
    			mListView.loadUrl("javascript:openNotes('visible')");
    		}
    	})
    	.setNegativeButton("Nevermind", new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
			}
		}).show();
	}
	
	/**
	 * Entry point from the lists page. "new" opens an empty editor titled New Note. Any other
	 * value is treated as a row id, and that note is shown in the read-only viewer first.
	 */
	public void tbopenNoteView(String id) {
		try {
			editingNoteID = id;
			if (id.equals("new")) {
				setNoteEditorViewReadWrite();
				noteTitle.setText("New Note");
				noteEditor.setText("");
				showNoteEditorView();
			} else {
				Cursor cursor = getNoteFromID(id);
				getBodyTitleNoteFromID(cursor);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * The comma-separated list from the page becomes the dialog's items, and the page receives the
	 * zero-based position, not the label. Example: with "1,2,3", tapping 2 calls changeChapter(1).
	 */
	public void tbchapterStringWasMade(String message) {

	    // setup alert dialog builder
		final String[] numbersArray = message.split(",");
	
	    // define the alert dialog builder
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	    // set the title
	    builder.setTitle("Select a Chapter");
	
	    // action to take when an item is clicked upon
	    builder.setItems(numbersArray, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichbook) {
	        	mWebView.loadUrl("javascript:changeChapter("+whichbook+")");
	        }
	    });

	    // cancel button clicked
	    builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    
	    // show the dialog
	    builder.show();
	}
	

	
	/**
	 * Same pattern as the chapter list: the tapped position, counted from 0, goes to changeVerse.
	 */
	public void tbverseStringWasMade(String message) {

	    // setup alert dialog builder
		final String[] numbersArray = message.split(",");

	    // define the alert dialog builder
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    // set the title
	    builder.setTitle("Select a Verse");

	    // action to take when an item is clicked upon
	    builder.setItems(numbersArray, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichverse) {
	        	mWebView.loadUrl("javascript:changeVerse("+whichverse+")");
	        }
	    });

	    // cancel button clicked
	    builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });

	    // show the dialog
	    builder.show();
	}


	
	/**
	 * Saves the setting, tells the page, and shows or hides the play button; any value other than
	 * "true" hides it.
	 */
	public void tbsaveVoiceEnabled(String infoPassed) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("voiceEnabled", infoPassed);
		editor.commit();

		mWebView.loadUrl("javascript:setVoiceEnabled('"+infoPassed+"');");
		
		
		if (infoPassed.equals("true")) {
			setPlayButton("visible");
		} else {
			setPlayButton("gone");
		}
	}
	
	/**
	 * End of the backup and import flows. It is reached through the stopSpinner bridge command
	 * after the worker asked the page to send it.
	 */
	public void tbstopSpinner() {
		spinnerAnm.stop();
	    spinner.setVisibility(View.GONE);
	    simpleDialog(restoreReport);
	}
	
	
	public void tbsaveSecondaryVersion(String infoPassed) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("secondaryVersion", infoPassed);
		editor.commit();

		mWebView.loadUrl("javascript:setSecondaryVersion('"+infoPassed+"');");
	}
	
	/**
	 * Opens a popup WebView dialog whose page is chosen by title: fixed asset pages for the known
	 * titles, a web page for "Map", and popUp.html for any other title. After loading, the page
	 * receives the font size, the message and the reading-plan day. The dialog is kept in
	 * popupWebViewAlert so that later actions can close it.
	 */
	public void tbonJsAlert(final String message, String title) {
		
   	 	final WebView popupWebView = new WebView(this);
   	 	WebSettings popupSettings = popupWebView.getSettings();
	
   	 	popupSettings.setSavePassword(false);
   	 	popupSettings.setSaveFormData(false);
	
   	 	popupSettings.setJavaScriptEnabled(true);
   	 	popupSettings.setSupportZoom(false);
   	 	popupWebView.setWebChromeClient(new MyWebChromeClient());
   	 	popupWebView.setHorizontalScrollBarEnabled(false);
   	 	popupWebView.setVerticalScrollBarEnabled(false);
   	 	// Kept in a field because the onPageFinished listener checks it when deciding whether to
   	 	// add the backup buttons.
   	 	lastPopupTitle = title;
   		if (title.equals("More Touch Bible")) { 			
   	 		popupWebView.loadUrl("file:///android_asset/more.html");

   		} else if (title.equals("NET Note")) {
   	 		popupWebView.loadUrl("file:///android_asset/netNote.html");
   	 		
   		} else if (title.equals("Settings")) {
   			
   			popupWebView.loadUrl("file:///android_asset/settings.html");
   			
		    popupWebView.setVerticalScrollBarEnabled(false);
		    popupWebView.setHorizontalScrollBarEnabled(false);
		} else if (title.equals("Book Info")) {
   			popupWebView.loadUrl("file:///android_asset/bookInfo.html");
		} else if (title.equals("Map")) {
			popupWebView.loadUrl("http://www.bibleapp.example/tbmaps/main.php");
		} else if (title.equals("Reading Plan")) {
			popupWebView.loadUrl("file:///android_asset/yearlyBiblePlan.html");
   		} else {
			popupWebView.loadUrl("file:///android_asset/popUp.html");
		} 
		
	    popupWebView.setWebViewClient(new WebViewClient() {
			@Override
        	public void onPageFinished(WebView view, String url)
        	{
	            super.onPageFinished(popupWebView, url);
				
		    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		    	String savedFontSize = settings.getString("fontSize", "1.3");
		    	// The day is inserted unquoted into setNewDay, so the stored readingPlanDay is
		    	// used as a number; the default is 1.
		    	String readingPlanDay = settings.getString("readingPlanDay", "1");
		    	popupWebView.loadUrl("javascript:setFontSize('"+savedFontSize+"');");
		    	popupWebView.loadUrl("javascript:setMessage('"+escapeJsString(message)+"');");
		    	popupWebView.loadUrl("javascript:setNewDay("+readingPlanDay+");");
		    	
		    	/* Add button for backup and restore, only if requested through javascript callback displayed in prefs */
		    	if (showBackupRestore && lastPopupTitle.equals("Settings")) {
		    		// The buttons call sendCommandUp with backupRestore:backup and
		    		// backupRestore:import, which inspectJSBridge passes to tbbackupRestore. Their
		    		// quotes are escaped as \' because the HTML is appended inside a single-quoted
		    		// JavaScript string.
		    		String settingsBtns = "<hr/><table width=\"100%\"><tbody><tr>";
		    		settingsBtns = settingsBtns + "<td width=\"90\" nowrap=\"nowrap\">Notes</td><td>";
		    		settingsBtns = settingsBtns +"<input onclick=\"sendCommandUp(\\'dotbaction:backupRestore:backup\\');\" type=\"button\" value=\" Backup Notes \" class=\"settingsBtn\"/>&nbsp;";
		    		settingsBtns = settingsBtns +"<input onclick=\"sendCommandUp(\\'dotbaction:backupRestore:import\\');\" type=\"button\" value=\" Restore Notes \" class=\"settingsBtn\"/>";
		    		settingsBtns = settingsBtns +"<br/> <i>NOTE: The restore feature is in beta and can result in errors and data loss. It is recommended that you" +
		    				" do not use the restore button if you already have valuable data on your device. Please report errors to bibleapp.example</i>" +
		    				"</td></tr></tbody></table>";
		    	
		    		settingsBtns = "document.getElementById('settingsDiv').innerHTML += '"+ settingsBtns +"'";
		    		
		    		popupWebView.loadUrl("javascript:"+settingsBtns);
			    	
		    	}
        	}
               
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	return testIncomingURLforJSBridge(url);
        	}
       	
		});


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupWebView);
		builder.setCancelable(true)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		// invalidate the webview so we don't see old selected items
		    		mWebView.invalidate();
		    	}
	    	});
		popupWebViewAlert = builder.create();
		popupWebViewAlert.show();
	
	}
	
	/**
	 * Semicolons in the title and message are shown as colons, since a real colon would have split
	 * the bridge tokens. Add Bookmark tells the page and saves bookmarkToAdd as the whole stored
	 * bookmark string, replacing the old value. Copy Verse puts verseTxt on the clipboard.
	 */
	public void tbonAddBookmark(final String message, String title, final String bookmarkToAdd, final String verseTxt) {
		
		reportFeedback("touchbible", message + " "+ title + " "+ bookmarkToAdd + " "+ verseTxt);
		
		title = title.replace(";", ":");
		String msg = message.replace(";", ":");

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setIcon(R.drawable.question)                 
		.setPositiveButton("Add Bookmark", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)            
			{
				mWebView.loadUrl("javascript:saveBookmark('"+bookmarkToAdd+"')");
				bookmarkStr = bookmarkToAdd;
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(Bookmarks_Key, bookmarkStr);
				editor.commit();
			}
		})
		.setNegativeButton("Nevermind", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		})
		.setNeutralButton("Copy Verse", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				clipboard.setText(verseTxt);
			}
		}).show();
		
	}
	
	/**
	 * On confirmation, potentialNewBMString is saved as the whole stored bookmark string and sent
	 * to the page, and killBookmarkInListWithID removes the row from the visible list.
	 */
	public void tbaskAboutDeletingABookmark(final String potentialNewBMString, String friendlyName, final String bmIdName) {


		String fn = friendlyName.replace(";", ":");
		
		new AlertDialog.Builder(this)  
		.setTitle("Delete Bookmark")                  
		.setMessage("Do you really want to delete "+fn+" from your bookmarks?")
		.setIcon(R.drawable.question)                 
		.setPositiveButton("Delete Bookmark", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)            
			{
				
				mListView.loadUrl("javascript:saveBookmark('"+potentialNewBMString+"')");
				mListView.loadUrl("javascript:killBookmarkInListWithID('"+bmIdName+"')");

				bookmarkStr = potentialNewBMString;
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(Bookmarks_Key, bookmarkStr);
				editor.commit();
	
			}
		})
		.setNegativeButton("Keep Bookmark", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).show();

	}

	/**
	 * moveTaskToBack keeps the activity alive and only sends its task to the background.
	 */
	public void tbcloseApp() {
		moveTaskToBack(true);
	}
	
	/**
	 * Stores the plan day before closing the popup, so the next Reading Plan popup opens on that
	 * day through setNewDay. popupWebViewAlert must already exist.
	 */
	public void tbOpenSaveReadingPlanLookup(String bookChapter, String dayNum) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("readingPlanDay", dayNum);
		editor.commit();

		popupWebViewAlert.cancel();
		mWebView.loadUrl("javascript:loadLookupFromReadingPlan('"+bookChapter+"');");
	}

	
	public void tbupdateHistoryOfCommands(String commands) {
		historyOfCommands = commands;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on anything but a whole number.
	 */
	public void tblinesToSpeak(String linesText) {
		reportFeedback("touchbiblelibrary", "tblog: tblinesToSpeak PASSED "+linesText);
		linesToSpeak = Integer.parseInt(linesText); 
	}

	
	public void tbsaveFontSize(String newSize) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fontSize", newSize);
		editor.commit();
		
		mWebView.loadUrl("javascript:setFontSize('"+newSize+"');");
	}
	
	/**
	 * Only "backup" and "import" do anything; any other command is ignored.
	 */
	public void tbbackupRestore(String command) {
		reportFeedback("touchbiblelibrary", "tbbackupRestore() command = " + command);
		
		if (command.equals("backup")) {
			backup();
		}
		if (command.equals("import")) {
			restore();
		}
	}
	
	/**
	 * Scrolls the three picker pages to random vertical positions chosen by the page's randomInt.
	 */
	public void tbmoveDavRandom() {
		String randomScroll = "javascript:window.scrollTo(0 , randomInt(0 , window.innerHeight ) );";
		mBookView.loadUrl(randomScroll);
		mChaView.loadUrl(randomScroll);
		mVerView.loadUrl(randomScroll);
	}
	
	/**
	 * Sends one version|book|chapter|verse string to all five reading pages, each told its own
	 * role. It records the update for the Back key and stops speech, so reading does not continue
	 * over a new passage. An empty string is ignored.
	 */
	public void tbbroadcastUpdates(String updateString) {
		if(!updateString.equals("")) {
			scriptureScreenVisible = true;
			chapterBtnsVisible = true;
			hideListsView();
			mWebView.loadUrl("javascript:showLoadingMsg();");
			mWebView.loadUrl("javascript:updateFromOutside('"+updateString+"','focus');");
			mTraView.loadUrl("javascript:updateFromOutside('"+updateString+"','version');");
			mBookView.loadUrl("javascript:updateFromOutside('"+updateString+"','book');");
			mChaView.loadUrl("javascript:updateFromOutside('"+updateString+"','chapter');");
			mVerView.loadUrl("javascript:updateFromOutside('"+updateString+"','verse');");
			historyOfCommands = historyOfCommands + "updateFromOutside('"+updateString+"','focus');";

			stopTalking();

		}
	}
	
	public void tbhasConnection() {
		mWebView.loadUrl("javascript:openExtras(true);");
	}

	
	public void tbshowChapterBtns() {
		chapterBtnsVisible = true;
		scriptureScreenVisible = true;
	}

	
	public void tbsaveReadingMode(String dayNightMode) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("dayNightMode", dayNightMode);
		editor.commit();
		mWebView.loadUrl("javascript:setReadingMode('"+dayNightMode+"');");

	}

	
	public void tbwebViewLoaded() {
	}

	
	/**
	 * The focus page reads this value on startup, and handelIntent takes its version from it.
	 */
	public void tbsaveLastVerseLoadedInPrefs(String updateString) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(First_Verse_To_Load, updateString);
		editor.commit();
	}
	
	public void tbsendTxtToFeedback(String stringForFeedbackTxt) {
		reportFeedback("touchbiblelibrary", "tbsendTxtToFeedback: "+stringForFeedbackTxt);
	}
	
	/**
	 * The number goes into the page call unquoted, so book, chapter and verse arrive as numbers;
	 * the version initials below are quoted as a string.
	 */
	public void tbbookChangeEvent(String bookNum) {
		mWebView.loadUrl("javascript:changeBook("+bookNum+")");
	}
	
	public void tbchapterChangeEvent(String chaptNum) {
		mWebView.loadUrl("javascript:changeChapter("+chaptNum+")");
	}

	public void tbverseChangeEvent(String verseNum) {
		mWebView.loadUrl("javascript:changeVerse("+verseNum+")");
	}
	
	public void tbversionChangeEvent(String versionInitials) {
		mWebView.loadUrl("javascript:changeVersion('"+versionInitials+"')");
	}
    
	public void tbshowDiv(String whatIsVisible) {
		mWebView.loadUrl("javascript:showDiv('"+whatIsVisible+"')");
	}
	
	/**
	 * The keywords are escaped because they are user text inside a quoted literal; the version
	 * string is inserted as sent.
	 */
	public void tbsearchKeywords(String keywords, String versionSent) {
		searchWindowHelper();
		mWebView.loadUrl("javascript:keywords = '"+escapeJsString(keywords)+"'");
		mWebView.loadUrl("javascript:indexOfVersion = theVersion = version = '"+versionSent+"'");
		mWebView.loadUrl("javascript:openSearch();");
	}


	/**
	 * Returns true for every item, including ids not listed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if (item.getItemId() == R.id.personalnotes) {
	    	notesBtnPressed();
	    } else if (item.getItemId() == R.id.bookmarks) {
	    	openBookmarksBtnPressed();
	    } else if (item.getItemId() == R.id.quitBtn) {
	    	finish();
	    }
	    
	    return true; 
	}

	
	/**
	 * Sends the URL to whichever app handles ACTION_VIEW for it; startActivity throws
	 * ActivityNotFoundException when none does.
	 */
	public void openChrome(String url) {
        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(marketIntent);
	}
	
	/**
	 * Reads an asset into a string using the platform default charset, with the buffer sized from
	 * available(). On IOException it returns an empty string.
	 */
	public String loadFileAsString(String webfile)
    {
		String strContent = "";
        try {
        	
        	InputStream is = getAssets().open(webfile);

	        int size = is.available();

	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();

	       strContent = new String(buffer);

        } catch (IOException e) {
       	 e.printStackTrace();
        }
        
        return (strContent);
    }
	
	 /**
	  * Reads the same way as loadFileAsString, and also logs the file name and contents.
	  */
	 public String sendFileContentsToString(String assettFileName) {
		 
		 	reportFeedback("touchbible", "sendFileContentsToString = "+assettFileName);
	
	         String str_data = "";
	
	         try {
	        	 InputStream is = getAssets().open(assettFileName);
	
	             int size = is.available();
	
	             byte[] buffer = new byte[size];
	             is.read(buffer);
	             is.close();
	
	            str_data = new String(buffer);
	
	         } catch (IOException e) {
	        	 e.printStackTrace();
	         }
			 reportFeedback("touchbible", "str_data = "+str_data);
	         return(str_data);
		}
	 
	 /**
	  * Dispatches a decoded bridge URL of the form dotbaction:function:arg1:arg2. Tokens are split
	  * on ':', so no argument can contain a colon; that is why links drop their scheme and
	  * bookmark titles use ';'. Each if compares the function name on its own, and a missing
	  * required argument makes nextToken throw NoSuchElementException. Example:
	  * "dotbaction:broadcastUpdates:net|John|3|16" calls tbbroadcastUpdates("net|John|3|16").
	  */
	 public void inspectJSBridge(String url) {

		StringTokenizer st = new StringTokenizer(url, ":");
		st.nextToken(); // The "bridge" the dotbaction will filter
		String fn = st.nextToken(); // function name
		
		
		if (fn.equals("requestXmlFileAsString")) {
			String Pram1 = st.nextToken(); // pass in file name and path [example: tbmaps/eb/168.xml]
			// The asset text is placed inside a single-quoted literal, and then xmlFileDidLoad()
			// is called.
			String strContent = "javascript:xmlString='"+loadFileAsString(Pram1)+"';xmlFileDidLoad();";
			mWebView.loadUrl(strContent);
		}
		if (fn.equals("evalJSFileInWebview")) {
			String Pram1 = st.nextToken(); // pass in file name and path [example: tbmaps/eb/168.xml]
			
			String strContent = loadFileAsString(Pram1);
			// The asset's text runs as script in the main page, and evalJSFileInWebviewDidLoad()
			// then signals that it has finished.
			strContent = "javascript:"+strContent+";evalJSFileInWebviewDidLoad();";
			mWebView.loadUrl(strContent);
		}

		if (fn.equals("getContentsOfFile")) {
			reportFeedback("touchbible", "getContentsOfFile");
			String Pram1 = st.nextToken(); // pass in file name and path [example: tbmaps/eb/168.xml]
			String Pram2 = st.nextToken(); // the name of the javascript function that is waiting for this.
			
			// The file is sent in pieces, each appended to the page's str variable by its own
			// loadUrl, and the named callback then receives the whole string. Non-.js files split
			// on '\r'; .js files split on '>' and get the '>' put back. Example: "a>b>" gives the
			// pieces "a>" and "b>", which rebuild "a>b>".
			String fileContents = sendFileContentsToString(Pram1);
			String replenish = "";
			String[] separated;
            
			mWebView.loadUrl("javascript:str=\"\";");
			
			if (Pram1.indexOf(".js") < 0) { 
				separated = fileContents.split("\r");

			} else { 
				separated = fileContents.split(">");
				replenish = ">";
			}

	    	for (int index = 0; index <= separated.length-1; index++) {
                
                String piece = separated[index]+replenish;

                piece = piece.replace("\r", "");
                piece = piece.replace("\n", "");
                // Double quotes are escaped because each piece goes inside a double-quoted
                // literal. Line breaks are removed, so lines are joined with nothing between them.
                piece = piece.replace("\"", "\\\"");
                
                mWebView.loadUrl("javascript:str+=\""+piece+"\";");
                reportFeedback("touchbible separated[index]=", (separated[index]));
			}
            mWebView.loadUrl("javascript:"+Pram2+"(str);");
		}
		
		
		if (fn.equals("getNotesListFromDB")) {
			tbgetNotesListFromDB();
		}
		
		if (fn.equals("searchKeywords")) {
			String Pram1 = st.nextToken(); // keywords to search for
			String Pram2 = st.nextToken(); // the version to search through
			tbsearchKeywords(Pram1, Pram2);
		}
		
		if (fn.equals("showDiv")) {
			String Pram = st.nextToken();

			tbshowDiv(Pram);
		}
		if (fn.equals("versionChangeEvent")) {
			String Pram = st.nextToken();
			tbversionChangeEvent(Pram);
		}
		if (fn.equals("verseChangeEvent")) {
			String Pram = st.nextToken();
			tbverseChangeEvent(Pram);
		}
		if (fn.equals("chapterChangeEvent")) {
			String Pram = st.nextToken();
			tbchapterChangeEvent(Pram);
		}
		if (fn.equals("darkenScreen")) {
			goDarkScreenBrightness();
		}
		if (fn.equals("normalScreen")) {
			goNormalScreenBrigtness();
		}
			
		if (fn.equals("openChrome")) {
			// The page sends addresses without a scheme, because the colon in a scheme would split
			// the tokens; each open command adds its own scheme here.
			String Pram = "http://" + st.nextToken();
			openChrome(Pram);
		}
		
		if (fn.equals("openAmazon")) {
			String Pram = "amzn://"+st.nextToken();
			openChrome(Pram);
		}

		if (fn.equals("openGPlay")) {
			String Pram = "market://"+st.nextToken();
			openChrome(Pram);
		}
		
		// Uses a custom store action with the token as a product extra. If starting it throws, it
		// falls back to openChrome with a fixed address.
		if (fn.equals("openNOOK")) {

			try { 
				Intent intent = new Intent();
	
				intent.setAction("com.bn.sdk.shop.details");
				intent.putExtra("product_details_ean", st.nextToken());
				startActivity(intent);
	    	} catch(Exception e1) {
	    		openChrome("www.barnesandnoble.com/w/bible-app-example/0000000000");
	    	}
		}

		
		if (fn.equals("bookChangeEvent")) {
			String Pram = st.nextToken();
			tbbookChangeEvent(Pram);

		}

		if (fn.equals("sendTxtToFeedback")) {
			String Pram = st.nextToken();
			tbsendTxtToFeedback(Pram);
		}
		if (fn.equals("saveLastVerseLoadedInPrefs")) {
			String Pram = st.nextToken();
			tbsaveLastVerseLoadedInPrefs(Pram);
		}

		if (fn.equals("webViewLoaded")) {
			tbwebViewLoaded();
		}
		
		if (fn.equals("webViewLoaded")) {
			tbwebViewLoaded();
		}

		
		if (fn.equals("saveReadingMode")) {
			String Pram = st.nextToken();
			tbsaveReadingMode(Pram);
		}
		
		if (fn.equals("showChapterBtns")) {
			tbshowChapterBtns();
		}
		
		if (fn.equals("hasConnection")) {
			tbhasConnection();
		}
		
		if (fn.equals("broadcastUpdates")) {
			String Pram = st.nextToken();
			tbbroadcastUpdates(Pram);
		}

		if (fn.equals("saveFontSize")) {
			String Pram = st.nextToken();
			tbsaveFontSize(Pram);
		}

		if (fn.equals("backupRestore")) {
			String Pram = st.nextToken();
			tbbackupRestore(Pram);
		}
		
			
		if (fn.equals("moveDavRandom")) {
			tbmoveDavRandom();
		}

		if (fn.equals("openFromReadingPlan")) {
			String Pram = st.nextToken();
			String Pram2 = st.nextToken();
			hideExtrasView();
			tbOpenSaveReadingPlanLookup(Pram, Pram2);
		}
		if (fn.equals("updateHistoryOfCommands")) {
			String Pram = st.nextToken();
			tbupdateHistoryOfCommands(Pram);
		}
		if (fn.equals("linesToSpeak")) {
			String Pram = st.nextToken();
			tblinesToSpeak(Pram);
		}
		if (fn.equals("closeApp")) {
			tbcloseApp();
		}
		

		// Each of the three arguments is optional: a missing token keeps its default, and the
		// friendly name defaults to " this " so the question still reads naturally.
		if (fn.equals("askAboutDeletingABookmark")) {
			String Pram1 = "";
			String Pram2 = " this ";
			String Pram3 = "";
			

			try {
				Pram1 = st.nextToken();
			} catch (Exception e1) {}
			try {
				Pram2 = st.nextToken();
			} catch (Exception e1) {}
			try {
				Pram3 = st.nextToken();
			} catch (Exception e1) {}
			
			tbaskAboutDeletingABookmark(Pram1, Pram2, Pram3);
		}

		if (fn.equals("onAddBookmark")) {
			String Pram1 = st.nextToken();
			String Pram2 = st.nextToken();
			String Pram3 = st.nextToken();
			String Pram4 = st.nextToken();
			tbonAddBookmark(Pram1, Pram2, Pram3, Pram4);
		}

		// Speaks one line sent directly by the page, tagged "directFromWebview".
		if (fn.equals("sendSpeachUtterance")) {
			String Pram1 = st.nextToken();
			speakText(Pram1, "directFromWebview");
		}
		
		if (fn.equals("lookupChapterInSQL")) {
			String Pram = st.nextToken();
			tblookupChapterInSQL(Pram);
		}
		
		if (fn.equals("onJsAlert")) {
			String Pram1 = st.nextToken();
			String Pram2 = st.nextToken();
			tbonJsAlert(Pram1, Pram2);
		}

		if (fn.equals("saveVoiceEnabled")) {
			String Pram = st.nextToken();
			tbsaveVoiceEnabled(Pram);
		}
		
		// Confirming sets showBackupRestore, closes the extras panel, asks the page to open its
		// settings, and empties the backupRestore link that led here.
		if (fn.equals("showBackupRestore")) {
			new AlertDialog.Builder(this)                  
        	.setTitle("Show Backup Options")                  
        	.setMessage("The restore feature is still in beta form and only recommended for restoring your notes on a new device or in a new install. Do you want to see the backup and restore options in Touch Bible? ")
        	.setIcon(R.drawable.question)                 
        	.setPositiveButton("Show Feature", new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int whichButton)            
        		{
        			showBackupRestore = true;
        			hideExtrasView();
        			settingsBtnPressed();
        			mExtView.loadUrl("javascript:document.getElementById('backupRestore').innerHTML = '';");
        		}
        	})
        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int whichButton)
        		{
				}
			}).show();
		}
		if (fn.equals("saveSecondaryVersion")) {
			String Pram = st.nextToken();
			tbsaveSecondaryVersion(Pram);
		}
		
		if (fn.equals("stopSpinner")) {
			tbstopSpinner();
		}
		if (fn.equals("verseStringWasMade")) {
			String Pram = st.nextToken();
			tbverseStringWasMade(Pram);
		}
		
		if (fn.equals("chapterStringWasMade")) {
			String Pram = st.nextToken();
			tbchapterStringWasMade(Pram);
		}
		
		if (fn.equals("openNoteView")) {
			String Pram = st.nextToken();
			tbopenNoteView(Pram);
		}
		
		if (fn.equals("deleteTheNoteWithID")) {
			String Pram = st.nextToken();
			tbdeleteTheNoteWithID(Pram);
		}
		
		if (fn.equals("showBookmarks")) {
			tbshowBookmarks();
		}
		
	}

	/**
	 * Turns page alert() calls into the speech protocol. TTSBEGIN starts a reading, each later
	 * message is one line to speak, and TTSEND queues the closing "last" utterance. Outside a
	 * reading, any other message appears as a native dialog. Every path confirms the JsResult, so
	 * the page's alert() returns and its script continues.
	 */
	final class MyWebChromeClient extends WebChromeClient {
	        
	    @Override  
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
	        // TTSEND is checked first, so buildTTSEvents is already false when the branch below
	        // runs. That branch then takes its else side, which skips both markers.
	        if (message.equals("TTSEND")) {

	        	 buildTTSEvents = false;
	        	 speakText(" ","last");
	        }
	        
	        if (buildTTSEvents) {
	        	// A pending stop ends the reading here: later lines from the page are confirmed
	        	// but not spoken.
	        	if (stopButtonWasPressed) {
	        		buildTTSEvents = false;
	        		// set button to play and return true
	                result.confirm();
	        		setPlayButton("play");
	        		goNormalScreenBrigtness();
	            	return true;
	        	}
	        	speakText(message, "normal");

	        } else {
	        	if (!message.equals("TTSBEGIN") && !message.equals("TTSEND")) {
	        		simpleDialog(message);
	        	}
	        }
	        
	        // TTSBEGIN is handled after the branch above, so the marker itself is never spoken. It
	        // keeps the screen on and starts the darkening timer.
	        if (message.equals("TTSBEGIN")) {
	        	setPlayButton("busy");
	        	buildTTSEvents = true;
	        	keepAppAwake();
	        	startJSTimer();
	        }
	        // report to log.
	        reportFeedback("TouchBible", message);
	        result.confirm();
	        return true;
	    }
	    
	}
	
	/**
	 * Pairs a display label with a value. toString returns the label, which is what adapters that
	 * show objects through toString() display.
	 */
	class MyData {
        String spinnerText;
        String value;

        public MyData(String spinnerText, String value) {
                this.spinnerText = spinnerText;
                this.value = value;
        }
        public String getSpinnerText(){
                return spinnerText;
        }
        public String getValue(){
                return value;
        }
        public String toString(){
            return spinnerText;
     }
	}
	
	/**
	 * Owns the notes database file events.db at schema version 1, with a single table,
	 * personalNotes. Rows have an autoincrement id, title and body, plus three integer columns for
	 * book, chapter and verse that the inserts in this class leave empty.
	 */
	public final class EventDataSqlHelp extends SQLiteOpenHelper {
		
		private static final int DATABASE_VERSION = 1;
		public static final String NOTES_TABLE = "personalNotes";
		public static final String TITLE = "title";
		public static final String BODY = "body";
		private static final String DATABASE_NAME = "events.db";
		
		public EventDataSqlHelp(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// The welcome row lists six values in column order: a null id so SQLite assigns
				// one, the title, the body and three NULL position columns.
				String STARTprefixedFULL = "INSERT INTO \"personalNotes\" VALUES(null,'Welcome to Touch Bible','Keep Notes in Touch Bible! Copy and Paste, Edit while you read and search, save you thoughts on a single verse, and more!',NULL,NULL,NULL);";
				
				String creatNotesStatment = "CREATE TABLE "+
						NOTES_TABLE + " (id INTEGER  NOT NULL  PRIMARY KEY AUTOINCREMENT DEFAULT 0,"
						+"title TEXT,"
						+"body TEXT,"
						+"book integer,"
						+"chapter integer,"
						+"verse integer);";
	
				// The table is created before the welcome insert, which needs it.
				db.execSQL(creatNotesStatment);
				db.execSQL(STARTprefixedFULL);
			} catch (Exception e) {}
		}
	
		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
						int newVersion) {
			// SQLiteOpenHelper calls this only when DATABASE_VERSION is above the stored version,
			// so with version 1 it does not run until that constant is raised.
			if (oldVersion < newVersion) {
				String sql = null;
				try {
					if (oldVersion == 1 && oldVersion == 2) {
						sql = "";
					}
					if (sql != null) { db.execSQL(sql); }
				} catch (Exception e) {}
				
			}
		}
	}

}
