/*
 * Dialog button handler that always finishes the activity. When its action is 0, it first tries to
 * open a market details page for a WebView package.
 */
package callbacks;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenvetec.touchbible.MainActivity;

public class ExitDialogListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;
    private final int action;

    public ExitDialogListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action == 0) {
            // Without an app for market: links, startActivity throws ActivityNotFoundException.
            // The exception is swallowed so that finish still runs.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.webview")));
            } catch (ActivityNotFoundException ignore) {}
        }
        activity.finish();
    }
}
