/*
 * A serializable bean with an analysis object's id, number and localised name, using plain getters
 * and setters and no checks.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 报表实体（分析对象）基本信息
 */
public class AnObjInfo implements Serializable {

    private static final long serialVersionUID = -6113489658870460718L;

    /**
     * 分析对象id（字符串形式的长整数）
     */
    private String id;

    /**
     * 分析对象编码
     */
    private String number;

    /**
     * 分析对象名称
     */
    private LocaleString name;

    /**
     * The id is kept as a string, so a caller that needs the number must parse it, and parsing
     * fails on null or non-numeric text.
     */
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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
