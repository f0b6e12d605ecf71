/*
 * Holds only an empty nested class, MavenSocialResponse.
 */
package com.maven.mavenflip.view.dialog;

public class LoginDialogSplash {

    public static class MavenSocialResponse {
    }
}
