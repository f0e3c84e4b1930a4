/*
 * Drives the file browser activity under Robolectric on a temporary folder tree. Each test opens
 * the browser with an intent that carries a start directory, reads the shown folder and list rows
 * back from its views, taps rows and the up and close buttons, and checks the result the activity
 * finishes with. open sets the browser field that every other helper reads, so it must run first.
 * Each interaction is followed by idling the main looper, so posted list updates are in place
 * before the asserts.
 */
package com.fenvetec.touchbiblelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file browser that the notes restore opens. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    /**
     * Each test gets a fresh folder, which the rule deletes when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced by each call to open.
     */
    private FileBrowserActivity browser;

    @Test
    public void listsAFolderOpensASubfolderGoesUpAndReturnsTheTappedFile() throws Exception {
        File top = tmp.newFolder("top");
        File backups = new File(top, "backups");
        assertTrue(backups.mkdir());
        File chosen = new File(backups, "TouchBible_Notes_2026-12-1-7.tbf");
        assertTrue(chosen.createNewFile());
        assertTrue(new File(top, "a.txt").createNewFile());

        open(top.getPath());
        assertEquals(top.getAbsolutePath(), shownFolder());
        // Folders show with a trailing slash, and the path shown is absolute even though open was
        // given getPath().
        assertEquals(Arrays.asList("a.txt", "backups/"), shownEntries());

        // Row 1 is "backups/"; tapping a folder opens it in place instead of finishing.
        tap(1);
        assertEquals(backups.getAbsolutePath(), shownFolder());
        assertEquals(Arrays.asList(chosen.getName()), shownEntries());

        // Up goes to the parent folder and lists it again.
        browser.findViewById(R.id.upDirectoryButton).performClick();
        idle();
        assertEquals(top.getAbsolutePath(), shownFolder());

        // tap(1) enters backups again and tap(0) picks its only file; picking a file finishes with
        // RESULT_OK and the file's absolute path under FILE_PATH_RET.
        tap(1);
        tap(0);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(chosen.getAbsolutePath(),
                shadowOf(browser).getResultIntent().getStringExtra(FileBrowserActivity.FILE_PATH_RET));
    }

    @Test
    public void aFolderThatCannotBeListedShowsNothingUpLeavesItAndCloseCancels() throws Exception {
        File top = tmp.newFolder("top");
        // This folder is never created, so it cannot be listed; the browser still shows its path
        // with an empty list.
        File missing = new File(top, "sdcard");
        open(missing.getPath());
        assertEquals(missing.getAbsolutePath(), shownFolder());
        assertEquals(Arrays.asList(), shownEntries());

        // Up works from a folder that does not exist and shows its parent.
        browser.findViewById(R.id.upDirectoryButton).performClick();
        idle();
        assertEquals(top.getAbsolutePath(), shownFolder());

        // Close finishes with RESULT_CANCELED.
        browser.findViewById(R.id.closeBrowserButton).performClick();
        idle();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
    }

    /** Opens the browser on {@code path} as TouchBibleLibrary.loadFileList does. */
    private void open(String path) {
        // An explicit intent to the browser class that carries the same action and DIRECTORY_PATH
        // extra the library sends.
        Intent intent = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION")
                .setClass(RuntimeEnvironment.getApplication(), FileBrowserActivity.class)
                .putExtra(FileBrowserActivity.DIRECTORY_PATH, path);
        browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        idle();
    }

    private void tap(int position) {
        // performItemClick returns false when no item listener handles the click, so a tap that
        // does nothing fails the test at once.
        assertTrue(shadowOf(list()).performItemClick(position));
        idle();
    }

    private ListView list() {
        return browser.findViewById(R.id.fileListView);
    }

    private String shownFolder() {
        return ((TextView) browser.findViewById(R.id.currentDirectoryTextView)).getText().toString();
    }

    private List<String> shownEntries() {
        ListAdapter adapter = list().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf compares rows by their toString text and turns a null item into
            // "null" instead of throwing.
            entries.add(String.valueOf(adapter.getItem(i)));
        }
        return entries;
    }

    private static void idle() {
        // Robolectric queues main-thread work instead of running it at once; this runs everything
        // queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
