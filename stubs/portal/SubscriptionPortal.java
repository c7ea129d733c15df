package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the subscription portal, a billing service that is not rebuilt here. It serves the
 * two cancellation forms that the screens post. A valid number gets a PIN by "SMS": the text is
 * printed and kept in {@link #sms}; posting that PIN for the number cancels. Started with
 * --cancel-now, it cancels a valid number at once with no PIN.
 *
 * Run: java stubs/portal/SubscriptionPortal.java PORT [--cancel-now]
 */
public class SubscriptionPortal {
    private static final String PATH = "/subscriptionrequests/cancellation/";

    /** The last SMS text sent to each number. */
    public final Map<String, String> sms = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final boolean cancelNow;
    private final HttpServer server;

    public SubscriptionPortal(int port, boolean cancelNow) throws IOException {
        this.cancelNow = cancelNow;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH + "cancelphonerequest.php", exchange -> reply(exchange, phoneRequest(form(exchange))));
        server.createContext(PATH + "cancelpinrequest.php", exchange -> reply(exchange, pinRequest(form(exchange))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String phoneRequest(Map<String, String> form) {
        String phone = form.getOrDefault("phonen", "");
        if (!phone.matches("\\+[0-9]{8,15}")) {
            return answer(0, "invalid phone number");
        }
        if (cancelNow) {
            return answer(1, "success");
        }
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(phone, pin);
        String text = "ar".equals(form.get("lang"))
                ? "رمز إلغاء الاشتراك: " + pin
                : "Your cancellation PIN: " + pin;
        sms.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
        return answer(2, "success");
    }

    private String pinRequest(Map<String, String> form) {
        String phone = form.getOrDefault("phonen", "");
        String pin = pins.get(phone);
        if (pin == null || !pin.equals(form.get("pinc"))) {
            return answer(0, "wrong pin");
        }
        pins.remove(phone);
        return answer(1, "success");
    }

    private static String answer(int success, String message) {
        return "{\"success\":" + success + ",\"message\":\"" + message + "\"}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        boolean cancelNow = args.length > 1 && args[1].equals("--cancel-now");
        SubscriptionPortal portal = new SubscriptionPortal(port, cancelNow);
        System.out.println("Subscription portal stand-in at " + portal.url());
    }
}
