/*
 * Robolectric tests of the invitations list and of the entry-pass screen it opens. The list test
 * signs in and waits for four rows. It filters by unit through the search button, the keyboard's
 * search action and a pull-to-refresh, then opens a row. Rows are built straight from the adapter
 * rather than from laid-out views. The other tests cover an expired session whose refresh is
 * refused, and the one-step and two-step entry pass flows. They reach the entry pass intent by
 * clicking rows until the wanted code comes up.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.app;
import static com.garnolio.icommunityqrcode.TestHost.nextActivity;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static com.garnolio.icommunityqrcode.TestHost.dialogMessage;
import static com.garnolio.icommunityqrcode.activities.GuestScreenTest.reject;
import static com.garnolio.icommunityqrcode.activities.GuestScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvitationsScreenTest {

    @Rule
    public TestHost host = new TestHost();

    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh row view under a throwaway parent, so rows can be read
        // whether or not the ListView has laid them out.
        return list.getAdapter().getView(position, null, new FrameLayout(app()));
    }

    private static List<String> units(ListView list) {
        List<String> units = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter, before the first answer arrives, counts as no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            units.add(((TextView) row(list, i).findViewById(R.id.unit_number)).getText().toString());
        }
        return units;
    }

    /**
     * A finished pull hands over to the layout's listener when the spinner's view animation ends,
     * which Robolectric never reports: the listener the screen set is called as that end would.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void listsSearchesRefreshesAndOpensAnInvitation() throws Exception {
        host.signIn("main.gate@palmhills.example");
        InvitationsScreen screen = Robolectric.buildActivity(InvitationsScreen.class).setup().get();
        ListView list = screen.findViewById(R.id.invitations);
        waitFor(() -> units(list).size() == 4);
        assertEquals(List.of("A-101", "B-205", "A-102", "B-210"), units(list));
        // The second row cannot be opened: its button is disabled and the row is drawn at 0.2
        // alpha.
        assertFalse(row(list, 1).findViewById(R.id.openInvitation).isEnabled());
        assertEquals(0.2f, row(list, 1).findViewById(R.id.invitation_item).getAlpha(), 0.001);
        assertTrue(row(list, 0).findViewById(R.id.openInvitation).isEnabled());

        EditText unit = screen.findViewById(R.id.unit);
        // The search ignores case: "b-2" finds B-205 and B-210.
        unit.setText("b-2");
        screen.findViewById(R.id.search).performClick();
        waitFor(() -> units(list).size() == 2);
        assertEquals(List.of("B-205", "B-210"), units(list));

        unit.setText("a-10");
        // The keyboard's search action runs the same search as the button.
        unit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> units(list).equals(List.of("A-101", "A-102")));

        unit.setText("Z-9");
        screen.findViewById(R.id.search).performClick();
        // No match shows the empty-list view and leaves no rows.
        waitFor(() -> screen.findViewById(R.id.noInvitations).getVisibility() == View.VISIBLE);
        assertTrue(units(list).isEmpty());

        unit.setText("A-10");
        // The refresh uses the unit still in the field: "A-10" brings back two rows and hides the
        // empty view.
        pullToRefresh(screen.findViewById(R.id.pull_to_refresh));
        waitFor(() -> units(list).size() == 2);
        assertEquals(View.GONE, screen.findViewById(R.id.noInvitations).getVisibility());

        // Opening a row passes its code and invitee name to the entry pass screen as extras.
        row(list, 0).findViewById(R.id.openInvitation).performClick();
        Intent entry = nextActivity();
        assertEquals(EntryPassScreen.class.getName(), entry.getComponent().getClassName());
        assertEquals("G-1001", entry.getStringExtra("invitation_code"));
        assertEquals("Karim Said", entry.getStringExtra("invitee_name"));
    }

    @Test
    public void refusedRefreshShowsItsToastThenTheLoginScreen() {
        host.signIn("main.gate@palmhills.example");
        // Replacing both tokens after sign-in means the list request is refused and its token
        // refresh is refused as well.
        SharedPreferencesHelper.saveUserAccessToken("expired");
        SharedPreferencesHelper.saveRefreshToken("revoked");
        Robolectric.buildActivity(InvitationsScreen.class).setup();
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.need_to_login)));
        // The login screen is not started together with the toast. It starts after a delay, which
        // the two-second idle lets run.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    private Intent entryPass(String account, String code) {
        host.signIn(account);
        InvitationsScreen screen = Robolectric.buildActivity(InvitationsScreen.class).setup().get();
        ListView list = screen.findViewById(R.id.invitations);
        waitFor(() -> units(list).size() == 4);
        // The loop has no bound of its own, so the wanted code must be among the four rows.
        // nextActivity takes each click's intent off the queue, so earlier clicks leave nothing
        // behind.
        for (int i = 0; ; i++) {
            row(list, i).findViewById(R.id.openInvitation).performClick();
            Intent entry = nextActivity();
            if (entry.getStringExtra("invitation_code").equals(code)) {
                return entry;
            }
        }
    }

    @Test
    public void oneStepEntryPassOpensAtOnce() {
        EntryPassScreen screen = Robolectric.buildActivity(EntryPassScreen.class,
                entryPass("main.gate@palmhills.example", "G-1005")).setup().get();
        assertEquals("Salma Reda", text(screen, R.id.inviteeName));
        assertEquals(View.GONE, screen.findViewById(R.id.footer_layout).getVisibility());
        // The main gate account records the entry at once, under the invitation's code.
        waitFor(() -> !host.server.records.isEmpty());
        assertEquals("G-1005", host.server.records.get(0).get("code"));
        // The gate is then asked to open. With no gate chosen on this device, the dialog says no
        // device was found.
        waitFor(() -> screen.getString(R.string.bluetooth_no_device_found).equals(dialogMessage()));
    }

    @Test
    public void twoStepEntryPassWalksOpensOrRejects() throws Exception {
        EntryPassScreen screen = Robolectric.buildActivity(EntryPassScreen.class,
                entryPass("north.gate@palmhills.example", "G-1001")).setup().get();
        // The north gate account shows the footer and waits for a choice instead.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.footer_layout).getVisibility());
        ((EditText) screen.findViewById(R.id.carNumber)).setText("ABC 123");

        screen.findViewById(R.id.openSmallGate).performClick();
        waitFor(() -> host.sounds().contains(R.raw.successful_scan_gate));
        Map<String, String> walked = host.server.records.get(0);
        // The car number typed into the screen goes with the walking entry.
        assertEquals("ABC 123", walked.get("car_number"));
        assertEquals("North Gate", walked.get("gate_number"));

        screen.findViewById(R.id.openBigGate).performClick();
        // The big gate's dialog is checked right after the click, with no wait.
        assertEquals(screen.getString(R.string.bluetooth_no_device_found), dialogMessage());

        reject(screen, "not expected");
        Map<String, String> rejection = host.server.records.get(1);
        // The rejection is the second record and carries the invitation's id and the user type
        // gate.
        assertEquals("inv-1", rejection.get("id"));
        assertEquals("gate", rejection.get("user_type"));
    }
}
