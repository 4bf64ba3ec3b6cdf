/*
 * Builds report results from a calculated DataSet, either as a flat list with one node per row or
 * as a tree of administrative organizations. buildResult picks the tree path only when tree
 * display is configured. That path indexes rows by org id, walks the AdminOrg hierarchy from the
 * root with getTreeResult, and may cache a deep copy of the full tree. It then trims the tree with
 * cutLevelData to the depth given by getReturnLevel and getBottomIsNull. getTreeShowTotalValue and
 * getChildResultTotalValue count the nodes of a result, including placeholders left by trimming.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.org.helper.AdminOrgCalHelper;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

import org.apache.commons.lang3.SerializationUtils;

public class CalResult implements Serializable {

    /** Logger */
    private static final Log LOGGER = LogFactory.getLog(CalResult.class);
    private static final long serialVersionUID = 2084605694902047445L;

    /** 组织id */
    private Long orgId;

    /** 父级组织id */
    private Long parentOrgId;

    /** 长id */
    private String longOrgId;

    /** 当前行数据 */
    private Row rowData;

    /** 子级结果集 */
    private List<CalResult> childResultList;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(Long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public String getLongOrgId() {
        return longOrgId;
    }

    public void setLongOrgId(String longOrgId) {
        this.longOrgId = longOrgId;
    }

    public Row getRowData() {
        return rowData;
    }

    public void setRowData(Row rowData) {
        this.rowData = rowData;
    }

    public List<CalResult> getChildResultList() {
        return childResultList;
    }

    public void setChildResultList(List<CalResult> childResultList) {
        this.childResultList = childResultList;
    }

    /**
     * Creates the child list on first add; nodes built by getTreeResult without children keep a
     * null list.
     */
    public void addChildResult(CalResult childResult) {
        if (this.childResultList == null) {
            this.childResultList = Lists.newArrayListWithExpectedSize(10);
        }
        this.childResultList.add(childResult);
    }

    /**
     * 构建结果集
     * @param adminOrgSummaryInfo 配置信息
     * @param pageId 页面id
     * @param dataSet 数据
     * @return 结果集
     */
    public static List<CalResult> buildResult(AdminOrgSummaryInfo adminOrgSummaryInfo, String pageId, DataSet dataSet) {
        // Uses the tree path only when adminOrgSummaryInfo is non-null and tree display is on;
        // otherwise every row becomes a flat result with no org fields set.
        if (adminOrgSummaryInfo != null && adminOrgSummaryInfo.getTreeShow()) {
            return buildTreeResult(adminOrgSummaryInfo, pageId, dataSet);
        }
        return buildCommonResult(dataSet);
    }

    /**
     * 构建普通表结果
     * @param dataSet 数据
     * @return 普通表结果
     */
    private static List<CalResult> buildCommonResult(DataSet dataSet) {
        List<CalResult> results = Lists.newArrayListWithExpectedSize(10);
        int queryCount = 0;
        RowMeta rowMeta = dataSet.getRowMeta();
        for (Row row : dataSet) {
            CalResult calResult = new CalResult();
            // For an AbstractRow its values() array is passed to ReportRow; any other row is read
            // field by field into a new array sized to the row meta.
            if (row instanceof AbstractRow) {
                calResult.setRowData(new ReportRow(rowMeta, ((AbstractRow) row).values()));
            } else {
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int index = 0; index < rowMeta.getFieldCount(); index++) {
                    values[index] = row.get(index);
                }
                calResult.setRowData(new ReportRow(rowMeta, values));
            }
            results.add(calResult);
            queryCount++;
        }
        LOGGER.info("buildCommonResult_query_count_is_{}", queryCount);
        return results;
    }

    /**
     * 构建树形结果
     * @param adminOrgSummaryInfo 配置信息
     * @param pageId 页面id
     * @param dataSet 数据
     * @return 树形结果
     */
    private static List<CalResult> buildTreeResult(AdminOrgSummaryInfo adminOrgSummaryInfo, String pageId, DataSet dataSet) {
        Map<Long, AdminOrg> adminOrgMap = adminOrgSummaryInfo.getAdminOrgIdMap();
        List<CalResult> results = Lists.newArrayListWithExpectedSize(1);
        // Returns an empty list when there is no org map or the root org id is not in it, so the
        // tree path then yields no results at all.
        if (adminOrgMap == null) {
            return results;
        }
        AdminOrg rootOrg = adminOrgMap.get(adminOrgSummaryInfo._getRootOrgId());
        RowMeta rowMeta = dataSet.getRowMeta();
        if (rootOrg == null) {
            return results;
        }
        // orgIdIndex locates the org id column. The two index arrays hold every column whose alias
        // starts with the org field prefix followed by ".number" or ".name"; these columns are
        // filled for orgs that have no data row.
        int orgIdIndex = rowMeta.getFieldIndex(adminOrgSummaryInfo.getAdminOrgSelectField());
        int[] orgNumberAliasIndexArray = IntStream.range(0, rowMeta.getFieldCount())
                .filter(index -> HRStringUtils.isNotEmpty(rowMeta.getField(index).getAlias())
                && rowMeta.getField(index).getAlias().startsWith(adminOrgSummaryInfo.getAdminOrgFieldPrefix() + "." + "number")).toArray();
        int[] orgNameAliasIndexArray = IntStream.range(0, rowMeta.getFieldCount())
                .filter(index -> HRStringUtils.isNotEmpty(rowMeta.getField(index).getAlias())
                && rowMeta.getField(index).getAlias().startsWith(adminOrgSummaryInfo.getAdminOrgFieldPrefix() + "." + "name")).toArray();
        Map<Long, Row> rowMap = Maps.newHashMapWithExpectedSize(16);
        // Rows are read from a copy, which is closed afterwards, so dataSet itself is not iterated
        // here. If two rows share an org id, the later one is kept.
        DataSet copy = dataSet.copy();
        int queryCount = 0;
        for (Row row : copy) {
            Long orgId = row.getLong(orgIdIndex);
            rowMap.put(orgId, row);
            queryCount++;
        }
        copy.close();
        LOGGER.info("buildTreeResult_query_count_is_{}", queryCount);
        CalResult rootResult = getTreeResult(null, rootOrg, rowMeta,
                orgNumberAliasIndexArray,
                orgNameAliasIndexArray,
                adminOrgSummaryInfo,
                rowMap);

        // 缓存一份完整的数据
        if (HRStringUtils.isNotEmpty(pageId) && adminOrgSummaryInfo.getInsertCache()) {
            // The cache receives a serialized deep clone of the untrimmed tree. It must be taken
            // before cutLevelData, which changes the child lists of rootResult in place.
            AdminOrgCalHelper.putCalResultIntoCache(pageId, rowMeta, Lists.newArrayList((CalResult) SerializationUtils.clone(rootResult)));
        }

        // 获取可返回层级
        Integer returnLevel = getReturnLevel(adminOrgSummaryInfo);

        // Levels below 2 are raised to 2 so the root and its direct children stay, and null means
        // no trimming. Example: summary level 3 at current level 2 gives returnLevel 1, which is
        // trimmed at 2. getBottomIsNull still receives the unraised value.
        Integer tempReturnLevel;
        if (returnLevel == null) {
            tempReturnLevel = null;
        } else if (returnLevel < 2) {
            tempReturnLevel = 2;
        } else {
            tempReturnLevel = returnLevel;
        }

        // 裁剪层级超过可返回的层级
        // 1.需要判断层级是否需要屏蔽
        cutLevelData(rootResult, tempReturnLevel, getBottomIsNull(adminOrgSummaryInfo, returnLevel));

        results.add(rootResult);
        return results;
    }

    /**
     * 递归设置子级
     * @param currentOrg 当前组织
     * @return 返回树形结果
     */
    private static CalResult getTreeResult(CalResult parentResult,
            AdminOrg currentOrg,
            RowMeta rowMeta,
            int[] orgNumberAliasIndexArray,
            int[] orgNameAliasIndexArray,
            AdminOrgSummaryInfo adminOrgSummaryInfo,
            Map<Long, Row> rowMap) {
        // A null authority set means every org is permitted.
        Set<Long> authorityOrgIds = adminOrgSummaryInfo.getAuthorityOrgIds();
        boolean hasAllOrgPerm = authorityOrgIds == null;

        CalResult currentResult = new CalResult();
        long orgId = currentOrg.getOrgId();
        Row row = rowMap.get(orgId);
        currentResult.setOrgId(orgId);
        currentResult.setParentOrgId(currentOrg.getParentOrgId());
        boolean deadLoop = false;
        String longOrgId;
        if (parentResult != null) {
            // longOrgId chains the ids from the root, each followed by "!", for example "1!5!9!".
            // Prefixing "!" makes each id match whole: id 5 is found in "!1!5!9!", but id 1 does
            // not match inside "!11!". If the current id is already on the chain, the node is
            // flagged as a loop.
            if (("!" + parentResult.getLongOrgId()).contains("!" + orgId + "!")) {
                LOGGER.error("CalResult_dead_loop_parentLongId={},currentId={}", parentResult.getLongOrgId(), orgId);
                deadLoop = true;
            }
            longOrgId = parentResult.getLongOrgId() + currentResult.getOrgId() + "!";
        } else {
            longOrgId = currentResult.getOrgId() + "!";
        }
        currentResult.setLongOrgId(longOrgId);
        // An org with no data row gets an empty row that carries only the org's number and name.
        if (row == null) {
            // 1.没有查出数据
            ReportRow emptyRow = new ReportRow(rowMeta);
            // 1.1设置行政组织显示编号和显示名称
            for (int orgAliasIndex : orgNumberAliasIndexArray) {
                emptyRow.set(orgAliasIndex, currentOrg.getShowValue("number"));
            }
            for (int orgAliasIndex : orgNameAliasIndexArray) {
                emptyRow.set(orgAliasIndex, currentOrg.getShowValue("name"));
            }
            currentResult.setRowData(emptyRow);
        } else {
            ReportRow resultRow = new ReportRow(rowMeta, row);
            Field[] fields = rowMeta.getFields();
            // Without permission for this org, every field whose name contains "α" is cleared;
            // other fields keep their values.
            if (!hasAllOrgPerm && !authorityOrgIds.contains(orgId)) {
                // 将当前行除基字段以外的数据置为null
                for (int index = 0; index < fields.length; index++) {
                    String aliasName = fields[index].getName();
                    if (aliasName.contains("α")) {
                        resultRow.set(index, null);
                    }
                }
            }
            currentResult.setRowData(resultRow);
        }
        // A looped node keeps its row but gets no children, which ends the recursion on that
        // branch.
        if (deadLoop) {
            return currentResult;
        }
        List<AdminOrg> childOrgList = currentOrg.getChildOrgList();
        // Children are built recursively in the order of getChildOrgList, each extending this
        // node's longOrgId.
        if (childOrgList != null && !childOrgList.isEmpty()) {
            List<CalResult> childResults = Lists.newArrayListWithExpectedSize(childOrgList.size());
            for (AdminOrg childOrg : childOrgList) {
                childResults.add(getTreeResult(currentResult, childOrg, rowMeta, orgNumberAliasIndexArray, orgNameAliasIndexArray, adminOrgSummaryInfo, rowMap));
            }
            currentResult.setChildResultList(childResults);
        }
        return currentResult;
    }

    /**
     * 裁剪层级数据
     * @param calResult 递归结果
     * @param returnLevel 可返回的层级（包含第一级）
     */
    public static void cutLevelData(CalResult calResult, Integer returnLevel, boolean bottomLevelSetNull) {
        // returnLevel counts the current node as level 1; a null level or a null node leaves the
        // tree unchanged.
        if (returnLevel == null || calResult == null) {
            return;
        }
        List<CalResult> childResultList = calResult.getChildResultList();

        // At the last kept level with bottomLevelSetNull, existing children are replaced by a list
        // holding one null, so the node keeps a non-empty child list while the child data is
        // removed. Without the flag, the children are dropped entirely.
        if (returnLevel == 1 && bottomLevelSetNull) {
            if (childResultList != null && !childResultList.isEmpty()) {
                List<CalResult> childData = Lists.newArrayList();
                childData.add(null);
                calResult.setChildResultList(childData);
            }
            return;
        }

        if (returnLevel <= 1) {
            calResult.setChildResultList(null);
            return;
        }
        Integer integer = returnLevel;
        // Each recursion lowers the level by one. Example: returnLevel 2 keeps the root, visits
        // each child with 1, and there removes or replaces the grandchildren.
        returnLevel = returnLevel -1;
        if (childResultList == null || childResultList.isEmpty()) {
            return;
        }
        for (CalResult child : childResultList) {
            cutLevelData(child, returnLevel, bottomLevelSetNull);
        }
    }

    /**
     * 计算树形展示时的结果总数
     * @param calResults 计算结果列表
     * @return 结果总数
     */
    public static long getTreeShowTotalValue(List<CalResult> calResults) {
        long total = 0L;
        if (calResults == null) {
            return total;
        }
        // Counts the given top-level results plus all their descendants. A null placeholder left
        // by cutLevelData counts as one and adds nothing below it. Example: a root with two
        // children, each cut to [null], totals 1 + 2 + 1 + 1 = 5.
        total += calResults.size();
        for (CalResult calResult : calResults) {
            total += getChildResultTotalValue(calResult);
        }
        return total;
    }

    /**
     * 计算所有子级结果总数
     * @param calResult 计算结果
     * @return 子级结果总数
     */
    public static long getChildResultTotalValue(CalResult calResult) {
        // A null node or a null child list adds nothing, which ends the recursion.
        long childTotal = 0L;
        if (calResult == null) {
            return childTotal;
        }
        List<CalResult> childResultList = calResult.getChildResultList();
        if (childResultList == null) {
            return childTotal;
        }
        childTotal += childResultList.size();
        for (CalResult childResult : childResultList) {
            childTotal += getChildResultTotalValue(childResult);
        }
        return childTotal;
    }

    /**
     * 获取可以返回的层级
     * @param adminOrgSummaryInfo 配置信息
     * @return 可返回层级
     */
    public static Integer getReturnLevel(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        if (adminOrgSummaryInfo == null) {
            return null;
        }

        Integer currentLevel = adminOrgSummaryInfo.getCurrentLevel();
        Integer summaryLevel = adminOrgSummaryInfo.getSummaryLevel();
        // With all summary levels shown, the configured summary level is returned as is; if it is
        // null, buildTreeResult does no trimming.
        if (adminOrgSummaryInfo.getShowAllSummaryLevel()) {
            return summaryLevel;
        }

        // Without a summary level, two levels are returned.
        if (summaryLevel == null) {
            return 2;
        }

        if (currentLevel == null) {
            currentLevel = 0;
        }
        // Otherwise the result is the summary level minus the current level, capped at 2, with a
        // missing current level taken as 0. Example: summary 4 and current 1 give min(3, 2) = 2;
        // summary 2 and current 2 give 0, which buildTreeResult raises to 2.
        return Math.min(summaryLevel - currentLevel, 2);
    }

    /**
     * 配置的汇总层级是否需要屏蔽
     * @param adminOrgSummaryInfo 配置信息
     * @param returnLevel 可返回的层级
     * @return 是否屏蔽
     */
    public static boolean getBottomIsNull(AdminOrgSummaryInfo adminOrgSummaryInfo, Integer returnLevel) {
        // Decides the bottomLevelSetNull flag for cutLevelData: true when there is no config or no
        // summary level, and false when all summary levels are shown.
        if (adminOrgSummaryInfo == null) {
            return true;
        }

        Integer currentLevel = adminOrgSummaryInfo.getCurrentLevel();
        Integer summaryLevel = adminOrgSummaryInfo.getSummaryLevel();
        if (summaryLevel == null) {
            return true;
        }
        if (adminOrgSummaryInfo.getShowAllSummaryLevel()) {
            return false;
        }
        if (currentLevel == null) {
            currentLevel = 0;
        }
        if (returnLevel == null) {
            returnLevel = 0;
        }
        // Otherwise the flag is true while the current level plus the returned levels does not
        // pass the summary level, unless the summary level is 1. Example: current 1, returned 2
        // and summary 3 give 3 <= 3, so true; a summary level of 1 gives false here.
        return currentLevel + returnLevel <= summaryLevel && summaryLevel != 1;
    }


}
