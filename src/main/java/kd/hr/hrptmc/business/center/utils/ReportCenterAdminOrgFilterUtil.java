/*
 * Adapts report filters and query-scheme values on administrative-organization fields (entity
 * haos_adminorghr) to history versions. When a report opens from share or mySubscribe,
 * getShareAndMySubscribeAdminOrgQFilter combines the date-based version filters from
 * getAdminOrgQFilters with a per-field permission filter read from the custom parameters. The F7
 * picker also receives the permitted structure ids for the field. Further helpers map version ids
 * (id) to business-object ids (boid) through queryOriginalCollection or queryOriginalOne.
 * switchReportSchemeAdminOrgData picks, by openFrom, either the id-to-boid mapping or the lookup
 * of the version valid on a date, and rewrites each scheme value in place.
 */
package kd.hr.hrptmc.business.center.utils;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.repdesign.filter.FilterType;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeValueBo;

/**
 * <p>报表中心管理组织字段版本数据处理辅助类</p>
 *
 */
public class ReportCenterAdminOrgFilterUtil {

    private static final Log LOGGER = LogFactory.getLog(ReportCenterAdminOrgFilterUtil.class);

    /**
     * 分享、我的订阅，获取管理组织字段的过滤条件
     *
     * @param filterBo
     * @param customParams
     */
    public static List<QFilter> getShareAndMySubscribeAdminOrgQFilter(FilterBo filterBo, Map<String, Object> customParams) {
        String openFrom = (String) customParams.get("openFrom");
        Object versionTime = customParams.get("versionTime");
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        // Only the share and mySubscribe sources get filters; any other openFrom returns the empty
        // list.
        if (!HRStringUtils.equals(openFrom, "share") && !HRStringUtils.equals(openFrom, "mySubscribe")) {
            return qFilters;
        }

        // Only fields with the ADMIN_ORG filter type are constrained, and other types get an empty
        // list. The version filters come first, followed by the permission filter when one exists
        // for this field's alias.
        if (HRStringUtils.equals(filterBo.getFilterType(), FilterType.ADMIN_ORG.getValue())) {
            // 管理组织字段，按版本时间查询对应版本数据
            qFilters.addAll(getAdminOrgQFilters(openFrom, versionTime));

            // 【管理组织】字段过滤条件：按用户权限进行过滤
            QFilter adminOrgPermQFilter = getAdminOrgPermQFilter(filterBo, customParams);
            if (adminOrgPermQFilter != null) {
                qFilters.add(adminOrgPermQFilter);
            }
        }
        return qFilters;
    }

