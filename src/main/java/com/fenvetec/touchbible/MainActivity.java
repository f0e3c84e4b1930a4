/*
 * Hosts two WebViews loaded from bundled HTML assets and a JavaScript bridge through which page
 * scripts query a read-only SQLite database, manage bookmarks kept in shared preferences, and
 * list, open, edit and delete notes stored in a separate writable SQLite database. Bridge methods
 * are called off the UI thread, so most post their work with runOnUiThread and send results back
 * by loading "javascript:" URLs into the main WebView. onCreate lays out the views, sets up both
 * WebViews, opens the database and creates the text-to-speech engine when the saved status is
 * "use"; bridge queries depend on that database being open. startTTS drives speech, and
 * stopSpeaking, onPause and onDestroy stop it, while onPause also saves a note that is open for
 * editing.
 */
package com.fenvetec.touchbible;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvetec.touchbiblekjvonly.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import callbacks.AssetWebViewClient;
import callbacks.CloseNoteListener;
import callbacks.DefaultWebViewClient;
import callbacks.DismissClickListener;
import callbacks.EditNoteListener;
import callbacks.ExitDialogListener;
import callbacks.NewNoteRunnable;
import callbacks.SpeechInstallListener;
import callbacks.ToolbarClickListener;
import callbacks.TtsInitListener;
import androidx.webkit.WebViewAssetLoader;

public class MainActivity extends Activity {

    /**
     * Created with this activity as its context; as usual for SQLiteOpenHelper, events.db is only
     * created or opened on the first getReadableDatabase or getWritableDatabase call.
     */
    public final NotesDbHelper dbHelper = new NotesDbHelper(this);

    /**
     * Editing fields of the note panel: showNote and openNoteView fill them, and saveNote reads
     * them back into the personalNotes table.
     */
    public EditText noteEditor;
    public EditText noteTitle;

    /**
     * The value "new" marks a note with no row yet, so saveNote inserts it; any other value is a
     * row id as text and is used in the update's WHERE clause.
     */
    public String noteId = "new";

    /**
     * The extras layout holds the secondary WebView; showExtras shows it, and hideList and
     * broadcastUpdates hide it.
     */
    public RelativeLayout noteView;
    public RelativeLayout extrasLayout;

    /**
     * Scratch value: the id of the bookmark being added, or the whole bookmark string after a
     * deletion.
     */
    public String bookmarkRef = "";

    /**
     * Cached copy of the "bookmarks" preference, a single string in which each entry starts with
     * the letter "i".
     */
    public String bookmarks = "";

    /**
     * Read-only handle to bible.db, opened in onCreate and used by every raw query from the
     * bridge.
     */
    public SQLiteDatabase database;

    /**
     * Stays null unless ttsStatus was "use" when onCreate ran.
     */
    public TextToSpeech tts;

    public static final int DEFAULT_INDEX = 0;

    /**
     * "use" means speech is enabled; queryBible hides the play button for any other value.
     * onCreate overwrites this initial value from preferences, defaulting to "use".
     */
    public String ttsStatus = "install";

    /**
     * onCreate returns early when this is already true; onCreate and onResume both set it.
     */
    public Boolean activityReady = false;

    /**
     * The main view shows index.html and receives every JavaScript result; the secondary view
     * shows extrasMain.html.
     */
    public WebView mainWebView;
    public WebView secondaryWebView;

    /**
     * Kept in a field so bindButtons can restore the status text after the toolbar is re-inflated.
     */
    public String statusText = "Loading...";

    /**
     * Reassigned by each bindButtons call, because onConfigurationChanged inflates a new toolbar
     * with a new button.
     */
    public Button playButton;

    // Notes
    public boolean hasTitle;

    /**
     * When true, onPause saves the note. openNoteView sets it for a new note.
     */
    public boolean noteViewOpen;

    /**
     * Only fetched when the Copy button of the add-bookmark dialog is pressed.
     */
    public ClipboardManager clipboardManager;

