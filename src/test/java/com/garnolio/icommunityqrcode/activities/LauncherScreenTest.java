/*
 * Robolectric test of the launcher screen's permission round trip. The scan button stays disabled
 * while any of the three requested permissions is denied, and becomes enabled once all three are
 * granted. The notifications button then starts the invitations screen. `shows` searches the
 * content view for the camera error text, so the test does not depend on which view displays it.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    /**
     * Depth-first search: returns true when this view is a TextView whose text equals the target
     * exactly, otherwise recurses into each child; the loop condition re-checks ViewGroup, so a
     * plain View ends the search with false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void scanWaitsForCameraAndStoragePermissionsAndNotificationsOpenInvitations() {
        LauncherScreen home = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        View scan = home.findViewById(R.id.qrscanner);
        assertFalse(scan.isEnabled());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextActivity().getAction());
        String[] asked = {"read", "write", "camera"};
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;

        // Request code 3 and the order read, write, camera are what the screen is handed back; the
        // single denial, camera, must keep scanning disabled.
        home.onRequestPermissionsResult(3, asked, new int[]{granted, granted, denied});
        // Idling the main looper runs UI work the result handler posted, so the camera error text
        // is on screen before `shows` looks for it.
        shadowOf(getMainLooper()).idle();
        assertFalse(scan.isEnabled());
        assertTrue(shows(home.findViewById(android.R.id.content), home.getString(R.string.permission_camera_error)));

        // A second result with all three granted enables the button straight away, with no looper
        // idle needed.
        home.onRequestPermissionsResult(3, asked, new int[]{granted, granted, granted});
        assertTrue(scan.isEnabled());

        home.findViewById(R.id.notifications).performClick();
        assertEquals(InvitationsScreen.class.getName(), nextActivity().getComponent().getClassName());
    }
}
