// Stand-in written for this project: one HTTPS process on 127.0.0.1:443 answering, by Host header, for every
// outside server the shop app calls (Shopify Storefront, Dropbox API v2, Yotpo, the collage and preview services).
// Usage: java -cp OUTDIR/classes standin.StandIn DATA_DIR KEYSTORE.p12   (keystore password: changeit)
// Data files in DATA_DIR:
//   catalog.json - the shop (name, currency, country, card brands), images (id, name, colour, shape, alt text),
//                  products (options, variants with option values, price, image) and collections (product ids).
//   reviews.json - the shop's customer reviews served by the Yotpo stand-in (id, sku = the product id, score, title, content, date, user).
//   layouts.json - collage layouts: id, handle, title, canvas width/height (their ratio selects them) and the
//                  cells [x, y, w, h] (or a "grid": [columns, rows]) in pixels, one per photo slot.
//   dropbox.json - the Dropbox seed (the /assets option images): file path -> {color, shape}, drawn as a
//                  200x200 PNG at startup.
package standin;

import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * One HTTPS server on the loopback address answers for several outside hosts, choosing the handler
 * by the Host header: Shopify Storefront, the Dropbox hosts, Yotpo and the two image services,
 * with any other host getting 404. main builds every handler from DATA_DIR before binding port
 * 443, so a malformed catalog.json stops it before it serves anything.
 */
public final class StandIn {
    static final String SHOP = "your-shop.myshopify.com", COLLAGE = "imagepreview.printshop.example",
            PREVIEW = "imagepreview.printstudio.example";
    static final Set<String> DROPBOX = Set.of("api.dropboxapi.com", "content.dropboxapi.com", "notify.dropboxapi.com",
            "www.dropbox.com", "dl.dropboxusercontent.com");
    static final Random RND = new SecureRandom();
    static Shop shop;
    static Dropbox dropbox;
    static Services services;

    record Req(String method, String host, String path, String query, Headers headers, byte[] body) {
        String header(String n) { return headers.getFirst(n); }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        Map<String, String> form() { return parseForm(text()); }
    }

    static final class Resp {
        final int status; final String type; final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Resp with(String k, String v) { headers.put(k, v); return this; }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 2) { System.err.println("usage: standin.StandIn DATA_DIR KEYSTORE.p12"); System.exit(2); }
        Path data = Paths.get(args[0]);
        shop = new Shop(m(Json.parse(Files.readString(data.resolve("catalog.json")))));
        dropbox = new Dropbox(data);
        services = new Services(data);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64);
        } catch (BindException e) {
            System.out.println("stand-in: 127.0.0.1:443 is already taken (another stand-in is serving); exiting");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandIn::exchange);
        server.start();
        System.out.println("stand-in ready");
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            URI u = ex.getRequestURI();
            Req r = new Req(ex.getRequestMethod(), host, u.getPath(), u.getRawQuery(), ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
            Resp p = dispatch(r);
            System.out.println(r.method + " https://" + host + u + " -> " + p.status + " " + p.type + " " + p.body.length + "B");
            ex.getResponseHeaders().set("Content-Type", p.type);
            p.headers.forEach(ex.getResponseHeaders()::set);
            // An empty body is sent with length -1, which the JDK server takes to mean no response
            // body at all.
            ex.sendResponseHeaders(p.status, p.body.length == 0 ? -1 : p.body.length);
            ex.getResponseBody().write(p.body);
        } catch (Exception e) {
            System.out.println("stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    static Resp dispatch(Req r) {
        try {
            if (r.host.equals(SHOP)) return shop.handle(r);
            if (DROPBOX.contains(r.host)) return dropbox.handle(r);
            if (r.host.equals("api.yotpo.com")) return services.yotpo(r);
            if (r.host.equals(COLLAGE)) return services.collage(r);
            if (r.host.equals(PREVIEW)) return services.preview(r);
            return notFound();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // A handler exception becomes a plain-text 500 naming the exception.
            return text(500, "text/plain", "stand-in failure: " + e);
        }
    }

    /** Fetches one of this server's own URLs (e.g. a Dropbox shared link) without the network; null if unknown. */
    static byte[] fetchOwn(String url) {
        try {
            URI u = new URI(url);
            Resp p = dispatch(new Req("GET", String.valueOf(u.getHost()).toLowerCase(Locale.ROOT), u.getPath(), u.getRawQuery(), new Headers(), new byte[0]));
            return p.status == 200 ? p.body : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    // ---- responses and small helpers
    static Resp json(int status, Object o) { return text(status, "application/json; charset=utf-8", Json.write(o)); }
    static Resp text(int status, String type, String s) { return new Resp(status, type, s.getBytes(StandardCharsets.UTF_8)); }
    static Resp notFound() { return text(404, "text/plain", "Not found"); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked") static Map<String, Object> m(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    @SuppressWarnings("unchecked") static List<Object> l(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static String s(Object o) { return o == null ? null : String.valueOf(o); }
    static long num(Object o) { return o instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(o).trim()); }
    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    static String unb64(String s) { return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8); }
    static String now() { return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString(); }
    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String rnd(int n) {
        String a = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(a.charAt(RND.nextInt(a.length())));
        return b.toString();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            int k = kv.indexOf('=');
            // A pair without '=' gets an empty value, so "a&b=1" gives a="" and b="1"; a repeated
            // key keeps its last value.
            f.put(URLDecoder.decode(k < 0 ? kv : kv.substring(0, k), StandardCharsets.UTF_8),
                    k < 0 ? "" : URLDecoder.decode(kv.substring(k + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    // ---- images
    static byte[] encode(BufferedImage img, String fmt) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, fmt, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Color color(String hex) { return Color.decode(hex == null ? "#888888" : hex); }

    /** A w x h PNG: one solid shape (circle, square, triangle, diamond, hexagon, star) on white. */
    static byte[] shapePng(int w, int h, String colour, String shape) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(color(colour));
        double cx = w / 2.0, cy = h / 2.0, r = Math.min(w, h) * 0.38;
        // An unknown or missing shape fills the whole image with the colour.
        Shape sh = switch (shape == null ? "" : shape) {
            case "circle" -> new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
            case "square" -> new Rectangle2D.Double(cx - r * 0.9, cy - r * 0.9, 1.8 * r, 1.8 * r);
            case "triangle" -> poly(cx, cy, r, 3, 0);
            case "diamond" -> poly(cx, cy, r, 4, 0);
            case "hexagon" -> poly(cx, cy, r, 6, 0);
            case "star" -> poly(cx, cy, r, 5, 0.45);
            default -> new Rectangle2D.Double(0, 0, w, h);
        };
        g.fill(sh);
        g.dispose();
        return encode(img, "png");
    }

    private static Shape poly(double cx, double cy, double r, int n, double inner) {
        Path2D p = new Path2D.Double();
        int pts = inner > 0 ? 2 * n : n;
        for (int i = 0; i < pts; i++) {
            // With inner set, the 2n points alternate between r and r*inner, so the star has 10
            // points, every odd one at 0.45r; starting at -π/2 puts the first point straight up.
            double a = -Math.PI / 2 + i * 2 * Math.PI / pts, rr = inner > 0 && i % 2 == 1 ? r * inner : r;
            if (i == 0) p.moveTo(cx + rr * Math.cos(a), cy + rr * Math.sin(a)); else p.lineTo(cx + rr * Math.cos(a), cy + rr * Math.sin(a));
        }
        p.closePath();
        return p;
    }
}
