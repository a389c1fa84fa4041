/*
 * Covers an access token that has expired before the settings password is submitted. With a valid
 * refresh token, a new access token is fetched and the call is retried. A refused refresh sends
 * the guard to the login screen. The TestHost is made with a 1.5 s token lifetime, and setup
 * sleeps 1.7 s so the token has lapsed before the screen is built.
 */
package com.garnolio.icommunityqrcode.utility;

import android.view.View;
import android.widget.EditText;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.activities.LoginScreen;
import com.garnolio.icommunityqrcode.activities.SettingsScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.app;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpiredSessionTest {

    @Rule
    public TestHost host = new TestHost(Duration.ofMillis(1500));
    private SettingsScreen screen;

    @Before
    public void sessionExpires() throws InterruptedException {
        host.signIn("main.gate@palmhills.example");
        Thread.sleep(1700);
        screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.password)).setText("4321");
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() {
        // The expired token is kept so the test can prove the retried call stored a different one.
        String expired = SharedPreferencesHelper.getUserAccessToken();
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> screen.findViewById(R.id.listLayout).getVisibility() == View.VISIBLE);
        assertNotEquals(expired, SharedPreferencesHelper.getUserAccessToken());
    }

    @Test
    public void refusedRefreshSendsTheGuardToLogin() {
        // Replacing the stored refresh token makes the server refuse the refresh.
        SharedPreferencesHelper.saveRefreshToken("revoked");
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.need_to_login)));
        // Idling two seconds of main looper time lets any delayed move to the login screen run
        // after the toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginScreen.class.getName(), TestHost.nextActivity().getComponent().getClassName());
        // The list stays hidden because the submitted call never succeeded.
        assertEquals(View.GONE, screen.findViewById(R.id.listLayout).getVisibility());
    }
}
