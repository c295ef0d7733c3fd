// Stand-in written for this project: the Shopify Storefront API stand-in. Parses the GraphQL text the client
// sends and answers it over the catalog (shop, collections, products, variants, images, node lookups,
// checkoutCreate); serves the catalog images and the checkout / thank-you web pages; the checkout takes no payment.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import static standin.StandIn.*;

/**
 * Answers Storefront GraphQL requests from an in-memory catalog built once in the constructor:
 * execute parses the text with Parser, checks the root fields, and sel and out walk the selection
 * over each Obj's field map, calling Fn values with the field's arguments. handle sends POSTs to
 * execute and GETs to the drawn PNGs and the checkout pages, and checkoutCreate adds to the shared
 * nodes and checkouts maps. Unlike the real Storefront API, it accepts any non-blank token,
 * rejects variables and named fragments, and never takes payment.
 */
final class Shop {
    record Obj(String type, Map<String, Object> f) {}
    interface Fn { Object get(Map<String, Object> args); }
    static final class Field { String alias, name, on; Map<String, Object> args = new LinkedHashMap<>(); List<Field> sel; }
    static final class GqlError extends RuntimeException { GqlError(String m) { super(m); } }

    final Map<String, Obj> nodes = new ConcurrentHashMap<>();
    final Map<String, Obj> checkouts = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> art = new HashMap<>();
    final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
    final String currency;
    final Obj query, mutation;

