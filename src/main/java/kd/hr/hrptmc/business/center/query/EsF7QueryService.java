/*
 * Builds the option lists for base-data F7 lookups by querying an Elasticsearch index, either as
 * plain documents or as distinct groups over report data. The single-parameter queryF7Result gets
 * fixed filters from getFilterList and a keyword filter from getSearchFilter, then runs one query.
 * It then runs a second query for any default or set ids the first query did not return, and maps
 * every hit through getResult. The batch overload concatenates single queries.
 * queryF7ResultByGroup instead points the range, filter and keyword at the grouping field's id and
 * partner field, and asks RptCenterEsStorage for distinct id, number and name rows. Both storage
 * handles are static and shared by all instances.
 */
package kd.hr.hrptmc.business.center.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsStorageImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.center.es.RptCenterEsStorage;
import kd.hr.hrptmc.business.center.query.util.EsQueryUtil;
import kd.hr.hrptmc.business.center.servicehelper.ReportEsServiceHelper;
import kd.hr.hrptmc.common.constant.center.ReportCenterConstants;
import kd.hr.hrptmc.common.model.center.EsF7QueryParam;
import kd.hr.hrptmc.common.model.center.EsF7QueryResult;
import kd.hr.hrptmc.common.model.center.es.EsDistinctResultVo;

/**
 * @Description 读取ES，查询基础资料F7结果
 */
public class EsF7QueryService implements ReportCenterConstants {

    private static final Log LOGGER = LogFactory.getLog(EsQueryService.class);

    // 引擎服务类（单例）
    private static EsStorage ES_STORAGE = EsStorageFactory.getStorage("hr");

    // 单例，底层调用ES
    private static final RptCenterEsStorage CENTER_ES_STORAGE = new RptCenterEsStorage();

    // 查询F7结果需要，需要的指定的字段
    private static final String[] SELECT_FIELDS = new String[]{
            "id", "number", "name",
            "name_l", "type", "baseDataNum", "fieldalias"
    };

    /**
     * When the factory returned null, this falls back to a directly built high-level storage for
     * "hr". Because ES_STORAGE is static, the first constructed instance fills it for every later
     * instance.
     */
    public EsF7QueryService(){
        if (ES_STORAGE == null) {
            ES_STORAGE = new EsStorageImpl("hr");
        }
    }

    /**
     * @Description 查询基础资料F7结果API
     */
    public List<EsF7QueryResult> queryF7Result(EsF7QueryParam esF7QueryParam){
        LOGGER.info("EsF7QueryParam:{}", esF7QueryParam);

        //基础资料编码
        String baseDataNum = esF7QueryParam.getBaseDataNum();

        //查询关键字
        String keyWord = esF7QueryParam.getKeyWord();

        //1、拼接固定过滤过滤条件
        List<EsFilterField> filterFieldList = getFilterList(esF7QueryParam);

        // The request language name is used to build the name_l.<lang> keyword condition, and
        // again in getResult to decide whether a localized name exists.
        String lang = RequestContext.get().getLang().name();

        //2、关键字查询条件（编号或者名称模糊查询）
        EsFilterField searchFilter = getSearchFilter(keyWord, lang);
        // 没有关键字不要添加
        if(searchFilter != null){
            filterFieldList.add(searchFilter);
        }

        LOGGER.info("queryF7Result_filterFieldList:{}", filterFieldList);

        //3、查询ES
        EsResultVo resultVo = ES_STORAGE.query(esF7QueryParam.getBaseDataEsIndex(), "t_data", SELECT_FIELDS,
            filterFieldList, null, true, 0, 9999);

        // Each hit comes back as a map keyed by the SELECT_FIELDS names, which getResult reads.
        List<Map<String, Object>> dataList = resultVo.getResultData();
        List<EsF7QueryResult> esF7QueryResultList = Lists.newArrayListWithExpectedSize(dataList.size());
        // 如果设置值没查到，需要再单独查询一下，存储ID，多语
        Set<Object> idSet = Sets.newHashSetWithExpectedSize(dataList.size());
        // Returned ids are collected so that addQueryId can tell which default or set ids the
        // filtered query already covered.
        for (Map<String, Object> map : dataList) {
            Object id = map.get("id");
            idSet.add(id);
            EsF7QueryResult result = getResult(map, lang);
            esF7QueryResultList.add(result);
        }

        // 有特殊值，需要单独再查询一下
        Set<String> queryIdSet = Sets.newHashSetWithExpectedSize(idSet.size());
        // 原有值，需要查询
        String bdDefaultValue = esF7QueryParam.getBdDefaultValue();
        // Both values are comma-separated id strings. For example, with hits "1" and "2" and a
        // value of "2,5,", only "5" is queued for the extra lookup.
        addQueryId(bdDefaultValue, idSet, queryIdSet);
        // 设置过的值，需要查询
        String value = esF7QueryParam.getValue();
        addQueryId(value, idSet, queryIdSet);

        // The extra lookup drops the range, user filter and keyword and matches only baseDataNum
        // and the missing ids, so already selected values still show up. Its hits are appended
        // after the main results.
        if(!queryIdSet.isEmpty()){
            EsFilterField esFilter = new EsFilterField(null, "baseDataNum", "=",
                new Object[]{baseDataNum});
            esFilter.and(new EsFilterField(null, "id", "in",
                new Object[]{queryIdSet}));
            EsResultVo defResultVo = ES_STORAGE.query(esF7QueryParam.getBaseDataEsIndex(), "t_data", SELECT_FIELDS,
                Lists.newArrayList(esFilter), null, true, 0, 9999);

            List<Map<String, Object>> defDataList = defResultVo.getResultData();
            for (Map<String, Object> map : defDataList) {
                EsF7QueryResult result = getResult(map, lang);
                esF7QueryResultList.add(result);
            }
        }

        return esF7QueryResultList;
    }

