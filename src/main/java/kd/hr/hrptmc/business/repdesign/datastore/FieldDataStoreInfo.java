/*
 * Extends FieldInfo with a configuration id, a required flag and a sequence number, and orders
 * instances ascending by that sequence.
 */
package kd.hr.hrptmc.business.repdesign.datastore;

import kd.hr.hrptmc.business.repdesign.info.FieldInfo;

import org.jetbrains.annotations.NotNull;

public class FieldDataStoreInfo extends FieldInfo implements Comparable {
    private static final long serialVersionUID = -9212733695014058744L;
    // 字段配置ID
    private long id;
    // 是否必填项
    private boolean mustInput;
    // 序号
    private int sortSeq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getSortSeq() {
        return sortSeq;
    }

    public void setSortSeq(int sortSeq) {
        this.sortSeq = sortSeq;
    }

    @Override
    public int compareTo(@NotNull Object o) {
        // The argument is cast to FieldDataStoreInfo, so other types throw ClassCastException;
        // sortSeq 2 against 5 gives -3, which places it first, and equal values tie whatever the
        // id.
        return this.sortSeq - ((FieldDataStoreInfo)o).getSortSeq();
    }
}
