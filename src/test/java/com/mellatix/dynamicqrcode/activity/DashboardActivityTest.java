/*
 * Drives DashboardActivity under Robolectric against a real SerialService instance. That instance
 * is registered with the shadow application so the activity's bind receives its binder. USB
 * devices are faked through ShadowUsbManager plus intents and broadcasts. The HTTP API is
 * exercised over real sockets on a free localhost port. Assertions read view texts, toasts,
 * started intents and the bytes the shadow USB connection received. open() runs before every test:
 * it chooses the port, prepares the service and builds a fresh dashboard.
 */
package com.mellatix.dynamicqrcode.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Switch;
import android.widget.TextView;

import com.mellatix.dynamicqrcode.R;
import com.mellatix.dynamicqrcode.SerialService;

import java.io.IOException;
import java.net.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = app.getSystemService(UsbManager.class);
    private SerialService service;
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity a;
    private String port;

    @Before
    public void open() throws IOException {
        // Binding port 0 lets the OS choose a free port. Closing the socket frees that port for
        // the server under test.
        try (ServerSocket free = new ServerSocket(0)) { port = "" + free.getLocalPort(); }
        // Robolectric's bindService hands over no service: do Android's part.
        service = Robolectric.setupService(SerialService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SerialService.class), service.onBind(null));
        // Unbinding then does not trigger onServiceDisconnected, which matches Android, where that
        // callback comes only when the service process dies.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        reopen();
    }

    private void reopen() {
        // setup() runs create, start and resume, so any start-up binding and auto-connect happen
        // here.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        a = controller.get();
        // Runs queued main-looper work, such as the bind callback, before any assertion.
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void broadcast(Intent intent, UsbDevice device) {
        // The device extra is always added because SerialService's receiver drops intents without
        // one.
        app.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /**
     * Delivers an attach intent through onNewIntent, as the system would for a running dashboard.
     */
    private void attached() { controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)); }

    private String texts(int... ids) {
        StringBuilder sb = new StringBuilder();
        // Joins the texts with spaces and trims the result. For example, "Connected" and "ON" give
        // "Connected ON".
        for (int id : ids) sb.append(((TextView) a.findViewById(id)).getText()).append(' ');
        return sb.toString().trim();
    }

    private Switch autoStart() { return a.findViewById(R.id.cbAutoConnect); }

    private void set(int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    private String toggleServer(String port) {
        set(R.id.etPort, port);
        a.findViewById(R.id.btnServerToggle).performClick();
        // The activity reports start, stop and validation results as toasts, so the newest toast
        // is the outcome.
        return ShadowToast.getTextOfLatestToast();
    }

    /** A device whose one endpoint is bulk OUT. */
    private UsbDevice attach(String name, boolean permission) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 10, 0, 0);
        // Endpoint address 2 has bit 7 clear, which marks it as OUT, so connect accepts it as the
        // bulk OUT endpoint.
        serial.setEndpoints(new Parcelable[] {new UsbEndpoint(2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new Parcelable[] {serial});
        UsbDevice device = new UsbDevice.Builder(name, 1, 2, 0, 0, 0, "", "", "1", new UsbConfiguration[] {config},
                "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides whether SerialService connects at once or first requests
        // permission.
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private HttpURLConnection http(String path, String body) throws IOException {
        var c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            // Writing output turns the request into a POST with a Content-Length. A null body
            // leaves it as a GET, and "" posts zero bytes.
            c.getOutputStream().write(body.getBytes());
        }
        return c;
    }

    @Test
    public void firstStartShowsDefaultsAndRunsServiceInForeground() {
        assertEquals("127.0.0.1 8053 Disconnected OFF Stopped OFF", texts(R.id.etIp, R.id.etPort,
                R.id.tvUsbStatus, R.id.tvUsbPill, R.id.tvServerStatus, R.id.tvServerPill));
        assertFalse(autoStart().isChecked());
        // Shows the dashboard started the service, not just bound it.
        assertEquals(SerialService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void usbStatusFollowsAttachDetachAndPermission() {
        UsbDevice device = attach("/dev/bus/usb/001/002", true);
        // A fresh dashboard finds the already permitted device and connects without any broadcast.
        reopen();
        assertEquals("Connected ON", texts(R.id.tvUsbStatus, R.id.tvUsbPill));

        shadowOf(usb).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
        assertEquals("Disconnected OFF", texts(R.id.tvUsbStatus, R.id.tvUsbPill));

        UsbDevice later = attach("/dev/bus/usb/001/003", false);
        attached();
        // Without permission, SerialService only requests it, so the status stays disconnected.
        assertEquals("Disconnected", texts(R.id.tvUsbStatus));
        // Android's part: grant, then the app's permission broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(later, true);
        // The literal must equal SerialService's private ACTION_USB_PERMISSION constant, or the
        // receiver ignores the intent.
        broadcast(new Intent("com.mellatix.dynamicqrcode.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true), later);
        assertEquals("Connected ON", texts(R.id.tvUsbStatus, R.id.tvUsbPill));
        controller.pause();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), later);
        controller.stop().destroy();
        set(R.id.tvUsbStatus, "");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("", texts(R.id.tvUsbStatus));
    }

    @Test
    public void serverButtonStartsStopsAndRejectsBadPorts() throws IOException {
        assertEquals("Server started on port " + port, toggleServer(port));
        assertEquals("127.0.0.1:" + port + " ON Stop Server",
                texts(R.id.tvServerStatus, R.id.tvServerPill, R.id.btnServerToggle));
        assertEquals("Server stopped", toggleServer(port));
        assertEquals("Stopped OFF", texts(R.id.tvServerStatus, R.id.tvServerPill));

        assertEquals("Enter a port number", toggleServer(""));
        // 70000 is above 65535. "abc" below is not a number.
        assertEquals("Invalid port (1–65535)", toggleServer("70000"));
        assertEquals("Invalid port (1–65535)", toggleServer("abc"));
        // Holding the port makes the server's bind fail, which exercises the path where
        // startApiServer leaves the server stopped.
        try (ServerSocket taken = new ServerSocket(Integer.parseInt(port))) {
            assertEquals("Failed to start server — port may be in use", toggleServer(port));
        }
        assertEquals("Stopped", texts(R.id.tvServerStatus));
    }

    @Test
    public void apiWritesQrLinesToUsb() throws IOException {
        toggleServer(port);
        // Answered with 503 because no device is connected yet.
        assertEquals(503, http("/api/qr", "none").getResponseCode());
        attach("/dev/bus/usb/001/002", true);
        attached();
        assertEquals(200, http("/api/qr", "first").getResponseCode());
        assertEquals(200, http("/api/qr", "second").getResponseCode());
        // The empty post gets 400 and the unknown path 404, and neither writes to USB.
        assertEquals(400, http("/api/qr", "").getResponseCode());
        assertEquals(404, http("/api/other", null).getResponseCode());
        UsbDeviceConnection link = ReflectionHelpers.getField(service, "connection");
        // Only the two accepted bodies reach the device: "first\n" (6 bytes) plus "second\n" (7
        // bytes) is 13 bytes.
        assertEquals("first\nsecond\n", new String(shadowOf(link).getOutgoingDataStream().readNBytes(13)));
    }

    @Test
    public void testUiIsServedAndOpenedWhileServerRuns() throws IOException {
        a.findViewById(R.id.btnOpenTestUi).performClick();
        assertEquals("Start the server first", ShadowToast.getTextOfLatestToast());
        toggleServer(port);
        // The served page must contain the script call to the API.
        assertTrue(new String(http("/ui", null).getInputStream().readAllBytes()).contains("fetch('/api/qr'"));
        a.findViewById(R.id.btnOpenTestUi).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:" + port + "/ui",
                view.getAction() + " " + view.getDataString());
    }

    @Test
    public void savedAutoStartStartsServerOnNextDashboard() throws IOException {
        set(R.id.etIp, "192.0.2.7");
        set(R.id.etPort, port);
        autoStart().setChecked(true);
        // Destroying the dashboard ends it with these settings. The next one must then show them
        // again.
        controller.pause().stop().destroy();

        reopen();
        assertEquals("192.0.2.7 " + port + " 192.0.2.7:" + port,
                texts(R.id.etIp, R.id.etPort, R.id.tvServerStatus));
        assertTrue(autoStart().isChecked());
    }
}
