package com.garnolio.icommunityqrcode.activities;

import android.content.Intent;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.boofCVScanner.CameraStandIn;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerScreenTest {

    @Rule
    public TestHost host = new TestHost();
    private ActivityController<ScannerScreen> controller;
    private ScannerScreen scanner;

    @Before
    public void openScanner() {
        host.signIn("beach.gate@palmhills.example");
        controller = Robolectric.buildActivity(ScannerScreen.class).create().start().resume();
        scanner = controller.get();
        CameraStandIn.open(scanner);
    }

    /**
     * Idling the looper lets the scanner finish handling the code before the next started intent
     * is taken.
     */
    private Intent show(String text) {
        CameraStandIn.showCode(scanner, text);
        shadowOf(getMainLooper()).idle();
        return nextActivity();
    }

    @Test
    public void codeSeenOnceBeepsAndOpensItsScreen() {
        // `qrText` builds scannable text from the fake server for a code; GuestScreen must receive
        // it as JSON in the "scanResult" extra, and the first sound is the detect beep.
        Intent guest = show(host.server.qrText("G-1001"));
        assertEquals(GuestScreen.class.getName(), guest.getComponent().getClassName());
        assertTrue(guest.getStringExtra("scanResult").contains("\"code\":\"G-1001\""));
        assertEquals(R.raw.detect, (int) host.sounds().get(0));

        // Showing the same code again starts nothing.
        assertNull(show(host.server.qrText("G-1001")));

        // A pause and resume is what lets the scanner accept another code.
        controller.pause().resume();
        Intent owner = show(host.server.qrText("C-2006"));
        assertEquals(OwnerScreen.class.getName(), owner.getComponent().getClassName());

        // The menu button opens a dialog whose own "more" item starts SettingsScreen.
        scanner.findViewById(R.id.more).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.more).performClick();
        assertEquals(SettingsScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void eachBeepReleasesItsPlayerWhenItEnds() {
        show(host.server.qrText("G-1001"));
        controller.pause().resume();
        show(host.server.qrText("C-2006"));
        // Idling a minute lets both detect sounds finish; every player must then have been
        // released.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(host.soundsReleased());

        // A "door_bell" gate sound requested directly must leave the recorded sound list at two
        // entries.
        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("door_bell", scanner);
        assertEquals(2, host.sounds().size());
    }

    @Test
    public void typedCodeOfUnknownKindShowsTheErrorScreenThatReturnsToTheScanner() {
        // JSON with an unknown code kind and no timestamp must start ScanningErrorScreen showing
        // the no-timestamp title and body.
        Intent error = show("{\"code\":\"X-1\",\"type_user\":\"5\"}");
        assertEquals(ScanningErrorScreen.class.getName(), error.getComponent().getClassName());

        ScanningErrorScreen screen = Robolectric.buildActivity(ScanningErrorScreen.class, error).setup().get();
        assertEquals(screen.getString(R.string.scanner_code_with_no_timestamp_error_title),
                ((TextView) screen.findViewById(R.id.errorMessageTitle)).getText().toString());
        assertEquals(screen.getString(R.string.scanner_code_with_no_timestamp_error_body),
                ((TextView) screen.findViewById(R.id.errorMessage)).getText().toString());
        // Submit goes back to the launcher; after idling for the number_of_seconds_before_scanning
        // value, ScannerScreen must be started.
        screen.findViewById(R.id.submit).performClick();
        assertEquals(LauncherScreen.class.getName(), nextActivity().getComponent().getClassName());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(screen.getResources().getInteger(R.integer.number_of_seconds_before_scanning)));
        assertEquals(ScannerScreen.class.getName(), nextActivity().getComponent().getClassName());
    }
}
