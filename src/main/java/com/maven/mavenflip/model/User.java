/*
 * Mutable holder for the signed-in user, filled either by the full constructor or by Gson from the
 * JSON login. The nested Usuario keeps the Portuguese-named user object exactly as the JSON sends
 * it.
 */
package com.maven.mavenflip.model;

/**
 * The signed-in user. Also the answer of the JSON login, read by Gson:
 * {"usuario":{"id":…,"nome":…,"email":…,"token":…,"tipo":…,"foto":…},"token":…}.
 */
public class User {

    private String id;
    private String name;
    private String avatar;
    private String type;
    private String token;
    private String email;
    private String username;
    private int status;
    /**
     * Has no setter and neither constructor sets it, so it is non-null only after Gson reads a
     * JSON login into this object.
     */
    private Usuario usuario;

    /**
     * Leaves every field null or 0; Gson uses it before it fills the fields it finds in the JSON.
     */
    public User() {
    }

    /**
     * Sets every field except usuario, for a user built in code rather than read from the login
     * answer.
     */
    public User(String id, String name, String avatar, String type, String token, String email,
                String username, int status) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.type = type;
        this.token = token;
        this.email = email;
        this.username = username;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    /**
     * The user as the JSON login sends it, in Portuguese names.
     */
    public static class Usuario {

        /**
         * Gson fills these from the JSON's usuario object; there are no setters, so other code can
         * only read them.
         */
        private String id;
        private String nome;
        private String email;
        private String token;
        private String tipo;
        private String foto;

        public String getId() {
            return id;
        }

        public String getNome() {
            return nome;
        }

        public String getEmail() {
            return email;
        }

        public String getToken() {
            return token;
        }

        public String getTipo() {
            return tipo;
        }

        public String getFoto() {
            return foto;
        }
    }
}
