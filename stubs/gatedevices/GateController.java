/*
 * Stand-in for the remote gate's controller (a device this machine lacks): connects to the app's
 * socket server (port 5000), sends a keep-alive line every few seconds and, for every code its
 * scanner reads, the line the app expects: {"qrData": code} encrypted with the codes' key. Prints
 * the gate signals the app sends ("open", "close", "keep-alive").
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=gatedevices.GateController [-Dexec.args="HOST PORT"]
 * then type or paste a QR text (curl localhost:8080/qr/G-1001) per line.
 */
package gatedevices;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import communityserver.CommunityServer;

public class GateController implements Closeable {

    private final Socket socket;
    private final PrintWriter toApp;
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();
    /** The signals received from the app, in order. */
    public final List<String> signals = new CopyOnWriteArrayList<>();

    /** keepAliveSeconds 0 makes a silent controller. */
    public GateController(String host, int port, int keepAliveSeconds) throws IOException {
        socket = new Socket(host, port);
        toApp = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader fromApp = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = fromApp.readLine()) != null; ) {
                    signals.add(line);
                    System.out.println("gate signal: " + line);
                }
            } catch (IOException e) {
                System.out.println("gate controller: connection closed");
            }
        }, "gate controller");
        reader.setDaemon(true);
        reader.start();
        if (keepAliveSeconds > 0) {
            keepAlive.scheduleAtFixedRate(() -> send("keep-alive"), keepAliveSeconds, keepAliveSeconds, TimeUnit.SECONDS);
        }
    }

    public void sendCode(String scanned) {
        JsonObject line = new JsonObject();
        line.addProperty("qrData", scanned);
        send(CommunityServer.encrypt(line.toString()));
    }

    private synchronized void send(String line) {
        toApp.println(line);
    }

    @Override
    public void close() throws IOException {
        keepAlive.shutdownNow();
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        GateController controller = new GateController(args.length > 0 ? args[0] : "localhost",
                args.length > 1 ? Integer.parseInt(args[1]) : 5000, 5);
        System.out.println("Connected; type a scanned QR text per line");
        BufferedReader scanner = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String code; (code = scanner.readLine()) != null; ) {
            if (!code.isBlank()) {
                controller.sendCode(code.trim());
            }
        }
        controller.close();
    }
}
