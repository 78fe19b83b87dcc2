/*
 * Dashboard screen that starts and binds the serial service, shows the USB link and API server
 * state, and lets the user start or stop the server and open its web page. onCreate restores the
 * saved fields, then starts and binds the service. onServiceConnected stores the service,
 * registers this activity for USB events, tries to auto-connect and, if the switch is on, starts
 * the server. refreshStatus redraws both indicators and reposts itself every two seconds on the
 * main looper. onPause stops that loop and onResume restarts it. The IP, port and auto-start
 * switch are persisted whenever the switch changes or the server is toggled.
 */
package com.mellatix.dynamicqrcode.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mellatix.dynamicqrcode.R;
import com.mellatix.dynamicqrcode.SerialService;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class DashboardActivity extends AppCompatActivity
        implements ServiceConnection, SerialService.ConnectionStatusCallback {

    /**
     * The IP field has no constant here; save and load both use the literal key "ip".
     */
    private static final String PREFS_NAME    = "dashboard_prefs";
    private static final String PREF_PORT     = "server_port";
    private static final String PREF_AUTO     = "auto_connect";
    private static final String DEFAULT_IP    = "127.0.0.1";
    private static final int    DEFAULT_PORT  = 8053;

    /**
     * Delay between redraws; refreshStatus reposts itself with this value, so the screen polls the
     * service rather than relying only on callbacks.
     */
    private static final long STATUS_REFRESH_MS = 2000L;

    // UI
    private EditText           etIp;
    private EditText           etPort;
    private SwitchMaterial     cbAutoConnect;
    private MaterialButton     btnServerToggle;
    private MaterialButton     btnOpenTestUi;
    private TextView           tvUsbStatus;
    private TextView           tvServerStatus;
    private TextView           tvUsbPill;
    private TextView           tvServerPill;

    // Service
    private SerialService      service;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onDestroy.
     */
    private boolean            bound = false;

    /**
     * Bound to the main looper so each scheduled refreshStatus touches the views on the UI thread.
     */
    private final Handler  statusHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending refresh.
     */
    private final Runnable statusRunnable = this::refreshStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        bindViews();
        loadPreferences();

        // Start + bind service
        Intent intent = new Intent(this, SerialService.class);
        // On API 26 and above a background start must use startForegroundService. Starting the
        // service as well as binding it keeps it running after this activity unbinds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Binding is asynchronous, so service stays null until onServiceConnected fires.
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate the bind usually has not completed yet, so this is
        // skipped and onServiceConnected does the same work.
        if (bound && service != null) {
            if (!service.isConnected()) service.autoConnect();
            if (cbAutoConnect.isChecked() && !service.isServerRunning()) {
                onServerToggleClick();
            }
        }
        // Runs a refresh right away; refreshStatus then schedules the following ones.
        statusHandler.post(statusRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling loop while the screen is not visible.
        statusHandler.removeCallbacks(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        // Removes the callback registered in onServiceConnected before unbinding.
        if (service != null) service.clearConnectionStatusCallback();
        if (bound) { unbindService(this); bound = false; }
        statusHandler.removeCallbacks(statusRunnable);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a USB attach action triggers a reconnect attempt; other intents are ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            if (service != null && !service.isConnected()) service.autoConnect();
        }
    }

    // ---- ServiceConnection ----

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Assumes the binder comes from SerialService's own SerialBinder; any other binder type
        // would throw ClassCastException.
        service = ((SerialService.SerialBinder) binder).getService();
        bound   = true;
        service.setConnectionStatusCallback(this);
        if (!service.isConnected()) service.autoConnect();
        // Same auto-start check as onResume, covering the first launch where the bind finishes
        // after onResume.
        if (cbAutoConnect.isChecked() && !service.isServerRunning()) {
            onServerToggleClick();
        }
        // Also restarts the polling loop; refreshStatus clears any pending post first, so no
        // duplicate loop forms.
        refreshStatus();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (service != null) service.clearConnectionStatusCallback();
        service = null;
        bound   = false;
        refreshStatus();
    }

    // ---- ConnectionStatusCallback ----

    @Override
    public void onUsbConnected()    { refreshStatus(); }

    @Override
    public void onUsbDisconnected() { refreshStatus(); }

    // ---- UI ----

    private void bindViews() {
        etIp            = findViewById(R.id.etIp);
        etPort          = findViewById(R.id.etPort);
        cbAutoConnect   = findViewById(R.id.cbAutoConnect);
        btnServerToggle = findViewById(R.id.btnServerToggle);
        btnOpenTestUi   = findViewById(R.id.btnOpenTestUi);
        tvUsbStatus     = findViewById(R.id.tvUsbStatus);
        tvServerStatus  = findViewById(R.id.tvServerStatus);
        tvUsbPill       = findViewById(R.id.tvUsbPill);
        tvServerPill    = findViewById(R.id.tvServerPill);

        btnServerToggle.setOnClickListener(v -> onServerToggleClick());
        // Any flip of the switch persists all three fields. Because bindViews runs before
        // loadPreferences, restoring a saved true also fires this, but the IP and port are already
        // loaded, so the same values are written back.
        cbAutoConnect.setOnCheckedChangeListener((btn, checked) -> savePreferences());
        btnOpenTestUi.setOnClickListener(v -> openTestUi());
    }

    /**
     * Stops a running server, or validates the port field and starts one. For example, "8053"
     * passes, while "0", "70000" and "abc" all reach the same invalid-port toast.
     */
    private void onServerToggleClick() {
        if (service == null) {
            Toast.makeText(this, "Service not ready, please wait…", Toast.LENGTH_SHORT).show();
            return;
        }
        if (service.isServerRunning()) {
            service.stopApiServer();
            savePreferences();   // keep preference in sync
            refreshStatus();
            Toast.makeText(this, "Server stopped", Toast.LENGTH_SHORT).show();
        } else {
            String portStr = etPort.getText().toString().trim();
            if (portStr.isEmpty()) {
                Toast.makeText(this, "Enter a port number", Toast.LENGTH_SHORT).show();
                return;
            }
            int port;
            try {
                port = Integer.parseInt(portStr);
                // Out-of-range values are rethrown as NumberFormatException so they share the
                // parse-failure message.
                if (port < 1 || port > 65535) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Invalid port (1–65535)", Toast.LENGTH_SHORT).show();
                return;
            }
            // Saved before starting, so the entered values persist even when the start fails.
            savePreferences();
            service.startApiServer(port);
            refreshStatus();
            // Success is judged by querying isServerRunning right after startApiServer returns.
            if (service.isServerRunning()) {
                Toast.makeText(this, "Server started on port " + port, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Failed to start server — port may be in use",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requires a non-empty port field even though the URL takes its port from the service.
     */
    private void openTestUi() {
        String portStr = etPort.getText().toString().trim();
        if (portStr.isEmpty()) {
            Toast.makeText(this, "Enter a port number first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (service != null && service.isServerRunning()) {
            // Always opens on the loopback address, whatever the IP field holds, using the port
            // the server runs on.
            String url = "http://127.0.0.1:" + service.getServerPort() + "/ui";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Toast.makeText(this, "Start the server first", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no service bound, both indicators show the off state.
     */
    private void refreshStatus() {
        // USB status
        boolean usbConnected = service != null && service.isConnected();
        tvUsbStatus.setText(usbConnected ? "Connected" : "Disconnected");
        tvUsbStatus.setTextColor(getResources().getColor(usbConnected
                ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));
        tvUsbPill.setText(usbConnected ? "ON" : "OFF");
        tvUsbPill.setBackground(getResources().getDrawable(
                usbConnected ? R.drawable.bg_status_connected : R.drawable.bg_status_disconnected));
        tvUsbPill.setTextColor(getResources().getColor(usbConnected
                ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));

        // Server status
        boolean running = service != null && service.isServerRunning();
        if (running) {
            int port = service.getServerPort();
            // Show the IP entered by the user (or the default)
            String ip = getDeviceIp();
            tvServerStatus.setText(ip + ":" + port);
            tvServerStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
            btnServerToggle.setText("Stop Server");
            btnServerToggle.setBackgroundTintList(
                    getResources().getColorStateList(android.R.color.holo_red_dark));
        } else {
            tvServerStatus.setText("Stopped");
            tvServerStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            btnServerToggle.setText("Start Server");
            // The idle state uses a fixed color tint rather than a resource.
            btnServerToggle.setBackgroundTintList(
                    ColorStateList.valueOf(0xFF1976D2));
        }
        tvServerPill.setText(running ? "ON" : "OFF");
        tvServerPill.setBackground(getResources().getDrawable(
                running ? R.drawable.bg_status_connected : R.drawable.bg_status_disconnected));
        tvServerPill.setTextColor(getResources().getColor(running
                ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));

        // Schedule next refresh
        statusHandler.removeCallbacks(statusRunnable);
        statusHandler.postDelayed(statusRunnable, STATUS_REFRESH_MS);
    }

    /**
     * The text is trimmed, so a field holding only spaces falls back to 127.0.0.1.
     */
    private String getDeviceIp() {
        String saved = etIp.getText().toString().trim();
        return !saved.isEmpty() ? saved : DEFAULT_IP;
    }

    // ---- Preferences ----

    private void savePreferences() {
        SharedPreferences.Editor ed =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        ed.putString("ip", etIp.getText().toString().trim());
        ed.putString(PREF_PORT, etPort.getText().toString().trim());
        ed.putBoolean(PREF_AUTO, cbAutoConnect.isChecked());
        // apply queues the write asynchronously and does not report failure.
        ed.apply();
    }

    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        etIp.setText(prefs.getString("ip", DEFAULT_IP));
        etPort.setText(prefs.getString(PREF_PORT, String.valueOf(DEFAULT_PORT)));
        cbAutoConnect.setChecked(prefs.getBoolean(PREF_AUTO, false));
    }
}
