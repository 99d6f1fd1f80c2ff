/*
 * Stand-in for the app's upload server, which can't be had: on 127.0.0.1 it stores a file posted
 * as the multipart field "file" and replies {"ok":"<URL of the stored file>"}, and it serves the
 * files of its folder (stored or given) by GET, with Range support so that downloads can resume.
 * Run: java -cp target/classes server.UploadServer [port] [folder]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_PART =
            Pattern.compile("name=\"file\"(?:; filename=\"([^\"]*)\")?");

    private final HttpServer mServer;
    private final File mFolder;
    private final AtomicInteger mCount = new AtomicInteger();
    private volatile long mChunkDelayMillis;

    public UploadServer(int port, File folder) throws IOException {
        mFolder = folder;
        folder.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The URL under which a file of the folder is served. */
    public String url(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

    /** Slows downloads down: a pause after each 8 KB sent. */
    public void setChunkDelayMillis(long millis) {
        mChunkDelayMillis = millis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange);
            } else {
                download(exchange);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (boundary.find()) {
            String delimiter = "--" + boundary.group(1);
            for (String part : text.split(Pattern.quote(delimiter))) {
                int headEnd = part.indexOf("\r\n\r\n");
                Matcher file = FILE_PART.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
                if (file.find()) {
                    String content = part.substring(headEnd + 4, part.lastIndexOf("\r\n"));
                    String name = mCount.incrementAndGet() + "-"
                            + (file.group(1) == null ? "file" : new File(file.group(1)).getName());
                    Files.write(new File(mFolder, name).toPath(),
                            content.getBytes(StandardCharsets.ISO_8859_1));
                    reply(exchange, 200, "{\"ok\":\"" + url(name) + "\"}");
                    return;
                }
            }
        }
        reply(exchange, 400, "{\"error\":\"no file\"}");
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(mFolder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            reply(exchange, 404, "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = RANGE.matcher(range == null ? "" : range);
        boolean partial = matcher.matches();
        if (partial) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(partial ? 206 : 200, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, read);
                out.flush();
                left -= read;
                if (mChunkDelayMillis > 0) {
                    try {
                        Thread.sleep(mChunkDelayMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        UploadServer server = new UploadServer(port, folder);
        server.start();
        System.out.println("Upload server on " + server.url("") + " serving " + folder.getAbsolutePath());
    }
}
