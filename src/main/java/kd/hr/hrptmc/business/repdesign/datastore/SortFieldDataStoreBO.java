/*
 * Serializable carrier for a sort-field setup: a report work id, a type string and the FieldInfo
 * sort fields. It has plain accessors and no checks, so the list stays null until it is set.
 */
package kd.hr.hrptmc.business.repdesign.datastore;

import java.io.Serializable;
import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.FieldInfo;

/**
 * 排序字段概念处理类
 */
public class SortFieldDataStoreBO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after the class changes.
     */
    private static final long serialVersionUID = 6945993859621030198L;
    private long rptWorkId;
    private String type;
    private List<FieldInfo> sortFieldInfoList;

    public long getRptWorkId() {
        return rptWorkId;
    }

    public void setRptWorkId(long rptWorkId) {
        this.rptWorkId = rptWorkId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<FieldInfo> getSortFieldInfoList() {
        return sortFieldInfoList;
    }

    public void setSortFieldInfoList(List<FieldInfo> sortFieldInfoList) {
        this.sortFieldInfoList = sortFieldInfoList;
    }
}
