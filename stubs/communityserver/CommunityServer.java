/*
 * Replacement for the community's backend server, which can't be had here: the REST API that
 * com.garnolio.icommunityqrcode.apis.ApisInterface declares, on the JDK's HTTP server, working from
 * the seed data in stubs/communityserver/seed.json. It keeps its state while it runs: the access
 * tokens it issues (they expire after the lifetime given at start and are refreshed or revoked),
 * the passes recorded with their usage counts, last gate and date, and the rejections. It also
 * issues the encrypted QR texts of its invitations, owners and outlets (GET /qr/{code}), serves
 * the owners' pictures (/images/) and takes ACRA's crash reports (/acra/report).
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=communityserver.CommunityServer [-Dexec.args="PORT TOKEN_SECONDS"]
 */
package communityserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommunityServer {

    /** Same key as the app's CipherDecryption: the server issues the codes the app opens. */
    private static final byte[] QR_KEY = "iCommunityGateQR".getBytes(StandardCharsets.UTF_8);
    /** An owner's code carries the time it was shown; older than this it is refused as expired. */
    private static final long OWNER_CODE_LIFETIME_MS = 5 * 60 * 1000;
    private static final Path HOME = Paths.get("stubs", "communityserver");
    private static final Gson gson = new Gson();

    static class Account {
        String email, password, name, memberId, communityId, gatePassword, gateType, appType;
        List<String> communities;
        int settings, gateAction;
        boolean remote, active;
    }

    static class Invitation {
        String id, code, communityId, unitId, unitName, inviter, invitee, passType, validUntil, lastGate, lastDate;
        int allowed, used, beachUsed;
        boolean beach;
    }

    static class Owner {
        String identityId, code, name, communityId, unitName, image, userType, lastGateType, lastGate, lastCheckIn;
        boolean allowed, financialBlock, unitRented;
    }

    static class OutletInvitation {
        String id, code, outletId, communityId, inviter, invitee, date;
        int guests, used;
    }

    static class Seed {
        List<Account> accounts;
        List<Invitation> invitations;
        List<Owner> owners;
        List<OutletInvitation> outlets;
    }

    private static class Session {
        final Account account;
        final String refreshToken;
        final long expiresAt;

        Session(Account account, String refreshToken, long expiresAt) {
            this.account = account;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    private static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Seed seed;
    private final long tokenLifetimeMs;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    /** Every pass, rejection, invite, password reset, gate password check and crash report, in the order received. */
    public final List<Map<String, String>> records = new ArrayList<>();
    /** Device token sent with the last login of each account. */
    public final Map<String, String> deviceTokens = new HashMap<>();

    public CommunityServer(int port, Duration tokenLifetime) throws IOException {
        try (Reader reader = Files.newBufferedReader(HOME.resolve("seed.json"))) {
            seed = gson.fromJson(reader, Seed.class);
        }
        tokenLifetimeMs = tokenLifetime.toMillis();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long lifetime = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        CommunityServer server = new CommunityServer(port, Duration.ofSeconds(lifetime));
        System.out.println("Community server on http://localhost:" + server.port() + " (tokens last " + lifetime + " s)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            Path image = HOME.resolve("images").resolve(Paths.get(path.substring(8)).getFileName());
            if (!Files.exists(image)) {
                send(exchange, 404, "image/png", new byte[0]);
                return;
            }
            synchronized (this) {
                record("picture", "file", image.getFileName().toString());
            }
            send(exchange, 200, "image/png", Files.readAllBytes(image));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                        new String(body, StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, message("server error"));
        }
        String text = reply.body instanceof String ? (String) reply.body : gson.toJson(reply.body);
        send(exchange, reply.status, reply.body instanceof String ? "text/plain" : "application/json",
                text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String body, String authorization) {
        if (method.equals("GET") && path.startsWith("/qr/")) {
            String qr = qrText(path.substring(4));
            return qr == null ? new Reply(404, message("not found")) : new Reply(200, qr);
        }
        if (method.equals("POST")) {
            switch (path) {
                case "/oauth/token":
                    return token(gson.fromJson(body, JsonObject.class));
                case "/oauth/revoke":
                    return revoke(authorization);
                case "/v1/password/forget":
                    return forgetPassword(gson.fromJson(body, JsonObject.class));
                case "/acra/report":
                    record("crash report", "report", body);
                    System.out.println("Crash report received: " + body.length() + " characters");
                    return new Reply(200, message("success"));
            }
        }
        Account account = account(authorization);
        if (account == null) {
            return new Reply(401, message("unauthorized"));
        }
        Map<String, String> form = method.equals("POST") && !body.startsWith("{") ? query(body) : query;
        JsonObject json = body.startsWith("{") ? gson.fromJson(body, JsonObject.class) : new JsonObject();
        String code = path.substring(path.lastIndexOf('/') + 1);
        switch (method + " " + path.substring(0, path.lastIndexOf('/'))) {
            case "GET /v1/owners":
                return ownerData(account, code, query.get("timestamp"));
            case "GET /v1/guests":
                return guestData(account, code);
            case "GET /v1/outlets":
                return outletData(code, query.get("outlet_id"));
        }
        switch (method + " " + path) {
            case "POST /v1/verify":
                return verify(account, form.get("code"));
            case "POST /v1/invites":
                return invite(account, json);
            case "POST /v1/gate/guests":
                return openGateForGuest(account, form);
            case "POST /v1/beach/guests":
                return openBeachForGuest(account, form);
            case "POST /v1/gate/outlets":
                return openGateForOutlet(account, form);
            case "POST /v1/gate/owners":
                return openGateForOwner(account, form);
            case "POST /v1/gate/reject":
                record("rejection", "id", string(json, "id"), "note", string(json, "note"), "user_type", string(json, "user_type"),
                        "gate", account.name);
                return new Reply(200, status("success"));
            case "POST /v1/gate/password":
                boolean right = account.gatePassword.equals(string(json, "password"));
                record("gate password", "gate", account.name, "right", String.valueOf(right));
                return new Reply(200, status(right ? "success" : "wrong password"));
            case "GET /v1/gate/invitations":
                return invitations(account, query.get("unit"), "true".equals(query.get("used")));
        }
        return new Reply(404, message("not found"));
    }

    // ---- accounts and tokens

    private Reply token(JsonObject request) {
        if ("refresh_token".equals(string(request, "grant_type"))) {
            String refreshToken = string(request, "refresh_token");
            Account refreshed = refreshTokens.remove(refreshToken);
            if (refreshed == null) {
                return new Reply(400, message("invalid_grant"));
            }
            sessions.values().removeIf(session -> session.refreshToken.equals(refreshToken));
            return newSession(refreshed);
        }
        for (Account account : seed.accounts) {
            if (account.email.equalsIgnoreCase(string(request, "username")) && account.password.equals(string(request, "password"))) {
                if (!account.active) {
                    return new Reply(200, message("account deactivated"));
                }
                deviceTokens.put(account.email, string(request, "device_token"));
                return newSession(account);
            }
        }
        return new Reply(403, message("wrong username or password"));
    }

    private Reply newSession(Account account) {
        String accessToken = newToken(), refreshToken = newToken();
        sessions.put(accessToken, new Session(account, refreshToken, System.currentTimeMillis() + tokenLifetimeMs));
        refreshTokens.put(refreshToken, account);
        Map<String, Object> answer = json("message", "success", "access_token", accessToken, "refresh_token", refreshToken,
                "name", account.name, "communityId", account.communityId, "member_id", account.memberId,
                "gatePassword", account.gatePassword, "comm_settings", account.settings, "isRemote", account.remote,
                "gateAction", account.gateAction, "gateType", account.gateType, "appType", account.appType,
                "communities", account.communities);
        return new Reply(200, answer);
    }

    /** RFC 7009: an unknown or expired token is answered as revoked too. */
    private Reply revoke(String authorization) {
        Session session = sessions.remove(bearer(authorization));
        if (session != null) {
            refreshTokens.remove(session.refreshToken);
        }
        return new Reply(200, message("success"));
    }

    private Account account(String authorization) {
        Session session = sessions.get(bearer(authorization));
        if (session == null || session.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return session.account;
    }

    private static String bearer(String authorization) {
        return authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
    }

    private String newToken() {
        byte[] token = new byte[24];
        random.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    private Reply forgetPassword(JsonObject request) {
        for (Account account : seed.accounts) {
            if (account.email.equalsIgnoreCase(string(request, "username"))) {
                record("password reset", "email", account.email);
                return new Reply(200, message("success"));
            }
        }
        return new Reply(404, message("not found"));
    }

    private Reply verify(Account account, String code) {
        Invitation invitation = invitation(code);
        Owner owner = owner(code);
        OutletInvitation outlet = outlet(code);
        String community = invitation != null ? invitation.communityId : owner != null ? owner.communityId : outlet != null ? outlet.communityId : null;
        return new Reply(200, message(community == null ? "not found" : account.communities.contains(community) ? "success" : "not allow"));
    }

    private Reply invite(Account account, JsonObject user) {
        String email = string(user, "email") != null ? string(user, "email") : string(user, "username");
        if (email == null || !email.contains("@")) {
            return new Reply(422, message("email required"));
        }
        record("invite", "email", email, "gate", account.name);
        return new Reply(200, message("success"));
    }

    // ---- guests

    private Reply guestData(Account account, String code) {
        Invitation invitation = invitation(code);
        if (invitation == null) {
            return new Reply(404, message("not found"));
        }
        String refusal = guestRefusal(account, invitation);
        return new Reply(200, refusal != null ? status(refusal) : json("status", "success", "guestResult", guestResult(invitation)));
    }

    private String guestRefusal(Account account, Invitation invitation) {
        if (!account.communities.contains(invitation.communityId)) {
            return "not allow";
        }
        if (parseDate(invitation.validUntil).before(new Date())) {
            return "expired";
        }
        return invitation.used >= invitation.allowed ? "forbidden" : null;
    }

    private Reply openGateForGuest(Account account, Map<String, String> form) {
        Invitation invitation = invitation(form.get("code"));
        if (invitation == null) {
            return new Reply(404, message("not found"));
        }
        String refusal = guestRefusal(account, invitation);
        if (refusal != null) {
            return new Reply(200, status(refusal));
        }
        // "0" marks a gate that does not count entries.
        if (!"0".equals(form.get("used"))) {
            invitation.used++;
        }
        invitation.lastGate = form.get("gate_number");
        invitation.lastDate = formatDate(new Date());
        record("guest pass", "code", invitation.code, "gate_number", form.get("gate_number"), "pass_type", form.get("pass_type"),
                "remarks", form.get("remarks"), "car_number", form.get("car_number"), "used", form.get("used"));
        return new Reply(200, json("status", "success", "guestResult", guestResult(invitation)));
    }

    private Reply openBeachForGuest(Account account, Map<String, String> form) {
        Invitation invitation = invitation(form.get("code"));
        if (invitation == null) {
            return new Reply(404, message("not found"));
        }
        if (!invitation.beach || !account.communities.contains(invitation.communityId)) {
            return new Reply(200, message("not allow"));
        }
        if (invitation.beachUsed >= invitation.allowed) {
            return new Reply(200, message("forbidden"));
        }
        invitation.beachUsed++;
        record("beach pass", "code", invitation.code, "gate", form.get("gate"), "pass_type", form.get("pass_type"));
        Map<String, Object> item = json("invitee", json("name", invitation.invitee), "inviter", json("name", invitation.inviter),
                "numberOfUsage", invitation.beachUsed);
        return new Reply(200, json("message", "success", "beachInvitation", json("invitationId", invitation.id,
                "unit", json("unitName", invitation.unitName), "beachInvitationItems", List.of(item))));
    }

    private static Map<String, Object> guestResult(Invitation invitation) {
        return json("id", invitation.id, "invitee", json("name", invitation.invitee, "passType", invitation.passType),
                "inviter", json("name", invitation.inviter), "unitName", invitation.unitName, "gateNumber", invitation.lastGate,
                "usedNumber", invitation.used, "lastDateUsed", invitation.lastDate);
    }

    private Reply invitations(Account account, String unit, boolean withUsed) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Invitation invitation : seed.invitations) {
            if (account.communities.contains(invitation.communityId) && (withUsed || invitation.used == 0)
                    && (unit == null || invitation.unitName.toLowerCase(Locale.ROOT).contains(unit.toLowerCase(Locale.ROOT)))) {
                list.add(json("id", invitation.id, "code", invitation.code, "invitee", json("name", invitation.invitee, "passType", invitation.passType),
                        "inviter", json("name", invitation.inviter), "unitName", invitation.unitName, "unitId", invitation.unitId,
                        "isUsed", invitation.used));
            }
        }
        return new Reply(200, json("status", "success", "invitations", list));
    }

    // ---- owners

    private String ownerRefusal(Owner owner, String timestamp) {
        if (timestamp != null && System.currentTimeMillis() - Long.parseLong(timestamp) > OWNER_CODE_LIFETIME_MS) {
            return "expired";
        }
        if (!owner.allowed) {
            return "not allow";
        }
        if (owner.financialBlock) {
            return "financial_block";
        }
        return owner.unitRented ? "unit_rented" : null;
    }

    private Reply ownerData(Account account, String code, String timestamp) {
        Owner owner = owner(code);
        if (owner == null || !account.communities.contains(owner.communityId)) {
            return new Reply(404, message("not found"));
        }
        String refusal = ownerRefusal(owner, timestamp);
        return new Reply(200, refusal != null ? status(refusal) : json("status", "success", "ownerResult", ownerResult(owner)));
    }

    private Reply openGateForOwner(Account account, Map<String, String> form) {
        Owner owner = owner(form.get("code"));
        if (owner == null || !account.communities.contains(owner.communityId)) {
            return new Reply(404, message("not found"));
        }
        String refusal = ownerRefusal(owner, form.get("timestamp"));
        // An owner already through a gate of this kind (in or out) has to pass the other kind first.
        if (refusal == null && form.get("gate_type") != null && form.get("gate_type").equals(owner.lastGateType)) {
            refusal = "forbidden";
        }
        if (refusal != null) {
            return new Reply(200, status(refusal));
        }
        owner.lastGateType = form.get("gate_type");
        owner.lastGate = form.get("gate_number");
        owner.lastCheckIn = formatDate(new Date());
        record("owner pass", "code", owner.code, "gate_number", form.get("gate_number"), "gate_type", form.get("gate_type"),
                "car_number", form.get("car_number"), "number_of_passengers", form.get("number_of_passengers"));
        return new Reply(200, json("status", "success", "ownerResult", ownerResult(owner)));
    }

    private static Map<String, Object> ownerResult(Owner owner) {
        return json("identityId", owner.identityId, "user", json("name", owner.name, "image", owner.image),
                "unit", json("unitName", owner.unitName), "lastGateScanned", owner.lastGate, "lastCheckIn", owner.lastCheckIn);
    }

    // ---- outlets

    private Reply outletData(String code, String outletId) {
        OutletInvitation outlet = outlet(code);
        if (outlet == null || !outlet.outletId.equals(outletId)) {
            return new Reply(404, message("not found"));
        }
        return new Reply(200, json("status", "success", "outletUser", outletUser(outlet)));
    }

    private Reply openGateForOutlet(Account account, Map<String, String> form) {
        OutletInvitation outlet = null;
        for (OutletInvitation candidate : seed.outlets) {
            if (candidate.id.equals(form.get("id"))) {
                outlet = candidate;
            }
        }
        if (outlet == null) {
            return new Reply(404, message("not found"));
        }
        int passengers = Integer.parseInt(form.getOrDefault("number_of_passengers", "1"));
        if (outlet.used + passengers > outlet.guests) {
            return new Reply(200, status("forbidden"));
        }
        outlet.used += passengers;
        record("outlet pass", "id", outlet.id, "gate_number", form.get("gate_number"), "number_of_passengers", String.valueOf(passengers),
                "car_number", form.get("car_number"), "remarks", form.get("remarks"));
        return new Reply(200, json("status", "success", "outletUser", outletUser(outlet)));
    }

    private static Map<String, Object> outletUser(OutletInvitation outlet) {
        return json("invitee", json("name", outlet.invitee), "inviter", json("name", outlet.inviter), "guestsNumber", outlet.guests,
                "numberOfUsage", outlet.used, "invitationDate", outlet.date);
    }

    // ---- codes

    /**
     * The QR text a resident's app shows for one of the seed's codes: its JSON encrypted with the
     * app's key. An owner's code carries the time it is issued.
     */
    public synchronized String qrText(String code) {
        Invitation invitation = invitation(code);
        Owner owner = owner(code);
        OutletInvitation outlet = outlet(code);
        Map<String, Object> qr;
        if (invitation != null) {
            qr = json("code", code, "invitationId", invitation.id, "communityId", invitation.communityId);
        } else if (owner != null) {
            qr = json("code", code, "type_user", owner.userType, "communityId", owner.communityId,
                    "timestamp", "8".equals(owner.userType) ? null : String.valueOf(System.currentTimeMillis()));
        } else if (outlet != null) {
            qr = json("code", code, "type_user", "6", "id", outlet.id, "outletId", outlet.outletId);
        } else {
            return null;
        }
        return encrypt(gson.toJson(qr));
    }

    /** AES/CBC/PKCS5 under a random IV; Base64 of the IV followed by the cipher text. */
    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(QR_KEY, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Invitation invitation(String code) {
        for (Invitation invitation : seed.invitations) {
            if (invitation.code.equals(code)) {
                return invitation;
            }
        }
        return null;
    }

    private Owner owner(String code) {
        for (Owner owner : seed.owners) {
            if (owner.code.equals(code)) {
                return owner;
            }
        }
        return null;
    }

    private OutletInvitation outlet(String code) {
        for (OutletInvitation outlet : seed.outlets) {
            if (outlet.code.equals(code)) {
                return outlet;
            }
        }
        return null;
    }

    // ---- helpers

    private void record(String kind, String... fields) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("kind", kind);
        for (int i = 0; i < fields.length; i += 2) {
            entry.put(fields[i], fields[i + 1]);
        }
        records.add(entry);
    }

    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static Map<String, Object> message(String message) {
        return json("message", message);
    }

    private static Map<String, Object> status(String status) {
        return json("status", status);
    }

    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    private static Date parseDate(String date) {
        try {
            return dateFormat().parse(date);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }
}
