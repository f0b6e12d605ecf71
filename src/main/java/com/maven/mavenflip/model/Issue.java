package com.maven.mavenflip.model;

import java.io.Serializable;

/**
 * An edition of a publication.
 */
public class Issue implements Serializable {

    private String ed;
    private String cd;
    private String titulo;
    private String capaedicao;
    private long data;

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

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }
}
