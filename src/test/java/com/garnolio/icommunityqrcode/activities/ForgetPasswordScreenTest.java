/*
 * Robolectric tests of the forgotten-password screen against the TestHost server. In the first, a
 * known email typed with a trailing space is sent to the server, then a toast shows and the login
 * screen opens. In the second, the screen is offline: it shows its network banner, and a malformed
 * email is refused by toast with no request and no navigation.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.garnolio.icommunityqrcode.TestHost.app;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordScreenTest {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void knownEmailGetsResetMailAndReturnsToLogin() {
        ForgetPasswordScreen screen = Robolectric.buildActivity(ForgetPasswordScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText("north.gate@palmhills.example ");
        screen.findViewById(R.id.submit).performClick();

        // The request runs asynchronously. The wait keeps idling the main looper until the screen
        // starts its next activity.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(LoginScreen.class.getName(), TestHost.nextActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.email_msg)));
        // The space typed after the address is gone from the email the server received.
        assertEquals("north.gate@palmhills.example", host.server.records.get(0).get("email"));
    }

    @Test
    public void offlineScreenShowsBannerAndRefusesInvalidEmailBeforeAnyRequest() throws Exception {
        // With a null active network, the app's network checks report no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ForgetPasswordScreen screen = Robolectric.buildActivity(ForgetPasswordScreen.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.header_error).getVisibility());
        // The connectivity broadcast reaches the screen's receiver, and the wait holds until the
        // banner shows the network error text.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> screen.getString(R.string.network_error).equals(((TextView) screen.findViewById(R.id.connection_error_text)).getText().toString()));
        ((EditText) screen.findViewById(R.id.email)).setText("north.gate");
        screen.findViewById(R.id.submit).performClick();

        assertEquals(screen.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());
        // The pause gives any request that had been sent time to reach the server before the empty
        // record list is checked.
        Thread.sleep(300);
        assertTrue(host.server.records.isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
