// Stand-in for the host platform's data set column (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.alias = name;
        this.dataType = dataType;
    }

    /** The flag (whether the field may hold null) does not change what the engine stores. */
    public Field(String name, DataType dataType, boolean nullable) {
        this(name, dataType);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Field copy() {
        Field field = new Field(name, dataType);
        field.alias = alias;
        return field;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
