package kd.hr.hrptmc.common.util;

import java.io.Serializable;

/**
 * A row of the imported bill sheet found in the pre-import check (id, number, name). The rows
 * that duplicate existing data travel in the import option "duplicateDataSet"; with import type
 * "1" a row whose number equals a duplicate's distNumber is skipped.
 */
public class HRImpDuplicateData implements Serializable {

    private static final long serialVersionUID = -5021977853815006125L;

    /**
     * 导入数据内码
     */
    private String id;

    /**
     * 导入数据编码
     */
    private String number;

    /**
     * 导入数据名称
     */
    private String name;

    /**
     * 重复的编码
     */
    private String distNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDistNumber() {
        return distNumber;
    }

    public void setDistNumber(String distNumber) {
        this.distNumber = distNumber;
    }

    @Override
    public String toString() {
        return "HRImpDuplicateData{" +
                "id='" + id + '\'' +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", distNumber='" + distNumber + '\'' +
                '}';
    }
}
