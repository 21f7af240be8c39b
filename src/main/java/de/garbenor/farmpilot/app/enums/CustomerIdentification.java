/*
 * Maps the installation's customer kind to an integer code and offers predicates that group the
 * constants. The predicates read the current kind from the productive general-information DAO on
 * every call and compare it with ==.
 */
package de.garbenor.farmpilot.app.enums;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;

public enum CustomerIdentification {
    /**
     * The codes do not follow declaration order (NZ is 4 but is declared before SZ_2 with 2), so
     * persist getValue() rather than ordinal().
     */
    DEFAULT(0),
    SZ(1),
    NZ(4),
    SZ_2(2),
    SZ_2_BGD(3),
    CLARIANT(5);

    private int value;

    CustomerIdentification(int value){ this.value = value; }

    public int getValue() {
        return value;
    }

    /**
     * Makes no cache, so each call goes to the DAO again; a null result makes every predicate
     * below return false.
     */
    public static CustomerIdentification getFarmpilotCustomerIdentification() {
        return DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().getCustomerIdentification();
    }

    /**
     * Matches the same set as isAnySZTaskset plus NZ.
     */
    public static boolean isAnySZOrNZTaskset() {
        CustomerIdentification customerIdentification = getFarmpilotCustomerIdentification();
        return customerIdentification == CustomerIdentification.SZ || customerIdentification == CustomerIdentification.SZ_2 || customerIdentification == CustomerIdentification.SZ_2_BGD || customerIdentification == CustomerIdentification.NZ;
    }

    public static boolean isAnySZTaskset() {
        CustomerIdentification customerIdentification = getFarmpilotCustomerIdentification();
        return customerIdentification == CustomerIdentification.SZ || customerIdentification == CustomerIdentification.SZ_2 || customerIdentification == CustomerIdentification.SZ_2_BGD;
    }

    /**
     * Matches a subset of isAnySZTaskset: only SZ_2 and SZ_2_BGD.
     */
    public static boolean isSZV2Taskset() {
        CustomerIdentification customerIdentification = getFarmpilotCustomerIdentification();
        return customerIdentification == CustomerIdentification.SZ_2 || customerIdentification == CustomerIdentification.SZ_2_BGD;
    }

    public static boolean isClariantTaskset() {
        CustomerIdentification customerIdentification = getFarmpilotCustomerIdentification();
        return customerIdentification == CustomerIdentification.CLARIANT;
    }

}
