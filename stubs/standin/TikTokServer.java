/*
 * Stand-in for TikTok's web pages and API, which can't be reached from here. It runs in the same
 * process on a loopback port and serves, for each video it is given (id, title, file):
 *   /@user/video/<id>                 a video page: meta description "<title> has ..." and a
 *                                     script holding "itemInfos":{"id":"<id>",...
 *   /v1/aweme/detail/?aweme_id=<id>   {"aweme_detail":{"video":{"download_addr":{"url_list":[file address]}}}}
 *   /file/<id>.mp4                    the file's bytes
 * Anything else is a 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TikTokServer {

    private static final Pattern PAGE = Pattern.compile("/@[^/]+/video/(\\d+)");
    private static final Pattern FILE = Pattern.compile("/file/(\\d+)\\.mp4");
    private static final Pattern AWEME_ID = Pattern.compile("(?:^|&)aweme_id=(\\d+)");

    private final Map<String, String> titles = new ConcurrentHashMap<>();
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TikTokServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address that API paths resolve against, for RetrofitClient.baseUrl. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void addVideo(String id, String title, File file) {
        titles.put(id, title);
        files.put(id, file);
    }

    public String pageUrl(String id) {
        return baseUrl() + "@creator/video/" + id;
    }

    public String fileUrl(String id) {
        return baseUrl() + "file/" + id + ".mp4";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Matcher page = PAGE.matcher(path);
        Matcher file = FILE.matcher(path);
        Matcher aweme = AWEME_ID.matcher(uri.getRawQuery() == null ? "" : uri.getRawQuery());
        // Any name after @ is accepted, and every page claims the same 12 likes, while real TikTok
        // pages carry the video's own creator and like count.
        if (page.matches() && titles.containsKey(page.group(1))) {
            String id = page.group(1);
            send(exchange, "text/html", ("<html><head><meta name=\"description\" content=\"" + titles.get(id)
                    + " has 12 likes. Watch the video.\"></head><body><script>window.__DATA__={\"itemInfos\":{\"id\":\""
                    + id + "\",\"text\":\"" + titles.get(id) + "\"}};</script></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v1/aweme/detail/") && aweme.find() && files.containsKey(aweme.group(1))) {
            // The detail reply holds only a download address list with one entry, where the real
            // API returns many more fields about the video and its author.
            send(exchange, "application/json", ("{\"aweme_detail\":{\"video\":{\"download_addr\":{\"url_list\":[\""
                    + fileUrl(aweme.group(1)) + "\"]}}}}").getBytes(StandardCharsets.UTF_8));
        } else if (file.matches() && files.containsKey(file.group(1))) {
            send(exchange, "video/mp4", Files.readAllBytes(files.get(file.group(1)).toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
