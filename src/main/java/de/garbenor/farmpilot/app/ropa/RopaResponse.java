/*
 * Carries the values that RopaConnection.buildServerResponse parses from one terminal reply, all
 * kept as strings. Fields whose key was absent from the reply stay null. toString prints every
 * field, and RopaLogger writes that text into its log lines.
 */
package de.garbenor.farmpilot.app.ropa;

public class RopaResponse {

    /**
     * This field and versionNumber both come from the single Terminal entry of a reply, which is
     * split on $$$.
     */
    private String vehicleIdentificationNumber;

    private String versionNumber;

    /**
     * This field and the ones after it hold values with the $$$ markers removed; an empty reply
     * value is stored as null.
     */
    private String area;

    private String bunker;

    private String diesel;

    private String adBlue;

    private String engineSpeed;



    public String getVehicleIdentificationNumber() {
        return vehicleIdentificationNumber;
    }

    public void setVehicleIdentificationNumber(String vehicleIdentificationNumber) {
        this.vehicleIdentificationNumber = vehicleIdentificationNumber;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getBunker() {
        return bunker;
    }

    public void setBunker(String bunker) {
        this.bunker = bunker;
    }

    public String getDiesel() {
        return diesel;
    }

    public void setDiesel(String diesel) {
        this.diesel = diesel;
    }

    public String getAdBlue() {
        return adBlue;
    }

    public void setAdBlue(String adBlue) {
        this.adBlue = adBlue;
    }

    public String getEngineSpeed() {
        return engineSpeed;
    }

    public void setEngineSpeed(String engineSpeed) {
        this.engineSpeed = engineSpeed;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    @Override
    public String toString() {
        return "ServerResponse{" +
                "vehicleIdentificationNumber='" + vehicleIdentificationNumber + '\'' +
                ", versionNumber='" + versionNumber + '\'' +
                ", area='" + area + '\'' +
                ", bunker='" + bunker + '\'' +
                ", diesel='" + diesel + '\'' +
                ", adBlue='" + adBlue + '\'' +
                ", engineSpeed='" + engineSpeed + '\'' +
                '}';
    }
}
