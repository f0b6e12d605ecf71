/*
 * Holds the listing data for one publication: its code, title and cover, its category and period,
 * links and login flags shared by the client, banners, background images, and colors for the issue
 * background. Almost every member is a plain getter/setter pair that stores exactly what it is
 * given. There are three exceptions. addBanners only works after setBanners has supplied a list.
 * The two issue-color setters put a leading '#' on any non-empty value. toString joins cd, titulo
 * and capa with colons.
 */
package com.maven.mavenflip.model;

import java.util.List;

public class Publish {

    /**
     * Publication code. It is the first part of toString, and the parser copies it onto every
     * edition read under this publication.
     */
    private String cd;
    private String capa;
    private int dbId;
    private String ep;
    /**
     * Primitive int, so it reads 0 until set. The parser fills it with Integer.valueOf of the
     * "categoria" attribute.
     */
    private int categoria;
    private String sobre;
    private String periodicidade;
    private String pushUrl;
    private String installUrl;
    private String postItUrl;
    /**
     * Stays null until setBanners runs. The parser sets it when a publication element closes,
     * handing over the banners collected for that publication.
     */
    private List<Banner> banners;
    private String titulo;
    private String prefix;
    private String cliente;
    /**
     * Boxed Boolean, so it stays null until set, unlike the primitive fields, which default to 0
     * or false.
     */
    private Boolean allowRegister;
    private Boolean allowForget;
    private String registerUrl;
    private String cadastroUrl;
    private String urlForgetUsername;
    private String forgetUrl;
    private String backgroundlandscape;
    private String backgroundportrait;
    private String permissionUrl;
    private String contactUrl;
    private String lojaProdutoUrl;
    private String categoryIssueUrl;

    private String type;

    /**
     * Primitive, so false until set. Its accessors are isBackgroundIssue and setBackgroundIssue
     * rather than the bean-style names of the other fields.
     */
    private boolean isBackgroundIssue;



    /**
     * Stored either empty or starting with '#'; see setBackgroundIssueColor.
     */
    private String backgroundIssueColor;

    private String backgroundIssueFontColor;

    public Publish() {
    }

    /**
     * For example, cd "12", titulo "News" and capa "c.jpg" give "12:News:c.jpg". A field that was
     * never set prints as "null".
     */
    @Override
    public String toString() {
        return cd + ":" + titulo + ":" + capa;
    }



    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCapa() {
        return capa;
    }

    public void setCapa(String capa) {
        this.capa = capa;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getEp() {
        return ep;
    }

    public void setEp(String ep) {
        this.ep = ep;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCategoria() {
        return categoria;
    }

    public void setCategoria(int categoria) {
        this.categoria = categoria;
    }

    public String getPeriodicidade() {
        return periodicidade;
    }

    public void setPeriodicidade(String periodicidade) {
        this.periodicidade = periodicidade;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }

    /**
     * Appends to the list object that was passed to setBanners, so the caller holding that list
     * sees the new banner too. It throws NullPointerException if setBanners has not run.
     */
    public void addBanners(Banner banner) {
        this.banners.add(banner);
    }

    public String getSobre() {
        return sobre;
    }

    public void setSobre(String sobre) {
        this.sobre = sobre;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public String getCadastroUrl() {
        return cadastroUrl;
    }

    public void setCadastroUrl(String cadastroUrl) {
        this.cadastroUrl = cadastroUrl;
    }

    public String getForgetUrl() {
        return forgetUrl;
    }

    public void setForgetUrl(String forgetUrl) {
        this.forgetUrl = forgetUrl;
    }

    public Boolean getAllowRegister() {
        return allowRegister;
    }

    public void setAllowRegister(Boolean allowRegister) {
        this.allowRegister = allowRegister;
    }

    public Boolean getAllowForget() {
        return allowForget;
    }

    public void setAllowForget(Boolean allowForget) {
        this.allowForget = allowForget;
    }

    public String getBackgroundportrait() {
        return backgroundportrait;
    }

    public void setBackgroundportrait(String backgroundportrait) {
        this.backgroundportrait = backgroundportrait;
    }

    public String getBackgroundlandscape() {
        return backgroundlandscape;
    }

    public void setBackgroundlandscape(String backgroundlandscape) {
        this.backgroundlandscape = backgroundlandscape;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public void setPermissionUrl(String permissionUrl) {
        this.permissionUrl = permissionUrl;
    }

    public String getPostItUrl() {
        return postItUrl;
    }

    public void setPostItUrl(String postItUrl) {
        this.postItUrl = postItUrl;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getLojaProdutoUrl() {
        return lojaProdutoUrl;
    }

    public void setLojaProdutoUrl(String lojaProdutoUrl) {
        this.lojaProdutoUrl = lojaProdutoUrl;
    }

    public String getUrlForgetUsername() {
        return urlForgetUsername;
    }

    public void setUrlForgetUsername(String urlForgetUsername) {
        this.urlForgetUsername = urlForgetUsername;
    }

    public String getCategoryIssueUrl() {
        return categoryIssueUrl;
    }

    public void setCategoryIssueUrl(String categoryIssueUrl) {
        this.categoryIssueUrl = categoryIssueUrl;
    }

    public boolean isBackgroundIssue() {
        return isBackgroundIssue;
    }

    public void setBackgroundIssue(boolean backgroundIssue) {
        isBackgroundIssue = backgroundIssue;
    }

    public String getBackgroundIssueColor() {
        return backgroundIssueColor;
    }

    /**
     * For example, "FF0000" becomes "#FF0000", while "#fff" and "" are kept unchanged. A null
     * argument throws NullPointerException from isEmpty, which is why the parser passes "" when
     * the attribute is absent.
     */
    public void setBackgroundIssueColor(String backgroundIssueColor) {
        if (backgroundIssueColor.isEmpty() || backgroundIssueColor.startsWith("#"))
            this.backgroundIssueColor = backgroundIssueColor;
        else
            this.backgroundIssueColor = "#" + backgroundIssueColor;
    }

    public String getBackgroundIssueFontColor() {
        return backgroundIssueFontColor;
    }

    /**
     * Same normalization as setBackgroundIssueColor: "000000" is stored as "#000000", and empty or
     * '#'-prefixed values are stored as given. A null argument throws.
     */
    public void setBackgroundIssueFontColor(String backgroundIssueFontColor) {
        if (backgroundIssueFontColor.isEmpty() || backgroundIssueFontColor.startsWith("#"))
            this.backgroundIssueFontColor = backgroundIssueFontColor;
        else
            this.backgroundIssueFontColor = "#" + backgroundIssueFontColor;
    }
}
