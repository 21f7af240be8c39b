/*
 * Holds one row of the DELIVERY_NOTE_ADDRESS table as plain mutable fields, one per column, each
 * with a getter and a setter. DeliveryNoteAddressDao fills an object from a cursor, either through
 * the all-fields constructor or through the setters. It reads the object back through the getters
 * when it binds insert and update statements. Every field is a reference type, so null stands for
 * a NULL column value throughout.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

/**
 * Entity mapped to table "DELIVERY_NOTE_ADDRESS".
 */
public class DeliveryNoteAddress {

    /**
     * Row key. It stays null on a new object until DeliveryNoteAddressDao inserts the row and
     * stores the SQLite row id here. While it is null it is left unbound, so SQLite picks the id.
     */
    private Long _id;
    private String streetName;
    private String streetNo;
    private String additionalAddress;
    /**
     * Integer rather than int, so a NULL ZIP_CODE column survives the round trip; the value is
     * stored in an INTEGER column.
     */
    private Integer zipCode;
    private String city;
    private String countryCode;
    private String countryName;
    private String addressStatus;
    private String printLine1;
    /**
     * An ordinary TEXT column like the other address fields, not the table key, which is _id.
     */
    private String addressPk;

    public DeliveryNoteAddress() {
    }

    public DeliveryNoteAddress(Long _id) {
        this._id = _id;
    }

    /**
     * Parameter order follows the table's column ordinals 0 to 10.
     * DeliveryNoteAddressDao.readEntity depends on that order because it passes the cursor values
     * by position.
     */
    public DeliveryNoteAddress(Long _id, String streetName, String streetNo, String additionalAddress, Integer zipCode, String city, String countryCode, String countryName, String addressStatus, String printLine1, String addressPk) {
        this._id = _id;
        this.streetName = streetName;
        this.streetNo = streetNo;
        this.additionalAddress = additionalAddress;
        this.zipCode = zipCode;
        this.city = city;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.addressStatus = addressStatus;
        this.printLine1 = printLine1;
        this.addressPk = addressPk;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNo() {
        return streetNo;
    }

    public void setStreetNo(String streetNo) {
        this.streetNo = streetNo;
    }

    public String getAdditionalAddress() {
        return additionalAddress;
    }

    public void setAdditionalAddress(String additionalAddress) {
        this.additionalAddress = additionalAddress;
    }

    public Integer getZipCode() {
        return zipCode;
    }

    public void setZipCode(Integer zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getAddressStatus() {
        return addressStatus;
    }

    public void setAddressStatus(String addressStatus) {
        this.addressStatus = addressStatus;
    }

    public String getPrintLine1() {
        return printLine1;
    }

    public void setPrintLine1(String printLine1) {
        this.printLine1 = printLine1;
    }

    public String getAddressPk() {
        return addressPk;
    }

    public void setAddressPk(String addressPk) {
        this.addressPk = addressPk;
    }
}
