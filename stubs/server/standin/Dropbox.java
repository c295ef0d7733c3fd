// Stand-in written for this project: the Dropbox API v2 stand-in (upload, download, list_folder,
// list_folder/continue, create_shared_link_with_settings) over an in-memory store seeded from the data folder,
// plus the shared-link hosts serving the stored bytes. The seed files are drawn from dropbox.json.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import static standin.StandIn.*;

final class Dropbox {
    record F(String path, String id, byte[] data, String rev, String clientModified, String serverModified) {}

    final Map<String, F> files = new ConcurrentHashMap<>();        // lower-case path -> file
    final Map<String, String> links = new ConcurrentHashMap<>();   // link id -> lower-case path
    final Map<String, String> linkOf = new ConcurrentHashMap<>();  // lower-case path -> link id
    final AtomicLong revs = new AtomicLong(0x15f3a0000L);

    Dropbox(Path data) throws IOException {
        for (Map.Entry<String, Object> e : m(Json.parse(Files.readString(data.resolve("dropbox.json")))).entrySet())
            put(e.getKey(), shapePng(200, 200, s(m(e.getValue()).get("color")), s(m(e.getValue()).get("shape"))), null);
    }

    static String low(String p) { return p.toLowerCase(Locale.ROOT); }

    synchronized F put(String path, byte[] data, String clientModified) {
        F old = files.get(low(path));
        String t = now();
        F f = new F(path, old != null ? old.id : "id:" + rnd(22), data, Long.toHexString(revs.incrementAndGet()), clientModified != null ? clientModified : t, t);
        files.put(low(path), f);
        return f;
    }

    F find(String path) {
        if (path != null && path.startsWith("id:")) return files.values().stream().filter(f -> f.id.equals(path)).findFirst().orElse(null);
        return path == null ? null : files.get(low(path));
    }

    static Map<String, Object> meta(F f, boolean tag) {
        Map<String, Object> m = tag ? obj(".tag", "file") : obj();
        m.putAll(obj("name", f.path.substring(f.path.lastIndexOf('/') + 1), "id", f.id, "client_modified", f.clientModified, "server_modified", f.serverModified,
                "rev", f.rev, "size", (long) f.data.length, "path_lower", low(f.path), "path_display", f.path, "is_downloadable", true));
        return m;
    }

    static Resp err(String summary, Map<String, Object> error) { return json(409, obj("error_summary", summary + "/..", "error", error)); }
    static Resp notFoundErr() { return err("path/not_found", obj(".tag", "path", "path", obj(".tag", "not_found"))); }
    static Resp bad(String route, String msg) { return text(400, "text/plain; charset=utf-8", "Error in call to API function \"" + route + "\": " + msg); }

