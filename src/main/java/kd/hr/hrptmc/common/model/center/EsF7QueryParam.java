/*
 * Bundles the inputs of one lookup of base data choices. These are the search index to read, a
 * keyword, the base data number, the field alias, a platform QFilter, a type, a default value, a
 * filter range and a value. The object can be built empty and filled with setters, or filled at
 * once by the full constructor, and toString prints every field. It does not implement
 * Serializable.
 */
package kd.hr.hrptmc.common.model.center;

import kd.bos.orm.query.QFilter;

/**
 * A query for the choices of a base data filter, answered from the report centre's search index.
 */
public class EsF7QueryParam {

    private String baseDataEsIndex;

    private String keyWord;

    private String baseDataNum;

    private String fieldAlias;

    private QFilter qFilter;

    private String type;

    private String bdDefaultValue;

    private String bdFilterRange;

    private String value;

    public EsF7QueryParam() {
    }

    /**
     * Each argument goes to the field of the same name, in order. The strings bdDefaultValue,
     * bdFilterRange and value sit side by side, so mixing up their order still compiles.
     */
    public EsF7QueryParam(String baseDataEsIndex, String keyWord, String baseDataNum, String fieldAlias, QFilter qFilter,
            String type, String bdDefaultValue, String bdFilterRange, String value) {
        this.baseDataEsIndex = baseDataEsIndex;
        this.keyWord = keyWord;
        this.baseDataNum = baseDataNum;
        this.fieldAlias = fieldAlias;
        this.qFilter = qFilter;
        this.type = type;
        this.bdDefaultValue = bdDefaultValue;
        this.bdFilterRange = bdFilterRange;
        this.value = value;
    }

    @Override
    public String toString() {
        // Joins all nine fields into one string, where a null field prints as null and qFilter
        // appears through its own toString.
        return "EsF7QueryParam{baseDataEsIndex=" + baseDataEsIndex + ", keyWord=" + keyWord
                + ", baseDataNum=" + baseDataNum + ", fieldAlias=" + fieldAlias + ", qFilter=" + qFilter + ", type=" + type
                + ", bdDefaultValue=" + bdDefaultValue + ", bdFilterRange=" + bdFilterRange + ", value=" + value + '}';
    }

    public String getBaseDataEsIndex() {
        return baseDataEsIndex;
    }

    public void setBaseDataEsIndex(String baseDataEsIndex) {
        this.baseDataEsIndex = baseDataEsIndex;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBdDefaultValue() {
        return bdDefaultValue;
    }

    public void setBdDefaultValue(String bdDefaultValue) {
        this.bdDefaultValue = bdDefaultValue;
    }

    public String getBdFilterRange() {
        return bdFilterRange;
    }

    public void setBdFilterRange(String bdFilterRange) {
        this.bdFilterRange = bdFilterRange;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
