/*
 * Holds one crop entry as three strings: the usage name, its code and its usage group.
 * CropTypeParser builds it from a JSON object and reads the fields back to fill a partfield's crop
 * columns.
 */
package de.garbenor.farmpilot.app.parser.json;

public class CropType {

	String typeOfUse;
	String typeOfUseCode;
	String groupOfUse;

	public CropType(String typeOfUse, String typeOfUseCode, String groupOfUse) {
		this.typeOfUse = typeOfUse;
		this.typeOfUseCode = typeOfUseCode;
		this.groupOfUse = groupOfUse;
	}

	public String getTypeOfUse() {
		return typeOfUse;
	}

	public void setTypeOfUse(String typeOfUse) {
		this.typeOfUse = typeOfUse;
	}

	public String getTypeOfUseCode() {
		return typeOfUseCode;
	}

	public void setTypeOfUseCode(String typeOfUseCode) {
		this.typeOfUseCode = typeOfUseCode;
	}

	public String getGroupOfUse() {
		return groupOfUse;
	}

	public void setGroupOfUse(String groupOfUse) {
		this.groupOfUse = groupOfUse;
	}

}
