/*
 * Starts the app under Robolectric as Android's launcher would: the launch intent comes from the
 * manifest, the page address is answered and finished as the WebView would, and the texts on the
 * screen are printed. Run by name only (README); the default test run leaves it out.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    /** Starts the launcher activity; its hidden page has loaded and finished. */
    public static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        finish(page(activity));
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent launch) {
        try { return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()); }
        catch (ClassNotFoundException missing) { throw new IllegalStateException(missing); }
    }

    public static WebView page(Activity activity) {
        ViewGroup host = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) host.getChildAt(0)).getChildAt(0);
    }

    /** Loads the view's last address through its client, as the WebView would; gives the body. */
    public static String finish(WebView view) {
        String address = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        String body = null;
        try {
            WebResourceResponse answer = client.shouldInterceptRequest(view, request(address, true));
            if (answer != null) body = new String(answer.getData().readAllBytes(), "UTF-8");
        } catch (IOException failure) { throw new IllegalStateException(failure); }
        client.onPageFinished(view, address);
        ShadowLooper.idleMainLooper();
        return body;
    }

    public static WebResourceRequest request(String address, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Every text on the screen, in order. */
    public static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test public void start() {
        Activity activity = launch();
        System.out.println("page: " + shadowOf(page(activity)).getLastLoadedUrl());
        System.out.print(texts(activity.getWindow().getDecorView(), new StringBuilder()));
    }
}
