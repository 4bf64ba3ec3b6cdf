/*
 * Groups two lists of RowFieldInfo for a field merge: the referenced fields and the headers. Both
 * start as null. addHeaders creates the header list on first use, but refFields stays null until
 * setRefFields is called.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 字段合并信息：引用字段与表头
 */
public class MergeInfo implements Serializable {

    private static final long serialVersionUID = 8880125889488631677L;

    private List<RowFieldInfo> refFields;
    private List<RowFieldInfo> headers;

    public List<RowFieldInfo> getRefFields() {
        return refFields;
    }

    public void setRefFields(List<RowFieldInfo> refFields) {
        this.refFields = refFields;
    }

    public List<RowFieldInfo> getHeaders() {
        return headers;
    }

    public void setHeaders(List<RowFieldInfo> headers) {
        this.headers = headers;
    }

    /**
     * Creates an ArrayList when needed, so the first call works on a fresh instance. A list given
     * through setHeaders is appended to in place, so it must be mutable.
     */
    public void addHeaders(RowFieldInfo rowFieldInfo) {
        if (null == this.headers) {
            this.headers = new ArrayList<>();
        }
        this.headers.add(rowFieldInfo);
    }
}
