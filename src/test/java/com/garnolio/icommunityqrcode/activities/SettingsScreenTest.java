/*
 * Robolectric tests of gate settings and Bluetooth pairing. On the settings screen a wrong gate
 * password is reported to the server as false and keeps the device list hidden. The right password
 * shows the paired gate names. A long pull refreshes the list after another gate is paired, while
 * a short pull leaves it as it was. Picking a gate saves it and starts the scanner with the
 * "correct" sound. The BluetoothScan test covers the location permission, discovery, a found
 * device, pairing, and the screen finishing once the bond is reported.
 */
package com.garnolio.icommunityqrcode.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.bluetooth.BluetoothScan;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static com.garnolio.icommunityqrcode.TestHost.app;
import static com.garnolio.icommunityqrcode.TestHost.nextActivity;
import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Rule
    public TestHost host = new TestHost();

    /**
     * Reads item names from the adapter, not from laid-out child views, so every item counts even
     * if it is not drawn.
     */
    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /**
     * Synthesises a drag straight down at x 50: down at y 5, move to the halfway point, up at 5 +
     * distance, 100 ms apart. For distance 100 that is 5, 55, 105. The looper is then idled so any
     * refresh runs.
     */
    private static void pullDown(View view, int distance) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 50, 5 + distance / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 50, 5 + distance, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void gatePasswordUnlocksThePairedGatesAndPickingOneConnects() throws Exception {
        host.signIn("main.gate@palmhills.example");
        // Two bonded gates and a gate device whose password is "4321".
        TestHost.pairGates("GATE-1", "GATE-2");
        TestHost.gateDevice("4321");
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        EditText password = screen.findViewById(R.id.password);
        View devices = screen.findViewById(R.id.listLayout);
        assertEquals(View.GONE, devices.getVisibility());

        password.setText("1234");
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> !host.server.records.isEmpty());
        // Waits for every request in flight so the record and the list state are final before
        // checking.
        TestHost.waitForRequests();
        assertEquals("false", host.server.records.get(0).get("right"));
        assertEquals(View.GONE, devices.getVisibility());

        password.setText("4321");
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> devices.getVisibility() == View.VISIBLE);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(List.of("GATE-1", "GATE-2"), shown(list));

        // A third gate is paired now; only a refresh can show it.
        TestHost.pairGates("GATE-1", "GATE-2", "GATE-3");
        // A 100-pixel pull must not refresh (still two names); the 1000-pixel pull must.
        pullDown(screen.findViewById(R.id.pull_to_refresh), 100);
        assertEquals(2, shown(list).size());
        pullDown(screen.findViewById(R.id.pull_to_refresh), 1000);
        assertEquals(List.of("GATE-1", "GATE-2", "GATE-3"), shown(list));

        screen.findViewById(R.id.not_in_list).performClick();
        assertEquals(BluetoothScan.class.getName(), nextActivity().getComponent().getClassName());

        // Picking the first row must save GATE-1 as the selected device, then start the scanner
        // and play "correct" once connected.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("GATE-1", SharedPreferencesHelper.getSelectedBluetoothDevice());
        waitFor(() -> hasStarted(ScannerScreen.class));
        assertTrue(host.sounds().contains(R.raw.correct));
    }

    /**
     * Peeks without removing the intent, so `waitFor` can poll it repeatedly without using it up.
     */
    private static boolean hasStarted(Class<?> screen) {
        Intent started = shadowOf(app()).peekNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(screen.getName());
    }

    @Test
    public void scanFindsANearbyGateAndPairsIt() {
        // No names means no bonded devices before the scan.
        TestHost.pairGates();
        BluetoothScan scan = Robolectric.buildActivity(BluetoothScan.class).setup().get();
        // Discovery must wait until fine location is granted.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The permission is granted in the shadow app and the result delivered by hand; discovery
        // must then be running.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice gate = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
        shadowOf(gate).setName("GATE-9");
        // setCreatedBond(true) makes the shadow device's bond request succeed when the list item
        // is clicked.
        shadowOf(gate).setCreatedBond(true);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, gate));
        shadowOf(getMainLooper()).idle();
        // The scan screen's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("GATE-9", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        list.performItemClick(null, 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, gate.getBondState());
        // The device is placed in the adapter's bonded set before the bond-state broadcast, and
        // the screen must finish on that broadcast.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(List.of(gate));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, gate));
        shadowOf(getMainLooper()).idle();
        assertTrue(scan.isFinishing());
    }
}
