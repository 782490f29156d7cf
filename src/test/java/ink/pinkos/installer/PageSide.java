/*
 * Shared base for the app's Robolectric tests. It launches the installer activity, takes one end
 * of the message channel the app created, and speaks the page's JSON protocol through it. Requests
 * carry numeric ids, and answers are found by polling every received message for that id while
 * running the main looper. The same class stands in for the user: it reads the text of the topmost
 * dialog or the activity, finds views by text or content description, and clicks them.
 */
package ink.pinkos.installer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Start;

/** Plays the installer page's side of the channel against the started app, and its user. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageSide {
    /**
     * Set anew before each test; subclasses may replace both fields with their own activity and
     * port.
     */
    InstallerActivity activity;
    RoboWebMessagePort port;
    /**
     * ask numbers requests from 1001 upward, clear of the fixed id 1 that picks use.
     */
    private int next = 1000;

    @Before public void launch() {
        activity = (InstallerActivity) Start.launch();
        // The second port of the first created channel is the end this test speaks through as the
        // page.
        port = shadowOf(Start.page(activity)).getCreatedPorts().get(0)[1];
    }

    static JSONObject json(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        // Arguments alternate key, value; a key that is not a String fails the cast.
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    void post(JSONObject message) {
        port.postMessage(new WebMessage(message.toString()));
        // Runs queued main-looper work so the app has handled the message.
        idle();
    }

    /** The page picks the first reader the chooser offers, already permitted; gives the answer. */
    JSONObject pickFirst() throws Exception {
        post(json("id", 1, "op", "pick"));
        // Choosing the first item in the reader chooser completes the pick with id 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        return answer(1);
    }

    /** Sends a request and waits for its answer. */
    JSONObject ask(String op, Object... fields) throws Exception {
        JSONObject request = json(fields).put("op", op).put("id", ++next);
        post(request);
        return answer(next);
    }

    JSONObject answer(int id) throws Exception {
        // Polls for up to 30 seconds, sleeping 2 ms between checks. Each turn runs the main
        // looper, because answers can be posted from the app's other threads.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            idle();
            // Every message received so far is searched again, so ids must not repeat within a
            // test.
            for (JSONObject message : messages()) if (message.optInt("id", -1) == id) return message;
        }
        throw new AssertionError("no answer to " + id);
    }

    List<JSONObject> messages() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String text : port.getReceivedMessages()) out.add(new JSONObject(text));
        return out;
    }

    /** The last {"action":...} the screens sent, as "name args". */
    String action() throws Exception {
        String last = null;
        for (JSONObject message : messages())
            if (message.has("action")) last = message.getString("action") + " " + message.get("args");
        return last;
    }

    void ui(String kind, Object... fields) throws Exception {
        // UI events travel as op "ui" with the fields and their kind nested under event.
        post(json("op", "ui", "event", json(fields).put("kind", kind)));
    }

    /** Waits for work on the app's threads until the screen shows this text. */
    void await(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !screen().contains(text); Thread.sleep(2)) {
            // Fails with the current screen text after 30 seconds.
            if (System.currentTimeMillis() > end) throw new AssertionError(text + " not in " + screen());
            idle();
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Presses the latest alert's positive button. */
    static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** What the topmost dialog, or else the activity, shows. */
    String screen() {
        return Start.texts(top(), new StringBuilder()).toString();
    }

    private View top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs that are no longer showing are skipped, so a dismissed dialog never hides the
        // activity.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** Taps the view that shows this text, on the topmost dialog or else the activity. */
    void tap(String text) {
        View found = find(text);
        assertNotNull(text + " in " + screen(), found);
        while (!found.isClickable()) found = (View) found.getParent();
        found.performClick();
        idle();
    }

    View find(String text) { return find(top(), text); }

    private static View find(View view, String text) {
        // Matches exact text or content description, depth first, and returns the first match
        // found.
        if (text.equals(view.getContentDescription())
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
