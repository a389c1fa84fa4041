/*
 * Robolectric tests of the guest screen opened from a scanned invitation code. Each test signs in
 * as a gate account, turns the server's encrypted QR text for a code into the intent the scanner
 * would start, and builds the screen from it. The main gate account records the entry at once and
 * asks the gate to open. The north gate account shows the guest with a footer of actions and
 * records only after a choice. The static helpers text, returnsToScanner and reject are shared
 * with the invitations tests.
 */
package com.garnolio.icommunityqrcode.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.dialogMessage;
import static com.garnolio.icommunityqrcode.TestHost.nextActivity;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuestScreenTest {

    @Rule
    public TestHost host = new TestHost();

    private GuestScreen open(String account, String code) throws Exception {
        host.signIn(account);
        // host.scan returns the activity intent the scanner would start for the code. Building the
        // screen from it sets the screen up as a device would.
        return Robolectric.buildActivity(GuestScreen.class, host.scan(code)).setup().get();
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void returnsToScanner(android.app.Activity screen) {
        // Idles the main looper for that resource's value in milliseconds, enough for the screen's
        // delayed return to the scanner to fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(screen.getResources().getInteger(R.integer.number_of_seconds_before_scanning)));
        assertEquals(ScannerScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    static void reject(android.app.Activity screen, String reason) {
        screen.findViewById(R.id.cancel).performClick();
        // Cancel opens a popup window rather than a dialog, so the popup is found through the
        // application's shadow.
        PopupWindow popup = shadowOf(TestHost.app()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.reasons)).setText(reason);
        popup.getContentView().findViewById(R.id.submit).performClick();
        // The popup closes once the rejection is answered. The wait covers that request before the
        // scanner is checked.
        waitFor(() -> !popup.isShowing());
        assertEquals(ScannerScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void codeOfAnotherCommunityIsDenied() throws Exception {
        // G-1004 belongs to another community. It is refused with the generic error sound, no
        // footer and no record on the server.
        GuestScreen screen = open("main.gate@palmhills.example", "G-1004");
        assertEquals(screen.getString(R.string.denied), dialogMessage());
        assertEquals(R.raw.generaic_error_scan, (int) host.sounds().get(0));
        assertEquals(View.GONE, screen.findViewById(R.id.footer_layout).getVisibility());
        returnsToScanner(screen);
        assertTrue(host.server.records.isEmpty());
    }

    @Test
    public void oneStepRecordsTheEntryAndOpensTheGate() throws Exception {
        GuestScreen screen = open("main.gate@palmhills.example", "G-1001");
        waitFor(() -> !host.server.records.isEmpty());
        waitFor(() -> "Karim Said".equals(text(screen, R.id.inviteeName)));
        assertEquals("1", text(screen, R.id.numberOfEntrance));
        assertEquals(View.GONE, screen.findViewById(R.id.carNumberLayout).getVisibility());
        Map<String, String> pass = host.server.records.get(0);
        // The record carries the gate name of the signed-in account.
        assertEquals("Main Gate", pass.get("gate_number"));
        // the gate layer is asked to open: no gate is chosen on this device yet
        waitFor(() -> screen.getString(R.string.bluetooth_no_device_found).equals(dialogMessage()));
    }

    @Test
    public void usedAndExpiredCodesAreRefusedWithTheirSounds() throws Exception {
        GuestScreen used = open("main.gate@palmhills.example", "G-1002");
        waitFor(() -> host.sounds().contains(R.raw.beach_pass_or_identity_in_used_already));
        assertEquals(used.getString(R.string.scan_error), text(used, R.id.scanResultText));

        // A second scan in the same test reuses the session that open saved.
        GuestScreen expired = Robolectric.buildActivity(GuestScreen.class, host.scan("G-1003")).setup().get();
        waitFor(() -> host.sounds().contains(R.raw.generaic_error_scan));
        assertEquals(expired.getString(R.string.scan_error), text(expired, R.id.scanResultText));
        // Neither the used code nor the expired code leaves a record.
        assertTrue(host.server.records.isEmpty());
    }

    @Test
    public void twoStepShowsTheGuestThenRecordsWalkingEntryOrRejection() throws Exception {
        GuestScreen screen = open("north.gate@palmhills.example", "G-1001");
        // For the north gate, the footer appears once the guest's details have loaded. No record
        // exists until an action is chosen.
        waitFor(() -> screen.findViewById(R.id.footer_layout).getVisibility() == View.VISIBLE);
        assertEquals("Karim Said", text(screen, R.id.inviteeName));
        assertEquals("Mona Adel", text(screen, R.id.inviterName));
        assertEquals("A-101", text(screen, R.id.unit));
        assertTrue(host.server.records.isEmpty());

        // Walking in through the small gate records a guest pass and plays the success sound.
        screen.findViewById(R.id.openSmallGate).performClick();
        waitFor(() -> host.sounds().contains(R.raw.successful_scan_gate));
        assertEquals("guest pass", host.server.records.get(0).get("kind"));
        returnsToScanner(screen);

        GuestScreen rejected = Robolectric.buildActivity(GuestScreen.class, host.scan("G-1005")).setup().get();
        waitFor(() -> rejected.findViewById(R.id.footer_layout).getVisibility() == View.VISIBLE);
        // An empty reason is sent as NOT APPLICABLE. The rejection is the second record, after the
        // walking entry, and it plays the error sound.
        reject(rejected, "");
        Map<String, String> rejection = host.server.records.get(1);
        assertEquals("inv-5", rejection.get("id"));
        assertEquals("NOT APPLICABLE", rejection.get("note"));
        assertTrue(host.sounds().contains(R.raw.error));
    }

    @Test
    public void beachPassIsCountedOrNotAllowed() throws Exception {
        GuestScreen screen = open("main.gate@palmhills.example", "G-1005");
        waitFor(() -> !host.server.records.isEmpty());
        // openBeachForGuest is called directly with a code, gate name, direction and flag. G-1001
        // is counted: the screen shows 1 entrance and the server gets a beach pass.
        screen.openBeachForGuest("G-1001", "Main Gate", "in", true);
        waitFor(() -> "1".equals(text(screen, R.id.numberOfEntrance)) && "Karim Said".equals(text(screen, R.id.inviteeName)));
        assertEquals("beach pass", host.server.records.get(1).get("kind"));

        // G-1005 already made this screen's entry record, so it gets no beach pass. The error text
        // shows and the record count stays at two.
        screen.openBeachForGuest("G-1005", "Main Gate", "in", true);
        waitFor(() -> screen.getString(R.string.scan_error).equals(text(screen, R.id.scanResultText)));
        assertEquals(2, host.server.records.size());
    }
}
