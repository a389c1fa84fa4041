/*
 * Robolectric tests of the owner screen for owner-type codes. In the two-step case (C-2006 at the
 * north gate), the screen first shows the owner's name, unit, gate, last entry time and server
 * picture. The rejection's reason is then posted. In the one-step case (O-2001 at the main gate),
 * the pass is recorded at once as an "in" owner pass, and the no-device dialog follows. Each
 * refusal, whether a stale code or server codes 2002 to 2005, must play its own sound, show the
 * scan error text and post nothing.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.utility.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.garnolio.icommunityqrcode.TestHost.app;
import static com.garnolio.icommunityqrcode.TestHost.nextActivity;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static com.garnolio.icommunityqrcode.TestHost.dialogMessage;
import static com.garnolio.icommunityqrcode.activities.GuestScreenTest.reject;
import static com.garnolio.icommunityqrcode.activities.GuestScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OwnerScreenTest {

    @Rule
    public TestHost host = new TestHost();

    /**
     * Builds the screen with the scan intent from `host.scan`, taking it through setup so the
     * verification request starts.
     */
    private OwnerScreen open(Intent scanned) {
        return Robolectric.buildActivity(OwnerScreen.class, scanned).setup().get();
    }

    @Test
    public void twoStepVerifyShowsTheOwnerAndPictureThenRejects() throws Exception {
        host.signIn("north.gate@palmhills.example");
        OwnerScreen screen = open(host.scan("C-2006"));
        ImageView picture = screen.findViewById(R.id.profilePic);
        // The footer becoming visible marks the end of two-step loading; the detail fields are
        // read only after that.
        waitFor(() -> screen.findViewById(R.id.footer_layout).getVisibility() == View.VISIBLE);
        assertEquals("Nour Hassan", text(screen, R.id.inviteeName));
        assertEquals("Club House", text(screen, R.id.unit));
        assertEquals("North Gate", text(screen, R.id.gateNumber));
        // The last-entry text must look like "Tue, <month> 15 , 9:mm AM"; ".+" leaves the month
        // unchecked.
        assertTrue(text(screen, R.id.last_dateIn).matches("Tue, .+ 15 , 9:.. AM"));
        // Glide keeps its request on the view: complete once the server's picture is shown
        waitFor(() -> picture.getTag() instanceof Request && ((Request) picture.getTag()).isComplete());
        // The picture download is the first recorded request, naming nour.png.
        assertEquals("nour.png", host.server.records.get(0).get("file"));

        reject(screen, "no visit today");
        // The rejection is the newest record, so it is read from the end of the list.
        Map<String, String> rejection = host.server.records.get(host.server.records.size() - 1);
        assertEquals("id-6", rejection.get("id"));
        assertEquals("no visit today", rejection.get("note"));
    }

    @Test
    public void oneStepRecordsThePassAndOpensTheGate() throws Exception {
        host.signIn("main.gate@palmhills.example");
        OwnerScreen screen = open(host.scan("O-2001"));
        // In one-step mode the pass itself is the first request: kind "owner pass", gate_type
        // "in", sent before the owner's name is shown.
        waitFor(() -> !host.server.records.isEmpty());
        assertEquals("owner pass", host.server.records.get(0).get("kind"));
        assertEquals("in", host.server.records.get(0).get("gate_type"));
        waitFor(() -> "Mona Adel".equals(text(screen, R.id.inviteeName)));
        waitFor(() -> screen.getString(R.string.bluetooth_no_device_found).equals(dialogMessage()));
    }

    @Test
    public void eachRefusalPlaysItsSound() throws Exception {
        host.signIn("main.gate@palmhills.example");
        // A timestamp ten minutes old (10 × 60 × 1000 = 600000 ms) is built into the JSON handed
        // to navigateToScanResultScreen, giving a code that the server never sees.
        String old = String.valueOf(System.currentTimeMillis() - 10 * 60 * 1000);
        Utils.navigateToScanResultScreen("{\"code\":\"O-2001\",\"type_user\":\"5\",\"communityId\":\"c1\",\"timestamp\":\"" + old + "\"}", app());
        // Pairs of code number and expected sound; 0 stands for the stale code started above, any
        // other n is scanned as "O-n".
        int[][] cases = {
                {0, R.raw.identity_badge_screen_shot},
                {2005, R.raw.beach_pass_or_identity_in_used_already},
                {2004, R.raw.generaic_error_scan},
                {2003, R.raw.access_denied_to_beach_becuase_theunit_is_rented_to_others},
                {2002, R.raw.financial_block}};
        for (int[] refusal : cases) {
            // Case 0 opens the intent that navigateToScanResultScreen started; the others build a
            // fresh scan intent.
            OwnerScreen screen = open(refusal[0] == 0 ? nextActivity() : host.scan("O-" + refusal[0]));
            waitFor(() -> host.sounds().contains(refusal[1]));
            assertEquals(screen.getString(R.string.scan_error), text(screen, R.id.scanResultText));
        }
        // None of the refusals may post a record to the server.
        assertTrue(host.server.records.isEmpty());
    }
}
