/*
 * Covers three ways a signed-in guard is logged out. The first is the launcher's confirmation
 * dialogs ending with a typed user name. The second is the scanner screen's menu. The third is
 * Utils.navigateToLoginScreen, called outside any screen while the server is down. A logout counts
 * only if the login screen is started, the stored user name and refresh token are emptied, and the
 * server rejects the old token with 401.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.activities.LauncherScreen;
import com.garnolio.icommunityqrcode.activities.LoginScreen;
import com.garnolio.icommunityqrcode.activities.ScannerScreen;
import com.garnolio.icommunityqrcode.apiResponse.Invitations;
import com.garnolio.icommunityqrcode.apis.GatePass;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.app;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public TestHost host = new TestHost();
    /**
     * Access token stored at sign-in, kept so the old session can be probed after a logout.
     */
    private String token;

    @Before
    public void signIn() {
        host.signIn("main.gate@palmhills.example");
        token = SharedPreferencesHelper.getUserAccessToken();
    }

    /** The HTTP status the server gives a call made with the token the guard had. */
    private int statusOfOldToken() {
        // The sign-in token is written back first, so the request carries it whatever the logout
        // left in storage.
        SharedPreferencesHelper.saveUserAccessToken(token);
        AtomicInteger status = new AtomicInteger();
        GatePass.gateInvitations("", true, new Callback<Invitations>() {
            @Override
            public void success(Invitations invitations, Response response) {
                status.set(response.getStatus());
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure reports the status of the error response, such as 401 for a revoked
                // token.
                status.set(error.getResponse().getStatus());
            }
        });
        // The call completes asynchronously, so this polls until either callback has set a
        // non-zero status.
        waitFor(() -> status.get() != 0);
        return status.get();
    }

    private void assertLoggedOut() {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(LoginScreen.class.getName(), TestHost.nextActivity().getComponent().getClassName());
        assertEquals("", SharedPreferencesHelper.getUserName());
        assertEquals("", SharedPreferencesHelper.getRefreshToken());
        assertEquals(401, statusOfOldToken());
    }

    @Test
    public void threeStepDialogLogsOutWhenTheUserNameIsTypedBack() {
        LauncherScreen home = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        home.findViewById(R.id.logout).performClick();
        // The first two dialogs only need their positive button. Idling after each one lets the
        // next dialog be shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog nameCheck = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = nameCheck.findViewById(R.id.userName);

        ShadowToast.reset();
        // Submitting an empty name shows no toast.
        nameCheck.findViewById(R.id.submit).performClick();
        assertEquals(null, ShadowToast.getLatestToast());
        name.setText("Side Gate");
        nameCheck.findViewById(R.id.submit).performClick();
        assertEquals(home.getString(R.string.logout_username_error), ShadowToast.getTextOfLatestToast());
        // A wrong name leaves the session alive, and the old token still gets 200.
        assertEquals(200, statusOfOldToken());

        // This spelling, with spaces around it, is accepted as the signed-in user name and
        // completes the logout.
        name.setText(" main gate ");
        nameCheck.findViewById(R.id.submit).performClick();
        assertLoggedOut();
    }

    @Test
    public void scannerMenuLogsOut() {
        // An empty selected Bluetooth device is stored so the scanner screen starts with no device
        // chosen.
        SharedPreferencesHelper.saveSelectedBluetoothDevice("");
        ScannerScreen scanner = Robolectric.buildActivity(ScannerScreen.class).create().start().resume().get();
        scanner.findViewById(R.id.more).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.logout).performClick();
        assertLoggedOut();
    }

    @Test
    public void sessionEndOutsideAScreenLogsOutWhenTheRevokeFails() {
        // With the server stopped, the revoke request fails. The guard still reaches the login
        // screen, and a general error toast is shown.
        host.server.stop();
        // Utils is built on the application context rather than an Activity, which is the
        // outside-a-screen case.
        new Utils(app()).navigateToLoginScreen();
        TestHost.waitForRequests();
        assertEquals(LoginScreen.class.getName(), TestHost.nextActivity().getComponent().getClassName());
        assertEquals(app().getString(R.string.general_error), ShadowToast.getTextOfLatestToast());
    }
}
