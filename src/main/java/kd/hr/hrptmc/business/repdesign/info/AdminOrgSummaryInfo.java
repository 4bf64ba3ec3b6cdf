/*
 * Holds the settings and intermediate results for summarizing report data by administrative
 * organization. It stores the chosen org ids (root first), the architecture id, an AuthorityInfo,
 * the field and select paths, tree and level options, a query date, and the loaded AdminOrg
 * results keyed both by id and by long number. Setting the field alias or the full path also
 * derives the matching ".id" select field, so those setters must run before the derived getters
 * are read. setOriginalSelectAdminOrgIds snapshots the selected ids, and resetAdminOrgIds restores
 * them after addAndClearOldAdminOrgId has narrowed the list to one id. _getRootOrgId reads
 * adminOrgIds and _getQueryOrgIds reads adminOrgIdMap, so each of those must be filled before it
 * is called.
 */
package kd.hr.hrptmc.business.repdesign.info;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总行政组织 -> 行政业务组织
 */
public class AdminOrgSummaryInfo implements Serializable {
    /**
     * Fixed serial version so that a serialized instance still reads back after compatible changes
     * to the fields.
     */
    private static final long serialVersionUID = 4097126635853953119L;
    /**
     * 默认行政组织架构id
     */
    public static final long DEFAULT_ARCHITECTURE_ID = 1010L;
    /**
     * 行政组织ids, 第一个为根组织
     */
    private List<Long> adminOrgIds;
    /**
     * 行政组织架构id
     */
    private Long admOrgArchitectureId;
    /**
     * 行政组织权限信息
     */
    private AuthorityInfo authorityInfo;
    /**
     * 行政组织Select字段, 由字段别名前缀加.id构成
     */
    private String adminOrgSelectField;
    /**
     * 行政组织Select字段全路径, 由字段全路径前缀加.id构成
     */
    private String adminOrgSelectFieldFullPath;
    /**
     * 行政组织字段别名, eg: 某实体.行政组织.name
     */
    private String adminOrgFieldAlias;
    /**
     * 行政组织字段全路径
     */
    private String adminOrgFieldFullPath;
    /**
     * 行政组织show字段
     */
    private String adminOrgShowField;
    /**
     * 行政组织字段前缀
     */
    private String adminOrgFieldPrefix;
    /**
     * 行政组织树形显示
     */
    private boolean treeShow;
    /**
     * 包含下级组织
     */
    private boolean includeSubOrg;
    /**
     * 汇总层级
     */
    private Integer summaryLevel;
    /**
     * 当前层级
     */
    private Integer currentLevel;
    /**
     * 查询下级的层级数
     */
    private Integer querySubLevel;
    /**
     * 查询日期
     */
    private Date date;
    /**
     * AdminOrg结果集map
     */
    private Map<Long, AdminOrg> adminOrgIdMap;
    /**
     * AdminOrg结果集的另一种封装, longNumber-AdminOrg
     */
    private Map<String, AdminOrg> adminLongNumberMap;
    /**
     * 有权限的组织ids(Set)
     */
    private Set<Long> authorityOrgIds;
    /**
     * 标识是否已完成树压扁操作
     */
    private boolean hasDoneFlatMap;
    /**
     * 是否展示所有汇总层级，默认为false
     */
    private boolean showAllSummaryLevel = false;
    /**
     * 构建adminOrg缓存时，是否插入缓存，默认为true
     */
    private boolean insertCache = true;
    /**
     * 默认为false，select查询是否正常为空
     */
    private boolean selectEmpty = false;
    /**
     * 原始的行政组织id们
     */
    private List<Long> originalSelectAdminOrgIds;
    /**
     * 是否只含集团层行政组织，默认否
     */
    private boolean onlyGroupOrg = false;

    /**
     * Leaves every list, map, id and path null and every Integer level null. The flags take their
     * declared defaults: showAllSummaryLevel false, insertCache true, selectEmpty false,
     * onlyGroupOrg false.
     */
    public AdminOrgSummaryInfo() {
    }

