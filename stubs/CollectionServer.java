/*
 * Stand-in for the collection server, which this machine lacks: a small working replacement for
 * the calls the probe's NudgeConnector makes. It stores what the probe sends and serves the
 * properties file it is given. Run it with the probe jar on the class path, whose relocated lz4
 * library decompresses the payloads:
 *
 *     java -cp probe/target/probe.jar stubs/CollectionServer.java PORT DIR [PROPERTIES]
 *
 * PORT 0 takes a free port; the port is printed as "listening on PORT".
 *   PUT /collect/rawdata/{appId}                 stores the payload, decompressed when the probe sent it
 *                                                lz4-compressed, as DIR/rawdata/{appId}/rawdata-N.dat; answers
 *                                                200 with Nudge-Config-Hash, the SHA-1 of PROPERTIES
 *   GET /api/config/{appId}/properties           PROPERTIES, or 304 when If-None-Match names its hash
 *   PUT /collect/upload/{appId}/{hostKey}/{path} stores the upload as DIR/upload/{appId}/{hostKey}/{path}
 *   GET /                                        200
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.brilalio.dependency.nj.lz4.LZ4BlockInputStream;

public class CollectionServer {

    private static final String LZ4_MIME_TYPE = "application/x-lz4-compressed";

    private final File dir;
    private final File properties;
    private final AtomicInteger count = new AtomicInteger();

    CollectionServer(File dir, File properties) {
        this.dir = dir;
        this.properties = properties;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -cp probe.jar stubs/CollectionServer.java PORT DIR [PROPERTIES]");
            System.exit(1);
        }
        CollectionServer server = new CollectionServer(new File(args[1]), args.length > 2 ? new File(args[2]) : null);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, e.toString().getBytes("UTF-8"));
            }
        });
        http.start();
        System.out.println("listening on " + http.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 5);
        if ("PUT".equals(method) && path.length == 3 && "collect".equals(path[0]) && "rawdata".equals(path[1])) {
            File file = new File(dir, String.format("rawdata/%s/rawdata-%d.dat", path[2], count.incrementAndGet()));
            store(exchange, file);
            String hash = hash();
            if (null != hash) {
                exchange.getResponseHeaders().set("Nudge-Config-Hash", hash);
            }
            answer(exchange, 200, new byte[0]);
        } else if ("PUT".equals(method) && path.length == 5 && "collect".equals(path[0]) && "upload".equals(path[1])) {
            store(exchange, new File(dir, String.format("upload/%s/%s/%s", path[2], path[3], path[4])));
            answer(exchange, 200, new byte[0]);
        } else if ("GET".equals(method) && path.length == 4 && "api".equals(path[0]) && "config".equals(path[1])
                && "properties".equals(path[3])) {
            String hash = hash();
            String known = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (null == hash) {
                answer(exchange, 404, new byte[0]);
            } else if (null != known && known.replace("\"", "").equals(hash)) {
                answer(exchange, 304, null);
            } else {
                exchange.getResponseHeaders().set("ETag", "\"" + hash + "\"");
                answer(exchange, 200, Files.readAllBytes(properties.toPath()));
            }
        } else if ("GET".equals(method) && "/".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 200, "collection server stand-in\n".getBytes("UTF-8"));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    /** Writes the request body to the file, decompressed when it came lz4-compressed. */
    private static void store(HttpExchange exchange, File file) throws IOException {
        InputStream in = exchange.getRequestBody();
        if (LZ4_MIME_TYPE.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            in = new LZ4BlockInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.toByteArray());
        System.out.println("stored " + file + " (" + body.size() + " bytes)");
    }

    /** The SHA-1 of the properties file as it is now, or null without one. */
    private String hash() throws Exception {
        if (null == properties || !properties.isFile()) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(properties.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, null == body ? -1 : body.length == 0 ? -1 : body.length);
        if (null != body && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
