/*
 * Stand-in for the WebSMS API server, which can't be reached from here: a small HTTP server on
 * loopback that keeps accounts, sign-in tokens, keys, one-time keys and credit in memory and
 * answers the form posts of WebSmsService with JSON, using the error codes of
 * WebSmsService.ApiResponse. mms_config.xml points webSmsApiUrl at it.
 *
 * Run on its own (after mvn compile):
 *     java -cp target/classes websms.WebSmsServer 18088 15550001111:secret:10:0
 * each account as number:password:free credit:billed credit. Tests start it in-process.
 */
package websms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WebSmsServer implements HttpHandler {
    public static final int OK = 0;
    public static final int EACCES = 13;
    public static final int EINVAL = 22;
    public static final int ENOSPC = 28;
    public static final int EALREADY = 114;
    public static final int EINPROGRESS = 115;

    /** Credit lasts this long, in seconds. */
    private static final long CREDIT_LIFETIME = 30L * 24 * 60 * 60;

    private static class Account {
        String password;
        String token;
        String key;
        String otk;
        int free;
        int billed;
        long freeExpiry;
        long billedExpiry;
    }

    private final HttpServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Set<String> mSent = new HashSet<String>();
    private final SecureRandom mRandom = new SecureRandom();

    public WebSmsServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this);
    }

    public static void main(String[] args) throws IOException {
        WebSmsServer server = new WebSmsServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":");
            server.addAccount(account[0], account[1], Integer.parseInt(account[2]),
                    Integer.parseInt(account[3]));
        }
        server.start();
        System.out.println("WebSMS stand-in listening on port " + args[0]);
    }

    public synchronized void addAccount(String number, String password, int free, int billed) {
        Account account = account(number);
        account.password = password;
        long now = System.currentTimeMillis() / 1000L;
        account.free = free;
        account.freeExpiry = now + CREDIT_LIFETIME;
        account.billed = billed;
        account.billedExpiry = now + CREDIT_LIFETIME;
    }

    /** The sign-in token last made for number, as the real service would text it. */
    public synchronized String getToken(String number) {
        Account account = mAccounts.get(number);
        return account == null ? null : account.token;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private Account account(String number) {
        Account account = mAccounts.get(number);
        if (account == null) {
            account = new Account();
            mAccounts.put(number, account);
        }
        return account;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String api = exchange.getRequestURI().getPath().substring("/api/".length());
        String answer;
        synchronized (this) {
            answer = answer(api, form);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private String newSecret() {
        return Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
    }

    private static String error(int code) {
        return "{\"error\":" + code + "}";
    }

    private String answer(String api, Map<String, String> form) {
        String number = form.get("number");
        if (number == null || !number.matches("\\d{8,15}")) {
            return error("number/register".equals(api) ? EINVAL : EACCES);
        }
        if ("number/register".equals(api)) {
            Account account = account(number);
            if (account.token != null) {
                return error(EALREADY);
            }
            account.token = newSecret();
            // The token is printed to standard output here instead of being texted to the number,
            // as the real service sends it.
            System.out.println("WebSMS sign-in token for " + number + ": " + account.token);
            return error(OK);
        }
        Account account = mAccounts.get(number);
        if (account == null) {
            return error(EACCES);
        }
        if ("number/authenticate".equals(api)) {
            String token = form.get("token");
            String password = form.get("password");
            boolean tokenOk = token != null && token.equals(account.token);
            if (!tokenOk && (password == null || !password.equals(account.password))) {
                return error(EACCES);
            }
            if (tokenOk) {
                account.token = null;
            }
            account.key = newSecret();
            return "{\"error\":0," + user(number, account) + ",\"key\":\"" + account.key + "\"}";
        }
        if (account.key == null || !account.key.equals(form.get("key"))) {
            return error(EACCES);
        }
        if ("number/query".equals(api)) {
            return "{\"error\":0," + user(number, account) + "}";
        }
        if ("number/de-authenticate".equals(api)) {
            account.key = null;
            return error(OK);
        }
        if ("number/generate-otk".equals(api)) {
            account.otk = newSecret();
            return "{\"error\":0,\"otk\":\"" + account.otk + "\"}";
        }
        if ("sms/send".equals(api)) {
            return send(number, account, form);
        }
        return error(EINVAL);
    }

    private String send(String number, Account account, Map<String, String> form) {
        String to = form.get("to");
        String text = form.get("text");
        if (to == null || !to.matches("\\+?\\d{3,15}") || text == null || text.isEmpty()) {
            return error(EINVAL);
        }
        // A message the app sends again, known by its id and date, is already on its way.
        String sent = number + "/" + form.get("messageId") + "/" + form.get("extraId");
        if (form.get("messageId") != null && mSent.contains(sent)) {
            return error(EINPROGRESS);
        }
        if (account.free > 0) {
            account.free--;
        } else if (account.billed > 0) {
            account.billed--;
        } else {
            return error(ENOSPC);
        }
        mSent.add(sent);
        return error(OK);
    }

    private static String user(String number, Account account) {
        return "\"user\":{\"number\":\"" + number + "\"},\"billing\":{"
                + "\"free\":{\"balance\":\"" + account.free + "\",\"expiry\":" + account.freeExpiry + "},"
                + "\"billed\":{\"balance\":\"" + account.billed + "\",\"expiry\":" + account.billedExpiry + "}}";
    }
}
