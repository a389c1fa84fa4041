/*
 * Turns a scanned-code broadcast from SocketsManager into navigation: the intent extra is
 * decrypted and parsed as JSON, then its qrData field is decrypted again and handed to the scan
 * result screen.
 */
package com.garnolio.icommunityqrcode.sockets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolio.icommunityqrcode.apiResponse.ReceivedSocketsData;
import com.garnolio.icommunityqrcode.cipher.CipherDecryption;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.Utils;

public class QRCodeScannedBroadCaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        try {
            // The controller's line is encrypted like the code it carries; SocketsManager passes on
            // only lines that decrypt to JSON.
            String line = new String(new CipherDecryption().decrypt(intent.getStringExtra(Constants.IntentKeys.SOCKETS_SCANNED_DATA)), "UTF-8");
            ReceivedSocketsData data = gson.fromJson(line, ReceivedSocketsData.class);
            if (data.qrData != null)
                setUserData(context, data.qrData);
        } catch (Exception ex) {
            // Any failure in decrypting or parsing is only logged, and the broadcast is then
            // dropped without navigating.
            ex.printStackTrace();
        }
    }

    private void setUserData(Context context, String qrData) {
        // The literal text "null" marks an empty code and is skipped.
        if (!qrData.equals("null")) {
            try {
                // Every backslash is stripped from the decrypted text, so escaped quotes such as
                // {\"id\":1} become {"id":1} before navigation.
                Utils.navigateToScanResultScreen(new String(new CipherDecryption().decrypt(qrData), "UTF-8").replace("\\", ""), context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
