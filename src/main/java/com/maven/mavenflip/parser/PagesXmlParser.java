package com.maven.mavenflip.parser;

import android.util.Log;

import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.TextItemSearch;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the index and the pages of an edition document: Indice (titulo, pageid, numero) and
 * Pagina (pageid, numero, pdf, thumb) with the Texto items on it (x, y, width, height, and the
 * text). Each page takes the ed of its enclosing Edicao.
 */
public class PagesXmlParser {

    public static class Result {
        private final List<Index> indexes = new ArrayList<>();
        private final List<Page> pages = new ArrayList<>();

        public List<Index> getIndexes() {
            return indexes;
        }

        public List<Page> getPages() {
            return pages;
        }
    }

    /**
     * Empty lists when the document has no index or pages, or is malformed.
     */
    public Result parseXml(InputStream input) {
        Result result = new Result();
        try {
            // Elements are matched by qName, the name as the parser reports it. The default
            // factory is not namespace-aware, so that is the name as written in the document.
            SAXParserFactory.newInstance().newSAXParser().parse(input, new DefaultHandler() {
                private String ed;
                private Page page;
                /** The text item being read, null outside a Texto. */
                private TextItemSearch item;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes a) {
                    if ("Edicao".equals(qName)) {
                        ed = a.getValue("ed");
                    } else if ("Indice".equals(qName)) {
                        Index index = new Index();
                        index.setTitle(a.getValue("titulo"));
                        index.setPageId(number(a, "pageid"));
                        index.setPageNumber(number(a, "numero"));
                        result.indexes.add(index);
                    } else if ("Pagina".equals(qName)) {
                        page = new Page();
                        // A page takes the ed of the last Edicao started. A Pagina before any
                        // Edicao gets null.
                        page.setEd(ed);
                        page.setPageId(number(a, "pageid"));
                        page.setPageNumber(number(a, "numero"));
                        page.setPdf(a.getValue("pdf"));
                        page.setThumb(a.getValue("thumb"));
                        result.pages.add(page);
                    } else if ("Texto".equals(qName) && page != null) {
                        item = new TextItemSearch();
                        item.setX(number(a, "x"));
                        item.setY(number(a, "y"));
                        item.setWidth(number(a, "width"));
                        item.setHeight(number(a, "height"));
                        // The text starts empty so that characters can append every chunk to it.
                        item.setText("");
                        page.getTextItems().add(item);
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // SAX may hand the text over in several chunks.
                    if (item != null)
                        item.setText(item.getText() + new String(ch, start, length));
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // Clearing item keeps whitespace between elements, and text after the Texto,
                    // off the item.
                    if ("Texto".equals(qName))
                        item = null;
                }
            });
        } catch (Exception e) {
            Log.e("PagesXmlParser", "edition document not read", e);
            // A fresh Result, not the partial one, so a document failing halfway yields empty
            // lists rather than the pages read before the error.
            return new Result();
        }
        return result;
    }

    private static int number(Attributes a, String name) {
        return (int) IssuesXmlParser.number(a.getValue(name));
    }
}
