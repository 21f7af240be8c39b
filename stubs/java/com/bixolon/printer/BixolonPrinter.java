// Stand-in for com.bixolon.printer.BixolonPrinter, the printer maker's SDK, which no registry
// here serves. A plain device stand-in: it never opens a socket. It answers connect, printText and
// printBitmap with the handler messages the app waits for, and keeps what was printed in PRINTED.
package com.bixolon.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BixolonPrinter {

    // Message codes (msg.what) and states (msg.arg1 of MESSAGE_STATE_CHANGE) as the app reads them.
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_DEVICE_NAME = 4;
    private static final int MESSAGE_TOAST = 5;
    private static final int MESSAGE_PRINT_COMPLETE = 8;
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_TOAST = "toast";

    /**
     * Everything printed so far, in order, by every instance: a String for each printText call,
     * a Bitmap for each printBitmap call.
     */
    public static final List<Object> PRINTED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The printer is switched off or out of reach: a connect fails as with an unusable address. */
    public static volatile boolean switchedOff;

    private final Handler handler;
    private volatile String deviceName;

    /** The looper is where the SDK would do its work; this stand-in works on the calling thread. */
    public BixolonPrinter(Context context, Handler handler, Looper looper) {
        this.handler = handler;
    }

    /**
     * "Connects" to host:port without any network traffic: reports STATE_CONNECTING, the device
     * name and STATE_CONNECTED, or STATE_NONE and a toast when the address cannot be used.
     */
    public void connect(String host, int port, int timeout) {
        send(MESSAGE_STATE_CHANGE, STATE_CONNECTING, null);
        if (switchedOff || host == null || host.isEmpty() || port <= 0 || port > 65535) {
            deviceName = null;
            send(MESSAGE_STATE_CHANGE, STATE_NONE, null);
            send(MESSAGE_TOAST, 0, "Unable to connect device");
            return;
        }
        deviceName = host + ":" + port;
        send(MESSAGE_DEVICE_NAME, 0, null);
        send(MESSAGE_STATE_CHANGE, STATE_CONNECTED, null);
    }

    /** Prints one text row; with getResponse, MESSAGE_PRINT_COMPLETE follows. */
    public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
        if (deviceName == null) {
            send(MESSAGE_TOAST, 0, "Device connection was lost");
            return;
        }
        PRINTED.add(text);
        if (getResponse) {
            send(MESSAGE_PRINT_COMPLETE, 0, null);
        }
    }

    /**
     * Prints one bitmap (a null bitmap prints nothing but still completes); with getResponse,
     * MESSAGE_PRINT_COMPLETE follows.
     */
    public void printBitmap(Bitmap bitmap, int alignment, int width, int level, boolean dither, boolean compress, boolean getResponse) {
        if (deviceName == null) {
            send(MESSAGE_TOAST, 0, "Device connection was lost");
            return;
        }
        if (bitmap != null) {
            PRINTED.add(bitmap);
        }
        if (getResponse) {
            send(MESSAGE_PRINT_COMPLETE, 0, null);
        }
    }

    private void send(int what, int arg1, String toast) {
        Message message = handler.obtainMessage(what, arg1, 0);
        Bundle data = new Bundle();
        if (deviceName != null) {
            data.putString(KEY_DEVICE_NAME, deviceName);
        }
        if (toast != null) {
            data.putString(KEY_TOAST, toast);
        }
        message.setData(data);
        handler.sendMessage(message);
    }
}
