/*
 * Stand-in for the library (acervo), media, text-mode and account webservices, which cannot be
 * had here: answers computed from the data files in stubs/data/library, media, subjects and
 * users.json and from the request (the publication in the "key" header, filters, pages, users).
 */
package com.maven.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

class DataHandlers {

    /** Results of one page of the library search. */
    static final int SEARCH_PAGE_SIZE = 2;

    private final File data;
    /** The users of users.json and those registered since the start. */
    private final JsonArray users;

    DataHandlers(File data) throws IOException {
        this.data = data;
        users = array("users.json");
    }

    void register(HttpServer server) {
        server.createContext("/acervo/capas", ex -> send(ex, editions(ex, e -> true)));
        server.createContext("/acervo/eventos", ex -> send(ex, strip(byKey(ex, array("library/events.json")))));
        server.createContext("/acervo/eventos/edicoes", this::eventEditions);
        server.createContext("/acervo/cadernos", ex -> send(ex, strip(byKey(ex, array("library/books.json")))));
        server.createContext("/acervo/pesquisa", this::search);
        server.createContext("/acervo/img/", ex -> image(ex, new File(data, "library/img/")));
        server.createContext("/midia/img/", ex -> image(ex, new File(data, "media/img/")));
        server.createContext("/midia/youtube", ex -> media(ex, "media/youtube.json"));
        server.createContext("/midia/spotify", ex -> media(ex, "media/spotify.json"));
        server.createContext("/modotexto/materias", this::subjects);
        server.createContext("/conta/login", this::login);
        server.createContext("/conta/entrar", this::oldLogin);
        server.createContext("/conta/token", this::token);
        server.createContext("/conta/cadastro", this::register);
        server.createContext("/conta/senha", this::recovery);
        server.createContext("/paginas/", this::page);
    }

    // ----- library

    /** The publication's editions that pass the test, newest first, as library items. */
    private JsonArray editions(HttpExchange ex, Predicate<JsonObject> test) throws IOException {
        List<JsonObject> list = sorted(byKey(ex, array("library/editions.json")), "date", false);
        JsonArray out = new JsonArray();
        for (JsonObject e : list) {
            if (test.test(e)) {
                JsonObject item = new JsonObject();
                item.add("cd", e.get("cd"));
                item.add("ed", e.get("ed"));
                item.add("title", e.get("title"));
                item.addProperty("cover_thumb", url(ex, "/acervo/img/" + e.get("cover").getAsString()));
                item.add("date", e.get("date"));
                item.addProperty("pageId", -1);
                out.add(item);
            }
        }
        return out;
    }

    private void eventEditions(HttpExchange ex) throws IOException {
        String id = ex.getRequestHeaders().getFirst("idEvento");
        send(ex, editions(ex, e -> {
            for (JsonElement event : e.getAsJsonArray("eventos")) {
                if (event.getAsString().equals(id)) {
                    return true;
                }
            }
            return false;
        }));
    }

