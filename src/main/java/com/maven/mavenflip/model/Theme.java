/*
 * Plain data holder for the app's look: four fields, each with a getter and setter, with no
 * checks.
 */
package com.maven.mavenflip.model;

/**
 * The app's look as the catalogue's Cliente gives it.
 */
public class Theme {

    /**
     * Any of the three strings stays null until set.
     */
    private String urlTheme;
    private String fontColor;
    private String lineColor;
    /**
     * False until set, so the system bars keep their non-white style unless the catalogue asks
     * otherwise.
     */
    private boolean systemBarWhite;

    public String getUrlTheme() {
        return urlTheme;
    }

    public void setUrlTheme(String urlTheme) {
        this.urlTheme = urlTheme;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getLineColor() {
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public boolean isSystemBarWhite() {
        return systemBarWhite;
    }

    public void setSystemBarWhite(boolean systemBarWhite) {
        this.systemBarWhite = systemBarWhite;
    }
}
