/*
 * Turns the parameters passed when a report page opens into query settings. The opening source
 * (report center, subscription or share) decides the rest. Helpers read the "openFrom" entry to
 * choose ES indexes, permission filters and the version date. For filters,
 * handleMySubscribeAndShareFilter runs the subscription step and then the share step. The share
 * step lays each shared range entry over the FilterBo with the same field alias, and the filter
 * type picks the handling. Admin-org filters can be moved to historical version ids at the version
 * date. The two static service helpers are shared by every caller.
 */
package kd.hr.hrptmc.business.center.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.RptPermService;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.common.constant.repdesign.filter.FilterType;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareFilterRangeBo;

public class ReportCenterUtil {

    private static final Log LOGGER = LogFactory.getLog(ReportCenterUtil.class);
    // 是否版本
    public static final String IS_VERSION = "isVersion";
    // 版本日期
    public static final String VERSION_TIME = "versionTime";
    // 打开来源
    public static final String OPEN_FROM = "openFrom";
    // 是否从报表中心打开
    public static final String OPEN_FROM_REPORT_CENTER = "reportCenter";
    // 是否从我的订阅打开
    public static final String OPEN_FROM_MY_SUBSCRIBE = "mySubscribe";
    // 是否从订阅打开
    public static final String OPEN_FROM_SUBSCRIBE = "subscribe";
    // 是否从分享打开
    public static final String OPEN_FROM_SHARE = "share";
    // 仅限查询结果
    public static final String ONLY_QUERY_RESULT = "onlyQueryResult";
    // 分享过滤条件
    public static final String SHARE_FILTER_RANGE = "shareFilterRangeBoList";
    // 我的订阅Id
    public static String PARAM_MY_SUBSCRIBE_ID = "mySubScribeId";
    // 分享Id
    public static String PARAM_SHARE_ID = "shareId";
    // 我的订阅、分享，报表Es索引Id
    public static String PARAM_REPORT_ES_INDEX_ID = "reportEsIndexId";
    // 我的订阅、分享，基础资料Es索引Id
    public static String PARAM_BASE_DATA_ES_INDEX_ID = "baseDataEsIndexId";
    // 我的订阅、分享，基础资料权限
    public static String PARAM_BASE_DATA_PERM_QFTILER = "baseDataPermQFilter";
    // 我的订阅、分享，报表数据权限
    public static String PARAM_REPORT_DATA_PERM_QFTILER = "reportDataPermQFilter";
    // 行政组织F7选中数据权限过滤条件
    public static String PARAM_ADMIN_ORG_F7_PERM_QFILTER = "adminOrgF7PermQFilter";
    /**
     * Bound to the subscription entity; setEsQueryParam reads a subscription row's esindex.id
     * through it. It is static, so one instance serves all calls.
     */
    private static final HRBaseServiceHelper mySubscribeHelper = new HRBaseServiceHelper("hrptmc_mysubscribe");
    /**
     * Bound to the share record entity; setEsQueryParam reads the share's esindex.id through it,
     * the same way as the subscription helper.
     */
    private static final HRBaseServiceHelper shareHelper = new HRBaseServiceHelper("hrptmc_sharerecord");

    /**
     * 获取基础资料F7权限过滤条件
     *
     * @param qFilterStr
     */
    public static Map<String, QFilter> getBaseDataF7PermQFilters(String qFilterStr) {
        // Any exception is logged and null is returned. This covers malformed JSON, a value that
        // is not a string, or a bad serialized filter. Callers get null both for empty input and
        // for failure.
        try {
            if (HRStringUtils.isEmpty(qFilterStr)) {
                return null;
            }
            // The input is a JSON object whose values are serialized QFilter strings. An object
            // with one key gives a map with one QFilter under that key.
            Map<String, String> originMap = SerializationUtils.fromJsonString(qFilterStr, Map.class);
            if (originMap == null || originMap.isEmpty()) {
                return null;
            }
            Map<String, QFilter> map = Maps.newHashMapWithExpectedSize(originMap.size());
            originMap.forEach((key, val) -> {
                // Null values are dropped, so the result can have fewer keys than the source
                // object.
                if (val != null) {
                    map.put(key, QFilter.fromSerializedString(val));
                }
            });
            return map;
        } catch (Exception exception) {
            LOGGER.error("ReportCenterUtil getBaseDataF7PermQFilters error, qFilterStr: {}",
                    qFilterStr, exception);
        }
        return null;
    }

