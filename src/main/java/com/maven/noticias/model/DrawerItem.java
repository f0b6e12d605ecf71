package com.maven.noticias.model;

/**
 * A news menu of the news API (GET menu): the menus' news lists are asked by its id.
 */
public class DrawerItem {

    /**
     * This id is sent as menuId to ask for the menu's news. NewsViewModel treats menuId 0 as every
     * menu.
     */
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
