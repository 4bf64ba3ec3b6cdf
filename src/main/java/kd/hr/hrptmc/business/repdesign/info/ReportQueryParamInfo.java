/*
 * Carries the inputs of one report query as a mutable, serializable bean: the report
 * configuration, the where, on and pre-index filter lists, the admin-org scope, paging values, and
 * a set of engine and cache switches. Callers fill it through a constructor and the setters, and
 * read the values back. The only derived value is getStyleMap, which builds a map from field alias
 * to style list out of the row groups of the held configuration. styleMap is transient, so Java
 * serialization drops it, and getStyleMap must rebuild it after deserialization.
 */
package kd.hr.hrptmc.business.repdesign.info;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hrptmc.business.repdesign.ReportManageService;

/**
 * 报表查询参数实体
 **/
public class ReportQueryParamInfo implements Serializable {
    /**
     * Fixed serialization id; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 2722008718544421079L;
    /**
     * 报表配置信息实体
     **/
    private ReportManageConfigInfo reportManageConfigInfo;
    /**
     * where数据过滤条件
     **/
    private List<QFilter> whereQFilter = Lists.newArrayListWithCapacity(10);

    /**
     * on数据过滤条件
     **/
    private List<QFilter> onQFilter = Lists.newArrayListWithCapacity(10);

    /**
     * 预索引数据过滤条件
     */
    private List<QFilter> preIdxQFilter = Lists.newArrayListWithCapacity(10);

    /**
     * 管理范围实体，包含了管理组织,被管理组织和委托管理组织信息
     */
    private AdminOrgSummaryInfo adminOrgSummaryInfo;

    /**
     *  查询的页数
     */
    private int start;

    /**
     *  每页的行数
     */
    private int limit;

    /**
     * 透视表pageId
     */
    private String pageId;

    /**
     * 是否是缓存
     */
    private boolean fromCache;

    /**
     * 查询者当前视图的场景id
     */
    private long userDispScmId;

    /**
     * The only boolean switch here that defaults to true; no constructor changes it, so only the
     * setter turns it off.
     */
    private boolean algoXDetailOptimize = true;

    /**
     * 用于标识是否需要大数据路由
     */
    private boolean routeByBigData;

    /**
     * 当前报表的所有样式映射
     */
    private transient Map<String, List<ReportStyleMapInfo>> styleMap;

    /**
     * 可视化报表的图形类型
     */
    private String chartType;

    /**
     * 是否进行报表转置
     */
    private boolean isTransferField = false;

    /**
     * 是否是数据视图
     */
    private boolean isDataStore = false;

    /**
     * 报表中心入口的来源
     */
    private String reportCenterOpenFrom;

    /**
     * 我的订阅ID
     */
    private Long mySubscribeId;

    /**
     * 报表分享Id
     */
    private Long shareId;
    /**
     * 查询返回的分页
     */
    private Map<Integer, Object[]> objSortValueMap;
    /**
     * afterkey
     */
    private Map<Integer, Map<String, Object>> afterKeyMap;

    /**
     *     需要查询es的数据条数
     */
    private int esLimit;

    public int getEsLimit() {
        return esLimit;
    }

    public void setEsLimit(int esLimit) {
        this.esLimit = esLimit;
    }

    public Map<Integer, Object[]> getObjSortValueMap() {
        return objSortValueMap;
    }

    public void setObjSortValueMap(Map<Integer, Object[]> objSortValueMap) {
        this.objSortValueMap = objSortValueMap;
    }

    public Map<Integer, Map<String, Object>> getAfterKeyMap() {
        return afterKeyMap;
    }

    public void setAfterKeyMap(Map<Integer, Map<String, Object>> afterKeyMap) {
        this.afterKeyMap = afterKeyMap;
    }

    public boolean isDataStore() {
        return isDataStore;
    }

    public void setDataStore(boolean dataStore) {
        isDataStore = dataStore;
    }

    public boolean isTransferField() {
        return isTransferField;
    }

