package com.maven.mavenflip.model.neoflipND;

public class LibrarySearch {
}
