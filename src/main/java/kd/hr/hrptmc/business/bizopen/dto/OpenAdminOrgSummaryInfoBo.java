/*
 * Holds the organisation summary settings as mutable fields behind plain getters and setters.
 * Nothing is validated or defaulted, so unset object fields stay null and includeSubOrg starts as
 * false.
 */
package kd.hr.hrptmc.business.bizopen.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Organisation summary settings of an open summary query, copied onto AdminOrgSummaryInfo.
 */
public class OpenAdminOrgSummaryInfoBo implements Serializable {

    /**
     * A fixed serial version lets serialized instances stay readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 6407741052904311762L;

    /**
     * 行政组织字段别名
     */
    private String adminOrgFieldAlias;

    /**
     * 行政组织字段完整路径
     */
    private String adminOrgFieldFullPath;

    /**
     * 待汇总的行政组织id
     */
    private List<Long> adminOrgIds;

    /**
     * 是否包含下级
     */
    private boolean includeSubOrg;

    /**
     * 汇总层级
     */
    private Integer summaryLevel;

    /**
     * 行政组织架构id
     */
    private Long admOrgArchitectureId;

    /**
     * 组织架构的查询日期
     */
    private Date date;

    public String getAdminOrgFieldAlias() {
        return adminOrgFieldAlias;
    }

    public void setAdminOrgFieldAlias(String adminOrgFieldAlias) {
        this.adminOrgFieldAlias = adminOrgFieldAlias;
    }

    public String getAdminOrgFieldFullPath() {
        return adminOrgFieldFullPath;
    }

    public void setAdminOrgFieldFullPath(String adminOrgFieldFullPath) {
        this.adminOrgFieldFullPath = adminOrgFieldFullPath;
    }

    /**
     * Returns the list exactly as it was set, so changes the caller makes to it show up here too.
     */
    public List<Long> getAdminOrgIds() {
        return adminOrgIds;
    }

    public void setAdminOrgIds(List<Long> adminOrgIds) {
        this.adminOrgIds = adminOrgIds;
    }

    /**
     * This is a primitive, so an instance that was never set reads as false rather than null.
     */
    public boolean isIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    /**
     * Unlike includeSubOrg this is a boxed value, so it stays null until a caller sets it.
     */
    public Integer getSummaryLevel() {
        return summaryLevel;
    }

    public void setSummaryLevel(Integer summaryLevel) {
        this.summaryLevel = summaryLevel;
    }

    public Long getAdmOrgArchitectureId() {
        return admOrgArchitectureId;
    }

    public void setAdmOrgArchitectureId(Long admOrgArchitectureId) {
        this.admOrgArchitectureId = admOrgArchitectureId;
    }

    /**
     * Returns the stored Date object itself; Date is mutable, so changing the returned object
     * changes the value held here.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
