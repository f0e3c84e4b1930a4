/*
 * Robolectric checks of MainActivity that call its JsBridge directly and then inspect the scripts
 * it sends back, its dialogs, preferences, note database and views. setUp clears the loads
 * recorded during start-up, so scripts() and lastScript() see only what each test triggers. Most
 * steps idle the main looper so that work posted there runs before the checks. Through @Config,
 * SpeakingTextToSpeech lets speech look active, and RecordingWebView records every loadUrl and
 * rejects calls off the UI thread.
 */
package com.fenvetec.touchbible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenvetec.touchbiblekjvonly.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/** MainActivity as Robolectric starts it; the tests play the page's side through AndroidInterface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.SpeakingTextToSpeech.class, RecordingWebView.class})
public class MainActivityTest {

    // Root URL of the asset loader's domain. The main page gets it as base URL, so relative links
    // resolve to assets.
    private static final String BASE = "https://appassets.androidplatform.net/assets/";
    // Selects every verse of John 3 in verse order, 36 rows. The chapter query test counts on that
    // number and on verse 16's row.
    private static final String CHAPTER = "SELECT book, chapter, verse, text, note, strongs FROM verses WHERE book=43 AND chapter=3 ORDER BY verse";

    // Kept so that tests can pause the activity and change its configuration.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // The same object the page calls as AndroidInterface, fetched from the WebView's registered
    // interfaces.
    private MainActivity.JsBridge bridge;

    /** The engine of ShadowTextToSpeech never says that it speaks. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
        /**
         * Speaking is reported once some text was spoken and the shadow isn't marked stopped. The
         * play toggle and pauseTTS checks need this.
         */
        @Implementation
        protected boolean isSpeaking() {
            return getLastSpokenText() != null && !isStopped();
        }
    }

    @Before
    public void setUp() {
        // setup() runs create, start and resume and makes the activity visible, so the page loads
        // and the bridge registration have happened.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever start-up posted before the bridge is fetched.
        idle();
        bridge = (MainActivity.JsBridge) shadowOf(activity.mainWebView).getJavascriptInterface("AndroidInterface");
        // Drops start-up loads so that script indices in each test count from its own first call.
        RecordingWebView.loads(activity.mainWebView).clear();
    }

    private static void idle() {
        // Runs every task now due on the main looper, including what bridge calls and clicks
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts that the Java sent to the main page since setUp, without "javascript:". */
    private List<String> scripts() {
        List<String> sent = new ArrayList<>();
        for (String url : RecordingWebView.loads(activity.mainWebView)) {
            // Only a leading prefix is stripped, and the same text elsewhere in a script is left
            // alone.
            sent.add(url.replaceFirst("^javascript:", ""));
        }
        return sent;
    }

    private String lastScript() {
        List<String> sent = scripts();
        // Throws IndexOutOfBoundsException when nothing was sent.
        return sent.get(sent.size() - 1);
    }

    private static AlertDialog dialog() {
        // The latest AlertDialog shown, so each step reads it right after the call that opened it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        // button is one of the AlertDialog.BUTTON_* constants, and idle lets anything the handler
        // posted run.
        dialog().getButton(button).performClick();
        idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String prefs(String key) {
        // Mode 0 is MODE_PRIVATE, and null means that the key was never written.
        return activity.getSharedPreferences("MyPrefsFile", 0).getString(key, null);
    }

    private long noteCount() {
        // Counts personalNotes rows through the activity's own helper, so its writes are visible.
        return DatabaseUtils.queryNumEntries(activity.dbHelper.getReadableDatabase(), "personalNotes");
    }

    private void installStore() {
        // Installs a store package. The failing-engine test shows this switches an engine failure
        // from the no-engine message to the install dialog.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
    }

    private String asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8")) {
            // \A matches only the start of input, so next() returns the whole asset, and an empty
            // asset would throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    /** Opens the bible again with a cursor factory that keeps each cursor, to see that each is closed. */
    private List<Cursor> trackCursors() {
        List<Cursor> made = new ArrayList<>();
        // The open handle is closed before the same file is reopened read-only with a factory that
        // records each cursor. The list fills as later queries run, so it is read only after the
        // bridge call.
        String path = activity.database.getPath();
        activity.database.close();
        activity.database = SQLiteDatabase.openDatabase(path, (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            made.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READONLY);
        return made;
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl matters, because AssetWebViewClient passes just the URL to the loader. The
        // other methods return fixed plain-GET values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startCopiesTheBibleLoadsBothPagesBindsTheToolbarAndSetsUpSpeech() throws Exception {
        // Start-up copies bible.db into the files directory and opens it read-only.
        assertTrue(new File(activity.getFilesDir(), "bible.db").exists());
        assertTrue(activity.database.isReadOnly());

        WebView main = activity.findViewById(R.id.activity_main_webview);
        ShadowWebView.LoadDataWithBaseURL mainPage = shadowOf(main).getLastLoadDataWithBaseURL();
        assertEquals(BASE, mainPage.baseUrl);
        // The page is fed as data with BASE as base URL rather than loaded by URL, so the data
        // must equal index.html exactly.
        assertEquals(asset("index.html"), mainPage.data);
        assertEquals(asset("extrasMain.html"), shadowOf(activity.secondaryWebView).getLastLoadDataWithBaseURL().data);

        // the asset client serves relative addresses from assets, and shows the page once loaded
        WebViewClient client = shadowOf(main).getWebViewClient();
        // A non-null response means the loader mapped BASE plus the file name to an asset.
        assertNotNull(client.shouldInterceptRequest(main, request(BASE + "jquery.min.js")));
        // The page stays at alpha 0.1 until onPageFinished raises it to 1.
        assertEquals(0.1f, main.getAlpha(), 0);
        client.onPageFinished(main, BASE);
        assertEquals(1f, main.getAlpha(), 0);

        assertEquals("Loading...", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        // Calling onInit by hand stands in for the engine starting. TtsInitListener picks US
        // unless UK is reported as LANG_COUNTRY_AVAILABLE.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.US, tts.getCurrentLanguage());
    }

    @Test
    public void queryBiblePushesTheChapterRowsAndFinishes() {
        // Must run before the query, since only cursors opened after the reopen are recorded.
        List<Cursor> cursors = trackCursors();
        bridge.queryBible(CHAPTER);
        idle();

        // Indices: 0 resets the array, 1 to 36 each push one verse, and 37 finishes the chapter.
        assertEquals("queryResultsArray = [];", scripts().get(0));
        // split drops trailing empty parts, so n matches give n+1 parts here only because the
        // joined text ends with finishLoadingChapter and not with the token.
        assertEquals(36, String.join("\n", scripts()).split("queryResultsArray.push").length - 1);
        // Row order follows CHAPTER's columns: book, chapter, verse, quoted text, note and
        // strongs, with verse 16 having note 0.
        assertTrue(scripts().contains("queryResultsArray.push([43 , 3 , 16 , 'For God so loved the world, that he gave his only begotten Son,"
                + " that whosoever believeth in him should not perish, but have everlasting life.' , 0 , 'G2316 G25 G2889']);"));
        assertEquals("finishLoadingChapter();", scripts().get(37));
        // When "install" is stored, the same query sends true instead, as
        // installingSpeechAsksAndEachAnswerIsKept shows.
        assertTrue(scripts().contains("showInstallTTS=false;"));
        // The query must close its cursor.
        assertTrue(cursors.get(0).isClosed());
    }

    @Test
    public void searchShowsItsResultsAndQuotesAreEscaped() {
        List<Cursor> cursors = trackCursors();
        // The SQL doubles the apostrophe as SQLite requires, and the second argument is the search
        // term as typed.
        bridge.searchQuery("SELECT book, chapter, verse, text, strongs FROM verses WHERE text LIKE '%Jacob''s%'", "Jacob's");
        idle();

        assertEquals("searchResultsArraySet();", scripts().get(0));
        // The apostrophe comes back as &#39; so it can't end the single-quoted JavaScript string,
        // and the empty strongs column gives ''.
        assertEquals("searchResultsArrayAdd([ 39 , 1 , 2 , 'I have loved you, saith the LORD. Yet ye say, Wherein hast thou loved us?"
                + " Was not Esau Jacob&#39;s brother? saith the LORD: yet I loved Jacob,' , ''])", scripts().get(1));
        assertTrue(scripts().get(2).endsWith("displaySearchResults(searchResultsArrayGet() , false);"));
        assertTrue(cursors.get(0).isClosed());
    }

    @Test
    public void strongsAndNotesOpenPopoversWithTheirLinks() {
        // Related Strong's numbers in the entry become buttons that call strongs() with their own
        // value.
        bridge.queryStrong("SELECT * FROM strongs WHERE number = 'G25'");
        idle();
        String strong = scripts().get(0);
        assertTrue(strong.startsWith("showPopover( 'generic-popover' , '"));
        assertTrue(strong.contains("<input type=\"button\" value=\"G26\" onclick=\"strongs(this.value)\" class=\"strongRef\" />"));
        assertTrue(strong.endsWith("' , true);"));

        bridge.queryNetNote("SELECT note FROM notes WHERE id = 1");
        idle();
        // A map reference in the note becomes a call back into AndroidInterface.showMap, with its
        // quotes written as &#39;.
        assertTrue(scripts().get(1).contains("<u onclick=\"AndroidInterface.showMap(&#39;map1.jpg&#39;)\">Map1</u>-"));

        bridge.showMap("map1.jpg");
        idle();
        // The map dialog's view is a WebView on zoomable.html. The image is injected only after
        // onPageFinished, by a javascript: load that fills the content element.
        WebView map = (WebView) shadowOf(dialog()).getView();
        assertEquals("file:///android_asset/zoomable.html", shadowOf(map).getLastLoadedUrl());
        shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/zoomable.html");
        assertTrue(shadowOf(map).getLastLoadedUrl().contains("getElementById('content').innerHTML='<img src=\"map1.jpg\""));
    }

    @Test
    public void articlesAreHandedOverInChunks() {
        // Results arrive in three steps: a reset, one addWikiResult per row, then the named
        // callback.
        bridge.wikiSearch("SELECT title, body FROM articles WHERE title LIKE '%Nico%'", "showArticles");
        idle();
        assertEquals("setWikiResult();", scripts().get(0));
        assertTrue(scripts().get(1).startsWith("addWikiResult(['Nicodemus','Nicodemus was a Pharisee"));
        assertEquals("randomArticleCallback('showArticles');", scripts().get(2));

        // Cleared so that the second part's indices start again at 0.
        RecordingWebView.loads(activity.mainWebView).clear();
        // The query builds a 2500-character body: zeroblob(1250) has 1250 zero bytes, hex turns
        // them into 2500 '0' digits, and replace makes each one 'a'.
        bridge.lookupRandomArticle("SELECT 'Long', replace(hex(zeroblob(1250)), '0', 'a')", "showArticle");
        idle();
        assertEquals("setArtcleTitle('Long');", scripts().get(0));
        // The body arrives in three appendArticleBody calls at indices 1 to 3, between the title
        // at 0 and the callback at 4.
        assertEquals(3, String.join("\n", scripts()).split("appendArticleBody").length - 1);
        assertTrue(scripts().get(3).endsWith("aaa');"));
        assertEquals("randomArticleCallback('showArticle');", scripts().get(4));
    }

    @Test
    public void bookmarksAreAddedCopiedListedAndDeleted() {
        // The reference uses ';' and the dialog title shows it with ':'. The third argument is the
        // book|chapter|verse key.
        bridge.onAddBookmark("verse", "John 3;16", "43|3|16", "For God so loved the world");
        idle();
        assertEquals("John 3:16", shadowOf(dialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // Each bookmark is its key with an 'i' in front. The two bookmarks present at start keep
        // their order, and the new one is appended.
        assertEquals("i46|1|18i39|1|1i43|3|16", prefs("bookmarks"));
        assertEquals("makeBookmarksList('i46|1|18i39|1|1i43|3|16');", lastScript());

        bridge.onAddBookmark("verse", "John 3;16", "43|3|16", "For God so loved the world");
        idle();
        // The negative button copies the verse text instead of adding a bookmark.
        click(AlertDialog.BUTTON_NEGATIVE);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("For God so loved the world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a bookmark that is there already moves to the end
        bridge.addBookmarksDirectly("46|1|18");
        idle();
        // i46|1|18 leaves the front and is appended, so each key still occurs once.
        assertEquals("i39|1|1i43|3|16i46|1|18", prefs("bookmarks"));

        bridge.askAboutDeletingABookmark("Malachi 1;1", "39|1|1");
        idle();
        assertEquals("Do you really want to delete Malachi 1:1 from your bookmarks?", shadowOf(dialog()).getMessage().toString());
        // Confirming removes only the matching key and tells the page to refresh the bookmark
        // dock.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("i43|3|16i46|1|18", prefs("bookmarks"));
        assertTrue(scripts().contains("dockBookmarksClicked();"));

        bridge.showList("bookmarks");
        idle();
        assertTrue(lastScript().startsWith("makeBookmarksList('i43|3|16i46|1|18')"));
    }

    @Test
    public void aNewNoteIsSavedThenUpdatedAndTheEditorCloses() {
        // "new" opens an empty editor titled New Note without a reading dialog.
        bridge.openNoteView("new");
        idle();
        assertEquals(View.VISIBLE, activity.noteView.getVisibility());
        assertTrue(activity.noteViewOpen);
        assertEquals("New Note", activity.noteTitle.getText().toString());

        activity.noteTitle.setText("Born again");
        activity.noteEditor.setText("John 3:3");
        tap(R.id.SaveNote);
        // One note exists at start, so saving the first new note makes two.
        assertEquals(2, noteCount());
        // noteId now holds the new row's id, and the page's title array is updated under that id.
        assertTrue(lastScript().contains("noteTitleArray[" + activity.noteId + "]='Born again';"));

        activity.noteEditor.setText("John 3:3 and 3:7");
        tap(R.id.SaveCloseNote);
        // Still two rows, because the second save updates the note it created instead of inserting
        // another.
        assertEquals(2, noteCount());
        assertEquals(View.GONE, activity.noteView.getVisibility());
        assertFalse(activity.noteViewOpen);

        bridge.openNoteView("new");
        idle();
        activity.noteTitle.setText("Not kept");
        tap(R.id.HideNote);
        // HideNote closes without saving, so the retitled new note is never stored.
        assertEquals(2, noteCount());
        assertEquals(View.GONE, activity.noteView.getVisibility());
    }

    @Test
    public void aNoteIsShownEditedAndDeleted() {
        // An id opens the note in a reading dialog first, and its neutral button switches to the
        // editor.
        bridge.openNoteView("1");
        idle();
        assertEquals("Welcome to Touch Bible", shadowOf(dialog()).getTitle().toString());
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, activity.noteView.getVisibility());
        assertTrue(activity.noteViewOpen);
        assertEquals("Welcome to Touch Bible", activity.noteTitle.getText().toString());

        activity.noteEditor.setText("Edited");
        // Pausing the activity saves the open editor, so the edit reaches the database without a
        // save tap.
        controller.pause();
        android.database.Cursor body = activity.dbHelper.getReadableDatabase().rawQuery("SELECT body FROM personalNotes WHERE id = 1", null);
        assertTrue(body.moveToFirst());
        assertEquals("Edited", body.getString(0));

        bridge.deleteTheNoteWithID("1");
        idle();
        // Deleting asks first, and the positive button confirms.
        click(AlertDialog.BUTTON_POSITIVE);
        // Zero rows, since the start-up note was the only one.
        assertEquals(0, noteCount());
        assertTrue(lastScript().endsWith("makeNotesList();"));
    }

    @Test
    public void toolbarButtonsCallThePageAndStillWorkAfterRotation() {
        // Parallel arrays pair each button id with the page call it must send. playtop asks to
        // read because nothing is speaking.
        int[] buttons = {R.id.nextCh, R.id.prevCh, R.id.lookuptop, R.id.searchtop, R.id.settingstop, R.id.playtop};
        String[] calls = {"goNextChapter();", "goPrevChapter();", "openLookup();", "openSearch();", "openSettings();", "readChapter();"};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertEquals(calls[i], lastScript());
        }
        tap(R.id.notesDock);
        assertTrue(lastScript().endsWith("makeNotesList();"));
        tap(R.id.bookmarkDock);
        // With no changes, the dock lists the two bookmarks present at start.
        assertEquals("makeBookmarksList('i46|1|18i39|1|1');", lastScript());
        tap(R.id.extrastop);
        assertEquals(View.VISIBLE, activity.extrasLayout.getVisibility());

        // Rotation recreates the views. The old button is kept to show that a new instance
        // replaced it, and the tap then proves the new one has its listener.
        View oldDock = activity.findViewById(R.id.prevCh);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle();
        assertFalse(oldDock == activity.findViewById(R.id.prevCh));
        tap(R.id.prevCh);
        assertEquals("goPrevChapter();", lastScript());
    }

    @Test
    public void readingAloudSpeaksAndStops() {
        // Each sentence goes to the engine, and the play button shows the stop image while
        // speaking.
        bridge.startTTS(new String[] {"In the beginning", "And the earth"});
        idle();
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        assertTrue(tts.getSpokenTextList().containsAll(List.of("In the beginning", "And the earth")));
        // Until the tap below, SpeakingTextToSpeech reports speaking, so play takes the stop
        // branch.
        assertEquals(R.drawable.stop, shadowOf(activity.playButton.getBackground()).getCreatedFromResId());

        // a second play stops
        tap(R.id.playtop);
        assertTrue(tts.isStopped());
        assertEquals("readingStopped();", lastScript());
        assertEquals(R.drawable.play, shadowOf(activity.playButton.getBackground()).getCreatedFromResId());

        bridge.startTTS(new String[] {"In the beginning"});
        idle();
        // pauseTTS stops the engine in the same way as the play toggle.
        bridge.pauseTTS();
        idle();
        assertTrue(tts.isStopped());
    }

    @Test
    public void installingSpeechAsksAndEachAnswerIsKept() {
        // The store package plus an activity that resolves ACTION_INSTALL_TTS_DATA let the
        // positive answer start the installer instead of the fallback message.
        installStore();
        Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        ResolveInfo engine = new ResolveInfo();
        engine.activityInfo = new android.content.pm.ActivityInfo();
        engine.activityInfo.packageName = "engine";
        engine.activityInfo.name = "Install";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(install, engine);

        bridge.installTTS();
        idle();
        assertEquals("Text to Speech Not Installed", shadowOf(dialog()).getTitle().toString());
        // Positive is choice 0 of SpeechInstallListener, neutral choice 1 and negative choice 2,
        // as the stored statuses show.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("use", prefs("ttsStatus"));
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());

        bridge.installTTS();
        idle();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("not-available", prefs("ttsStatus"));
        assertEquals("not-available", activity.ttsStatus);
        assertEquals(View.GONE, activity.playButton.getVisibility());

        bridge.installTTS();
        idle();
        // Asking again shows the play button again before any answer is given.
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("install", prefs("ttsStatus"));

        // a chapter then hides the play button while speech isn't in use
        bridge.queryBible(CHAPTER);
        idle();
        assertTrue(scripts().contains("showInstallTTS=true;"));
        assertEquals(View.GONE, activity.playButton.getVisibility());
    }

    @Test
    public void aFailingEngineAsksToInstallOrSaysThereIsNone() {
        // With no store installed, a failed engine start says there is no engine, stores
        // "not-available" and hides play.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        idle();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("This device does not have a Text-to-Speech engine."));
        assertEquals("not-available", prefs("ttsStatus"));
        assertEquals(View.GONE, activity.playButton.getVisibility());

        installStore();
        // Once the store is present, the same failure offers installing instead.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        idle();
        assertEquals("Text to Speech Not Installed", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void extrasReferencesLinksMessagesAndStatus() throws Exception {
        bridge.showExtras();
        idle();
        assertEquals(View.VISIBLE, activity.extrasLayout.getVisibility());
        bridge.hideList();
        idle();
        assertEquals(View.GONE, activity.extrasLayout.getVisibility());

        bridge.showExtras();
        // A broadcast reference closes extras and makes the page load that reference after 200 ms.
        bridge.broadcastUpdates("43|3|16");
        idle();
        assertEquals(View.GONE, activity.extrasLayout.getVisibility());
        assertEquals("setLastLoadedRefDefaultversion('43|3|16');initialyLoadedReference();setTimeout(loadChapter,200);",
                lastScript());

        bridge.openURL("https://example.com/");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
        // FLAG_ACTIVITY_LAUNCH_ADJACENT asks for the new window beside the current one in
        // split-screen.
        bridge.openNewWindow();
        idle();
        Intent window = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), window.getComponent().getClassName());
        assertTrue((window.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);

        // The part before ':' picks the effect: alert shows the rest in a dialog, and action runs
        // the rest as a script.
        bridge.postMessage("alert:Saved");
        idle();
        assertEquals("Saved", shadowOf(dialog()).getMessage().toString());
        // the page's calls come on the WebView's own bridge thread
        Thread javaBridge = new Thread(() -> bridge.postMessage("action:goNextChapter();"));
        javaBridge.start();
        // The script shows up only after idle runs what the call posted to the main looper. A
        // loadUrl on this thread would throw in RecordingWebView and record nothing.
        javaBridge.join();
        idle();
        assertEquals("goNextChapter();", lastScript());

        // The status line takes the text as given.
        bridge.setStatusText("John 3");
        idle();
        assertEquals("John 3", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }
}
