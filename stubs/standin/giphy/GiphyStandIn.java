// Stand-in for GIPHY's random-GIF endpoint, for runs and tests; not GIPHY. A local HTTP server on
// 127.0.0.1 that answers /v1/gifs/random with a GIF object (data.url, data.username,
// data.source_tld, data.source_post_url, data.images.fixed_height.url) for one of three plain
// one-colour placeholder GIFs picked at random, and serves that image under /media/.
// Start by hand: java stubs/standin/giphy/GiphyStandIn.java [port]   (prints the endpoint URL)
package standin.giphy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class GiphyStandIn {

    public static final String RANDOM_PATH = "/v1/gifs/random";

    private final int port;
    private final Random random = new Random();
    private final Map<String, byte[]> gifs = new LinkedHashMap<>();
    private HttpServer server;

    /**
     * @param port the port to listen on, 0 for any free one
     */
    public GiphyStandIn(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        gifs.put("red", plainGif(Color.RED));
        gifs.put("green", plainGif(Color.GREEN));
        gifs.put("blue", plainGif(Color.BLUE));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(RANDOM_PATH, this::answerRandom);
        server.createContext("/media/", this::answerMedia);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The URL of the random endpoint, for the app's "giphyEndpoint" setting.
     */
    public String getEndpoint() {
        return base() + RANDOM_PATH;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Query parameters such as api_key and tag are ignored in this stub, so any call gets one of
     * three fixed placeholder GIFs, whereas GIPHY requires an api_key and uses tag to choose the
     * GIF.
     */
    private void answerRandom(HttpExchange exchange) throws IOException {
        String[] ids = gifs.keySet().toArray(new String[0]);
        String id;
        synchronized (random) {
            id = ids[random.nextInt(ids.length)];
        }

        String json = "{\"data\":{\"type\":\"gif\",\"id\":\"" + id + "\","
                + "\"url\":\"" + base() + "/gifs/" + id + "\","
                + "\"username\":\"standin\","
                + "\"source_tld\":\"127.0.0.1\","
                + "\"source_post_url\":\"" + base() + "/source/" + id + "\","
                + "\"images\":{\"fixed_height\":{\"url\":\"" + base() + "/media/" + id + ".gif\","
                + "\"width\":\"100\",\"height\":\"100\"}}},"
                + "\"meta\":{\"status\":200,\"msg\":\"OK\"}}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void answerMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        byte[] gif = name.endsWith(".gif") ? gifs.get(name.substring(0, name.length() - 4)) : null;

        if (gif == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/gif", gif);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] plainGif(Color color) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        GiphyStandIn standIn = new GiphyStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        standIn.start();
        System.out.println("GIPHY stand-in: " + standIn.getEndpoint());
    }
}
