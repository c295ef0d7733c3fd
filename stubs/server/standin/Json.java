// Stand-in written for this project: a tiny JSON reader/writer (Map, List, String, Long, Double, Boolean, null).
package standin;

import java.util.*;

final class Json {
    private final String s;
    int i;

    Json(String s, int i) { this.s = s; this.i = i; }

    static Object parse(String s) {
        Json j = new Json(s, 0);
        Object v = j.val();
        j.ws();
        if (j.i < s.length()) throw j.err();
        return v;
    }

    private IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at " + i); }
    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private void eat(char c) { ws(); if (i >= s.length() || s.charAt(i) != c) throw err(); i++; }
    private boolean at(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

    Object val() {
        ws();
        if (i >= s.length()) throw err();
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            if (at('}')) return m;
            do { ws(); String k = str(); eat(':'); m.put(k, val()); } while (at(','));
            eat('}');
            return m;
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<>();
            if (at(']')) return l;
            do l.add(val()); while (at(','));
            eat(']');
            return l;
        }
        if (c == '"') return str();
        for (String w : new String[]{"true", "false", "null"})
            if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int b = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String t = s.substring(b, i);
        try { return t.matches("-?\\d{1,18}") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t); }
        catch (NumberFormatException e) { throw err(); }
    }

    private String str() {
        if (i >= s.length() || s.charAt(i) != '"') throw err();
        StringBuilder b = new StringBuilder();
        for (i++; ; ) {
            if (i >= s.length()) throw err();
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i++);
            switch (c) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                default -> b.append(c);
            }
        }
    }

    /** Writes ASCII-only JSON (safe for HTTP headers too). */
    static String write(Object o) { StringBuilder b = new StringBuilder(); write(o, b); return b.toString(); }

    private static void write(Object o, StringBuilder b) {
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); quote(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b); sep = ","; }
            b.append('}');
        } else if (o instanceof Collection<?> l) {
            b.append('[');
            String sep = "";
            for (Object x : l) { b.append(sep); write(x, b); sep = ","; }
            b.append(']');
        } else if (o instanceof String t) quote(t, b);
        else b.append(o);
    }

    private static void quote(String t, StringBuilder b) {
        b.append('"');
        for (char c : t.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
