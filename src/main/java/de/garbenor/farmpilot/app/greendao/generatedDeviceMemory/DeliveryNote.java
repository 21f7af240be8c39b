/*
 * Holds the values of one stored delivery note as nullable fields, each with a getter and setter.
 * The fields fall into groups: the note's own data, the charge, and the destination, client,
 * field, grower and lkw details. There is no logic or validation. The three constructors differ
 * only in how many fields they fill, and every accessor reads or writes one field directly.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

/**
 * Entity holding a stored delivery note.
 */
public class DeliveryNote {

    /**
     * Every field is a boxed type, so null can mean a value that was never set, as distinct from
     * zero or false. Objects made with the no-argument constructor start with every field null,
     * _id included.
     */
    private Long _id;
    private String idRef;
    private String pk;
    /**
     * This is a Boolean, not a boolean. Using it directly in an if condition unboxes it and throws
     * a NullPointerException when it was never set.
     */
    private Boolean canceled;
    /**
     * Declared with the fully qualified java.lang.Long, which is the same type as _id. The code
     * gives no unit or epoch for the number.
     */
    private java.lang.Long creationDate;
    private String vehicleId;
    /**
     * The amount is stored apart from chargeUnit, and nothing here checks that the two are set
     * together.
     */
    private Double chargeAmount;
    private String chargeUnit;
    private String chargeItemDescription;
    private String measure;
    private String destinationCompanyName;
    private String destinationContactName;
    /**
     * Post codes are kept as String so leading zeros survive. As a number, 01067 would become
     * 1067.
     */
    private String destinationPostCode;
    private String destinationStreet;
    private String destinationCountryCode;
    private String destinationCity;
    private String clientCompanyName;
    private String clientPostCode;
    private String clientCity;
    private String clientStreet;
    private String clientCountryCode;
    private String fieldDescription;
    /**
     * If the value is unset, assigning it to a double primitive throws rather than yielding 0.
     */
    private Double fieldSize;
    private String growerFullName;
    private String growerStreet;
    private String growerPostCode;
    private String growerCity;
    private String growerCountryCode;
    /**
     * Phone numbers are also kept as text, so characters such as a leading + and spaces are
     * preserved.
     */
    private String growerTelNumber;
    private String growerMobileNumber;
    private String customerIdent;
    private String lkwName;
    private String lkwLicensePlate;

    /**
     * Leaves every field null. The caller fills in values through the setters.
     */
    public DeliveryNote() {
    }

    /**
     * Sets only the key, and all other fields stay null.
     */
    public DeliveryNote(Long _id) {
        this._id = _id;
    }

    /**
     * Arguments are assigned by position, and the groups are not ordered alike. Destination fields
     * run post code, street, country code, city, while client fields run post code, city, street,
     * country code. Swapping two String arguments, such as clientCity and clientStreet, still
     * compiles but stores each value in the other's field.
     */
    public DeliveryNote(Long _id, String idRef, String pk, Boolean canceled, java.lang.Long creationDate, String vehicleId, Double chargeAmount, String chargeUnit, String chargeItemDescription, String measure, String destinationCompanyName, String destinationContactName, String destinationPostCode, String destinationStreet, String destinationCountryCode, String destinationCity, String clientCompanyName, String clientPostCode, String clientCity, String clientStreet, String clientCountryCode, String fieldDescription, Double fieldSize, String growerFullName, String growerStreet, String growerPostCode, String growerCity, String growerCountryCode, String growerTelNumber, String growerMobileNumber, String customerIdent, String lkwName, String lkwLicensePlate) {
        this._id = _id;
        this.idRef = idRef;
        this.pk = pk;
        this.canceled = canceled;
        this.creationDate = creationDate;
        this.vehicleId = vehicleId;
        this.chargeAmount = chargeAmount;
        this.chargeUnit = chargeUnit;
        this.chargeItemDescription = chargeItemDescription;
        this.measure = measure;
        this.destinationCompanyName = destinationCompanyName;
        this.destinationContactName = destinationContactName;
        this.destinationPostCode = destinationPostCode;
        this.destinationStreet = destinationStreet;
        this.destinationCountryCode = destinationCountryCode;
        this.destinationCity = destinationCity;
        this.clientCompanyName = clientCompanyName;
        this.clientPostCode = clientPostCode;
        this.clientCity = clientCity;
        this.clientStreet = clientStreet;
        this.clientCountryCode = clientCountryCode;
        this.fieldDescription = fieldDescription;
        this.fieldSize = fieldSize;
        this.growerFullName = growerFullName;
        this.growerStreet = growerStreet;
        this.growerPostCode = growerPostCode;
        this.growerCity = growerCity;
        this.growerCountryCode = growerCountryCode;
        this.growerTelNumber = growerTelNumber;
        this.growerMobileNumber = growerMobileNumber;
        this.customerIdent = customerIdent;
        this.lkwName = lkwName;
        this.lkwLicensePlate = lkwLicensePlate;
    }

    /**
     * The accessor names keep the underscore, get_id and set_id, to match the field name.
     */
    public Long get_id() {
        return _id;
    }

    /**
     * There is no check: any Long, including null, is stored as given.
     */
    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getIdRef() {
        return idRef;
    }