    /**
     * Attaches the bridge and settings to a WebView, reads the named asset into a string, and
     * loads it under the asset loader's virtual https origin so that relative links in the page
     * resolve to files in the assets folder.
     */
    public final void setupWebView(WebView webView, String uri) {

        webView.setWebViewClient(new DefaultWebViewClient());

        // The page reaches the bridge as window.AndroidInterface; the onclick markup built in
        // queryNetNote calls it by this same name.
        webView.addJavascriptInterface(new JsBridge(), "AndroidInterface");

        // The whole user-agent string is replaced by one of two tokens, so page script can tell
        // whether a pointer device was attached when the view was set up.
        String mouseType = hasMouse() ? "has-mouse" : "has-no-mouse";

        // Compatibility mode lets the https page load some insecure subresources, and media may
        // start playing without a user tap.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(mouseType);

        // Enable JavaScript
        settings.setJavaScriptEnabled(true);
        // Set some permissions
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // Load html from assets
        AssetManager assets = getAssets();
        // The buffer is sized from available() and filled by one read. On IOException, data stays
        // empty and an empty page loads.
        String data = "";
        try {
            InputStream input = assets.open(uri);
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            // With no charset given, Android decodes the bytes as UTF-8, its default.
            data = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Maps the /assets/ path on the loader's default domain, the one named in postUrl, to the
        // APK's assets folder.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(MainActivity.this))
                .build();

        final String postUrl = "https://appassets.androidplatform.net/assets/";

        // With this base, a relative reference such as "x.css" in the page becomes postUrl +
        // "x.css", which the asset path handler can serve.
        webView.loadDataWithBaseURL(postUrl, data, "text/html", "UTF-8", "");
        // The default client set at the start is replaced here by one that is given the asset
        // loader.
        webView.setWebViewClient(new AssetWebViewClient(this, assetLoader));
    }

    /**
     * Hides the play control both in the page and natively, then explains how to get speech back.
     * Any exception, for instance when the views are not yet bound, is swallowed.
     */
    public final void showTtsUnavailable() {
        try {
            mainWebView.loadUrl("javascript:$(\"#play-pause\").css(\"display\", \"none\");");
            playButton.setVisibility(Button.GONE);
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setMessage("This device does not have a Text-to-Speech engine. Try searching your device's app store for a Text-To-Speech engine. Touch Bible has disabled the play button for now, but you can re-enable it in the Touch Bible 'Settings' section. Visit app-help.example/androidvoice for details.")
                    .setPositiveButton("Close",
                            new DismissClickListener(1));
            dialog.show();
        } catch (Exception e) {}
    }

    public final class JsBridge {

        /**
         * Removes every occurrence of "i" + ref and then appends one, so the reference ends up
         * once, at the end: stored "iAiB" with ref "A" becomes "iB" + "iA" = "iBiA".
         */
        @JavascriptInterface
        public void addBookmarksDirectly(final String bookmarkRef) {
            final JsBridge that = this;

            runOnUiThread(new Runnable() {
                public void run() {
                    final SharedPreferences settings = that.getActivity().getSharedPreferences("MyPrefsFile", 0);
                    that.getActivity().bookmarks = settings.getString("bookmarks", "i46|1|18i39|1|1").replace("i" + bookmarkRef, "") + "i" + bookmarkRef;
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putString("bookmarks", that.getActivity().bookmarks);
                    // commit writes synchronously, so loadBookmarks or the page sees the new value
                    // right away.
                    editor.commit();
                }
            });
        }

        /**
         * Asks for confirmation first; only the Delete button changes the stored string, and Keep
         * just closes the dialog.
         */
        @JavascriptInterface
        public void askAboutDeletingABookmark(String bookMarkName, final String bmIdName) {
            // Semicolons are shown as colons, so a name like "John 3;16" appears as "John 3:16".
            bookMarkName = bookMarkName.replace(";", ":");

            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Delete Bookmark")
                    .setMessage("Do you really want to delete " + bookMarkName + " from your bookmarks?")
                    .setPositiveButton("Delete Bookmark", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    final SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
                                    // Drops every "i" + id entry from the stored string, or from
                                    // the default string when none is stored yet.
                                    bookmarkRef = settings.getString("bookmarks", "i46|1|18i39|1|1").replace("i" + bmIdName, "");
                                    Log.d("", "askAboutDeletingABookmark ===> bmIdName " + bmIdName + " " + bookmarkRef);
                                    final SharedPreferences.Editor editor = settings.edit();

                                    // Collapses runs of the letter i into one, so "iAiiB" becomes
                                    // "iAiB".
                                    bookmarkRef = bookmarkRef.replaceAll("i+", "i");
                                    editor.putString("bookmarks", bookmarkRef.replace("i" + bmIdName, ""));
                                    editor.putString("bookmarks", bookmarkRef.replace("i" + bmIdName, ""));
                                    editor.commit();
                                    // Asks the page to redraw its bookmark list from the updated
                                    // preference.
                                    MainActivity.this.mainWebView.loadUrl("javascript:dockBookmarksClicked();");
                                }
                            });
                        }
                    })
                    .setNegativeButton("Keep Bookmark", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();
        }

        /**
         * An empty reference does nothing. Otherwise the extras panel and keyboard are hidden, and
         * the page stores the reference and loads the chapter 200 ms later.
         */
        @JavascriptInterface
        public void broadcastUpdates(final String reference) {
            final JsBridge that = this;

            if(reference.equals("")) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    that.getActivity().extrasLayout.setVisibility(View.GONE);
                    hideKeyboard(that.getActivity());
                    mainWebView.loadUrl("javascript:setLastLoadedRefDefaultversion('"+reference+"');initialyLoadedReference();"+
                            "setTimeout(loadChapter,200);");
                }
            });
        }

        /**
         * Deletes only after confirmation, binding the id as an SQL parameter, and then rebuilds
         * the page's note list.
         */
        @JavascriptInterface
        public void deleteTheNoteWithID(final String id){
            final JsBridge that = this;

            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Delete Note?")
                    .setMessage("Are you sure you want to delete this note?")
                    .setPositiveButton("Delete Note", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SQLiteDatabase db = that.getActivity().dbHelper.getWritableDatabase();
                            final String SQL = "DELETE FROM personalNotes WHERE id=?";
                            db.execSQL(SQL, new Object[]{id});
                            that.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    loadNotesList();
                                }
                            });
                        }
                    })
                    .setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();
        }

        /**
         * Only logs the data it receives.
         */
        @JavascriptInterface
        public void getNotesListFromDB(final String data) {
            Log.d("getNotesListFromDB", "getNotesListFromDB " + data);
        }

        @JavascriptInterface
        public void hideList() {
            final JsBridge that = this;

            runOnUiThread(new Runnable() {
                public void run() {
                    that.getActivity().extrasLayout.setVisibility(View.GONE);
                    hideKeyboard(that.getActivity());
                }
            });
        }

        /**
         * Stores "use" as the speech status, then runs the installed check and shows the play
         * control in the page and natively.
         */
        @JavascriptInterface
        public void installTTS() {
            final JsBridge that = this;

            runOnUiThread(new Runnable() {
                public void run() {
                    final SharedPreferences settings = that.getActivity().getSharedPreferences("MyPrefsFile", 0);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putString("ttsStatus", "use");
                    editor.commit();
                    that.getActivity().checkTtsInstalled();
                    mainWebView.loadUrl("javascript:$(\"#play-pause\").css(\"display\", \"inline-block\");");
                    playButton.setVisibility(Button.VISIBLE);
                }
            });
        }

        /**
         * Runs the page's SQL against bible.db on the UI thread. Column 0 is the title and column
         * 1 the body; the body goes to the page in pieces through repeated appendArticleBody
         * calls.
         */
        @JavascriptInterface
        public void lookupRandomArticle(final String query, final String callback) {

            final JsBridge that = this;

            Log.d("tb", "lookupRandomArticle = " + query);

            runOnUiThread(new Runnable() {
                public void run() {

                    String articleBody = "";
                    String articleTitle = "";

                    // The query text comes from the page and runs as given, with no bound
                    // arguments.
                    Cursor cur = that.getActivity().database.rawQuery(query, null);

                    Log.d("tb", "set cursor for query = " + query);

                    // A 2500-character body is sent as pieces of 1000, 1000 and 500; a
                    // 2000-character body gives two pieces, because the check below skips the
                    // empty remainder.
                    int chunkSize = 1000;

                    if (cur.moveToFirst()) {
                        do {
                            List<String> stringList = new ArrayList<>();

                            articleBody = cur.getString(1);

                            while (articleBody.length() > chunkSize) {
                                stringList.add(articleBody.substring(0, chunkSize));
                                articleBody = articleBody.substring(chunkSize);
                            }

                            if (articleBody.length() > 0) stringList.add(articleBody);

                            articleTitle = cur.getString(0);

                            // Apostrophes become &apos; so they cannot end the single-quoted
                            // JavaScript string literal.
                            String jsCommand = "setArtcleTitle('" + articleTitle.replace("'", "&apos;") + "');";
                            that.getActivity().mainWebView.loadUrl("javascript:" + jsCommand);

                            String[] arrayStr = stringList.toArray(new String[0]);

                            for (String str : arrayStr) {
                                jsCommand = "appendArticleBody('" + str.replace("'", "&apos;") + "');";
                                that.getActivity().mainWebView.loadUrl("javascript:" + jsCommand);
                            }


                        } while (cur.moveToNext());
                    }
                    cur.close();

                    // Runs once after all rows and names the page-side callback passed in.
                    that.getActivity().mainWebView.loadUrl("javascript:randomArticleCallback('" + callback + "');");

                }
            });

        }

        /**
         * Shows the reference with three choices: Add stores the id the same way
         * addBookmarksDirectly does and refreshes the list, Copy puts the reference text on the
         * clipboard, and Close only dismisses.
         */
        @JavascriptInterface
        public void onAddBookmark(final String bookmarkType, final String bookmarkName, final String bookmarkId, final String reference) {

            final JsBridge that = this;

            Log.d("touchbible", "onAddBookmark " + bookmarkType + " " + bookmarkName + " " + bookmarkId + " " + reference);

            // Semicolons are shown as colons in the dialog title.
            String bName = bookmarkName.replace(";", ":");

            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(bName)
                    .setMessage(reference)
                    .setPositiveButton("Add Bookmark", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    bookmarkRef = bookmarkId;
                                    final SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
                                    // Any earlier copy of this id is removed before it is
                                    // appended, so re-adding a bookmark moves it to the end.
                                    bookmarks = settings.getString("bookmarks", "i46|1|18i39|1|1").replace("i" + bookmarkRef, "") + "i" + bookmarkRef;
                                    final SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("bookmarks", bookmarks);
                                    editor.commit();
                                    // Rebuilds the page's bookmark list from the value just
                                    // committed.
                                    loadBookmarks();
                                }
                            });
                        }
                    })
                    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The clip's label is fixed; its text is the reference string from the
                            // page.
                            that.getActivity().clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("Touch Bible", reference);
                            that.getActivity().clipboardManager.setPrimaryClip(clipData);
                        }
                    })
                    .show();

        }

        /**
         * Opens another instance of this activity in a new task beside the current one, or
         * explains that this is not supported.
         */
        @JavascriptInterface
        public void openNewWindow() {
            Runnable requiresLollipop = new Runnable() {
                @Override
                public void run() {
                    // API level 23 (M) or lower gets the message; FLAG_ACTIVITY_LAUNCH_ADJACENT
                    // only takes effect from API level 24, in split-screen mode.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        showAlert("Your version of Android does not support multiple windows.");
                    } else {
                        // NEW_TASK together with MULTIPLE_TASK starts a separate task each time
                        // instead of bringing the existing one forward.
                        Intent intent = new Intent(MainActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                        startActivity(intent);
                    }
                }
            };

            runOnUiThread(requiresLollipop);
        }

        /**
         * With "new", the page switches to scripture content and the editor starts blank; any
         * other value is a row id whose body and title are loaded and shown by showNote. Any
         * exception quietly ends the call.
         */
        @JavascriptInterface
        public void openNoteView(final String note) {

            final JsBridge that = this;

            runOnUiThread(new Runnable() {
                public void run() {

                    try {

                        // Setting noteId to "new" here is what makes a later saveNote insert a row
                        // instead of updating one.
                        noteId = note;
                        boolean isNew = note.equals("new");

                        MainActivity activity = that.getActivity();
                        if (isNew) {
                            activity.noteViewOpen = true;
                            activity.mainWebView.loadUrl("javascript:showDiv('scriptureContent');");
                            activity.noteTitle.setText("New Note");
                            activity.noteEditor.setText("");
                            activity.runOnUiThread(new NewNoteRunnable(activity));
                        } else {
                            activity.noteId = note;
                            Cursor cursor = activity.dbHelper.getReadableDatabase()
                                    .query("personalNotes", new String[]{"body", "title"}, "id = ?", new String[]{note},
                                            null, null, null);
                            // A managed cursor is tied to the activity's lifecycle, so it is not
                            // closed here.
                            activity.startManagingCursor(cursor);
                            activity.showNote(cursor);
                        }

                    } catch (Exception e) {return;}

                }
            });

        }

        /**
         * Opens the accessibility settings screen when an activity can handle it; otherwise it
         * tells the user where to look.
         */
        @JavascriptInterface
        public void openSpeechSettings(){
            Intent i = new Intent();
            i.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            } else {
                showAlert("Open the Settings App and search for Text-to-Speech");
            }
        }

        /**
         * Hands the URL to whatever app handles ACTION_VIEW for it.
         */
        @JavascriptInterface
        public void openURL(final String url) {
            final JsBridge that = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    that.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }

        /**
         * Stops speech through stopSpeaking, which also resets the play icon and lets the screen
         * sleep again.
         */
        @JavascriptInterface
        public void pauseTTS() {
            Log.d("tts","stop");
            runOnUiThread(new Runnable() {
                public void run() {
                    stopSpeaking();
                }
            });
        }

        /**
         * Dispatches on a text prefix: "alert:Saved" shows a native dialog reading "Saved", and
         * "action:" runs the rest of the message as JavaScript in the main page.
         */
        @JavascriptInterface
        public void postMessage(String message) {

            Log.d("hc", message);

            // replaceFirst takes a regex, but none of these prefixes contain special characters,
            // so each one is matched literally.
            if (message.startsWith("alert:")) {
                showAlert(message.replaceFirst("alert:", ""));
            }
            if (message.startsWith("action:")) {
                final String actionTxt = message.replaceFirst("action:", "");
                Log.d("hc", "ACTION: " + actionTxt);
                runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity.this.mainWebView.loadUrl("javascript:"+actionTxt);
                    }
                });
            }
            // Messages starting with "loadFile:" are only logged.
            if (message.startsWith("loadFile:")) {
                Log.d("hc", "LOADFILE----> ");
                Log.d("hc", "loadFile: " + message.replaceFirst("loadFile:", ""));
            }
            if (message.startsWith("setBackBtn:"))
            {

            }
        }

        /**
         * Loads chapter rows: speech stops, the page's result array is cleared, each row is
         * pushed, finishLoadingChapter runs, and then the new-window and play controls are
         * adjusted.
         */
        @JavascriptInterface
        public void queryBible(final String query) {
            final JsBridge that = this;

            Log.d("tb", "queryBible = " + query);

            runOnUiThread(new Runnable() {
                public void run() {

                    that.getActivity().stopSpeaking();

                    // The array is emptied before the first push so rows from an earlier chapter
                    // are not mixed in.
                    mainWebView.loadUrl("javascript:queryResultsArray = [];");

                    Cursor cur = that.getActivity().database.rawQuery(query, null);

                    Log.d("tb", "set cursor for query = " + query);

                    if (cur.moveToFirst()) {
                        do {
                            // Columns 0, 1, 2 and 4 are inserted as bare JavaScript values, so
                            // they must already be numbers; columns 3 and 5 are quoted, with
                            // apostrophes encoded as &#39;.
                            String jsCommand = "javascript:queryResultsArray.push(["
                                    + cur.getString(0) + " , " + cur.getString(1) + " , " + cur.getString(2) + " , '" + cur.getString(3).replace("'", "&#39;") + "' , " + cur.getString(4) + " , '" + cur.getString(5).replace("'", "&#39;") + "']);";
                            that.getActivity().mainWebView.loadUrl(jsCommand);

                        } while (cur.moveToNext());
                    }
                    cur.close();

                    // Enable callback to run once the loop is over
                    that.getActivity().mainWebView.loadUrl("javascript:finishLoadingChapter();");

                    // Remove Open a New Window Button if OS version doesn't support it
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        // The same API-level cut-off as openNewWindow, so the button only shows
                        // where it can work.
                        that.getActivity().mainWebView.loadUrl("javascript:$('#new-window').css('display' , 'none');");
                    }

                    // Remove notice if TTS is properly installed
                    if (that.getActivity().ttsStatus.equals("use")) {
                        // Only the "use" status clears the install notice; any other status hides
                        // the play button both in the page and natively.
                        that.getActivity().mainWebView.loadUrl("javascript:showInstallTTS=false;");
                        // Otherwise hide the play button
                    } else {
                        that.getActivity().mainWebView.loadUrl("javascript:$(\"#play-pause\").css(\"display\", \"none\");");
                        that.getActivity().mainWebView.loadUrl("javascript:showInstallTTS=true;");
                        that.getActivity().playButton.setVisibility(Button.GONE);
                    }

                }
            });
        }

        /**
         * Runs the query and shows each row's column 0 in the generic popover, after turning map
         * labels into tappable links that call showMap with the matching image.
         */
        @JavascriptInterface
        public void queryNetNote(final String query) {
            final JsBridge that = this;

            Log.d("tb", "queryNetNote = " + query);

            runOnUiThread(new Runnable() {
                public void run() {

                    String jsCommand = "";

                    Cursor cur = that.getActivity().database.rawQuery(query, null);

                    Log.d("tb", "set cursor for query = " + query);

                    if (cur.moveToFirst()) {

                        do {
                            // Keeping the dash in "Map1-" means it does not match inside "Map10-",
                            // where "0" follows the "1"; the inserted markup has no uppercase
                            // labels, so later replacements leave it untouched.
                            String text = cur.getString(0);

                            text = text.replace("Map1-", "<u onclick=\"AndroidInterface.showMap('map1.jpg')\">Map1</u>-");
                            text = text.replace("Map2-", "<u onclick=\"AndroidInterface.showMap('map2.jpg')\">Map2</u>-");
                            text = text.replace("Map3-", "<u onclick=\"AndroidInterface.showMap('map3.jpg')\">Map3</u>-");
                            text = text.replace("Map4-", "<u onclick=\"AndroidInterface.showMap('map4.jpg')\">Map4</u>-");
                            text = text.replace("Map5-", "<u onclick=\"AndroidInterface.showMap('map5.jpg')\">Map5</u>-");
                            text = text.replace("Map6-", "<u onclick=\"AndroidInterface.showMap('map6.jpg')\">Map6</u>-");
                            text = text.replace("Map7-", "<u onclick=\"AndroidInterface.showMap('map7.jpg')\">Map7</u>-");
                            text = text.replace("Map8-", "<u onclick=\"AndroidInterface.showMap('map8.jpg')\">Map8</u>-");
                            text = text.replace("Map9-", "<u onclick=\"AndroidInterface.showMap('map9.jpg')\">Map9</u>-");
                            text = text.replace("Map10-", "<u onclick=\"AndroidInterface.showMap('map10.jpg')\">Map10</u>-");
                            text = text.replace("Map11-", "<u onclick=\"AndroidInterface.showMap('map11.jpg')\">Map11</u>-");
                            text = text.replace("Map12-", "<u onclick=\"AndroidInterface.showMap('map12.jpg')\">Map12</u>-");

                            // These labels have no dash, so each one is replaced wherever it
                            // appears, including inside longer words.
                            text = text.replace("OT1", "<u onclick=\"AndroidInterface.showMap('ot1.jpg')\">OT1</u>");
                            text = text.replace("OT2", "<u onclick=\"AndroidInterface.showMap('ot2.jpg')\">OT2</u>");
                            text = text.replace("OT3", "<u onclick=\"AndroidInterface.showMap('ot3.jpg')\">OT3</u>");
                            text = text.replace("OT4", "<u onclick=\"AndroidInterface.showMap('ot4.jpg')\">OT4</u>");
                            text = text.replace("OT5", "<u onclick=\"AndroidInterface.showMap('ot5.jpg')\">OT5</u>");
                            text = text.replace("OT6", "<u onclick=\"AndroidInterface.showMap('ot6.jpg')\">OT6</u>");

                            text = text.replace("NT1", "<u onclick=\"AndroidInterface.showMap('nt1.jpg')\">NT1</u>");
                            text = text.replace("NT2", "<u onclick=\"AndroidInterface.showMap('nt2.jpg')\">NT2</u>");

                            text = text.replace("JP1", "<u onclick=\"AndroidInterface.showMap('jp1.jpg')\">JP1</u>");
                            text = text.replace("JP2", "<u onclick=\"AndroidInterface.showMap('jp2.jpg')\">JP2</u>");
                            text = text.replace("JP3", "<u onclick=\"AndroidInterface.showMap('jp3.jpg')\">JP3</u>");
                            text = text.replace("JP4", "<u onclick=\"AndroidInterface.showMap('jp4.jpg')\">JP4</u>");
                            text = text.replace("JP5", "<u onclick=\"AndroidInterface.showMap('jp5.jpg')\">JP5</u>");

                            // Apostrophes become &#39; before the text is placed in a
                            // single-quoted JavaScript literal.
                            jsCommand = "javascript:showPopover( 'generic-popover' , '" + text.replace("'", "&#39;") + "' );";
                            that.getActivity().mainWebView.loadUrl(jsCommand);

                        } while (cur.moveToNext());
                    }
                    cur.close();

                }
            });
        }

        /**
         * Builds one HTML card per row from columns 0 to 8, placing the headword, language data,
         * and the two definitions from columns 7 and 8, and shows it in the generic popover with
         * true as the third argument.
         */
        @JavascriptInterface
        public void queryStrong(final String query) {
            final JsBridge that = this;

            Log.d("tb", "queryStrong = " + query);

            runOnUiThread(new Runnable() {
                public void run() {

                    String jsCommand = "";

                    Cursor cur = that.getActivity().database.rawQuery(query, null);

                    Log.d("tb", "set cursor for query = " + query);

                    if (cur.moveToFirst()) {
                        do {
                            // Column 0 is the bold header, column 4 the line below it, columns 1
                            // and 3 the bold word pair, column 6 the left cell, and columns 5 and
                            // 2 the right cell.
                            String originalWordText = "<table style=\"margin-top:5px;\" width=\"100%\">";
                            originalWordText = originalWordText + "<tr><td colspan=\"2\" class=\"strongsTD\" style=\"text-align:center;\" class=\"num\"><b>" + cur.getString(0) + "</b></td></tr>";
                            originalWordText = originalWordText + "<tr><td colspan=\"2\" class=\"strongsTD\" style=\"text-align:center;\" class=\"tdnt\">" + cur.getString(4) + "</td></tr>";
                            originalWordText = originalWordText + "<tr><td class=\"strongsTD orgLangWord\"><b>" + cur.getString(1) + "</b></td><td class=\"strongsTD translit\"><b>" + cur.getString(3) + "</b></td></tr>";
                            originalWordText = originalWordText + "<tr><td class=\"strongsTD partOfSpeech\">" + cur.getString(6) + "</td><td class=\"strongsTD phonic\">" + cur.getString(5) + "<hr><span class=\"lang\">" + cur.getString(2) + "</span></td></tr>";
                            originalWordText = originalWordText + "</table>";

                            originalWordText = originalWordText + "<hr>";

                            originalWordText = originalWordText + "<p class=\"strongDef\">" + cur.getString(7) + "</p>";
                            originalWordText = originalWordText + "<hr>";
                            originalWordText = originalWordText + "<p class=\"ipdDef\">" + cur.getString(8) + "</p>";


                            String result = originalWordText;
                            // Each <id>X</id> marker becomes a button whose value is X and whose
                            // click calls strongs(X); for example "<id>H123</id>" becomes a button
                            // labelled H123.
                            result = result.replace("<id>", "<input type=\"button\" value=\"");
                            result = result.replace("</id>", "\" onclick=\"strongs(this.value)\" class=\"strongRef\" />");
                            // The apostrophe encoding is done last so it also covers the button
                            // markup added just above.
                            jsCommand = "javascript:showPopover( 'generic-popover' , '" + result.replace("'", "&#39;") + "' , true);";
                            that.getActivity().mainWebView.loadUrl(jsCommand);
                        } while (cur.moveToNext());
                    }
                    cur.close();

                }
            });
        }

        /**
         * Replaces the page's search results with this query's rows and then shows the search
         * container; queryDisplay only decides the navigating flag passed to displaySearchResults.
         */
        @JavascriptInterface
        public void searchQuery(final String query , final String queryDisplay) {

            final JsBridge that = this;
            Log.d("tb", "searchQuery = " + query);

            runOnUiThread(new Runnable() {
                public void run() {

                    String jsCommand = "";
                    Cursor cur = that.getActivity().database.rawQuery(query, null);

                    Log.d("tb", "set cursor for query = " + query);

                    // Resets the page-side result array before rows are added.
                    mainWebView.loadUrl("javascript:searchResultsArraySet();");

                    if (cur.moveToFirst()) {
                        do {
                            // Columns 0 to 2 are bare JavaScript values, column 3 is quoted with
                            // apostrophes encoded, and column 4 is quoted as it is.
                            jsCommand = "javascript:searchResultsArrayAdd([ "
                                    + cur.getString(0) + " , " + cur.getString(1) + " , " + cur.getString(2) + " , '" + cur.getString(3).replace("'", "&#39;") + "' , '" + cur.getString(4) + "'])";
                            that.getActivity().mainWebView.loadUrl(jsCommand);

                        } while (cur.moveToNext());
                    }
                    cur.close();

                    // An empty queryDisplay gives "true"; any other value gives "false".
                    String navigating = "true";

                    if (queryDisplay.equals("")){
                        navigating = "true";
                    }
                    else
                    {
                        navigating = "false";
                    }


                    // Makes the container visible, opaque and on top, then renders the collected
                    // results.
                    jsCommand = "javascript:$(\"#search-container\").css(\"display\", \"block\");$(\"#search-container\").css(\"opacity\", 1.0);$(\"#search-container\").css(\"z-index\", 10);displaySearchResults(searchResultsArrayGet() , "+navigating+");";
                    that.getActivity().mainWebView.loadUrl(jsCommand);
                }
            });

        }

        @JavascriptInterface
        public void setMultiVersion(final String reference) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }

        /**
         * Stores the text before showing it, so bindButtons shows it again after the toolbar is
         * re-inflated.
         */
        @JavascriptInterface
        public void setStatusText(final String str) {
            final JsBridge that = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    // Looks up the status view each time, since a configuration change may have
                    // replaced it.
                    that.getActivity().statusText=str;
                    TextView statusTxt = (TextView) findViewById(R.id.status);
                    statusTxt.setText(that.getActivity().statusText);
                }
            });
        }

        /**
         * "bookmarks" shows the bookmark list; any other value, including an empty one, shows the
         * notes list.
         */
        @JavascriptInterface
        public void showList(final String listType) {

            Log.d("hc", listType);

            if (listType.equals("bookmarks")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadBookmarks();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadNotesList();
                    }
                });
            }

        }

        /**
         * Makes the secondary WebView's container visible; the page hides it again through
         * hideList.
         */
        @JavascriptInterface
        public void showExtras() {
            runOnUiThread(new Runnable() {
                public void run() {
                    extrasLayout.setVisibility(RelativeLayout.VISIBLE);
                }
            });
        }

        /**
         * Shows a bundled map image in a zoomable WebView inside a dialog. The image is injected
         * only after zoomable.html finishes loading, because the content element does not exist
         * before that.
         */
        @JavascriptInterface
        public void showMap(final String mapImage) {
            final JsBridge that = this;
            runOnUiThread(new Runnable() {
                public void run() {

                    // A new WebView is made for each call and lives only as the dialog's content.
                    final WebView mapWebView = new WebView(that.getActivity());

                    final WebSettings webSettings = mapWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDisplayZoomControls(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setSupportZoom(true);

                    mapWebView.loadUrl("file:///android_asset/zoomable.html");
                    // Alerts from this view are logged and confirmed at once instead of shown.
                    mapWebView.setWebChromeClient(new JsAlertChromeClient());
                    mapWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Inject JS
                            mapWebView.loadUrl("javascript:document.getElementById('content').innerHTML='<img src=\"" + mapImage + "\" style=\"width:200vw\">'");
                            super.onPageFinished(mapWebView, url);

                        }
                    });

                    // The injected image is 200vw wide, twice the view's width, so the user pans
                    // and zooms with the built-in controls.
                    AlertDialog.Builder builder = new AlertDialog.Builder(that.getActivity());
                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mapWebView.invalidate();
                        }
                    });
                    builder.setView(mapWebView);
                    builder.show();

                }
            });
        }

        /**
         * Rebuilds the notes list in the page; loadNotesList runs on the UI thread.
         */
        @JavascriptInterface
        public void showNotesList() {
            runOnUiThread(new Runnable() {
                public void run() {
                    loadNotesList();
                }
            });
        }

        /**
         * Keeps the screen on, chooses the language, clears any queued speech, and then queues
         * each text in order before switching the button to its stop image.
         */
        @JavascriptInterface
        public void startTTS(final String[] texts) {

            runOnUiThread(new Runnable() {
                public void run() {

                    goDarkScreenBrightness();

                    // Above API level 21 the engine's current voice and its locale are applied
                    // again; failures there are ignored.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            Voice voice = tts.getVoice();
                            tts.setVoice(voice);
                            tts.setLanguage(voice.getLocale());
                        } catch (Exception e) {}

                    } else {

                        // Older versions use UK English when the engine reports it as
                        // country-available, and US English otherwise.
                        if (tts.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                            tts.setLanguage(Locale.UK);
                        } else {
                            tts.setLanguage(Locale.US);
                        }

                    }

                    // Speaking an empty string with QUEUE_FLUSH drops anything still queued, so
                    // the QUEUE_ADD calls that follow play only the new texts, one after another.
                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null, null);
                    for (String s : texts) {
                        Log.d("ConvertTextToSpeech : startTTS", s);
                        tts.speak(s, TextToSpeech.QUEUE_ADD, null, null);
                    }

                    playButton.setBackgroundResource(R.drawable.stop);
                }
            });
        }

        /**
         * Clears the page's wiki results, adds one two-column entry per row, then runs the page
         * callback named by the caller.
         */
        @JavascriptInterface
        public void wikiSearch(final String query, final String callback) {

            final JsBridge that = this;

            Log.d("tb", "wikiSearch = " + query);

            runOnUiThread(new Runnable() {
                public void run() {

                    that.getActivity().mainWebView.loadUrl("javascript:setWikiResult();");

                    Cursor cur = that.getActivity().database.rawQuery(query, null);

                    Log.d("tb", "set cursor for query = " + query);

                    if (cur.moveToFirst()) {
                        do {
                            // Column 0 has apostrophes encoded as &#39; and column 1 as &apos;, so
                            // both stay inside their single-quoted literals.
                            String jsCommand = "javascript:addWikiResult(['" + cur.getString(0).replace("'", "&#39;") + "','" + cur.getString(1).replace("'", "&apos;") + "']);";
                            that.getActivity().mainWebView.loadUrl(jsCommand);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                    // The same page callback that lookupRandomArticle uses, with the caller's
                    // callback name.
                    String jsCommand = "javascript:randomArticleCallback('" + callback + "');";

                    that.getActivity().mainWebView.loadUrl(jsCommand);


                }
            });
        }

        /**
         * Gives the anonymous runnables and listeners inside the bridge a typed route back to the
         * activity.
         */
        final MainActivity getActivity() {
            return MainActivity.this;
        }

    }

    /**
     * Logs each alert() message and confirms it at once. Returning true tells the WebView the
     * alert was handled, so no dialog appears and page script goes on.
     */
    public static final class JsAlertChromeClient extends WebChromeClient {
        @Override
        public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d("hc", message);
            result.confirm();
            return true;
        }
    }

    /**
     * Builds the UI, sets up both WebViews, binds the toolbar, and opens bible.db, copying it out
     * of the assets first when needed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activityReady starts false on each new instance, so this only returns when onCreate runs
        // a second time on the same instance.
        if (activityReady) return;
        else activityReady = true;

        // A failure here is taken to mean the layout's WebView could not be created. The fallback
        // returns before any view field or the database is set.
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            // Something has gone wrong with the User's webview
            setContentView(R.layout.empty_activity);

            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Missing Component")
                    .setMessage("Your device is missing \"Chromium Webview,\" which means it is either not installed or disabled in your device's settings. If you disabled Chromium webview, Touch Bible will not run until it is enabled. If you need to install it, you can try the button below, or you can search the internet for sideloading Chromium webview on your android (installing a browser might help). Would you like to install Chromium webview with Google Play? Note, if the button doesn't work, contact your device manufacturer for help installing the Chromium webview component for Android.")
                    .setPositiveButton("Try Installing Webview", new ExitDialogListener(this, 0))
                    .setNegativeButton("Exit", new ExitDialogListener(this, 1))
                    .show();

            return;
        }

        // The preferences file name and mode 0 (private) match every other read and write in this
        // class.
        final SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

        // Set global for TTS
        ttsStatus = settings.getString("ttsStatus", "use");

        // The engine is created only for the "use" status; otherwise tts stays null.
        if (ttsStatus.equals("use")) {
            tts = new TextToSpeech(this, new TtsInitListener(this));
        }

        // The views are found only after setContentView succeeded, which the fallback path above
        // never reaches.
        mainWebView = (WebView) findViewById(R.id.activity_main_webview);
        secondaryWebView = (WebView) findViewById(R.id.activity_secondary_webview);

        // The main page starts at 0.1 alpha, almost transparent.
        mainWebView.setAlpha(0.1f);

        noteView = (RelativeLayout) findViewById(R.id.NoteView);
        extrasLayout = (RelativeLayout) findViewById(R.id.secondaryWebViewContaier);

        noteEditor = (EditText) findViewById(R.id.NoteEditor);
        noteTitle = (EditText) findViewById(R.id.NoteTitle);

        // Renders the main WebView into a hardware layer.
        mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Initialize webviews
        setupWebView(mainWebView, "index.html");
        // Both views share the same bridge class and settings; each gets its own bridge instance.
        setupWebView(secondaryWebView, "extrasMain.html");

        // Bind buttons / onclick listeners
        bindButtons();

        // Set database path
        String databasePath = getFilesDir().getPath() + File.separator + "bible.db";

        Log.d("tb", "destinationPath=" + databasePath);

        // SQLiteDatabase needs a real file path and cannot open an asset, so the bundled database
        // is copied into internal storage once, 1 KB at a time. Later launches open the existing
        // copy.
        File f = new File(databasePath);
        if (!f.exists()) {
            try {
                Log.d("tb", "cant find " + databasePath);
                InputStream is = getAssets().open("bible.db");
                Log.d("tb", "get input stream for bible.db");
                OutputStream os = new FileOutputStream(databasePath);
                Log.d("tb", "set outputstream for " + databasePath);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }

                os.flush();
                os.close();
                is.close();

                // Opened read-only; the bridge only reads from it. A failed copy is rethrown
                // unchecked and stops onCreate.
                database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            } catch (IOException e) {
                throw new RuntimeException(e);

            }
        } else {

            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        }

    }

    /**
     * Writes the editor's title and body to personalNotes, inserting or updating according to
     * noteId, and then refreshes the page's notes list.
     */
    public final void saveNote() {
        String messageStr = noteEditor.getText().toString();
        // The title has its line breaks and tabs stripped but keeps its quotes (replaceHtml
        // false); the body is stored as typed.
        String titleStr = escapeForJs(noteTitle.getText().toString(), false);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("body", messageStr);
        values.put("title", titleStr);

        // insert returns the new row id, or -1 on failure; after inserting row 7, noteId becomes
        // "7", so later saves update that row instead of adding copies.
        if (noteId.equals("new")) {
            long newRowId = db.insert(
                    "personalNotes",
                    null,
                    values);
            noteId = newRowId + "";
        } else {
            String selection = "id = ?";

            db.update("personalNotes",
                    values,
                    selection,
                    new String[]{noteId}
            );
        }

        // The page list is rebuilt so a new or renamed note shows at once.
        loadNotesList();
    }

    /**
     * Reads body (column 0) and title (column 1) from the cursor and shows them in a dialog, then
     * copies them into the editor fields so an edit starts from the stored text.
     */
    public final void showNote(Cursor cursor) {
        String dialogMessage = "", dialogTitle = "";
        // id is the primary key, so at most one row comes back; with none, title and message both
        // stay empty.
        while (cursor.moveToNext()) {
            // Marker values are set before each read, so a failed getString leaves a known string
            // in place.
            dialogTitle = "e1010101pf";
            try {
                dialogTitle = cursor.getString(1);
            }
            catch(Exception e){}
            dialogMessage = "e1010102pf";
            try {
                dialogMessage = cursor.getString(0);
            }
            catch(Exception e){}
        }

        // Only the title marker is checked: it becomes a readable error title and removes the Edit
        // button.
        hasTitle = true;
        String shownTitle = dialogTitle;
        if (dialogTitle.equals("e1010101pf")){
            shownTitle = "Error Getting Title";
            hasTitle = false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(shownTitle);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton("Close", new CloseNoteListener(this));

        if (hasTitle) {
            builder.setNeutralButton("Edit", new EditNoteListener(this));
        }
        builder.show();

        // The editor fields are filled even while the dialog is open, for EditNoteListener and a
        // later saveNote.
        noteTitle.setText(dialogTitle);
        noteEditor.setText(dialogMessage);
    }

    /**
     * Reads the stored bookmark string, or the built-in default when none exists, and hands it to
     * the page's makeBookmarksList.
     */
    public final void loadBookmarks() {
        final SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

        bookmarks = settings.getString("bookmarks", "i46|1|18i39|1|1");

        // Runs of "i" are collapsed first, so "iAiiB" reaches the page as "iAiB".
        mainWebView.loadUrl("javascript:makeBookmarksList('" + bookmarks.replaceAll("i+", "i") + "');");
    }

    /**
     * Builds one JavaScript command that fills noteTitleArray, keyed by row id, and then calls
     * makeNotesList; with no notes, the array is simply left empty.
     */
    public final void loadNotesList() {

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        final Cursor cursor = db.query("personalNotes", new String[]{"id", "title"}, null, null, null, null, null);
        String title = "";
        StringBuilder jsString = new StringBuilder("javascript:");

        StringBuilder notesArrayString = new StringBuilder("noteTitleArray = new Array();");

        // Ids are used as array indexes, so rows 1 and 5 give a sparse array with entries only at
        // 1 and 5.
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            // Angle brackets become entities before escapeForJs with replaceHtml true, so It's <b>
            // reaches the page as It&rsquo;s &lt;b&gt;.
            title = cursor.getString(1).replace("<", "&lt;").replace(">", "&gt;");
            notesArrayString.append("noteTitleArray[").append(id).append("]='").append(escapeForJs(title, true)).append("';");

        }
        cursor.close();

        Log.d("jsString", notesArrayString.toString());
        // The extra semicolon after the last assignment forms an empty statement, which is
        // harmless.
        jsString.append(notesArrayString.toString()).append(";makeNotesList();");
        String jsCommand = jsString.toString();
        Log.d("jsCommand", jsCommand);

        mainWebView.loadUrl(jsCommand);
    }

    /**
     * Finds the toolbar and note buttons in the current view tree and gives each a
     * ToolbarClickListener with its own action code; the twelve codes 0 to 11 are each used once.
     * Called from onCreate and again after each toolbar re-inflation.
     */
    public final void bindButtons() {

        TextView statusTxt = (TextView) findViewById(R.id.status);
        statusTxt.setText(statusText);

        // Forward button
        Button nextCh = (Button) findViewById(R.id.nextCh);
        nextCh.setOnClickListener(new ToolbarClickListener(this, 0));

        // Back button
        Button prevCh = (Button) findViewById(R.id.prevCh);
        prevCh.setOnClickListener(new ToolbarClickListener(this, 3));

        // Lookup button
        Button lookupTop = (Button) findViewById(R.id.lookuptop);
        lookupTop.setOnClickListener(new ToolbarClickListener(this, 4));

        Button searchTop = (Button) findViewById(R.id.searchtop);
        searchTop.setOnClickListener(new ToolbarClickListener(this, 5));

        // Extras button
        Button extrasTop = (Button) findViewById(R.id.extrastop);
        extrasTop.setOnClickListener(new ToolbarClickListener(this, 6));

        Button settingsTop = (Button) findViewById(R.id.settingstop);
        settingsTop.setOnClickListener(new ToolbarClickListener(this, 7));

        // Notes button
        Button notesDock = (Button) findViewById(R.id.notesDock);
        notesDock.setOnClickListener(new ToolbarClickListener(this, 8));

        // Text-To-Speech button
        // ref to defined button in 'global' variable space
        playButton = (Button) findViewById(R.id.playtop);
        // playButton is refreshed here, so methods that later change its image or visibility act
        // on the button that is currently shown.
        playButton.setOnClickListener(new ToolbarClickListener(this, 9));

        // Bookmarks button
        Button bookmarkDock = (Button) findViewById(R.id.bookmarkDock);
        bookmarkDock.setOnClickListener(new ToolbarClickListener(this, 10));

        // 'Save Note' button
        Button saveNoteDock = (Button) findViewById(R.id.SaveNote);
        saveNoteDock.setOnClickListener(new ToolbarClickListener(this, 11));

        // Save & Close button
        Button saveCloseNoteDock = (Button) findViewById(R.id.SaveCloseNote);
        saveCloseNoteDock.setOnClickListener(new ToolbarClickListener(this, 1));

        // Close Notes View
        Button closeNoteDock = (Button) findViewById(R.id.HideNote);
        closeNoteDock.setOnClickListener(new ToolbarClickListener(this, 2));

    }

    /**
     * Looks for either of two app-store packages. With neither installed, the status becomes
     * "not-available" and the unavailable notice is shown; otherwise a dialog offers Install,
     * Don't Install or Try Later.
     */
    public final void checkTtsInstalled() {
        final SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        final SharedPreferences.Editor editor = settings.edit();

        boolean googleMarketInstalled = false, googleServicesInstalled = false;
        // getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
        // next line means it is installed.
        try {
            getApplication().getPackageManager().getPackageInfo("com.google.market", 0);
            googleMarketInstalled = true;
        } catch (PackageManager.NameNotFoundException ignore) {}

        // The second package is only checked when the first was not found.
        if (!googleMarketInstalled) {
            try {
                getApplication().getPackageManager().getPackageInfo("com.android.vending", 0);
                googleServicesInstalled = true;
            } catch (PackageManager.NameNotFoundException ignore) {}

            if (!googleServicesInstalled) {
                editor.putString("ttsStatus", "not-available");
                editor.commit();

                showTtsUnavailable();
                return;
            }
        }

        // The choice index and the shared editor go to SpeechInstallListener, so the listener can
        // record the answer.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Text to Speech Not Installed")
                .setMessage("Your device is not yet setup to read. You may need to install a free speech app (or allow it to finish installing). Would you like to close Touch Bible and install one now?")
                .setPositiveButton("Install Speech",
                        new SpeechInstallListener(this, editor, 0))
                .setNeutralButton("Don't Install",
                        new SpeechInstallListener(this, editor, 1))
                .setNegativeButton("Try Later",
                        new SpeechInstallListener(this, editor, 2));

        dialog.show();

    }

    /**
     * Clears the keep-screen-on flag that goDarkScreenBrightness sets while speaking.
     */
    public final void allowAppSleep() {
        Log.d("touchbiblelibrary", "tblog: allowAppSleep");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Resets the button to its play image, stops the engine and lets the screen sleep; any
     * exception is ignored.
     */
    public final void stopSpeaking(){
        try {
            playButton.setBackgroundResource(R.drawable.play);
            tts.stop();
            allowAppSleep();
            Log.d("tts", "stopSpeaking()");
        } catch (Exception e) {}

    }

    /**
     * Cancelable, so back or a tap outside also dismisses it; its only button is "Yes".
     */
    public final void showAlert(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(true);
        alertBuilder.setPositiveButton("Yes", new DismissClickListener(0));
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Prepares text for a single-quoted JavaScript literal. With replaceHtml, quotes become HTML
     * entities, and in every case newlines, tabs and carriage returns are removed, so "a\r\nb\tc"
     * becomes "abc".
     */
    public static String escapeForJs(String s, Boolean replaceHtml) {
        if (replaceHtml) {
            s = s.replace("'", "&rsquo;");
            s = s.replace("\"", "&quot;");
            s = s.replace("\"", "&quot;");
        }
        // The first replaceAll patterns already remove every \n, \t and \r, so the later calls
        // find nothing left.
        return s.replaceAll("\\n", "").replaceAll("\\t", "")
                .replaceAll("\r", "")
                .replaceAll("\\r", "")
                .replaceAll("\r\n", "")
                .replaceAll("\\r\\n", "")
                .replaceAll("\n", "")
                .replaceAll("\t", "")
                .replace("\r\n", " ")
                .replace("\n", " ");
    }

    /**
     * Hides the soft keyboard using the focused view's window token.
     */
    public static void hideKeyboard(MainActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        // With nothing focused, a new detached View is used, so there is always a view to take the
        // token from.
        if (view == null) {
            view = new View(activity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns true when any input device reports a mouse source together with an X or Y motion
     * range whose maximum is above its minimum.
     */
    public static boolean hasMouse() {

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int i = 0, deviceIdsLength = deviceIds.length; i < deviceIdsLength; i++) {
            int deviceId = deviceIds[i];

            InputDevice device = InputDevice.getDevice(deviceId);
            // A device id can disappear between getDeviceIds and getDevice, which returns null;
            // such ids are skipped.
            if (device == null) {
                continue;
            }

            // The test compares against the whole constant, not just a nonzero result, because
            // mouse and touchscreen sources share the pointer class bit.
            int sources = device.getSources();

            // Verify that the device has a mouse
            if ((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {

                // Get the range for the X and Y axis
                InputDevice.MotionRange xRange = device.getMotionRange(MotionEvent.AXIS_X);
                // A mouse reporting an empty or flat axis range does not count for that axis.
                if (xRange != null) {
                    if (xRange.getMax() > xRange.getMin()) {
                        return true;
                    }
                }

                InputDevice.MotionRange yRange = device.getMotionRange(MotionEvent.AXIS_Y);
                if (yRange != null) {
                    if (yRange.getMax() > yRange.getMin()) {
                        return true;
                    }
                }

            }

        }

        // Device does not have a mouse
        return false;

    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON while speech plays; allowAppSleep clears it.
     */
    private void goDarkScreenBrightness() {
        try {
            Log.d("touchbiblelibrary", "tblog: goDarkScreenBrightness");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {}
    }

    /**
     * Called instead of recreating the activity, for the changes the activity handles itself; the
     * top dock is rebuilt from its layout and rebound.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
        // Inflated with a null parent, so the layout params are set explicitly after the view is
        // added: full width, wrapped height.
        View toolbarLayout = LayoutInflater.from(this).inflate(R.layout.main_topdock, null);
        ViewGroup parent = (LinearLayout) findViewById(R.id.dockcontainer);
        // Removing the old toolbar first leaves only the new one in the container.
        parent.removeAllViews();
        parent.addView(toolbarLayout);
        toolbarLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindButtons();
        } catch (Exception e)
        {
            Log.d("error", e.toString());
        }
    }

    /**
     * Releases the speech engine, the WebViews and the database, and clears the keep-screen-on
     * flag.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // stop then shutdown releases the engine; when tts is null the exception is swallowed.
        try {
            tts.stop();
            tts.shutdown();
            tts = null;
        } catch (Exception e){}

        // null when onCreate showed the fallback layout
        if (mainWebView != null) {
            secondaryWebView.destroy();
            mainWebView.destroy();
            // The database was opened on the same path that set mainWebView, so it is closed only
            // in that case.
            database.close();
        }
        allowAppSleep();
    }

    /**
     * Saves a note that is open for editing, so leaving the app does not lose it, then stops
     * speech.
     */
    @Override
    public final void onPause() {
    if (this.noteViewOpen) {
        saveNote();
        allowAppSleep();
    }

    // Stops the engine directly even if the stopSpeaking call below fails earlier.
    if (tts != null) tts.stop();

    stopSpeaking();

    super.onPause();
    }

    /**
     * Marks the activity ready on each resume.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.activityReady = true;
    }

    /**
     * Evaluates a JavaScript snippet in the main page without the caller adding the "javascript:"
     * prefix.
     */
    public final void runJs(String jsCommand) {
        mainWebView.loadUrl("javascript:" + jsCommand);
    }

    /**
     * Opens events.db at schema version 1 and creates and seeds the notes table the first time the
     * file is created.
     */
    public final class NotesDbHelper extends SQLiteOpenHelper {
        private static final int DB_VERSION = 1;
        private static final String DB_NAME = "events.db";

        public NotesDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {

            try {

                // The id column autoincrements, so saveNote's insert gets a fresh row id; book,
                // chapter and verse are left null by every insert in this class.
                String SQL = "CREATE TABLE personalNotes (id INTEGER  NOT NULL  PRIMARY KEY AUTOINCREMENT DEFAULT 0,title TEXT,body TEXT,book integer,chapter integer,verse integer);";
                db.execSQL(SQL);

                // Seeds one welcome note, so a new install has a non-empty list; failures while
                // creating or seeding are ignored.
                SQL = "INSERT INTO \"personalNotes\" VALUES(null,'Welcome to Touch Bible','Keep Notes in Touch Bible! Copy and Paste, Edit while you read and search, save you thoughts on a single verse, and more!',NULL,NULL,NULL);";
                db.execSQL(SQL);

            } catch (Exception e) {}
        }

        /**
         * Called by SQLiteOpenHelper when the stored version is lower than DB_VERSION.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Returns at once unless the version actually goes up.
            if (oldVersion >= newVersion) return;

            try {
                String sql = null;
                if(oldVersion == 1 && oldVersion == 2) {
                    sql = "";
                }

                if(sql != null) {
                    db.execSQL(sql);
                }
            } catch (Exception ignore) {}
        }
    }
}
