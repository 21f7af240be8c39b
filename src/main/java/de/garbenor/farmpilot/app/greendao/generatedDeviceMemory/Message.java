/*
 * Holds one row of the message table in memory: sender, receiver, receiver id and body text, an
 * optional latitude and longitude pair, an integer direction, two Long date values for creation
 * and receipt, and a read flag. Every field is a wrapper type, so each can be null, just as each
 * column accepts NULL. MessageDao fills the object through the eleven-argument constructor and
 * sets _id after an insert.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

/**
 * Entity mapped to table "MESSAGE".
 */
public class Message {

    private Long _id;
    private String sender;
    private String receiver;
    private String message;
    private Double latitude;
    private Double longitude;
    private Integer direction;
    private Long creationDate;
    private Long receivedDate;
    /**
     * Stored by MessageDao as INTEGER 1 or 0. When read back, any non-zero value becomes true and
     * a NULL stays null.
     */
    private Boolean isRead;
    private String receiverId;

    public Message() {
    }

    public Message(Long _id) {
        this._id = _id;
    }

    /**
     * Argument order equals the MESSAGE column order, and MessageDao.readEntity passes cursor
     * values in exactly that order.
     */
    public Message(Long _id, String sender, String receiver, String message, Double latitude, Double longitude, Integer direction, Long creationDate, Long receivedDate, Boolean isRead, String receiverId) {
        this._id = _id;
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
        this.creationDate = creationDate;
        this.receivedDate = receivedDate;
        this.isRead = isRead;
        this.receiverId = receiverId;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public Long getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Long receivedDate) {
        this.receivedDate = receivedDate;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }
}
