/*
 * Runs report queries against an ES index by turning the shared HRComplexObjContext into ES
 * filters, select field names and sort keys, then reading pages with searchAfter. The paged
 * query4ListMap does the core work: it builds filters, fields and sort keys, looks up the cursor
 * saved for the requested start, calls queryData, saves the new cursor under the next start, and
 * post-processes rows in handleResult. The context's objSortValueMap is shared state across calls,
 * so pages must be requested in order from start 0. The no-argument variants walk pages of
 * MAX_QUERY_COUNT until a short or empty page, and the DataSet variants wrap the rows with columns
 * from getFieldList.
 */
package kd.hr.hrptmc.business.center.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlParser;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.BaseDataLoadUtil;
import kd.hr.hbp.business.service.complexobj.util.EntityFieldTransfer;
import kd.hr.hbp.business.service.complexobj.util.SplitDateByDBTransFunction;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hrptmc.business.center.query.util.EsQueryUtil;
import kd.hr.hrptmc.business.center.servicehelper.ReportEsServiceHelper;
import kd.hr.hrptmc.business.common.DataSetTransUtil;

/**
 * 统计报表风云设计器ES查询服务类
 */
public class EsQueryService {

    private static final Log LOGGER = LogFactory.getLog(EsQueryService.class);

    /**
     * Page size of the full-fetch loop in query4ListMap(); a page shorter than this ends the loop.
     */
    public static final int MAX_QUERY_COUNT = 99999;

    /**
     * Storage shared by all instances, resolved once for the "hr" key; every query here targets
     * type "t_data" in the context's ES index.
     */
    protected static EsStorage ES_STORAGE = EsStorageFactory.getStorage("hr");

    /**
     * Supplies filters, fields, sort info, index and esLimit, and holds the per-start cursor map
     * that query4ListMap reads and updates.
     */
    protected final HRComplexObjContext complexObjCont;

    /**
     * 时间字段转换
     */
    protected final SplitDateByDBTransFunction splitDateByDBTransFunction = new SplitDateByDBTransFunction();

    public EsQueryService(HRComplexObjContext complexObjCont) {
        this.complexObjCont = complexObjCont;
    }

    public HRComplexObjContext getComplexObjCont() {
        return complexObjCont;
    }

    /**
     * Fetches every matching row through the paging loop, then builds the DataSet with one column
     * per distinct alias.
     */
    public DataSet query4DataSet() {
        List<Map<String, Object>> dataList = query4ListMap();
        List<Field> fieldList = getFieldList();
        return DataSetTransUtil.listToDataset(dataList, fieldList);
    }

    public DataSet query4DataSet(int start, int limit) {
        List<Map<String, Object>> dataList = query4ListMap(start, limit);
        List<Field> fieldList = getFieldList();
        return DataSetTransUtil.listToDataset(dataList, fieldList);
    }

    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> query4ListMap(int start, int limit) {
        // es查询条件
        List<EsFilterField> filters = getFilters();
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = complexObjCont.getComplexObjFieldInfoList();
        // Filled by getSelectFields with replaced alias to original alias, so backAlias can
        // restore the original keys in the result rows.
        Map<String, String> replaceAliasMap = Maps.newHashMapWithExpectedSize(complexObjFieldInfoList.size());
        // 查询字段数组
        String[] selectFields = getSelectFields(complexObjFieldInfoList, replaceAliasMap);
        // 排序字段
        SortField[] sortFields = getSortField();
        // 上一次查询的最后一个值
        Map<Integer, Object[]> objSortValueMap = complexObjCont.getObjSortValueMap();
        // The cursor for this page is the sort values stored under key start by the call that read
        // the previous page; on first use the map is created and put into the context so later
        // calls share it.
        Object[] objSortValues = null;
        if (objSortValueMap != null) {
            objSortValues = objSortValueMap.get(start);
        } else {
            objSortValueMap = Maps.newHashMapWithExpectedSize(64);
            complexObjCont.setObjSortValueMap(objSortValueMap);
        }
        // searchAfter cannot jump to an offset, so a non-zero start with no saved cursor returns
        // an empty page; for example start 100 before any call has ended at 100 gives [].
        if (start > 0 && objSortValues == null) {
            return Lists.newArrayList();
        }
        // 调用es查询
        EsResultVo resultVo = queryData(selectFields, filters, sortFields, start, limit, objSortValues);
        List<Map<String, Object>> dataList = resultVo.getResultData();
        // An empty sort-values array is stored as null; if ES returns null sort values, the
        // incoming cursor is kept and saved again.
        if (resultVo.getObjSortValues() != null) {
            objSortValues = resultVo.getObjSortValues().length == 0 ? null : resultVo.getObjSortValues();
        }
        // A start of -1 saves no cursor. When limit is esLimit + 1, queryData read esLimit rows
        // plus one probe row and its cursor points after row esLimit, so the key is start +
        // esLimit; e.g. esLimit 100, start 0, limit 101 saves under 100, not 101.
        if (start != -1) {
            int esLimit = complexObjCont.getEsLimit();
            if (limit == (esLimit + 1)) {
                objSortValueMap.put(start + esLimit, objSortValues);
            } else {
                objSortValueMap.put(start + limit, objSortValues);
            }
        }
        handleResult(dataList, replaceAliasMap);
        return dataList;
    }

