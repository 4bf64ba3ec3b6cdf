/*
 * Serializable container for one user scheme's row, index and column settings plus a default flag.
 * updateDisplaySchemeEntry reads the three lists to rebuild the saved entries.
 */
package kd.hr.hrptmc.business.repdesign.display;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserDisplaySchemeInfo implements Serializable {

    private static final long serialVersionUID = -1;
    // 行扩展属性

    private List<UserDisplayRow> row;
    // 指标扩展属性
    private List<UserDisplayIndex> index;
    // 列扩展属性
    private List<UserDisplayCol> col;

    //是否默认方案
    private boolean defaultSchM;

    /**
     * The lists start empty, so an instance with no setter calls clears all three entry
     * collections when saved, and setters store the given list as passed.
     */
    public UserDisplaySchemeInfo() {
        this.row = new ArrayList<>();
        this.col = new ArrayList<>();
        this.index = new ArrayList<>();
    }

    public List<UserDisplayRow> getRow() {
        return row;
    }

    public void setRow(List<UserDisplayRow> row) {
        this.row = row;
    }

    public List<UserDisplayIndex> getIndex() {
        return index;
    }

    public void setIndex(List<UserDisplayIndex> index) {
        this.index = index;
    }

    public List<UserDisplayCol> getCol() {
        return col;
    }

    public void setCol(List<UserDisplayCol> col) {
        this.col = col;
    }

    /**
     * updateDisplaySchemeEntry takes the default flag as a separate argument and does not read
     * this field.
     */
    public boolean isDefaultSchM() {
        return defaultSchM;
    }

    public void setDefaultSchM(boolean defaultSchM) {
        this.defaultSchM = defaultSchM;
    }

}
