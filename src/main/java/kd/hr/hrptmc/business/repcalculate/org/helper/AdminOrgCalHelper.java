/*
 * Builds an in-memory administrative-organization tree for report summarization and manages the
 * cached summary results. buildAdminOrgStructure asks a remote permission service for the user's
 * authorized orgs and a remote structure service for the sub-org rows. It then links the rows into
 * AdminOrg nodes, stores the lookup maps on the AdminOrgSummaryInfo, and narrows the selected org
 * ids by the drill-down level. buildReportResult hides the org selection column unless a name or
 * number row field for that org is shown. Cache reads, writes and cleanup go through a cache built
 * from the current config, and writes run asynchronously under a per-page distributed lock.
 */
package kd.hr.hrptmc.business.repcalculate.org.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repcalculate.org.cache.AdminOrgCacheConfig;
import kd.hr.hrptmc.business.repcalculate.org.cache.AdminOrgCacheFactory;
import kd.hr.hrptmc.business.repcalculate.org.cache.AdminOrgCacheInterface;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.AuthorityInfo;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @Description:行政组织汇总工具类
 * @Title: AdminOrgCalHelper
 */
public class AdminOrgCalHelper {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgCalHelper.class);
    private static final String META_NUMBER_HRPTMC_REPORT_PREVIEW = "hrptmc_report_preview";
    /**
     * Fixed-size pool shared by every putCalResultIntoCache call, sized from the ZkConfig
     * worker-thread count.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("AdminOrgCalHelperThreadPool", ZkConfig.getNumOfWorkThread());
    /**
     * The lock key is this prefix plus the pageId, so cache writes for one page are serialized
     * while different pages do not block each other.
     */
    public static final String ADMIN_ORG_TREE_DATA_LOCK_PREFIX = "admin_org_tree_data_lock_prefix_";

    /**
     * 根据权限查询当前用户有权限的组织
     * 权限设置仅支持了主职的行政组织
     *
     * @param authorityInfo 权限入参
     * @return 有权限行政组织
     */
    public static AuthorizedOrgResult getAuthorityOrgResult(AuthorityInfo authorityInfo) {

        // authorityInfo.getDate() is passed in both trailing argument positions, and the untyped
        // service result is cast; callers must handle a null result.
        return (AuthorizedOrgResult)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSetWithDate",
                new Object[]{authorityInfo.getUserId(), authorityInfo.getAppId(), authorityInfo.getEntityNumber(),
                        authorityInfo.getPermItemId(), authorityInfo.getPropKey(), authorityInfo.getDate(), authorityInfo.getDate()});
    }

    /**
     * 构建【列表】返回的消息结构
     *
     * @param reportCalculateInfo
     * @param pageId
     * @param dataSet
     * @return
     */
    public static ReportResult buildReportResult(ReportCalculateInfo reportCalculateInfo, String pageId, DataSet dataSet) {

        AdminOrgSummaryInfo adminOrgSummaryInfo = reportCalculateInfo.getAdminOrgSummaryInfo();
        List<ReportField> rowFieldListWithoutDp = reportCalculateInfo.getRowFieldListWithoutDp(false);
        RowMeta rowMeta = dataSet.getRowMeta();

        if (adminOrgSummaryInfo != null && HRStringUtils.isNotEmpty(adminOrgSummaryInfo.getAdminOrgSelectField())) {

            // 主数据字段进行判断，如果用户没有，则情况adminOrgSelectField的数据，避免账表中存在行政组织名称，导致[汇总行政权限组织]的筛选项在账表中可见
            int fieldIndex = rowMeta.getFieldIndex(adminOrgSummaryInfo.getAdminOrgSelectField(), false);
            // A missing select field gives -1 here, and the row meta is then returned unchanged.
            if (fieldIndex != -1) {
                boolean findAdminField = false;
                for (ReportField reportField : rowFieldListWithoutDp) {
                    // With a prefix of "org", either alias "org.name" or "org.number" counts as a
                    // visible org field and keeps the column.
                    if (reportField.getFieldAlias().equals(adminOrgSummaryInfo.getAdminOrgFieldPrefix() + ".name")
                            || reportField.getFieldAlias().equals(adminOrgSummaryInfo.getAdminOrgFieldPrefix() + ".number")) {
                        findAdminField = true;
                        break;
                    }
                }

                // Only the RowMeta handed to ReportResult loses the column; dataSet itself is
                // passed on to CalResult.buildResult as is.
                if (!findAdminField) {
                    Field[] fields = rowMeta.getFields();
                    List<Field> newFields = Lists.newArrayList(fields);
                    newFields.remove(fieldIndex);
                    rowMeta = new RowMeta(newFields.toArray(new Field[0]));
                }
            }
        }

        return new ReportResult(rowMeta, CalResult.buildResult(adminOrgSummaryInfo, pageId, dataSet));
    }

    /**
     * 构建行政组织层级结构
     *
     * @param calculateInfo
     * @return
     */
    public static boolean buildAdminOrgStructure(ReportCalculateInfo calculateInfo) {

        // adminOrgSummaryInfo is dereferenced right away, so callers must have set it on
        // calculateInfo.
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        List<Long> rootOrgIds = adminOrgSummaryInfo.getAdminOrgIds();
        Date date = adminOrgSummaryInfo.getDate();

        // A missing date falls back to the current moment for the structure query.
        if (date == null) {
            date = new Date();
        }

        calculateInfo.getCostTimeHelper().nestedStart(false);
        // 获取权限下的行政组织
        AuthorityInfo authorityInfo = adminOrgSummaryInfo.getAuthorityInfo();
        List<Long> authorityOrgIds = null;
        // The preview entity skips permission filtering entirely, leaving authorityOrgIds null,
        // which later means no restriction is recorded.
        if (authorityInfo != null && !META_NUMBER_HRPTMC_REPORT_PREVIEW.equals(authorityInfo.getEntityNumber())) {

            // 需要考虑预览权限校验
            AuthorizedOrgResult authorizedOrgResult = getAuthorityOrgResult(authorityInfo);
            // A null result or all-org permission also leaves authorityOrgIds null.
            if (authorizedOrgResult != null && !authorizedOrgResult.isHasAllOrgPerm()) {
                authorityOrgIds = authorizedOrgResult.getHasPermOrgs();
            }
        }

        Long structProjectId = adminOrgSummaryInfo.getAdmOrgArchitectureId();
        // 批量获取行政组织的所有下级组织
        // 为null则获取默认的行政组织架构，默认id为1010
        if (structProjectId == null) {
            structProjectId = 1010L;
        }

        Integer querySubLevel = adminOrgSummaryInfo.getQuerySubLevel();
        LOGGER.info("adminOrg_batchGetAllSubOrg_querySubLevel={}", querySubLevel);
        int level = 15; // 默认获取的层级数
        // The default depth is 15, and querySubLevel replaces it only when both tree display and
        // include-sub-org are off. For example, with both off and querySubLevel 2 the query depth
        // is 2; with tree display on it stays 15.
        if (!adminOrgSummaryInfo.getTreeShow() && !adminOrgSummaryInfo.getIncludeSubOrg() && querySubLevel != null) {
            // 向下钻转成为平铺的层级没有关系，避免影响住点的判断，还有单个查询时，下级平铺的情况
            level = querySubLevel;
        }

        Map<String, Map<String, Object>> orgResults = null;
        calculateInfo.getCostTimeHelper().logCost("adminOrg_getAuthorityOrgIds", true, "adminOrg_getAuthorityOrgIds");

        LOGGER.info("adminOrg_batchGetAllSubOrg_rootOrgIds={}", rootOrgIds);
        LOGGER.info("adminOrg_batchGetAllSubOrg_admOrgArchitectureId={}", structProjectId);
        orgResults = (Map<String, Map<String, Object>>)HRMServiceHelper.invokeHRMPService("haos", "IHAOSStructProjectService",
                "queryStructInfoByProIdAndLevel", new Object[]{rootOrgIds, date, structProjectId, level});

        calculateInfo.getCostTimeHelper().logCost("adminOrg_batchGetAllSubOrg", true, "adminOrg_batchGetAllSubOrg");

        // On an empty result the summary info is left untouched: no maps are set and no drill-down
        // happens.
        if (orgResults == null || orgResults.isEmpty()) {
            return false;
        }

        LOGGER.info("adminOrg_batchGetAllSubOrg_get_result_size_is_{}", orgResults.size());
        Map<Long, AdminOrg> orgMap = Maps.newHashMapWithExpectedSize(orgResults.size());
        Map<String, AdminOrg> longNumberOrgMap = Maps.newHashMapWithExpectedSize(orgResults.size());
        Map<Long, List<AdminOrg>> childOrgList = Maps.newHashMapWithExpectedSize(orgResults.size());

        // 构建行政组织名称树形结构
        for (Map<String, Object> row : orgResults.values()) {
            Long orgId = (Long)row.get("boid");
            AdminOrg org = new AdminOrg();
            org.setOrgId(orgId);
            org.setOrgNumber((String)row.get("number"));
            org.setOrgName((String)row.get("name"));
            // a root org has no parent: 0
            Long parentOrgId = (Long)row.get("parentorg");
            org.setParentOrgId(parentOrgId == null ? 0L : parentOrgId);
            org.setStructLongNumber((String)row.get("structlongnumber"));
            // 取出先于本组织构建的下级组织
            org.setChildOrgList(childOrgList.remove(orgId));
            orgMap.put(orgId, org);
            longNumberOrgMap.put(org.getStructLongNumber(), org);

            AdminOrg parentOrg = orgMap.get(org.getParentOrgId());
            if (parentOrg == null) {
                // 缓存父组织未构建完成的children
                childOrgList.putIfAbsent(org.getParentOrgId(), Lists.newArrayListWithExpectedSize(10));
                // putIfAbsent guarantees a list exists, so computeIfPresent always appends the org
                // to it.
                childOrgList.computeIfPresent(org.getParentOrgId(), (key, value) -> {
                    value.add(org);
                    return value;
                });
            } else {
                parentOrg.addChildOrg(org);
            }
        }

        if (authorityOrgIds != null) {
            // Authorized ids outside the fetched tree are dropped, and the service's list is
            // edited in place before it is copied into a set.
            authorityOrgIds.removeIf(checkOrgId -> !orgMap.containsKey(checkOrgId));
            adminOrgSummaryInfo.setAuthorityOrgIds(Sets.newHashSet(authorityOrgIds));
        }

        // These maps must be stored before adminOrgDrillDown runs, because it reads adminOrgIdMap
        // back from the summary info.
        adminOrgSummaryInfo.setAdminOrgIdMap(orgMap);
        adminOrgSummaryInfo.setAdminLongNumberMap(longNumberOrgMap);

        // 向下钻取的操作
        adminOrgDrillDown(adminOrgSummaryInfo);

        calculateInfo.getCostTimeHelper().logCost("adminOrg_buildStructure", "adminOrg_buildStructure");
        return true;
    }

    /**
     * 获取报表的汇总列表数据的结果
     *
     * @param pageId
     * @param adminOrgSummaryInfo
     * @return
     */
    public static ReportResult getCacheCalResult(String pageId, AdminOrgSummaryInfo adminOrgSummaryInfo) {

        try {
            AdminOrgCacheInterface adminOrgCache = getAdminOrgCache();
            return adminOrgCache.getCacheCalResult(pageId, adminOrgSummaryInfo);
        } catch (Exception e) {
            // Any failure is logged and turned into null, so callers see it the same as a cache
            // miss.
            LOGGER.error("AdminOrgCalHelper_getCacheCalResult_error_pageId_{}_{}", pageId, ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * 将报表汇总后的数据放入缓存
     *
     * @param pageId
     * @param rowMeta
     * @param calResults
     */
    public static void putCalResultIntoCache(String pageId, RowMeta rowMeta, List<CalResult> calResults) {

        // Returns at once; the write happens later on the pool. A failure is only logged and never
        // reaches the caller.
        THREAD_POOL.execute(() -> {

            try {

                // 锁保证数据不会被复写，保证是先写先导
                try (DLock lock = DLock.create(ADMIN_ORG_TREE_DATA_LOCK_PREFIX + pageId)) {
                    // The try-with-resources block closes the lock even when the cache write
                    // throws.
                    lock.lock();
                    AdminOrgCacheInterface adminOrgCache = getAdminOrgCache();
                    adminOrgCache.putCalResultIntoCache(pageId, rowMeta, calResults);
                }

            } catch (Exception e) {
                LOGGER.error("AdminOrgCalHelper_putCalResultIntoCache_error_pageId_{}_{}", pageId, ExceptionUtils.getStackTrace(e));
            }

        });
    }

    /**
     * 根据账表id清除报表汇总行政组织的缓存
     *
     * @param pageId
     */
    public static boolean cleanCalResultCache(String pageId) {

        try {
            AdminOrgCacheInterface adminOrgCache = getAdminOrgCache();
            return adminOrgCache.cleanCalResultCache(pageId);
        } catch (Exception e) {
            LOGGER.error("AdminOrgCalHelper_cleanCalResultCache_error_pageId_{}_{}", pageId, ExceptionUtils.getStackTrace(e));
            // A failure is logged and reported as false, the same as an unsuccessful clean.
            return false;
        }
    }

    /**
     * 获取缓存配置数据
     * getAdminOrgCache
     *
     * @return
     */
    private static AdminOrgCacheInterface getAdminOrgCache() {

        // The cache implementation is resolved on every call from the current config.
        return AdminOrgCacheFactory.getAdminOrgCache(AdminOrgCacheConfig.getAdminOrgCacheConfig());
    }

    /**
     * 行政组织下钻的操作
     * 根据下钻层数，重置当前真实参与汇总的行政组织Ids
     *
     * @param adminOrgSummaryInfo
     */
    private static void adminOrgDrillDown(AdminOrgSummaryInfo adminOrgSummaryInfo) {

        if (adminOrgSummaryInfo == null) {
            return;
        }
        // 查询的下级子层级数（包含本级
        Integer querySubLevel = adminOrgSummaryInfo.getQuerySubLevel();
        // 如果为null则直接返回
        if (querySubLevel == null) {
            // When there is no drill-down level, both adminOrgIds and the original-selection ids
            // stay as they were.
            return;
        }

        List<Long> adminOrgIds = adminOrgSummaryInfo.getAdminOrgIds();
        Map<Long, AdminOrg> adminOrgIdMap = adminOrgSummaryInfo.getAdminOrgIdMap();
        Set<Long> newAdminOrgSet = Sets.newHashSetWithExpectedSize(16);

        for (Long adminOrgId : adminOrgIds) {

            AdminOrg parentOrg = adminOrgIdMap.get(adminOrgId);
            // Selected ids missing from the fetched tree are silently left out of the new list.
            if (parentOrg == null) {
                continue;
            }

            // For example, selecting P with children A and B at querySubLevel 1 adds {P, A, B}.
            newAdminOrgSet.addAll(getSubOrgIds(parentOrg, querySubLevel)); // 包含本级
        }

        // 把原始选择的行政组织缓存到setOriginalSelectAdminOrgIds里
        adminOrgSummaryInfo.setOriginalSelectAdminOrgIds(adminOrgIds);
        // 将新生成的subOrgIds替换到adminOrgIds里
        adminOrgSummaryInfo.setAdminOrgIds(Lists.newArrayList(newAdminOrgSet));
    }

    /**
     * 获取指定层级下级的组织（包含自身）
     *
     * @param parentOrg
     * @param subLevel
     * @return
     */
    private static Set<Long> getSubOrgIds(AdminOrg parentOrg, int subLevel) {

        // 保持插入顺序
        Set<Long> subOrgIds = Sets.newLinkedHashSetWithExpectedSize(16);
        // The walk is depth-limited and pre-order: subLevel 0 yields only parentOrg, and each
        // extra level adds one generation. For example, P has children A and B, and A has child
        // A1: level 1 gives {P, A, B} and level 2 gives {P, A, A1, B}. Each child id is added
        // twice, here and by the recursive call, and the set absorbs the repeat.
        subOrgIds.add(parentOrg.getOrgId());

        if (subLevel > 0) {
            subLevel -= 1;
            List<AdminOrg> childOrgList = parentOrg.getChildOrgList();
            if (childOrgList != null) {
                for (AdminOrg childOrg : childOrgList) {
                    // 添加本身的ID
                    subOrgIds.add(childOrg.getOrgId());
                    // 添加下层ID
                    subOrgIds.addAll(getSubOrgIds(childOrg, subLevel));
                }
            }
        }

        return subOrgIds;
    }

}
