/*
 * Stand-in for the catalogue and editions webservice, its files (page PDFs, covers), the
 * videoteca and the subscriber club, which cannot be had here. Part of StubServer: answers from
 * the data files in stubs/data/catalogue and from the request.
 */
package com.maven.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

class CatalogueHandlers {

    private final StubServer stub;

    CatalogueHandlers(StubServer stub) {
        this.stub = stub;
    }

    /**
     * GET ?cd= : the catalogue without the editions' index and pages; ?cd=&ed= : that edition
     * with them (no Edicao when the publication has no such edition); ?cd=&ano= : the
     * publication's editions dated in that year. An unknown cd is 404.
     */
    void publish(HttpExchange ex) throws IOException {
        Map<String, String> q = DataHandlers.form(ex.getRequestURI().getRawQuery());
        Document doc = catalogue();
        Element revista = revista(doc, q.get("cd"));
        if (revista == null) {
            StubServer.send(ex, 404, "publicação desconhecida");
            return;
        }
        if (q.get("ed") == null && q.get("ano") == null) {
            for (String name : new String[]{"Indices", "Paginas"}) {
                NodeList list = doc.getElementsByTagName(name);
                while (list.getLength() > 0)
                    list.item(0).getParentNode().removeChild(list.item(0));
            }
            StubServer.send(ex, 200, xml(doc));
            return;
        }
        Document answer = parse(null);
        Element edicoes = (Element) answer.appendChild(answer.createElement("Edicoes"));
        NodeList editions = revista.getElementsByTagName("Edicao");
        for (int i = 0; i < editions.getLength(); i++) {
            Element edicao = (Element) editions.item(i);
            int year = Instant.ofEpochMilli(Long.parseLong(edicao.getAttribute("dataEpoch")))
                    .atZone(ZoneOffset.UTC).getYear();
            boolean wanted = q.get("ed") != null ? edicao.getAttribute("ed").equals(q.get("ed"))
                    : String.valueOf(year).equals(q.get("ano"));
            if (wanted) {
                // A year lists the editions only; one edition comes with its index and pages.
                Element copy = (Element) answer.importNode(edicao, q.get("ed") != null);
                copy.setAttribute("cd", revista.getAttribute("cd"));
                edicoes.appendChild(copy);
            }
        }
        StubServer.send(ex, 200, xml(answer));
    }

    /** GET /flip/arquivos/NAME: a file of stubs/data/catalogue/arquivos. */
    void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/flip/arquivos/".length());
        File file = new File(stub.data, "catalogue/arquivos/" + name);
        if (name.contains("/") || !file.isFile()) {
            StubServer.send(ex, 404, "arquivo não encontrado");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().add("Content-Type", name.endsWith(".pdf") ? "application/pdf" : "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * POST form ep, status, pg, categoria: the videos of that status and category ("0": all), a
     * page of pageSize; none for another ep.
     */
    void videoteca(HttpExchange ex) throws IOException {
        Map<String, String> f = DataHandlers.form(body(ex));
        JsonObject data = json("catalogue/videoteca.json");
        int size = data.get("pageSize").getAsInt();
        int first = (Integer.parseInt(f.getOrDefault("pg", "1")) - 1) * size;
        JsonArray answer = new JsonArray();
        int n = 0;
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject video = e.getAsJsonObject();
            if (data.get("ep").getAsString().equals(f.get("ep"))
                    && video.get("status").getAsString().equals(f.get("status"))
                    && ("0".equals(f.get("categoria")) || video.get("categoria").getAsString().equals(f.get("categoria")))
                    && n++ >= first && answer.size() < size)
                answer.add(video);
        }
        StubServer.send(ex, 200, answer.toString());
    }

    /** POST form ep, status: the categories of that status; none for another ep. */
    void videotecaCategories(HttpExchange ex) throws IOException {
        Map<String, String> f = DataHandlers.form(body(ex));
        JsonObject data = json("catalogue/videoteca.json");
        JsonArray answer = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categorias")) {
            if (data.get("ep").getAsString().equals(f.get("ep"))
                    && e.getAsJsonObject().get("status").getAsString().equals(f.get("status")))
                answer.add(e);
        }
        StubServer.send(ex, 200, answer.toString());
    }

    /** GET, headers key (a publication's cd) and titulo: the offers whose title holds titulo. */
    void club(HttpExchange ex) throws IOException {
        if (!knownKey(ex))
            return;
        String titulo = ex.getRequestHeaders().getFirst("titulo");
        JsonArray items = new JsonArray();
        for (JsonElement e : json("catalogue/clube.json").getAsJsonArray("ofertas")) {
            String title = e.getAsJsonObject().get("title").getAsString();
            if (titulo == null || title.toLowerCase().contains(titulo.toLowerCase()))
                items.add(e);
        }
        JsonObject answer = new JsonObject();
        answer.add("listCardItem", items);
        StubServer.send(ex, 200, answer.toString());
    }

    /** The page of an offer (its link in clube.json): its title. */
    void offer(HttpExchange ex) throws IOException {
        for (JsonElement e : json("catalogue/clube.json").getAsJsonArray("ofertas")) {
            JsonObject offer = e.getAsJsonObject();
            if (offer.get("link").getAsString().endsWith(ex.getRequestURI().getPath())) {
                DataHandlers.html(ex, 200, "<html><body><h1>" + offer.get("title").getAsString() + "</h1></body></html>");
                return;
            }
        }
        DataHandlers.html(ex, 404, "<html><body>Oferta não encontrada</body></html>");
    }

    /** GET ?cpf= (a member's CPF or e-mail), header key: the member's card data, else 404. */
    void cpf(HttpExchange ex) throws IOException {
        if (!knownKey(ex))
            return;
        String cpf = DataHandlers.form(ex.getRequestURI().getRawQuery()).get("cpf");
        for (JsonElement e : json("catalogue/clube.json").getAsJsonArray("socios")) {
            JsonObject member = e.getAsJsonObject();
            if (member.get("cpf").getAsString().equals(cpf) || member.get("email").getAsString().equals(cpf)) {
                JsonObject answer = new JsonObject();
                answer.add("data", member.get("data"));
                answer.add("cpf", member.get("cpf"));
                answer.add("name", member.get("name"));
                StubServer.send(ex, 200, answer.toString());
                return;
            }
        }
        StubServer.send(ex, 404, "{\"message\":\"CPF não encontrado\"}");
    }

    private boolean knownKey(HttpExchange ex) throws IOException {
        if (revista(catalogue(), ex.getRequestHeaders().getFirst("key")) != null)
            return true;
        StubServer.send(ex, 401, "{\"message\":\"chave inválida\"}");
        return false;
    }

    private Document catalogue() throws IOException {
        return parse(stub.read("catalogue/catalogo.xml"));
    }

    /** The document of the text, or a new empty one for null. */
    private static Document parse(String text) throws IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return text == null ? builder.newDocument()
                    : builder.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element revista(Document doc, String cd) {
        NodeList list = doc.getElementsByTagName("Revista");
        for (int i = 0; i < list.getLength(); i++) {
            if (((Element) list.item(i)).getAttribute("cd").equals(cd))
                return (Element) list.item(i);
        }
        return null;
    }

    private static String xml(Node doc) throws IOException {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private JsonObject json(String name) throws IOException {
        return new JsonParser().parse(stub.read(name)).getAsJsonObject();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

}