    static String gid(String type, Object n) { return b64("gid://shopify/" + type + "/" + n); }
    static String money(Object v) { return new BigDecimal(String.valueOf(v)).setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    Shop(Map<String, Object> cat) {
        Map<String, Object> sh = m(cat.get("shop"));
        currency = s(sh.get("currencyCode"));
        Obj shopObj = new Obj("Shop", obj("name", sh.get("name"), "description", sh.get("description"), "moneyFormat", sh.get("moneyFormat"),
                "paymentSettings", new Obj("PaymentSettings", obj("currencyCode", currency, "countryCode", sh.get("countryCode"), "acceptedCardBrands", sh.get("acceptedCardBrands")))));
        Map<Object, Obj> imgs = new HashMap<>(), prods = new HashMap<>();
        for (Object o : l(cat.get("images"))) {
            Map<String, Object> im = m(o);
            String url = "https://" + SHOP + "/images/" + im.get("name") + ".png";
            art.put(s(im.get("name")), im);
            // Every image reports 200 by 200, and transformedSrc is the plain URL, so transform
            // arguments that the real API applies are ignored here.
            imgs.put(im.get("id"), new Obj("Image", obj("id", gid("ProductImage", im.get("id")), "altText", im.get("alt"), "originalSrc", url,
                    "transformedSrc", url, "src", url, "width", 200L, "height", 200L)));
        }
        List<Obj> products = new ArrayList<>(), collections = new ArrayList<>();
        for (Object o : l(cat.get("products"))) {
            Map<String, Object> p = m(o);
            String html = s(p.get("descriptionHtml")), handle = s(p.get("handle")), created = s(p.get("createdAt"));
            List<Object> optNames = l(p.get("options"));
            Obj prod = new Obj("Product", obj("id", gid("Product", p.get("id")), "title", p.get("title"), "productType", p.get("productType"),
                    "description", html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(), "descriptionHtml", html,
                    "createdAt", created, "handle", handle, "onlineStoreUrl", "https://" + SHOP + "/products/" + handle, "vendor", p.get("vendor")));
            List<Obj> pim = new ArrayList<>(), vars = new ArrayList<>();
            for (Object id : l(p.get("images"))) pim.add(imgs.get(id));
            for (Object vo : l(p.get("variants"))) {
                Map<String, Object> v = m(vo);
                List<Object> vals = l(v.get("options"));
                List<Obj> sel = new ArrayList<>();
                for (int i = 0; i < vals.size(); i++) sel.add(new Obj("SelectedOption", obj("name", optNames.get(i), "value", vals.get(i))));
                Obj var = new Obj("ProductVariant", obj("id", gid("ProductVariant", v.get("id")), "title", String.join(" / ", vals.stream().map(String::valueOf).toList()),
                        "price", money(v.get("price")), "compareAtPrice", v.get("compareAtPrice") == null ? null : money(v.get("compareAtPrice")),
                        "availableForSale", v.getOrDefault("availableForSale", true), "image", imgs.get(v.get("image")), "selectedOptions", sel,
                        "product", prod));
                vars.add(var);
                nodes.put(s(var.f.get("id")), var);
            }
            prod.f.putAll(obj("images", conn(pim), "variants", conn(vars)));
            products.add(prod);
            prods.put(p.get("id"), prod);
            nodes.put(s(prod.f.get("id")), prod);
        }
        for (Object o : l(cat.get("collections"))) {
            Map<String, Object> c = m(o);
            List<Obj> ps = new ArrayList<>();
            for (Object id : l(c.get("products"))) ps.add(prods.get(id));
            Obj col = new Obj("Collection", obj("id", gid("Collection", c.get("id")), "title", c.get("title"), "description", c.get("description"),
                    "handle", c.get("handle"), "image", imgs.get(c.get("image")), "products", conn(ps)));
            collections.add(col);
            nodes.put(s(col.f.get("id")), col);
        }
        query = new Obj("QueryRoot", obj("shop", shopObj, "collections", conn(collections), "products", conn(products),
                "node", (Fn) a -> node(a.get("id"))));
        mutation = new Obj("Mutation", obj("checkoutCreate", (Fn) a -> checkoutCreate(m(a.get("input")))));
    }

    static boolean gid(String id) {
        try { return unb64(id).startsWith("gid://"); } catch (IllegalArgumentException e) { return false; }
    }

    Obj node(Object id) {
        String k = s(id);
        Obj o = k == null ? null : nodes.get(k.startsWith("gid://") ? b64(k) : k);
        if (o == null) throw new GqlError("Invalid global id '" + k + "'");
        return o;
    }

    /** A Relay connection over items: sortKey TITLE, reverse, first, after; cursors are base64("cursor" + index). */
    static Fn conn(List<Obj> items) {
        return a -> {
            List<Obj> list = new ArrayList<>(items);
            // Only the TITLE sort key is honoured; any other sortKey the real API knows, such as
            // PRICE, leaves catalog order.
            if ("TITLE".equals(a.get("sortKey"))) list.sort(Comparator.comparing(o -> String.valueOf(o.f.get("title")).toLowerCase(Locale.ROOT)));
            if (Boolean.TRUE.equals(a.get("reverse"))) Collections.reverse(list);
            // The last, before and query arguments of the real API are ignored, so a request
            // giving last without first fails here.
            if (a.get("first") == null) throw new GqlError("Argument 'first' is required on connections");
            int from = Math.min(list.size(), a.get("after") == null ? 0 : cursor(a.get("after")) + 1);
            int to = (int) Math.min(list.size(), from + Math.max(0, num(a.get("first"))));
            List<Obj> edges = new ArrayList<>();
            for (int i = from; i < to; i++) edges.add(new Obj("Edge", obj("cursor", b64("cursor" + i), "node", list.get(i))));
            String t = items.isEmpty() ? "" : items.get(0).type;
            return new Obj(t + "Connection", obj("edges", edges, "pageInfo", new Obj("PageInfo", obj("hasNextPage", to < list.size(), "hasPreviousPage", from > 0))));
        };
    }

    static int cursor(Object c) {
        try { return Integer.parseInt(unb64(s(c)).replaceFirst("^cursor", "")); } catch (RuntimeException e) { throw new GqlError("Invalid cursor '" + c + "'"); }
    }

    Obj checkoutCreate(Map<String, Object> in) {
        String token = rnd(32);
        List<Obj> errs = new ArrayList<>(), items = new ArrayList<>();
        BigDecimal sub = BigDecimal.ZERO;
        List<Object> lines = l(in.get("lineItems"));
        for (int i = 0; i < lines.size(); i++) {
            Map<String, Object> li = m(lines.get(i));
            String id = s(li.get("variantId"));
            if (id != null && !gid(id)) throw new GqlError("Invalid global id '" + id + "'");
            Obj v = id == null ? null : nodes.get(id);
            long q = li.get("quantity") == null ? 0 : num(li.get("quantity"));
            if (v == null || !v.type.equals("ProductVariant"))
                errs.add(new Obj("CheckoutUserError", obj("field", List.of("input", "lineItems", "" + i, "variantId"), "message", "Variant is invalid", "code", "INVALID")));
            else if (q < 1)
                errs.add(new Obj("CheckoutUserError", obj("field", List.of("input", "lineItems", "" + i, "quantity"), "message", "Quantity must be at least 1", "code", "INVALID")));
            else {
                BigDecimal line = new BigDecimal(s(v.f.get("price"))).multiply(BigDecimal.valueOf(q));
                sub = sub.add(line);
                List<Obj> attrs = new ArrayList<>();
                for (Object a : l(li.get("customAttributes"))) attrs.add(new Obj("Attribute", obj("key", m(a).get("key"), "value", m(a).get("value"))));
                String vnum = unb64(s(v.f.get("id"))).replaceAll(".*/", ""), title = s(((Obj) v.f.get("product")).f.get("title"));
                items.add(new Obj("CheckoutLineItem", obj("id", gid("CheckoutLineItem", vnum + "?checkout=" + token), "title", title, "quantity", q,
                        "variant", v, "customAttributes", attrs, " row", "<tr><td>" + html(title) + "</td><td>" + html(s(v.f.get("title"))) + "</td><td>" + q + "</td><td>" + money(line) + "</td></tr>\n")));
            }
        }
        if (!errs.isEmpty()) return new Obj("CheckoutCreatePayload", obj("checkout", null, "checkoutUserErrors", errs));
        String total = money(sub);
        // ready and requiresShipping are always true and totalTax always 0.00, whereas the real
        // API works these out from the items and the shop's settings.
        Obj c = new Obj("Checkout", obj("id", gid("Checkout", token), "ready", true, "requiresShipping", true, "taxesIncluded", true,
                "webUrl", "https://" + SHOP + "/checkouts/" + token, "currencyCode", currency, "subtotalPrice", total, "totalTax", "0.00",
                "totalPrice", total, "paymentDue", total, "lineItems", conn(items), "email", in.get("email"), "note", in.get("note"),
                "createdAt", now(), "completedAt", null, " items", items));
        checkouts.put(token, c);
        nodes.put(s(c.f.get("id")), c);
        return new Obj("CheckoutCreatePayload", obj("checkout", c, "checkoutUserErrors", List.of()));
    }

    // ---- executing a parsed selection
    Object out(Object v, Field f) {
        if (v instanceof Fn fn) v = fn.get(f.args);
        if (v instanceof List<?> list) return list.stream().map(x -> out(x, f)).toList();
        if (v instanceof Obj o) {
            if (f.sel == null) throw new GqlError("Field '" + f.name + "' of type '" + o.type + "' must have a selection of subfields");
            return sel(o, f.sel);
        }
        if (v instanceof String t && f.sel != null) return sel(new Obj("MoneyV2", obj("amount", t, "currencyCode", currency)), f.sel);
        return v;
    }

    Map<String, Object> sel(Obj o, List<Field> fields) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Field f : fields) {
            if (f.name == null) {
                if (f.on == null || f.on.equals(o.type) || f.on.equals("Node")) r.putAll(sel(o, f.sel));
            } else r.put(f.alias != null ? f.alias : f.name, f.name.equals("__typename") ? o.type : out(o.f.get(f.name), f));
        }
        return r;
    }

    Map<String, Object> execute(String text) {
        Parser p = new Parser(text);
        boolean mut = p.operation();
        List<Field> sel = p.selection();
        p.ws();
        if (p.i < text.length()) throw p.err("unexpected text after the operation");
        Obj root = mut ? mutation : query;
        // Only root fields are checked; an unknown field deeper down yields null here, where
        // GraphQL validation would reject the request.
        for (Field f : sel)
            if (f.name != null && !f.name.equals("__typename") && !root.f.containsKey(f.name))
                throw new GqlError("Field '" + f.name + "' doesn't exist on type '" + root.type + "'");
        return obj("data", sel(root, sel));
    }

    Resp handle(Req r) {
        if (r.method().equals("POST") && r.path().matches("/api(/[\\w-]+)?/graphql(\\.json)?")) {
            String token = r.header("X-Shopify-Storefront-Access-Token");
            // Any non-blank token passes; the real API rejects tokens it did not issue.
            if (token == null || token.isBlank()) return json(401, obj("errors", List.of(obj("message", "[API] Invalid API key or access token (unrecognized login or wrong password)"))));
            String ct = String.valueOf(r.header("Content-Type")), q = r.text();
            try {
                if (ct.contains("json")) q = s(m(Json.parse(q)).get("query"));
                return json(200, execute(q == null ? "" : q));
            } catch (RuntimeException e) {
                return json(200, obj("errors", List.of(obj("message", e instanceof GqlError ? e.getMessage() : "Parse error: " + e))));
            }
        }
        if (!r.method().equals("GET")) return notFound();
        String[] seg = r.path().split("/");
        if (seg.length == 3 && seg[1].equals("images") && seg[2].endsWith(".png")) {
            Map<String, Object> a = art.get(seg[2].substring(0, seg[2].length() - 4));
            if (a == null) return notFound();
            return new Resp(200, "image/png", pngs.computeIfAbsent(s(a.get("name")), k -> shapePng(200, 200, s(a.get("color")), s(a.get("shape")))));
        }
        Obj c = seg.length >= 3 && seg[1].equals("checkouts") ? checkouts.get(seg[2]) : null;
        boolean thanks = seg.length == 4 && seg[3].equals("thank_you"), pay = seg.length == 4 && seg[3].equals("pay");
        if (c == null || seg.length != (thanks || pay ? 4 : 3)) return notFound();
        String total = c.f.get("totalPrice") + " " + currency, head = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>";
        // The pay link always answers 402 and leaves the checkout open, unlike a real checkout,
        // which takes payment.
        if (pay) return text(402, "text/html; charset=utf-8", head + "Payment refused</title></head><body><h1>Payment refused</h1><p>This checkout takes no payment. "
                + "It stays open and unpaid. Total due: " + total + "</p>\n<p><a href=\"/checkouts/" + seg[2] + "\">Back to checkout</a></p></body></html>\n");
        if (thanks) {
            // Just loading the thank-you page marks the checkout completed, with no payment.
            c.f.put("completedAt", now());
            return text(200, "text/html; charset=utf-8", head + "Thank you</title></head><body><h1>Thank you</h1><p>Your order is confirmed. Total paid: " + total + "</p></body></html>\n");
        }
        StringBuilder rows = new StringBuilder();
        for (Object o : l(c.f.get(" items"))) rows.append(((Obj) o).f.get(" row"));
        return text(200, "text/html; charset=utf-8", head + "Checkout</title></head><body><h1>Checkout</h1><table>\n<tr><th>Item</th><th>Variant</th><th>Quantity</th><th>Subtotal</th></tr>\n" + rows
                + "</table>\n<p>Total: " + total + "</p>\n<p><a href=\"/checkouts/" + seg[2] + "/pay\">Pay now</a></p></body></html>\n");
    }

    /** GraphQL subset: one operation, fields with aliases and arguments, nested selections, inline fragments. */
    static final class Parser {
        final String s;
        int i;
        Parser(String s) { this.s = s; }

        GqlError err(String m) { return new GqlError("Parse error: " + m + " at offset " + i); }

        void ws() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '#') while (i < s.length() && s.charAt(i) != '\n') i++;
                else if (Character.isWhitespace(c) || c == ',' || c == '\uFEFF') i++;
                else break;
            }
        }

        boolean peek(char c) { ws(); return i < s.length() && s.charAt(i) == c; }
        void eat(char c) { if (!peek(c)) throw err("expected '" + c + "'"); i++; }

        String name() {
            ws();
            int b = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
            if (b == i) throw err(i < s.length() ? "unexpected '" + s.charAt(i) + "'" : "unexpected end of query");
            return s.substring(b, i);
        }

        boolean operation() {
            if (peek('{')) return false;
            String k = name();
            if (!k.equals("query") && !k.equals("mutation")) throw err("unknown operation '" + k + "'");
            if (!peek('{') && !peek('(')) name();
            // Variables are refused here, though the real API accepts them.
            if (peek('(')) throw err("variables are not supported");
            return k.equals("mutation");
        }

        List<Field> selection() {
            eat('{');
            List<Field> r = new ArrayList<>();
            while (!peek('}')) {
                Field f = new Field();
                if (s.startsWith("...", i)) {
                    i += 3;
                    // Only inline fragments are supported; named fragment spreads, valid in
                    // standard GraphQL, fail here.
                    if (!peek('{')) { if (!name().equals("on")) throw err("named fragments are not supported"); f.on = name(); }
                    f.sel = selection();
                } else {
                    f.name = name();
                    if (peek(':')) { i++; f.alias = f.name; f.name = name(); }
                    if (peek('(')) {
                        i++;
                        while (!peek(')')) { String k = name(); eat(':'); f.args.put(k, value()); }
                        i++;
                    }
                    if (peek('{')) f.sel = selection();
                }
                r.add(f);
            }
            i++;
            return r;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw err("expected a value");
            char c = s.charAt(i);
            if (c == '"' || c == '-' || Character.isDigit(c)) {
                Json j = new Json(s, i);
                try { return j.val(); } catch (RuntimeException e) { throw err("bad value"); } finally { i = j.i; }
            }
            if (c == '[') { i++; List<Object> l = new ArrayList<>(); while (!peek(']')) l.add(value()); i++; return l; }
            if (c == '{') { i++; Map<String, Object> m = new LinkedHashMap<>(); while (!peek('}')) { String k = name(); eat(':'); m.put(k, value()); } i++; return m; }
            if (c == '$') throw err("variables are not supported");
            String n = name();
            return switch (n) { case "true" -> true; case "false" -> false; case "null" -> null; default -> n; };
        }
    }
}
