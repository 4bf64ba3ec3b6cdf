/*
 * Holds one column's entry in a user's display scheme: the column field's id, whether it is hidden
 * and its sort position, as a serializable bean with no checks.
 */
package kd.hr.hrptmc.business.repdesign.display;

import java.io.Serializable;

/**
 * 做报表展示-个人方案-设置-列属性（用于报表展示个性化方案）
 */
public class UserDisplayCol implements Serializable {

    /**
     * Serial id fixed at -1; a different value would make copies serialized with this one fail to
     * read back.
     */
    private static final long serialVersionUID = -1L;

    /**
     * Saved as colfield on the scheme's col entry.
     */
    private long colField;

    // 显示隐藏
    private boolean colHide;

    // 排序序号
    private int seq;

    public long getColField() {
        return colField;
    }

    public void setColField(long colField) {
        this.colField = colField;
    }

    public boolean isColHide() {
        return colHide;
    }

    public void setColHide(boolean colHide) {
        this.colHide = colHide;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
