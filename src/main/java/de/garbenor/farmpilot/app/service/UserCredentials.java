package de.garbenor.farmpilot.app.service;

/**
 * User name and password for a login at the server. The copy constructor takes both values over,
 * so a pending account change keeps its own copy.
 */
public class UserCredentials {

    private String username;
    private String password;

    public UserCredentials() {
    }

    public UserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public UserCredentials(UserCredentials other) {
        this(other.username, other.password);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
