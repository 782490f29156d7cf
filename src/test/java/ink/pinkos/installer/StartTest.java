/*
 * Tests start-up and page loading. The home screen must show its entries, and the page must be
 * loaded from the installer host. A second page-finished event must not open another channel, and
 * rotating the phone must keep the same activity and a working channel. InstallerPages is also
 * tested directly: it serves assets from the installer host and blocks other hosts only on the
 * main page.
 */
package ink.pinkos.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.Start;

public class StartTest extends PageSide {
    @Test public void launcherOpensHomeAndPostsTheChannelOnce() {
        for (String text : new String[] {"阅读器管理", "固件版本", "继续初始化", "备份到手机", "从备份恢复", "连接并安装 PinkOS"})
            assertTrue(text, screen().contains(text));
        WebView page = Start.page(activity);
        assertEquals("https://installer-host.example/android-client/index.html", shadowOf(page).getLastLoadedUrl());
        // Finishing the page once opens the channel; a later finish for another address must not
        // open a second one.
        Start.finish(page);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://installer-host.example/other.html");
        assertEquals(1, shadowOf(page).getCreatedPorts().size());
    }

    @Test public void turningThePhoneKeepsThePageAndItsChannel() throws Exception {
        // Built here, not through the shared launch, so the controller is at hand for the
        // configuration change.
        ActivityController<InstallerActivity> turning = Robolectric.buildActivity(InstallerActivity.class).setup();
        activity = turning.get();
        Start.finish(Start.page(activity));
        port = shadowOf(Start.page(activity)).getCreatedPorts().get(0)[1];
        Configuration upright = activity.getResources().getConfiguration();
        Configuration turned = new Configuration(upright);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swapping width and height mimics turning the phone.
        turned.screenWidthDp = upright.screenHeightDp;
        turned.screenHeightDp = upright.screenWidthDp;
        // The activity handles the change itself and is not recreated.
        assertSame(activity, turning.configurationChange(turned).get());
        // The original channel still answers requests.
        assertEquals("[]", ask("ports").getString("value"));
    }

    @Test public void pagesAnswerFromAssetsAndRefuseOtherHostsOnTheMainPage() throws Exception {
        InstallerPages main = new InstallerPages(activity.getAssets(), false);
        // The fragment does not affect the asset path, and the content type is guessed from the
        // .html name.
        WebResourceResponse page = main.shouldInterceptRequest(null,
                Start.request("https://installer-host.example/android-verify/verify.html#firmware", true));
        assertEquals("text/html", page.getMimeType());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        page.getData().transferTo(body);
        assertTrue(body.toString("UTF-8").contains("/android-verify/success"));
        // A host path with no asset behind it returns null, leaving the request to the network.
        assertNull(main.shouldInterceptRequest(null, Start.request("https://installer-host.example/releases.json", false)));
        WebResourceResponse refused = main.shouldInterceptRequest(null, Start.request("https://cdn.example/x.js", false));
        // The main page refuses other hosts with an empty 403; a client created with elsewhere
        // true lets them through.
        assertEquals(403, refused.getStatusCode());
        assertNull(new InstallerPages(activity.getAssets(), true)
                .shouldInterceptRequest(null, Start.request("https://cdn.example/x.js", false)));
    }
}
