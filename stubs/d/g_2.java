/*
 * Stand-in for d.g_2, the obfuscated library base class of MainActivity, whose real package
 * its name doesn't tell. MainActivity calls only android.app.Activity members through it,
 * so this stand-in is a plain Activity and adds nothing.
 */
package d;

import android.app.Activity;

public class g_2 extends Activity {
}
