/*
 * STAND-IN server for the app's two hosts, which are not to be had here: the audio host (GET
 * /audio/<name>.wav serves the files of stubs/audio) and the order backend (POST /order/create
 * answers a new order number with the launch fields of the payment type chosen at start).
 * It takes no money and checks no user. Run from the project root:
 *   java stubs/server/StubServer.java [port, default 8765] [launch type, default alipay_sdk]
 * Launch types: wx_app_pay, wx_miniprogram, alipay_sdk, alipay_scheme, wx_openlink.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String type = args.length > 1 ? args[1] : "alipay_sdk";
        start(port, type, Paths.get("stubs/audio"));
        System.out.println("stub server on http://localhost:" + port + "/ launching " + type);
    }

    public static HttpServer start(int port, String launchType, Path audio) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AtomicInteger orders = new AtomicInteger();
        server.createContext("/audio/", exchange -> {
            Path file = audio.resolve(exchange.getRequestURI().getPath().substring("/audio/".length())).normalize();
            boolean found = file.startsWith(audio) && Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
        });
        server.createContext("/order/create", exchange -> {
            String orderNo = "ASMR" + System.currentTimeMillis() + orders.incrementAndGet();
            StringBuilder json = new StringBuilder("{\"order_no\":\"" + orderNo + "\",\"params\":{");
            params(launchType, orderNo).forEach((k, v) -> json.append('"').append(k).append("\":\"").append(v).append("\","));
            json.setCharAt(json.length() - 1, '}');
            send(exchange, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static Map<String, String> params(String type, String orderNo) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("launch_type", type);
        switch (type) {
            case "wx_app_pay":
                p.put("appid", "wx_asmr_app");
                p.put("partnerid", "1900000109");
                p.put("prepayid", "wx" + orderNo);
                p.put("package", "Sign=WXPay");
                p.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                // The sign is an uppercase MD5 of the values put so far, launch_type included,
                // joined by '&'. It uses no keys, no sorting and no merchant key, unlike WeChat
                // Pay's MD5 sign over sorted key=value pairs plus the API key, so it would not
                // pass a real check.
                p.put("sign", md5(String.join("&", p.values())));
                break;
            case "wx_miniprogram":
                p.put("mini_program_id", "gh_asmr_pay");
                p.put("mini_program_path", "pages/pay/index?order_no=" + orderNo);
                break;
            case "alipay_sdk":
                p.put("order_string", "out_trade_no=" + orderNo + "&subject=" + enc("会员") + "&total_amount=18.00");
                break;
            case "alipay_scheme":
                String h5 = "https://openapi.alipay.com/gateway.do?out_trade_no=" + orderNo;
                p.put("alipay_h5_url", h5);
                p.put("alipay_scheme", "alipays://platformapi/startapp?appId=20000067&url=" + enc(h5));
                break;
            case "wx_openlink":
                p.put("open_link", "weixin://dl/business/?t=" + orderNo);
                break;
        }
        return p;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String md5(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
