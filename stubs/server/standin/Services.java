// Stand-in written for this project: the Yotpo reviews stand-in, the collage layout service (layouts by print
// ratio, drawn thumbnails) and the preview service (draws the uploaded photos into preview.jpg / composite.jpg).
package standin;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import static standin.StandIn.*;

final class Services {
    static final int[] PALETTE = {0xE57373, 0x64B5F6, 0x81C784, 0xFFD54F, 0xBA68C8, 0x4DB6AC};
    final List<Object> reviews;
    final List<Map<String, Object>> layouts = new ArrayList<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final AtomicInteger previews = new AtomicInteger();

    Services(Path data) throws IOException {
        reviews = l(m(Json.parse(Files.readString(data.resolve("reviews.json")))).get("reviews"));
        for (Object o : l(m(Json.parse(Files.readString(data.resolve("layouts.json")))).get("layouts"))) {
            Map<String, Object> lay = m(o);
            List<Object> g = l(lay.get("grid"));
            if (!g.isEmpty()) lay.put("cells", grid(num(g.get(0)) * num(g.get(1)), num(g.get(0)), num(lay.get("width")), num(lay.get("height"))));
            layouts.add(lay);
        }
    }

    /** n cells [x, y, w, h] in rows of cols over a w x h canvas. */
    static List<Object> grid(long n, long cols, long w, long h) {
        long rows = (n + cols - 1) / cols;
        List<Object> cells = new ArrayList<>();
        for (long i = 0; i < n; i++) cells.add(List.of(i % cols * w / cols, i / cols * h / rows, w / cols, h / rows));
        return cells;
    }

    /** Bottomlines for the whole site (yotpo_site_reviews) or for one product, whose reviews carry its id as sku. */
    Resp yotpo(Req r) {
        Map<String, Object> status = obj("code", 200L, "message", "OK");
        if (!r.method().equals("GET")) return notFound();
        if (r.path().matches("/products/[^/]+/[^/]+/bottomline")) {
            String product = r.path().split("/")[3];
            List<Object> of = new ArrayList<>();
            for (Object o : reviews) if (product.equals("yotpo_site_reviews") || product.equals(String.valueOf(m(o).get("sku")))) of.add(o);
            return json(200, obj("status", status, "response", obj("bottomline", bottomline(of))));
        }
        // This stub returns every review in one response, with no pagination block, and ignores
        // any page or per_page parameters, whereas Yotpo's widget reviews endpoint splits its
        // results into pages.
        if (r.path().matches("/v1/widget/[^/]+/products/yotpo_site_reviews/reviews\\.json"))
            return json(200, obj("status", status, "response", obj("bottomline", bottomline(reviews), "reviews", reviews)));
        return notFound();
    }

    static Map<String, Object> bottomline(List<Object> reviews) {
        double sum = 0;
        for (Object o : reviews) sum += ((Number) m(o).get("score")).doubleValue();
        return obj("average_score", reviews.isEmpty() ? 0.0 : Math.round(sum * 10 / reviews.size()) / 10.0, "total_reviews", (long) reviews.size());
    }

