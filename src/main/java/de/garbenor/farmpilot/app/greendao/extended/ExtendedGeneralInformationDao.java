/*
 * Keeps settings as key/value string rows in one table. get and put are the base: put reads the
 * row for a key, changes its value and writes it back, so each key keeps one row. Typed accessors
 * turn stored strings into a customer identification, a task set name, description, order date and
 * a sequential process chain flag, and return null or a default when a key is absent.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.GeneralInformation;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.GeneralInformationDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

public class ExtendedGeneralInformationDao
{
    /**
     * Keys of the rows this class reads and writes.
     */
    public static final String KEY_SPC_MEASURE_ID = "spcMeasureId";
    public static final String KEY_CUSTOMER_IDENTIFICATION = "customerIdentification";
    public static final String KEY_TASK_NAME = "tasksetname";
    public static final String KEY_TASK_DESCRIPTION = "tasksetdesc";
    public static final String KEY_TASK_ORDER_DATE = "tasksetOrderDate";

    /**
     * Stored text for each CustomerIdentification value; setCustomerIdentification and
     * getCustomerIdentification map between them and must stay in step.
     */
    public static final String DEFAULT = "DEFAULT";
    public static final String SZ = "SZ";
    public static final String SZ_2 = "SZ_2";
    public static final String SZ_2_BGD = "SZ_2_BGD";
    public static final String NZ = "NZ";
    public static final String CLARIANT = "CLARIANT";

    GeneralInformationDao dao;

    public ExtendedGeneralInformationDao(GeneralInformationDao dao)
    {
        this.dao = dao;
    }

    /**
     * Takes the first matching row if several share the key; returns null when the key is absent.
     */
    public GeneralInformation get(String key)
    {
        QueryBuilder<GeneralInformation> qb = dao.queryBuilder();

        qb.where(GeneralInformationDao.Properties.Key.eq(key));
        List<GeneralInformation> list = qb.list();

        if (list == null || list.isEmpty())
            return null;
        else
            return list.get(0);
    }

    /**
     * Reusing the existing row keeps its row id, so insertOrReplace updates it instead of adding a
     * second row for the same key.
     */
    public void put(String key, String value)
    {
        GeneralInformation info = get(key);

        if (info == null) {
            info = new GeneralInformation();
            info.setKey(key);
        }

        info.setValue(value);
        dao.insertOrReplace(info);
    }

    public void setCustomerIdentification(CustomerIdentification identification) {
        switch (identification) {
            case DEFAULT:
                this.put(KEY_CUSTOMER_IDENTIFICATION, DEFAULT);
                break;
            case SZ:
                this.put(KEY_CUSTOMER_IDENTIFICATION, SZ);
                break;
            case SZ_2:
                this.put(KEY_CUSTOMER_IDENTIFICATION, SZ_2);
                break;
            case SZ_2_BGD:
                this.put(KEY_CUSTOMER_IDENTIFICATION, SZ_2_BGD);
                break;
            case NZ:
                this.put(KEY_CUSTOMER_IDENTIFICATION, NZ);
                break;
            case CLARIANT:
                this.put(KEY_CUSTOMER_IDENTIFICATION, CLARIANT);
                break;
        }
    }

    /**
     * An empty stored value is treated like a missing one and yields null.
     */
    public String getTasksetSpcMeasureId() {
        GeneralInformation info = get(KEY_SPC_MEASURE_ID);

        if (info == null || (info.getValue() == null || info.getValue().isEmpty()))
            return null;
        else
            return info.getValue();
    }

    /**
     * True only when a non-empty spcMeasureId value is stored.
     */
    public boolean isSequentialProceccChain() {
        return getTasksetSpcMeasureId() != null;
    }

    /**
     * A missing row or an unrecognised stored value both give DEFAULT, e.g. "NZ" gives NZ but "nz"
     * gives DEFAULT.
     */
    public CustomerIdentification getCustomerIdentification() {
        GeneralInformation info = get(KEY_CUSTOMER_IDENTIFICATION);

        if (info == null) return CustomerIdentification.DEFAULT;

        String value = info.getValue();

        switch (value) {
            case DEFAULT:
                return CustomerIdentification.DEFAULT;
            case SZ:
                return CustomerIdentification.SZ;
            case SZ_2:
                return CustomerIdentification.SZ_2;
            case SZ_2_BGD:
                return CustomerIdentification.SZ_2_BGD;
            case NZ:
                return CustomerIdentification.NZ;
            case CLARIANT:
                return CustomerIdentification.CLARIANT;
        }

        return CustomerIdentification.DEFAULT;
    }

    public String getTaskSetName() {
        GeneralInformation info = get(KEY_TASK_NAME);

        if (info == null) return null;

        String name = info.getValue();

        return name;
    }

    /**
     * The value is read as milliseconds since the epoch, e.g. "1000" gives one second after the
     * epoch; a missing row or an unparsable value gives null.
     */
    public Date getTaskOrderDate() {
        GeneralInformation info = get(KEY_TASK_ORDER_DATE);

        if (info == null) {
            return null;
        }

        try {
            Long time = Long.valueOf(info.getValue());

            return new Date(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getTaskSetDescription() {
        GeneralInformation info = get(KEY_TASK_DESCRIPTION);

        if (info == null) return null;

        String desc = info.getValue();

        return desc;
    }

    /**
     * Clears every key, so afterwards the getters fall back to null or DEFAULT.
     */
    public void deleteAll() {
        dao.deleteAll();
    }
}
