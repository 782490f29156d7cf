package ink.pinkos.installer;

import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

/** Answers the installer host's addresses from the app's assets where it holds them. */
class InstallerPages extends WebViewClient {
    private final AssetManager assets;
    private final boolean elsewhere;

    InstallerPages(AssetManager assets, boolean elsewhere) {
        this.assets = assets;
        this.elsewhere = elsewhere;
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String address = request.getUrl().toString();
        if (address.startsWith("https://installer-host.example/")) {
            String path = request.getUrl().getPath().substring(1);
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", assets.open(path));
            } catch (IOException missing) {
                return null;
            }
        }
        // The verify page's check runs in https subframes from other hosts, which its override
        // lets through; the main page loads nothing from anywhere but the installer host.
        return elsewhere ? null : new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null,
                new ByteArrayInputStream(new byte[0]));
    }
}
