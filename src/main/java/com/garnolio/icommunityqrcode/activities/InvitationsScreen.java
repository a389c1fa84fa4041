/*
 * Lists gate invitations and lets the user filter them by unit name. Every path that loads data
 * goes through fetchGateInvitations: the first load, the search button, the keyboard action and
 * pull-to-refresh. On success, setInvitationsData fills the shared adapter. A 401 answer refreshes
 * the token once per failure and then retries with the same unit name. When the gate is not in
 * remote mode, the screen also starts a Bluetooth connection to the stored device and receives
 * gate callbacks through IGateCallback.
 */
package com.garnolio.icommunityqrcode.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.adapters.EntryPassListAdapter;
import com.garnolio.icommunityqrcode.apiResponse.InvitationItem;
import com.garnolio.icommunityqrcode.apiResponse.Invitations;
import com.garnolio.icommunityqrcode.apis.GatePass;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.InvitationItemDto;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvitationsScreen extends AbstractActivity implements GatePassManager.IGateCallback {


    ListView invitationsListView;
    EntryPassListAdapter invitationsListAdapter;
    ProgressBar progressBar;
    Button searchUnit;
    EditText unitNameEditText;
    private SwipeRefreshLayout refresh;
    /**
     * Sends the field's text as the unit name when Enter is pressed or a keyboard action arrives;
     * returning true consumes the event.
     */
    TextView.OnEditorActionListener onEditorActionListener =
            (v, actionId, event) -> {
                // A soft-keyboard action comes without a key event.
                if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    fetchGateInvitations(v.getText().toString());
                    return true;
                }
                return false;
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitations);
        ImageButton back;
        back = (ImageButton) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens the launcher screen instead of popping this activity.
                Utils.navigateToLauncherScreen(getApplicationContext());
            }
        });

        findViewById(R.id.more).setVisibility(View.GONE);
        invitationsListView = (ListView) findViewById(R.id.invitations);
        unitNameEditText = (EditText) findViewById(R.id.unit);
        invitationsListAdapter = new EntryPassListAdapter(getApplicationContext());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        searchUnit = (Button) findViewById(R.id.search);
        refresh = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh);
        refresh.setOnRefreshListener(() -> {
            // Only names of two or more characters filter the refresh. "A" reloads everything with
            // "", while "A1" reloads with "A1". The search button below sends any text, including
            // an empty one.
            if (unitNameEditText.getText().toString().length() > 1) {
                fetchGateInvitations(unitNameEditText.getText().toString());
            } else {
                fetchGateInvitations("");
            }
        });

        searchUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchGateInvitations(unitNameEditText.getText().toString());
            }
        });
        unitNameEditText.setOnEditorActionListener(onEditorActionListener);
        // The initial load uses "" to request all invitations.
        fetchGateInvitations("");
        // In remote mode no Bluetooth setup happens here. Otherwise, a missing stored device shows
        // a dialog and no connection is attempted.
        if (!SharedPreferencesHelper.isRemote()) {
            if (SharedPreferencesHelper.getSelectedBluetoothDevice().isEmpty()) {
                DialogHelper.showDialog(getString(R.string.bluetooth_no_device_found), this, true, true, false, false);
            } else {

                // A connection is made only when no gate Bluetooth exists yet or the stored state
                // says disconnected, so an open link is reused.
                if (iCommunityGate.getInstance().getGateBluetooth() == null || SharedPreferencesHelper.isDeviceDisConnected()) {
                    new GatePassManager(this, this).connectToGate(SharedPreferencesHelper.getSelectedBluetoothDevice());

                }
            }
        }

    }

    /**
     * Shows the progress bar and loads invitations. A response whose status is not success shows
     * the general error.
     */
    private void fetchGateInvitations(String unitName) {
        progressBar.setVisibility(View.VISIBLE);
        GatePass.gateInvitations(unitName, true, new Callback<Invitations>() {
            @Override
            public void success(Invitations invitations, Response response) {
                // The progress bar and refresh spinner are cleared on every branch, including
                // failure, so neither stays visible after a call ends.
                if (invitations.status.equals(Constants.STATUS_SUCCESS)) {
                    progressBar.setVisibility(View.GONE);

                    setInvitationsData(invitations);
                    refresh.setRefreshing(false);

                } else {
                    refresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    DialogHelper.showDialog(getString(R.string.general_error), InvitationsScreen.this, false, true, false, true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                refresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                int httpStatusCode = ApiErrorHandler.getHttpStatusCode(error, InvitationsScreen.this, getApplicationContext(), false, false);

                // Only an unauthorized status triggers a token refresh; every other failure ends
                // with the general error dialog.
                if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            // The retry reuses the captured unit name, so the user's filter
                            // survives the token refresh.
                            fetchGateInvitations(unitName);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();

                            // The two second delay lets the toast show before the login screen
                            // opens.
                            new Utils(getApplicationContext()).navigateToLoginScreenAfterTime();

                        }
                    });

                } else {
                    DialogHelper.showDialog(getString(R.string.general_error), InvitationsScreen.this, false, true, false, true);

                }
            }
        });
    }

    private void setInvitationsData(Invitations invitations) {
        // The empty-state view is hidden first and shown again only for an empty list, so it never
        // lingers after a non-empty reload.
        findViewById(R.id.noInvitations).setVisibility(View.GONE);
        if (invitations.invitations.size() < 1)
            findViewById(R.id.noInvitations).setVisibility(View.VISIBLE);
        // Clearing before addAll replaces the old rows instead of appending, so repeated refreshes
        // don't duplicate entries.
        invitationsListAdapter.clear();

        ArrayList<InvitationItem> invitationsArray = invitations.invitations;
        // Server items are converted to InvitationItemDto before they reach the adapter, which
        // holds the converted type.
        List<InvitationItemDto> invitationItemDtoArray = InvitationItemDto.fromPostDTO(invitationsArray);
        invitationsListAdapter.addAll(invitationItemDtoArray);
        invitationsListView.setAdapter(invitationsListAdapter);
    }

    @Override
    public void onGateConnected() {

    }

    @Override
    public void onGateDisconnected() {
        // The sound is played through runOnUiThread. isFinishing skips it once the screen is
        // closing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", InvitationsScreen.this);
            }
        });

    }
}
