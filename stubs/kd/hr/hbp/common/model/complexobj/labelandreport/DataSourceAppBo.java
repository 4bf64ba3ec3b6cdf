// Stand-in for the HR module's DataSourceAppBo (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of data source entities (an application or business field): key, title and its entities.
 */
public class DataSourceAppBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private List<DataSourceEntityBo> children = new ArrayList<>();

    public DataSourceAppBo() {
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

    public List<DataSourceEntityBo> getChildren() {
        return children;
    }

    public void setChildren(List<DataSourceEntityBo> children) {
        this.children = children;
    }
}
