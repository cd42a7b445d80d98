/*
 * Stand-in for Lokura's server, which can't be had here: a small working replacement on the JDK's
 * com.sun.net.httpserver that answers the three calls of ru.obrara.lokura.connection.Api.
 *
 *   java stubs/server/LokuraServer.java <port> <data folder>
 *
 * It listens on 127.0.0.1; point the app at it with -Dlokura.server=http://127.0.0.1:<port>/api/
 *   GET  /api/             the alive check, answered 200
 *   POST /api/getTimetable {"imei":...}: the device's timetable, <data>/timetable-<imei>.json;
 *                          an unknown device gets 404
 *   POST /api/setPosition  one log entry: kept when it has an imei and a datetime (appended to
 *                          <data>/positions.log, its pictures saved decoded in <data>) and answered
 *                          {"accepted":true}; anything else gets 400
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LokuraServer {

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", exchange -> {
            try {
                handle(exchange, data);
            } catch (RuntimeException e) {
                answer(exchange, 400, "{\"accepted\":false}");
            }
        });
        server.start();
        System.out.println("LokuraServer on 127.0.0.1:" + args[0] + ", data in " + data.toAbsolutePath());
    }

    private static synchronized void handle(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/api/")) {
            answer(exchange, 200, "{\"alive\":true}");
        } else if (path.equals("/api/getTimetable")) {
            String imei = (String) ((Map<?, ?>) new Json(body).value()).get("imei");
            Path file = data.resolve("timetable-" + imei + ".json");
            if (imei != null && imei.matches("[A-Za-z0-9]+") && Files.exists(file)) {
                answer(exchange, 200, Files.readString(file));
            } else {
                answer(exchange, 404, "{\"error\":\"unknown device\"}");
            }
        } else if (path.equals("/api/setPosition")) {
            Map<?, ?> entry = (Map<?, ?>) new Json(body).value();
            if (!(entry.get("imei") instanceof String) || !(entry.get("datetime") instanceof Long)) {
                answer(exchange, 400, "{\"accepted\":false}");
                return;
            }
            StringBuilder names = new StringBuilder();
            List<?> pics = entry.get("pics") == null ? List.of() : (List<?>) entry.get("pics");
            for (Object pic : pics) {
                String name = Paths.get((String) ((Map<?, ?>) pic).get("name")).getFileName().toString();
                Files.write(data.resolve(name), Base64.getMimeDecoder().decode((String) ((Map<?, ?>) pic).get("data")));
                names.append(names.length() == 0 ? "" : ",").append(name);
            }
            String line = entry.get("imei") + "\t" + entry.get("bypass_id") + "\t" + entry.get("markers_id") + "\t"
                    + entry.get("key") + "\t" + entry.get("datetime") + "\t" + entry.get("comment") + "\t" + names + "\n";
            Files.writeString(data.resolve("positions.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 200, "{\"accepted\":true}");
        } else {
            answer(exchange, 404, "{\"error\":\"no such method\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads one JSON value: objects as maps, arrays as lists, whole numbers as Long. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (close('}')) return map;
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return ended('}', map);
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (close(']')) return list;
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return ended(']', list);
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if ("nrtbf".indexOf(c) >= 0) {
                            c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
        }

        private boolean close(char c) {
            i++;
            skip();
            if (s.charAt(i) != c) return false;
            i++;
            return true;
        }

        private Object ended(char c, Object value) {
            if (s.charAt(i - 1) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            return value;
        }
    }
}
