/*
 * Tests the USB serial bridge that the page reaches through request messages. The test plugs stub
 * readers and answers the permission broadcast as the system would. It then drives the pick, open,
 * write, read, signals and close operations, checking both the error names returned and what
 * reached the stub device. Detaching a reader must end its session and list it again for
 * reselection.
 */
package ink.pinkos.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Reader;

public class SerialTest extends PageSide {
    /** The system's answer to a permission request, as the PendingIntent the app handed over. */
    private void answerPermission(Reader reader, boolean granted) throws Exception {
        // The app's pending intent is fetched with FLAG_NO_CREATE, so it must already exist with
        // this action and package. The broadcast then delivers the device and the grant flag.
        if (granted) activity.getSystemService(UsbManager.class).grantPermission(reader.device);
        PendingIntent.getBroadcast(activity, 0, new Intent("ink.pinkos.installer.USB_PERMISSION")
                .setPackage(activity.getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE)
                .send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader.device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    /**
     * Posts a pick with id 1 without waiting, because the answer comes only after the chooser and
     * the permission step.
     */
    private void postPick() throws Exception { post(json("id", 1, "op", "pick")); }

    static String base64(String text) { return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); }

    @Test public void pickWithoutReaderShowsHelpAndNotFound() throws Exception {
        // With no reader plugged in, the pick fails and a help dialog opens.
        assertEquals("NotFoundError", ask("pick").getString("error"));
        assertEquals("未找到阅读器", shadow().getTitle());
    }

    private static ShadowAlertDialog shadow() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void pickAsksPermissionAndTheBroadcastCompletesIt() throws Exception {
        Reader reader = Reader.plug(2, 0x1001, false);
        postPick();
        // A chooser item shows vendor and product in hex and the device number.
        assertEquals("Espressif USB · 303A:1001 · #1002", shadow().getItems()[0].toString());
        shadow().clickOnItem(0);
        idle();
        // A second pick while the first awaits permission is refused.
        assertEquals("InvalidStateError", ask("pick").getString("error"));
        answerPermission(reader, true);
        // The pending pick with id 1 is answered only once permission has been granted.
        JSONObject info = answer(1).getJSONObject("value");
        assertEquals(1002, info.getInt("device"));
        assertEquals(0x303a, info.getInt("usbVendorId"));
    }

    @Test public void cancelledOrRefusedPicksFail() throws Exception {
        Reader reader = Reader.plug(2, 0x1001, false);
        postPick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling the chooser answers the pick as not found.
        assertEquals("NotFoundError", answer(1).getString("error"));
        post(json("id", 2, "op", "pick"));
        shadow().clickOnItem(0);
        answerPermission(reader, false);
        // A refused permission fails the pick and shows a toast.
        assertEquals("NotAllowedError", answer(2).getString("error"));
        assertEquals("USB 授权失败，请重新连接并允许访问。", ShadowToast.getTextOfLatestToast());
    }

    /** Picks and opens a permitted reader; gives the session. */
    private int open(Reader reader) throws Exception {
        pickFirst();
        // 9600 baud is not supported.
        assertEquals("NotSupportedError", ask("open", "device", 1002, "baudRate", 9600).getString("error"));
        int session = ask("open", "device", 1002, "baudRate", 921600).getInt("value");
        // 921600 little-endian, one stop bit, no parity, eight data bits; DTR raised.
        assertEquals("[0, 16, 14, 0, 0, 0, 8]", Arrays.toString(reader.lineCoding));
        // Opening sets the control lines once.
        assertEquals(1, reader.lines);
        return session;
    }

    @Test public void serialPortWritesReadsSignalsAndCloses() throws Exception {
        Reader reader = Reader.plug(2, 0x1001, true);
        int session = open(reader);
        // A second open on an already open device fails, whatever the speed.
        assertEquals("InvalidStateError", ask("open", "device", 1002, "baudRate", 115200).getString("error"));
        assertFalse(ask("write", "device", 1002, "session", session, "data", base64("hello")).has("error"));
        assertEquals("hello", reader.received.toString("UTF-8"));
        reader.send("ready".getBytes(StandardCharsets.UTF_8));
        assertEquals(base64("ready"), ask("read", "device", 1002, "session", session).getString("value"));
        // A read with nothing waiting answers with an empty string, not an error.
        assertEquals("", ask("read", "device", 1002, "session", session).getString("value"));
        assertEquals("NotSupportedError", ask("signals", "device", 1002, "session", session,
                "requestToSend", true, "dataTerminalReady", false, "break", true).getString("error"));
        // The break request is refused, yet the reader records a second control-line setting.
        assertEquals(2, reader.lines);
        // Closing a different session number leaves this one writable.
        ask("close", "session", session - 1);
        assertFalse(ask("write", "device", 1002, "session", session, "data", base64("!")).has("error"));
        ask("close", "session", session);
        assertEquals("NetworkError", ask("write", "device", 1002, "session", session, "data", base64("!")).getString("error"));
    }

    @Test public void detachEndsThePortAndOffersTheReaderAgain() throws Exception {
        Reader reader = Reader.plug(2, 0x1001, true);
        // A second permitted reader becomes device 1003.
        Reader.plug(3, 0x1001, true);
        int session = open(reader);
        reader.unplug();
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device));
        idle();
        // The page is told which device went away.
        assertTrue(port.getReceivedMessages().contains("{\"detached\":1002}"));
        assertEquals("NetworkError", ask("read", "device", 1002, "session", session).getString("error"));
        Reader.plug(4, 0x1001, true);
        // Only the newly plugged 1004 is listed, marked for reselection; 12346 and 4097 are 0x303A
        // and 0x1001.
        assertEquals("[{\"device\":1004,\"usbVendorId\":12346,\"usbProductId\":4097,\"reselect\":true}]",
                ask("ports").getString("value"));
    }
}