    /**
     * 分享、我的订阅，设置管理组织字段f7回调F7组织架构过滤参数为当前字段
     *
     * @param f7ShowParameter
     * @param architectureId
     * @param fieldAlias
     * @param customParams
     */
    public static void setShareAndMySubscribeAdminOrgStructParams(
            ListShowParameter f7ShowParameter, String architectureId, String fieldAlias, Map<String, Object> customParams) {
        // The parameter is JSON mapping a field alias to a map whose keys are structure ids as
        // strings; e.g. {"org":{"1001":...}} with fieldAlias org gives structIds [1001], and a
        // non-numeric key makes Long.parseLong throw.
        String adminOrgF7PermQFilterStr = (String) customParams.get(ReportCenterUtil.PARAM_ADMIN_ORG_F7_PERM_QFILTER);

        // 当前字段权限过滤条件中的管理组织id
        List<Long> structIds = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(adminOrgF7PermQFilterStr)) {
            Map<String, Map<String, String>> adminOrgF7PermQFilterMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(adminOrgF7PermQFilterStr, Map.class);
            Map<String, String> qFilterMap = adminOrgF7PermQFilterMap.get(fieldAlias);
            if (qFilterMap != null) {
                structIds.addAll(qFilterMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList()));
                // The per-field map is passed on to the F7, serialized again as JSON, but only
                // when this alias has an entry.
                f7ShowParameter.setCustomParam("subscribeOrShareAdminOrgF7PermQFilters", SerializationUtils.toJsonString(qFilterMap));
            }
        }

        LOGGER.info("setShareAndMySubscribeAdminOrgStructParams getStructIds= {}", structIds);
        // 管理组织字段
        f7ShowParameter.setCustomParam("struct_project_ids", SerializationUtils.toJsonString(structIds));
        f7ShowParameter.setCustomParam("custom_parent_f7_prop", "report_pre_org_field");

        f7ShowParameter.setCustomParam("currentAdminOrgStruct", architectureId);
        // These calls switch the F7 to the hrptmc_orgpermtreelistf7 form listing
        // hrptmc_adminorghr, overriding any form ids set on the parameter before.
        f7ShowParameter.setFormId("hrptmc_orgpermtreelistf7");
        f7ShowParameter.setBillFormId("hrptmc_adminorghr");
    }

    /**
     * 【管理组织】字段过滤条件：按用户权限进行过滤
     *
     * @param filterBo     筛选信息
     * @param customParams 自定义参数
     */
    private static QFilter getAdminOrgPermQFilter(FilterBo filterBo, Map<String, Object> customParams) {
        // Returns null when the parameter is empty, when getBaseDataF7PermQFilters yields null, or
        // when there is no entry for this field alias.
        String baseDataPermQFilterStr = (String) customParams.get(ReportCenterUtil.PARAM_BASE_DATA_PERM_QFTILER);
        if (HRStringUtils.isNotEmpty(baseDataPermQFilterStr)) {
            Map<String, QFilter> baseDataPermQFilter = ReportCenterUtil.getBaseDataF7PermQFilters(baseDataPermQFilterStr);
            if (baseDataPermQFilter != null) {
                QFilter qFilter = baseDataPermQFilter.get(filterBo.getFieldAlias());
                // 管理组织权限过滤属性 id 需要改为 boid
                if (qFilter != null && HRStringUtils.equals(qFilter.getProperty(), "id")) {
                    // The filter taken from the map is changed in place, so any other holder of
                    // that QFilter also sees the boid property.
                    qFilter.__setProperty("boid");
                }
                return qFilter;
            }
        }
        return null;
    }

    /**
     * 取数时：管理组织字段按版本时间查询对应的历史版本数据
     */
    public static List<QFilter> getAdminOrgQFilters(String openFrom, Object versionTime) {
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        if (!HRStringUtils.equals(openFrom, "share") && !HRStringUtils.equals(openFrom, "mySubscribe")) {
            return qFilters;
        }
        // A null versionTime means no version constraint at all.
        if (versionTime == null) {
            return qFilters;
        }
        try {
            Date versionTimeDate;
            // A string goes through HRDateTimeUtils.parseDate, and an unparsable string is logged
            // and gives an empty list. An object that is neither a String nor a Date fails the
            // cast below; the outer catch logs it and the list is returned still empty.
            if (versionTime instanceof String) {
                try {
                    versionTimeDate = HRDateTimeUtils.parseDate((String) versionTime);
                } catch (ParseException ex) {
                    LOGGER.error("handleAdminOrgHisF7 parseDate error: ", ex);
                    return qFilters;
                }

            } else {
                versionTimeDate = (Date) versionTime;
            }

            // Truncating to midnight in the default time zone makes the check day-based: a time of
            // 14:30 becomes 00:00:00.000 of that day, so a version whose bsed is that midnight
            // still matches.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(versionTimeDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // 非最新版本数据
            qFilters.add(new QFilter("iscurrentversion", "=", Boolean.FALSE));

            // 数据状态：生效中、待生效、已失效
            qFilters.add(new QFilter("datastatus", "in",
                    Stream.of(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                            EnumHisDataVersionStatus.INVALIDED.getStatus()).collect(Collectors.toList())));

            // 查询版本时间当天有效的版本
            qFilters.add(new QFilter("bsed", "<=", calendar.getTime()));
            // Both bounds are inclusive, so a version whose bsled falls on that midnight is still
            // included.
            qFilters.add(new QFilter("bsled", ">=", calendar.getTime()));
        } catch (Exception exception) {
            LOGGER.error("ReportCenterAdminOrgFilterUtil getAdminOrgQFilters:", exception);
        }

        return qFilters;
    }

    /**
     * 当字段类型为管理组织时，转为boId
     * origin 原始版查询
     *
     * @param filterBo 字段配置
     * @param ids      查询值
     */
    public static Set<Object> getAdminOrgBoIds(FilterBo filterBo, Set<Object> ids) {
        // Conversion happens only when the field uses history data and is typed ADMIN_ORG;
        // otherwise the input set comes back unchanged. The result holds only boids of ids found,
        // so versions sharing a boid collapse into one entry, unknown ids drop out, and an empty
        // lookup gives an empty set.
        if (filterBo.getHisData() && HRStringUtils.equals(filterBo.getFilterType(), FilterType.ADMIN_ORG.getValue())) {
            // 当字段类型为管理组织时
            HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
            DynamicObjectCollection boDys = adminOrgHelper.queryOriginalCollection("boid",
                    new QFilter[]{
                            new QFilter("id", "in", ids)
                    });
            return boDys.stream().map(dy -> dy.get("boid")).collect(Collectors.toSet());
        }
        return ids;
    }

    /**
     * 当字段类型为管理组织时，转为boId
     * origin 原始版查询
     *
     * @param filterBo 字段配置
     * @param id       管理组织版本Id
     */
    public static Object getAdminOrgBoId(FilterBo filterBo, Object id) {
        // This uses the same gate as the set variant, and an id with no matching row is returned
        // as given.
        if (filterBo.getHisData() && HRStringUtils.equals(filterBo.getFilterType(), FilterType.ADMIN_ORG.getValue())) {
            // 当字段类型为管理组织时
            HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
            DynamicObject boDy = adminOrgHelper.queryOriginalOne("boid",
                    new QFilter[]{
                            new QFilter("id", "=", id)
                    });
            if (boDy != null) {
                return boDy.get("boid");
            }
            return id;
        }
        return id;
    }

    /**
     * This ungated form queries haos_adminorghr for every call, returning the boid or, when no row
     * matches, the original id.
     */
    public static Object getAdminOrgBoId(Object id) {
        // 当字段类型为管理组织时
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObject boDy = adminOrgHelper.queryOriginalOne("boid",
                new QFilter[]{
                        new QFilter("id", "=", id)
                });
        if (boDy != null) {
            return boDy.get("boid");
        }
        return id;
    }

    public static List<Long> getAdminOrgBoIds(List<Long> ids) {
        // 当字段类型为管理组织时
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObjectCollection boDys = adminOrgHelper.queryOriginalCollection("boid",
                new QFilter[]{
                        new QFilter("id", "in", ids)
                });
        // When nothing matches, the input list comes back unchanged. Otherwise each matched row
        // adds one boid, so the result can be shorter than ids.
        if (boDys.isEmpty()) {
            return ids;
        }
        return boDys.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
    }


    /**
     * 获取方案管理组织类型的fBoid值
     *
     * @param querySchemeValueBo 方案值
     * @param baseDataId         fId值，多个时采用逗号分隔
     * @return fBoId值
     */
    public static String getAdminOrgBoIdForQueryScheme(QuerySchemeValueBo querySchemeValueBo, String baseDataId) {
        try {
            // getQuerySchemeFieldBo() is dereferenced inside the try, so a null field object is
            // logged and baseDataId is returned. Fields whose base data is not admin-org, and
            // empty ids, pass through unchanged.
            String baseDataNum = querySchemeValueBo.getQuerySchemeFieldBo().getBaseDataNum();
            if (!HRStringUtils.equals("haos_adminorghr", baseDataNum) || HRStringUtils.isEmpty(baseDataId)) {
                return baseDataId;
            }
            HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
            // Comma-separated input skips empty segments, e.g. 101,,102 queries ids [101, 102]. It
            // returns the matched boids joined by commas, or an empty string when none match.
            if (baseDataId.contains(",")) {
                List<Long> ids = Arrays.stream(baseDataId.split(",")).filter(HRStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
                DynamicObjectCollection boDys = adminOrgHelper.queryOriginalCollection("boid",
                        new QFilter[]{
                                new QFilter("id", "in", ids)
                        });
                return boDys.stream().map(dy -> dy.getString("boid")).collect(Collectors.joining(","));
            } else {
                // A non-numeric single id throws NumberFormatException; the catch below logs it
                // and the input is returned.
                DynamicObject boDy = adminOrgHelper.queryOriginalOne("boid",
                        new QFilter[]{
                                new QFilter("id", "=", Long.parseLong(baseDataId))
                        });
                if (boDy == null) {
                    return baseDataId;
                }
                return boDy.getString("boid");
            }
        } catch (Exception exception) {
            LOGGER.error("ReportCenterAdminOrgFilterUtil getAdminOrgBoIdForQueryScheme error: ", exception);
        }
        return baseDataId;
    }

    /**
     * 在查询方案获取满足条件的方案后，校验方案值，判断是否为管理组织类型
     *
     * @param schemeBos     方案信息
     * @param formShowPrams 分享或订阅参数
     */
    public static void switchReportSchemeAdminOrgData(List<QuerySchemeBo> schemeBos, Map<String, Object> formShowPrams) {
        if (schemeBos == null || schemeBos.isEmpty()) {
            return;
        }
        try {
            // Only values whose field base data is haos_adminorghr are rewritten. They are changed
            // in place, so callers see the converted ids and names inside schemeBos.
            List<QuerySchemeValueBo> querySchemeValueBos = schemeBos.stream().flatMap(schemeBo -> schemeBo.getQuerySchemeList().stream())
                    .filter(queryScheme -> HRStringUtils.equals(queryScheme.getQuerySchemeFieldBo().getBaseDataNum(), "haos_adminorghr"))
                    .collect(Collectors.toList());
            if (querySchemeValueBos.isEmpty()) {
                return;
            }
            String openFrom = (String) formShowPrams.get("openFrom");
            // reportCenter and subscribe convert version ids to boids, while share and mySubscribe
            // convert boids to the version valid at versionTime. Any other openFrom leaves the
            // values as they are. An exception, e.g. from a non-numeric id, stops the remaining
            // conversions and is only logged.
            if (HRStringUtils.equals("reportCenter", openFrom) || HRStringUtils.equals("subscribe", openFrom)) {
                // 报表中心或订阅
                for (QuerySchemeValueBo querySchemeValueBo : querySchemeValueBos) {
                    handleSchemeAdminOrgDataForBo(querySchemeValueBo);
                }
            } else if (HRStringUtils.equals("share", openFrom) || HRStringUtils.equals("mySubscribe", openFrom)) {
                // 分享或我的订阅
                Date versionTime = ReportCenterUtil.getVersionTime(formShowPrams);
                for (QuerySchemeValueBo querySchemeValueBo : querySchemeValueBos) {
                    handleSchemeAdminOrgDataForVersion(querySchemeValueBo, versionTime);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("ReportCenterUtil switchReportSchemeAdminOrgData error:", exception);
        }
    }

    /**
     * 方案值为管理组织时，转为boid数据
     *
     * @param querySchemeValueBo 方案值
     */
    private static void handleSchemeAdminOrgDataForBo(QuerySchemeValueBo querySchemeValueBo) {
        String baseDataId = querySchemeValueBo.getBaseDataId();
        if (HRStringUtils.isEmpty(baseDataId)) {
            return;
        }
        // 默认值
        String newBaseDataId = baseDataId;
        String newName = querySchemeValueBo.getName();
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
        if (baseDataId.contains(",")) {
            // 多选
            List<Long> ids = Arrays.stream(baseDataId.split(",")).filter(HRStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
            DynamicObjectCollection boDys = adminOrgHelper.queryOriginalCollection("boid, name",
                    new QFilter[]{
                            new QFilter("id", "in", ids)
                    });
            if (!boDys.isEmpty()) {
                // Ids and names are read from the same collection in the same order, so the n-th
                // name belongs to the n-th boid.
                newBaseDataId = boDys.stream().map(dy -> dy.getString("boid")).collect(Collectors.joining(","));
                newName = boDys.stream().map(dy -> dy.getString("name")).collect(Collectors.joining(","));
            }
        } else {
            // 单选
            DynamicObject boDy = adminOrgHelper.queryOriginalOne("boid, name",
                    new QFilter[]{
                            new QFilter("id", "=", Long.parseLong(baseDataId))
                    });
            if (boDy != null) {
                newBaseDataId = boDy.getString("boid");
                newName = boDy.getString("name");
            }
        }
        // Value and baseDataId both receive the new id string, replacing what was there.
        querySchemeValueBo.setName(newName);
        querySchemeValueBo.setValue(newBaseDataId);
        querySchemeValueBo.setBaseDataId(newBaseDataId);
    }

    /**
     * 方案值为管理组织时，转为业务时间对应的版本数据
     *
     * @param querySchemeValueBo 方案值
     * @param versionTime        业务时间
     */
    private static void handleSchemeAdminOrgDataForVersion(QuerySchemeValueBo querySchemeValueBo, Date versionTime) {
        String baseDataId = querySchemeValueBo.getBaseDataId();
        if (HRStringUtils.isEmpty(baseDataId)) {
            return;
        }
        // 默认值
        String newBaseDataId = baseDataId;
        String newName = querySchemeValueBo.getName();
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
        // These filters select non-current versions that are valid at versionTime. Here
        // versionTime is used as given and is not truncated to midnight as in getAdminOrgQFilters.
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        // 非最新版本数据
        qFilters.add(new QFilter("iscurrentversion", "=", '0'));

        // 数据状态：生效中、待生效、已失效
        qFilters.add(new QFilter("datastatus", "in",
                Stream.of(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus()).collect(Collectors.toList())));

        // 查询业务时间有效的版本
        qFilters.add(new QFilter("bsed", "<=", versionTime));
        qFilters.add(new QFilter("bsled", ">=", versionTime));

        if (baseDataId.contains(",")) {
            // 多选
            List<Long> ids = Arrays.stream(baseDataId.split(",")).filter(HRStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
            // The comma-separated ids are matched against boid, and the query returns each
            // version's own id and name, joined in row order.
            qFilters.add(new QFilter("boid", "in", ids));
            DynamicObjectCollection boDys = adminOrgHelper.queryOriginalCollection("id, name",
                    qFilters.toArray(new QFilter[0]));
            if (!boDys.isEmpty()) {
                newBaseDataId = boDys.stream().map(dy -> dy.getString("id")).collect(Collectors.joining(","));
                newName = boDys.stream().map(dy -> dy.getString("name")).collect(Collectors.joining(","));
            }
        } else {
            // 单选
            qFilters.add(new QFilter("boid", "=", Long.parseLong(baseDataId)));
            DynamicObject boDy = adminOrgHelper.queryOriginalOne("id, name", qFilters);
            if (boDy != null) {
                newBaseDataId = boDy.getString("id");
                newName = boDy.getString("name");
            }
        }
        querySchemeValueBo.setName(newName);
        querySchemeValueBo.setValue(newBaseDataId);
        querySchemeValueBo.setBaseDataId(newBaseDataId);
    }

}
