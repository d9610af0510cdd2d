// Stand-in for the notes AI backend (POST memo/ai-response, called by OpenAIAPIClient); not a language model.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiBackendServer {

    private static final String[] INSTRUCTIONS = {"Summarize below text\n",
            "Identify action items from below text\n", "Fix spelling and grammar of below text\n"};
    private static final Pattern SENTENCE = Pattern.compile("^(.+?[.!?])(\\s|$)");

    public static HttpServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/memo/ai-response", AiBackendServer::handle);
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("AI backend stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-Firebase-AppCheck");
        // Any non-blank App Check header passes, and the token itself is never verified, unlike a
        // real Firebase App Check check, which validates it.
        if (token == null || token.trim().isEmpty()) {
            send(ex, 401, error("App Check token missing"));
        } else {
            String prompt = null;
            try {
                JsonElement p = JsonParser.parseString(readAll(ex.getRequestBody())).getAsJsonObject().get("prompt");
                prompt = p == null || p.isJsonNull() ? null : p.getAsString();
            } catch (RuntimeException ignored) {
            }
            if (prompt == null || prompt.trim().isEmpty()) {
                send(ex, 400, error("Prompt missing"));
                return;
            }
            String instruction = "Prompt", text = prompt;
            for (String i : INSTRUCTIONS) {
                if (prompt.startsWith(i)) {
                    instruction = i.trim();
                    text = prompt.substring(i.length());
                }
            }
            text = text.trim().replaceAll("\\s+", " ");
            Matcher m = SENTENCE.matcher(text);
            String content = "[stand-in] " + instruction + ": " + (m.find() ? m.group(1) : text)
                    + " (" + words(text) + " words)";
            JsonObject body = new JsonObject();
            body.addProperty("content", content);
            // These token fields are whitespace word counts, not counts from a model tokenizer.
            body.addProperty("promptTokens", words(prompt));
            body.addProperty("completionTokens", words(content));
            body.addProperty("totalTokens", words(prompt) + words(content));
            send(ex, 200, body);
        }
    }

    private static int words(String s) {
        return s.trim().isEmpty() ? 0 : s.trim().split("\\s+").length;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.addProperty("error", message);
        return o;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
