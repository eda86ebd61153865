/*
 * A stand-in for the user module's account, verification-code and upload servers,
 * for tests and local runs. It keeps users, passwords, codes, tokens and files in
 * memory and answers the way the module's client expects. It cannot send SMS or
 * mail: verification codes are written to System.out and readable with codeOf().
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves /account and /verifyCode by passing each request through handle, which runs the work
 * while holding this server's lock and always answers status 200 with a
 * {"result":{"result":..,"reason":..}} envelope plus the work's fields; a Refusal gives
 * result=false with its message as reason, and any RuntimeException gives "interface_exception".
 * Before the action runs, signed requires the raw query to end in "&sign=" followed by the MD5 of
 * the action value joined to the raw text before it. Six-digit codes live ten minutes and are
 * removed only once the request's other checks pass; tokens live two hours. /upload splits the
 * multipart body by hand, stores the file under a random name, and /files/ returns it on GET.
 */
public class StubServer {
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final long TOKEN_LIFETIME_MS = 2 * 60 * 60 * 1000L;

    /** A kept user: its JSON object and its password MD5 (lowercase hex). */
    private static final class Account {
        final JsonObject user;
        String password;
        Account(JsonObject user, String password) { this.user = user; this.password = password.toLowerCase(); }
    }
    private record Code(String value, long expiresAt) {}
    private record Session(String username, long expiresAt) {}

    /** Thrown to answer result=false with a reason code. */
    @SuppressWarnings("serial")
    private static final class Refusal extends Exception {
        Refusal(String reason) { super(reason, null, false, false); }
    }

    private interface Action { JsonObject run(Map<String, String> params) throws Refusal; }
    private interface Body { JsonObject run() throws Refusal, IOException; }
    private interface Check { void run() throws Refusal; }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    // All state below is guarded by "this".
    private final Map<String, Account> accounts = new HashMap<>();     // by username
    private final Map<String, Code> liveCodes = new HashMap<>();       // by phone number / mail address
    private final Map<String, String> lastCodes = new HashMap<>();     // same keys, for codeOf
    private final Map<String, Session> sessions = new HashMap<>();     // by token
    private final Map<String, String> oauthBindings = new HashMap<>(); // "platform:id" -> username
    private final Map<String, byte[]> files = new HashMap<>();         // by file name
    private long nextId = 10001;

    private StubServer(HttpServer http) {
        this.http = http;
        http.createContext("/account", ex -> handle(ex, () -> signed(ex, this::account)));
        http.createContext("/verifyCode", ex -> handle(ex, () -> signed(ex, this::verifyCode)));
        http.createContext("/upload", ex -> handle(ex, () -> upload(ex)));
        http.createContext("/files/", this::serveFile);
    }

