package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Request parsing for the stand-in server: query strings, form-encoded bodies and multipart bodies. */
final class Http {
    private Http() {}

    /** An error answer: {"success": false, "message": ...} with this HTTP status. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One multipart part, or a stored upload. */
    static final class Part {
        final String name, filename, contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A parsed request. Form fields come from the url-encoded body or the text parts of a multipart body. */
    static final class Req {
        final String method, path;
        final HttpExchange exchange;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        final List<String[]> outHeaders = new ArrayList<>();
        /** The signed-in user, set once the bearer token is accepted. */
        JsonObject user;

        Req(HttpExchange ex) {
            exchange = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A form field (or text part); null when absent. */
        String f(String key) {
            return form.get(key);
        }

        boolean has(String key) {
            return form.containsKey(key);
        }

        /** A query parameter; null when absent or blank. */
        String q(String key) {
            String v = query.get(key);
            return v == null || v.isBlank() ? null : v.trim();
        }

        int qInt(String key, int def) {
            String v = q(key);
            if (v == null) return def;
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, key + " must be a number");
            }
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) r.query.putAll(urlEncoded(rawQuery));
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) throw new ApiError(400, "Multipart body without a boundary");
            r.parts.putAll(multipart(body, m.group(1)));
            for (Part p : r.parts.values()) if (p.filename == null) r.form.put(p.name, p.text());
        } else if (body.length > 0) {
            r.form.putAll(urlEncoded(new String(body, StandardCharsets.UTF_8)));
        }
        return r;
    }

    static Map<String, String> urlEncoded(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> out = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEndMark = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // the CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, headEndMark, start);
            if (next < 0 || headEnd < 0 || headEnd > next) throw new ApiError(400, "Malformed multipart body");
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(head, "name"), filename = headerParam(head, "filename"), ctype = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) ctype = line.substring(13).trim();
            }
            int dataStart = headEnd + 4, dataEnd = Math.max(dataStart, next - 2);
            if (name != null) out.put(name, new Part(name, filename, ctype, Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = next;
        }
        return out;
    }

    private static String headerParam(String head, String param) {
        Matcher m = Pattern.compile("(?i)[; ]" + param + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
