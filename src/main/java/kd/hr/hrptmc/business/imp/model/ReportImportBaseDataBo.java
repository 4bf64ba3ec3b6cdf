/*
 * Describes one base-data reference found in an imported report, identified by its source number
 * and name and by the function it comes from, together with the outcome of matching it against
 * current data. The constructor fills only the identifying fields. The matching fields
 * (currentName, the two matched flags, currentId, idType) start unset and are filled later through
 * setters. Equality and hashing use only the identifying fields, so a set or map key stays stable
 * while match results are written into the object.
 */
package kd.hr.hrptmc.business.imp.model;

import java.util.Objects;

/**
 * 报表导入基础资料匹配
 */
public class ReportImportBaseDataBo {

    private String baseDataNum;

    private String originNumber;

    private String originName;

    private String currentName;

    /**
     * Boolean wrappers stay null until a match result is set, so callers can tell "not yet
     * checked" apart from false.
     */
    private Boolean numberMatched;

    private Boolean nameMatched;

    private Object currentId;

    private String idType;

    private BaseDataFromFunctionEnum fromFunction;

    public ReportImportBaseDataBo() {
    }

    public ReportImportBaseDataBo(String baseDataNum, String originNumber, String originName,
                                  BaseDataFromFunctionEnum fromFunction) {
        this.baseDataNum = baseDataNum;
        this.originNumber = originNumber;
        this.originName = originName;
        this.fromFunction = fromFunction;
    }

    /**
     * Joins number and name with the 'ε' separator to form one lookup key; for example number
     * "001" and name "Sales" give "001εSales".
     */
    public String getOriginNumberAndName() {
        return originNumber + "ε" + originName;
    }

    /**
     * Number and current name separated by a space; if currentName was never set, Java string
     * concatenation yields "001 null".
     */
    public String getMatchedValue() {
        return originNumber + " " + currentName;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getOriginNumber() {
        return originNumber;
    }

    public void setOriginNumber(String originNumber) {
        this.originNumber = originNumber;
    }

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public Boolean getNumberMatched() {
        return numberMatched;
    }

    public void setNumberMatched(Boolean numberMatched) {
        this.numberMatched = numberMatched;
    }

    public Boolean getNameMatched() {
        return nameMatched;
    }

    public void setNameMatched(Boolean nameMatched) {
        this.nameMatched = nameMatched;
    }

    public BaseDataFromFunctionEnum getFromFunction() {
        return fromFunction;
    }

    public void setFromFunction(BaseDataFromFunctionEnum fromFunction) {
        this.fromFunction = fromFunction;
    }

    public Object getCurrentId() {
        return currentId;
    }

    public void setCurrentId(Object currentId) {
        this.currentId = currentId;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    /**
     * Leaves out the match results, so two entries for the same source value from the same
     * function are equal even when only one has been matched, and a HashSet keeps just one of
     * them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportImportBaseDataBo that = (ReportImportBaseDataBo) o;
        return Objects.equals(baseDataNum, that.baseDataNum) && Objects.equals(originNumber, that.originNumber)
            && Objects.equals(originName, that.originName) && fromFunction == that.fromFunction;
    }

    /**
     * Uses the same four fields as equals, as the equals/hashCode contract requires.
     */
    @Override
    public int hashCode() {
        return Objects.hash(baseDataNum, originNumber, originName, fromFunction);
    }

    @Override
    public String toString() {
        return "ReportImportBaseDataBo{" + "baseDataNum='" + baseDataNum + '\'' + ", originNumber='" + originNumber + '\''
            + ", originName='" + originName + '\'' + ", currentName='" + currentName + '\'' + ", numberMatched="
            + numberMatched + ", nameMatched=" + nameMatched + ", currentId=" + currentId + ", idType='" + idType + '\''
            + ", fromFunction=" + fromFunction + '}';
    }
}
