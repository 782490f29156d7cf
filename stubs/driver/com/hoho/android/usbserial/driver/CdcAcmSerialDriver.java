/*
 * Replacement for the usb-serial-for-android driver library, which no registry here serves:
 * a USB CDC ACM device with one port, driven by the class requests of the CDC PSTN subclass
 * (SET_LINE_CODING, SET_CONTROL_LINE_STATE) and bulk transfers on the data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) { this.device = device; }

    @Override public UsbDevice getDevice() { return device; }

    /**
     * This stub always gives exactly one port, whereas the library's CDC ACM driver can give
     * several for a composite device with more than one ACM function.
     */
    @Override public List<UsbSerialPort> getPorts() { return Collections.singletonList(port); }

    private static UsbInterface find(UsbDevice device, int kind) {
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getInterfaceClass() == kind) return device.getInterface(i);
        return null;
    }

    private static UsbEndpoint bulk(UsbInterface data, int direction) {
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint endpoint = data.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) return endpoint;
        }
        return null;
    }

    /**
     * Only devices with both a communications interface and a data interface that has bulk IN and
     * OUT endpoints are accepted here, while the library's driver also drives CDC devices that put
     * everything on a single interface.
     */
    static boolean accepts(UsbDevice device) {
        UsbInterface data = find(device, UsbConstants.USB_CLASS_CDC_DATA);
        return find(device, UsbConstants.USB_CLASS_COMM) != null && data != null
                && bulk(data, UsbConstants.USB_DIR_IN) != null && bulk(data, UsbConstants.USB_DIR_OUT) != null;
    }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface control;
        private UsbInterface data;
        private UsbEndpoint in;
        private UsbEndpoint out;
        private boolean dtr;
        private boolean rts;

        @Override public UsbSerialDriver getDriver() { return CdcAcmSerialDriver.this; }

        @Override public void open(UsbDeviceConnection opening) throws IOException {
            if (connection != null) throw new IOException("Already open");
            control = find(device, UsbConstants.USB_CLASS_COMM);
            data = find(device, UsbConstants.USB_CLASS_CDC_DATA);
            if (control == null || data == null) throw new IOException("No CDC ACM interfaces");
            if (!opening.claimInterface(control, true) || !opening.claimInterface(data, true))
                throw new IOException("Could not claim the interfaces");
            in = bulk(data, UsbConstants.USB_DIR_IN);
            out = bulk(data, UsbConstants.USB_DIR_OUT);
            if (in == null || out == null) throw new IOException("No bulk endpoints");
            connection = opening;
        }

        private UsbDeviceConnection connection() throws IOException {
            if (connection == null) throw new IOException("Port not open");
            return connection;
        }

        /** A class request to the communications interface (host to device, class, interface). */
        private void request(int request, int value, byte[] payload) throws IOException {
            int length = payload == null ? 0 : payload.length;
            if (connection().controlTransfer(0x21, request, value, control.getId(), payload, length, 5000) < 0)
                throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
        }

        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Stop bits 1, 1.5 and 2 are given as 1, 3 and 2, and coded as 0, 1 and 2.
            int stop = stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2;
            request(0x20, 0, new byte[] {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) stop, (byte) parity, (byte) dataBits});
        }

        private void lines() throws IOException { request(0x22, (dtr ? 1 : 0) | (rts ? 2 : 0), null); }

        @Override public void setDTR(boolean value) throws IOException { dtr = value; lines(); }

        @Override public void setRTS(boolean value) throws IOException { rts = value; lines(); }

        @Override public int read(byte[] buffer, int timeout) throws IOException {
            return Math.max(0, connection().bulkTransfer(in, buffer, buffer.length, timeout));
        }

        @Override public void write(byte[] bytes, int timeout) throws IOException {
            for (int sent = 0; sent < bytes.length;) {
                int count = connection().bulkTransfer(out, bytes, sent, bytes.length - sent, timeout);
                if (count <= 0) throw new IOException("Write failed after " + sent + " bytes");
                sent += count;
            }
        }

        @Override public void close() throws IOException {
            UsbDeviceConnection closing = connection();
            connection = null;
            closing.releaseInterface(control);
            closing.releaseInterface(data);
            closing.close();
        }
    }
}
