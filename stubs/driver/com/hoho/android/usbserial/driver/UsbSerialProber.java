/*
 * Replacement for the usb-serial-for-android driver library, which no registry here serves:
 * finds the attached devices that this replacement drives, which are CDC ACM devices only.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() { return DEFAULT; }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usb) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usb.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }

    /** Gives a driver for a device with a CDC communications and a CDC data interface, else null. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        return CdcAcmSerialDriver.accepts(device) ? new CdcAcmSerialDriver(device) : null;
    }
}
