/*
 * Tests the verifyDownload request by posting it with an id and a type, taking the newest alert
 * dialog and the WebView it shows, driving that WebView's client by hand and then reading the
 * answer kept for the id. The child field carries the WebView from verify to navigate, so each
 * test calls verify before navigate.
 */
package ink.pinkos.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Start;

public class VerifyTest extends PageSide {
    private WebView child;

    private AlertDialog verify(int id, String type) throws Exception {
        post(json("id", id, "op", "verifyDownload", "type", type));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        child = (WebView) shadowOf(dialog).getView();
        return dialog;
    }

    private boolean navigate(String address, boolean mainFrame) {
        // The client's shouldOverrideUrlLoading result is returned, true meaning the load is
        // blocked; idle() is called first so the asserts that follow run after it.
        boolean blocked = shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, Start.request(address, mainFrame));
        idle();
        return blocked;
    }

    @Test public void successAddressAnswersAndClosesTheDialog() throws Exception {
        AlertDialog dialog = verify(7, "firmware");
        assertEquals("安装包下载验证", shadowOf(dialog).getTitle());
        assertEquals("https://installer-host.example/android-verify/verify.html#firmware", shadowOf(child).getLastLoadedUrl());
        // finish loads the page through the client's interceptor and gives the body, which must
        // name the success address.
        assertTrue(Start.finish(child).contains("/android-verify/success"));
        // An https subframe loads (false), while a plain http one is blocked (true).
        assertFalse(navigate("https://challenge.example/frame", false));
        assertTrue(navigate("http://challenge.example/frame", false));
        // Reaching the success address in the main frame answers id 7 with no error field, closes
        // the dialog and destroys its WebView.
        assertTrue(navigate("https://installer-host.example/android-verify/success", true));
        assertEquals("{\"id\":7}", answer(7).toString());
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    @Test public void failureCancelAndOtherTypesAnswerErrors() throws Exception {
        verify(8, "resources");
        navigate("https://installer-host.example/android-verify/failure", true);
        assertEquals("NetworkError", answer(8).getString("error"));
        AlertDialog dialog = verify(9, "firmware");
        // Pressing the negative button answers AbortError and must still destroy the WebView.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("AbortError", answer(9).getString("error"));
        assertTrue(shadowOf(child).wasDestroyCalled());
        // A type other than firmware or resources gets NotSupportedError.
        assertEquals("NotSupportedError", ask("verifyDownload", "type", "fonts").getString("error"));
    }
}
