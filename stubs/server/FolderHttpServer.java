package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers that can't be had here: the audio hosts (primary and secondary) and the
 * remote-config server. An HTTP server on 127.0.0.1 that serves the files of one folder by path,
 * repeated slashes counting as one: 200 with the whole file, 206 with the rest of the file for a
 * "Range: bytes=N-" request, 404 for a missing file. The remote config is the file that the folder
 * holds at its path (remoteconfig/androidOthers).
 */
public final class FolderHttpServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private final File folder;
    private final HttpServer server;

    public FolderHttpServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The server's root, such as "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().replaceAll("/+", "/"));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long from = 0;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = RANGE.matcher(range == null ? "" : range);
        if (matcher.matches()) {
            from = Math.min(Long.parseLong(matcher.group(1)), length);
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(code, length == from ? -1 : length - from);
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        } catch (IOException e) {
            // the client may hang up before the end, as a server probe does
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