    /**
     * @Description 批量查询基础资料F7结果
     */
    public List<EsF7QueryResult> queryF7Result(List<EsF7QueryParam> esF7QueryParamList){
        LOGGER.info("EsF7QueryParamList:{}", esF7QueryParamList);
        // Each parameter is queried on its own and the results are concatenated in input order,
        // with no deduplication across parameters.
        List<EsF7QueryResult> batchQueryF7QueryResults = Lists.newArrayListWithExpectedSize(9999);
        for (EsF7QueryParam esF7QueryParam : esF7QueryParamList) {
            List<EsF7QueryResult> esF7QueryResults = queryF7Result(esF7QueryParam);
            batchQueryF7QueryResults.addAll(esF7QueryResults);
        }
        return batchQueryF7QueryResults;
    }

    /**
     * @Description 分组查询
     */
    public List<EsF7QueryResult> queryF7ResultByGroup(EsF7QueryParam esF7QueryParam){
        LOGGER.info("EsF7QueryParam:{}", esF7QueryParam);
        String fieldAlias = esF7QueryParam.getFieldAlias();
        // The alias must contain a dot: "org.name" gives "org.id" as the grouping id alias.
        // Without a dot, lastIndexOf returns -1 and substring throws.
        int lastIndexOf = fieldAlias.lastIndexOf(".");
        //分组字段.id
        String idAlias = fieldAlias.substring(0, lastIndexOf) + ".id";
        // Aliases go through replaceSpecChar before being used as ES field names, and the same
        // converted names are later the keys into the distinct result rows.
        String newIdAlias = ReportEsServiceHelper.replaceSpecChar(idAlias);

        // 添加查询条件
        List<EsFilterField> filterFieldList = Lists.newArrayListWithExpectedSize(4);
        String bdFilterRange = esF7QueryParam.getBdFilterRange();
        // The range is split on commas as in addValueFilter, but it restricts the grouping id
        // field rather than the document id.
        if (!HRStringUtils.isEmpty(bdFilterRange)) {
            String[] split = bdFilterRange.split(",");
            List<String> idList = Lists.newArrayListWithExpectedSize(split.length);
            for (String id : split) {
                if (!HRStringUtils.isEmpty(id)) {
                    idList.add(id);
                }
            }
            filterFieldList.add(new EsFilterField(newIdAlias, "in", idList.toArray()));
        }

        // 过滤条件字段转为分组字段的id
        if (esF7QueryParam.getqFilter() != null) {
            // The caller's QFilter is rewritten in place before conversion, so afterwards the
            // parameter's filter refers to the grouping id field.
            convertQFilterKey(esF7QueryParam.getqFilter(), newIdAlias);
            EsFilterField esFilterField = EsQueryUtil.convertQFilter(esF7QueryParam.getqFilter());
            filterFieldList.add(esFilterField);
        }

        // 关键字查询条件查询
        String keyWord = esF7QueryParam.getKeyWord();
        String newFieldAlias = ReportEsServiceHelper.replaceSpecChar(fieldAlias);
        // The keyword is matched against both the requested field and its name or number partner,
        // joined with or.
        String otherBaseDataField = getOtherBaseDataField(fieldAlias);
        String newOtherBaseDataFieldAlias = ReportEsServiceHelper.replaceSpecChar(otherBaseDataField);
        if (HRStringUtils.isNotEmpty(keyWord)) {
            // 模糊搜索，多字段使用或
            EsFilterField esFilter = new EsFilterField(null, newFieldAlias,
                "like", new Object[]{'%' + keyWord + '%'});
            esFilter.or(new EsFilterField(null, newOtherBaseDataFieldAlias,
                "like", new Object[]{'%' + keyWord + '%'}));
            filterFieldList.add(esFilter);
        }

        // 聚合查询
        EsDistinctResultVo esDistinctResultVo = CENTER_ES_STORAGE.distinctQuery(
            esF7QueryParam.getBaseDataEsIndex(), filterFieldList,
            Lists.newArrayList(newIdAlias, newFieldAlias, newOtherBaseDataFieldAlias), 9999, null, null);
        // Rows are the distinct combinations of id, requested field and partner field, capped at
        // 9999, and are keyed by the converted aliases.
        List<Map<String, Object>> dataList = esDistinctResultVo.getDataList();
        List<EsF7QueryResult> esF7QueryResultList = Lists.newArrayListWithExpectedSize(dataList.size());
        // 构造返回值
        boolean isNumber = fieldAlias.endsWith(".number");
        for (Map<String, Object> map : dataList) {
            // 分组后，创建多语言实体不包含语言信息
            String number;
            String name;
            if (isNumber) {
                number = (String) map.get(newFieldAlias);
                name = (String) map.get(newOtherBaseDataFieldAlias);
            } else {
                number = (String) map.get(newOtherBaseDataFieldAlias);
                name = (String) map.get(newFieldAlias);
            }
            // Grouped rows carry no per-language names, so the single name is wrapped directly in
            // a LocaleString, and the type is fixed to "0".
            EsF7QueryResult result = new EsF7QueryResult(map.get(newIdAlias), number,
                new LocaleString(name), esF7QueryParam.getBaseDataNum(), fieldAlias, "0");
            esF7QueryResultList.add(result);
        }

        return esF7QueryResultList;
    }

