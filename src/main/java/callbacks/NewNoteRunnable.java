/*
 * Runnable that only makes the note editor panel visible, so it can be posted to run later on the
 * UI thread.
 */
package callbacks;

import android.view.View;

import com.fenvetec.touchbible.MainActivity;

public class NewNoteRunnable implements Runnable {

    private final MainActivity activity;

    public NewNoteRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.noteView.setVisibility(View.VISIBLE);
    }
}
