// Stand-in for the hotspot operator's portal and hotspot-location server (see README, stubs/).
// It serves the app's portal_urls (/portal/<mandant>) and hotspotLocationUrl (/hotspots) on
// 127.0.0.1 and answers from its own state: the accounts and hotspots of the data files beside
// it, the accounts it creates, and per client address one session and the account it last used,
// as a captive portal keeps.
// No mail server is here: a registration mail is printed on standard output.
// Run by itself from the project root: java stubs/portal/PortalServer.java [port]
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers both paths through one synchronized handler, so requests run one at a time over the
 * shared maps; query and form body merge into one parameter map, a body key overriding the same
 * query key. /hotspots lists as JSON the rows of hotspots.tsv whose first column equals mandant,
 * while /portal/ ignores the rest of its path and dispatches on action. Sessions and remembered
 * accounts are keyed by client IP address; an e-mail subscribe opens a 300-second session that
 * session() drops once expired, and a logon at or over volume is refused with its quota. Nothing
 * is written back to the data files.
 */
public class PortalServer {
    public static final int DEFAULT_PORT = 8089;
    static final long UNLIMITED = 2147483647L;
    static final long ONE_CLICK_VOLUME = 1L << 30;
    static final long MAIL_ACCOUNT_VOLUME = 5L << 30;
    static final long MAIL_MODE_SECONDS = 300;
    static final long RENEW_PERIOD_SECONDS = 30L * 24 * 60 * 60;

    private static final class Account {
        final String login;
        final String password;
        final String profile;
        final long volume;
        final long consumed;
        final long renewTimestamp = System.currentTimeMillis() / 1000 + RENEW_PERIOD_SECONDS;

        Account(String login, String password, String profile, long volume, long consumed) {
            this.login = login;
            this.password = password;
            this.profile = profile;
            this.volume = volume;
            this.consumed = consumed;
        }
    }

    /** A client's session: logged in, or in e-mail mode until mailModeUntil (ms). */
    private static final class Session {
        final Account account;
        final long mailModeUntil;

