package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.SettingsScreen;

public class DialogHelper {

    /**
     * Shows a message with an OK button. shouldChooseGate offers the gate settings screen (no gate
     * chosen yet), shouldOpenBluetoothSettings offers the system Bluetooth settings (the chosen gate
     * is not paired) and isError titles the dialog as an error. Only an Activity can hold a dialog:
     * from any other context the message is shown as a toast.
     */
    public static void showDialog(String message, Context context, boolean shouldChooseGate, boolean isCancelable,
                                  boolean shouldOpenBluetoothSettings, boolean isError) {
        if (!(context instanceof Activity)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(context.getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        if (isError) {
            builder.setTitle(context.getString(R.string.error));
        }
        if (shouldChooseGate) {
            builder.setNeutralButton(context.getString(R.string.gate_settings),
                    (dialog, which) -> context.startActivity(new Intent(context, SettingsScreen.class)));
        } else if (shouldOpenBluetoothSettings) {
            builder.setNeutralButton(context.getString(R.string.bluetooth_settings),
                    (dialog, which) -> Utils.navigateToBluetoothSettings(context));
        }
        builder.create().show();
    }
}
