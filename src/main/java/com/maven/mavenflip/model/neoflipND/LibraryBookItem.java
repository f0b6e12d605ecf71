package com.maven.mavenflip.model.neoflipND;

public class LibraryBookItem {
}
