/*
 * Lists the devices a Bluetooth discovery finds and, on a tap, stops discovery and asks to pair
 * with that device; the screen closes once a device reports it is bonded. devices and the names
 * adapter grow together, so a list position picks the matching device. Discovery starts at once if
 * location access is already granted, otherwise after the permission answer.
 */
package com.garnolio.icommunityqrcode.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnolio.icommunityqrcode.activities.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Bluetooth devices nearby and pairs the one picked, so that it shows among the paired
 * gates of the settings screen.
 */
public class BluetoothScan extends AbstractActivity
{
    /**
     * Request code that ties the permission answer in onRequestPermissionsResult to this request.
     */
    private static final int LOCATION_REQUEST = 4;

    /**
     * Kept in the same order as names, with each device added once.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> names;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Receives both the found and the bond-state broadcasts; it runs on the main thread, so the
     * lists need no locking.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions carry the device in this extra.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // contains uses BluetoothDevice.equals, which compares addresses, so a device reported
            // twice is listed once.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) && !devices.contains(device))
            {
                devices.add(device);
                // A device without a name shows its hardware address instead.
                names.add(device.getName() != null ? device.getName() : device.getAddress());
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())
                    && device.getBondState() == BluetoothDevice.BOND_BONDED)
            {
                // Any device reaching BONDED closes the screen, not only the one tapped.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(names);
        // position indexes devices because both lists grew together in onReceive.
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Discovery is stopped before pairing, because it keeps the radio busy while it runs.
            bluetoothAdapter.cancelDiscovery();
            devices.get(position).createBond();
        });
        setContentView(list);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered before discovery starts so that no ACTION_FOUND is missed; onDestroy
        // unregisters it.
        registerReceiver(discoveryReceiver, filter);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Android 6 and later report no device to a discovery without the location permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            bluetoothAdapter.startDiscovery();
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, hence the length check before
        // reading index 0.
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Discovery belongs to the adapter and would go on after the screen closes without this
        // call.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(discoveryReceiver);
    }
}
