/*
 * Holds one row of the KML_FILE table: a URL hash, a name and description, the XML text itself and
 * two display flags. All fields are mutable and nullable. KmlFileDao stores the two Boolean flags
 * as 1, 0 or NULL.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

/**
 * Entity mapped to table "KML_FILE".
 */
public class KmlFile {

    /**
     * Null until KmlFileDao inserts the row and writes back the row id.
     */
    private Long _id;
    private String urlHash;
    private String name;
    private String description;
    /**
     * Boolean rather than boolean, so three states are kept: true, false and null.
     */
    private Boolean isDisplayed;
    /**
     * Stored whole in one TEXT column; this class does not parse it.
     */
    private String rawXml;
    private Boolean renderOnCanvas;

    public KmlFile() {
    }

    public KmlFile(Long _id) {
        this._id = _id;
    }

    /**
     * Parameter order matches column ordinals 0 to 6, which KmlFileDao.readEntity depends on.
     */
    public KmlFile(Long _id, String urlHash, String name, String description, Boolean isDisplayed, String rawXml, Boolean renderOnCanvas) {
        this._id = _id;
        this.urlHash = urlHash;
        this.name = name;
        this.description = description;
        this.isDisplayed = isDisplayed;
        this.rawXml = rawXml;
        this.renderOnCanvas = renderOnCanvas;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getUrlHash() {
        return urlHash;
    }

    public void setUrlHash(String urlHash) {
        this.urlHash = urlHash;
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

    public Boolean getIsDisplayed() {
        return isDisplayed;
    }

    public void setIsDisplayed(Boolean isDisplayed) {
        this.isDisplayed = isDisplayed;
    }

    public String getRawXml() {
        return rawXml;
    }

    public void setRawXml(String rawXml) {
        this.rawXml = rawXml;
    }

    public Boolean getRenderOnCanvas() {
        return renderOnCanvas;
    }

    public void setRenderOnCanvas(Boolean renderOnCanvas) {
        this.renderOnCanvas = renderOnCanvas;
    }
}
