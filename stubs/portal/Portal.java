// Stand-in for the organisation's web portal, which can't be had here: a small working portal on
// 127.0.0.1 with one account, its login page, signed bearer tokens, the pages behind the login and
// the push sign-up. Run: java stubs/portal/Portal.java PORT EMAIL PASSWORD
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Portal {
    private static final long LIFETIME_SECONDS = 8 * 3600;
    // The form fields of each sign-up received, for a caller in the same JVM
    public final BlockingQueue<Map<String, String>> subscriptions = new LinkedBlockingQueue<>();
    public final String base;
    private final String email;
    private final String password;
    private final SecretKeySpec key;
    private final HttpServer server;

    public Portal(int port, String email, String password) throws IOException {
        this.email = email;
        this.password = password;
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        this.key = new SecretKeySpec(secret, "HmacSHA256");
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static void main(String[] args) throws IOException {
        Portal portal = new Portal(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Portal stand-in at " + portal.base);
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = verify(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/login.aspx")) {
            if (post && !(this.email.equals(form.get("email")) && this.password.equals(form.get("password")))) {
                send(exchange, 200, loginForm("Wrong email or password"));
            } else if (post || user != null) {
                String home = this.base + "home.aspx";
                send(exchange, 200, "<html><body><p>Signed in as " + this.email + "</p>"
                        + "<input type=\"hidden\" id=\"hdn_token\" value=\"" + token(this.email) + "\">"
                        + "<input type=\"hidden\" id=\"hdn_ret_url\" value=\"" + home + "\">"
                        + "<a href=\"" + home + "\">Home</a></body></html>");
            } else {
                send(exchange, 200, loginForm(""));
            }
        } else if (user == null) {
            send(exchange, 401, "<html><body>Unauthorized</body></html>");
        } else if (path.equals("/subscribe.ashx") && post) {
            System.out.println("Sign-up of " + user + ": " + form);
            this.subscriptions.add(form);
            send(exchange, 200, "OK");
        } else if (path.equals("/home.aspx")) {
            send(exchange, 200, "<html><body><h1>Home of " + user + "</h1><a href=\"qr.aspx\">Scan a QR code</a> "
                    + "<a href=\"login.aspx\">Log out</a></body></html>");
        } else if (path.equals("/qr.aspx")) {
            send(exchange, 200, "<html><body>Scan a QR code of this portal</body></html>");
        } else {
            send(exchange, 404, "<html><body>Not found</body></html>");
        }
    }

    private String loginForm(String message) {
        return "<html><body><p>" + message + "</p><form method=\"post\" action=\"login.aspx?mode=mobile\">"
                + "<input name=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Log in</button></form></body></html>";
    }

    // base64url(claims) "." base64url(HMAC-SHA256 of that part)
    private String token(String user) {
        long exp = System.currentTimeMillis() / 1000 + LIFETIME_SECONDS;
        String claims = "{\"email\":\"" + user + "\",\"exp\":" + exp + ",\"aud\":\"" + this.base + "\"}";
        String part = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        return part + "." + sign(part);
    }

    // The token's email when the header holds a bearer token that this portal signed and that has not expired
    private String verify(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ") || !authorization.contains(".")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length());
        String part = token.substring(0, token.indexOf('.'));
        byte[] signature = sign(part).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(signature, token.substring(part.length() + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        String claims = new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
        Matcher exp = Pattern.compile("\"exp\":(\\d+)").matcher(claims);
        Matcher user = Pattern.compile("\"email\":\"([^\"]*)\"").matcher(claims);
        if (!exp.find() || !user.find() || Long.parseLong(exp.group(1)) * 1000 < System.currentTimeMillis()) {
            return null;
        }
        return user.group(1);
    }

    private String sign(String part) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(this.key);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(part.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