    /**
     * @Description 转换ES结果
     */
    private EsF7QueryResult getResult(Map<String, Object> map, String lang){
        Object id = map.get("id");
        String number = (String)map.get("number");
        Map<String, String> langNameMap = (Map)map.get("name_l");
        String name = (String)map.get("name");
        String baseDataNumber = (String)map.get("baseDataNum");
        String dbFieldAlias = (String)map.get("fieldalias");

        String type = (String)map.get("type");
        // 创建多语言实体
        LocaleString nameLang = new LocaleString();
        // If name_l is missing or has no entry for the current language, only the plain name is
        // kept. Otherwise every language entry is copied, so other languages stay available too.
        if(langNameMap == null || HRStringUtils.isEmpty(langNameMap.get(lang))){
            nameLang.setLocaleValue(name);
        }else{
            for (Map.Entry<String, String> entry : langNameMap.entrySet()) {
                nameLang.put(entry.getKey(), entry.getValue());
            }
        }
        return new EsF7QueryResult(id, number, nameLang, baseDataNumber, dbFieldAlias, type);
    }

    /**
     * 固定条件获取
     * ① dbFieldAlias:项目字段标识
     * ② baseDataNumber:基础资料编码
     * ③ 基础资料设置控件过滤范围
     * ④ 用户查询的时候过滤组装条件
     */
    private List<EsFilterField> getFilterList(EsF7QueryParam esF7QueryParam) {
        // 基础资料编码
        String baseDataNum = esF7QueryParam.getBaseDataNum();
        // 过滤存在条件
        QFilter qFilter = esF7QueryParam.getqFilter();
        // 字段标识
        String fieldAlias = esF7QueryParam.getFieldAlias();
        // Type "0" scopes hits to the base-data number. Any other type, including null, scopes
        // them to the project field alias.
        List<EsFilterField> filterFieldList = Lists.newArrayListWithExpectedSize(4);
        // 类型为0时按基础资料编码过滤，否则按字段标识过滤
        if ("0".equals(esF7QueryParam.getType())) {
            filterFieldList.add(new EsFilterField(null, "baseDataNum",
                "=", new Object[]{baseDataNum}));
        } else {
            filterFieldList.add(new EsFilterField(null, "fieldalias",
                "=", new Object[]{fieldAlias}));
        }
        // 用户设置的过滤范围ID
        String bdFilterRange = esF7QueryParam.getBdFilterRange();
        // A non-empty range adds an id-in condition, so only the listed ids can be returned.
        addValueFilter(bdFilterRange, filterFieldList);

        // 前台用户查询条件
        if (qFilter != null) {
            EsFilterField esFilterField = EsQueryUtil.convertQFilter(qFilter);
            filterFieldList.add(esFilterField);
        }
        return filterFieldList;
    }