    public void setTransferField(boolean transferField) {
        isTransferField = transferField;
    }

    /**
     * Leaves every field at its default: the three filter lists start as empty mutable lists and
     * the report configuration is null, so getStyleMap needs setReportManageConfigInfo to have
     * been called first.
     */
    public ReportQueryParamInfo() {

    }

    public ReportQueryParamInfo(ReportManageConfigInfo reportManageConfigInfo) {
        this.reportManageConfigInfo = reportManageConfigInfo;
    }

    /**
     * Replaces the default where list with the caller's list itself, so later changes to either
     * one are shared, and a null argument leaves whereQFilter null; the on and pre-index lists
     * keep their empty defaults.
     */
    public ReportQueryParamInfo(ReportManageConfigInfo reportManageConfigInfo, List<QFilter> qFilterList, int start, int limit) {
        this.reportManageConfigInfo = reportManageConfigInfo;
        this.whereQFilter = qFilterList;
        this.start = start;
        this.limit = limit;
    }

    /**
     * Same as the four-argument form plus the admin-org scope; here the scope comes last, but it
     * comes third in the seven-argument constructor.
     */
    public ReportQueryParamInfo(ReportManageConfigInfo reportManageConfigInfo, List<QFilter> qFilterList,
                                int start, int limit, AdminOrgSummaryInfo adminOrgSummaryInfo) {
        this.reportManageConfigInfo = reportManageConfigInfo;
        this.whereQFilter = qFilterList;
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
        this.start = start;
        this.limit = limit;
    }

    /**
     * Full form that also takes the pivot page id and the cache flag; as in the other
     * constructors, whereQFilter becomes the passed list, not a copy.
     */
    public ReportQueryParamInfo(ReportManageConfigInfo reportManageConfigInfo, List<QFilter> qFilterList, AdminOrgSummaryInfo
            adminOrgSummaryInfo, int start, int limit, String pageId, boolean fromCache) {
        this.reportManageConfigInfo = reportManageConfigInfo;
        this.whereQFilter = qFilterList;
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
        this.start = start;
        this.limit = limit;
        this.pageId = pageId;
        this.fromCache = fromCache;
    }

    /**
     * 用于控制是否直接调用AlgoX进行数据计算的
     */
    private boolean algoX = false;

    public ReportManageConfigInfo getReportManageConfigInfo() {
        return reportManageConfigInfo;
    }

    public void setReportManageConfigInfo(ReportManageConfigInfo reportManageConfigInfo) {
        this.reportManageConfigInfo = reportManageConfigInfo;
    }

    public AdminOrgSummaryInfo getAdminOrgSummaryInfo() {
        return adminOrgSummaryInfo;
    }

