/*
 * Pairs one field alias with a sort value as a serializable bean; both strings are stored
 * unchecked, exactly as given, and stay null until set.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

/**
 * 高级排序项：按列表顺序排列的字段及其排序方式（行或列各一个列表，见 ReportConfigInfo）
 */
public class AdvanceSortInfo implements Serializable {

    private static final long serialVersionUID = 2268905135012930851L;

    /**
     * 字段唯一标识（numberAlias）
     */
    private String numberAlias;

    /**
     * 排序方式，见 SortEnum
     */
    private String sort;

    public String getNumberAlias() {
        return numberAlias;
    }

    public void setNumberAlias(String numberAlias) {
        this.numberAlias = numberAlias;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