    /**
     * The root org is by convention the first entry of adminOrgIds. For example, after
     * addAndClearOldAdminOrgId(5L) this returns 5.
     */
    public long _getRootOrgId() {
        // A null or empty list has no root, so the call fails with the "root_org_id_is_null"
        // business exception rather than an index error.
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            throw new KDBizException("root_org_id_is_null");
        }
        // The return type is primitive long, so the first element must be non-null or unboxing
        // throws NullPointerException.
        return this.adminOrgIds.get(0);
    }

    public AuthorityInfo getAuthorityInfo() {
        return authorityInfo;
    }

    public void setAuthorityInfo(AuthorityInfo authorityInfo) {
        this.authorityInfo = authorityInfo;
    }

    public String getAdminOrgSelectField() {
        return adminOrgSelectField;
    }

    public void setAdminOrgSelectField(String adminOrgSelectField) {
        this.adminOrgSelectField = adminOrgSelectField;
    }

    public String getAdminOrgSelectFieldFullPath() {
        return adminOrgSelectFieldFullPath;
    }

    public void setAdminOrgSelectFieldFullPath(String adminOrgSelectFieldFullPath) {
        this.adminOrgSelectFieldFullPath = adminOrgSelectFieldFullPath;
    }

    public String getAdminOrgFieldAlias() {
        return adminOrgFieldAlias;
    }

    /**
     * Besides storing the alias, this cuts it at the last dot to derive the prefix and the select
     * field. For example, "entity.org.name" gives the prefix "entity.org" and the select field
     * "entity.org.id". A non-empty alias must contain a dot; otherwise lastIndexOf returns -1 and
     * substring throws StringIndexOutOfBoundsException. A null or empty alias is stored, but the
     * previously derived fields keep their old values.
     */
    public void setAdminOrgFieldAlias(String adminOrgFieldAlias) {
        this.adminOrgFieldAlias = adminOrgFieldAlias;
        if (HRStringUtils.isNotEmpty(adminOrgFieldAlias)) {
            // Reads the alias back through the getter, which returns the value assigned just
            // above.
            int lastDocIndex = this.getAdminOrgFieldAlias().lastIndexOf('.');
            String adminOrgFieldAliasPrefix = this.getAdminOrgFieldAlias().substring(0, lastDocIndex);
            this.setAdminOrgSelectField(adminOrgFieldAliasPrefix + ".id");
            this.setAdminOrgFieldPrefix(adminOrgFieldAliasPrefix);
        }
    }

    public String getAdminOrgFieldFullPath() {
        return adminOrgFieldFullPath;
    }

    /**
     * Works like setAdminOrgFieldAlias but only derives adminOrgSelectFieldFullPath and never
     * touches the prefix. For example, "a.b.org.name" yields "a.b.org.id". A null or empty path
     * leaves the old select full path in place.
     */
    public void setAdminOrgFieldFullPath(String adminOrgFieldFullPath) {
        this.adminOrgFieldFullPath = adminOrgFieldFullPath;
        if (HRStringUtils.isNotEmpty(adminOrgFieldFullPath)) {
            int lastDocIndex = adminOrgFieldFullPath.lastIndexOf('.');
            String adminOrgFieldFullPathPrefix = adminOrgFieldFullPath.substring(0, lastDocIndex);
            this.setAdminOrgSelectFieldFullPath(adminOrgFieldFullPathPrefix + ".id");
        }
    }

    public String getAdminOrgFieldPrefix() {
        return adminOrgFieldPrefix;
    }

    public void setAdminOrgFieldPrefix(String adminOrgFieldPrefix) {
        this.adminOrgFieldPrefix = adminOrgFieldPrefix;
    }

    /**
     * 行政组织show字段
     */
    @Deprecated
    public String getAdminOrgShowField() {
        // Deprecated, but the value is still stored and still printed by toString.
        return adminOrgShowField;
    }

    @Deprecated
    public void setAdminOrgShowField(String adminOrgShowField) {
        this.adminOrgShowField = adminOrgShowField;
    }

    public boolean getTreeShow() {
        return treeShow;
    }

    public void setTreeShow(boolean treeShow) {
        this.treeShow = treeShow;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public Integer getSummaryLevel() {
        return summaryLevel;
    }

    public void setSummaryLevel(Integer summaryLevel) {
        this.summaryLevel = summaryLevel;
    }

    public Integer getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(Integer currentLevel) {
        this.currentLevel = currentLevel;
    }

    /**
     * 查询下级的层级数
     */
    public Integer getQuerySubLevel() {
        return querySubLevel;
    }

    public void setQuerySubLevel(Integer querySubLevel) {
        this.querySubLevel = querySubLevel;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Map<Long, AdminOrg> getAdminOrgIdMap() {
        return adminOrgIdMap;
    }

    public void setAdminOrgIdMap(Map<Long, AdminOrg> adminOrgIdMap) {
        this.adminOrgIdMap = adminOrgIdMap;
    }

    public Map<String, AdminOrg> getAdminLongNumberMap() {
        return adminLongNumberMap;
    }

    public void setAdminLongNumberMap(Map<String, AdminOrg> adminLongNumberMap) {
        this.adminLongNumberMap = adminLongNumberMap;
    }

    /**
     * Returns the stored set reference as is; this class neither fills it nor filters with it.
     */
    public Set<Long> getAuthorityOrgIds() {
        return authorityOrgIds;
    }

    public void setAuthorityOrgIds(Set<Long> authorityOrgIds) {
        this.authorityOrgIds = authorityOrgIds;
    }

    public boolean getHasDoneFlatMap() {
        return hasDoneFlatMap;
    }

    public void setHasDoneFlatMap(boolean hasDoneFlatMap) {
        this.hasDoneFlatMap = hasDoneFlatMap;
    }

    /**
     * 是否展示所有汇总层级
     */
    public boolean getShowAllSummaryLevel() {
        return showAllSummaryLevel;
    }

    public void setShowAllSummaryLevel(boolean showAllSummaryLevel) {
        this.showAllSummaryLevel = showAllSummaryLevel;
    }

    /**
     * Defaults to true, so callers that never set this flag get cache insertion.
     */
    public boolean getInsertCache() {
        return insertCache;
    }

    public void setInsertCache(boolean insertCache) {
        this.insertCache = insertCache;
    }

    public boolean getSelectEmpty() {
        return selectEmpty;
    }

    public void setSelectEmpty(boolean selectEmpty) {
        this.selectEmpty = selectEmpty;
    }

    /**
     * 获取查询的行政组织id们
     */
    public Set<Long> _getQueryOrgIds() {
        // Copies the key set into a new HashSet, so callers can modify the result without changing
        // adminOrgIdMap. An empty map gives an empty set. If adminOrgIdMap was never set,
        // dereferencing it throws NullPointerException.
        return Sets.newHashSet(this.adminOrgIdMap.keySet());
    }

    public List<Long> getAdminOrgIds() {
        // Returns the live list, not a copy, so edits by the caller change this object's root and
        // query ids.
        return adminOrgIds;
    }

    public void setAdminOrgIds(List<Long> adminOrgIds) {
        // Keeps the caller's list reference. A later addAndClearOldAdminOrgId clears that same
        // list in place, which the caller will also see.
        this.adminOrgIds = adminOrgIds;
    }

    /**
     * 清空原有值后添加
     */
    public void addAndClearOldAdminOrgId(long adminOrgId) {
        // Creates the list lazily on first use and otherwise empties it in place. Either way the
        // list holds exactly one id afterwards.
        if (adminOrgIds == null) {
            adminOrgIds = Lists.newArrayListWithExpectedSize(10);
        } else {
            adminOrgIds.clear();
        }
        adminOrgIds.add(adminOrgId);
    }

    public boolean isOnlyGroupOrg() {
        return onlyGroupOrg;
    }

    public void setOnlyGroupOrg(boolean onlyGroupOrg) {
        this.onlyGroupOrg = onlyGroupOrg;
    }

    public Long getAdmOrgArchitectureId() {
        return admOrgArchitectureId;
    }

    public void setAdmOrgArchitectureId(Long admOrgArchitectureId) {
        this.admOrgArchitectureId = admOrgArchitectureId;
    }

    public List<Long> getOriginalSelectAdminOrgIds() {
        return originalSelectAdminOrgIds;
    }

    public void setOriginalSelectAdminOrgIds(List<Long> originalSelectAdminOrgIds) {
        // A null argument is normalised to an empty list. After this setter has run,
        // resetAdminOrgIds therefore always replaces adminOrgIds, possibly with an empty list.
        if (originalSelectAdminOrgIds == null) {
            originalSelectAdminOrgIds = Lists.newArrayListWithExpectedSize(0);
        }
        this.originalSelectAdminOrgIds = originalSelectAdminOrgIds;
    }

    /**
     * 重置行政组织ids为原始ids
     */
    public void resetAdminOrgIds() {
        // The null check only skips the reset when setOriginalSelectAdminOrgIds was never called.
        // The snapshot is copied into a fresh list so that a later addAndClearOldAdminOrgId clear
        // cannot wipe the originals.
        if (originalSelectAdminOrgIds != null) {
            this.adminOrgIds = Lists.newArrayList(this.originalSelectAdminOrgIds);
        }
    }


    @Override
    public String toString() {
        // The two AdminOrg result maps are left out of the output. Every other field is printed,
        // including nested AuthorityInfo through its own toString.
        return "AdminOrgSummaryInfo{" +
                "adminOrgIds=" + adminOrgIds +
                ", admOrgArchitectureId=" + admOrgArchitectureId +
                ", authorityInfo=" + authorityInfo +
                ", adminOrgSelectField='" + adminOrgSelectField + '\'' +
                ", adminOrgSelectFieldFullPath='" + adminOrgSelectFieldFullPath + '\'' +
                ", adminOrgFieldAlias='" + adminOrgFieldAlias + '\'' +
                ", adminOrgFieldFullPath='" + adminOrgFieldFullPath + '\'' +
                ", adminOrgShowField='" + adminOrgShowField + '\'' +
                ", adminOrgFieldPrefix='" + adminOrgFieldPrefix + '\'' +
                ", treeShow=" + treeShow +
                ", includeSubOrg=" + includeSubOrg +
                ", summaryLevel=" + summaryLevel +
                ", currentLevel=" + currentLevel +
                ", querySubLevel=" + querySubLevel +
                ", date=" + date +
                ", authorityOrgIds=" + authorityOrgIds +
                ", hasDoneFlatMap=" + hasDoneFlatMap +
                ", showAllSummaryLevel=" + showAllSummaryLevel +
                ", insertCache=" + insertCache +
                ", selectEmpty=" + selectEmpty +
                ", originalSelectAdminOrgIds=" + originalSelectAdminOrgIds +
                ", onlyGroupOrg=" + onlyGroupOrg +
                '}';
    }
}
