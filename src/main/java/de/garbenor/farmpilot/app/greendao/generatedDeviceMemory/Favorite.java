/*
 * Holds one row of the FAVORITE table, a named and described point given by latitude and longitude
 * plus a login string, as mutable nullable fields with getters and setters. FavoriteDao builds
 * these objects from cursors and reads them back through the getters when it writes rows.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

/**
 * Entity mapped to table "FAVORITE".
 */
public class Favorite {

    /**
     * Null until FavoriteDao inserts the row and writes back the row id.
     */
    private Long _id;
    private String name;
    private String description;
    /**
     * Double rather than double, so a missing coordinate stays null; FavoriteDao stores it in a
     * REAL column.
     */
    private Double latitude;
    private Double longitude;
    private String login;

    public Favorite() {
    }

    public Favorite(Long _id) {
        this._id = _id;
    }

    /**
     * Parameter order matches column ordinals 0 to 5, which FavoriteDao.readEntity depends on when
     * it passes cursor values by position.
     */
    public Favorite(Long _id, String name, String description, Double latitude, Double longitude, String login) {
        this._id = _id;
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.login = login;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
