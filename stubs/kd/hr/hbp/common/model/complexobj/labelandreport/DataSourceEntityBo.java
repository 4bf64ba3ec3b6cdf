// Stand-in for the HR module's DataSourceEntityBo (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * An entity offered as a data source: key (entity number), title, and whether it is a virtual entity.
 */
public class DataSourceEntityBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private boolean virtualEntity;

    public DataSourceEntityBo() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVirtualEntity() {
        return virtualEntity;
    }

    public void setVirtualEntity(boolean virtualEntity) {
        this.virtualEntity = virtualEntity;
    }
}
