/*
 * Drives a Bluetooth gate through the shared Bluetooth object held by iCommunityGate, with this
 * class as that object's communication callback. connectToGate creates and enables the object on
 * first use and connects to the paired device with the given name; connect results are reported to
 * IGateCallback. onOpenGateClicked checks that the selected device is connected and paired, then
 * openGate sends a random challenge and records its Vigenere-encrypted form. onMessage answers a
 * matching reply with the stored password and, after the gate's "OK", sends the open command and
 * calls ICallback.openGateCallBack. Which callback is set depends on the constructor used, and the
 * other stays null.
 */
package com.garnolio.icommunityqrcode.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.cipher.vigenereCipher.VigenereCipher;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.PopupHelper;
import com.garnolio.icommunityqrcode.utility.RandomGeneration;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import me.aflak.bluetooth.Bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

public class GatePassManager implements Bluetooth.CommunicationCallback, IGatePassManager
{
    public interface ICallback
    {
        void openGateCallBack();
        void rejectCallBack();
    }

    public interface IGateCallback
    {
        void onGateConnected();
        void onGateDisconnected();
    }

    /**
     * Command sent to the gate once it has accepted the password.
     */
    private static final String OPEN_GATE = "1";
    /**
     * Expected reply to the last challenge; openGate sets it and onMessage compares against it.
     */
    private String gateEncryptedSentMessage;

    private GatePassManager.IGateCallback mGateCallback;
    private GatePassManager.ICallback mCallback;
    private boolean isSelectedGatePaired = false;
    /**
     * True from sending the password until the following "OK" opens the gate; an "OK" that arrives
     * while this is false is ignored.
     */
    private boolean isMessageSent;

    /**
     * Consecutive connect failures; onConnect resets it to 0, and onConnectError allows one retry
     * before it reports a disconnection.
     */
    private int numberOfFailureToConnect = 0;

    private int numberOfFailureToConnectOnOpen = 0;

    /**
     * Static, so the values init stores through any instance, including the getInstance one, are
     * what every instance sends in onMessage.
     */
    private static String gateBluetoothDevice;
    private static String gateBluetoothDevicePassword;

    private static IGatePassManager mInstance;

    private Activity activity;
    private ProgressDialog mProgressDialog;

    public GatePassManager()
    {
    }

    public GatePassManager(Activity _activity, ICallback callback)
    {
        mCallback = callback;
        this.activity = _activity;
    }

    public GatePassManager(Activity _activity, GatePassManager.IGateCallback callback)
    {
        mGateCallback = callback;
        this.activity = _activity;
    }