    /**
     * Pages of the publication's editions: keyword (any of its words), exactKeyword (the phrase),
     * exactKeywords (all of its words), removeKeyword (none of its words), cadernos (the section),
     * startDate/endDate (dd/MM/yyyy HH:mm), ordem (asc, else newest first), pgNumber (from 1).
     */
    private void search(HttpExchange ex) throws IOException {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String keyword = form.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        String phrase = form.getOrDefault("exactKeyword", "").toLowerCase(Locale.ROOT);
        String all = form.getOrDefault("exactKeywords", "").toLowerCase(Locale.ROOT);
        String none = form.getOrDefault("removeKeyword", "").toLowerCase(Locale.ROOT);
        String book = form.get("cadernos");
        long start = time(form.get("startDate"), "dd/MM/yyyy HH:mm", Long.MIN_VALUE);
        long end = time(form.get("endDate"), "dd/MM/yyyy HH:mm", Long.MAX_VALUE);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject e : sorted(byKey(ex, array("library/editions.json")), "date", "asc".equals(form.get("ordem")))) {
            long date = time(e.get("date").getAsString(), "yyyy-MM-dd'T'HH:mm:ss", 0);
            for (JsonElement p : e.getAsJsonArray("paginas")) {
                JsonObject page = p.getAsJsonObject();
                String text = page.get("texto").getAsString().toLowerCase(Locale.ROOT);
                List<String> words = Arrays.asList(text.split("[^\\p{L}\\p{N}]+"));
                if ((keyword.isEmpty() || Arrays.stream(keyword.split("\\s+")).anyMatch(words::contains))
                        && text.contains(phrase)
                        && (all.isEmpty() || Arrays.stream(all.split("\\s+")).allMatch(words::contains))
                        && (none.isEmpty() || Arrays.stream(none.split("\\s+")).noneMatch(words::contains))
                        && (book == null || book.equalsIgnoreCase(page.get("caderno").getAsString()))
                        && date >= start && date <= end) {
                    JsonObject item = new JsonObject();
                    item.add("cd", e.get("cd"));
                    item.add("issueEd", e.get("ed"));
                    item.add("title", e.get("title"));
                    item.addProperty("cover_thumb", url(ex, "/acervo/img/" + e.get("cover").getAsString()));
                    item.add("dateOnTop", e.get("date"));
                    item.add("pageId", page.get("pageId"));
                    item.add("texto", page.get("texto"));
                    hits.add(item);
                }
            }
        }
        int pg = Integer.parseInt(form.getOrDefault("pgNumber", "1"));
        JsonArray list = new JsonArray();
        hits.stream().skip((long) (pg - 1) * SEARCH_PAGE_SIZE).limit(SEARCH_PAGE_SIZE).forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("totalPages", (hits.size() + SEARCH_PAGE_SIZE - 1) / SEARCH_PAGE_SIZE);
        answer.add("listIssue", list);
        StubServer.send(ex, 200, answer.toString());
    }

    // ----- media and text mode

    /** The publication's media, newest first, thumbnails as URLs of this server. */
    private void media(HttpExchange ex, String file) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonObject m : sorted(byKey(ex, array(file)), "date", false)) {
            m.remove("cd");
            m.addProperty("thumbnail", url(ex, "/midia/img/" + m.get("thumbnail").getAsString()));
            out.add(m);
        }
        send(ex, out);
    }

    /** The articles of edition idEdicao, when cd and data (yyyy-MM-dd) are the edition's. */
    private void subjects(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        File file = new File(data, "subjects/" + query.getOrDefault("idEdicao", "").replaceAll("\\W", "") + ".xml");
        String answer = "<materias/>";
        if (file.isFile()) {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
                if (root.getAttribute("cd").equals(query.get("cd")) && root.getAttribute("data").equals(query.get("data"))) {
                    answer = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        StubServer.send(ex, 200, answer);
    }

    // ----- account

    /** The user whose e-mail or username is the given name. */
    private JsonObject user(String name) {
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(name) || user.get("username").getAsString().equals(name)) {
                return user;
            }
        }
        return null;
    }

    /**
     * JSON login: {"username","password"}, or {"username","engine","token"} (a social sign-in, for a
     * known e-mail that the provider's token stands for), in; the user and its token out, or 401.
     */
    private void login(HttpExchange ex) throws IOException {
        JsonObject body = StubServer.body(ex);
        JsonObject user = user(body.has("username") ? body.get("username").getAsString() : "");
        String password = body.has("password") ? body.get("password").getAsString() : null;
        String token = body.has("token") ? body.get("token").getAsString() : null;
        if (user == null || (body.has("engine")
                ? !user.get("email").getAsString().equalsIgnoreCase(socialEmail(body.get("engine").getAsString(), token))
                : !user.get("password").getAsString().equals(password))) {
            StubServer.send(ex, 401, "{\"message\":\"usuário ou senha inválidos\"}");
            return;
        }
        JsonObject usuario = new JsonObject();
        for (String field : new String[]{"id", "nome", "email", "token", "tipo", "foto"}) {
            usuario.add(field, user.get(field));
        }
        JsonObject answer = new JsonObject();
        answer.add("usuario", usuario);
        answer.add("token", user.get("token"));
        StubServer.send(ex, 200, answer.toString());
    }

    /**
     * Old login: GET ?username=…&password=…, or &engine=… (a social sign-in, no password) for a
     * known e-mail. "false", or {"logged":true,"token","email","username"}.
     */
    private void oldLogin(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        JsonObject user = user(query.getOrDefault("username", ""));
        String password = query.get("password");
        if (user == null || (password == null ? query.get("engine") == null : !user.get("password").getAsString().equals(password))) {
            StubServer.send(ex, 200, "false");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("logged", true);
        answer.add("token", user.get("token"));
        answer.add("email", user.get("email"));
        answer.add("username", user.get("username"));
        StubServer.send(ex, 200, answer.toString());
    }

    /**
     * The e-mail a social sign-in's token stands for: a Google ID token names it in its payload, a
     * Facebook access token is an account's of facebook.json; else null.
     */
    private String socialEmail(String engine, String token) throws IOException {
        if (token == null) {
            return null;
        }
        if ("google".equals(engine)) {
            String[] parts = token.split("\\.");
            return parts.length < 2 ? null : new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject().get("email").getAsString();
        }
        JsonObject account = "facebook".equals(engine) ? FacebookStandIn.account(data, "token", token) : null;
        return account == null ? null : account.get("email").getAsString();
    }

    /** 200 when the authorization header is a user's token, else 401. */
    private void token(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("authorization");
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("token").getAsString().equals(token)) {
                StubServer.send(ex, 200, "{\"status\":\"ok\"}");
                return;
            }
        }
        StubServer.send(ex, 401, "{\"message\":\"token inválido\"}");
    }

    /** Form username, email, password: adds the user, 409 for a known e-mail, 400 for an empty field. */
    private void register(HttpExchange ex) throws IOException {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = form.getOrDefault("username", ""), email = form.getOrDefault("email", ""), password = form.getOrDefault("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            StubServer.send(ex, 400, "{\"message\":\"campos obrigatórios\"}");
            return;
        }
        synchronized (users) {
            if (user(email) != null) {
                StubServer.send(ex, 409, "{\"message\":\"e-mail já cadastrado\"}");
                return;
            }
            JsonObject user = new JsonObject();
            user.addProperty("id", users.size() + 1);
            user.addProperty("nome", name);
            user.addProperty("username", email);
            user.addProperty("email", email);
            user.addProperty("password", password);
            user.addProperty("token", UUID.randomUUID().toString());
            user.addProperty("tipo", "");
            user.addProperty("foto", "");
            users.add(user);
        }
        StubServer.send(ex, 200, "{\"status\":\"ok\"}");
    }

    /** ?userEmail=…: 200 for a known e-mail (the mail would go out), else 404. */
    private void recovery(HttpExchange ex) throws IOException {
        JsonObject user = user(form(ex.getRequestURI().getRawQuery()).getOrDefault("userEmail", ""));
        StubServer.send(ex, user == null ? 404 : 200, user == null ? "{\"message\":\"e-mail desconhecido\"}" : "{\"status\":\"ok\"}");
    }

    // ----- pages

    /** The site's pages shown in the app's web screen (terms of use, privacy): paginas/<name>.html. */
    private void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll(".*/", "");
        File file = new File(data, "paginas/" + name);
        if (!name.matches("[\\w-]+\\.html") || !file.isFile()) {
            html(ex, 404, "<html><body>Página não encontrada</body></html>");
            return;
        }
        html(ex, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, int status, String page) throws IOException {
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ----- helpers

    private JsonArray array(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(data, name).toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    /** The entries of the publication in the "key" header. */
    private static List<JsonObject> byKey(HttpExchange ex, JsonArray all) {
        String key = ex.getRequestHeaders().getFirst("key");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all) {
            if (e.getAsJsonObject().get("cd").getAsString().equals(key)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The entries without their publication code. */
    private static JsonArray strip(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            o.remove("cd");
            out.add(o);
        }
        return out;
    }

    private static List<JsonObject> sorted(List<JsonObject> list, String field, boolean ascending) {
        Comparator<JsonObject> order = Comparator.comparing(o -> o.get(field).getAsString());
        list.sort(ascending ? order : order.reversed());
        return list;
    }

    private static long time(String text, String format, long absent) {
        if (text == null || text.isEmpty()) {
            return absent;
        }
        try {
            return new SimpleDateFormat(format, Locale.ROOT).parse(text).getTime();
        } catch (ParseException e) {
            return absent;
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private static String url(HttpExchange ex, String path) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + path;
    }

    /** The PNG of the folder the request's last path segment names. */
    static void image(HttpExchange ex, File folder) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll(".*/", "");
        File file = new File(folder, name);
        if (!name.matches("[\\w-]+\\.png") || !file.isFile()) {
            StubServer.send(ex, 404, "{\"message\":\"imagem não encontrada\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().add("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void send(HttpExchange ex, JsonArray list) throws IOException {
        StubServer.send(ex, 200, list.toString());
    }
}
