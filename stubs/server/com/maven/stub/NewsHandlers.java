/*
 * Stand-in for the news API's news (menus, news by menu and page, one article, search), which
 * cannot be had here: answers computed from the data files in stubs/data/news and from the
 * request (the KEY header, menu, page and page size, keywords).
 */
package com.maven.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

class NewsHandlers {

    private final StubServer stub;
    private final String apiKey;

    NewsHandlers(StubServer stub) throws IOException {
        this.stub = stub;
        apiKey = new JsonParser().parse(stub.read("server.json")).getAsJsonObject().get("apiKey").getAsString();
    }

    void register(HttpServer server) {
        server.createContext("/api/menu", ex -> {
            if (keyed(ex)) StubServer.send(ex, 200, stub.read("news/menu.json"));
        });
        server.createContext("/api/articles", this::articles);
        server.createContext("/api/img/", ex -> DataHandlers.image(ex, new File(stub.data, "news/img/")));
    }

    /**
     * GET articles?menuId=&page=&pageSize= : a page of the menu's news (menuId 0 or none: every
     * menu), newest first, at most maxPageSize a page; articles/search?keywords= : the news holding
     * every keyword in title or text; articles/{id} : that article. Lists come without the text.
     */
    private void articles(HttpExchange ex) throws IOException {
        if (!keyed(ex)) return;
        JsonObject data = new JsonParser().parse(stub.read("news/articles.json")).getAsJsonObject();
        Map<String, String> query = DataHandlers.form(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/articles/search")) {
            String[] words = query.getOrDefault("keywords", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            send(ex, news(ex, data, n -> {
                if (words[0].isEmpty()) return false;
                String text = (n.get("title").getAsString() + " " + n.get("text").getAsString()).toLowerCase(Locale.ROOT);
                for (String word : words) {
                    if (!text.contains(word)) return false;
                }
                return true;
            }), 0, Integer.MAX_VALUE);
        } else if (path.startsWith("/api/articles/")) {
            String id = path.substring("/api/articles/".length());
            for (JsonObject n : news(ex, data, n -> n.get("id").getAsString().equals(id))) {
                StubServer.send(ex, 200, n.toString());
                return;
            }
            StubServer.send(ex, 404, "{\"message\":\"notícia não encontrada\"}");
        } else {
            int menuId = Integer.parseInt(query.getOrDefault("menuId", "0"));
            int size = Math.min(Integer.parseInt(query.getOrDefault("pageSize", "30")), data.get("maxPageSize").getAsInt());
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            send(ex, news(ex, data, n -> menuId == 0 || n.get("menuId").getAsInt() == menuId), (page - 1) * size, size);
        }
    }

    /** The news that pass the test, newest (highest id) first, with their images' full address. */
    private static List<JsonObject> news(HttpExchange ex, JsonObject data, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject n = e.getAsJsonObject();
            if (test.test(n)) {
                n.addProperty("imgCover", "http://" + ex.getRequestHeaders().getFirst("Host") + "/api/img/"
                        + n.get("imgCover").getAsString());
                out.add(n);
            }
        }
        out.sort(Comparator.comparingInt((JsonObject n) -> n.get("id").getAsInt()).reversed());
        return out;
    }

    /** Sends {"news": [...]} with count news from first on, without their text. */
    private static void send(HttpExchange ex, List<JsonObject> list, int first, int count) throws IOException {
        JsonArray news = new JsonArray();
        for (int i = Math.max(first, 0); i < list.size() && news.size() < count; i++) {
            JsonObject n = list.get(i);
            n.remove("menuId");
            n.remove("text");
            news.add(n);
        }
        JsonObject content = new JsonObject();
        content.add("news", news);
        StubServer.send(ex, 200, content.toString());
    }

    private boolean keyed(HttpExchange ex) throws IOException {
        if (apiKey.equals(ex.getRequestHeaders().getFirst("KEY"))) return true;
        StubServer.send(ex, 401, "{\"message\":\"chave inválida\"}");
        return false;
    }

}
