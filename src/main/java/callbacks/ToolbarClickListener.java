/*
 * One click handler class serves every toolbar and note button, and each instance is bound to the
 * index it was built with. Most indices forward to page functions through runJs. The note buttons
 * save the editor, hide it, or do both, and play toggles between stopping speech and asking the
 * page to read the chapter. Extras is the only button that changes a native view directly.
 */
package callbacks;

import android.view.View;

import com.fenvetec.touchbible.MainActivity;

public class ToolbarClickListener implements View.OnClickListener {

    private final MainActivity activity;
    private final int button;

    public ToolbarClickListener(MainActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Indices outside 0 to 11 match no case, so the click does nothing.
        switch (button) {
            case 0: // nextCh
                activity.runJs("goNextChapter();");
                break;
            case 1: // SaveCloseNote
                activity.saveNote();
                closeNoteView();
                break;
            case 2: // HideNote
                closeNoteView();
                break;
            case 3: // prevCh
                activity.runJs("goPrevChapter();");
                break;
            case 4: // lookuptop
                activity.runJs("openLookup();");
                break;
            case 5: // searchtop
                activity.runJs("openSearch();");
                break;
            case 6: // extrastop
                activity.extrasLayout.setVisibility(View.VISIBLE);
                break;
            case 7: // settingstop
                activity.runJs("openSettings();");
                break;
            case 8: // notesDock
                activity.loadNotesList();
                break;
            case 9: // playtop
                // tts can be null before speech is set up, and then play always asks the page to
                // read.
                if (activity.tts != null && activity.tts.isSpeaking()) {
                    activity.stopSpeaking();
                    activity.runJs("readingStopped();");
                } else {
                    activity.runJs("readChapter();");
                }
                break;
            case 10: // bookmarkDock
                activity.loadBookmarks();
                break;
            case 11: // SaveNote
                activity.saveNote();
                break;
        }
    }

    /**
     * Closing clears the noteViewOpen flag and hides the keyboard. SaveCloseNote saves before
     * this, while HideNote closes without saving.
     */
    private void closeNoteView() {
        activity.noteView.setVisibility(View.GONE);
        activity.noteViewOpen = false;
        MainActivity.hideKeyboard(activity);
    }
}
