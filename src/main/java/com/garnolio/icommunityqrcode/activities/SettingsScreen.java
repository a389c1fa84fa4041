/*
 * Gate setup screen. The user first enters a gate password, which is checked through the GatePass
 * API; on success the password panel is replaced by a pull-to-refresh list of paired Bluetooth
 * devices. Picking a device saves its name and initialises the GatePassManager singleton. The
 * scanner then opens at once if a gate link is live; otherwise a connection starts, and both gate
 * callbacks end on the scanner screen. A receiver registered in onCreate and removed in onDestroy
 * follows the adapter's on/off state to refill or disable the list.
 */
package com.garnolio.icommunityqrcode.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;
import com.garnolio.icommunityqrcode.bluetooth.BluetoothScan;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.GatePass;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import java.util.ArrayList;
import java.util.List;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.pulltorefresh.PullToRefresh;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsScreen extends AbstractActivity implements PullToRefresh.OnRefreshListener, GatePassManager.IGateCallback {

    private PullToRefresh refresh;
    private ListView listView;
    /**
     * Snapshot of paired devices, updated by addDevicesToList and onRefresh; the item click
     * handler calls getPairedDevices again instead of reading it.
     */
    private List<BluetoothDevice> paired;
    private Bluetooth gateBluetooth;
    private EditText password;
    private Button not_found;
    /**
     * Guards unregisterReceiver in onDestroy, which throws if the receiver is not registered.
     */
    private boolean registered = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_screen);


        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered before enableBluetooth, so the STATE_ON broadcast that
        // follows reaches mReceiver and fills the list.
        registerReceiver(mReceiver, filter);
        registered = true;

        gateBluetooth = new Bluetooth(this);
        gateBluetooth.enableBluetooth();

        refresh = findViewById(R.id.pull_to_refresh);
        listView = findViewById(R.id.list);
        not_found = findViewById(R.id.not_in_list);

        refresh.setListView(listView);
        refresh.setOnRefreshListener(this);
        refresh.setSlide(500);

        // The device list stays hidden until verifyGatePassword gets a success status.
        findViewById(R.id.listLayout).setVisibility(View.GONE);

        password = findViewById(R.id.password);

        Button submitPassword = findViewById(R.id.submit);
        submitPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored without any message.
                if (password.getText().toString().length() < 1) return;
                verifyGatePassword(getApplicationContext(), password.getText().toString());
            }
        });
        /**
         * Gate communication callbacks
         */
        GatePassManager gatePassManager = new GatePassManager(this, this);

        // The row position indexes a fresh getPairedDevices() call, so it matches the tapped name
        // only while the paired set keeps the order it had when the adapter was built. If the gate
        // holder has a link that is not marked disconnected, no new connection is made. Otherwise
        // the progress bar stays visible until a gate callback hides it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                SharedPreferencesHelper.saveSelectedBluetoothDevice(gateBluetooth.getPairedDevices().get(position).getName());
                GatePassManager.getInstance().init(SharedPreferencesHelper.getGatePassword(), SharedPreferencesHelper.getGatePassword());
                if (iCommunityGate.getInstance().getGateBluetooth() != null && !SharedPreferencesHelper.isDeviceDisConnected()) {
                    Utils.navigateToScannerScreen(getApplicationContext());
                } else {
                    gatePassManager.connectToGate(gateBluetooth.getPairedDevices().get(position).getName());
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }

            }
        });

        not_found.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsScreen.this, BluetoothScan.class);
                startActivity(i);
            }
        });

        // Initial fill; if Bluetooth is still off, the STATE_ON broadcast fills the list again.
        addDevicesToList();


    }

    /**
     * Pull-to-refresh handler: it rebuilds the adapter from the current paired device names and
     * swaps it in on the UI thread. refreshComplete is called right after posting, without waiting
     * for the swap.
     */
    @Override
    public void onRefresh() {
        List<String> names = new ArrayList<>();
        for (BluetoothDevice d : gateBluetooth.getPairedDevices()) names.add(d.getName());
        String[] array = names.toArray(new String[names.size()]);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, array);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                paired = gateBluetooth.getPairedDevices();
            }
        });
        refresh.refreshComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister broadcast listeners
        if (registered) {
            unregisterReceiver(mReceiver);
            registered = false;
        }
    }


    // Create a BroadcastReceiver for bluetooth adapter state changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only adapter state changes are handled; any other action returns early.
            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                return;

            // A missing state extra defaults to ERROR, which matches neither case and is ignored.
            // The TURNING_ON and TURNING_OFF states are ignored as well.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_ON:

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDevicesToList();
                            listView.setEnabled(true);
                        }
                    });
                    break;
                case BluetoothAdapter.STATE_OFF:

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setEnabled(false);
                        }
                    });
                    // The toast is shown directly, because onReceive for a context-registered
                    // receiver runs on the main thread by default.
                    Toast.makeText(SettingsScreen.this, "Turn on bluetooth", Toast.LENGTH_LONG).show();
                    break;
            }
        }

    };


    /**
     * Fills the list with the names of the paired devices and re-enables the not-found button. Any
     * exception is printed and leaves the adapter as it was.
     */
    private void addDevicesToList() {

        try {
            paired = gateBluetooth.getPairedDevices();
            List<String> names = new ArrayList<>();
            for (BluetoothDevice d : paired) names.add(d.getName());
            String[] array = names.toArray(new String[names.size()]);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, array);
            listView.setAdapter(adapter);
            not_found.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Sends the password to the GatePass API. A success status swaps the password panel for the
     * device list; any other status does nothing. On a 401 the token is refreshed and the call
     * repeats with the same arguments, so repeated 401s mean repeated refreshes. If the refresh
     * fails, the user is told to log in and is sent to the login screen after a delay. Other
     * failures get no further handling here.
     */
    private void verifyGatePassword(Context context, String password) {
        GatePass gatePass = new GatePass();
        gatePass.setPassword(password);
        com.garnolio.icommunityqrcode.apis.GatePass.verifyGatePassword(gatePass, new Callback<ApiStatus>() {
            @Override
            public void success(ApiStatus apiStatus, Response response) {
                if (apiStatus.status.equals(Constants.STATUS_SUCCESS)) {
                    findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (ApiErrorHandler.getHttpStatusCode(error, SettingsScreen.this, context, false, false) == 401) {
                    new Utils(context).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            verifyGatePassword(context, password);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(context, context.getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            new Utils(context).navigateToLoginScreenAfterTime();
                        }
                    });
                }
            }
        });
    }


    /**
     * The progress bar is hidden on the UI thread, but navigation to the scanner starts from the
     * callback's own thread.
     */
    @Override
    public void onGateConnected() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
        Utils.navigateToScannerScreen(getApplicationContext());
    }

    /**
     * A failed connection still opens the scanner, then shows the connection error dialog over
     * this activity unless it is finishing.
     */
    @Override
    public void onGateDisconnected() {
        runOnUiThread(() -> {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            Utils.navigateToScannerScreen(getApplicationContext());
            if (!isFinishing())
                DialogHelper.showDialog(getString(R.string.gate_connection_error), SettingsScreen.this, false, true, false, true);
        });
    }

    /**
     * super.onBackPressed finishes this activity first. If the password panel is still showing,
     * the scanner is also opened, so leaving before verification returns to scanning.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (findViewById(R.id.passwordLayout).getVisibility() == View.VISIBLE)
            Utils.navigateToScannerScreen(this);
    }
}
