/*
 * Stand-in for the site that the app reads, a server that can't be had here: it serves lists of
 * top queries and watch pages on 127.0.0.1, at a free port, in the markup that the app parses.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Site {

    private final List<String> local, world;
    private final String cookie;
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Serves the given lists; with a cookie, a request that does not carry it is refused, as the
     * real site refuses one without its clearance.
     */
    public Site(List<String> local, List<String> world, String cookie) throws IOException {
        this.local = local;
        this.world = world;
        this.cookie = cookie;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address to put in CommonConfig.url_base. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a watch page under path whose entry links to link. */
    public void page(String path, String link) {
        pages.put(path, "<div class=\"list-group\"><a class=\"list-group-item big\" href=\"" + link + "\">Watch</a></div>");
    }

    public void stop() {
        server.stop(0);
    }

    /** A watch page by its path, else the list page that lc and si ask for, else 404. */
    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String page = pages.get(exchange.getRequestURI().getPath());
        int code = 200;
        if (cookie != null && !cookie.equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
            code = 403;
            page = "";
        } else if (page == null && query != null && query.contains("lc=") && query.contains("si=")) {
            List<String> list = parameter(query, "lc").equals("1") ? local : world;
            StringBuilder rows = new StringBuilder();
            int si = Integer.parseInt(parameter(query, "si"));
            for (int i = si; i < Math.min(list.size(), si + 10); i++) {
                rows.append("<div class=\"col-xs-12\"><a href=\"#\" tabindex=\"0\">").append(escape(list.get(i))).append("</a></div>\n");
            }
            page = rows.toString();
        } else if (page == null) {
            code = 404;
            page = "";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
