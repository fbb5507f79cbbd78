import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game's high-score server, which can't be had here. It keeps the scores it is
 * sent, in memory, best first, and answers the two requests the game makes:
 * getScores.php?page=N (N the index of the first entry): "total~name~score~..." with up to five
 * entries; updateScore.php?name=..&score=..: the rank of the new score (1 = best).
 * The game reaches it through the JVM's proxy settings: http.proxyHost=127.0.0.1,
 * http.proxyPort=its port. Start: java -cp ... ScoreServer [port] (8080 by default).
 */
public class ScoreServer implements HttpHandler {
    private final Vector names = new Vector();
    private final Vector scores = new Vector();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/highscores/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        StringBuffer answer = new StringBuffer();
        int status = 200;
        try {
            if (path.endsWith("/getScores.php")) {
                int first = Integer.parseInt(param(query, "page"));
                answer.append(scores.size()).append('~');
                for (int i = Math.max(first, 0); i < scores.size() && i < first + 5; i++) {
                    answer.append(names.elementAt(i)).append('~').append(scores.elementAt(i)).append('~');
                }
            } else if (path.endsWith("/updateScore.php")) {
                String name = param(query, "name");
                int score = Integer.parseInt(param(query, "score"));
                int rank = 0;
                while (rank < scores.size() && ((Integer) scores.elementAt(rank)).intValue() >= score) {
                    rank++;
                }
                names.insertElementAt(name, rank);
                scores.insertElementAt(new Integer(score), rank);
                answer.append(rank + 1);
            } else {
                status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String param(String query, String key) throws IOException {
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(key + "=")) {
                return URLDecoder.decode(pairs[i].substring(key.length() + 1), "UTF-8");
            }
        }
        throw new IllegalArgumentException("no " + key);
    }
}