    /**
     * Each paged call saves the cursor for the next start, which is why the loop walks starts in
     * sequence. Example: 150000 matches give pages at 0 (99999 rows) and 99999 (50001 rows), and
     * the short second page stops the loop.
     */
    public List<Map<String, Object>> query4ListMap() {
        int start = 0;
        List<Map<String, Object>> allDataList = Lists.<Map<String, Object>>newArrayListWithExpectedSize(128);
        while (true) {
            List<Map<String, Object>> dataList = query4ListMap(start, MAX_QUERY_COUNT);
            if (dataList.isEmpty()) {
                return allDataList;
            }
            allDataList.addAll(dataList);
            if (dataList.size() < MAX_QUERY_COUNT) {
                break;
            }
            start = start + MAX_QUERY_COUNT;
        }
        return allDataList;
    }

    /**
     * 统计报表找数指标--匹配数
     */
    @ExcludeFromJacocoGeneratedReport
    public long queryDataCount(int start, int limit) {
        // es查询条件
        List<EsFilterField> filters = getFilters();
        // Counts the hits for the filters in "t_data". A limit other than -1 caps the count: 500
        // hits with limit 100 returns 100, and limit -1 returns 500.
        int count = ES_STORAGE.getCount(this.complexObjCont.getEsIndex(), "t_data", filters);
        if (limit != -1 && limit < count) {
            return limit;
        }
        return count;
    }

    /**
     * The steps run in order: row numbers first, then keys restored to the original aliases, then
     * value conversion when the context says fields are not yet transferred.
     */
    protected void handleResult(List<Map<String, Object>> dataList, Map<String, String> replaceAliasMap) {
        // 添加行号
        addRowNum(dataList);
        // 将别名改回
        backAlias(dataList, replaceAliasMap);
        // 数据转换
        if (!complexObjCont.isTransferField()) {
            // Builds the entity field info from a KSqlParser over the context, passing empty maps
            // and sets, then hands the rows, that info and the context's field list to
            // BaseDataLoadUtil.dataTransfer.
            EntityFieldTransfer entityFieldTransfer = new EntityFieldTransfer(new KSqlParser(complexObjCont), complexObjCont);
            List<EntityFieldInfo> fieldInfoList = entityFieldTransfer.transfer(Maps.newHashMap(), Sets.newHashSet(), Sets.newHashSet());
            BaseDataLoadUtil.dataTransfer(dataList, fieldInfoList, complexObjCont.getComplexObjFieldInfoList(), complexObjCont);
        }
    }

    /**
     * 查询es数据
     */
    protected EsResultVo queryData(String[] selectFields, List<EsFilterField> filters, SortField[] sortFields, int start, int limit, Object[] objSortValues) {
        LOGGER.info("EsQueryService_queryData_objSortValues:{}", objSortValues);
        // 由于searchAfter方式查询必须有一个排序字段，所以当没有排序字段时，让id作为排序字段
        if (sortFields.length == 0) {
            sortFields = new SortField[1];
            sortFields[0] = new SortField("id", true);
        }
        EsResultVo resultVo;
        int esLimit = complexObjCont.getEsLimit();
        // With limit esLimit + 1, the page is read as esLimit rows plus a one-row search that
        // continues from the first result's cursor, and that row is appended. The returned cursor
        // is still the first search's, so the probe row is read again as the first row of the next
        // page.
        if (limit == (esLimit + 1)) {
            resultVo = ES_STORAGE.searchAfter(this.complexObjCont.getEsIndex(), "t_data", selectFields, filters, sortFields, true, start, esLimit, objSortValues);
            // 多查一条数据
            EsResultVo resultVo1 = ES_STORAGE.searchAfter(this.complexObjCont.getEsIndex(), "t_data", selectFields, filters, sortFields, true, start + esLimit, 1, resultVo.getObjSortValues());
            // 合并结果
            resultVo.getResultData().addAll(resultVo1.getResultData());
        } else {
            resultVo = ES_STORAGE.searchAfter(this.complexObjCont.getEsIndex(), "t_data", selectFields, filters, sortFields, true, start, limit, objSortValues);
        }
        return resultVo;
    }

