/*
 * Dialog button handler that dismisses the note dialog and invalidates the main WebView so that it
 * redraws.
 */
package callbacks;

import android.content.DialogInterface;

import com.fenvetec.touchbible.MainActivity;

public class CloseNoteListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;

    public CloseNoteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.mainWebView.invalidate();
    }
}
