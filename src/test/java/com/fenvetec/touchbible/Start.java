/*
 * Starts one activity, picked by the activity system property, through its launch lifecycle and
 * then runs the tasks waiting on the main looper. It prints the visible view tree, one indented
 * line per view, then draws the decor view into a bitmap and writes it as a PNG. screenClass turns
 * the property into a class, and print walks the tree recursively. The NATIVE graphics mode
 * declared on the class lets the canvas hold real pixels.
 */
package com.fenvetec.touchbible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts one screen of the app under Robolectric, as Android would, prints what it holds and
 * saves a PNG of its window under target/. Not a test: run it with
 * mvn -B -q test -Dtest=Start -Dactivity=MainActivity|TouchBibleKJV|TouchBible
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle that follows runs anything those steps posted, so the printed tree and the picture
        // show the settled screen.
        Activity activity = Robolectric.buildActivity(screenClass(name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        print(root, "  ");

        // The bitmap takes the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException if layout left the width or height at zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, e.g. target/TouchBibleKJV.png; PNG is
        // lossless, so the quality argument of 100 has no effect.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(String name) throws ClassNotFoundException {
        // A name with a dot is taken as fully qualified and gets no package search.
        if (name.contains(".")) {
            return (Class<? extends Activity>) Class.forName(name);
        }
        // Short names are tried in each package in order, e.g. "TouchBibleKJV" fails in the first
        // package and loads from the second; the first match wins.
        for (String pkg : new String[] {"com.fenvetec.touchbible.", "com.fenvetec.touchbiblekjvonly."}) {
            try {
                return (Class<? extends Activity>) Class.forName(pkg + name);
            } catch (ClassNotFoundException ignore) {
            }
        }
        // Reached only when neither package holds the name.
        throw new ClassNotFoundException(name);
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree as well, because children are visited only
        // further down.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        // Only ids above 0x7f000000 get their resource entry name; views with no id or a lower id
        // print just the class name.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            if (web.getLastLoadDataWithBaseURL() != null) {
                ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
                // The lazy group takes the text of the first title element; since the dot does not
                // match a line break, a title split over lines is not found and prints as empty
                // quotes.
                java.util.regex.Matcher title = java.util.regex.Pattern.compile("<title>(.*?)</title>").matcher(data.data);
                line += " page \"" + (title.find() ? title.group(1) : "") + "\" at " + data.baseUrl;
            } else {
                // A WebView that never loaded anything prints "page null".
                line += " page " + web.getLastLoadedUrl();
            }
        } else if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level indents its children by two more spaces.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