    Resp collage(Req r) {
        if (r.method().equals("POST") && r.path().equals("/API/collage.php")) {
            double want;
            try { want = Double.parseDouble(r.form().get("ratio").trim()); } catch (RuntimeException e) { return json(200, obj("error", "No ratio given")); }
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> lay : layouts) {
                if (Math.abs((double) num(lay.get("width")) / num(lay.get("height")) - want) > 0.01) continue;
                Map<String, Object> wd = new LinkedHashMap<>(), hd = new LinkedHashMap<>();
                List<Object> cells = l(lay.get("cells"));
                for (int i = 0; i < cells.size(); i++) { wd.put("" + (i + 1), l(cells.get(i)).get(2)); hd.put("" + (i + 1), l(cells.get(i)).get(3)); }
                out.add(obj("id", s(lay.get("id")), "handle", lay.get("handle"), "title", lay.get("title"),
                        "thumbnail", "https://" + COLLAGE + "/thumbs/" + lay.get("handle") + ".png", "image_count", (long) cells.size(), "width_data", wd, "height_data", hd));
            }
            return json(200, out.isEmpty() ? obj("error", "No collage layouts for this size") : obj("collages", out));
        }
        Map<String, Object> lay = r.method().equals("GET") && r.path().matches("/thumbs/[^/]+\\.png") ? layout(null, r.path().substring(8, r.path().length() - 4)) : null;
        if (lay == null) return notFound();
        return new Resp(200, "image/png", files.computeIfAbsent("thumb:" + lay.get("handle"),
                k -> encode(draw(lay, 240.0 / Math.max(num(lay.get("width")), num(lay.get("height"))), null), "png")));
    }

    Map<String, Object> layout(String id, String handle) {
        for (Map<String, Object> lay : layouts)
            if (id != null ? id.equals(s(lay.get("id"))) : handle != null && handle.equals(lay.get("handle"))) return lay;
        return null;
    }

    /** Draws a layout scaled by k: cell i gets photo i (cover-cropped), or a palette colour when there are no photos. */
    static BufferedImage draw(Map<String, Object> lay, double k, List<BufferedImage> photos) {
        int w = (int) Math.round(num(lay.get("width")) * k), h = (int) Math.round(num(lay.get("height")) * k);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        List<Object> cells = l(lay.get("cells"));
        int gap = cells.size() > 1 ? Math.max(1, Math.min(w, h) / 120) : 0;
        for (int i = 0; i < cells.size(); i++) {
            List<Object> c = l(cells.get(i));
            int x = (int) Math.round(num(c.get(0)) * k) + gap, y = (int) Math.round(num(c.get(1)) * k) + gap;
            int cw = (int) Math.round(num(c.get(2)) * k) - 2 * gap, ch = (int) Math.round(num(c.get(3)) * k) - 2 * gap;
            BufferedImage p = photos != null && i < photos.size() ? photos.get(i) : null;
            Graphics2D cg = (Graphics2D) g.create(x, y, cw, ch);
            cg.setColor(photos == null ? new Color(PALETTE[i % PALETTE.length]) : Color.LIGHT_GRAY);
            cg.fillRect(0, 0, cw, ch);
            if (p != null) {
                double sc = Math.max((double) cw / p.getWidth(), (double) ch / p.getHeight());
                int dw = (int) Math.ceil(p.getWidth() * sc), dh = (int) Math.ceil(p.getHeight() * sc);
                cg.drawImage(p, (cw - dw) / 2, (ch - dh) / 2, dw, dh, null);
            }
            cg.dispose();
        }
        g.dispose();
        return img;
    }

    Resp preview(Req r) throws IOException {
        String path = r.path();
        if (r.method().equals("GET") && files.containsKey(path) && path.startsWith("/previews/")) return new Resp(200, "image/jpeg", files.get(path));
        if (!r.method().equals("POST") || !path.equals("/API/")) return notFound();
        Map<String, String> f = r.form();
        Shop.Obj v = shop.nodes.get(Shop.gid("ProductVariant", f.getOrDefault("variant_id", "").trim()));
        if (v == null || !v.type().equals("ProductVariant")) return json(200, obj("error", "Unknown variant"));
        List<BufferedImage> photos = new ArrayList<>();
        for (String link : f.getOrDefault("images", "").split("::")) {
            if (link.isBlank()) continue;
            byte[] b = fetchOwn(link.trim());
            BufferedImage p = null;
            try { p = ImageIO.read(new ByteArrayInputStream(b)); } catch (RuntimeException | IOException ignored) { }
            if (p == null) return json(200, obj("error", "Could not fetch image"));
            photos.add(p);
        }
        if (photos.isEmpty()) {
            Shop.Obj img = (Shop.Obj) v.f().get("image");
            return json(200, img == null ? obj("error", "No image for this variant") : obj("preview_image", img.f().get("originalSrc")));
        }
        Map<String, Object> lay = layout(f.get("collage_id"), f.get("collage_name"));
        if (lay == null) { // a grid on the print's ratio (its Size option "WxH", else square)
            double ratio = 1;
            for (Object o : l(v.f().get("selectedOptions"))) {
                Map<String, Object> so = ((Shop.Obj) o).f();
                if ("Size".equals(so.get("name")) && s(so.get("value")).matches("\\d+x\\d+"))
                    ratio = Double.parseDouble(s(so.get("value")).split("x")[0]) / Double.parseDouble(s(so.get("value")).split("x")[1]);
            }
            long w = Math.round(1200 * Math.min(1, ratio)), h = Math.round(1200 / Math.max(1, ratio)), n = photos.size();
            lay = obj("width", w, "height", h, "cells", grid(n, (long) Math.ceil(Math.sqrt(n)), w, h));
        }
        BufferedImage comp = draw(lay, 1200.0 / Math.max(num(lay.get("width")), num(lay.get("height"))), photos), prev = new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB);
        double k = 520.0 / Math.max(comp.getWidth(), comp.getHeight());
        int w = (int) (comp.getWidth() * k), h = (int) (comp.getHeight() * k), x = (640 - w) / 2, y = (640 - h) / 2;
        Graphics2D g = prev.createGraphics(); // the print on a wall, with a dark edge and a shadow
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(new Color(0xECE8E1));
        g.fillRect(0, 0, 640, 640);
        g.setColor(new Color(0xB8B2A8));
        g.fillRect(x + 2, y + 2, w + 12, h + 12);
        g.setColor(new Color(0x333333));
        g.fillRect(x - 6, y - 6, w + 12, h + 12);
        g.drawImage(comp, x, y, w, h, null);
        g.dispose();
        int n = previews.incrementAndGet();
        files.put("/previews/" + n + "/composite.jpg", encode(comp, "jpg"));
        files.put("/previews/" + n + "/preview.jpg", encode(prev, "jpg"));
        return json(200, obj("preview_image", "https://" + PREVIEW + "/previews/" + n + "/preview.jpg"));
    }
}
