/*
 * Registers one handler for every path: paths under "/gifs/" map to files in the folder and return
 * a 404 when absent, and any other path becomes a listing page. listing reads "page" (default 1)
 * and "q" (default empty, which matches every title). It sorts the folder's names so pages stay
 * stable, keeps .gif files, and takes the titles from (page-1)*PAGE_SIZE. send sets the type,
 * writes the whole body and closes the stream.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the GIF web sites, which can't be reached here: serves a folder of GIF files as such
 * a site. "/?page=N&q=query" lists PAGE_SIZE GIFs a page, those whose title holds the query when
 * one is given, each as <img src="gifs/name.gif" alt="title">, the title being the file name less
 * ".gif", HTML-escaped; "/gifs/name.gif" is the file itself.
 * Run: java stubs/host/standin/GifSiteServer.java PORT FOLDER
 */
public class GifSiteServer {
    public static final int PAGE_SIZE = 3;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " at http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/gifs/")) {
                    File file = new File(folder, path.substring("/gifs/".length()));
                    if (!file.isFile()) {
                        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
                    }
                } else {
                    send(exchange, 200, "text/html; charset=utf-8",
                            listing(folder, exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        return server;
    }

    private static String listing(File folder, String rawQuery) {
        int page = 1;
        String query = "";
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            if (parts[0].equals("page")) {
                page = Integer.parseInt(value);
            } else if (parts[0].equals("q")) {
                query = value.toLowerCase();
            }
        }
        String[] names = folder.list();
        Arrays.sort(names);
        List<String> titles = new ArrayList<String>();
        for (String name : names) {
            String title = name.substring(0, Math.max(name.length() - 4, 0));
            if (name.endsWith(".gif") && title.toLowerCase().contains(query)) {
                titles.add(title);
            }
        }
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, titles.size()); i++) {
            String title = titles.get(i);
            html.append("<img src=\"gifs/").append(title.replace(" ", "%20").replace("&", "%26")).append(".gif\" alt=\"")
                    .append(title.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append("\">\n");
        }
        return html.append("</body></html>\n").toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
