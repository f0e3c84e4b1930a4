/*
 * Handles the three answers of the speech-install dialog, chosen by the choice index. Choice 0
 * stores "use" and starts the engine's data installer, and choice 1 stores "not-available" and
 * hides play both on the page and in the toolbar. Any other choice stores "install" so the
 * question can come back later. Every answer goes through setTtsStatus, which keeps the preference
 * and the activity's ttsStatus field the same.
 */
package callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.widget.Button;

import com.fenvetec.touchbible.MainActivity;

public class SpeechInstallListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;
    private final SharedPreferences.Editor editor;
    private final int choice;

    public SpeechInstallListener(MainActivity activity, SharedPreferences.Editor editor, int choice) {
        this.activity = activity;
        this.editor = editor;
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (choice == 0) {
            // Install Speech
            setTtsStatus("use");
            Intent installIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            // resolveActivity is null when no app handles the install action, and starting it
            // would then throw, so the activity's fallback message is shown instead.
            if (installIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(installIntent);
            } else {
                activity.showTtsUnavailable();
            }
        } else if (choice == 1) {
            // Don't Install
            setTtsStatus("not-available");
            activity.mainWebView.loadUrl("javascript:$(\"#play-pause\").css(\"display\", \"none\");");
            activity.playButton.setVisibility(Button.GONE);
        } else {
            // Try Later
            setTtsStatus("install");
        }
    }

    private void setTtsStatus(String status) {
        editor.putString("ttsStatus", status);
        // commit writes synchronously, so the status is on disk before ttsStatus changes and the
        // handler returns.
        editor.commit();
        activity.ttsStatus = status;
    }
}
