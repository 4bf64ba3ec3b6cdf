/*
 * Holds one index's entry in a user's display scheme: the index field's id, whether it is hidden
 * and its sort position, as a serializable bean with plain unchecked getters and setters.
 */
package kd.hr.hrptmc.business.repdesign.display;

import java.io.Serializable;

/**
 * 做报表展示-个人方案-设置-指标属性（用于报表展示个性化方案）
 */
public class UserDisplayIndex implements Serializable {

    /**
     * Serial id fixed at -1; changing it would make copies serialized with this value fail to read
     * back.
     */
    private static final long serialVersionUID = -1L;

    /**
     * Saved as indexfield on the scheme's index entry.
     */
    private long indexField;

    // 显示隐藏
    private boolean indexHide;

    // 排序序号
    private int seq;

    public long getIndexField() {
        return indexField;
    }

    public void setIndexField(long indexField) {
        this.indexField = indexField;
    }

    public boolean isIndexHide() {
        return indexHide;
    }

    public void setIndexHide(boolean indexHide) {
        this.indexHide = indexHide;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
