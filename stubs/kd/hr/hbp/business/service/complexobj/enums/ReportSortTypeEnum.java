// Stand-in for the HR module's report sort type enum (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.enums;

/**
 * Kind of sort data synchronised to a business database: common (field) sort or self-defined sort.
 */
public enum ReportSortTypeEnum {
    COMMON_SORT("1"),
    SELF_SORT("2");

    private final String sortType;

    ReportSortTypeEnum(String sortType) {
        this.sortType = sortType;
    }

    public String getSortType() {
        return sortType;
    }
}
