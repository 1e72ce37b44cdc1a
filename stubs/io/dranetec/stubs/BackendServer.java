package io.dranetec.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A small working replacement of the tracking REST backend, for the tests and the example; it is
 * not the real service. It serves the /api/v1/ calls the SDK makes (trips, tasks, shifts, drivers'
 * end_trip, device logs) on the JDK's HttpServer, keeps trips, tasks, shifts and device logs in
 * memory, and records every request. Point the SDK at it with the system property
 * io.dranetec.lib.api_url. An unknown id or path gets 404 and a bad body 400, each with
 * {"message": ...}.
 */
public final class BackendServer {

    /** One received request; path includes the query string. */
    public record Request(String method, String path, String body) {
    }

    private static final String PREFIX = "/api/v1/";
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, JsonObject> trips = new HashMap<>();
    private final Map<String, JsonObject> tasks = new HashMap<>();
    private final Map<String, JsonObject> shifts = new HashMap<>();
    private final Set<String> drivers = new HashSet<>();
    private final List<String> deviceLogs = new ArrayList<>();

    private BackendServer(HttpServer server) {
        this.server = server;
    }

    /** Listens on the host and port of apiUrl, e.g. "http://127.0.0.1:18080/". */
    public static BackendServer start(String apiUrl) throws IOException {
        URI uri = URI.create(apiUrl);
        HttpServer http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort()), 0);
        BackendServer backend = new BackendServer(http);
        http.createContext("/", backend::handle);
        http.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** A copy of the stored trip, task or shift, or null when there is none with that id. */
    public synchronized JsonObject trip(String id) {
        return copy(trips.get(id));
    }

    public synchronized JsonObject task(String id) {
        return copy(tasks.get(id));
    }

    public synchronized JsonObject shift(String id) {
        return copy(shifts.get(id));
    }

    public synchronized List<String> deviceLogs() {
        return new ArrayList<>(deviceLogs);
    }

    /** A trip that exists but is not started yet, as trips/{id}/start/ expects. */
    public synchronized void addTrip(String id, String driverId) {
        drivers.add(driverId);
        trips.put(id, entity(id, driverId, "created"));
    }

    /** A task assigned to driverId. */
    public synchronized void addTask(String id, String driverId) {
        drivers.add(driverId);
        tasks.put(id, entity(id, driverId, "assigned"));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(method, query == null ? path : path + "?" + query, body));

        int status;
        JsonElement reply;
        try {
            if (!path.startsWith(PREFIX)) throw new HttpError(404, "Not found: " + path);
            String[] s = path.substring(PREFIX.length()).split("/");
            String id = s.length > 1 ? s[1] : null;
            // The route names the id segment {id}, except the fixed tasks/expanded.
            String route = method + " " + s[0] + (id == null ? "" : "expanded".equals(id) ? "/expanded" : "/{id}")
                    + (s.length > 2 ? "/" + String.join("/", List.of(s).subList(2, s.length)) : "");
            status = route.equals("POST trips") || route.equals("POST shifts") || route.equals("POST device_logs") ? 201 : 200;
            reply = route(route, id, query, parse(body));
        } catch (HttpError e) {
            status = e.status;
            reply = message(e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            status = 400;
            reply = message("Bad request body: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = message(e.toString());
        }
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String route, String id, String query, JsonElement body) {
        switch (route) {
            case "POST trips": {
                JsonObject params = object(body);
                String driverId = string(params, "driver_id");
                if (driverId == null) driverId = UUID.randomUUID().toString();
                drivers.add(driverId);
                JsonObject trip = entity(UUID.randomUUID().toString(), driverId, "started");
                JsonArray taskIds = params.get("task_ids") instanceof JsonArray ids ? ids : new JsonArray();
                for (JsonElement taskId : taskIds) {
                    tasks.put(taskId.getAsString(), entity(taskId.getAsString(), driverId, "assigned"));
                }
                trip.add("task_ids", taskIds);
                copyFields(params, trip, "vehicle_type", "start_time", "start_location");
                trips.put(string(trip, "id"), trip);
                return withLive(trip);
            }
            case "POST trips/{id}/start": {
                JsonObject trip = find(trips, "Trip", id);
                trip.addProperty("status", "started");
                if (body.isJsonObject()) copyFields(body.getAsJsonObject(), trip, "vehicle_type", "start_time", "start_location");
                return withLive(trip);
            }
            case "GET trips/{id}":
                return withLive(find(trips, "Trip", id));
            case "POST trips/{id}/end":
                return withLive(setStatus(find(trips, "Trip", id), "ended", body));
            case "POST drivers/{id}/end_trip": {
                if (!drivers.contains(id)) throw new HttpError(404, "Driver not found: " + id);
                int ended = 0;
                for (JsonObject trip : trips.values()) {
                    if (id.equals(string(trip, "driver_id")) && "started".equals(string(trip, "status"))) {
                        setStatus(trip, "ended", body);
                        ended++;
                    }
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("ended", ended);
                return reply;
            }
            case "GET tasks/expanded": {
                String taskId = query != null && query.startsWith("id=") ? query.substring(3) : null;
                if (taskId == null) throw new HttpError(400, "Query parameter id is required");
                return results(withLive(find(tasks, "Task", taskId)));
            }
            case "POST tasks/{id}/completed":
                return withLive(setStatus(find(tasks, "Task", id), "completed", body));
            case "GET tasks/{id}/canceled":
                return results(withLive(setStatus(find(tasks, "Task", id), "canceled", body)));
            case "POST shifts": {
                String driverId = string(object(body), "driver_id");
                if (driverId == null) throw new HttpError(400, "driver_id is required");
                drivers.add(driverId);
                JsonObject shift = entity(UUID.randomUUID().toString(), driverId, "active");
                shifts.put(string(shift, "id"), shift);
                return copy(shift);
            }
            case "POST shifts/{id}/end":
                return copy(setStatus(find(shifts, "Shift", id), "ended", body));
            case "POST device_logs": {
                if (!body.isJsonArray()) throw new HttpError(400, "Expected a JSON array of log lines");
                for (JsonElement line : body.getAsJsonArray()) {
                    deviceLogs.add(line.getAsString());
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("received", body.getAsJsonArray().size());
                return reply;
            }
            default:
                throw new HttpError(404, "Not found: " + route);
        }
    }

    /** Sets the status and keeps the end or completion details of the body, if any. */
    private static JsonObject setStatus(JsonObject entity, String status, JsonElement body) {
        entity.addProperty("status", status);
        if (body.isJsonObject()) copyFields(body.getAsJsonObject(), entity, "location", "completion_time");
        return entity;
    }

    /** A copy with is_driver_live: whether the driver still has a started trip or an active shift. */
    private JsonObject withLive(JsonObject entity) {
        String driverId = string(entity, "driver_id");
        boolean live = trips.values().stream().anyMatch(t -> Objects.equals(driverId, string(t, "driver_id")) && "started".equals(string(t, "status")))
                || shifts.values().stream().anyMatch(s -> Objects.equals(driverId, string(s, "driver_id")) && "active".equals(string(s, "status")));
        JsonObject reply = copy(entity);
        reply.addProperty("is_driver_live", driverId != null && live);
        return reply;
    }

    private static JsonObject entity(String id, String driverId, String status) {
        JsonObject entity = new JsonObject();
        entity.addProperty("id", id);
        entity.addProperty("driver_id", driverId);
        entity.addProperty("status", status);
        return entity;
    }

    private static JsonObject find(Map<String, JsonObject> map, String kind, String id) {
        JsonObject entity = map.get(id);
        if (entity == null) throw new HttpError(404, kind + " not found: " + id);
        return entity;
    }

    private static JsonObject results(JsonObject entity) {
        JsonArray list = new JsonArray();
        list.add(entity);
        JsonObject reply = new JsonObject();
        reply.add("results", list);
        return reply;
    }

    private static JsonElement parse(String body) {
        return body.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(body);
    }

    private static JsonObject object(JsonElement body) {
        if (!body.isJsonObject()) throw new HttpError(400, "Expected a JSON object");
        return body.getAsJsonObject();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void copyFields(JsonObject from, JsonObject to, String... names) {
        for (String name : names) {
            if (from.has(name)) to.add(name, from.get(name).deepCopy());
        }
    }

    private static JsonObject copy(JsonObject object) {
        return object == null ? null : object.deepCopy();
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
