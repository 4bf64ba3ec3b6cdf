/*
 * Adds header merge and row/column transposition settings, plus a type string, to the row and
 * column field lists inherited from ReportHeadRowAndColCfgInfo. Unlike ReportConfigInfo, type has
 * no default here and stays null until set, while the inherited no-arg constructor still starts
 * rows and columns as empty lists.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

public class ReportHeadConfigInfo extends ReportHeadRowAndColCfgInfo implements Serializable {
    private static final long serialVersionUID = 7709747177589510884L;

    private MergeInfo headerMerge;

    private MergeInfo rowColTransposition;

    /**
     * No default value, so it is null until setType is called.
     */
    private String type;

    public MergeInfo getHeaderMerge() {
        return headerMerge;
    }

    public void setHeaderMerge(MergeInfo headerMerge) {
        this.headerMerge = headerMerge;
    }

    public MergeInfo getRowColTransposition() {
        return rowColTransposition;
    }

    public void setRowColTransposition(MergeInfo rowColTransposition) {
        this.rowColTransposition = rowColTransposition;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
