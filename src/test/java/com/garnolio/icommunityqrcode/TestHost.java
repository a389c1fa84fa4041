package com.garnolio.icommunityqrcode;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.cipher.CipherDecryption;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import communityserver.CommunityServer;
import gatedevices.BluetoothGate;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host gives the app in the tests: a fresh community server on localhost:8080 (where the
 * app's settings and its picture address point), sounds that play, started services that run, and
 * a wait that lets the main looper deliver the server's answers.
 */
public class TestHost extends ExternalResource {

    public CommunityServer server;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Duration tokenLifetime;

    public TestHost() {
        this(Duration.ofHours(1));
    }

    public TestHost(Duration tokenLifetime) {
        this.tokenLifetime = tokenLifetime;
    }

    @Override
    protected void before() throws Throwable {
        System.setProperty("api.base.url", "http://localhost:8080/v1/");
        System.setProperty("api.auth.url", "http://localhost:8080");
        server = new CommunityServer(8080, tokenLifetime);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Stops the server once the app's requests under way are answered, so that none lands in the next test. */
    @Override
    protected void after() {
        waitForRequests();
        server.stop();
    }

    /**
     * Lets the app's requests under way reach the server and their answers reach the app.
     * Retrofit names its busy threads after the request.
     */
    public static void waitForRequests() {
        long deadline = System.currentTimeMillis() + 10_000;
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < deadline; ) {
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle"));
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Runs the intent services the app has started, as a device would. */
    public static void runStartedServices() throws ClassNotFoundException {
        for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<?> started = Class.forName(service.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(started)) {
                Robolectric.buildIntentService(started.asSubclass(IntentService.class), service).create().handleIntent();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Logs in through the app's account API and keeps the session as the login screen does. */
    public void signIn(String email) {
        User user = new User("community-security-gate", "gate-pass", email, "password", "", "android");
        AccountSettingsApis.login(user, new Callback<UserData>() {
            @Override
            public void success(UserData data, Response response) {
                new Utils(app()).saveUserData(data, email);
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error);
            }
        });
        waitFor(() -> !SharedPreferencesHelper.getUserAccessToken().isEmpty());
    }

    /** The raw sounds played so far, in order. */
    public List<Integer> sounds() {
        List<Integer> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            sounds.add(player.getSourceResId());
        }
        return sounds;
    }

    /** True when every sound played so far has released its player. */
    public boolean soundsReleased() {
        return players.stream().allMatch(player -> player.getState() == ShadowMediaPlayer.State.END);
    }

    /** What the scanner does with a code read from the server's QR text: the screen it opens. */
    public Intent scan(String code) throws Exception {
        String qr = new String(new CipherDecryption().decrypt(server.qrText(code)), "UTF-8");
        Utils.navigateToScanResultScreen(qr, app());
        return nextActivity();
    }

    /** Pairs Bluetooth devices of these names with the adapter, in this order. */
    public static void pairGates(String... names) {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", i));
            shadowOf(device).setName(names[i]);
            bonded.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** The gate's Bluetooth controller at the far end of the app's serial socket. */
    public static BluetoothGate gateDevice(String password) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        return new BluetoothGate(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), password).start();
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    public static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
