/*
 * Holds one base data choice returned by a lookup: its id, number and localized name. It also
 * holds the base data number, field alias and type, which echo the fields of the same names in the
 * query bean. It can be built empty or with all six values at once.
 */
package kd.hr.hrptmc.common.model.center;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;

/**
 * One choice of a base data filter as found in the report centre's search index.
 */
public class EsF7QueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Typed as Object so that any id type fits, but serializing this result needs the runtime id
     * to be serializable.
     */
    private Object id;

    private String number;

    private LocaleString name;

    private String baseDataNum;

    private String fieldAlias;

    private String type;

    public EsF7QueryResult() {
    }

    public EsF7QueryResult(Object id, String number, LocaleString name, String baseDataNum, String fieldAlias,
            String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.baseDataNum = baseDataNum;
        this.fieldAlias = fieldAlias;
        this.type = type;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
