/*
 * Exposes serial ports on Android USB devices through a small guarded API. candidates lists CDC
 * ACM devices of vendor 0x303a, select records one permitted device, ports reports it, and open
 * creates a port stamped with a fresh generation number. read, write and signals accept only
 * requests whose session and device match that open port. end, detach and shutdown close the port,
 * and failures surface as IOExceptions whose messages are DOM exception names.
 */
package ink.pinkos.installer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gives access-controlled serial access to a selected CDC ACM device of vendor 0x303a. */
final class SerialHost {
    private final UsbManager usb;
    /**
     * Each open takes the next number, so requests from an earlier session never match a later
     * port.
     */
    private final AtomicInteger generations = new AtomicInteger();
    private volatile UsbDevice selected;
    private volatile UsbSerialPort active;
    private volatile int generation;
    /**
     * Ids of the other matching devices present when the selection was made; ports uses them to
     * tell a reattached device from ones already there.
     */
    private final Set<Integer> otherDevices = new HashSet<>();
    /**
     * -1 means no device has ever been selected, which disables the reselect offer in ports.
     */
    private int previousProduct = -1;
    SerialHost(UsbManager usb) { this.usb = usb; }

    List<UsbDevice> candidates() {
        List<UsbDevice> result = new ArrayList<>();
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usb))
            if (driver instanceof CdcAcmSerialDriver && driver.getDevice().getVendorId() == 0x303a) result.add(driver.getDevice());
        return result;
    }

    synchronized JSONObject select(UsbDevice device) throws Exception {
        if (!candidates().contains(device) || !usb.hasPermission(device)) throw new IOException("NotAllowedError");
        // The selection cannot change while a port is open, but the same device may be selected
        // again.
        if (active != null && !device.equals(selected)) throw new IOException("InvalidStateError");
        if (!device.equals(selected)) {
            // The snapshot is taken only when the selection changes, so reselecting the same
            // device keeps the earlier one.
            previousProduct = device.getProductId(); otherDevices.clear();
            for (UsbDevice existing : candidates()) if (!existing.equals(device)) otherDevices.add(existing.getDeviceId());
        }
        selected = device;
        return info(device);
    }
    private JSONObject info(UsbDevice device) throws Exception { return new JSONObject().put("device", device.getDeviceId()).put("usbVendorId", device.getVendorId()).put("usbProductId", device.getProductId()); }
    synchronized JSONArray ports() throws Exception {
        UsbDevice device = selected; JSONArray result = new JSONArray();
        if (device != null && candidates().contains(device) && usb.hasPermission(device)) result.put(info(device));
        // After a detach, offer devices of the same product that were not present when the selection was made.
        else if (device == null && previousProduct >= 0)
            for (UsbDevice candidate : candidates())
                if (candidate.getProductId() == previousProduct && !otherDevices.contains(candidate.getDeviceId()))
                    result.put(info(candidate).put("reselect", true));
        return result;
    }
    synchronized int open(int deviceId, int baud) throws Exception {
        UsbDevice device = selected;
        if (active != null) throw new IOException("InvalidStateError");
        // The caller must open the currently selected device by its id; a stale id after detach
        // fails here.
        if (device == null || device.getDeviceId() != deviceId) throw new IOException("NetworkError");
        if (!usb.hasPermission(device)) throw new IOException("NotAllowedError");
        // Only 115200 and 921600 baud are accepted.
        if (baud != 115200 && baud != 921600) throw new IOException("NotSupportedError");
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (!(driver instanceof CdcAcmSerialDriver)) throw new IOException("NotFoundError");
        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) throw new IOException("NetworkError");
        UsbSerialPort opened = driver.getPorts().get(0);
        // Uses 8 data bits, 1 stop bit and parity 0; on any failure both the port and the
        // connection are closed before rethrowing.
        try { opened.open(connection); opened.setParameters(baud, 8, 1, 0); opened.setDTR(true); }
        catch (Exception e) { try { opened.close(); } catch (Exception ignored) {} connection.close(); throw e; }
        // For example, the first open returns 1 and a reopen returns 2, after which requests still
        // carrying session 1 fail in port.
        generation = generations.incrementAndGet(); active = opened; return generation;
    }
    private synchronized UsbSerialPort port(JSONObject request) throws Exception {
        if (active == null || generation != request.getInt("session") || active.getDriver().getDevice().getDeviceId() != request.getInt("device")) throw new IOException("NetworkError");
        return active;
    }
    /**
     * Waits up to 100 ms, and a count of 0 yields an empty string.
     */
    String read(JSONObject request) throws Exception { byte[] buffer = new byte[16_384]; int count = port(request).read(buffer, 100); return Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP); }
    void write(JSONObject request) throws Exception { port(request).write(Base64.decode(request.getString("data"), Base64.DEFAULT), 2500); }
    void signals(JSONObject request) throws Exception {
        UsbSerialPort opened = port(request);
        if (request.has("requestToSend")) opened.setRTS(request.getBoolean("requestToSend"));
        if (request.has("dataTerminalReady")) opened.setDTR(request.getBoolean("dataTerminalReady"));
        // RTS and DTR are applied before this check, so they take effect even when break is
        // refused.
        if (request.optBoolean("break")) throw new IOException("NotSupportedError");
    }
    /**
     * A closing number from an older session is ignored, so it cannot close a newer port.
     */
    synchronized void end(int closing) { if (closing != generation) return; UsbSerialPort closed = active; active = null; if (closed != null) try { closed.close(); } catch (IOException ignored) {} }
    /**
     * Clearing the selection makes ports take its reselect branch.
     */
    synchronized void detach(UsbDevice device) { if (device.equals(selected)) { selected = null; end(generation); } }
    synchronized void shutdown() { selected = null; end(generation); }
}
