// Stand-in for the HR module's EnumHisDataVersionStatus (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.constants.newhismodel;

/**
 * Status of a history-model data version, as stored in the rows' datastatus field.
 */
public enum EnumHisDataVersionStatus {
    TO_BE_EFFECT("0"),
    EFFECTING("1"),
    INVALIDED("2");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
