/*
 * Builds publications, their editions, banners and a theme from an XML feed read through SAX
 * callbacks. Attributes of a Cliente element are held in handler fields and a Theme. Each Revista
 * element then becomes a PublishIssue that copies those client values, so a Cliente must come
 * before any Revista. Edicao elements are appended to the most recently opened Revista, and Banner
 * elements are sorted by nesting depth into app-level or per-publication lists. When a Revista
 * closes, its banners are attached and it joins publishList. After parsing, callers read the
 * results with getPublishs, getBanners and getTheme.
 */
package com.maven.mavenflip.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.maven.mavenflip.events.EventMenuJson;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.PublishIssue;
import com.maven.mavenflip.model.Theme;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PublishParserHandler extends DefaultHandler {
    private Context mContext;
    /**
     * Finished publications, added in document order as each Revista element closes.
     */
    private ArrayList publishList = new ArrayList();
    /**
     * Banners found at depth 3. They stay here for the whole parse and are returned by getBanners.
     */
    private ArrayList bannerAppList = new ArrayList();
    /**
     * Banners found at depth 5 for the Revista currently open. After each Revista closes this
     * field is given a fresh list, so each publication keeps only its own banners.
     */
    private ArrayList bannerPublishList = new ArrayList();
    /**
     * The last Revista started. An Edicao element must come after a Revista, otherwise this is
     * null and getCd throws.
     */
    private PublishIssue publishAtual;
    private String cliente;
    private String ep;
    private Theme theme;
    private String installUrl;
    private String pushUrl;
    private String postItUrl;
    private String registerUrl;
    private String cadastroUrl;
    private String forgetUrl;
    /**
     * Raw attribute text. Each Revista compares it to "true" case-insensitively, so it must have
     * been set by a Cliente first.
     */
    private String allowRegister;
    private String allowForget;
    private String permissionsUrl;
    private String contactUrl;
    private String urlForgetUsername;

    /**
     * Names of the open elements. Its top tells characters which element the text belongs to.
     */
    private Stack<String> elementStack = new Stack<String>();
    /**
     * Holds each Revista between its start and end tags. endElement pops it to finish it.
     */
    private Stack<Object> objectStack = new Stack<Object>();

    boolean firstBanners = false;
    /**
     * Current element depth, counting the element being opened, so the root element is depth 1.
     */
    private int nivel = 0;

    public PublishParserHandler(Context context) {
        mContext = context;
    }

    @Override
    public void startDocument() throws SAXException {}

    @Override
    public void endDocument() throws SAXException {}

    /** Gets invoked when the xml start tag is encountered **/
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Incremented before the Banner check, so a Banner that is a child of the root's child is
        // seen at depth 3.
        nivel = nivel + 1;
        elementStack.push(qName);

        if ("Banner".equals(qName)) {
            Banner banner = new Banner();

            if (attributes != null && attributes.getLength() > 0) {
                // Integer.valueOf throws NumberFormatException if height or width is missing or
                // not numeric, and that aborts the parse.
                banner.setHeight(Integer.valueOf(attributes.getValue("height")));
                banner.setWidth(Integer.valueOf(attributes.getValue("width")));
                banner.setLink(attributes.getValue("link"));
                banner.setType(attributes.getValue("tipo"));
                banner.setSrc(attributes.getValue("src"));
                banner.setMedia(attributes.getValue("midia"));

                // A Banner at any other depth is built but kept in neither list.
                if (nivel == 3)
                    this.bannerAppList.add(banner);
                else if (nivel == 5) {

                    this.bannerPublishList.add(banner);
                }
            }
        }

        if ("Cliente".equals(qName)) {
            if (attributes != null && attributes.getLength() > 0) {
                this.cliente = attributes.getValue("nome");
                this.ep = attributes.getValue("ep");
                this.installUrl = attributes.getValue("installUrl");
                this.pushUrl = attributes.getValue("pushUrl");
                this.postItUrl = attributes.getValue("postItUrl");
                this.registerUrl = attributes.getValue("registerUrl");
                this.cadastroUrl = attributes.getValue("cadastroUrl");
                this.forgetUrl = attributes.getValue("forgetUrl");
                this.urlForgetUsername = attributes.getValue("urlForgetUsername");
                this.allowRegister = attributes.getValue("allowRegister");
                this.allowForget = attributes.getValue("allowForget");
                this.permissionsUrl = attributes.getValue("permissionsUrl");
                this.contactUrl = attributes.getValue("contactUrl");

                // A local Theme shadows the field. It is assigned to the field only after all its
                // values are set.
                Theme theme = new Theme();
                theme.setUrlTheme(attributes.getValue("urltheme"));
                theme.setFontColor(attributes.getValue("fontcolor"));
                System.out.println("font: "+attributes.getValue("fontcolor"));
                theme.setLineColor(attributes.getValue("linecolor"));
                // SystemBarWhite must be present on every Cliente that has attributes, since
                // equalsIgnoreCase is called on the value directly.
                theme.setSystemBarWhite(attributes.getValue("SystemBarWhite").equalsIgnoreCase("true"));

                // Each Cliente with attributes replaces the previous theme, so the last one wins.
                this.theme = theme;

            }
        }

        if ("Revista".equals(qName)) {

            PublishIssue pub = new PublishIssue();

            if (attributes != null && attributes.getLength() > 0) {
                pub.setTitulo(attributes.getValue("titulo"));
                pub.setCapa(attributes.getValue("capaThumb"));
                pub.setCd(attributes.getValue("cd"));
                pub.setType(attributes.getValue("tipo"));
                pub.setPeriodicidade(attributes.getValue("periodicidade"));
                // categoria must be a numeric attribute. Integer.valueOf throws otherwise.
                pub.setCategoria(Integer.valueOf(attributes.getValue("categoria")));
                pub.setCliente(this.cliente);
                pub.setEp(this.ep);
                pub.setInstallUrl(this.installUrl);
                pub.setPushUrl(this.pushUrl);
                pub.setPostItUrl(this.postItUrl);
                // Throws NullPointerException unless an earlier Cliente supplied allowForget, and
                // the same holds for allowRegister on the next line.
                pub.setAllowForget(allowForget.equalsIgnoreCase("true"));
                pub.setAllowRegister(allowRegister.equalsIgnoreCase("true"));
                pub.setForgetUrl(forgetUrl);
                pub.setRegisterUrl(registerUrl);
                pub.setCadastroUrl(cadastroUrl);
                pub.setUrlForgetUsername(this.urlForgetUsername);
                pub.setPermissionUrl(this.permissionsUrl);
                pub.setContactUrl(this.contactUrl);

                pub.setPrefix(attributes.getValue("prefixo"));
                pub.setSobre(attributes.getValue("sobre"));
                pub.setBackgroundlandscape(attributes.getValue("background-landscape"));
                pub.setBackgroundportrait(attributes.getValue("background-portrait"));
                pub.setLojaProdutoUrl(attributes.getValue("lojaProdutoUrl"));

                pub.setCategoryIssueUrl(attributes.getValue("categoryIssueUrl"));

                // An absent attribute gives false. parseBoolean returns true only for "true", in
                // any letter case.
                pub.setBackgroundIssue(attributes.getValue("Background-Edicao") != null
                        ? Boolean.parseBoolean(attributes.getValue("Background-Edicao")) : false);
                // Passes "" when absent, because the color setters call isEmpty and would throw on
                // null.
                pub.setBackgroundIssueColor(attributes.getValue("Background-Edicao-Cor") != null
                        ? attributes.getValue("Background-Edicao-Cor") : "");
                pub.setBackgroundIssueFontColor(attributes.getValue("Background-Edicao-Font") != null
                        ? attributes.getValue("Background-Edicao-Font") : "");

                if (pub.getCategoryIssueUrl() != null && !pub.getCategoryIssueUrl().isEmpty()) {
                    // Blocking network fetch run inside the parse. A failed fetch yields null, and
                    // the stored menu stays as it was.
                    String menuJson = getCategoryIssueJson(pub.getCategoryIssueUrl());
                    if (menuJson != null) {
                        SharedPreferences.Editor editor =
                                PreferenceManager.getDefaultSharedPreferences(mContext)
                                        .edit();
                        // Each Revista with a successful fetch overwrites the same key, so the
                        // last one wins. apply writes to disk asynchronously.
                        editor.putString("menuJson", menuJson).apply();

                        // Listeners get the same JSON that was just stored.
                        EventBus.getDefault().post(new EventMenuJson(menuJson));
                    }
                }

            }
            // Pushed even when the element had no attributes, so the pop in endElement always
            // finds a matching object.
            publishAtual = pub;
            objectStack.push(publishAtual);
        }
        else if ("Edicao".equals(qName)) {
            if (attributes != null && attributes.getLength() > 0) {
                Issue edicao = new Issue();
                // Each edition carries the code of the publication it belongs to.
                edicao.setCd(publishAtual.getCd());
                edicao.setNumero(attributes.getValue("numero"));
                edicao.setTitulo(attributes.getValue("titulo"));
                edicao.setEd(attributes.getValue("ed"));
                edicao.setPeriodicidade(attributes.getValue("periodicidade"));
                edicao.setDataDesc(attributes.getValue("dataDescricao"));
                edicao.setMetatags(attributes.getValue("metatags"));
                edicao.setDataText(attributes.getValue("data"));
                edicao.setDescription(attributes.getValue("descricao"));
                edicao.setSku(attributes.getValue("cp"));

                // A bad or missing numeric field is 0; the others keep their values.
                try {
                    edicao.setData(Long.valueOf(attributes.getValue("dataEpoch")));
                } catch (Exception e) {
                    edicao.setData(0L);
                }
                try {
                    edicao.setDataUpdate(Long.valueOf(attributes.getValue("dataUpdate")));
                } catch (Exception e) {
                    edicao.setDataUpdate(0L);
                }
                try {
                    edicao.setBytes(Long.valueOf(attributes.getValue("bytes")));
                } catch (Exception e) {
                    edicao.setBytes(0L);
                }
                edicao.setAdMagSmart(attributes.getValue("adMagSmart"));
                edicao.setPreview(attributes.getValue("preview"));
                edicao.setCategorias(attributes.getValue("categorias"));

                this.publishAtual.getEditions().add(edicao);
            }
        }
    }
    /**
     * Reads the whole response with line breaks removed and no charset given, so the platform
     * default applies. Any failure is printed and returns null.
     */
    public String getCategoryIssueJson(String url){
        StringBuilder builder = new StringBuilder();
        HttpURLConnection httpURLConnection = null;
        try {
            // The connection opens with default settings. The request is made when getInputStream
            // is called.
            httpURLConnection = (HttpURLConnection) new URL(url)
                    .openConnection();

            InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    inputStream));
            String line;

            while((line = bufferedReader.readLine()) != null)
            { builder.append(line); }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after both success and failure, releasing the connection before the method
            // returns.
            if(httpURLConnection != null)
                httpURLConnection.disconnect();
        }
        return builder.toString();
    }

    /** Gets invoked when the xml end tag is encountered **/
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Mirrors startElement, so depth and the element stack stay in step as tags close.
        nivel = nivel - 1;
        elementStack.pop();

        if ("Revista".equals(localName)) {
            // The object pushed by the matching Revista start tag is treated as a Publish here.
            Publish publicacao = (Publish)objectStack.pop();

            if (this.bannerPublishList.size() > 0)
                System.out.println("BANNER: tam " + bannerPublishList.size());

            // Hands over the list object itself. Replacing the field below keeps later banners out
            // of this publication.
            publicacao.setBanners(this.bannerPublishList);

            publishList.add(publicacao);
            this.bannerPublishList = new ArrayList();
        }
    }

    /** Gets invoked on the text of an element **/
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Whitespace-only text between tags is skipped. SAX may split text into chunks, so each
        // chunk of a Banner's html is added to the ones before it.
        String caracteres = new String(ch,start,length);
        if (caracteres.trim().length() == 0)
            return;

        // The top of the stack is the innermost open element, so text is used only while a Banner
        // is the innermost element.
        if ("Banner".equals(currentElement())) {
            // Uses the same depth rule as startElement, so text goes to the banner that was added
            // last at that depth.
            if (this.bannerAppList.size() > 0 && nivel == 3)
            {
                Banner banner = (Banner)this.bannerAppList.get(this.bannerAppList.size() -1);
                // The first chunk loses its leading whitespace and later chunks are appended
                // unchanged. For example, "  <b>" then "hi</b>" gives "<b>hi</b>".
                banner.setHtml(banner.getHtml() == null ? caracteres.replaceFirst("^\\s+", "") : banner.getHtml() + caracteres);
                this.bannerAppList.set(this.bannerAppList.size() -1, banner);
            }
            else if (this.bannerPublishList.size() > 0 && nivel == 5) {
                Banner banner = (Banner)this.bannerPublishList.get(this.bannerPublishList.size() -1);
                banner.setHtml(banner.getHtml() == null ? caracteres.replaceFirst("^\\s+", "") : banner.getHtml() + caracteres);
                this.bannerPublishList.set(this.bannerPublishList.size() - 1, banner);
            }
        }
    }

    private String currentElement() {
        return elementStack.peek();
    }

    /**
     * Returns the live list the parser fills, so read it after parsing finishes.
     */
    public ArrayList getPublishs() {
        return publishList;
    }

    /**
     * Returns only depth-3 banners. Per-publication banners are reached through each publication.
     */
    public ArrayList getBanners() {
        return bannerAppList;
    }

    /**
     * Null if no Cliente element with attributes was parsed.
     */
    public Theme getTheme() {
        return theme;
    }
}
