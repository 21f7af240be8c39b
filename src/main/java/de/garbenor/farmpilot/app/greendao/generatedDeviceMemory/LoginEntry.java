/*
 * Holds one row of the login table in memory: a nullable numeric id plus user and password
 * strings, each null until set. LoginEntryDao builds it from a cursor row and writes the
 * SQLite-assigned id back into it after an insert.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

/**
 * Entity mapped to table "LOGIN_ENTRY".
 */
public class LoginEntry {

    private Long _id;
    private String user;
    private String password;

    public LoginEntry() {
    }

    public LoginEntry(Long _id) {
        this._id = _id;
    }

    /**
     * Argument order follows the table's column order (id, user, password), which
     * LoginEntryDao.readEntity relies on when passing cursor values.
     */
    public LoginEntry(Long _id, String user, String password) {
        this._id = _id;
        this.user = user;
        this.password = password;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
