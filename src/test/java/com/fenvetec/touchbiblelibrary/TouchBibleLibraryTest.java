/*
 * Exercises the two screens built on TouchBibleLibrary through the channels their HTML pages use:
 * dotbaction: navigations given to a WebView's client, JavaScript alerts given to its chrome
 * client, dialog buttons, menu items and activity results. The RecordingWebView shadow, installed
 * by the class config, provides loads(), which lists what was loaded into a WebView, so tests read
 * back the javascript: calls the Java side sent to a page. Most tests launch TouchBibleKJV through
 * start, which sets controller and a; the other helpers read those fields, so start must run
 * first. Main-looper work is run by idling after each step, and background-thread results are
 * awaited by polling with waitFor.
 */
package com.fenvetec.touchbiblelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.fenvetec.touchbible.RecordingWebView;
import com.fenvetec.touchbible.TouchBible;
import com.fenvetec.touchbiblekjvonly.TouchBibleKJV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The older screens (TouchBibleKJV, TouchBible), driven as their pages drive them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class TouchBibleLibraryTest {

    /**
     * Title of the note the notes table starts with; notes() reports that row by its title alone.
     */
    private static final String WELCOME = "Welcome to Touch Bible";
    /**
     * Kept so a test can drive the lifecycle further, such as pause, newIntent and resume.
     */
    private ActivityController<TouchBibleKJV> controller;
    /**
     * Reassigned by every call to start.
     */
    private TouchBibleKJV a;

    @Test
    public void bothScreensStartWithTheMainLayoutAndTheSevenPages() {
        // Both screen classes must start the same way.
        for (Class<? extends TouchBibleLibrary> screen : Arrays.asList(TouchBibleKJV.class, TouchBible.class)) {
            TouchBibleLibrary s = Robolectric.buildActivity(screen).setup().get();
            idle();
            // The first activity started for a result is the text-to-speech data check, sent with
            // the screen's own request code.
            IntentForResult check = shadowOf(s).getNextStartedActivityForResult();
            assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
            assertEquals(s.MY_DATA_CHECK_CODE, check.requestCode);
            assertTrue(s.findViewById(R.id.LinearLayout).isShown());
            int[] views = {R.id.mainview, R.id.VersionView, R.id.BookView, R.id.ChapterView,
                    R.id.VerseView, R.id.ExtraWebView, R.id.ListsWebView};
            // pages[i] is the asset expected in views[i].
            String[] pages = {"focus", "version", "book", "chapter", "verse", "extras__main", "lists"};
            for (int i = 0; i < views.length; i++) {
                assertEquals("file:///android_asset/" + pages[i] + ".html", last(s.findViewById(views[i])));
            }
            // The note, extras, lists and dark-screen panels and the progress bar all start
            // hidden.
            for (int id : new int[] {R.id.NoteView, R.id.ExtrasView, R.id.ListsView, R.id.DarkscreenView, R.id.progressBar}) {
                assertEquals(View.GONE, s.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void aScreenRecreatedFromSavedStateRelaunchesItself() {
        // Passing a non-null Bundle makes setup look like a restore from saved state; the screen
        // then finishes and relaunches its own intent.
        TouchBibleKJV s = Robolectric.buildActivity(TouchBibleKJV.class).setup(new Bundle()).get();
        idle();
        assertTrue(s.isFinishing());
        // filterEquals compares action, data, type, component and categories, not extras.
        assertTrue(s.getIntent().filterEquals(shadowOf(s).getNextStartedActivity()));
    }

    @Test
    public void lookupIntentIsTheFirstVerseBeforeThePageIsUpAndSentToItAfter() {
        // The encoded reference "1 John 4:8" is stored as the first verse in
        // version|book|chapter|verse form, net|IJohn|4|8.
        start(lookup("1%20John%204:8"));
        assertEquals("net|IJohn|4|8", firstVerse());
        // While the page is not yet up, the lookup waits in the preferences and is only handed
        // over in the setup script.
        assertTrue(focusLoaded().contains("updateFocusWithBookmarksOrSearch('net|IJohn|4|8','')"));

        // Once the page is up, a new lookup such as Jn+3.16 goes straight to the page as a
        // broadcastUpdates command for net|John|3|16.
        controller.pause().newIntent(lookup("Jn+3.16")).resume();
        idle();
        assertEquals("javascript:sendCommandUp(\"dotbaction:broadcastUpdates:net|John|3|16\");", last(a.mWebView));

        // Counting the loads first confines the next check to what the third lookup caused.
        int before = RecordingWebView.loads(a.mWebView).size();
        // A book the lookup cannot resolve sends no broadcast and leaves the stored first verse as
        // it was.
        controller.pause().newIntent(lookup("Hezekiah%205:1")).resume();
        idle();
        assertFalse(RecordingWebView.loads(a.mWebView).subList(before, RecordingWebView.loads(a.mWebView).size()).toString().contains("broadcastUpdates"));
        assertEquals("net|IJohn|4|8", firstVerse());
    }

    @Test
    public void bridgePreferenceCommandsAreStoredAndToldToThePage() {
        start(null);
        WebView settings = openPopup("Settings");
        // Each row holds the bridge command, the preference key, the value stored under it and the
        // call that the main page is then sent.
        String[][] rows = {
                {"saveFontSize:1.6", "fontSize", "1.6", "setFontSize('1.6')"},
                {"saveReadingMode:night", "dayNightMode", "night", "setReadingMode('night')"},
                {"saveVoiceEnabled:false", "voiceEnabled", "false", "setVoiceEnabled('false')"},
                {"saveSecondaryVersion:kjv", "secondaryVersion", "kjv", "setSecondaryVersion('kjv')"}};
        for (String[] row : rows) {
            send(settings, row[0]);
            assertEquals(row[2], prefs().getString(row[1], null));
            assertEquals("javascript:" + row[3] + ";", last(a.mWebView));
        }
        // Storing voiceEnabled as false also hides the speak button.
        assertEquals(View.GONE, a.speakDAVBtn.getVisibility());
        send(a.mWebView, "saveLastVerseLoadedInPrefs:net|Psalms|23|1");
        assertEquals("net|Psalms|23|1", firstVerse());
        // A book chosen in the book page is passed to the main page as changeBook.
        send(a.mBookView, "bookChangeEvent:19");
        assertEquals("javascript:changeBook(19)", last(a.mWebView));

        // Replaying the main page's load must send a setup script that carries the saved verse and
        // every preference stored above.
        String told = focusLoaded();
        assertTrue(told, told.contains("updateFocusWithBookmarksOrSearch('net|Psalms|23|1','')"));
        for (String[] row : rows) {
            assertTrue(told, told.contains(row[3]));
        }
    }

    @Test
    public void bookmarksAreAddedCopiedAndDeleted() {
        start(null);
        // The colon-separated fields are the dialog text, the reference, the new bookmark list and
        // the verse text; the semicolon in "John 3;16" is shown as a colon, giving the title "John
        // 3:16".
        String add = "onAddBookmark:Bookmark John 3;16?:John 3;16:i43|3|16i46|1|18i39|1|1:For God so loved the world";
        send(a.mWebView, add);
        assertEquals("John 3:16", title());
        // Confirming stores the list from the command under "bookmarks" and sends it to the page
        // with saveBookmark.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("i43|3|16i46|1|18i39|1|1", prefs().getString("bookmarks", null));
        assertEquals("javascript:saveBookmark('i43|3|16i46|1|18i39|1|1')", last(a.mWebView));

        send(a.mWebView, add);
        // The neutral button copies the verse text to the clipboard instead.
        click(DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("For God so loved the world", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // After the question is confirmed, the list carried in the command becomes the stored list
        // and the row with id bm0 is removed from the list page.
        send(a.mListView, "askAboutDeletingABookmark:i46|1|18i39|1|1:John 3;16:bm0");
        assertTrue(message().contains("delete John 3:16 from"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("i46|1|18i39|1|1", prefs().getString("bookmarks", null));
        assertEquals("javascript:killBookmarkInListWithID('bm0')", last(a.mListView));
    }

    @Test
    public void notesAreWrittenUpdatedShownAndDeleted() {
        start(null);
        // "new" opens an empty editor titled "New Note".
        send(a.mListView, "openNoteView:new");
        assertEquals(View.VISIBLE, a.noteView.getVisibility());
        assertEquals("New Note", a.noteTitle.getText().toString());
        a.noteTitle.setText("Psalm 23");
        a.noteEditor.setText("The LORD is my shepherd");
        // Save inserts the note and leaves the editor open; SaveCloseNote then updates that same
        // row instead of adding a second one, hides the editor and shows the notes list.
        a.findViewById(R.id.SaveNote).performClick();
        assertEquals(Arrays.asList(WELCOME, "Psalm 23|The LORD is my shepherd"), notes());
        a.noteEditor.setText("I shall not want");
        a.findViewById(R.id.SaveCloseNote).performClick();
        idle();
        assertEquals(Arrays.asList(WELCOME, "Psalm 23|I shall not want"), notes());
        assertEquals(View.GONE, a.noteView.getVisibility());
        assertEquals("Your Notes", a.listTitle.getText().toString());

        // Opening a saved note first shows a dialog titled with the note's title.
        send(a.mListView, "openNoteView:2");
        assertEquals("Psalm 23", title());
        // The neutral button opens the note in the editor with its stored body.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, a.noteView.getVisibility());
        assertEquals("I shall not want", a.noteEditor.getText().toString());
        a.findViewById(R.id.HideNote).performClick();
        idle();
        assertEquals(View.GONE, a.noteView.getVisibility());

        send(a.mListView, "deleteTheNoteWithID:2");
        // Confirming the delete removes the row and reopens the notes list on the page.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(WELCOME), notes());
        assertEquals("javascript:openNotes('visible')", last(a.mListView));
    }

    @Test
    public void leavingTheScreenWhileEditingSavesTheNote() {
        start(null);
        send(a.mListView, "openNoteView:new");
        a.noteEditor.setText("Unsaved thought");
        // Pausing alone saves the editor, under the default title when none was typed.
        controller.pause();
        assertEquals(Arrays.asList(WELCOME, "New Note|Unsaved thought"), notes());
    }

    @Test
    public void backupWritesTheNotesFileOfThisMonthOrSaysStorageIsMissing() throws Exception {
        start(null);
        WebView settings = openBackupSettings();
        // External storage is not reported as mounted at this point, so the backup only shows the
        // no-access message.
        send(settings, "backupRestore:backup");
        assertTrue(message().startsWith("Touch Bible did not have access"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send(settings, "backupRestore:backup");
        // The backup runs on a background thread and ends by loading stopSpinner into the main
        // page; waitFor polls for that load.
        waitFor(a.mWebView, "dotbaction:stopSpinner:");
        Calendar c = Calendar.getInstance();
        // The month is Calendar's zero-based value plus one; neither month nor day is zero-padded.
        String prefix = "TouchBible_Notes_" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
                + "-" + c.get(Calendar.DAY_OF_MONTH) + "-";
        File[] made = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith(prefix));
        // Exactly one file with today's prefix must have been written.
        assertEquals(1, made.length);
        List<String> lines = Files.readAllLines(made[0].toPath(), StandardCharsets.UTF_8);
        // The file begins with the TBN=Y marker line, then one line per note with a tab between
        // title and body.
        assertEquals("TBN=Y", lines.get(0));
        assertTrue(lines.get(1).startsWith(WELCOME + "\tKeep Notes"));

        // The page then sends stopSpinner back, which hides the spinner and shows the report
        // naming the file.
        send(a.mWebView, "stopSpinner:");
        assertEquals(View.GONE, a.spinner.getVisibility());
        assertTrue(message().contains(made[0].getName() + "\" Created!"));

        // storage that can't be written to
        ShadowEnvironment.setExternalStorageDirectory(made[0].toPath());
        send(openBackupSettings(), "backupRestore:backup");
        waitFor(a.mWebView, "dotbaction:stopSpinner:");
        send(a.mWebView, "stopSpinner:");
        assertTrue(message().startsWith("Touch Bible could not create"));
    }

    @Test
    public void restoreMergesTheNotesOfTheChosenFile() throws Exception {
        // The TBN=Y marker comes first, a tab separates each title from its body, and <BR> in a
        // body is stored as a line break.
        String report = restore("TBN=Y\nPsalm 23\tThe LORD is my shepherd;<BR>I shall not want.\nJohn 3\tYe must be born again\n");
        // notes() trims the bodies: the import adds a space to each (see the report)
        assertEquals(Arrays.asList(WELCOME, "Psalm 23|The LORD is my shepherd;\nI shall not want.", "John 3|Ye must be born again"), notes());
        // The report counts the note lines after the marker: two lines give 2.
        assertEquals("Touch Bible added 2  notes from the file named \"" + chosen().getAbsolutePath() + "\"", report);
    }

    @Test
    public void restoreReportsAFileWithoutTheTbnLineAsNoNotesFile() throws Exception {
        // Without the marker line nothing is imported and the file is reported as not a Touch
        // Bible file.
        String report = restore("Psalm 23\tThe LORD is my shepherd\n");
        assertEquals(Arrays.asList(WELCOME), notes());
        assertEquals("The file named \"" + chosen().getAbsolutePath() + "\" was not a Touch Bible File.", report);
    }

    @Test
    public void readAloudSpeaksTheAlertedLinesAndTheSpeakButtonStops() throws Exception {
        start(null);
        IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
        // A passing check makes the speech engine available, so Speak reads instead of offering an
        // install.
        shadowOf(a).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        a.speakDAVBtn.performClick();
        // Speak asks the page to read; the page answers through alerts.
        assertEquals("javascript:readPassageFromBegining();", last(a.mWebView));

        String line = "In the beginning God created the heaven and the earth.";
        // Alerts between TTSBEGIN and TTSEND are spoken instead of shown as dialogs; two
        // utterances are queued, the first being the line itself.
        alert("TTSBEGIN");
        alert(line);
        alert("TTSEND");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        List<String> spoken = shadowOf(a.ttobj).getSpokenTextList();
        assertEquals(2, spoken.size());
        assertEquals(line, spoken.get(0));
        // While reading, the screen is kept on and the button shows the previous icon.
        assertTrue(screenKeptOn());
        assertEquals(android.R.drawable.ic_media_previous, icon());

        // A second tap stops the engine, releases keep-screen-on and restores the play icon.
        a.speakDAVBtn.performClick();
        idle();
        assertTrue(shadowOf(a.ttobj).isStopped());
        assertFalse(screenKeptOn());
        assertEquals(android.R.drawable.ic_media_play, icon());

        // the engine, on its own thread, says that the last line is spoken: the next chapter is read
        a.speakDAVBtn.performClick();
        alert("TTSBEGIN");
        alert(line);
        alert("TTSEND");
        // onInit must succeed before the engine's callbacks take effect; onDone for the utterance
        // "last" arrives off the main thread, and join guarantees it has posted its work before
        // idle runs it.
        shadowOf(a.ttobj).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Thread engine = new Thread(() -> shadowOf(a.ttobj).getUtteranceProgressListener().onDone("last"));
        engine.start();
        engine.join();
        idle();
        // Finishing the last line moves the page to the next chapter and restarts reading after
        // 4000 ms.
        assertEquals("javascript:goNextChapter();setTimeout('readPassageFromBegining();',4000);", last(a.mWebView));
        assertFalse(screenKeptOn());
    }

    @Test
    public void afterAFailingCheckTheSpeakButtonOffersToInstallSpeech() {
        // A store package and an installer activity resolving ACTION_INSTALL_TTS_DATA make the
        // screen offer the install.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.example.tts";
        installer.activityInfo.name = "com.example.tts.Install";
        start(null);
        shadowOf(a.getPackageManager()).installPackage(store);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
        failCheckAndTapSpeak();
        assertEquals("Text to Speech Not Installed", title());
        // Confirming starts the install intent.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(a).getNextStartedActivity().getAction());

        // Without the store package a fresh screen cannot offer an install, so it turns voice off:
        // preference, button and page.
        shadowOf(a.getPackageManager()).removePackage("com.android.vending");
        start(null);
        failCheckAndTapSpeak();
        assertTrue(message().startsWith("This device does not have a Text-to-Speech engine"));
        assertEquals("false", prefs().getString("voiceEnabled", null));
        assertEquals(View.GONE, a.speakDAVBtn.getVisibility());
        assertEquals("javascript:setVoiceEnabled('false');", last(a.mWebView));
    }

    @Test
    public void optionsMenuOpensNotesAndBookmarksAndQuits() throws Exception {
        start(null);
        // The notes menu item shows the list panel and opens the notes on the page still hidden.
        assertTrue(shadowOf(a).clickMenuItem(R.id.personalnotes));
        idle();
        assertEquals(View.VISIBLE, a.listView.getVisibility());
        assertEquals("Your Notes", a.listTitle.getText().toString());
        assertEquals("javascript:openNotes('hidden');", last(a.mListView));
        // The list is read on a background thread and returned as noteTitleArray, with the welcome
        // note at index 1.
        send(a.mListView, "getNotesListFromDB:");
        waitFor(a.mListView, "notesListAvailable();");
        assertEquals("javascript:noteTitleArray = new Array();noteTitleArray[1]='" + WELCOME + "';;notesListAvailable();",
                last(a.mListView));

        assertTrue(shadowOf(a).clickMenuItem(R.id.bookmarks));
        idle();
        assertEquals("Bookmarks", a.listTitle.getText().toString());
        // Preferences are fresh in every test and none was added here, so this is the bookmark
        // list a new install holds.
        assertEquals("javascript:openBookmarksFromSharedPrefs('i46|1|18i39|1|1');", last(a.mListView));
        assertEquals(View.GONE, a.davView.getVisibility());
        assertFalse(a.isFinishing());

        // The quit item finishes the activity.
        assertTrue(shadowOf(a).clickMenuItem(R.id.quitBtn));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyTakesThePageBackThroughItsHistoryInsteadOfClosing() {
        start(null);
        // The page first records its command history; back is then sent to the page as
        // goBackInHistory with that history instead of finishing.
        send(a.mWebView, "updateHistoryOfCommands:showDiv('scriptureContent');openSearch();");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("javascript:goBackInHistory(\"showDiv('scriptureContent');openSearch();\");", last(a.mWebView));
        assertFalse(a.isFinishing());
    }

    // --- the screen, and the page's side of the bridge

    /** focus.html has loaded; returns the setup script that the Java then hands it. */
    private String focusLoaded() {
        // Fires the page-finished event directly, then returns the first recorded load that
        // carries the setup call, or "" when none was sent.
        shadowOf(a.mWebView).getWebViewClient().onPageFinished(a.mWebView, "file:///android_asset/focus.html");
        for (String js : RecordingWebView.loads(a.mWebView)) {
            if (js.contains("updateFocusWithBookmarksOrSearch")) {
                return js;
            }
        }
        return "";
    }

    private void start(Intent intent) {
        // With a null intent Robolectric supplies a plain launch intent.
        controller = Robolectric.buildActivity(TouchBibleKJV.class, intent).setup();
        idle();
        a = controller.get();
    }

    private static Intent lookup(String reference) {
        // The reference is put into the URI unencoded, so callers pass it already URL-encoded.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("touchbible://open?lookup=" + reference));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page in {@code page} navigates to dotbaction:{@code command}. */
    private static void send(WebView page, String command) {
        // shouldOverrideUrlLoading must return true, meaning the screen handled the command.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "dotbaction:" + command));
        idle();
    }

    private void alert(String message) {
        // The JsResult callback does nothing, so confirming or cancelling the alert has no effect
        // here.
        shadowOf(a.mWebView).getWebChromeClient().onJsAlert(a.mWebView, "file:///android_asset/focus.html", message, new JsResult(r -> { }));
        idle();
    }

    /** focus.html asks for a dialog page by its title; returns the dialog's WebView. */
    private WebView openPopup(String title) {
        // The title serves as both fields of the command; the dialog holds a WebView, and its
        // page-finished event is replayed with the URL it last loaded so the dialog page is set
        // up.
        send(a.mWebView, "onJsAlert:" + title + ":" + title);
        WebView popup = (WebView) shadowOf(dialog()).getView();
        shadowOf(popup).getWebViewClient().onPageFinished(popup, last(popup));
        return popup;
    }

    /** Extras' "Show Options for Note Backup", then settings, which now holds the backup buttons. */
    private WebView openBackupSettings() {
        // Confirming the extras question opens settings on the main page, and the settings dialog
        // then carries the backup and import buttons.
        send(a.mExtView, "showBackupRestore:");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:openSettings()", last(a.mWebView));
        WebView settings = openPopup("Settings");
        assertTrue(last(settings).contains("dotbaction:backupRestore:import"));
        return settings;
    }

    /** The file that the restore tests pick, in a folder of the storage. */
    private static File chosen() {
        // Resolved against whatever external storage directory is in effect when called.
        return new File(Environment.getExternalStorageDirectory(), "Download/chosen.tbf");
    }

    /** Restores the chosen file holding {@code content}; returns the report that the page shows. */
    private String restore(String content) throws Exception {
        start(null);
        WebView settings = openBackupSettings();
        // Takes the pending speech check off the queue, so the next started-for-result intent is
        // the file browser.
        shadowOf(a).getNextStartedActivityForResult();
        send(settings, "backupRestore:import");
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION", pick.intent.getAction());
        // The browser is opened at /sdcard.
        assertEquals("/sdcard", pick.intent.getStringExtra(FileBrowserActivity.DIRECTORY_PATH));

        File chosen = chosen();
        // Creates the Download folder, which does not exist in the test storage.
        chosen.getParentFile().mkdirs();
        Files.write(chosen.toPath(), content.getBytes(StandardCharsets.UTF_8));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(FileBrowserActivity.FILE_PATH_RET, chosen.getAbsolutePath()));
        idle();
        // The confirm dialog names only the file, not its folder.
        assertEquals("Import chosen.tbf?", title());
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(a.mWebView, "dotbaction:stopSpinner:");
        send(a.mWebView, "stopSpinner:");
        assertEquals(View.GONE, a.spinner.getVisibility());
        return message();
    }

    private void failCheckAndTapSpeak() {
        IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
        // A failing check, then a tap on Speak, which leads to the install offer or the no-engine
        // message.
        shadowOf(a).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        a.speakDAVBtn.performClick();
        idle();
    }

    private static String last(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    /** Waits, 30 seconds at most, for a background thread to have {@code part} loaded into {@code page}. */
    private static void waitFor(WebView page, String part) throws InterruptedException {
        // 3000 rounds of 10 ms allow about 30 seconds; String.valueOf keeps a page with no loads
        // from throwing, and idling each round runs what the background thread posted.
        for (int i = 0; i < 3000 && !String.valueOf(last(page)).contains(part); i++) {
            Thread.sleep(10);
            idle();
        }
        // The assertion message shows the last load when the wait times out.
        assertTrue(last(page), String.valueOf(last(page)).contains(part));
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static AlertDialog dialog() {
        // The most recently created alert dialog, whether or not it is still showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        // idle runs whatever the button's handler posted.
        dialog().getButton(button).performClick();
        idle();
    }

    private SharedPreferences prefs() {
        return a.getSharedPreferences(TouchBibleLibrary.PREFS_NAME, 0);
    }

    private String firstVerse() {
        return prefs().getString(TouchBibleLibrary.First_Verse_To_Load, null);
    }

    /** The notes as "title|body", the welcome note by its title alone. */
    private List<String> notes() {
        List<String> rows = new ArrayList<>();
        // Ordered by id, so rows come in insertion order; bodies are trimmed because the import
        // adds a space to each.
        try (Cursor c = a.eventsData.getReadableDatabase().rawQuery("select title, body from personalNotes order by id", null)) {
            while (c.moveToNext()) {
                rows.add(WELCOME.equals(c.getString(0)) ? WELCOME : c.getString(0) + "|" + c.getString(1).trim());
            }
        }
        return rows;
    }

    private boolean screenKeptOn() {
        // Tests the keep-screen-on bit of the window flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int icon() {
        // The drawable resource the button's current background was created from.
        return shadowOf(a.speakDAVBtn.getBackground()).getCreatedFromResId();
    }
}
