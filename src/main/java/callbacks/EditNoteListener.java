/*
 * Dialog button handler that moves from reading a note to editing it. It sets noteViewOpen, which
 * the toolbar's close path later clears, and shows the editor.
 */
package callbacks;

import android.content.DialogInterface;
import android.view.View;

import com.fenvetec.touchbible.MainActivity;

public class EditNoteListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;

    public EditNoteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // showNote has filled the editor and openNoteView has set noteId
        activity.noteViewOpen = true;
        activity.noteView.setVisibility(View.VISIBLE);
    }
}
