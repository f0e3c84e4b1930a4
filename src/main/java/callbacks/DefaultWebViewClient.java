/*
 * WebViewClient that adds no behaviour, so every callback keeps the platform default.
 */
package callbacks;

import android.webkit.WebViewClient;

public class DefaultWebViewClient extends WebViewClient {
}
