/*
 * Error screen shown after a failed scan. It takes its message and title from the launching
 * intent, plays the scan_error sound, and schedules a timed return to the scanner through Utils.
 * The OK button goes to the launcher instead.
 */
package com.garnolio.icommunityqrcode.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

public class ScanningErrorScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning_error_screen);
        TextView errorTextView = findViewById(R.id.errorMessage);
        // Extras are read under these exact key strings, so the sender must use the same keys. A
        // missing extra gives null, which leaves the text view empty.
        errorTextView.setText(getIntent().getStringExtra("should show error message"));

        TextView errorTextViewTitle = findViewById(R.id.errorMessageTitle);
        errorTextViewTitle.setText(getIntent().getStringExtra("should show error message title"));
        Button okButton = findViewById(R.id.submit);
        okButton.setOnClickListener(v -> Utils.navigateToLauncherScreen(getApplicationContext()));
        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", this);
        // Scheduled each time the screen opens, independent of the OK button.
        new Utils(getApplicationContext()).navigateToScannerAfterTime(this);

    }


}
