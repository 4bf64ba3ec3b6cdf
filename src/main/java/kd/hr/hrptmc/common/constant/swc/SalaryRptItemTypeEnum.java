package kd.hr.hrptmc.common.constant.swc;

/**
 * The kinds of salary items a salary result report can show. Each kind has its own item entity,
 * a prefix that the unique codes of its items start with, and its own entry on the calculation
 * table (hsas_caltable) holding the item id and the calculated value of each person's items.
 */
public enum SalaryRptItemTypeEnum {

    /** salary items */
    ITEMSL("SL", "hsbs_salaryitem", "SL", "hsas_calsalaryentry", "salaryitem"),
    /** fetch items */
    ITEMFT("FT", "hsbs_fetchitem", "FT", "hsas_calfetchentry", "fetchitem"),
    /** support items */
    ITEMSP("SP", "hsbs_supportitem", "SP", "hsas_calsupportentry", "supportitem"),
    /** business items */
    ITEMBS("BS", "hsbs_bizitem", "BS", "hsas_calbizentry", "bizitem");

    private static final String CAL_PERSON_ID = "calpersonid";

    private static final String AMOUNT_VALUE = "calamountvalue";

    private static final String TEXT_VALUE = "caltextvalue";

    private static final String DATE_VALUE = "caldatevalue";

    private final String code;

    private final String entityCode;

    private final String uniqueCodePrefix;

    private final String entryCode;

    private final String itemFieldCode;

    SalaryRptItemTypeEnum(String code, String entityCode, String uniqueCodePrefix, String entryCode,
            String itemFieldCode) {
        this.code = code;
        this.entityCode = entityCode;
        this.uniqueCodePrefix = uniqueCodePrefix;
        this.entryCode = entryCode;
        this.itemFieldCode = itemFieldCode;
    }

    /**
     * @return the kind with this code, or null if there is none
     */
    public static SalaryRptItemTypeEnum getEnumByCode(String code) {
        if (code == null) {
            return null;
        }
        for (SalaryRptItemTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    /** @return the number of the entity holding the items of this kind */
    public String getEntityCode() {
        return entityCode;
    }

    public String getUniqueCodePrefix() {
        return uniqueCodePrefix;
    }

    /** @return the item id field of this kind's entry on the calculation table, with the entry */
    public String getWholeItemFieldCode() {
        return entryCode + "." + itemFieldCode;
    }

    /**
     * @param storageType the item's storage type: "num" and "amount" are kept as amounts, "date"
     *        as dates, everything else as text
     * @return the value field of this kind's entry on the calculation table, with the entry
     */
    public String getWholeValueFieldCode(String storageType) {
        String valueField;
        if ("num".equals(storageType) || "amount".equals(storageType)) {
            valueField = AMOUNT_VALUE;
        } else if ("date".equals(storageType)) {
            valueField = DATE_VALUE;
        } else {
            valueField = TEXT_VALUE;
        }
        return entryCode + "." + valueField;
    }

    /** @return the fields to select from the calculation table: person id, item id and values */
    public String getSelectProperties() {
        return CAL_PERSON_ID + "," + getWholeItemFieldCode() + "," + entryCode + "." + AMOUNT_VALUE + ","
                + entryCode + "." + TEXT_VALUE + "," + entryCode + "." + DATE_VALUE;
    }
}