    public static StubServer start(String host, int port) throws IOException {
        StubServer server = new StubServer(HttpServer.create(new InetSocketAddress(host, port), 0));
        server.http.start();
        return server;
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** The last verification code made for a phone number or mail address, or null. */
    public synchronized String codeOf(String identifier) { return lastCodes.get(identifier); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        StubServer server = start("0.0.0.0", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String base = "http://localhost:" + server.getPort();
        System.out.println("StubServer listening on all interfaces, serving:");
        for (String path : new String[]{"/account", "/verifyCode", "/upload", "/files/<name>"}) {
            System.out.println("  " + base + path);
        }
    }

    // ------------------------------------------------------------------ plumbing

    /** Runs a request under the lock and always answers 200 with the JSON envelope. */
    private void handle(HttpExchange ex, Body body) throws IOException {
        JsonObject answer;
        try {
            JsonObject fields;
            synchronized (this) { fields = body.run(); }
            answer = envelope(true, "");
            for (Map.Entry<String, JsonElement> e : fields.entrySet()) answer.add(e.getKey(), e.getValue());
        } catch (Refusal r) {
            answer = envelope(false, r.getMessage());
        } catch (RuntimeException e) { // bad JSON, wrong types...
            answer = envelope(false, "interface_exception");
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Checks the sign at the end of the raw query, then runs the action on the decoded parameters. */
    private JsonObject signed(HttpExchange ex, Action action) throws Refusal {
        String raw = ex.getRequestURI().getRawQuery();
        int cut = raw == null ? -1 : raw.lastIndexOf("&sign=");
        if (cut < 0) throw new Refusal("Illegal_request");
        String prefix = raw.substring(0, cut);
        Map<String, String> params = new HashMap<>();
        for (String pair : prefix.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        String expected = md5(params.getOrDefault("action", "") + prefix);
        if (!expected.equalsIgnoreCase(raw.substring(cut + "&sign=".length()))) {
            throw new Refusal("Illegal_request");
        }
        return action.run(params);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // a stray '%' in a raw value
            return value;
        }
    }

    private static JsonObject envelope(boolean result, String reason) {
        JsonObject status = new JsonObject();
        status.addProperty("result", result);
        status.addProperty("reason", reason);
        JsonObject answer = new JsonObject();
        answer.add("result", status);
        return answer;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest); // lowercase hex
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A parameter that must be present and non-empty. */
    private static String need(Map<String, String> p, String key) throws Refusal {
        String value = p.get(key);
        if (value == null || value.isEmpty()) throw new Refusal("interface_exception");
        return value;
    }

    private static JsonObject userJson(Map<String, String> p) throws Refusal {
        JsonElement parsed = JsonParser.parseString(need(p, "user"));
        if (!parsed.isJsonObject()) throw new Refusal("interface_exception");
        return parsed.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Copies the given fields that are present (and not null) from one user object to another. */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            JsonElement value = from.get(key);
            if (value != null && !value.isJsonNull()) to.add(key, value.deepCopy());
        }
    }

    private static JsonObject fields(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ------------------------------------------------------------------ state helpers

    /** Checks the live code of p's identifier, then the other conditions; uses the code up only if all pass. */
    private void useCode(Map<String, String> p, Check others) throws Refusal {
        String identifier = p.get("identifier");
        Code live = identifier == null ? null : liveCodes.get(identifier);
        if (live == null || live.expiresAt() < System.currentTimeMillis() || !live.value().equals(p.get("verifyCode"))) {
            throw new Refusal("verify_code_invalid_or_expired");
        }
        others.run();
        liveCodes.remove(identifier);
    }

    private Account accountOfToken(String token) throws Refusal {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expiresAt() < System.currentTimeMillis()) {
            if (s != null) sessions.remove(token);
            throw new Refusal("FAIL_NET_NEVER_LOGIN");
        }
        return accounts.get(s.username());
    }

    private Account existing(String username) throws Refusal {
        Account a = accounts.get(username == null ? "" : username);
        if (a == null) throw new Refusal("user_non_exist");
        return a;
    }

    /** Makes a new token for the user and adds token and expire (seconds since the epoch) to the answer. */
    private JsonObject login(String username, JsonObject answer) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        sessions.put(token, new Session(username, expiresAt));
        answer.addProperty("token", token);
        answer.addProperty("expire", expiresAt / 1000);
        return answer;
    }

    private static JsonObject withUser(Account a) { return fields("user", a.user.deepCopy()); }

    private String newId() { return String.valueOf(nextId++); }

    // ------------------------------------------------------------------ /verifyCode

    private JsonObject verifyCode(Map<String, String> p) throws Refusal {
        if (!"sendVerifyCode".equals(p.get("action"))) throw new Refusal("interface_exception");
        String identifier = p.getOrDefault("phone", "").isEmpty() ? p.get("mail") : p.get("phone");
        if (identifier == null || identifier.isEmpty()) throw new Refusal("interface_exception");
        String code = String.format("%06d", random.nextInt(1_000_000));
        liveCodes.put(identifier, new Code(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        lastCodes.put(identifier, code);
        System.out.println("[StubServer] verification code for " + identifier + ": " + code);
        return fields("identifier", new JsonPrimitive(identifier));
    }

    // ------------------------------------------------------------------ /account

    private JsonObject account(Map<String, String> p) throws Refusal {
        switch (p.getOrDefault("action", "")) {
            case "UserRegister2": {
                JsonObject user = userJson(p);
                String password = need(p, "password"), username = str(user, "username");
                useCode(p, () -> {
                    if (username.isEmpty()) throw new Refusal("username_empty");
                    if (accounts.containsKey(username)) throw new Refusal("user_exist");
                });
                user.addProperty("id", newId());
                accounts.put(username, new Account(user, password));
                return new JsonObject();
            }
            case "UserLogin": {
                Account a = existing(p.get("username"));
                if (!a.password.equalsIgnoreCase(p.getOrDefault("password", ""))) throw new Refusal("password_incorrect");
                return login(str(a.user, "username"), new JsonObject());
            }
            case "GetUserInfo":
                return withUser(existing(p.get("username")));
            case "UserNameExist": {
                boolean exist = accounts.containsKey(p.getOrDefault("username", ""));
                return fields("exist", new JsonPrimitive(exist));
            }
            case "NickNameExist": {
                String nickname = p.getOrDefault("nickname", "");
                boolean exist = accounts.values().stream().anyMatch(a -> str(a.user, "nickname").equals(nickname));
                return fields("exist", new JsonPrimitive(exist));
            }
            case "UpdateUserInfo": {
                Account a = accountOfToken(p.get("token"));
                copy(userJson(p), a.user, "nickname", "sex", "age", "avatarUrl", "area");
                return withUser(a);
            }
            case "UpdateUserAvatar": {
                Account a = accountOfToken(p.get("token"));
                a.user.addProperty("avatarUrl", need(p, "avatarUrl"));
                return withUser(a);
            }
            case "UpdateUserPassword": {
                Account a = accountOfToken(p.get("token"));
                String password = need(p, "password");
                if (!a.password.equalsIgnoreCase(p.getOrDefault("oldpassword", ""))) {
                    throw new Refusal("original_password_incorrect");
                }
                a.password = password.toLowerCase();
                return new JsonObject();
            }
            case "UpdateUserPassword2": {
                String password = need(p, "password");
                Account[] found = new Account[1];
                useCode(p, () -> found[0] = existing(p.get("username")));
                found[0].password = password.toLowerCase();
                return new JsonObject();
            }
            case "UserRegisterByOAuth": {
                String platform = need(p, "oauthPlatform"), oauthId = need(p, "oauthUserId");
                JsonObject sent = p.containsKey("user") ? userJson(p) : new JsonObject();
                String username = oauthBindings.get(platform + ":" + oauthId);
                if (username == null) {
                    username = platform + "_" + oauthId;
                    for (int n = 2; accounts.containsKey(username); n++) username = platform + "_" + oauthId + "_" + n;
                    JsonObject user = new JsonObject();
                    user.addProperty("id", newId());
                    user.addProperty("username", username);
                    user.addProperty("nickname", username);
                    user.addProperty("regfrom", platform);
                    copy(sent, user, "nickname", "sex", "avatarUrl", "regfrom");
                    // OAuth users have no password of their own; a random one keeps UserLogin closed.
                    accounts.put(username, new Account(user, md5(UUID.randomUUID().toString())));
                    oauthBindings.put(platform + ":" + oauthId, username);
                }
                return login(username, withUser(accounts.get(username)));
            }
            default:
                throw new Refusal("interface_exception");
        }
    }

    // ------------------------------------------------------------------ /upload and /files

    private JsonObject upload(HttpExchange ex) throws Refusal, IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.toLowerCase().indexOf("boundary=");
        if (at < 0) throw new Refusal("interface_exception");
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 maps bytes to chars one to one, so string search keeps binary parts intact.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String token = null, fileHead = null;
        byte[] fileBytes = null;
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd), content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"token\"")) {
                token = new String(bytes, StandardCharsets.UTF_8).trim();
            } else if (head.contains("name=\"file\"")) {
                fileHead = head;
                fileBytes = bytes;
            }
        }
        Account owner = accountOfToken(token);
        if (fileBytes == null) throw new Refusal("interface_exception");
        // Keep the uploaded file's extension if it is a plain one, else call it a jpg.
        Matcher ext = Pattern.compile("filename=\"[^\"]*\\.([A-Za-z0-9]{1,8})\"").matcher(fileHead);
        String name = UUID.randomUUID() + "." + (ext.find() ? ext.group(1).toLowerCase() : "jpg");
        files.put(name, fileBytes);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + getPort();
        System.out.println("[StubServer] " + str(owner.user, "username") + " uploaded " + name
                + " (" + fileBytes.length + " bytes)");
        return fields("url", new JsonPrimitive("http://" + host + "/files/" + name));
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] bytes;
        synchronized (this) { bytes = files.get(name); }
        if (bytes == null || !"GET".equals(ex.getRequestMethod())) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type == null ? "application/octet-stream" : type, bytes);
    }
}