        Session(Account account, long mailModeUntil) {
            this.account = account;
            this.mailModeUntil = mailModeUntil;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** The account each client address last logged in with or was given by a one-click subscribe. */
    private final Map<String, Account> clientAccounts = new HashMap<>();
    private final List<String[]> hotspots = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public PortalServer(int port, Path dataDir) throws IOException {
        for (String[] row : readTable(dataDir.resolve("accounts.tsv"))) {
            accounts.put(row[0], new Account(row[0], row[1], row[2], Long.parseLong(row[3]), Long.parseLong(row[4])));
        }
        hotspots.addAll(readTable(dataDir.resolve("hotspots.tsv")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/portal/", exchange -> handle(exchange, true));
        server.createContext("/hotspots", exchange -> handle(exchange, false));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String[]> readTable(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private synchronized void handle(HttpExchange exchange, boolean portal) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String answer = portal
                ? portal(exchange.getRemoteAddress().getAddress().getHostAddress(), params)
                : hotspots(params.get("mandant"));
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private String hotspots(String mandant) {
        StringBuilder json = new StringBuilder("[");
        for (String[] hotspot : hotspots) {
            if (hotspot[0].equals(mandant)) {
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"name\":").append(quote(hotspot[1]))
                        .append(",\"coordinates\":{\"latitude\":").append(hotspot[2])
                        .append(",\"longitude\":").append(hotspot[3]).append("}}");
            }
        }
        return json.append("]").toString();
    }

    private String portal(String client, Map<String, String> params) {
        String action = String.valueOf(params.get("action"));
        switch (action) {
            case "init":
                return "{\"user\":" + user(session(client)) + "}";
            case "subscribe":
                return "mail".equals(params.get("type")) ? subscribeMail(client, params.get("email_address")) : subscribeOneClick(client);
            case "authenticate":
                return authenticate(client, params.get("login"), params.get("password"));
            case "disconnect":
                sessions.remove(client);
                return "{\"info\":{\"code\":\"info_disconnect\"}}";
            default:
                return error("error_unknown-action");
        }
    }

    /** The client's session, or null when it has none or its e-mail mode has run out. */
    private Session session(String client) {
        Session session = sessions.get(client);
        if (session != null && session.mailModeUntil != 0 && session.mailModeUntil <= System.currentTimeMillis()) {
            sessions.remove(client);
            return null;
        }
        return session;
    }

    /** A captive portal knows the device: only a client without an account gets a new free one. */
    private String subscribeOneClick(String client) {
        Account account = clientAccounts.get(client);
        if (account == null) {
            do {
                account = new Account("free" + (100000 + random.nextInt(900000)), secret(), "Free", ONE_CLICK_VOLUME, 0);
            } while (accounts.containsKey(account.login));
            accounts.put(account.login, account);
            clientAccounts.put(client, account);
        }
        return "{\"info\":{\"code\":\"info_subscribe_one\",\"subscribe\":{\"login\":" + quote(account.login)
                + ",\"password\":" + quote(account.password) + "}}}";
    }

    private String subscribeMail(String client, String address) {
        if (address == null || !address.matches("[^@\\s\"\\\\]+@[^@\\s\"\\\\]+\\.[^@\\s\"\\\\]+")) {
            return error("error_subscribe_invalid-email-address");
        }
        Account account = accounts.get(address);
        String code = account == null ? "info_mail-subscribe_mail-send" : "info_mail-subscribe_mail-resend";
        if (account == null) {
            account = new Account(address, secret(), "Auth", MAIL_ACCOUNT_VOLUME, 0);
            accounts.put(address, account);
        }
        System.out.println("Mail to " + address + ": login " + account.login + ", password " + account.password);
        // The client may fetch its mail for a few minutes without logging in.
        sessions.put(client, new Session(account, System.currentTimeMillis() + MAIL_MODE_SECONDS * 1000));
        return "{\"info\":{\"code\":\"" + code + "\"}}";
    }

    private String authenticate(String client, String login, String password) {
        Account account = login == null ? null : accounts.get(login);
        if (account == null || !account.password.equals(password)) {
            return error("error_logon_bad-login-or-password");
        }
        clientAccounts.put(client, account);
        if (account.consumed >= account.volume) {
            return "{\"error\":{\"code\":\"error_logon_volume-quota-reached-detail\",\"value\":{\"thresoldUp\":"
                    + account.volume + ",\"consumedDown\":" + account.consumed
                    + ",\"renewTimeStamp\":" + account.renewTimestamp + "}}}";
        }
        Session session = new Session(account, 0);
        sessions.put(client, session);
        return "{\"user\":" + user(session) + "}";
    }

    private static String user(Session session) {
        if (session == null) {
            return "{}";
        }
        Account account = session.account;
        String login = "{\"login\":{\"value\":" + quote(account.login) + "},\"profile\":{\"value\":";
        if (session.mailModeUntil != 0) {
            long secondsLeft = (session.mailModeUntil - System.currentTimeMillis() + 999) / 1000;
            return login + "\"E-Mail_abrufen\"},\"forceDiscTimer\":{\"value\":" + secondsLeft + "}}";
        }
        return login + quote(account.profile) + "},\"consumedData\":{\"extra\":{\"value\":{\"1\":{\"total\":{\"upload\":"
                + account.volume + "},\"available\":{\"upload\":" + Math.max(0, account.volume - account.consumed)
                + "}}}},\"renewTimestamp\":{\"value\":" + account.renewTimestamp + "}}}";
    }

    private static String error(String code) {
        return "{\"error\":{\"code\":\"" + code + "\"}}";
    }

    private String secret() {
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            secret.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        return secret.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new PortalServer(port, Paths.get("stubs", "portal")).start();
        System.out.println("Portal stand-in on http://127.0.0.1:" + port + "/portal/<mandant> and /hotspots");
    }
}
