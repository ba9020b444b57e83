/*
 * STAND-IN for the SDK's backend, which cannot be had here: the session manager (create-session,
 * identification, screenshot uploads) and the collector (protobuf event batches, crash reports), plus
 * an echo under /api/ for the example app's own server. It listens on 127.0.0.1 and prints one line
 * per request. Its config replies are built from stubs/settings.json (Data's field names).
 *
 * Run: java BackendStandIn PORT   (0: any free port)
 * System properties: backend.settings (default stubs/settings.json), backend.uploads (default a temp folder).
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.Value;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import types.EventsData;

public class BackendStandIn {
    private final HttpServer server;
    private final JsonObject settings;
    private final Path uploads;
    private final String base;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final AtomicInteger userCount = new AtomicInteger();

    public BackendStandIn(int port, Path settingsFile, Path uploads) throws IOException {
        this.settings = JsonParser.parseString(Files.readString(settingsFile)).getAsJsonObject();
        this.uploads = Files.createDirectories(uploads);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path settingsFile = Paths.get(System.getProperty("backend.settings", "stubs/settings.json"));
        String uploadDir = System.getProperty("backend.uploads");
        Path uploads = uploadDir != null ? Paths.get(uploadDir) : Files.createTempDirectory("backend-uploads");
        BackendStandIn standIn = new BackendStandIn(port, settingsFile, uploads);
        standIn.server.start();
        System.out.println("backend stand-in listening on " + standIn.base + ", uploads in " + uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String sid = query(exchange, "sid");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/session-manager/v2/create-session")) {
                createSession(exchange, body);
            } else if (path.equals("/session-manager/session-identification")) {
                identify(exchange, body);
            } else if (path.equals("/events")) {
                events(exchange, sid, body);
            } else if (path.equals("/crash_events")) {
                crash(exchange, sid, body);
            } else if (path.startsWith("/mobile-service/upload/")) {
                upload(exchange, path, body);
            } else if (path.startsWith("/api/")) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                log("api", "-", exchange.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8));
                if (type != null) {
                    exchange.getResponseHeaders().set("Content-Type", type);
                }
                reply(exchange, 200, body);
            } else {
                log("not-found", "-", exchange.getRequestMethod() + " " + path);
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            log("error", "-", e.toString());
            reply(exchange, 500, new byte[0]);
        }
    }

    private void createSession(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject meta = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String sid = meta.get("enduserSessionId").getAsString();
        sessions.put(sid, meta);
        JsonObject data = settings.deepCopy();
        data.addProperty("streamUrl", base);
        data.addProperty("uploadUrl", base);
        data.addProperty("apiKey", meta.get("apiKey").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("message", "session created");
        reply.add("data", data);
        log("create-session", sid, "session " + sessions.size() + ", user " + field(meta, "enduserExternalId")
                + " euInfoId " + field(meta, "euInfoId") + ", device " + field(meta, "manufacturer") + " "
                + field(meta, "model"));
        json(exchange, reply);
    }

    private void identify(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject user = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String euInfoId = "eu-" + userCount.incrementAndGet();
        users.put(euInfoId, user);
        log("identify", field(user, "enduserSessionId"), "euInfoId " + euInfoId + " " + user);
        JsonObject data = new JsonObject();
        data.addProperty("euInfoId", euInfoId);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        json(exchange, reply);
    }

    private void events(HttpExchange exchange, String sid, byte[] body) throws IOException {
        EventsData.CapturedEvents captured;
        try {
            captured = EventsData.CapturedEvents.parseFrom(body);
        } catch (IOException e) {
            log("events", sid, "400: body is not CapturedEvents");
            reply(exchange, 400, new byte[0]);
            return;
        }
        log("events", sid, captured.getEventsCount() + " events, apiKey " + captured.getApiKey() + ", cId " + captured.getCId());
        for (EventsData.Event event : captured.getEventsList()) {
            JsonObject data = new JsonObject();
            event.getEventData().getData().getFieldsMap().forEach((key, value) -> data.add(key, toJson(value)));
            log("event", sid, event.getCategory() + " / " + event.getSubCategory() + " / " + event.getEventType() + " " + data);
        }
        reply(exchange, 200, new byte[0]);
    }

    private void crash(HttpExchange exchange, String sid, byte[] body) throws IOException {
        JsonObject report = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : report.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            JsonObject data = event.getAsJsonObject("eventData").getAsJsonObject("data");
            log("crash", sid, field(event, "category") + " / " + field(event, "subCategory") + " / " + field(event, "eventType")
                    + " name " + field(data, "name") + ", reason " + field(data, "reason") + ", location "
                    + field(data, "location") + ", at " + field(data, "message") + ", " + field(data, "processInfo"));
        }
        json(exchange, new JsonObject());
    }

    /** /mobile-service/upload/{apiKey}/{sessionId}/{customerId}: saves the multipart part "images". */
    private void upload(HttpExchange exchange, String path, byte[] body) throws IOException {
        String[] parts = path.split("/");
        String sid = parts.length > 4 ? parts[4] : "-";
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null ? null : type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerStart = boundary == null ? -1 : text.indexOf("name=\"images\"");
        if (headerStart < 0) {
            log("upload", sid, "400: no images part");
            reply(exchange, 400, new byte[0]);
            return;
        }
        String fileName = text.substring(headerStart).replaceAll("(?s)^[^\r]*filename=\"([^\"]*)\".*", "$1");
        int dataStart = text.indexOf("\r\n\r\n", headerStart) + 4;
        int dataEnd = text.indexOf("\r\n--" + boundary, dataStart);
        Path target = uploads.resolve(sid + "_" + Paths.get(fileName).getFileName());
        Files.write(target, java.util.Arrays.copyOfRange(body, dataStart, dataEnd));
        log("upload", sid, fileName + " " + (dataEnd - dataStart) + " bytes, apiKey " + parts[3] + ", customer " + (parts.length > 5 ? parts[5] : ""));
        json(exchange, new JsonObject());
    }

    private static JsonElement toJson(Value value) {
        switch (value.getKindCase()) {
            case STRING_VALUE:
                return new JsonPrimitive(value.getStringValue());
            case NUMBER_VALUE:
                return new JsonPrimitive(value.getNumberValue());
            case BOOL_VALUE:
                return new JsonPrimitive(value.getBoolValue());
            case STRUCT_VALUE:
                JsonObject object = new JsonObject();
                value.getStructValue().getFieldsMap().forEach((key, inner) -> object.add(key, toJson(inner)));
                return object;
            case LIST_VALUE:
                JsonArray array = new JsonArray();
                value.getListValue().getValuesList().forEach(inner -> array.add(toJson(inner)));
                return array;
            default:
                return JsonNull.INSTANCE;
        }
    }

    private static String field(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "-";
    }

    private static void log(String route, String sid, String what) {
        System.out.println("[backend] " + route + " sid=" + sid + " " + what);
    }

    private static void json(HttpExchange exchange, JsonObject reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, 200, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
