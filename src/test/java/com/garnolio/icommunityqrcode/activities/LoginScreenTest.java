/*
 * Robolectric tests of the login screen against the fake server supplied by the TestHost rule. The
 * screen opens before its started services run, so login begins disabled. After
 * `runStartedServices` it is expected to be enabled, with a device token saved. A good login
 * stores the profile and access token, sends the token to the server and starts LauncherScreen.
 * Refused logins explain themselves by toast. Further tests cover the password visibility toggle,
 * receivers that stop after pause, and a connectivity banner that gates the login button.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.app;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    /**
     * The rule's `server` records what requests carried; `deviceTokens` maps each login email to
     * the token it sent.
     */
    @Rule
    public TestHost host = new TestHost();
    private LoginScreen screen;
    private Button login;

    @Before
    public void openScreen() throws Exception {
        screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        login = screen.findViewById(R.id.login);
        // Checked before the services run: the button must not be usable until registration has
        // happened.
        assertFalse(login.isEnabled());
        TestHost.runStartedServices();
    }

    /**
     * Fills both fields and taps login; any server answer arrives asynchronously, so callers poll
     * with `waitFor`.
     */
    private void logIn(String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        login.performClick();
    }

    @Test
    public void registeredGuardLogsInAndReachesHome() {
        assertTrue(login.isEnabled());
        String deviceToken = SharedPreferencesHelper.getDeviceToken();
        assertFalse(deviceToken.isEmpty());

        // The email has surrounding spaces, yet the server and preferences are expected to hold
        // the trimmed address.
        logIn(" main.gate@palmhills.example ", "gate-pass");
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);

        assertEquals(LauncherScreen.class.getName(), TestHost.nextActivity().getComponent().getClassName());
        assertEquals(deviceToken, host.server.deviceTokens.get("main.gate@palmhills.example"));
        assertEquals("Main Gate", SharedPreferencesHelper.getUserName());
        assertEquals("main.gate@palmhills.example", SharedPreferencesHelper.getUserEmail());
        assertFalse(SharedPreferencesHelper.getUserAccessToken().isEmpty());
        // No captured log line may contain the password text.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("gate-pass")));
    }

    @Test
    public void refusedLoginsSayWhy() {
        // A one-character password is refused on the spot with the "Please enter your password"
        // toast, not a server answer.
        logIn("main.gate@palmhills.example", "g");
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());

        logIn("main.gate@palmhills.example", "not-the-password");
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.wrong_username)));

        // A removed account gets its own toast, starts no activity and leaves the stored access
        // token empty.
        logIn("old.gate@palmhills.example", "gate-pass");
        waitFor(() -> ShadowToast.showedToast("This account doesn't exist any more"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(SharedPreferencesHelper.getUserAccessToken().isEmpty());
    }

    @Test
    public void passwordIsShownThenHiddenAgain() {
        EditText password = screen.findViewById(R.id.password);
        View toggle = screen.findViewById(R.id.view);
        // First tap shows plain text (TYPE_CLASS_TEXT); the second restores the password variation
        // bit.
        toggle.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        toggle.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void pausedScreenStopsListeningForRegistrationEvenAfterANetworkChange() {
        // A separate screen whose started services are never run, so its login button stays
        // disabled throughout.
        ActivityController<LoginScreen> controller = Robolectric.buildActivity(LoginScreen.class).setup();
        LoginScreen waiting = controller.get();
        // Two "my-event" broadcasts with InternetStatus extras, one online and one offline;
        // neither may enable login without registration.
        app().sendBroadcast(new Intent("my-event").putExtra("InternetStatus", "Wifi enabled"));
        app().sendBroadcast(new Intent("my-event").putExtra("InternetStatus", "offline"));
        shadowOf(getMainLooper()).idle();
        Button waitingLogin = waiting.findViewById(R.id.login);
        assertFalse(waitingLogin.isEnabled());

        // After pause, a local "registrationComplete" broadcast must leave the button disabled, so
        // the receiver has to stop listening when the screen pauses.
        controller.pause();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("registrationComplete"));
        shadowOf(getMainLooper()).idle();
        assertFalse(waitingLogin.isEnabled());
    }

    @Test
    public void networkBannerFollowsConnectivity() {
        View banner = screen.findViewById(R.id.header_error);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network counts as offline: the banner must appear and login turn off; a
        // connected Wi-Fi network must hide the banner and re-enable login.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertFalse(login.isEnabled());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> banner.getVisibility() == View.GONE);
        assertTrue(login.isEnabled());
    }
}
