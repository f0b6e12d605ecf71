/*
 * Holds one edition's fields as a mutable bean; every field has a getter and a setter, and none is
 * checked except acesso and linkshare, which turn null into an empty string. IssuesXmlParser fills
 * the text and number fields from an Edicao element's attributes. PdfFileExecute attaches the
 * pages and saves the edition. PdfController moves downloadStatus to 10 when it queues the
 * edition, then to 100 when done or back to 0. Both lists start empty rather than null, but their
 * setters take any list, null included.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An edition of a publication, as read from the catalogue or edition XML and stored in the issues
 * table. dbId and idPublish come from the database; idPublish stays null for editions built from
 * library items. acesso and linkshare are never null.
 */
public class Issue implements Serializable {

    private int dbId;
    /** The edition's id on the server (idMaven), sent to the subjects service. */
    private String id;
    /**
     * The key PdfController queues and cancels by and posts its progress under, and the name of
     * the edition's folder under the app's downloads.
     */
    private String ed;
    /**
     * When null, PdfFileExecute.getPages puts the app's R.string.cd into the edition-document
     * request instead.
     */
    private String cd;
    private String numero;
    private String titulo;
    private String capaedicao;
    /**
     * IssuesXmlParser reads this from dataEpoch; a missing or non-numeric value gives 0.
     */
    private long data;
    private String periodicidade;
    private String dataDesc;
    /**
     * The raw data attribute as text, while data holds the number parsed from dataEpoch.
     */
    private String dataText;
    private String metatags;
    private String description;
    private String categorias;
    /**
     * Read from the edition XML's cp attribute.
     */
    private String sku;
    private String adMagSmart;
    private String preview;
    private String acesso = "";
    private String linkshare = "";
    private Integer idPublish;
    /** 0 none, 10 queued or downloading, 100 downloaded. */
    private int downloadStatus;
    /**
     * Parsed from dataUpdate by the same rule as data: 0 when missing or not a number.
     */
    private long dataUpdate;
    /**
     * Epoch milliseconds at which PdfController finished the download; set back to 0 when a
     * download stops without finishing.
     */
    private long dataDownload;
    /**
     * Parsed from the bytes attribute; 0 when missing or not a number.
     */
    private long bytes;
    /** 1 when the edition is downloaded automatically. */
    private int auto;
    private List<Index> indexes = new ArrayList<>();
    /**
     * PdfFileExecute.getPages replaces this with the pages parsed from the edition document before
     * it saves the edition, and downloads each page's PDF from this list.
     */
    private List<Page> pages = new ArrayList<>();

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCapaedicao() {
        return capaedicao;
    }

    public void setCapaedicao(String capaedicao) {
        this.capaedicao = capaedicao;
    }

    /** Epoch milliseconds. */
    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }

    public String getPeriodicidade() {
        return periodicidade;
    }

    public void setPeriodicidade(String periodicidade) {
        this.periodicidade = periodicidade;
    }

    public String getDataDesc() {
        return dataDesc;
    }

    public void setDataDesc(String dataDesc) {
        this.dataDesc = dataDesc;
    }

    public String getDataText() {
        return dataText;
    }

    public void setDataText(String dataText) {
        this.dataText = dataText;
    }

    public String getMetatags() {
        return metatags;
    }

    public void setMetatags(String metatags) {
        this.metatags = metatags;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategorias() {
        return categorias;
    }

    public void setCategorias(String categorias) {
        this.categorias = categorias;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getAdMagSmart() {
        return adMagSmart;
    }

    public void setAdMagSmart(String adMagSmart) {
        this.adMagSmart = adMagSmart;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getAcesso() {
        return acesso;
    }

    /** Null is kept as "", since callers lowercase it. */
    public void setAcesso(String acesso) {
        this.acesso = acesso == null ? "" : acesso;
    }

    public String getLinkshare() {
        return linkshare;
    }

    /** Null is kept as "", since callers assign it to non-null strings. */
    public void setLinkshare(String linkshare) {
        this.linkshare = linkshare == null ? "" : linkshare;
    }

    public Integer getIdPublish() {
        return idPublish;
    }

    public void setIdPublish(Integer idPublish) {
        this.idPublish = idPublish;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getDataUpdate() {
        return dataUpdate;
    }

    public void setDataUpdate(long dataUpdate) {
        this.dataUpdate = dataUpdate;
    }

    public long getDataDownload() {
        return dataDownload;
    }

    public void setDataDownload(long dataDownload) {
        this.dataDownload = dataDownload;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public int getAuto() {
        return auto;
    }

    public void setAuto(int auto) {
        this.auto = auto;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }
}
