package com.maven.noticias.model;

public class Content {
}