    /**
     * 设置ES查询参数
     *
     * @param reportCalculateInfo
     * @param openFrom
     * @param mySubscribeId
     * @param shareId
     */
    public static void setEsQueryParam(ReportCalculateInfo reportCalculateInfo, String openFrom, Long mySubscribeId, Long shareId) {
        // Only the subscription and share sources switch on ES querying. Any other openFrom, null
        // included, leaves reportCalculateInfo untouched.
        if (HRStringUtils.equals(openFrom, OPEN_FROM_MY_SUBSCRIBE)) {
            reportCalculateInfo.setEsQuery(true);
            // The subscription row is looked up by id. If no row is found, ES querying stays on
            // but no index is set.
            DynamicObject dy = mySubscribeHelper.queryOriginalOne("esindex.id",
                    new QFilter[]{new QFilter("id", "=", mySubscribeId)});
            if (dy != null) {
                reportCalculateInfo.setEsIndex(dy.getString("esindex.id"));
            }
        } else if (HRStringUtils.equals(openFrom, OPEN_FROM_SHARE)) {
            reportCalculateInfo.setEsQuery(true);
            DynamicObject dy = shareHelper.queryOriginalOne("esindex.id",
                    new QFilter[]{new QFilter("id", "=", shareId)});
            // As with subscriptions, a missing share row leaves ES querying on with no index.
            if (dy == null) {
                return;
            }
            reportCalculateInfo.setEsIndex(dy.getString("esindex.id"));
        }
    }

    /**
     * 设置报表中心参数
     *
     * @param reportQueryParamInfo
     * @param formShowParameters
     */
    public static void setReportCenterParamForQuery(ReportQueryParamInfo reportQueryParamInfo, Map<String, Object> formShowParameters) {
        // openFrom must be a String, and the id entries must be Long, or the casts throw. Other
        // sources copy nothing into reportQueryParamInfo.
        String openFrom = (String) formShowParameters.get(OPEN_FROM);
        if (HRStringUtils.equals(openFrom, OPEN_FROM_MY_SUBSCRIBE)) {
            reportQueryParamInfo.setReportCenterOpenFrom(OPEN_FROM_MY_SUBSCRIBE);
            reportQueryParamInfo.setMySubscribeId((Long) formShowParameters.get(ReportCenterUtil.PARAM_MY_SUBSCRIBE_ID));
        } else if (HRStringUtils.equals(openFrom, OPEN_FROM_SHARE)) {
            reportQueryParamInfo.setReportCenterOpenFrom(OPEN_FROM_SHARE);
            reportQueryParamInfo.setShareId((Long) formShowParameters.get(ReportCenterUtil.PARAM_SHARE_ID));
        }

    }

    /**
     * 是否来自报表中心
     *
     * @param formShowParameters
     * @return
     */
    public static boolean openFromReportCenter(Map<String, Object> formShowParameters) {
        // Report-center opening is detected from the publish-type entry, not from openFrom. So a
        // page can count as report-center and also carry a subscription or share openFrom.
        String publishType = (String) formShowParameters.get("CUSTOM_PARAM_PUBLISH_TYPE");
        return HRStringUtils.equals(publishType, OPEN_FROM_REPORT_CENTER);
    }

    public static boolean openFromMySubscribeOrShare(Map<String, Object> formShowParameters) {
        // Same test as isShareOrMySubscribeOpenReportPage: true only for the share and
        // subscription sources.
        String openFrom = (String) formShowParameters.get(OPEN_FROM);
        return HRStringUtils.equals(openFrom, OPEN_FROM_SHARE) || HRStringUtils.equals(openFrom, OPEN_FROM_MY_SUBSCRIBE);
    }