    /**
     * Lazily creates one shared instance with the no-argument constructor, so that instance has no
     * activity and no callbacks set.
     */
    public static IGatePassManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new GatePassManager();
        }
        return mInstance;
    }

    //region IGatePassManager Impl

    @Override
    public void init(String bluetoothDevice, String bluetoothDevicePassword)
    {
        gateBluetoothDevice = bluetoothDevice;
        gateBluetoothDevicePassword = bluetoothDevicePassword;
    }

    //endregion

    //region Bluetooth Communication Callbacks

    @Override
    public void onConnect(BluetoothDevice device)
    {
        // Clearing the count means a later error gets its single retry again.
        numberOfFailureToConnect = 0;
        if (mGateCallback != null)
        {
            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_connected", activity);
            mGateCallback.onGateConnected();
        }
    }

    @Override
    public void onDisconnect(BluetoothDevice device, String message)
    {
        if (mGateCallback != null)
        {
            mGateCallback.onGateDisconnected();
        }
    }

    @Override
    public void onMessage(String message)
    {
        // A reply equal to the encrypted challenge is answered with the password, if init stored
        // one; any other message falls through to the "OK" check.
        if (message.equals(gateEncryptedSentMessage))
        {
            if (gateBluetoothDevicePassword != null)
            {
                iCommunityGate.getInstance().getGateBluetooth().send(gateBluetoothDevicePassword);
                isMessageSent = true;
            }
        }
        if (message.equals("OK"))
        {
            if (isMessageSent)
            {
                iCommunityGate.getInstance().getGateBluetooth().send(OPEN_GATE);
                // A later OK opens the gate only after a new challenge.
                isMessageSent = false;
                mCallback.openGateCallBack();
            }
        }
    }

    @Override
    public void onError(String message)
    {
        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", activity);
    }

    @Override
    public void onConnectError(final BluetoothDevice device, String message)
    {
        Log.d("Connection error", message);
        // Example: the first failure makes the count 1 and reconnects to the same device after
        // 2000 ms; if that also fails, the count is 2 and the gate is reported disconnected
        // instead of retrying.
        numberOfFailureToConnect++;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // new Handler() binds to the calling thread's looper, so creating it inside
                // runOnUiThread puts the delayed retry on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (numberOfFailureToConnect > 1)
                        {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", activity);
                            if (mGateCallback != null)
                                mGateCallback.onGateDisconnected();
                        }
                        else
                        {
                            iCommunityGate.getInstance().getGateBluetooth().connectToDevice(device);
                        }
                    }
                },2000);
            }
        });
    }

    //endregion

    //region Methods

    public void connectToGate(String gateName)
    {
        // Setup runs once; later calls reuse the stored Bluetooth object and its registered
        // callback.
        if (iCommunityGate.getInstance().getGateBluetooth() == null)
        {
            iCommunityGate.getInstance().setGateBluetooth(new Bluetooth(activity));
            iCommunityGate.getInstance().getGateBluetooth().enableBluetooth();
            iCommunityGate.getInstance().getGateBluetooth().setCommunicationCallback(this);
        }

        if (!iCommunityGate.getInstance().getGateBluetooth().isConnected())
        {
            // Only the first paired device whose name matches is tried; nothing happens when none
            // match or when a connection already exists.
            for (BluetoothDevice device : iCommunityGate.getInstance().getGateBluetooth().getPairedDevices())
            {
                if (device.getName().equals(gateName))
                {
                    iCommunityGate.getInstance().getGateBluetooth().connectToDevice(device);
                    break;
                }
            }
        }
    }

    private void openGate(String randomString)
    {
        // Re-registering this instance makes it receive the gate's reply even if another manager
        // set the callback earlier.
        iCommunityGate.getInstance().getGateBluetooth().setCommunicationCallback(this);
        // The expected answer is set before sending, as the gate may answer at once.
        gateEncryptedSentMessage = VigenereCipher.encrypt(randomString, "GATE");
        iCommunityGate.getInstance().getGateBluetooth().send(randomString);
    }

    public void onOpenGateClicked()
    {
        // Both a stored device name and an existing Bluetooth object are required; otherwise a
        // no-device dialog is shown.
        if (!SharedPreferencesHelper.getSelectedBluetoothDevice().isEmpty() && iCommunityGate.getInstance().getGateBluetooth() != null)
        {
            if (!iCommunityGate.getInstance().getGateBluetooth().isConnected())
            {
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", activity);

                // The disconnected flag is saved first, then the scanner screen opens 3000 ms
                // later.
                SharedPreferencesHelper.setDeviceDisConnected(true);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Utils.navigateToScannerScreen(activity);
                    }
                },3000);
            }
            else
            {
                isSelectedGatePaired = false;
                for (BluetoothDevice device : iCommunityGate.getInstance().getGateBluetooth().getPairedDevices())
                {
                    // Check whether the gate selected in the app is among the paired devices

                    if (device.getName().equals(SharedPreferencesHelper.getSelectedBluetoothDevice()))
                    {
                        isSelectedGatePaired = true;
                        break;
                    }
                }
                if (!isSelectedGatePaired)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogHelper.showDialog(activity.getString(R.string.bluetooth_device_not_paired),
                                    activity, false, false, true, false);
                        }
                    });
                    return;
                }
                // Reached only when connected and the selected name is among the paired devices;
                // the flag is cleared and a fresh random challenge starts the exchange.
                SharedPreferencesHelper.setDeviceDisConnected(false);
                String rand = RandomGeneration.generateRandomString();
                openGate(rand);
            }
        }
        else
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DialogHelper.showDialog(activity.getString(R.string.bluetooth_no_device_found),
                            activity, true, true, false, false);
                }
            });
        }
    }

    public void onRejectGatePassClicked(Activity activity, String id, String userType, final Context context)
    {
        // The popup also receives mCallback; the reject callback is fired here directly only when
        // not in remote mode.
        PopupHelper.rejectPopup(activity, id, userType, context, this.mCallback);
        if (!SharedPreferencesHelper.isRemote())
        {
            mCallback.rejectCallBack();
        }
    }

    public String sendSignalToGate(String signal)
    {
        // Builds the gate status message as JSON with fixed ipAddress and port values, returning
        // an empty string if building fails; for "open" it also reports the gate as opened before
        // returning.
        JSONObject jsonParams = new JSONObject();
        try
        {
            jsonParams.put("status", signal);
            jsonParams.put("ipAddress", "192.168.43.1");
            jsonParams.put("port", 5000);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        if (signal.equals("open"))
        {
            mCallback.openGateCallBack();
        }
        return jsonParams.toString();
    }

    //endregion
}
