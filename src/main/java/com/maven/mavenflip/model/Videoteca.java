/*
 * An empty class with no fields or methods; instances carry no data.
 */
package com.maven.mavenflip.model;

public class Videoteca {
}
