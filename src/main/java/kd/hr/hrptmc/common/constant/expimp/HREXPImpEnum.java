package kd.hr.hrptmc.common.constant.expimp;

/**
 * The entities whose configurations are exported and imported, each as one sheet named by the
 * entity number.
 */
public enum HREXPImpEnum {

    ANALYSEOBJECT("hrptmc_analyseobject"),
    BUSISERVICE("hrptmc_busiservice"),
    PREINDEX("hrptmc_preindex"),
    REPORTMANAGE("hrptmc_reportmanage"),
    QUERYFIELD("hrptmc_anobjqueryfield"),
    CUSTOMSORT("hrptmc_customsort"),
    WORKREPORT("hrptmc_workreport");

    private final String number;

    HREXPImpEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * @return the value with exactly this entity number, or null if there is none
     */
    public static HREXPImpEnum getByNumber(String number) {
        if (number == null) {
            return null;
        }
        for (HREXPImpEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Sheet names are compared without regard to case, like the import compares entity numbers.
     *
     * @return the sheet (entity number) of the value matching this number, or null if the number
     *         names no exported sheet
     */
    public static String getSheetByNumber(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        for (HREXPImpEnum value : values()) {
            if (value.number.equalsIgnoreCase(trimmed)) {
                return value.number;
            }
        }
        return null;
    }
}