    /**
     * 获取报表中心权限过滤器
     *
     * @param formShowParameters
     * @return QFilter
     */
    public static QFilter getReportCenterPermissionQFilter(Map<String, Object> formShowParameters) {
        // There are three cases. A subscription uses the report data permission filter serialized
        // into the parameters, or null when it is empty. A share returns null, so no permission
        // filter is applied. Any other source computes the permission of the current user for the
        // report.
        String openFrom = (String) formShowParameters.get(OPEN_FROM);
        if (HRStringUtils.equals(openFrom, OPEN_FROM_MY_SUBSCRIBE)) {
            String permQFilterStr = (String) formShowParameters.get(PARAM_REPORT_DATA_PERM_QFTILER);
            if (HRStringUtils.isNotEmpty(permQFilterStr)) {
                return QFilter.fromSerializedString(permQFilterStr);
            }
            return null;
        }
        if (HRStringUtils.equals(openFrom, OPEN_FROM_SHARE)) {
            return null;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // reportId must be stored as a Long. The user id comes from the request context, not from
        // the parameters.
        Long reportId = (Long) formShowParameters.get("reportId");
        LOGGER.info("ReportCenterUtil getReportCenterPermissionQFilter userId: {}, reportId: {}", currUserId, reportId);
        QFilter permQFilter = RptPermService.getRptPerm(currUserId, reportId);
        LOGGER.info("ReportCenterUtil getReportCenterPermissionQFilter: {}", permQFilter);
        return permQFilter;
    }

    /**
     * 获取版本日期
     *
     * @param formShowParameters
     * @return
     */
    public static Date getVersionTime(Map<String, Object> formShowParameters) {
        // The value may be null, a String or a Date. Null gives null. A String is parsed, and a
        // parse failure is logged and turned into a KDBizException. Anything else goes to the Date
        // cast.
        Object versionTimeObj = formShowParameters.get(VERSION_TIME);
        if (versionTimeObj == null) {
            return null;
        }
        if (versionTimeObj instanceof String) {
            try {
                return HRDateTimeUtils.parseDate((String) versionTimeObj);
            } catch (ParseException e) {
                LOGGER.error(e);
                throw new KDBizException("getVersionTime time parse error.");
            }
        }
        return (Date) versionTimeObj;
    }

    /**
     * 把非自定义的基础资料筛选转成基础资料枚举筛选
     *
     * @param filterBoList
     */
    public static void transferBaseDataFilterToEnumFilter(List<FilterBo> filterBoList) {
        // Filters are changed in place. Only non-custom BASE_DATA or HIS_BASE_DATA filters become
        // BASE_DATA_ENUM. For example, a non-custom HIS_BASE_DATA filter is switched, while a
        // custom BASE_DATA filter is skipped.
        for (FilterBo filterBo : filterBoList) {
            if ((!HRStringUtils.equals(FilterType.BASE_DATA.getValue(), filterBo.getFilterType()) && !HRStringUtils.equals(FilterType.HIS_BASE_DATA.getValue(), filterBo.getFilterType()))|| filterBo.getCustomBo()) {
                continue;
            }
            filterBo.setFilterType(FilterType.BASE_DATA_ENUM.getValue());
        }
    }

    /**
     * 处理来自我的订阅or分享的筛选
     */
    public static List<FilterBo> handleMySubscribeAndShareFilter(String openFrom, Boolean onlyQueryResult, String shareFilterRangeStr, Date versionTime, List<FilterBo> filterBoList){
        // The "my subscription" step runs first, then the share step. If either throws, the error
        // is logged and thrown on, so no filter is returned without the share's ranges.
        try {
            // 处理我的订阅的筛选
            filterBoList = handleMySubscribeReportFilters(filterBoList, openFrom, versionTime);
            // 处理分享的筛选
            filterBoList = handleShareReportFilters(filterBoList, onlyQueryResult, shareFilterRangeStr, versionTime);
        } catch (Exception exception) {
            LOGGER.error("ReportCenterUtil handleMySubscribeAndShareFilter error:", exception);
            throw exception;
        }
        return filterBoList;
    }

    /**
     * Same check as openFromMySubscribeOrShare.
     */
    public static boolean isShareOrMySubscribeOpenReportPage(Map<String, Object> formShowParameters) {
        String openFrom = (String) formShowParameters.get(OPEN_FROM);
        return HRStringUtils.equals(openFrom, OPEN_FROM_SHARE) || HRStringUtils.equals(openFrom, OPEN_FROM_MY_SUBSCRIBE);
    }

    public static boolean isShareOpenReportPage(Map<String, Object> formShowParameters) {
        // True only when the page was opened from a share.
        String openFrom = (String) formShowParameters.get(OPEN_FROM);
        return HRStringUtils.equals(openFrom, OPEN_FROM_SHARE);
    }

    /**
     * 处理分享筛选框
     *
     * @param filters
     * @param onlyQueryResult
     * @param shareFilterRangeBoListJson
     * @param versionTime
     * @return
     */
    public static List<FilterBo> handleShareReportFilters(List<FilterBo> filters, Boolean onlyQueryResult, String shareFilterRangeBoListJson, Date versionTime) {
        // Nothing is done without filters or without share JSON, and the input is returned as it
        // is.
        if (filters == null || filters.isEmpty() || shareFilterRangeBoListJson == null) {
            return filters;
        }
        // A null onlyQueryResult counts as false, so ranges are not narrowed.
        boolean isOnlyQueryResult = onlyQueryResult != null && onlyQueryResult;
        List<ReportShareFilterRangeBo> shareFilterRangeBoList = JSON.parseArray(shareFilterRangeBoListJson, ReportShareFilterRangeBo.class);
        // Share entries are keyed by field alias. When two entries share an alias, the first is
        // kept and the later one is ignored.
        Map<String, ReportShareFilterRangeBo> shareFilterRangeBoMap = shareFilterRangeBoList.stream().collect(Collectors.toMap(ReportShareFilterRangeBo::getFieldAlias, Function.identity(), (k1, k2) -> k1));
        // Filters are updated in place, and the same list is returned. A filter whose alias has no
        // share entry is left unchanged.
        for (FilterBo filter : filters) {
            ReportShareFilterRangeBo reportShareFilterRangeBo = shareFilterRangeBoMap.get(filter.getFieldAlias());
            if (reportShareFilterRangeBo == null){
                continue;
            }
            // The branch is chosen by the share entry's filter type, not by the filter's own type.
            FilterType filterType = FilterType.getFilterTypeByValue(reportShareFilterRangeBo.getFilterType());
            // 数值和字符类型，设置默认值
            switch (filterType) {
                // For numbers the operator is copied even when the shared default is empty.
                case NUMBER:
                    String filterDefault = reportShareFilterRangeBo.getFilterDefault();
                    if (HRStringUtils.isNotEmpty(filterDefault)) {
                        filter.setTextDefaultValue(filterDefault);
                    }
                    //把操作类型，也获取出来
                    filter.setOpt(reportShareFilterRangeBo.getOpt());
                    break;
                case STRING: // 字符类型，设置默认值
                    String filterDefault2 = reportShareFilterRangeBo.getFilterDefault();
                    if (HRStringUtils.isNotEmpty(filterDefault2)) {
                        filter.setTextDefaultValue(filterDefault2);
                    }
                    break;
                // Dates ignore onlyQueryResult; only the default date settings are carried over.
                case DATE: // 日期类型，设置默认值，日期类型和仅限结果无关
                    handleDateFilter(filter, reportShareFilterRangeBo);
                    break;
                case ENUM: // 枚举类型，设置默认值，根据是否仅限查询结果，设置筛选范围
                    handleEnumFilter(filter, reportShareFilterRangeBo, isOnlyQueryResult);
                    break;
                // Plain base data, historical base data and base-data enum filters all go through
                // the same handler.
                case BASE_DATA_ENUM: // 基础资料，设置默认值，根据是否仅限查询结果，设置筛选范围
                case BASE_DATA:
                case HIS_BASE_DATA:
                    handleBaseDataEnumFilter(filter, reportShareFilterRangeBo, isOnlyQueryResult);
                    break;
                // Admin-org handling also needs the version date, so that shared ids can be moved
                // to the historical versions at that date.
                case ADMIN_ORG: //行政组织，设置默认值，如果默认值是最新数据，默认设置为历史数据，作为过滤条件
                    handleAdminOrgFilter(filter, reportShareFilterRangeBo, isOnlyQueryResult, versionTime);
                    break;
                default:
                    break;
            }
        }
        return filters;
    }

    /**
     * 处理分享日期筛选框
     *
     * @param filter
     * @param reportShareFilterRangeBo
     */
    private static void handleDateFilter(FilterBo filter, ReportShareFilterRangeBo reportShareFilterRangeBo) {
        // Each of the four values is copied only when non-empty. An empty shared value therefore
        // keeps the filter's own setting.
        String dateFilterType = reportShareFilterRangeBo.getDateFilterType();
        // 日期筛选文案
        String dateFilterText = reportShareFilterRangeBo.getDateFilterText();
        // 日期类型，开始日期，设置默认值
        String startDateDefault = reportShareFilterRangeBo.getFilterStartDateDefault();
        // 日期类型，结束日期，设置默认值
        String endDateDefault = reportShareFilterRangeBo.getFilterEndDateDefault();
        // 日期筛选条件，自定义，固定，相对
        if (HRStringUtils.isNotEmpty(dateFilterType)) {
            filter.setDateFilterType(dateFilterType);
        }
        if (HRStringUtils.isNotEmpty(dateFilterText)) {
            filter.setDateFilterText(dateFilterText);
        }
        // 开始日期保存的值
        if (HRStringUtils.isNotEmpty(startDateDefault)) {
            filter.setFilterStartDateStr(startDateDefault);
        }
        // 结束日期保存的值
        if (HRStringUtils.isNotEmpty(endDateDefault)) {
            filter.setFilterEndDateStr(endDateDefault);
        }
    }

    /**
     * 处理分享枚举筛选框
     *
     * @param filter
     * @param reportShareFilterRangeBo
     * @param isOnlyQueryResult
     */
    private static void handleEnumFilter(FilterBo filter, ReportShareFilterRangeBo reportShareFilterRangeBo, boolean isOnlyQueryResult) {
        // The range is applied only when results are limited to the query. It is stored only if at
        // least one comma-separated piece is non-empty. For example, ",," splits to no pieces and
        // is skipped, while "a,,b" is stored unchanged.
        if (isOnlyQueryResult) {
            String filterRange = reportShareFilterRangeBo.getFilterRange();
            if (HRStringUtils.isNotEmpty(filterRange)) {
                String[] split = filterRange.split(",");
                if (Arrays.stream(split).anyMatch(HRStringUtils::isNotEmpty)) {
                    filter.setTextFilterRange(filterRange);
                }
            }
        }

        // The default is copied whether or not the result is limited.
        String filterDefault = reportShareFilterRangeBo.getFilterDefault();
        if (HRStringUtils.isNotEmpty(filterDefault)) {
            filter.setTextDefaultValue(filterDefault);
        }
    }

    /**
     * 处理基础资料筛选框
     *
     * @param filter
     * @param reportShareFilterRangeBo
     * @param isOnlyQueryResult
     */
    private static void handleBaseDataEnumFilter(FilterBo filter, ReportShareFilterRangeBo reportShareFilterRangeBo, boolean isOnlyQueryResult) {
        // Same rules as handleEnumFilter, but the values go into the base-data range and default
        // fields.
        if (isOnlyQueryResult) {
            String filterRange = reportShareFilterRangeBo.getFilterRange();
            if (HRStringUtils.isNotEmpty(filterRange)) {
                String[] split = filterRange.split(",");
                if (Arrays.stream(split).anyMatch(HRStringUtils::isNotEmpty)) {
                    filter.setBdFilterRange(filterRange);
                }
            }
        }

        String filterDefault = reportShareFilterRangeBo.getFilterDefault();
        if (HRStringUtils.isNotEmpty(filterDefault)) {
            filter.setBdDefaultValue(filterDefault);
        }
    }

    /**
     * 处理行政组织筛选框。如果默认值是最新，需替换成历史数据，默认作为过滤条件
     *
     * @param filter
     * @param reportShareFilterRangeBo
     * @param isOnlyQueryResult
     * @param versionTime
     */
    private static void handleAdminOrgFilter(FilterBo filter, ReportShareFilterRangeBo reportShareFilterRangeBo, boolean isOnlyQueryResult, Date versionTime) {
        // With an empty shared range nothing changes, and hisData is not set either.
        String filterRange = reportShareFilterRangeBo.getFilterRange();
        if (HRStringUtils.isNotEmpty(filterRange)) {
            // 查询行政组织在版本时点的历史版本
            List<Long> currentIds = Arrays.stream(filterRange.split(",")).map(Long::parseLong).collect(Collectors.toList());
            HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
            List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);


            // The version date, or today when it is null, is cut to midnight in the default time
            // zone. The date is built even without a version time, though the lookup is then
            // skipped.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(versionTime != null ? versionTime : new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);


            // Together these filters select non-current version rows whose boid is in the shared
            // range. The rows must be effective, pending or invalidated, and have bsed <= day <=
            // bsled.
            qFilters.add(new QFilter("iscurrentversion", "=", Boolean.FALSE));
            qFilters.add(new QFilter("boid", "in", currentIds));
            qFilters.add(new QFilter("datastatus", "in", Stream.of(
                    EnumHisDataVersionStatus.EFFECTING.getStatus(),
                    EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                    EnumHisDataVersionStatus.INVALIDED.getStatus()).collect(Collectors.toList())));
            // 历史数据是根据版本开始日期，计算version id
            qFilters.add(new QFilter("bsed", "<=", calendar.getTime()));
            qFilters.add(new QFilter("bsled", ">=", calendar.getTime()));

            // The ids found here are version row ids, not boids. When some are found, they replace
            // both the shared range and the default. When none are found, the original boids in
            // filterRange and the shared default are used as they are.
            // Without a version time no version is looked up, so the shared boids are kept.
            DynamicObjectCollection versionDys = versionTime == null ? new DynamicObjectCollection()
                    : adminOrgHelper.queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
            // Example: range "10,20" whose versions have ids 101 and 201 gives a default of
            // "101,201". The range also becomes "101,201" when results are limited. The order
            // follows the query result.
            if (!versionDys.isEmpty()) {
                List<String> versionIds = versionDys.stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
                String versionIdStr = String.join(",", versionIds);
                if (isOnlyQueryResult) {
                    filter.setBdFilterRange(versionIdStr);
                }
                filter.setBdDefaultValue(versionIdStr);
            } else {
                if (isOnlyQueryResult) {
                    filter.setBdFilterRange(filterRange);
                }
                filter.setBdDefaultValue(reportShareFilterRangeBo.getFilterDefault());
            }
            // Set in both branches, so the filter always reads historical data once a range
            // exists.
            filter.setHisData(true);
        }

    }


    /**
     * 处理我的订阅筛选框，有版本时点时行政组织筛选按历史数据处理
     *
     * @param filters
     * @param openFrom 来源
     * @param versionTime 版本时点
     */
    public static List<FilterBo> handleMySubscribeReportFilters(List<FilterBo> filters, String openFrom, Date versionTime) {
        // Null or empty input is returned as it is.
        if (filters == null || filters.isEmpty()) {
            return filters;
        }
        // Applies only to subscription opens that carry a version time. Unlike the share step, it
        // only marks admin-org filters as historical and does not map ids.
        if (!HRStringUtils.equals(openFrom, OPEN_FROM_MY_SUBSCRIBE) || versionTime == null) {
            return filters;
        }
        for (FilterBo filter : filters) {
            // Here the filter's own type decides, not a share entry.
            FilterType filterType = FilterType.getFilterTypeByValue(filter.getFilterType());
            if (filterType == FilterType.ADMIN_ORG) {
                filter.setHisData(true);
            }
        }
        return filters;
    }
}
