/*
 * Reacts to the speech engine's start-up. On success it picks UK English only when the engine
 * reports that exact country variant, and otherwise US English. On failure it hands over to the
 * activity's installation check.
 */
package callbacks;

import android.speech.tts.TextToSpeech;

import com.fenvetec.touchbible.MainActivity;

import java.util.Locale;

public class TtsInitListener implements TextToSpeech.OnInitListener {

    private final MainActivity activity;

    public TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (activity.tts.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                activity.tts.setLanguage(Locale.UK);
            } else {
                activity.tts.setLanguage(Locale.US);
            }
        } else {
            activity.checkTtsInstalled();
        }
    }
}
