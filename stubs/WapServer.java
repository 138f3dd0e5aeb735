/*
 * Stand-in for the app's server (hostUrl + "/wap/"), which can't be had here. Users live in memory;
 * text messages are printed. Run: java stubs/WapServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WapServer {

    private static final Map<String, String> codes = new HashMap<>();
    // username -> {user_id, password}
    private static final Map<String, String[]> users = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/wap/", WapServer::handle);
        server.start();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/wap/sendcode":
                codes.put(form.get("mobile"), form.get("code"));
                System.out.println("SMS to " + form.get("mobile") + ": 您的验证码是 " + form.get("code"));
                reply = reply("success", "", "");
                break;
            case "/wap/register":
                String code = form.get("code");
                if (code == null || !code.equals(codes.get(form.get("mobile")))) {
                    reply = reply("error", "验证码错误", "");
                } else if (users.containsKey(form.get("username"))) {
                    reply = reply("error", "用户名已存在", "");
                } else {
                    String userId = String.valueOf(users.size() + 1);
                    users.put(form.get("username"), new String[]{userId, form.get("password")});
                    reply = reply("success", "注册成功", userId);
                }
                break;
            case "/wap/login":
                String[] user = users.get(form.get("username"));
                if (user != null && user[1].equals(form.get("password"))) {
                    reply = reply("success", "登录成功", user[0]);
                } else {
                    reply = reply("error", "用户名或密码错误", "");
                }
                break;
            default:
                reply = reply("error", "no such page", "");
        }
        byte[] out = reply.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static String reply(String error, String msg, String userId) {
        return "{\"error\":\"" + error + "\",\"msg\":\"" + msg + "\",\"user_id\":\"" + userId + "\"}";
    }
}