    /**
     * @Description 用户查询的时候过滤的条件
     * ① 名称或者编码模糊查询
     * ② 存在name和多语言name_l
     */
    private EsFilterField getSearchFilter(String keyWord, String lang){
        // An empty keyword returns null, so the caller adds no condition.
        if(HRStringUtils.isNotEmpty(keyWord)){
            // 模糊搜索编码、当前语言名称、名称
            EsFilterField esFilter = new EsFilterField(null, "number",
                "like", new Object[]{'%' + keyWord + '%'});
            EsFilterField esFilter2 = new EsFilterField(null, "name_l." + lang,
                "like", new Object[]{'%' + keyWord + '%'});
            EsFilterField esFilter3 = new EsFilterField(null, "name",
                "like", new Object[]{'%' + keyWord + '%'});
            // name有值，name_l没有值
            esFilter3.and(new EsFilterField("name_l." + lang, "is null", new Object[0]));
            // The result is number like %kw% OR name_l.<lang> like %kw% OR (name like %kw% AND
            // name_l.<lang> is null). The plain name is therefore searched only for documents that
            // lack a localized name.
            esFilter.or(esFilter2);
            esFilter.or(esFilter3);
            return esFilter;
        }
        return null;
    }

    /**
     * @Description 添加字段过滤条件
     */
    private void addValueFilter(String idValueStr, List<EsFilterField> filterFieldList) {
        // Empty segments from leading, trailing or doubled commas are dropped, so "1,,2," yields
        // id in [1, 2]. A string of only commas still adds an id-in condition with an empty array.
        if (!HRStringUtils.isEmpty(idValueStr)) {
            String[] split = idValueStr.split(",");
            List<String> idList = Lists.newArrayListWithExpectedSize(split.length);
            for (String id : split) {
                if (!HRStringUtils.isEmpty(id)) {
                    idList.add(id);
                }
            }
            filterFieldList.add(new EsFilterField("id", "in", idList.toArray()));
        }
    }

    /**
     * @Description 添加查询ID条件
     */
    private void addQueryId(String value, Set<Object> dbIdSet, Set<String> queryIdSet) {
        // Queues each non-empty id that the main query did not return. Because queryIdSet is a
        // set, an id found in both the default and the set value is queried once.
        if (!HRStringUtils.isEmpty(value)) {
            String[] split = value.split(",");
            for (String id : split) {
                if (!HRStringUtils.isEmpty(id)) {
                    // ES不存在
                    if(!dbIdSet.contains(id)){
                        queryIdSet.add(id);
                    }
                }
            }
        }
    }

    /**
     * @Description 添加查询ID条件
     */
    private void addQueryId(String value, String baseDataNum, Map<String, Set<Object>> idBaseDataNumMap, Map<String, Set<Object>> outRangeFilterMap) {
        if (!HRStringUtils.isEmpty(value)) {
            String[] split = value.split(",");

            Set<Object> idSet = idBaseDataNumMap.get(baseDataNum);
            for (String id : split) {
                if (!HRStringUtils.isEmpty(id)) {
                    if(idSet == null || !idSet.contains(id)){
                        Set<Object> filterIdSet = outRangeFilterMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(split.length));
                        filterIdSet.add(id);
                        outRangeFilterMap.put(baseDataNum, filterIdSet);
                    }
                }
            }
        }
    }

    /**
     * @Description 获取名称，编码对应另外一个字段
     */
    private String getOtherBaseDataField(String fieldAlias) {
        // Pairs name and number: "org.name" gives "org.number", and any other suffix, including
        // ".number", gives "org.name". The alias must contain a dot.
        String pre = fieldAlias.substring(0, fieldAlias.lastIndexOf("."));
        String otherAlias;
        if (fieldAlias.endsWith(".name")) {
            otherAlias = pre + ".number";
        } else {
            otherAlias = pre + ".name";
        }
        return otherAlias;
    }

    /**
     * @Description 转换字段，
     * 改为范围字段的ID，且无需判断是number或者name字段
     */
    private void convertQFilterKey(QFilter qFilter, String newIdAlias) {
        // Recurses through every nested filter and sets each one's property to the grouping id
        // alias, so conditions written on a name or number field now compare ids.
        qFilter.__setProperty(newIdAlias);
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestQFilter = nest.getFilter();
            convertQFilterKey(nestQFilter, newIdAlias);
        }
    }
}
