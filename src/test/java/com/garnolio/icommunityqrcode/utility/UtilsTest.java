/*
 * Checks two static parts of Utils. The first is saveUserData, which writes a sign-in response
 * into SharedPreferencesHelper. The second is navigateToScanResultScreen, which picks a screen
 * from the JSON in a scanned QR text. Routing is judged by the activities Robolectric records as
 * started on the application, where null means nothing was started.
 */
package com.garnolio.icommunityqrcode.utility;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.GuestScreen;
import com.garnolio.icommunityqrcode.activities.OutletScreen;
import com.garnolio.icommunityqrcode.activities.OwnerScreen;
import com.garnolio.icommunityqrcode.activities.ScanningErrorScreen;
import com.garnolio.icommunityqrcode.apiResponse.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void saveUserDataKeepsTheSessionAndGateSettings() {
        UserData data = new UserData();
        data.accessToken = "access";
        data.refreshToken = "refresh";
        data.name = "North Gate";
        data.communityId = "c1";
        data.gatePassword = "8765";
        data.comm_settings = 0x80000;
        data.isRemote = true;
        data.gateAction = 1;
        data.gateType = "in";
        data.communities = new ArrayList<>(List.of("c1", "c2"));
        Utils utils = new Utils(RuntimeEnvironment.getApplication());
        utils.saveUserData(data, "north.gate@palmhills.example");

        assertEquals("access", SharedPreferencesHelper.getUserAccessToken());
        assertEquals("refresh", SharedPreferencesHelper.getRefreshToken());
        assertEquals("North Gate", SharedPreferencesHelper.getUserName());
        // The gate number and the user name are both filled from data.name.
        assertEquals("North Gate", SharedPreferencesHelper.getGateNumber());
        assertEquals("8765", SharedPreferencesHelper.getGatePassword());
        assertEquals(0x80000, SharedPreferencesHelper.getGateSettings());
        assertTrue(SharedPreferencesHelper.isRemote());
        // Each community id is followed by a comma, so c1 and c2 are stored as "c1,c2,".
        assertEquals("c1,c2,", SharedPreferencesHelper.getCommunities());

        // A null community list keeps the value stored earlier, while the name is still
        // overwritten.
        data.communities = null;
        data.name = "South Gate";
        utils.saveUserData(data, "south.gate@palmhills.example");
        assertEquals("South Gate", SharedPreferencesHelper.getUserName());
        assertEquals("c1,c2,", SharedPreferencesHelper.getCommunities());
        assertTrue(Utils.isCommunityIdExists("c2"));
        assertFalse(Utils.isCommunityIdExists("c3"));
        // isCommunityIdExists checks against the stored list: c2 is found, while c3 and an empty
        // id are not.
        assertFalse(Utils.isCommunityIdExists(""));
    }

    /**
     * Routes one scanned text and returns the next activity Robolectric recorded, or null if none
     * was started.
     */
    private static Intent route(String qrText) {
        Utils.navigateToScanResultScreen(qrText, RuntimeEnvironment.getApplication());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void scannedCodesAreRoutedByTheirType() {
        // A code with a communityId and no type_user goes to the guest screen, tagged as "guest
        // user".
        Intent guest = route("{\"code\":\"G-1\",\"communityId\":\"c1\"}");
        assertEquals(GuestScreen.class.getName(), guest.getComponent().getClassName());
        assertEquals("guest user", guest.getStringExtra("user_type"));
        // A type_user of 6 leads to the outlet screen, 5 and 8 to the owner screen, and 9 to the
        // error screen, which carries the raw scanned text.
        assertEquals(OutletScreen.class.getName(), route("{\"code\":\"R-1\",\"type_user\":\"6\"}").getComponent().getClassName());
        assertEquals(OwnerScreen.class.getName(), route("{\"code\":\"O-1\",\"type_user\":\"5\",\"timestamp\":\"1\"}").getComponent().getClassName());
        assertEquals(OwnerScreen.class.getName(), route("{\"code\":\"C-1\",\"type_user\":\"8\"}").getComponent().getClassName());
        Intent error = route("{\"code\":\"S-1\",\"type_user\":\"9\"}");
        assertEquals(ScanningErrorScreen.class.getName(), error.getComponent().getClassName());
        assertEquals("{\"code\":\"S-1\",\"type_user\":\"9\"}", error.getStringExtra("scanResult"));
        // Null text and non-JSON text start nothing, while a null type_user goes to the error
        // screen.
        assertNull(route(null));
        assertEquals(ScanningErrorScreen.class.getName(), route("{\"code\":\"S-2\",\"type_user\":null}").getComponent().getClassName());
        assertNull(route("type_user=6"));

        // With no active network, even a guest code starts nothing, and a network error toast is
        // shown.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(route("{\"code\":\"G-1\"}"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
