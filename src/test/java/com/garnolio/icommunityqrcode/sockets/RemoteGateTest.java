/*
 * Runs the remote gate flow end to end as one test. A GateController client connects to the app's
 * socket server on localhost port 5000, and the launcher shows the link as connected. A keep-alive
 * service is started, and a sent QR code opens the guest screen and yields open and close signals.
 * The link is then dropped by a normal close, by silence and by a socket reset. Pass screens
 * destroyed earlier must not react to later connection events published on RxBus.
 */
package com.garnolio.icommunityqrcode.sockets;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.activities.EntryPassScreen;
import com.garnolio.icommunityqrcode.activities.GuestScreen;
import com.garnolio.icommunityqrcode.activities.LauncherScreen;
import com.garnolio.icommunityqrcode.activities.OutletScreen;
import com.garnolio.icommunityqrcode.rx.RxBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;

import gatedevices.GateController;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.app;
import static com.garnolio.icommunityqrcode.TestHost.nextActivity;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The socket server lives as long as the process, so the whole remote gate story is one test.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteGateTest {

    @Rule
    public TestHost host = new TestHost();

    /**
     * Tries up to 51 times, 100 ms apart (about five seconds in all), since the server may not be
     * listening yet. After the last failure the IOException is rethrown wrapped in an
     * AssertionError.
     */
    private static GateController connectController(int keepAliveSeconds) throws InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return new GateController("localhost", 5000, keepAliveSeconds);
            } catch (IOException notListeningYet) {
                if (attempt == 50) {
                    throw new AssertionError(notListeningYet);
                }
                Thread.sleep(100);
            }
        }
    }

    private static boolean signalled(GateController controller, String signal) {
        // True once any received line holds a JSON status field with the given value, for example
        // "status":"open".
        return controller.signals.stream().anyMatch(line -> line.contains("\"status\":\"" + signal + "\""));
    }

    /** Disconnect sounds that a pass screen, resumed twice and then closed, still plays when the gate drops. */
    private int disconnectSoundsOnceGone(ActivityController<?> screen) {
        TestHost.waitForRequests();
        // The cycle before destroy includes a second resume. The sound count taken afterwards is
        // the baseline for what publishing false adds.
        screen.pause().resume().pause().stop().destroy();
        int played = host.sounds().size();
        RxBus.publish(false);
        // Idling runs the main-thread work queued by the publish, so any sound it triggers is
        // recorded before counting.
        shadowOf(getMainLooper()).idle();
        return host.sounds().size() - played;
    }

    @Test
    public void controllerConnectsSendsCodesReceivesSignalsAndIsDroppedWhenSilentOrGone() throws Exception {
        host.signIn("beach.gate@palmhills.example");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LauncherScreen> homeScreen = Robolectric.buildActivity(LauncherScreen.class).setup();
        LauncherScreen home = homeScreen.get();
        TextView status = home.findViewById(R.id.connected_remote);
        String connected = home.getString(R.string.connected_remote), disconnected = home.getString(R.string.disconnected_remote);

        // Keep-alive interval 2 here; the controller made with 0 further down sends nothing and is
        // dropped for silence.
        GateController controller = connectController(2);
        waitFor(() -> status.getText().toString().equals(connected));
        assertTrue(home.findViewById(R.id.qrscanner).isEnabled());
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built and given its start
        // command by hand with the recorded intent.
        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        waitFor(() -> signalled(controller, "keep-alive"));

        controller.sendCode(host.server.qrText("G-1001"));
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent scanned = nextActivity();
        assertEquals(GuestScreen.class.getName(), scanned.getComponent().getClassName());
        ActivityController<GuestScreen> guestScreen = Robolectric.buildActivity(GuestScreen.class, scanned).setup();
        GuestScreen guest = guestScreen.get();
        waitFor(() -> signalled(controller, "open"));
        // The fake server's first record shows that the scanned code reached it.
        assertEquals("G-1001", host.server.records.get(0).get("code"));
        guest.findViewById(R.id.cancel).performClick();
        waitFor(() -> signalled(controller, "close"));

        controller.close();
        waitFor(() -> status.getText().toString().equals(disconnected));
        assertTrue(!home.findViewById(R.id.qrscanner).isEnabled());
        // Advancing the main looper clock by 5 seconds lets the keep-alive service see the lost
        // link and stop itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(keepAlive.get()).isStoppedBySelf());

        GateController silent = connectController(0);
        waitFor(() -> status.getText().toString().equals(connected));
        // Waits over ten seconds of real time with no traffic from the silent controller, so the
        // app drops the link as idle.
        Thread.sleep(10_500);
        waitFor(() -> status.getText().toString().equals(disconnected));
        silent.close();

        GateController reset = connectController(2);
        waitFor(() -> status.getText().toString().equals(connected));
        Field socket = GateController.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(reset)).setSoLinger(true, 0);
        reset.close();
        waitFor(() -> status.getText().toString().equals(disconnected));

        guestScreen.pause().stop().destroy();
        // Neither pass screen may play a disconnect sound once it is destroyed.
        assertEquals(0, disconnectSoundsOnceGone(Robolectric.buildActivity(OutletScreen.class, host.scan("R-3001")).setup()));
        assertEquals(0, disconnectSoundsOnceGone(Robolectric.buildActivity(EntryPassScreen.class,
                new Intent().putExtra("id", "inv-1").putExtra("invitation_code", "G-1001")).setup()));

        homeScreen.pause().resume().pause().stop().destroy();
        // Once the launcher is destroyed, a connected event must not enable its scanner button
        // again.
        RxBus.publish(true);
        shadowOf(getMainLooper()).idle();
        assertFalse(home.findViewById(R.id.qrscanner).isEnabled());
        RxBus.publish(false);
    }
}
