/*
 * Replacement for the usb-serial-for-android driver library, which no registry here serves:
 * a USB serial device and its ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
