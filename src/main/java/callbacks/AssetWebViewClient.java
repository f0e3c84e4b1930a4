/*
 * Serves the WebView's requests from the app's assets through a WebViewAssetLoader. Once a page
 * finishes loading, it reveals the WebView by restoring full opacity.
 */
package callbacks;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.fenvetec.touchbible.MainActivity;

public class AssetWebViewClient extends WebViewClient {

    private final WebViewAssetLoader assetLoader;

    public AssetWebViewClient(MainActivity activity, WebViewAssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The loader returns null for URLs it doesn't match, and the WebView then fetches those
        // itself.
        return assetLoader.shouldInterceptRequest(request.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // onCreate dims the page while it loads
        view.setAlpha(1.0f);
    }
}
