/*
 * Represents one worksheet of a report: its id, numeric key, visibility, report configuration, row
 * groups, column fields and dimension mappings. A new instance starts with id "0", key 1, hidden,
 * a fresh ReportConfigInfo and three empty lists, and clear() empties those lists but keeps the
 * other values.
 */
package kd.hr.hrptmc.business.repdesign.info;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;

/**
 * 工作表实体
 **/
public class WorkRptInfo implements Serializable {
    private static final long serialVersionUID = -4585997342371640380L;
    /**
     * 报表ID
     */
    private String workRptId = "0";

    /**
     * 工作表key
     */
    private int key = 1;

    /**
     * 显示状态
     */
    private boolean show = false;

    /**
     * 报表配置实体
     */
    private ReportConfigInfo reportConfig = new ReportConfigInfo();

    /**
     * 行分组配置
     */
    private List<RowFieldInfo> rows = Lists.newArrayListWithCapacity(10);

    /**
     * 列分组配置
     */
    private List<FieldInfo> columns = Lists.newArrayListWithCapacity(10);

    /**
     * 关联单据的字段id与普通字段id映射
     */
    private List<DimMapBo> dimMaps = Lists.newArrayListWithCapacity(10);

    public WorkRptInfo() {
    }

    public ReportConfigInfo getReportConfig() {
        return reportConfig;
    }

    public void setReportConfig(ReportConfigInfo reportConfig) {
        this.reportConfig = reportConfig;
    }

    public List<RowFieldInfo> getRows() {
        return rows;
    }

    public void setRows(List<RowFieldInfo> rows) {
        this.rows = rows;
    }

    public List<FieldInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<FieldInfo> columns) {
        this.columns = columns;
    }

    public String getWorkRptId() {
        return workRptId;
    }

    public void setWorkRptId(String workRptId) {
        this.workRptId = workRptId;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    /**
     * Formats key into the localized pattern from resource WorkRptInfo_1, so key 3 yields the
     * pattern with %s replaced by 3; the name is derived on each call and not stored.
     */
    public String getName(){
        return ResManager.loadKDString("工作表%s", "WorkRptInfo_1", "hrmp-hrptmc-business", new Object[]{this.key});
    }

    public List<DimMapBo> getDimMaps() {
        return dimMaps;
    }

    public void setDimMaps(List<DimMapBo> dimMaps) {
        this.dimMaps = dimMaps;
    }

    /**
     * Empties the lists in place, so a list passed in earlier through a setter is emptied for its
     * owner as well; each list must be non-null and modifiable.
     */
    public void clear() {
        this.rows.clear();
        this.columns.clear();
        this.dimMaps.clear();
    }
}
