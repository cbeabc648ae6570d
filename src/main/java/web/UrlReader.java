/*
 * Fetches a URL with an HTTP GET and returns the whole response body as UTF-8 text. A non-200
 * status or any exception gives null instead of a body. The connection is disconnected on every
 * path out.
 */
package web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a whole document over HTTP.
 */
public final class UrlReader {

    /**
     * GETs the URL and returns the body as text, or null when the request fails or the server does
     * not answer 200.
     */
    public static String read(String pUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(pUrl).openConnection();
            // Connecting may take up to 10 s and each read may wait up to 15 s; a timeout throws
            // and so becomes null below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Any status but 200 counts as a failure, redirects and 206 partial answers included,
            // and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the body in 4096-byte chunks until read returns -1 at end of stream, so the
            // body may be of any length.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // Timeouts, a malformed URL and I/O errors all come back as null, so callers cannot
            // tell one failure from another.
            return null;
        } finally {
            // Runs after the early null return as well, so the connection is released on every
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
