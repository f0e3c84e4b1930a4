package com.fenvetec.touchbible;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** ShadowWebView keeps only the last URL loaded; this keeps them all, and refuses calls off the UI thread as a WebView does. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Copy-on-write, so a test can read the list while a bridge thread adds to it.
     */
    final List<String> loads = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // A real WebView rejects calls from other threads. Throwing here makes tests catch scripts
        // that weren't posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A WebView method was called off the UI thread: " + url);
        }
        loads.add(url);
        super.loadUrl(url);
    }

    /** Every URL loaded into {@code page}, in order. */
    public static List<String> loads(WebView page) {
        // Throws ClassCastException unless this class is the view's shadow through @Config.
        return ((RecordingWebView) Shadow.extract(page)).loads;
    }
}
