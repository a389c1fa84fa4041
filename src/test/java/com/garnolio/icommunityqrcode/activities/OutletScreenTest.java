/*
 * Robolectric test of the outlet pass flow on the main gate. Scanning R-3001 makes the screen
 * verify with the server. The first recorded request is pass out-1 with one passenger. With no
 * gate paired, the screen then shows the no-device dialog. The passenger field is checked next: an
 * empty value and 4 are refused with the same message on both gate buttons, while 3 is accepted
 * and adds a second record. A rejection adds a third record for out-1 with user_type 6. `reject`
 * and `text` are reused from GuestScreenTest.
 */
package com.garnolio.icommunityqrcode.activities;

import android.widget.EditText;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static com.garnolio.icommunityqrcode.TestHost.dialogMessage;
import static com.garnolio.icommunityqrcode.activities.GuestScreenTest.reject;
import static com.garnolio.icommunityqrcode.activities.GuestScreenTest.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OutletScreenTest {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void verifiedCodeOpensWithOnePassengerThenFollowsThePassengerRule() throws Exception {
        host.signIn("main.gate@palmhills.example");
        OutletScreen screen = Robolectric.buildActivity(OutletScreen.class, host.scan("R-3001")).setup().get();
        // Each server record is one request's fields as a string map, in arrival order; index 0 is
        // the verification.
        waitFor(() -> !host.server.records.isEmpty());
        Map<String, String> pass = host.server.records.get(0);
        assertEquals("out-1", pass.get("id"));
        assertEquals("1", pass.get("number_of_passengers"));
        waitFor(() -> screen.getString(R.string.bluetooth_no_device_found).equals(dialogMessage()));
        assertEquals("Youssef Kamal", text(screen, R.id.inviteeName));
        assertEquals("Beach Restaurant", text(screen, R.id.inviterName));

        EditText passengers = screen.findViewById(R.id.numberOfPassengers);
        String rule = screen.getString(R.string.number_of_passengers_empty_error);
        // Each refused value is tried on both gate buttons; `reset` clears earlier dialogs so
        // `dialogMessage` reads the one this click raised.
        for (String refused : new String[]{"", "4"}) {
            ShadowAlertDialog.reset();
            passengers.setText(refused);
            screen.findViewById(R.id.openSmallGate).performClick();
            assertEquals(rule, dialogMessage());
            ShadowAlertDialog.reset();
            screen.findViewById(R.id.openBigGate).performClick();
            assertEquals(rule, dialogMessage());
        }

        // Three passengers pass the rule: the small gate then succeeds and exactly one more
        // request is recorded.
        passengers.setText("3");
        screen.findViewById(R.id.openSmallGate).performClick();
        waitFor(() -> screen.getString(R.string.scanning_success).equals(dialogMessage()));
        assertEquals(2, host.server.records.size());

        // The rejection is the third record (index 2) and carries the same pass id.
        reject(screen, "too late");
        assertEquals("out-1", host.server.records.get(2).get("id"));
        assertEquals("6", host.server.records.get(2).get("user_type"));
    }
}