    public void setAdminOrgSummaryInfo(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getPageId() { return pageId;}

    public void setPageId(String pageId) { this.pageId = pageId; }

    public boolean getFromCache() { return fromCache; }

    public void setFromCache(boolean fromCache) { this.fromCache = fromCache; }

    public long getUserDispScmId() {
        return userDispScmId;
    }

    public void setUserDispScmId(long userDispScmId) {
        this.userDispScmId = userDispScmId;
    }

    private boolean queryCache;

    public boolean getQueryCache() {
        return queryCache;
    }

    public void setQueryCache(boolean queryCache) {
        this.queryCache = queryCache;
    }


    public boolean getAlgoX() {
        return algoX;
    }

    public void setAlgoX(boolean algoX) {
        this.algoX = algoX;
    }

    public List<QFilter> getWhereQFilter() {
        return whereQFilter;
    }

    public void setWhereQFilter(List<QFilter> whereQFilter) {
        this.whereQFilter = whereQFilter;
    }

    public List<QFilter> getOnQFilter() {
        return onQFilter;
    }

    public void setOnQFilter(List<QFilter> onQFilter) {
        this.onQFilter = onQFilter;
    }

    public List<QFilter> getPreIdxQFilter() {
        return preIdxQFilter;
    }

    public void setPreIdxQFilter(List<QFilter> preIdxQFilter) {
        this.preIdxQFilter = preIdxQFilter;
    }

    public boolean getRouteByBigData() {
        return routeByBigData;
    }

    public void setRouteByBigData(boolean routeByBigData) {
        this.routeByBigData = routeByBigData;
    }

    /**
     * Rebuilds the map from the configuration's rows on every call, which discards any map given
     * to setStyleMap; reportManageConfigInfo must be non-null. For a merged row, each field that
     * ReportManageService.recursive hands to the callback adds its alias and style list; for an
     * unmerged row only the group-name field is added. A later field with the same alias
     * overwrites an earlier one. When there are no rows, nothing is rebuilt and the last built or
     * set map, possibly null, is returned.
     */
    public Map<String, List<ReportStyleMapInfo>> getStyleMap() {
        if (!CollectionUtils.isEmpty(this.reportManageConfigInfo.getRows())){
            // Sized to the row count; merged rows can add more entries than that, and HashMap
            // absorbs them by resizing.
            styleMap = new HashMap<>(this.reportManageConfigInfo.getRows().size());
            for (RowFieldInfo rowFieldInfo: this.reportManageConfigInfo.getRows()) {
                // True for any merge type other than "0"; for type "2" the child list joins gns
                // and fields.
                if (rowFieldInfo._isMerge()) {
                    ReportManageService.recursive(rowFieldInfo._getChildFields(), fieldInfo -> styleMap.put(fieldInfo.getNumberAlias(), fieldInfo.getStyleMaps()));
                } else {
                    styleMap.put(rowFieldInfo.getGroupName().getNumberAlias(), rowFieldInfo.getGroupName().getStyleMaps());
                }
            }
        }
        return styleMap;
    }

    public void setStyleMap(Map<String, List<ReportStyleMapInfo>> styleMap) {
        this.styleMap = styleMap;
    }

    public boolean getAlgoXDetailOptimize() {
        return algoXDetailOptimize;
    }

    public void setAlgoXDetailOptimize(boolean algoXDetailOptimize) {
        this.algoXDetailOptimize = algoXDetailOptimize;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getReportCenterOpenFrom() {
        return reportCenterOpenFrom;
    }

    public void setReportCenterOpenFrom(String reportCenterOpenFrom) {
        this.reportCenterOpenFrom = reportCenterOpenFrom;
    }

    public Long getMySubscribeId() {
        return mySubscribeId;
    }

    public void setMySubscribeId(Long mySubscribeId) {
        this.mySubscribeId = mySubscribeId;
    }

    public Long getShareId() {
        return shareId;
    }

    public void setShareId(Long shareId) {
        this.shareId = shareId;
    }

    /**
     * Prints the stored styleMap field without calling getStyleMap, so it shows whatever was last
     * built or set. mySubscribeId, shareId, objSortValueMap, afterKeyMap and esLimit are left out.
     */
    @Override
    public String toString() {
        return "ReportQueryParamInfo{" +
                "reportManageConfigInfo=" + reportManageConfigInfo +
                ", whereQFilter=" + whereQFilter +
                ", onQFilter=" + onQFilter +
                ", preIdxQFilter=" + preIdxQFilter +
                ", adminOrgSummaryInfo=" + adminOrgSummaryInfo +
                ", start=" + start +
                ", limit=" + limit +
                ", pageId='" + pageId + '\'' +
                ", fromCache=" + fromCache +
                ", userDispScmId=" + userDispScmId +
                ", algoXDetailOptimize=" + algoXDetailOptimize +
                ", routeByBigData=" + routeByBigData +
                ", styleMap=" + styleMap +
                ", chartType='" + chartType + '\'' +
                ", isTransferField=" + isTransferField +
                ", isDataStore=" + isDataStore +
                ", reportCenterOpenFrom=" + reportCenterOpenFrom +
                ", queryCache=" + queryCache +
                ", algoX=" + algoX +
                '}';
    }
}
