package com.maven.mavenflip.parser;

import android.util.Log;

import com.maven.mavenflip.model.Issue;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the editions of an edition document (the webservice's answer to ?cd=&ed= or ?cd=&ano=):
 * each Edicao element, with the catalogue's attribute names plus cd, id, capaedicao, acesso and
 * linkshare. Its Indice and Pagina children are read by PagesXmlParser.
 */
public class IssuesXmlParser {

    /**
     * The editions in document order; empty when there is none or the document is malformed.
     */
    public List<Issue> parseXml(InputStream input) {
        List<Issue> issues = new ArrayList<>();
        try {
            // SAX with only startElement handled, so each Edicao's attributes are read and its
            // children are skipped.
            SAXParserFactory.newInstance().newSAXParser().parse(input, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // Matched on qName as written in the document, including any prefix.
                    if ("Edicao".equals(qName))
                        issues.add(issue(attributes));
                }
            });
        } catch (Exception e) {
            Log.e("IssuesXmlParser", "edition document not read", e);
            // On any error the editions read before it are dropped too, so callers get all or
            // nothing.
            issues.clear();
        }
        return issues;
    }

    private static Issue issue(Attributes a) {
        Issue issue = new Issue();
        // getValue gives null for a missing attribute. Only acesso and linkshare are turned into
        // "".
        issue.setCd(a.getValue("cd"));
        issue.setId(a.getValue("id"));
        issue.setEd(a.getValue("ed"));
        issue.setNumero(a.getValue("numero"));
        issue.setTitulo(a.getValue("titulo"));
        issue.setPeriodicidade(a.getValue("periodicidade"));
        issue.setDataDesc(a.getValue("dataDescricao"));
        issue.setMetatags(a.getValue("metatags"));
        issue.setDataText(a.getValue("data"));
        issue.setDescription(a.getValue("descricao"));
        issue.setSku(a.getValue("cp"));
        issue.setData(number(a.getValue("dataEpoch")));
        issue.setDataUpdate(number(a.getValue("dataUpdate")));
        issue.setBytes(number(a.getValue("bytes")));
        issue.setAdMagSmart(a.getValue("adMagSmart"));
        issue.setPreview(a.getValue("preview"));
        issue.setCategorias(a.getValue("categorias"));
        issue.setCapaedicao(a.getValue("capaedicao"));
        issue.setAcesso(a.getValue("acesso"));
        issue.setLinkshare(a.getValue("linkshare"));
        return issue;
    }

    /**
     * A missing or non-numeric value reads as 0.
     */
    static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
