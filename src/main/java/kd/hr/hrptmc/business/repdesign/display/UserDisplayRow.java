/*
 * Serializable holder for one row field's personal display settings: the field id, its secondary
 * header, hidden, frozen and enabled flags, and a sort position. updateDisplaySchemeEntry copies
 * every value except enable into a row entry.
 */
package kd.hr.hrptmc.business.repdesign.display;

import java.io.Serializable;

/**
 * 做报表展示-个人方案-设置-行属性 扩展字段(用于报表展示个性化方案
 */
public class UserDisplayRow implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * The field id is stored in the entry's "rowfield" and stays 0 until set.
     */
    private long rowField;

    // 二级表头
    private String rowSecondaryHeader;

    // 显示隐藏
    private boolean rowHide;

    // 行是否冻结
    private boolean rowFreeze;

    // 是否启用
    private boolean enable;

    // 排序序号
    private int seq;

    public long getRowField() {
        return rowField;
    }

    public void setRowField(long rowField) {
        this.rowField = rowField;
    }

    public String getRowSecondaryHeader() {
        return rowSecondaryHeader;
    }

    public void setRowSecondaryHeader(String rowSecondaryHeader) {
        this.rowSecondaryHeader = rowSecondaryHeader;
    }

    public boolean isRowHide() {
        return rowHide;
    }

    public void setRowHide(boolean rowHide) {
        this.rowHide = rowHide;
    }


    public boolean isRowFreeze() {
        return rowFreeze;
    }

    public void setRowFreeze(boolean rowFreeze) {
        this.rowFreeze = rowFreeze;
    }

    /**
     * The value goes unchanged into the entry's seq, and nothing here keeps positions unique or
     * contiguous.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * enable is not copied by updateDisplaySchemeEntry, so it does not reach the saved row entry.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
