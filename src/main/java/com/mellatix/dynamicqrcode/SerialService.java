/*
 * Keeps one USB device open and runs an HTTP server that forwards each posted body to that
 * device's bulk OUT endpoint, followed by a newline. Clients bind through SerialBinder.
 * autoConnect picks a device, and the permission answer comes back through usbReceiver.
 * startApiServer opens the listener. The NanoHTTPD worker thread reads connection and endpointOut,
 * which the main thread sets in connect and clears in closeUsb. While no link is held, requests
 * get 503.
 */
package com.mellatix.dynamicqrcode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import fi.iki.elonen.NanoHTTPD;

/** Foreground service holding the USB serial link and the HTTP API server (POST /api/qr, GET /ui). */
public class SerialService extends Service {

    /**
     * Action of the broadcast that the permission PendingIntent sends back. usbReceiver is
     * registered for it in onCreate.
     */
    private static final String ACTION_USB_PERMISSION = "com.mellatix.dynamicqrcode.USB_PERMISSION";
    private static final String CHANNEL_ID            = "serial_service";

    public interface ConnectionStatusCallback {
        void onUsbConnected();
        void onUsbDisconnected();
    }

    public class SerialBinder extends Binder {
        public SerialService getService() { return SerialService.this; }
    }

    private final IBinder binder = new SerialBinder();
    private UsbManager usbManager;
    private ConnectionStatusCallback callback;

    // USB link; the server thread reads it
    private UsbDevice                    device;
    /**
     * Null means no link. isConnected and the server thread both test this field, and it is
     * volatile so the worker thread sees changes made on the main thread.
     */
    private volatile UsbDeviceConnection connection;
    private UsbEndpoint                  endpointOut;

    private ApiServer server;
    private int       serverPort;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without EXTRA_DEVICE are ignored, for permission results and detaches alike.
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (d == null) return;
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // A denied permission leaves everything unchanged, so the status stays
                // disconnected.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connect(d);
            } else if (d.equals(device)) {
                closeUsb();
                if (callback != null) callback.onUsbDisconnected();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        Notification.Builder nb = new Notification.Builder(this);
        // Notification channels exist only from API 26, and a notification there needs one to be
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Serial service", NotificationManager.IMPORTANCE_LOW));
            nb.setChannelId(CHANNEL_ID);
        }
        startForeground(1, nb.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("USB serial and API server running").build());

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so other apps cannot deliver
            // the permission action to it.
            registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onDestroy() {
        // The server stops taking requests before the USB link it writes to is closed.
        stopApiServer();
        closeUsb();
        unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback cb) { callback = cb; }

    public void clearConnectionStatusCallback() { callback = null; }

    /** Connects to the first attached device, asking for permission where it lacks it. */
    public void autoConnect() {
        // Only the first device listed is tried, because of the return below. An empty list does
        // nothing.
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (usbManager.hasPermission(d)) {
                connect(d);
            } else {
                // setPackage makes the intent explicit. FLAG_MUTABLE lets the system add
                // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which usbReceiver reads.
                Intent grant = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                usbManager.requestPermission(d,
                        PendingIntent.getBroadcast(this, 0, grant, PendingIntent.FLAG_MUTABLE));
            }
            return;
        }
    }

    public boolean isConnected() { return connection != null; }

    /** Opens the device and claims the interface that has a bulk OUT endpoint. */
    private void connect(UsbDevice d) {
        // If the device cannot be opened, nothing changes and no callback fires.
        UsbDeviceConnection c = usbManager.openDevice(d);
        if (c == null) return;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface intf = d.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                // The first bulk OUT endpoint whose interface can be claimed wins. Passing true
                // forces the claim away from any kernel driver.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT
                        && c.claimInterface(intf, true)) {
                    device      = d;
                    // endpointOut is written before the volatile connection. A thread that reads
                    // connection as non-null therefore also sees this endpoint.
                    endpointOut = ep;
                    connection  = c;
                    if (callback != null) callback.onUsbConnected();
                    return;
                }
            }
        }
        // Reached only when no suitable endpoint was claimed. The handle is closed and the fields
        // keep their earlier values.
        c.close();
    }

    private void closeUsb() {
        // Works when nothing is open. The detach branch and onDestroy may both call it.
        if (connection != null) connection.close();
        connection  = null;
        endpointOut = null;
        device      = null;
    }

    /** Starts the server on all interfaces; on failure (port in use) it stays stopped. */
    public void startApiServer(int port) {
        // Stops any running server first, so a second call can move to another port.
        stopApiServer();
        ApiServer s = new ApiServer(port);
        try {
            // Runs as a daemon with NanoHTTPD's default socket read timeout. If the port cannot be
            // bound, server stays null and serverPort keeps the last port that started.
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            server     = s;
            serverPort = port;
        } catch (IOException portInUse) {
            // stays stopped
        }
    }

    public void stopApiServer() {
        if (server != null) server.stop();
        server = null;
    }

    /**
     * Requires the listener thread to still be alive, not just a stored server.
     */
    public boolean isServerRunning() { return server != null && server.isAlive(); }

    public int getServerPort() { return serverPort; }

    private class ApiServer extends NanoHTTPD {
        ApiServer(int port) { super(port); }

        @Override
        public Response serve(IHTTPSession session) {
            // Routes by exact method and path, so for example "GET /ui/" or "PUT /api/qr" fall
            // through to 404.
            String route = session.getMethod() + " " + session.getUri();
            if (route.equals("GET /ui")) {
                return newChunkedResponse(Response.Status.OK, "text/html",
                        getResources().openRawResource(R.raw.ui));
            }
            if (!route.equals("POST /api/qr")) return text(Response.Status.NOT_FOUND, "Not found");
            byte[] body;
            try {
                // The body size comes only from Content-Length. A missing header gives a
                // zero-length array and the 400 below.
                body = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
                new DataInputStream(session.getInputStream()).readFully(body);
            } catch (IOException e) {
                return text(Response.Status.BAD_REQUEST, "Unreadable body");
            }
            if (body.length == 0) return text(Response.Status.BAD_REQUEST, "Empty QR content");
            // Both fields are read once into locals, connection first. A closeUsb that runs during
            // the request then cannot null the link between the check and the write.
            UsbDeviceConnection c = connection;
            UsbEndpoint ep = endpointOut;
            if (c == null) return text(Response.Status.SERVICE_UNAVAILABLE, "No USB device connected");
            // Appends the newline. For "first" (5 bytes), data is the 6 bytes "first\n".
            byte[] data = Arrays.copyOf(body, body.length + 1);
            data[body.length] = '\n';
            // The write times out after 1000 ms. Only a negative return counts as failure, so a
            // short write still answers "Sent".
            return c.bulkTransfer(ep, data, data.length, 1000) < 0
                    ? text(Response.Status.INTERNAL_ERROR, "USB write failed")
                    : text(Response.Status.OK, "Sent");
        }

        private Response text(Response.Status status, String message) {
            return newFixedLengthResponse(status, MIME_PLAINTEXT, message);
        }
    }
}
