/*
 * Stand-in for the reader (Metalio E-Ink4 Plus, ESP32-S31) on USB under Robolectric: a CDC ACM
 * device of vendor 0x303a with a communications interface and a data interface (bulk IN and OUT),
 * plugged into Robolectric's UsbManager shadow. What the app writes reaches it; what it sends comes
 * back through bulk IN reads. Its two shadows give each device its own id and send bulk transfers
 * the right way, which the stock ones don't.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

public final class Reader {
    private static final Map<String, Reader> plugged = new ConcurrentHashMap<>();
    public final UsbDevice device;
    /** Every byte the app wrote. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final LinkedBlockingDeque<byte[]> sending = new LinkedBlockingDeque<>();
    /** The last SET_LINE_CODING payload and SET_CONTROL_LINE_STATE value (bit 0 DTR, bit 1 RTS). */
    public volatile byte[] lineCoding;
    public volatile int lines;

    private Reader(UsbDevice device) { this.device = device; }

    private static UsbManager usb() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    /** Plugs a reader in at bus 1, address {@code address}, which gives device id 1000 + address. */
    public static Reader plug(int address, int product, boolean permitted) {
        UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {control, data});
        UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", address), 0x303a, product,
                0xef, 2, 1, "Espressif", "USB JTAG/serial debug unit", "1.0",
                new UsbConfiguration[] {configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Default());
        Reader reader = new Reader(device);
        plugged.put(device.getDeviceName(), reader);
        shadowOf(usb()).addOrUpdateUsbDevice(device, permitted);
        return reader;
    }

    public void unplug() {
        shadowOf(usb()).removeUsbDevice(device);
        plugged.remove(device.getDeviceName());
    }

    /** Queues bytes for the app's next bulk IN reads. */
    public void send(byte[] bytes) { sending.add(bytes); }

    /** Gives each device the id Android derives from its name: bus * 1000 + address. */
    @Implements(UsbDevice.class)
    public static final class Numbering {
        @Implementation protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    /** A connection to a plugged reader: control requests and bulk transfers reach that reader. */
    @Implements(UsbDeviceConnection.class)
    public static final class Link extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection real;

        private Reader reader() {
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            return plugged.get(device.getDeviceName());
        }

        @Implementation @Override
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            Reader reader = reader();
            if (reader == null) return -1;
            if (request == 0x20) reader.lineCoding = Arrays.copyOf(buffer, length);
            if (request == 0x22) reader.lines = value;
            return length;
        }

        @Implementation @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            Reader reader = reader();
            if (reader == null) return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (reader.received) { reader.received.write(buffer, offset, length); }
                return length;
            }
            try {
                byte[] next = reader.sending.poll(timeout, TimeUnit.MILLISECONDS);
                if (next == null) return -1;
                int count = Math.min(length, next.length);
                System.arraycopy(next, 0, buffer, offset, count);
                if (count < next.length) reader.sending.addFirst(Arrays.copyOfRange(next, count, next.length));
                return count;
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