    Resp handle(Req r) throws IOException {
        String host = r.host();
        if (host.equals("www.dropbox.com") || host.equals("dl.dropboxusercontent.com")) {
            String[] seg = r.path().split("/");
            String lp = r.method().equals("GET") && seg.length == 4 && seg[1].equals("s") ? links.get(seg[2]) : null;
            F f = lp == null ? null : files.get(lp);
            if (f == null) return notFound();
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(f.data));
            return new Resp(200, type != null ? type : Optional.ofNullable(URLConnection.guessContentTypeFromName(f.path)).orElse("application/octet-stream"), f.data);
        }
        String auth = r.header("Authorization");
        // Any non-blank bearer token is accepted in this stub, whereas the Dropbox API checks the
        // token and turns away unknown or expired ones with this same 401 body.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank())
            return json(401, obj("error_summary", "invalid_access_token/..", "error", obj(".tag", "invalid_access_token")));
        String route = r.path().replaceFirst("^/2/", "");
        if (!r.method().equals("POST") || !r.path().startsWith("/2/")) return notFound();
        Map<String, Object> a;
        try {
            String arg = host.startsWith("content.") ? r.header("Dropbox-API-Arg") : r.text();
            a = m(Json.parse(arg == null || arg.isBlank() ? "{}" : arg));
        } catch (RuntimeException e) {
            return bad(route, "could not decode input as JSON");
        }
        String path = s(a.get("path"));
        boolean content = host.startsWith("content.");
        switch ((content ? "content:" : "api:") + route) {
            case "content:files/upload": {
                if (path == null || !path.matches("/.*[^/]")) return bad(route, "invalid 'path': " + path);
                Object mode = a.get("mode");
                String tag = mode instanceof Map ? s(m(mode).get(".tag")) : mode == null ? "add" : s(mode);
                F old = find(path);
                if (old != null && !tag.equals("overwrite") && !Arrays.equals(old.data, r.body())
                        && !(tag.equals("update") && old.rev.equals(m(mode).get("update")))) {
                    if (!Boolean.TRUE.equals(a.get("autorename")))
                        return err("path/conflict/file", obj(".tag", "path", "reason", obj(".tag", "conflict", "conflict", obj(".tag", "file")), "upload_session_id", ""));
                    int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
                    for (int n = 1; find(path) != null; n++) path = old.path.substring(0, dot) + " (" + n + ")" + old.path.substring(dot);
                }
                return json(200, meta(put(path, r.body(), s(a.get("client_modified"))), false));
            }
            case "content:files/download": {
                F f = find(path);
                if (f == null) return notFoundErr();
                return new Resp(200, "application/octet-stream", f.data).with("Dropbox-API-Result", Json.write(meta(f, false)));
            }
            case "api:sharing/create_shared_link_with_settings": {
                F f = find(path);
                if (f == null) return notFoundErr();
                String lp = low(f.path), id = linkOf.get(lp);
                if (id != null) return err("shared_link_already_exists", obj(".tag", "shared_link_already_exists", "shared_link_already_exists", obj(".tag", "metadata", "metadata", link(f, id))));
                id = rnd(15);
                links.put(id, lp);
                linkOf.put(lp, id);
                return json(200, link(f, id));
            }
            case "api:files/list_folder":
                if (path == null || !path.matches("|/.*[^/]")) return bad(route, "invalid 'path': " + path);
                if (find(path) != null) return err("path/not_folder", obj(".tag", "path", "path", obj(".tag", "not_folder")));
                return page(low(path), Boolean.TRUE.equals(a.get("recursive")), a.get("limit") == null ? 2000 : (int) num(a.get("limit")), 0);
            // The cursor in this stub only holds the folder, the recursion flag, the limit and an
            // offset into a listing that is rebuilt on each call, so it never reports later
            // changes or deletions; the real list_folder/continue returns what changed since the
            // cursor was issued.
            case "api:files/list_folder/continue":
                try {
                    Map<String, Object> c = m(Json.parse(unb64(s(a.get("cursor")))));
                    return page(s(c.get("p")), Boolean.TRUE.equals(c.get("r")), (int) num(c.get("l")), (int) num(c.get("o")));
                } catch (RuntimeException e) {
                    return err("reset", obj(".tag", "reset"));
                }
            default:
                return text(404, "text/plain", "Unknown API function: \"" + route + "\"");
        }
    }

    Map<String, Object> link(F f, String id) {
        String name = s(meta(f, false).get("name"));
        return obj(".tag", "file", "url", "https://www.dropbox.com/s/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + "?dl=0",
                "id", f.id, "name", name, "path_lower", low(f.path), "link_permissions", obj("resolved_visibility", obj(".tag", "public"),
                        "can_revoke", true, "visibility_policies", List.of(), "can_set_expiry", false, "can_remove_expiry", false, "allow_download", true,
                        "can_allow_download", true, "can_disallow_download", false, "allow_comments", true, "team_restricts_comments", false),
                "client_modified", f.clientModified, "server_modified", f.serverModified, "rev", f.rev, "size", (long) f.data.length);
    }

    static Map<String, Object> folder(String display) {
        return obj(".tag", "folder", "name", display.substring(display.lastIndexOf('/') + 1), "id", "id:" + Integer.toHexString(low(display).hashCode()),
                "path_lower", low(display), "path_display", display);
    }

    /** Entries under folder base ("" is the root), sorted by path: sub-folders and files, recursively or not. */
    List<Map<String, Object>> list(String base, boolean recursive) {
        TreeMap<String, Map<String, Object>> out = new TreeMap<>();
        for (F f : files.values()) {
            String lp = low(f.path);
            if (!lp.startsWith(base + "/")) continue;
            for (int k = f.path.indexOf('/', base.length() + 1); k > 0; k = recursive ? f.path.indexOf('/', k + 1) : -1)
                out.putIfAbsent(lp.substring(0, k), folder(f.path.substring(0, k)));
            if (recursive || f.path.indexOf('/', base.length() + 1) < 0) out.put(lp, meta(f, true));
        }
        return new ArrayList<>(out.values());
    }

    Resp page(String base, boolean recursive, int limit, int offset) {
        List<Map<String, Object>> all = list(base, recursive);
        if (all.isEmpty() && !base.isEmpty()) return notFoundErr();
        int to = Math.min(all.size(), offset + Math.max(1, limit));
        String cursor = b64(Json.write(obj("p", base, "r", recursive, "l", (long) limit, "o", (long) to)));
        return json(200, obj("entries", all.subList(Math.min(offset, to), to), "cursor", cursor, "has_more", to < all.size()));
    }
}
