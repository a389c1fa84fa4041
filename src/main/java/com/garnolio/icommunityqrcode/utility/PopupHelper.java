/*
 * Shows a full-screen rejection popup and, on submit, rejects the gate pass on the server through
 * ApiUtils, which dismisses the popup on success.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.sockets.SocketsManager;

public class PopupHelper {

    public static void rejectPopup(final Activity activity, final String id, final String userType, final Context context, final GatePassManager.ICallback callback) {
        View popUpView = activity.getLayoutInflater().inflate(R.layout.reject_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popUpView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        // The focusable flag passed to the constructor keeps input inside the popup while it is
        // shown.
        popupWindow.showAtLocation(popUpView, Gravity.CENTER, 0, 0);
        popupWindow.setOutsideTouchable(false);
        final EditText reasons = (EditText) popUpView.findViewById(R.id.reasons);
        Button submit = (Button) popUpView.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = reasons.getText().toString();
                // In remote mode a close signal goes to the connected gate client first, whatever
                // the server call later returns; sendMessage does nothing when no client socket
                // exists.
                if (SharedPreferencesHelper.isRemote()) {
                    String action = new GatePassManager().sendSignalToGate(Constants.GateActions.CLOSE);
                    SocketsManager.sendMessage(action);
                }
                // An empty reason is sent as NOT APPLICABLE, so the note is never empty.
                if (reason.length() < 1) {
                    reason = "NOT APPLICABLE";
                }
                ApiUtils.rejectGatePass(reason, id, userType, popupWindow, activity, context, callback);
            }
        });

    }
}
