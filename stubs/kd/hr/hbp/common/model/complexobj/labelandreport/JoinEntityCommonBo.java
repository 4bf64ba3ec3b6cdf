// Stand-in for the HR module's JoinEntityCommonBo (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * An entity joined into an analysis object: its place in the join tree (long number, parents before children when sorted), entity number and alias.
 */
public class JoinEntityCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String longNumber;
    private String entityNumber;
    private String entityAlias;

    public JoinEntityCommonBo() {
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }
}
