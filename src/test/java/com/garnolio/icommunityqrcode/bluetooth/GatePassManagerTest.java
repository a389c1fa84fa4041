/*
 * Robolectric tests of opening a Bluetooth gate for a pass. Before each test the main gate signs
 * in, the launcher is set up, and GATE-1 is paired and selected. `connect` builds the scanner and
 * waits for the "correct" sound that marks a connection. The first test opens the gate for a guest
 * pass, loses the connection, and must then refuse without opening, play "error" and return to the
 * scanner. The second test plays the gate's side of the socket to check the challenge, password
 * and open exchange, and that an unpaired selection is reported.
 */
package com.garnolio.icommunityqrcode.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.activities.GuestScreen;
import com.garnolio.icommunityqrcode.activities.LauncherScreen;
import com.garnolio.icommunityqrcode.activities.ScannerScreen;
import com.garnolio.icommunityqrcode.cipher.vigenereCipher.VigenereCipher;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import gatedevices.BluetoothGate;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.nextActivity;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static com.garnolio.icommunityqrcode.TestHost.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GatePassManagerTest {

    @Rule
    public TestHost host = new TestHost();

    @Before
    public void chooseGate() {
        host.signIn("main.gate@palmhills.example");
        Robolectric.buildActivity(LauncherScreen.class).setup();
        TestHost.pairGates("GATE-1");
        SharedPreferencesHelper.saveSelectedBluetoothDevice("GATE-1");
    }

    /**
     * Creating the scanner starts the connection; the intent it starts is taken off the queue so
     * later `nextActivity` calls see only later screens.
     */
    private void connect() {
        Robolectric.buildActivity(ScannerScreen.class).create();
        waitFor(() -> host.sounds().contains(R.raw.correct));
        nextActivity();
    }

    @Test
    public void guestPassOpensTheBluetoothGateAfterItsChallenge() throws Exception {
        // The returned gate accepts password "4321"; `opened` counts how many times it was opened.
        BluetoothGate gate = TestHost.gateDevice("4321");
        connect();

        Robolectric.buildActivity(GuestScreen.class, host.scan("G-1001")).setup();
        // A verified guest pass must open the gate exactly once and play successful_scan_gate.
        waitFor(() -> gate.opened == 1);
        waitFor(() -> host.sounds().contains(R.raw.successful_scan_gate));

        // Once the gate closes and the connection drops, pass G-1005 must mark the device
        // disconnected and play "error". After 3 seconds ScannerScreen must start, with no new
        // opening and the guest screen left open.
        gate.close();
        waitFor(() -> !iCommunityGate.getInstance().getGateBluetooth().isConnected());
        GuestScreen screen = Robolectric.buildActivity(GuestScreen.class, host.scan("G-1005")).setup().get();
        waitFor(() -> SharedPreferencesHelper.isDeviceDisConnected());
        assertTrue(host.sounds().contains(R.raw.error));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ScannerScreen.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(1, gate.opened);
        assertFalse(screen.isFinishing());

        // the gate stays off: each reconnection fails
        BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        // Sounds already played; the loop idles 2 seconds per poll until a new sound arrives,
        // which must be "error".
        int played = host.sounds().size();
        Robolectric.buildActivity(ScannerScreen.class).create();
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            return host.sounds().size() > played;
        });
        assertEquals(R.raw.error, (int) host.sounds().get(played));
    }

    @Test
    public void challengeSequenceOpensOnlyAfterTheRightAnswerAndOk() throws Exception {
        // The first bonded device's socket is taken over: the test reads what the app writes and
        // feeds lines back as the gate.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        BufferedReader fromApp = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
        PrintWriter toApp = new PrintWriter(shadowOf(socket).getInputStreamFeeder(), true);
        connect();
        AtomicInteger opened = new AtomicInteger();
        GuestScreen screen = Robolectric.buildActivity(GuestScreen.class).get();
        GatePassManager.ICallback gateOpened = new GatePassManager.ICallback() {
            @Override
            public void openGateCallBack() {
                opened.incrementAndGet();
            }

            @Override
            public void rejectCallBack() {
            }
        };
        GatePassManager manager = new GatePassManager(screen, gateOpened);

        // Exchange traced: the app sends a challenge; the gate answers "OK", the challenge, then
        // the challenge Vigenère-encrypted with "GATE". The app must reply "4321", and after a
        // second "OK" send "1". The open callback then fires once.
        manager.onOpenGateClicked();
        String challenge = fromApp.readLine();
        toApp.println("OK");
        toApp.println(challenge);
        toApp.println(VigenereCipher.encrypt(challenge, "GATE"));
        assertEquals("4321", fromApp.readLine());
        toApp.println("OK");
        assertEquals("1", fromApp.readLine());
        waitFor(() -> opened.get() == 1);

        // GATE-7 is not among the bonded devices, so a new manager must show
        // bluetooth_device_not_paired.
        SharedPreferencesHelper.saveSelectedBluetoothDevice("GATE-7");
        // a screen opened for the next pass asks again
        new GatePassManager(screen, gateOpened).onOpenGateClicked();
        waitFor(() -> screen.getString(R.string.bluetooth_device_not_paired).equals(dialogMessage()));
    }
}
