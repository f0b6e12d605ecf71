/*
 * A model class with no fields or methods of its own.
 */
package com.maven.noticias.model;

public class Radio {
}
