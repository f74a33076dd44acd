/*
 * Stand-in for a GitLab task tracker (settings app.tracker.*, type GITLAB). The real tracker is not
 * available here; this program answers the one call that service/tracker/TrackerIntegrationService
 * makes, from its own data file, JDK only:
 *
 *   GET /api/v4/projects/{project}/issues/{iid}   the issue as JSON: iid, title, state,
 *                                                 assignee {id, username} or null, web_url
 *
 * {project} is the URL-encoded project path (e.g. docs%2Fportal). Unknown issues answer 404.
 * Data file: one issue a line, tab-separated: project, iid, state, assignee id, assignee username,
 * title ("-" for no assignee); lines starting with # are skipped. It is read on every request.
 *
 * Start: java stubs/TrackerStub.java [port] [dataFile]   (defaults: 8082, stubs/tracker-data/issues.tsv)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerStub {

    private static final Pattern ISSUE = Pattern.compile("^/api/v4/projects/([^/]+)/issues/([^/]+)$");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/tracker-data/issues.tsv");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, data);
            }
        });
        server.start();
        System.out.println("TrackerStub on port " + port + ", issues from " + data.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange, Path data) throws IOException {
        Matcher m = ISSUE.matcher(exchange.getRequestURI().getRawPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
            send(exchange, 404, "{\"message\":\"404 Not Found\"}");
            return;
        }
        String project = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        String iid = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", 6);
            if (line.startsWith("#") || f.length < 6 || !f[0].equals(project) || !f[1].equals(iid)) {
                continue;
            }
            String assignee = "-".equals(f[3]) ? "null"
                    : "{\"id\":" + f[3] + ",\"username\":" + json(f[4]) + "}";
            String webUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + project + "/-/issues/" + iid;
            send(exchange, 200, "{\"iid\":" + (iid.matches("\\d+") ? iid : json(iid)) + ",\"title\":" + json(f[5]) + ",\"state\":" + json(f[2])
                    + ",\"assignee\":" + assignee + ",\"web_url\":" + json(webUrl) + "}");
            return;
        }
        send(exchange, 404, "{\"message\":\"404 Issue Not Found\"}");
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