    /**
     * 获取字段
     */
    protected String[] getSelectFields(List<HRComplexObjFieldInfo> complexObjFieldInfoList, Map<String, String> replaceAliasMap) {
        // Aliases containing "." go through replaceSpecChar and are recorded for backAlias;
        // distinct() requests each resulting name once.
        return complexObjFieldInfoList.stream().map(hf -> {
            String alias = hf.getAlias();
            // es不支持包含特殊字符，所以要进行替换特殊字符后再查询
            if (alias.contains(".")) {
                String newAlias = ReportEsServiceHelper.replaceSpecChar(alias);
                replaceAliasMap.put(newAlias, alias);
                return newAlias;
            } else {
                return alias;
            }
        }).distinct().toArray(String[]::new);
    }

    /**
     * 转换qfilter条件 -> es的filter条件
     */
    protected List<EsFilterField> getFilters() {
        // Each QFilter is first transformed by splitDateByDBTransFunction. A filter whose property
        // is "1" is handled as a container, and each of its nests from getNests(true) becomes its
        // own ES filter; any other filter is converted directly. All results go into one flat
        // list.
        List<QFilter> qFilterList = complexObjCont.getQfilterList();
        List<EsFilterField> esFilterFieldList = Lists.newArrayListWithExpectedSize(qFilterList.size());
        for (QFilter qFilter : qFilterList) {
            qFilter = qFilter.trans(this.splitDateByDBTransFunction);
            if ("1".equals(qFilter.getProperty())) {
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    EsFilterField esFilterField = EsQueryUtil.convertQFilter(nest.getFilter());
                    esFilterFieldList.add(esFilterField);
                }
            } else {
                EsFilterField esFilterField = EsQueryUtil.convertQFilter(qFilter);
                esFilterFieldList.add(esFilterField);
            }
        }
        return esFilterFieldList;
    }

    /**
     * 获取排序字段
     */
    protected SortField[] getSortField() {
        // One SortField per sort entry, in order. A recognised date-split suffix from "!" onward
        // is cut off, then special characters are replaced so the name matches the stored field.
        // Ascending only when the sort order equals SORTORD_ASC ignoring case; any other value
        // sorts descending. The map passed to indexDateSplitWithDate is discarded.
        List<SortFieldInfo> sortFieldInfoList = complexObjCont.getSortFieldInfoList();
        SortField[] sortFields = new SortField[sortFieldInfoList.size()];
        for (int i = 0; i < sortFieldInfoList.size(); i++) {
            SortFieldInfo sortFieldInfo = sortFieldInfoList.get(i);
            String fieldAlias = sortFieldInfo.getFieldAlias();
            // 过滤掉时间字段后缀
            Map<String, SplitDateTypeEnum> dateSplitWithDateMap = Maps.newHashMap();
            int index = indexDateSplitWithDate(fieldAlias, dateSplitWithDateMap);
            if (index != -1) {
                fieldAlias = fieldAlias.substring(0, index);
            }
            // es的字段不能包含时间，要取字段原名才能正常排序
            String newProKey = ReportEsServiceHelper.replaceSpecChar(fieldAlias);
            sortFields[i] = new SortField(newProKey, SortFieldInfo.SORTORD_ASC.equalsIgnoreCase(sortFieldInfo.getSortord()));
        }
        return sortFields;
    }

    /***
     * 添加行号
     */
    private void addRowNum(List<Map<String, Object>> dataList) {
        // Numbers rows 0, 1, 2… in page order; the count restarts at 0 on every page, so it is not
        // a global row index.
        int index = 0;
        for (Map<String, Object> map : dataList) {
            map.put("rptdbsortidx", index++);
        }
    }

    /**
     * One Field per distinct alias, where the first entry wins. The names are the original
     * aliases, which match the row keys after backAlias.
     */
    private List<Field> getFieldList() {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = this.complexObjCont.getComplexObjFieldInfoList();
        List<Field> fieldList = Lists.newArrayListWithExpectedSize(complexObjFieldInfoList.size());
        Set<String> aliasSet = Sets.newHashSetWithExpectedSize(complexObjFieldInfoList.size());
        for (HRComplexObjFieldInfo hrComplexObjFieldInfo : complexObjFieldInfoList) {
            if (aliasSet.add(hrComplexObjFieldInfo.getAlias())) {
                Field field = new Field(hrComplexObjFieldInfo.getAlias(), convert2DataType(hrComplexObjFieldInfo.getDataType(), this.complexObjCont.isTransferField()));
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    /**
     * BOOLEAN and DATETIME map to typed columns only when isTransferField is true and to strings
     * otherwise; any type not listed returns null.
     */
    private DataType convert2DataType(DataTypeEnum dataTypeEnum, boolean isTransferField) {
        switch (dataTypeEnum) {
            case BIGDECIMAL:
                return DataType.BigDecimalType;
            case BOOLEAN:
                if (isTransferField) {
                    return DataType.BooleanType;
                } else {
                    return DataType.StringType;
                }
            case DATETIME: {
                if (isTransferField) {
                    return DataType.DateType;
                } else {
                    return DataType.StringType;
                }
            }
            case INTEGER:
                return DataType.IntegerType;
            case LONG:
                return DataType.LongType;
            case STRING:
            case LOCALESTRING:
                return DataType.StringType;
            default:
                return null;
        }
    }

    /**
     * Moves each value from the replaced key back to the original alias. A row lacking the
     * replaced key gets a null value under the original alias, because remove returns null.
     */
    private void backAlias(List<Map<String, Object>> dataList, Map<String, String> replaceAliasMap) {
        for (Map.Entry<String, String> entry : replaceAliasMap.entrySet()) {
            String newAlias = entry.getKey();
            String originAlias = entry.getValue();
            for (Map<String, Object> map : dataList) {
                Object remove = map.remove(newAlias);
                map.put(originAlias, remove);
            }
        }
    }

    /**
     * Returns the position of the first "!" only when the alias also contains one of the listed
     * split-date keys, and records the alias with that type in the map; otherwise it returns -1.
     * Keys are tested in the order shown, and the first match wins.
     */
    protected int indexDateSplitWithDate(String fieldAlias, Map<String, SplitDateTypeEnum> dateSplitWithDateMap) {
        int index = fieldAlias.indexOf("!");
        if (index != -1) {
            SplitDateTypeEnum splitDateTypeEnum = null;
            if (fieldAlias.contains(SplitDateTypeEnum.SN_YEAR.getKey())) {
                splitDateTypeEnum = SplitDateTypeEnum.SN_YEAR;
            } else if (fieldAlias.contains(SplitDateTypeEnum.FN_YEAR.getKey())) {
                splitDateTypeEnum = SplitDateTypeEnum.FN_YEAR;
            } else if (fieldAlias.contains(SplitDateTypeEnum.SN_YEAR_QUARTER.getKey())) {
                splitDateTypeEnum = SplitDateTypeEnum.SN_YEAR_QUARTER;
            } else if (fieldAlias.contains(SplitDateTypeEnum.FN_YEAR_QUARTER.getKey())) {
                splitDateTypeEnum = SplitDateTypeEnum.FN_YEAR_QUARTER;
            } else if (fieldAlias.contains(SplitDateTypeEnum.SN_YEAR_MONTH.getKey())) {
                splitDateTypeEnum = SplitDateTypeEnum.SN_YEAR_MONTH;
            } else if (fieldAlias.contains(SplitDateTypeEnum.FN_YEAR_MONTH.getKey())) {
                splitDateTypeEnum = SplitDateTypeEnum.FN_YEAR_MONTH;
            } else if (fieldAlias.contains(SplitDateTypeEnum.FN_YEAR_MONTH_DAY.getKey())) {
                splitDateTypeEnum = SplitDateTypeEnum.FN_YEAR_MONTH_DAY;
            }
            if (splitDateTypeEnum != null) {
                dateSplitWithDateMap.put(fieldAlias, splitDateTypeEnum);
                return index;
            }
        }
        return -1;
    }
}
