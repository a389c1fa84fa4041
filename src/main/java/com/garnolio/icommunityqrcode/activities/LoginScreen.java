/*
 * Implements the login form, with the login button kept disabled until a network or registration
 * broadcast enables it. onResume starts push registration and registers two receivers: a global
 * "my-event" network receiver and a local "registrationComplete" receiver. onPause unregisters
 * both. The network receiver enables or disables the button, retries registration until it
 * completes and sends a login requested while offline. login posts the credentials, and on a
 * successful answer with a token it saves the user data and opens the launcher.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.gcm.GCM;
import com.garnolio.icommunityqrcode.gcm.RegistrationIntentService;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.NetworkUtil;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.TypeFaces;
import com.garnolio.icommunityqrcode.utility.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginScreen extends AbstractActivity {

    EditText email;
    EditText password;
    Button loginButton;
    TextView forgotPassword;
    ProgressBar loading;
    RelativeLayout connectionHeaderError;
    TextView connectionErrorText;
    /**
     * Guards against overlapping logins. It is reset on failure, on a too-short password and on
     * any answer but success, which opens the launcher.
     */
    boolean requested = false;
    /**
     * Set by the registration receiver; the network receiver checks it so registration is not
     * restarted once it has completed.
     */
    boolean isRegistered = false;
    BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The status is matched by substring, so any extra not containing "Mobile data
            // enabled" or "Wifi enabled" counts as offline.
            String internetStatus = intent.getStringExtra("InternetStatus");

            if (internetStatus.contains("Mobile data enabled") || internetStatus.contains("Wifi enabled")) {
                if (!isRegistered) {
                    GCMRegistration();
                }
                // Only a login requested while offline is sent now; one under way shows loading.
                if (requested && loading.getVisibility() != View.VISIBLE) {
                    login();
                }

                connectionHeaderError.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                loginButton.setClickable(true);
                loginButton.setAlpha(1.0f);
            } else {
                // When offline, the header shows the network error and the login button is made
                // unclickable and faded to 0.2 alpha.
                connectionHeaderError.setVisibility(View.VISIBLE);
                connectionHeaderError.setEnabled(false);
                connectionErrorText.setText(getApplicationContext().getString(R.string.network_error));
                loginButton.setEnabled(false);
                loginButton.setClickable(false);
                loginButton.setAlpha(0.2f);
            }
        }
    };
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        connectionHeaderError = (RelativeLayout) findViewById(R.id.header_error);
        connectionErrorText = (TextView) findViewById(R.id.connection_error_text);
        // Shows the error header at start when there is no network; the network receiver updates
        // it later.
        if (!NetworkUtil.checkNetwork(getApplicationContext())) {
              connectionHeaderError.setVisibility(View.VISIBLE);

        }
        forgotPassword = (TextView) findViewById(R.id.forgot);
        forgotPassword.setTypeface(TypeFaces.regularArabic(getApplicationContext()));
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(getApplicationContext(), ForgetPasswordScreen.class);
                startActivity(intent);

            }
        });

        loading = (ProgressBar) findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        email = (EditText) findViewById(R.id.email);
        email.setTypeface(TypeFaces.regularArabic(getApplicationContext()));
        password = (EditText) findViewById(R.id.password);
        password.setTypeface(TypeFaces.regularArabic(getApplicationContext()));
        ImageButton viewPassword = (ImageButton) findViewById(R.id.view);
        viewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("action clicked", "msg");
                // Toggles between plain and masked password text, based on whether the field is
                // currently plain text.
                if (password.getInputType() == InputType.TYPE_CLASS_TEXT) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setText(password.getText());

                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT);
                    password.setText(password.getText());
                }

            }
        });
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setTypeface(TypeFaces.boldArabic(getApplicationContext()));
        // Login starts disabled; either the network receiver or the registration receiver enables
        // it.
        loginButton.setEnabled(false);
        loginButton.setClickable(false);
        loginButton.setAlpha(0.2f);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requested is set even when offline, so no login is sent now. The network
                // receiver sends it later, once a connection is reported.
                if (!requested) {
                    requested = true;


                    if (NetworkUtil.checkNetwork(getApplicationContext()))
                        login();


                }
            }
        });


    }


    /**
     * The password must be at least two characters: "a" is rejected with a toast. The trimmed
     * username and password override the untrimmed values given to the constructor, so " pw " is
     * sent as "pw". It navigates only when the message is success and a token exists. Any other
     * answer clears requested.
     */
    public void login() {
        loading.setVisibility(View.VISIBLE);
        loading.bringToFront();
        if (password.getText().length() > 1) {
            // The client id, grant type "password", device token and platform "android" are fixed
            // values for every login.
            User login = new User("community-security-gate", password.getText().toString(), email.getText().toString(), "password", SharedPreferencesHelper.getDeviceToken(), "android");
            login.setPassword(password.getText().toString().trim());
            login.setUsername(email.getText().toString().trim());
            login.setDevice_token(SharedPreferencesHelper.getDeviceToken());
            login.setPlatform("android");
            AccountSettingsApis.login(login, new Callback<UserData>() {
                @Override
                public void success(UserData user, Response response) {
                    loading.setVisibility(View.GONE);
                    // Both the success message and a non-null access token are needed; a success
                    // without a token clears requested and stays on the screen.
                    if (user.message.equals(Constants.STATUS_SUCCESS) && user.accessToken != null) {
                        // The trimmed email is saved with the user data, matching the username
                        // that was sent.
                        new Utils(getApplicationContext()).saveUserData(user, email.getText().toString().trim());

                        Intent intent = new Intent(getApplicationContext(), LauncherScreen.class);
                        startActivity(intent);
                    } else {
                        requested = false;
                    }
                    // A deactivated account also gets its own toast. requested is already cleared
                    // by the branch above.
                    if (user.message.equals("account deactivated")) {
                        requested = false;
                        Toast.makeText(getApplicationContext(), "This account doesn't exist any more", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Every transport or HTTP failure shows the same toast, clears the spinner and
                    // allows a new attempt.
                    Toast.makeText(getApplicationContext(), "a problem occurred please try again latter", Toast.LENGTH_SHORT).show();

                    loading.setVisibility(View.GONE);
                    requested = false;
                    // The status code returned by the handler is not used here.
                    ApiErrorHandler.getHttpStatusCode(error, LoginScreen.this, getApplicationContext(), true, false);
                }
            });
        } else {
            // A password of fewer than two characters is rejected before any request is made.
            Toast.makeText(getApplicationContext(), "Please enter your password", Toast.LENGTH_SHORT).show();

            loading.setVisibility(View.INVISIBLE);
            requested = false;

        }
    }


    /**
     * Back is swallowed, so the user cannot leave the login screen with the back key.
     */
    @Override
    public void onBackPressed() {


    }


    @Override
    public void onResume() {

        super.onResume();

        // Must run before the local registration below, because it creates
        // mRegistrationBroadcastReceiver, which starts out null.
        GCMRegistration();
        // The network receiver listens for the "my-event" broadcast; it is unregistered in
        // onPause, so status changes are handled only while the screen is resumed.
        registerReceiver(mMyBroadcastReceiver, new IntentFilter("my-event"));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));


    }

    @Override
    public void onPause() {

        super.onPause();
        // Unregisters the same two receivers that onResume registered, keeping each resume and
        // pause paired.
        unregisterReceiver(mMyBroadcastReceiver);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }


    /**
     * Creates, once, the receiver that enables login and marks registration done, so onPause
     * unregisters the one registered. The registration service starts only when Play Services are
     * available and a network is present.
     */
    public void GCMRegistration() {
        if (mRegistrationBroadcastReceiver == null) mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences
                        .getBoolean("sentTokenToServer", false);

                // A completed registration enables the login button even if no network broadcast
                // has arrived.
                loginButton.setEnabled(true);
                loginButton.setClickable(true);
                loginButton.setAlpha(1.0f);

                isRegistered = true;

            }
        };
        GCM gcmSettings = new GCM(getApplicationContext(), LoginScreen.this);
        // Without Play Services or a network, registration is skipped. The network receiver calls
        // this method again once a connection is reported and registration has not completed.
        if (gcmSettings.checkPlayServices()) {
            if (NetworkUtil.checkNetwork(getApplicationContext())) {
                Intent intent = new Intent(this.getApplicationContext(), RegistrationIntentService.class);
                this.startService(intent);
            }
        }


    }

    private void gateInit() {

        GatePassManager.getInstance().init(SharedPreferencesHelper.getGatePassword(), SharedPreferencesHelper.getGatePassword());
    }
}
