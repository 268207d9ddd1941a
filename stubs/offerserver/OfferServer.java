/*
 * Reads the offers file once and starts listening at once on a loopback port the system picks, so
 * baseUrl is only known after construction. Each list request copies every offer before rewriting
 * creative_url, which keeps the loaded array unchanged across calls. Creative images are drawn
 * anew for every request.
 */
package offerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Stand-in for the house-offer server, an ad service that can't be reached here. It listens on
 * 127.0.0.1 and answers LIST_PATH?size=WxH with {"data":{"list":[…]}}: the offers of the JSON
 * array file it is given whose "size" matches, each "creative_url" path made absolute on this
 * server. It serves /creative/WxH/… as a plain solid PNG of W x H. Started by the example and
 * the tests, never by the library.
 */
public class OfferServer {
    public static final String LIST_PATH = "/offer/get_online_offer_list";
    private final JSONArray mOffers;
    private final HttpServer mServer;

    public OfferServer(String offersFile) throws Exception {
        mOffers = new JSONArray(new String(Files.readAllBytes(Paths.get(offersFile)), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(LIST_PATH, this::list);
        mServer.createContext("/creative/", this::creative);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * The address for the SUPERLINK_API meta-data.
     */
    public String listApi() {
        return baseUrl() + LIST_PATH + "?platform=android";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void list(HttpExchange exchange) throws IOException {
        String size = "";
        for (String param : exchange.getRequestURI().getQuery().split("&")) {
            if (param.startsWith("size=")) {
                size = param.substring(5);
            }
        }
        try {
            JSONArray list = new JSONArray();
            for (int i = 0; i < mOffers.length(); i++) {
                JSONObject offer = new JSONObject(mOffers.getJSONObject(i).toString());
                if (size.equals(offer.optString("size"))) {
                    list.put(offer.put("creative_url", baseUrl() + offer.optString("creative_url")));
                }
            }
            String body = new JSONObject().put("data", new JSONObject().put("list", list)).toString();
            send(exchange, body.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void creative(HttpExchange exchange) throws IOException {
        String[] size = exchange.getRequestURI().getPath().split("/")[2].split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, png.toByteArray());
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
