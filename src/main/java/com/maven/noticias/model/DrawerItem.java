package com.maven.noticias.model;

public class DrawerItem {
}
