// Stand-in for the ZenlaDex gateway, the web service that commands the phones; the real one is a
// server of its own that no machine here has. It answers the app's login only:
// POST /api/app/login with the form fields phone, device_token and fcm_token.
// Run: java stubs/gateway/Gateway.java PORT PHONE=DEVICE_TOKEN [PHONE=DEVICE_TOKEN ...]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Gateway {

    public static void main(String[] args) throws IOException {
        Map<String, String> phones = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] phoneAndToken = args[i].split("=", 2);
            phones.put(phoneAndToken[0], phoneAndToken[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/app/login", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] nameAndValue = field.split("=", 2);
                if (nameAndValue.length == 2) {
                    form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
                }
            }
            String phone = form.get("phone");
            String fcmToken = form.get("fcm_token");
            String answer;
            if (phone == null || !phones.containsKey(phone)) {
                answer = "{\"status\":false,\"msg\":\"Phone number is not registered\"}";
            } else if (!phones.get(phone).equals(form.get("device_token"))) {
                answer = "{\"status\":false,\"msg\":\"Wrong device token\"}";
            } else if (fcmToken == null || fcmToken.isEmpty()) {
                answer = "{\"status\":false,\"msg\":\"FCM token is missing\"}";
            } else {
                System.out.println(phone + " connected, FCM token " + fcmToken);
                answer = "{\"status\":true,\"msg\":\"Connected\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Gateway stand-in listening on http://127.0.0.1:" + args[0] + "/api/app/login");
    }
}
