// Stand-in for the update server behind https://poker-updates.example, which can't be had here.
// It publishes a folder that holds a web bundle: the manifest is computed from its files,
// {"schema":1,"native":N,"version":<SHA-256 of the file list>,"files":[{"path","size","sha256"}…]},
// then it serves GET /updates/manifest.json and /updates/files/<sha256> (each file read when asked)
// and 404 for anything else, over HTTPS on 127.0.0.1:443 with the JVM's default key store.
// By itself: java -Djavax.net.ssl.keyStore=target/den.p12 -Djavax.net.ssl.keyStorePassword=changeit \
//   stubs/update-server/UpdateServer.java <bundleDir> [native, 54 by default]
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public class UpdateServer {
    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private volatile byte[] manifest;
    private volatile Map<String, Path> files;

    public UpdateServer(Path bundle, int nativeVersion) throws Exception {
        publish(bundle, nativeVersion);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            Path file = path.startsWith("/updates/files/") ? files.get(path.substring(15)) : null;
            byte[] body = path.equals("/updates/manifest.json") ? manifest : file != null ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
    }

    /** Computes the manifest of the bundle in this folder and serves it from now on. */
    public void publish(Path bundle, int nativeVersion) throws Exception {
        Map<String, Path> byHash = new HashMap<>();
        StringBuilder list = new StringBuilder();
        try (Stream<Path> walk = Files.walk(bundle)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String name = bundle.relativize(file).toString().replace(File.separatorChar, '/').replace("\\", "\\\\").replace("\"", "\\\"");
                byte[] data = Files.readAllBytes(file);
                String hash = sha256(data);
                byHash.put(hash, file);
                list.append(list.length() == 0 ? "" : ",").append("{\"path\":\"").append(name).append("\",\"size\":").append(data.length).append(",\"sha256\":\"").append(hash).append("\"}");
            }
        }
        String version = sha256(list.toString().getBytes(StandardCharsets.UTF_8));
        manifest = ("{\"schema\":1,\"native\":" + nativeVersion + ",\"version\":\"" + version + "\",\"files\":[" + list + "]}").getBytes(StandardCharsets.UTF_8);
        files = byHash;
    }

    public void stop() { server.stop(0); }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 54);
        System.out.println("Serving " + args[0] + " as https://poker-updates.example/updates/manifest.json");
    }
}
