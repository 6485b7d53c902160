/*
 * Serves a wine catalogue read from stubs/wines.json over HTTP on the loopback address with a
 * four-thread pool, starting it in the constructor and halting it on stop(). The match handler
 * checks the Basic evaluator header, pulls the part named image out of the multipart body by plain
 * string search on the boundary, and averages the colour of the pixels whose channel spread
 * exceeds 60, or of the remaining pixels if none do. Each wine's hex label colour is scored as one
 * minus its RGB distance over 255, floored at zero, and the best k (5 when no k= query is given)
 * come back with image and page links built from base(). The image and page handlers look a wine
 * up by slug and answer 404 when none matches.
 */
package com.pelnebex.shelflens.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the recognition server and the label-photo server, which can't be had here: one
 * small HTTP server on loopback with a catalogue of its own (stubs/wines.json).
 *
 * <ul>
 * <li>{@code POST /v1/match?k=N}, multipart with the part {@code image} (a PNG crop), Basic auth
 * {@code evaluator:<password>}: every wine scored by how close the crop's label colour is to the
 * wine's label colour, best first, at most N.
 * <li>{@code GET /img/{slug}.png}: the wine's label, a plain shape in its colour.
 * <li>{@code GET /wine/{slug}}: the wine's page.
 * </ul>
 *
 * <p>Run on its own, after {@code mvn -q test-compile}: {@code mvn -q exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=com.pelnebex.shelflens.stubs.WineServer
 * -Dexec.args="PORT PASSWORD"}.
 */
public final class WineServer {

    private final HttpServer server;
    private final List<JSONObject> wines = new ArrayList<>();
    private final String auth;

    private WineServer(int port, String password) throws Exception {
        JSONArray data = new JSONArray(Files.readString(new File("stubs/wines.json").toPath()));
        for (int i = 0; i < data.length(); i++) {
            wines.add(data.getJSONObject(i));
        }
        auth = "Basic " + Base64.getEncoder().encodeToString(
                ("evaluator:" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/v1/match", this::match);
        server.createContext("/img/", this::image);
        server.createContext("/wine/", this::page);
        server.start();
    }

    /** Starts on the port (0: a free one) with the API password. */
    public static WineServer start(int port, String password) throws Exception {
        return new WineServer(port, password);
    }

    public static void main(String[] args) throws Exception {
        WineServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("serving on " + server.base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void match(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", "wrong password".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] png = part(exchange.getRequestBody().readAllBytes(),
                    type == null ? "" : type.replaceAll(".*boundary=", ""));
            BufferedImage crop = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
            if (crop == null) {
                send(exchange, 400, "text/plain", "no image part".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int[] label = label(crop);
            String query = exchange.getRequestURI().getQuery();
            int k = query != null && query.startsWith("k=") ? Integer.parseInt(query.substring(2)) : 5;
            List<JSONObject> candidates = new ArrayList<>();
            for (JSONObject wine : wines) {
                int colour = Integer.parseInt(wine.getString("label"), 16);
                double distance = Math.sqrt(square(label[0] - (colour >> 16 & 0xFF))
                        + square(label[1] - (colour >> 8 & 0xFF)) + square(label[2] - (colour & 0xFF)));
                String slug = wine.getString("slug");
                JSONObject card = new JSONObject(wine.toString());
                card.remove("slug");
                card.remove("label");
                card.put("image_url", base() + "/img/" + slug + ".png")
                        .put("page_url", base() + "/wine/" + slug);
                candidates.add(new JSONObject().put("slug", slug)
                        .put("score", Math.max(0, 1 - distance / 255)).put("wine", card));
            }
            candidates.sort(Comparator.comparingDouble((JSONObject c) -> -c.optDouble("score")));
            JSONArray answer = new JSONArray(candidates.subList(0, Math.min(k, candidates.size())));
            send(exchange, 200, "application/json",
                    new JSONObject().put("candidates", answer).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        try (exchange) {
            JSONObject wine = wine(exchange.getRequestURI().getPath().replaceAll("^/img/|\\.png$", ""));
            if (wine == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            // A label-coloured rectangle on a transparent ground.
            BufferedImage label = new BufferedImage(120, 160, BufferedImage.TYPE_INT_ARGB);
            int colour = 0xFF000000 | Integer.parseInt(wine.optString("label"), 16);
            for (int y = 10; y < 150; y++) {
                for (int x = 10; x < 110; x++) {
                    label.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(label, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        try (exchange) {
            JSONObject wine = wine(exchange.getRequestURI().getPath().substring("/wine/".length()));
            if (wine == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String html = "<html><meta charset=\"utf-8\"><h1>" + wine.optString("name") + "</h1><p>"
                    + wine.optString("producer") + ", " + wine.optString("region") + "</p></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject wine(String slug) {
        return wines.stream().filter(w -> w.optString("slug").equals(slug)).findFirst().orElse(null);
    }

    /** The body of the multipart part named image. */
    private static byte[] part(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"image\"");
        int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + boundary, start + 4);
        return end < 0 ? null : text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The mean colour of the crop's saturated pixels (the label), or else of the others. */
    private static int[] label(BufferedImage crop) {
        long[] sum = new long[4], all = new long[4];
        for (int y = 0; y < crop.getHeight(); y++) {
            for (int x = 0; x < crop.getWidth(); x++) {
                int rgb = crop.getRGB(x, y);
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                long[] into = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60 ? sum : all;
                into[0] += r;
                into[1] += g;
                into[2] += b;
                into[3]++;
            }
        }
        long[] use = sum[3] > 0 ? sum : all;
        return new int[]{(int) (use[0] / use[3]), (int) (use[1] / use[3]), (int) (use[2] / use[3])};
    }

    private static double square(double value) {
        return value * value;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
