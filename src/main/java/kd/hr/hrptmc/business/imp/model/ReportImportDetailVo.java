/*
 * Holds one entity's import result: its entry number, the total row count, how many rows were
 * inserted, how many were updated, how many failed, and an error message. It has only plain
 * getters and setters and does no counting itself, so callers must keep the numbers consistent.
 * equals and hashCode compare every field, so two results are equal only when all counts and both
 * strings match.
 */
package kd.hr.hrptmc.business.imp.model;

import java.util.Objects;

/**
 * 各报表实体导入成功失败数量
 */
public class ReportImportDetailVo {

    private String entryNumber;

    /**
     * Plain int counters start at 0, not null, when never set.
     */
    private int total;

    private int updateSucceed;

    private int insertSucceed;

    private int failed;

    private String errMsg;

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getUpdateSucceed() {
        return updateSucceed;
    }

    public void setUpdateSucceed(int updateSucceed) {
        this.updateSucceed = updateSucceed;
    }

    public int getInsertSucceed() {
        return insertSucceed;
    }

    public void setInsertSucceed(int insertSucceed) {
        this.insertSucceed = insertSucceed;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Compares all six fields, so equality means identical counts as well as the same entry and
     * message.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportImportDetailVo vo = (ReportImportDetailVo) o;
        return total == vo.total && insertSucceed == vo.insertSucceed && updateSucceed == vo.updateSucceed
            && failed == vo.failed && Objects.equals(entryNumber, vo.entryNumber) && Objects
            .equals(errMsg, vo.errMsg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entryNumber, total, insertSucceed, updateSucceed, failed, errMsg);
    }
}
