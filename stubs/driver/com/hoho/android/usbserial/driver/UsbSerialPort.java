/*
 * Replacement for the usb-serial-for-android driver library, which no registry here serves:
 * one serial port of a driver. Failures throw IOException.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    /** One bulk IN transfer; gives the byte count, 0 when nothing came in time. */
    int read(byte[] buffer, int timeout) throws IOException;

    /** Sends every byte or throws. */
    void write(byte[] data, int timeout) throws IOException;

    void close() throws IOException;
}
