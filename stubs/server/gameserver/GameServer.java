// Stand-in for the game's server (center.game.example), which can't be had here: on 127.0.0.1 it answers the
// sign-in check /fiveaddseven/checkuser.php from what is posted. start() points the JVM's proxy settings at it.
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameServer {
    /** The last sign-in check's posted values. */
    public static volatile Map<String, String> posted;

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fiveaddseven/checkuser.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            posted = form;
            String reply = form.getOrDefault("token", "").isEmpty() || form.getOrDefault("uid", "").isEmpty()
                    ? "{\"code\":\"2\",\"msg\":\"token and uid are required\"}"
                    : "{\"code\":\"1\",\"msg\":" + JSONObject.quote("plat" + form.get("channelid")) + "}";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
