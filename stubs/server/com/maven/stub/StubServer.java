/*
 * Stand-in for the app's backends (news API, device registration), which cannot be had here:
 * a small HTTP server on this machine that answers from the data files in stubs/data and from the
 * request. Tests and the launcher start it in-process; the app's URL strings point at it.
 */
package com.maven.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    public static final int PORT = 8089;

    private final HttpServer server;
    final File data;
    private final JsonObject settings;
    /** Registered devices: device key to user id. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Push installs: device key to install key, and install key to the token it was authorized with. */
    public final Map<String, String> installs = new ConcurrentHashMap<>();
    public final Map<String, String> authorized = new ConcurrentHashMap<>();
    /** Every location body received. */
    public final List<JsonObject> locations = new CopyOnWriteArrayList<>();

    public StubServer(File data) throws IOException {
        this.data = data;
        settings = new JsonParser().parse(read("server.json")).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/labels", this::labels);
        server.createContext("/device/registerDevice", this::registerDevice);
        server.createContext("/api/app", this::app);
        new DataHandlers(data).register(server);
        server.createContext("/flip/publicacoes", new CatalogueHandlers(this)::publish);
        server.createContext("/flip/arquivos/", new CatalogueHandlers(this)::file);
        server.createContext("/flip/videoteca", new CatalogueHandlers(this)::videoteca);
        server.createContext("/flip/videoteca/categorias", new CatalogueHandlers(this)::videotecaCategories);
        server.createContext("/flip/clube", new CatalogueHandlers(this)::club);
        server.createContext("/flip/clube/cpf", new CatalogueHandlers(this)::cpf);
        new NewsHandlers(this).register(server);
        server.createContext("/clube/ofertas/", new CatalogueHandlers(this)::offer);
        server.createContext("/facebook/", new FacebookStandIn(data)::graph);
    }

    /** Starts a server on the data files of the checkout. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer(new File(System.getProperty("stub.data", "stubs/data")));
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private void labels(HttpExchange ex) throws IOException {
        if (!settings.get("apiKey").getAsString().equals(ex.getRequestHeaders().getFirst("KEY"))) {
            send(ex, 401, "{\"message\":\"chave inválida\"}");
            return;
        }
        send(ex, 200, read("labels.json"));
    }

    private void registerDevice(HttpExchange ex) throws IOException {
        if (!settings.get("authorization").getAsString().equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"message\":\"dispositivo não autorizado\"}");
            return;
        }
        JsonObject body = body(ex);
        // A registered user (with its id) sends its location; a new device sends its key.
        if (!body.has("user") || body.getAsJsonObject("user").has("id")
                || !body.getAsJsonObject("user").has("deviceKey")) {
            locations.add(body);
            send(ex, 200, "{\"status\":\"ok\"}");
            return;
        }
        JsonObject user = body.getAsJsonObject("user");
        String id = devices.computeIfAbsent(user.get("deviceKey").getAsString(),
                k -> String.valueOf(devices.size() + 1));
        user.addProperty("id", id);
        JsonObject answer = new JsonObject();
        answer.add("user", user);
        send(ex, 200, answer.toString());
    }

    /** GET app?device=… registers an install once; GET app/{chave}?token=… authorizes a known one. */
    private void app(HttpExchange ex) throws IOException {
        if (!settings.get("apiKey").getAsString().equals(ex.getRequestHeaders().getFirst("KEY"))) {
            send(ex, 401, "{\"message\":\"chave inválida\"}");
            return;
        }
        Map<String, String> query = DataHandlers.form(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        if (path.startsWith("/api/app/")) {
            String chave = path.substring("/api/app/".length());
            if (installs.containsValue(chave) && query.get("token") != null) {
                authorized.put(chave, query.get("token"));
                answer.addProperty("chave", chave);
            } else {
                answer.addProperty("message", "Instalação não encontrada");
            }
        } else if (query.get("device") == null) {
            answer.addProperty("message", "Dispositivo não informado");
        } else if (installs.containsKey(query.get("device"))) {
            answer.addProperty("message", "Instalação já registrada");
        } else {
            String chave = "inst-" + (installs.size() + 1);
            installs.put(query.get("device"), chave);
            answer.addProperty("chave", chave);
        }
        send(ex, 200, answer.toString());
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        JsonElement json = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8"
                : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on http://localhost:" + PORT + "/");
    }
}
