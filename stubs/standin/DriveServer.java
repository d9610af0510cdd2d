// Stand-in for the Google Drive REST API v3 files calls DriveServiceHelper makes (create, upload content, list, get, get alt=media via /download/); files live in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer implements HttpHandler {

    private static class DriveFile {
        String id, name, mimeType;
        List<String> parents = new ArrayList<>();
        transient byte[] content = new byte[0];
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> pending = new HashMap<>();
    private final Gson gson = new Gson();
    private int nextId = 1;

    public static HttpServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", new DriveServer());
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Drive stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> q = new HashMap<>();
        for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        byte[] body = readAll("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
        String id = path.matches("/(upload/|download/)?drive/v3/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
        DriveFile f = id == null ? null : files.get(id);
        // Any non-blank Bearer token is accepted without validation, whereas Drive rejects invalid
        // credentials with 401.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            error(ex, 401, "Login Required.");
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            f = gson.fromJson(new String(body, StandardCharsets.UTF_8), DriveFile.class);
            f = f == null ? new DriveFile() : f;
            // Ids here are sequential (file1, file2, ...) rather than Drive's opaque ids, and a
            // file created without parents gets none instead of the root folder.
            f.id = "file" + nextId++;
            files.put(f.id, f);
            // Replies with all stored fields, parents included, unlike Drive's default response of
            // kind, id, name and mimeType.
            send(ex, 200, gson.toJson(f));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            // The q search filter, pageSize and fields parameters are ignored, and every file in
            // the chosen space is listed in creation order.
            boolean appData = q.containsKey("spaces") && q.get("spaces").contains("appDataFolder");
            JsonArray list = new JsonArray();
            for (DriveFile file : files.values()) {
                if (file.parents != null && file.parents.contains("appDataFolder") == appData) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", file.id);
                    o.addProperty("name", file.name);
                    o.addProperty("mimeType", file.mimeType);
                    list.add(o);
                }
            }
            JsonObject result = new JsonObject();
            result.add("files", list);
            send(ex, 200, result.toString());
        } else if (f == null) {
            // Uploads to /upload/drive/v3/files without an id also end here as 404, whereas Drive
            // creates a new file from them.
            error(ex, 404, "File not found: " + id + ".");
        } else if (!path.startsWith("/upload/") && method.equals("GET")) {
            if ("media".equals(q.get("alt"))) {
                ex.getResponseHeaders().set("Content-Type", f.mimeType == null ? "application/octet-stream" : f.mimeType);
                ex.sendResponseHeaders(200, f.content.length == 0 ? -1 : f.content.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(f.content);
                }
            } else {
                send(ex, 200, gson.toJson(f));
            }
        } else if (path.startsWith("/upload/") && "multipart".equals(q.get("uploadType"))) {
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary));
            updateMetadata(f, partBody(parts[1]));
            f.content = partBody(parts[2]);
            send(ex, 200, gson.toJson(f));
        } else if (path.startsWith("/upload/") && "media".equals(q.get("uploadType"))) {
            f.content = body;
            send(ex, 200, gson.toJson(f));
        } else if (path.startsWith("/upload/") && "resumable".equals(q.get("uploadType")) && !q.containsKey("upload_id")) {
            updateMetadata(f, body);
            pending.put(f.id, new ByteArrayOutputStream());
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + ex.getLocalAddress().getPort() + path
                    + "?uploadType=resumable&upload_id=" + f.id);
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else if (path.startsWith("/upload/") && pending.containsKey(f.id)) {
            ByteArrayOutputStream received = pending.get(f.id);
            received.write(body);
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            // Chunks are appended in the order they arrive, and the start offset in Content-Range
            // is not checked as Drive checks it.
            String total = range == null ? String.valueOf(received.size()) : range.substring(range.indexOf('/') + 1);
            if (total.equals("*") || received.size() < Long.parseLong(total)) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
                ex.sendResponseHeaders(308, -1);
                ex.close();
            } else {
                f.content = pending.remove(f.id).toByteArray();
                send(ex, 200, gson.toJson(f));
            }
        } else {
            error(ex, 400, "Unsupported request: " + method + " " + path);
        }
    }

    private void updateMetadata(DriveFile f, byte[] json) {
        DriveFile m = gson.fromJson(new String(json, StandardCharsets.UTF_8), DriveFile.class);
        if (m != null && m.name != null) f.name = m.name;
        if (m != null && m.mimeType != null) f.mimeType = m.mimeType;
    }

    private static byte[] partBody(String part) {
        String content = part.substring(part.indexOf("\r\n\r\n") + 4);
        return content.substring(0, content.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        // Error bodies carry only code and message, without the errors array that Drive includes.
        JsonObject o = new JsonObject();
        o.add("error", error);
        send(ex, code, o.toString());
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