    public void setIdRef(String idRef) {
        this.idRef = idRef;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    /**
     * May return null as well as true or false, so callers need a null check before treating the
     * result as a boolean.
     */
    public Boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(Boolean canceled) {
        this.canceled = canceled;
    }

    public java.lang.Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(java.lang.Long creationDate) {
        this.creationDate = creationDate;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * May return null, which a caller should handle apart from an amount of 0.0.
     */
    public Double getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(Double chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public String getChargeUnit() {
        return chargeUnit;
    }

    public void setChargeUnit(String chargeUnit) {
        this.chargeUnit = chargeUnit;
    }

    public String getChargeItemDescription() {
        return chargeItemDescription;
    }

    public void setChargeItemDescription(String chargeItemDescription) {
        this.chargeItemDescription = chargeItemDescription;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public String getDestinationCompanyName() {
        return destinationCompanyName;
    }

    public void setDestinationCompanyName(String destinationCompanyName) {
        this.destinationCompanyName = destinationCompanyName;
    }

    public String getDestinationContactName() {
        return destinationContactName;
    }

    public void setDestinationContactName(String destinationContactName) {
        this.destinationContactName = destinationContactName;
    }

    public String getDestinationPostCode() {
        return destinationPostCode;
    }

    public void setDestinationPostCode(String destinationPostCode) {
        this.destinationPostCode = destinationPostCode;
    }

    public String getDestinationStreet() {
        return destinationStreet;
    }

    public void setDestinationStreet(String destinationStreet) {
        this.destinationStreet = destinationStreet;
    }

    public String getDestinationCountryCode() {
        return destinationCountryCode;
    }

    public void setDestinationCountryCode(String destinationCountryCode) {
        this.destinationCountryCode = destinationCountryCode;
    }

    public String getDestinationCity() {
        return destinationCity;
    }

    public void setDestinationCity(String destinationCity) {
        this.destinationCity = destinationCity;
    }

    public String getClientCompanyName() {
        return clientCompanyName;
    }

    public void setClientCompanyName(String clientCompanyName) {
        this.clientCompanyName = clientCompanyName;
    }

    public String getClientPostCode() {
        return clientPostCode;
    }

    public void setClientPostCode(String clientPostCode) {
        this.clientPostCode = clientPostCode;
    }

    public String getClientCity() {
        return clientCity;
    }

    public void setClientCity(String clientCity) {
        this.clientCity = clientCity;
    }

    public String getClientStreet() {
        return clientStreet;
    }

    public void setClientStreet(String clientStreet) {
        this.clientStreet = clientStreet;
    }

    public String getClientCountryCode() {
        return clientCountryCode;
    }

    public void setClientCountryCode(String clientCountryCode) {
        this.clientCountryCode = clientCountryCode;
    }

    public String getFieldDescription() {
        return fieldDescription;
    }

    public void setFieldDescription(String fieldDescription) {
        this.fieldDescription = fieldDescription;
    }

    /**
     * May return null when no size was stored, like the other Double getter for the charge amount.
     */
    public Double getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(Double fieldSize) {
        this.fieldSize = fieldSize;
    }

    public String getGrowerFullName() {
        return growerFullName;
    }

    public void setGrowerFullName(String growerFullName) {
        this.growerFullName = growerFullName;
    }

    public String getGrowerStreet() {
        return growerStreet;
    }

    public void setGrowerStreet(String growerStreet) {
        this.growerStreet = growerStreet;
    }

    public String getGrowerPostCode() {
        return growerPostCode;
    }

    public void setGrowerPostCode(String growerPostCode) {
        this.growerPostCode = growerPostCode;
    }

    public String getGrowerCity() {
        return growerCity;
    }

    public void setGrowerCity(String growerCity) {
        this.growerCity = growerCity;
    }

    public String getGrowerCountryCode() {
        return growerCountryCode;
    }

    public void setGrowerCountryCode(String growerCountryCode) {
        this.growerCountryCode = growerCountryCode;
    }

    public String getGrowerTelNumber() {
        return growerTelNumber;
    }

    public void setGrowerTelNumber(String growerTelNumber) {
        this.growerTelNumber = growerTelNumber;
    }

    public String getGrowerMobileNumber() {
        return growerMobileNumber;
    }

    public void setGrowerMobileNumber(String growerMobileNumber) {
        this.growerMobileNumber = growerMobileNumber;
    }

    public String getCustomerIdent() {
        return customerIdent;
    }

    public void setCustomerIdent(String customerIdent) {
        this.customerIdent = customerIdent;
    }

    public String getLkwName() {
        return lkwName;
    }

    public void setLkwName(String lkwName) {
        this.lkwName = lkwName;
    }

    /**
     * Like every other accessor here, this returns exactly the reference that was stored, without
     * trimming or normalising it.
     */
    public String getLkwLicensePlate() {
        return lkwLicensePlate;
    }

    /**
     * Accepts null or any string, including an empty one. Nothing checks the format.
     */
    public void setLkwLicensePlate(String lkwLicensePlate) {
        this.lkwLicensePlate = lkwLicensePlate;
    }

}
