/*
 * Plain holder for one SPC_MEASURE row, with one nullable field per column so SQL NULL round-trips
 * as null. SpcMeasureDao fills it through the full constructor and setters and reads it back
 * through the getters; nothing here checks values.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

/**
 * Entity mapped to table "SPC_MEASURE".
 */
public class SpcMeasure {

    private Long _id;
    private String id;
    private String name;
    private Integer orderNr;
    private Integer type;
    private String role;

    public SpcMeasure() {
    }

    public SpcMeasure(Long _id) {
        this._id = _id;
    }

    /**
     * Argument order matches the order SpcMeasureDao.readEntity passes columns, so reordering
     * parameters would silently swap same-typed fields such as id and name.
     */
    public SpcMeasure(Long _id, String id, String name, Integer orderNr, Integer type, String role) {
        this._id = _id;
        this.id = id;
        this.name = name;
        this.orderNr = orderNr;
        this.type = type;
        this.role = role;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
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

    public Integer getOrderNr() {
        return orderNr;
    }

    public void setOrderNr(Integer orderNr) {
        this.orderNr = orderNr;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
