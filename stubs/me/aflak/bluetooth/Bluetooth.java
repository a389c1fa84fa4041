/*
 * Replacement for the me.aflak Bluetooth library: the only version served (1.3.9) lacks the
 * CommunicationCallback API that the app is written for. Works on Android's Bluetooth API: the
 * bonded devices, an RFCOMM (serial port profile) socket connected on its own thread, a thread that
 * reads the gate's lines, and send() writing one line.
 */
package me.aflak.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects to a bonded device over RFCOMM with the serial port UUID on a new thread, which then
 * reads UTF-8 lines into onMessage until the stream ends or fails, then clears connected and calls
 * onDisconnect; set the callback before connecting or sending, since each outcome calls it
 * unchecked.
 */
public class Bluetooth {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface CommunicationCallback {
        void onConnect(BluetoothDevice device);

        void onDisconnect(BluetoothDevice device, String message);

        void onMessage(String message);

        void onError(String message);

        void onConnectError(BluetoothDevice device, String message);
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private CommunicationCallback callback;
    private volatile BluetoothSocket socket;
    private volatile boolean connected;

    public Bluetooth(Context context) {
    }

    public void enableBluetooth() {
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    public void setCommunicationCallback(CommunicationCallback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return connected;
    }

    public List<BluetoothDevice> getPairedDevices() {
        return new ArrayList<>(adapter.getBondedDevices());
    }

    public void connectToDevice(final BluetoothDevice device) {
        new Thread(() -> {
            try {
                adapter.cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
            } catch (IOException e) {
                callback.onConnectError(device, e.getMessage());
                return;
            }
            connected = true;
            callback.onConnect(device);
            read(device);
        }).start();
    }

    private void read(BluetoothDevice device) {
        String message = "closed";
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = input.readLine()) != null) {
                callback.onMessage(line);
            }
        } catch (IOException e) {
            message = e.getMessage();
        }
        connected = false;
        callback.onDisconnect(device, message);
    }

    public void send(String message) {
        try {
            OutputStream output = socket.getOutputStream();
            output.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (IOException | NullPointerException e) {
            callback.onError(e.getMessage());
        }
    }
}
