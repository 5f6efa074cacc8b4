// Stand-in for the Nexmo Verify service (sign-in by a code sent to the phone). It answers the two
// calls NexmoClient makes: POST /verify/json starts a verification and prints the code it would
// have sent ("code for <number>: <code>"), POST /verify/check/json checks a code. Bodies are the
// small flat JSON objects Nexmo takes and gives; statuses are strings as Nexmo sends them.
// Run: java stubs/server/nexmo/NexmoVerifyServer.java [port]   (default port 18089, loopback only)
// Tests: NexmoVerifyServer.start(port) returns the running server (stop(0) ends it);
// codeFor(requestId) gives the code issued for a request.

package nexmo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NexmoVerifyServer {
    public static final int DEFAULT_PORT = 18089;

    private static final SecureRandom RANDOM = new SecureRandom();
    // request id -> code issued for it
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("Nexmo Verify stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts serving on 127.0.0.1 at the given port (0 picks a free one; getAddress().getPort()
     * tells which). stop(0) on the returned server ends it.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/verify/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    /** The last code issued for the request id, or null for an unknown one. */
    public static String codeFor(String requestId) {
        return requestId == null ? null : CODES.get(requestId);
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean verify = "/verify/json".equals(path);
        boolean check = "/verify/check/json".equals(path);
        if (!verify && !check) {
            send(exchange, 404, "{\"error_text\":\"Not found\"}");
            return;
        }
        // Nexmo's Verify API also accepts GET requests with the parameters in the query, while
        // this stub answers only POST requests with a JSON body.
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error_text\":\"Method not allowed\"}");
            return;
        }

        Map<String, String> request;
        try {
            request = parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException ex) {
            send(exchange, 200, toJson(error("3", "Invalid value for parameter: the body is no JSON object (" + ex.getMessage() + ")")));
            return;
        }
        send(exchange, 200, toJson(verify ? verify(request) : check(request)));
    }

    /**
     * Nexmo rejects a request that lacks api_key, api_secret or brand. This stub checks only
     * number and ignores every other field, including code_length, so each code it issues has four
     * digits.
     */
    private static Map<String, String> verify(Map<String, String> request) {
        String number = request.get("number");
        if (isEmpty(number)) {
            return error("2", "Your request is incomplete and missing the mandatory parameter `number`");
        }

        String requestId = newId();
        String code = String.format("%04d", RANDOM.nextInt(10000));
        // Codes in this stub never expire and stay in the map for the life of the process. Nexmo
        // drops a request once its pin expiry has passed, which is five minutes by default.
        CODES.put(requestId, code);
        System.out.println("code for " + number + ": " + code);

        Map<String, String> response = new LinkedHashMap<>();
        response.put("request_id", requestId);
        response.put("status", "0");
        return response;
    }

    private static Map<String, String> check(Map<String, String> request) {
        String requestId = request.get("request_id");
        String code = request.get("code");
        if (isEmpty(requestId)) {
            return error("2", "Your request is incomplete and missing the mandatory parameter `request_id`");
        }
        if (isEmpty(code)) {
            return error("2", "Your request is incomplete and missing the mandatory parameter `code`");
        }

        String expected = CODES.get(requestId);
        if (expected == null) {
            Map<String, String> response = error("101", "No response found");
            response.put("request_id", requestId);
            return response;
        }
        // This stub allows any number of wrong tries and accepts the matching code again after a
        // successful check. Nexmo ends a request after three wrong codes (status 17) and after the
        // first successful check.
        if (!expected.equals(code)) {
            Map<String, String> response = error("16", "The code provided does not match the expected value");
            response.put("request_id", requestId);
            return response;
        }

        Map<String, String> response = new LinkedHashMap<>();
        response.put("request_id", requestId);
        response.put("event_id", newId());
        response.put("status", "0");
        // The price and currency are fixed values in this stub, while Nexmo reports the charge for
        // the actual request.
        response.put("price", "0.10000000");
        response.put("currency", "EUR");
        return response;
    }

    private static Map<String, String> error(String status, String errorText) {
        Map<String, String> response = new LinkedHashMap<>();
        response.put("status", status);
        response.put("error_text", errorText);
        return response;
    }

    private static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            id.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return id.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.flush();
    }

    // --- minimal JSON: one flat object whose values are strings, numbers, true/false or null ---

    /** Values come back as text (numbers and booleans as written, null as null). */
    static Map<String, String> parseObject(String text) {
        JsonReader reader = new JsonReader(text);
        Map<String, String> result = new LinkedHashMap<>();
        reader.skipSpace();
        reader.expect('{');
        reader.skipSpace();
        if (reader.peek() == '}') {
            reader.next();
        } else {
            while (true) {
                reader.skipSpace();
                String key = reader.readString();
                reader.skipSpace();
                reader.expect(':');
                reader.skipSpace();
                result.put(key, reader.readValue());
                reader.skipSpace();
                char c = reader.next();
                if (c == '}') {
                    break;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("expected ',' or '}' at " + (reader.pos - 1));
                }
            }
        }
        reader.skipSpace();
        if (reader.pos != text.length()) {
            throw new IllegalArgumentException("text after the object at " + reader.pos);
        }
        return result;
    }

    static String toJson(Map<String, String> object) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : object.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            appendString(json, entry.getKey());
            json.append(':');
            appendString(json, entry.getValue());
        }
        return json.append('}').toString();
    }

    private static void appendString(StringBuilder json, String s) {
        json.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': json.append("\\\""); break;
                case '\\': json.append("\\\\"); break;
                case '\n': json.append("\\n"); break;
                case '\r': json.append("\\r"); break;
                case '\t': json.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        json.append(String.format("\\u%04x", (int) c));
                    } else {
                        json.append(c);
                    }
            }
        }
        json.append('"');
    }

    private static class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        char peek() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return text.charAt(pos);
        }

        char next() {
            char c = peek();
            pos++;
            return c;
        }

        void expect(char expected) {
            if (next() != expected) {
                throw new IllegalArgumentException("expected '" + expected + "' at " + (pos - 1));
            }
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        String readValue() {
            char c = peek();
            if (c == '"') {
                return readString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            if ("null".equals(word)) {
                return null;
            }
            if ("true".equals(word) || "false".equals(word) || word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                return word;
            }
            throw new IllegalArgumentException("unsupported value at " + start);
        }

        String readString() {
            expect('"');
            StringBuilder s = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return s.toString();
                }
                if (c != '\\') {
                    s.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case '"': s.append('"'); break;
                    case '\\': s.append('\\'); break;
                    case '/': s.append('/'); break;
                    case 'b': s.append('\b'); break;
                    case 'f': s.append('\f'); break;
                    case 'n': s.append('\n'); break;
                    case 'r': s.append('\r'); break;
                    case 't': s.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw new IllegalArgumentException("bad escape at " + pos);
                        }
                        s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("bad escape at " + (pos - 1));
                }
            }
        }
    }
}
