/*
 * Lets a user request a password reset for their e-mail address. The submit button checks the
 * address format locally and calls forgetPassword only when it passes. forgetPassword sends the
 * trimmed address as the user name, and a reply whose message is "success" shows a confirmation
 * toast and moves to the login screen. Request failures go to ApiErrorHandler. Between onResume
 * and onPause, a network-state broadcast receiver shows or hides an error header.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.NetworkUtil;
import com.garnolio.icommunityqrcode.utility.TypeFaces;
import com.garnolio.icommunityqrcode.utility.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgetPasswordScreen extends AbstractActivity {
    Button submit;
    EditText email;
    TextView title, credentialsText, connectionErrorText;
    ProgressBar progressBar;
    boolean isEmailValid;
    RelativeLayout connectionHeaderError;
    /**
     * A status mentioning mobile data or Wi-Fi hides the header. Any other status shows it with
     * the network error text and also hides the progress bar.
     */
    BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("InternetStatus");
            if (status.contains("Mobile data enabled") || status.contains("Wifi enabled")) {
                connectionHeaderError.setVisibility(View.GONE);
            } else {
                connectionHeaderError.setVisibility(View.VISIBLE);
                connectionHeaderError.setEnabled(false);
                connectionErrorText.setText(getApplicationContext().getString(R.string.network_error));
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_screen);
        connectionHeaderError = (RelativeLayout) findViewById(R.id.header_error);
        connectionErrorText = (TextView) findViewById(R.id.connection_error_text);

        // At start the header is shown from a direct network check; it is hidden again only when a
        // broadcast reports a connection.
        if (!NetworkUtil.checkNetwork(getApplicationContext())) {
            connectionHeaderError.setVisibility(View.VISIBLE);
        }

        title = (TextView) findViewById(R.id.title);
        title.setTypeface(TypeFaces.regularArabic(getApplicationContext()));


        credentialsText = (TextView) findViewById(R.id.credentials);
        credentialsText.setTypeface(TypeFaces.regularArabic(getApplicationContext()));

        progressBar = (ProgressBar) findViewById(R.id.loading);

        email = (EditText) findViewById(R.id.email);
        email.setTypeface(TypeFaces.regularArabic(getApplicationContext()));


        submit = (Button) findViewById(R.id.submit);
        submit.setTypeface(TypeFaces.regularArabic(getApplicationContext()));


        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The address is trimmed before validation, and forgetPassword trims it again, so
                // surrounding spaces are removed from what is sent.
                isEmailValid = new Utils(getApplicationContext()).isEmailValid(email.getText().toString().trim());
                if (isEmailValid) {
                    forgetPassword();
                } else {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();

                }
            }

        });


    }

    public void forgetPassword() {
        progressBar.setVisibility(View.VISIBLE);
        User user = new User();
        user.setUsername(email.getText().toString().trim());
        AccountSettingsApis.forgetPassword(user, new Callback<VerifyCode>() {
            @Override
            public void success(VerifyCode verifyCode, Response response) {

                // For any other message the screen stays open and only the progress bar is hidden.
                if (verifyCode.message.equals("success")) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.email_msg), Toast.LENGTH_SHORT).show();
                    new Utils(getApplicationContext()).navigateToLoginScreen();
                }

                progressBar.setVisibility(View.GONE);
            }


            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
                // The returned status code is not used here.
                ApiErrorHandler.getHttpStatusCode(error, ForgetPasswordScreen.this, getApplicationContext(), false, false);
            }


        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so network updates only change the header
        // while the screen is visible.
        registerReceiver(mMyBroadcastReceiver, new IntentFilter("my-event"));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mMyBroadcastReceiver);
    }
}
