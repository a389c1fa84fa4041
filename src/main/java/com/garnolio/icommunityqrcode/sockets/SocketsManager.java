/*
 * Runs a one-client TCP server on port 5000 that links the app to a gate controller. init starts
 * ServerThread, whose accept loop hands each socket to the synchronized serve, which starts a
 * CommunicationThread only when no client is active and otherwise closes the socket. The
 * communication thread reads lines and routes every event through socketsConnectionHandler, which
 * publishes connection state on RxBus, broadcasts JSON lines to the registered
 * QRCodeScannedBroadCaseReceiver, and on disconnect tears the client down and waits for the next
 * one. The static sendMessage writes to whichever client socket was served last.
 */
package com.garnolio.icommunityqrcode.sockets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.garnolio.icommunityqrcode.rx.RxBus;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SocketsManager implements ISocketsManager {

    // Sockets ports and variable
    private static final int SERVER_PORT = 5000;
    /**
     * Set by each CommunicationThread so the static sendMessage and destroyCurrentThread reach the
     * current client; it still holds the last socket after that client is gone.
     */
    private static Socket tempClientSocket;
    private static ISocketsManager mInstance;
    public static boolean isGateConnected;

    // Helper fields
    private static final String CLIENT_DISCONNECTED = "Disconnect";
    private static final String CLIENT_CONNECTED = "Client Connected";
    private static final String MESSAGE_RECEIVED_INTENT = "QRCodeScanned Intent";
    private final Context context;

    // Socket use
    private Handler handler;
    private ServerSocket serverSocket;
    private Thread serverThread;
    private Thread clientCommunicationThread;

    /**
     * Registers the scanned-code receiver once per instance; getInstance builds only one instance,
     * so each broadcast reaches one receiver.
     */
    private SocketsManager(Context context) {
        this.context = context;
        context.registerReceiver(new QRCodeScannedBroadCaseReceiver(), new IntentFilter(Constants.IntentActions.QRCodeScannedIntentAction));
    }

    /**
     * Lazily creates the single instance; the first caller's context is kept for all later
     * broadcasts and service starts.
     */
    public static ISocketsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SocketsManager(context);
        }
        return mInstance;
    }

    @Override
    public void init() {
        // Starts the server only once: a second call sees serverThread set, even if binding the
        // port failed and that thread has already ended.
        if (serverThread == null) {
            this.serverThread = new Thread(new ServerThread());
            this.serverThread.start();
        }
    }

    class ServerThread implements Runnable {

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(SERVER_PORT);
            } catch (IOException e) {
                e.printStackTrace();
                socketsConnectionHandler(SocketHandlerEnum.ERROR_STARTING_SERVER, e.getMessage());
            }

            // If binding port 5000 failed, serverSocket is null and the thread ends after
            // reporting ERROR_STARTING_SERVER.
            if (serverSocket != null) {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // Keeps accepting while a client is served; serve closes such extra
                        // sockets at once, so only one client is active at a time.
                        serve(serverSocket.accept());
                    } catch (IOException e) {
                        e.printStackTrace();
                        socketsConnectionHandler(SocketHandlerEnum.ERROR_CLIENT_COMMUNICATION, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Sends one line to the current client on a fresh thread, so callers on the main thread do no
     * network I/O; with no client socket yet it does nothing.
     */
    public static void sendMessage(final String localMessage) {
        try {
            if (tempClientSocket != null) {
                new Thread(() -> {

                    PrintWriter out = null;
                    try {
                        // Auto-flush is on, so println pushes the line out immediately; the writer
                        // uses the platform default charset.
                        out = new PrintWriter(new BufferedWriter(
                                new OutputStreamWriter(tempClientSocket.getOutputStream())), true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (out != null) {
                        out.println(localMessage);
                    }
                }).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class CommunicationThread implements Runnable {
        private Socket clientSocket;
        private BufferedReader input;

        private CommunicationThread(Socket clientSocket) {
            tempClientSocket = this.clientSocket = clientSocket;
            try {
                // A read that waits 10 seconds without a full line throws SocketTimeoutException,
                // which run treats as a disconnect, so the client must send something at least
                // every 10 seconds to stay connected.
                this.clientSocket.setSoTimeout(10000);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                this.input = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                socketsConnectionHandler(SocketHandlerEnum.ERROR_CONNECTING_TO_CLIENT, e.getMessage());
            }
            // Runs on the accepting thread inside serve, so RxBus and KeepAliveService hear of the
            // client before its reads begin.
            socketsConnectionHandler(SocketHandlerEnum.CLIENT_CONNECTED, CLIENT_CONNECTED);
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // At end of stream readLine returns null and String.valueOf turns it into the
                    // text "null", which passes the check below as a message; scannerData then
                    // treats "null" as a timeout and tears the client down.
                    String read = String.valueOf(input.readLine());
                    if (read != null && !CLIENT_DISCONNECTED.contentEquals(read)) {
                        socketsConnectionHandler(SocketHandlerEnum.CLIENT_MESSAGE, read);
                    } else {
                        Thread.interrupted();
                        SocketsManager.this.socketsConnectionHandler(SocketHandlerEnum.CLIENT_DISCONNECTED, read);
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    // The handler blocks here in accept, through destroyCurrentThread and
                    // reOpenClientThread, until a new client arrives; then the interrupt set by
                    // destroyCurrentThread ends this loop.
                    socketsConnectionHandler(SocketHandlerEnum.CLIENT_DISCONNECTED, "");
                } catch (IOException e) {
                    // A reset connection fails every later read too: the client is gone.
                    e.printStackTrace();
                    socketsConnectionHandler(SocketHandlerEnum.CLIENT_DISCONNECTED, "");
                }
            }
        }
    }

    private void socketsConnectionHandler(SocketHandlerEnum socketHandlerEnum, String message) {
        Boolean isSocketsDisconnected = false;
        switch (socketHandlerEnum) {
            case CLIENT_CONNECTED:
                if (serverSocket.isClosed()) {
                    try {
                        serverSocket.accept();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                RxBus.publish(true);
                isGateConnected = true;
                // Started on every connect; repeated starts reach the same running service.
                context.startService(new Intent(context, KeepAliveService.class));
                Log.d("SERVER_NOTIFY", "CLIENT CONNECTED");
                break;
            case CLIENT_DISCONNECTED:
                RxBus.publish(isSocketsDisconnected);
                isGateConnected = false;
                Log.d("SERVER_NOTIFY", "CLIENT DISCONNECTED");
                destroyCurrentThread();
                break;
            case CLIENT_MESSAGE:
                Log.d("SERVER_NOTIFY", "MESSAGE RECEIVED");
                try {
                    // Exceptions from scannerData are swallowed so one bad line does not end the
                    // read loop.
                    scannerData(message);
                } catch (Exception ex) {
                }
                break;
            case ERROR_CONNECTING_TO_CLIENT:
                Log.d("SERVER_ERROR", "CLIENT CONNECTION ERROR");
                break;
            case ERROR_CONNECTION_TIME_OUT:
                RxBus.publish(isSocketsDisconnected);
                isGateConnected = false;
                destroyCurrentThread();
                break;
            case ERROR_CLIENT_COMMUNICATION:
                Log.d("SERVER_ERROR", "CLIENT COMMUNICATION ERROR");
                break;
            case ERROR_STARTING_SERVER:
                Log.d("SERVER_ERROR", "ERROR STARTING SERVERS");
                break;
        }
    }

    private void scannerData(String scannerData) {
        // The text "null" comes from a closed stream (see run) and is handled like a timeout.
        if (scannerData.equals("null")) {
            socketsConnectionHandler(SocketHandlerEnum.ERROR_CONNECTION_TIME_OUT, "");
            return;
        }
        // Lines that are not JSON are dropped without any event.
        if (!Utils.isJsonContent(scannerData)) {
            return;
        }
        // The constructor's action is overwritten by setAction below; only
        // QRCodeScannedIntentAction matches the receiver registered in the constructor.
        Intent intent = new Intent(MESSAGE_RECEIVED_INTENT);
        intent.putExtra(Constants.IntentKeys.SOCKETS_SCANNED_DATA, scannerData);
        intent.setAction(Constants.IntentActions.QRCodeScannedIntentAction);
        context.sendBroadcast(intent);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks the calling thread, which is the ending communication thread, in accept until the
     * next client connects, then serves it.
     */
    private void reOpenClientThread() {
        if (clientCommunicationThread == null) {
            if (serverSocket.isClosed()) {
                try {
                    serverSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                serve(serverSocket.accept());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The server thread and the client thread's own accept (reOpenClientThread) may accept at the
     * same time: one client is served, a second one is refused.
     */
    private synchronized void serve(Socket socket) throws IOException {
        if (clientCommunicationThread == null) {
            CommunicationThread commThread = new CommunicationThread(socket);
            clientCommunicationThread = new Thread(commThread);

            clientCommunicationThread.start();
        } else {
            socket.close();
        }
    }

    private void destroyCurrentThread() {
        // Does nothing when no client is being served.
        if (clientCommunicationThread != null) {
            clientCommunicationThread.interrupt();
            try {
                // Closing the socket frees the peer and unblocks any read still pending on it.
                tempClientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Must be cleared before reOpenClientThread, which acts only when this is null, and
            // serve refuses every socket while it is set.
            clientCommunicationThread = null;

            reOpenClientThread();
        }
    }
}
