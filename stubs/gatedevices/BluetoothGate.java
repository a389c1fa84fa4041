/*
 * Stand-in for the gate's Bluetooth controller (a device this machine lacks), for the app's serial
 * connection: it answers a challenge with the challenge Vigenère-encrypted under the key "GATE",
 * then takes the gate password ("OK", or "WRONG"), then opens on "1".
 */
package gatedevices;

import com.garnolio.icommunityqrcode.cipher.vigenereCipher.VigenereCipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class BluetoothGate implements Runnable {

    private final BufferedReader fromApp;
    private final PrintWriter toApp;
    private final String password;
    /** How many times the gate has opened. */
    public volatile int opened;

    public BluetoothGate(InputStream fromApp, OutputStream toApp, String password) {
        this.fromApp = new BufferedReader(new InputStreamReader(fromApp, StandardCharsets.UTF_8));
        this.toApp = new PrintWriter(new OutputStreamWriter(toApp, StandardCharsets.UTF_8), true);
        this.password = password;
    }

    public BluetoothGate start() {
        Thread gate = new Thread(this, "bluetooth gate");
        gate.setDaemon(true);
        gate.start();
        return this;
    }

    /** Switches the gate off: the app's connection ends. */
    public void close() {
        toApp.close();
    }

    @Override
    public void run() {
        boolean challenged = false, unlocked = false;
        try {
            for (String line; (line = fromApp.readLine()) != null; ) {
                if (challenged) {
                    unlocked = line.equals(password);
                    toApp.println(unlocked ? "OK" : "WRONG");
                    challenged = false;
                } else if (unlocked && line.equals("1")) {
                    opened++;
                    unlocked = false;
                } else {
                    toApp.println(VigenereCipher.encrypt(line, "GATE"));
                    challenged = true;
                    unlocked = false;
                }
            }
        } catch (IOException e) {
            System.out.println("Bluetooth gate: connection lost: " + e.getMessage());
        }
    }
}
