/*
 * Stand-in for the app's update server (UpdateConfig.serverUrl names a host that does not exist).
 * It serves on loopback and answers the POST of UpdateNotifier by its pkg_name parameter from a
 * JSON data file of packages: {"<package>": {"version_code": ..., "update_required": ...,
 * "extra_info": ...}}, with error "false" and the package's data, or error "true" for a package
 * the file does not hold.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static final String PATH = "/web_api/live_apps/getfromserver.php";

    /**
     * Starts the server on a free loopback port and returns the address to set as
     * UpdateConfig.serverUrl.
     */
    public static String start(final File dataFile) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String packageName = null;
                    for (String pair : read(exchange.getRequestBody()).split("&")) {
                        String[] parts = pair.split("=", 2);
                        if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals("pkg_name")) {
                            packageName = URLDecoder.decode(parts[1], "UTF-8");
                        }
                    }
                    JSONObject packages = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
                    JSONObject answer = new JSONObject();
                    JSONObject info = packageName == null ? null : packages.optJSONObject(packageName);
                    if (info == null) {
                        answer.put("error", "true");
                    } else {
                        info.put("pkg_name", packageName);
                        answer.put("error", "false").put("data", info);
                    }
                    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } catch (Exception e) {
                    exchange.close();
                }
            }
        });
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        return body.toString("UTF-8");
    }
}
