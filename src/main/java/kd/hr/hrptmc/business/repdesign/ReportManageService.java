/*
 * Reads, writes and deletes the records behind a report design (the report, its work reports, row
 * and column fields, configs, filters, display schemes, marks and related settings) through static
 * helpers. Each helper is bound to one entity name, and apart from them and the logger there is no
 * shared state. Besides plain queries, it assembles data in three ways. It builds permission field
 * maps from row, column, legend and filter fields enriched by AnalyseObjectService. It rebuilds
 * report config info from a user's display scheme. It derives unsaved common-sort records from
 * field sorting. Several delete methods find child records through a parent's id, so they remove
 * the children before the parent.
 */
package kd.hr.hrptmc.business.repdesign;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.hr.ruleengine.utils.IDStringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.info.DisplaySchemeInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;
import kd.hr.hrptmc.business.repdesign.info.FreezeInfo;
import kd.hr.hrptmc.business.repdesign.info.MergeInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.WorkRptInfo;
import kd.hr.hrptmc.common.constant.repdesign.ReportManageConstants;
import kd.hr.hrptmc.common.constant.repdesign.filter.FilterType;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

public class ReportManageService implements ReportManageConstants {
    /**
     * Each helper targets one entity by name and is shared by the static methods below; the last
     * two names carry the hrptc_ prefix and serve the report center rather than the design tables.
     */
    private static final HRBaseServiceHelper RPT_MANAGE_HELPER = new HRBaseServiceHelper("hrptmc_reportmanage");
    private static final HRBaseServiceHelper WORK_RPT_HELPER = new HRBaseServiceHelper("hrptmc_workreport");
    private static final HRBaseServiceHelper ROW_FIELD_HELPER = new HRBaseServiceHelper("hrptmc_rowfield");
    private static final HRBaseServiceHelper COL_FIELD_HELPER = new HRBaseServiceHelper("hrptmc_colfield");
    private static final HRBaseServiceHelper RPT_CONFIG_HELPER = new HRBaseServiceHelper("hrptmc_reportconfig");
    private static final HRBaseServiceHelper CALC_FIELD_HELPER = new HRBaseServiceHelper("hrptmc_calculatefield");
    private static final HRBaseServiceHelper FILTER_HELPER = new HRBaseServiceHelper("hrptmc_filter");
    private static final HRBaseServiceHelper PRE_INDEX_HELPER = new HRBaseServiceHelper("hrptmc_reportpreindex");
    private static final HRBaseServiceHelper DIM_MAP_HELPER = new HRBaseServiceHelper("hrptmc_dimmap");
    private static final HRBaseServiceHelper RPT_QUERY_CONFIG_HELPER = new HRBaseServiceHelper("hrptmc_rptqueryconfig");
    private static final HRBaseServiceHelper CUSTOM_SORT_HELPER = new HRBaseServiceHelper("hrptmc_customsort");
    private static final HRBaseServiceHelper DISP_SCM_CHG_HELPER = new HRBaseServiceHelper("hrptmc_dispscmchg");
    private static final HRBaseServiceHelper DISP_SCM_HELPER = new HRBaseServiceHelper("hrptmc_rptdispscm");
    private static final HRBaseServiceHelper ROW_DISP_SCM_HELPER = new HRBaseServiceHelper("hrptmc_rptdispscmrow");
    private static final HRBaseServiceHelper COL_DISP_SCM_HELPER = new HRBaseServiceHelper("hrptmc_rptdispscmcol");
    private static final HRBaseServiceHelper IDX_DISP_SCM_HELPER = new HRBaseServiceHelper("hrptmc_rptdispscmidx");
    private static final HRBaseServiceHelper USER_DISP_SCM_HELPER = new HRBaseServiceHelper("hrptmc_userdispscm");
    private static final HRBaseServiceHelper RPT_COM_REF_HELPER = new HRBaseServiceHelper("hrptmc_rptcomref");
    private static final HRBaseServiceHelper RPT_MARK_HELPER = new HRBaseServiceHelper("hrptmc_reportmark");
    private static final HRBaseServiceHelper RPT_MARK_CNT_HELPER = new HRBaseServiceHelper("hrptmc_rptmarkcontent");
    private static final HRBaseServiceHelper ALGORITHM_COL_HELPER = new HRBaseServiceHelper("hrptmc_algorithmcol");
    private static final HRBaseServiceHelper SPLIT_DATE_HELPER = new HRBaseServiceHelper("hrptmc_splitdate");
    private static final HRBaseServiceHelper PARAM_CONFIG_HELPER = new HRBaseServiceHelper("hrptmc_paramconfig");
    private static final HRBaseServiceHelper REPORT_MAPPING_HELPER = new HRBaseServiceHelper("hrptmc_reportmapping");
    private static final HRBaseServiceHelper JUMP_CONFIG_HELPER = new HRBaseServiceHelper("hrptmc_reportjump");
    private static final HRBaseServiceHelper REPORT_CENTER_HELPER = new HRBaseServiceHelper("hrptc_reportcenter");
    private static final HRBaseServiceHelper REPORT_GROUP_HELPER = new HRBaseServiceHelper("hrptc_reportgroup");

    private static final Log LOGGER = LogFactory.getLog(ReportManageService.class);

    /**
     * Property list shared by getUserDispScmRptCfgInfo and getUserDispScmByRptId; it selects the
     * row, column and index entry collections of a user display scheme with their sequence,
     * referenced field, hide flags and the freeze and secondary-header values that
     * handlerRowAndReturnFreeze reads.
     */
    private static final String USER_DISPSCM_SELECT_PROP = "rowentryentity,rowentryentity.seq,rowentryentity.rowfield,"
            + "rowentryentity.rowsecondaryheader,"
            + "rowentryentity.rowfreeze,rowentryentity.rowhide,"
            + "colentryentity,colentryentity.seq,colentryentity.colfield,colentryentity.colhide,"
            + "indexentryentity,indexentryentity.seq,indexentryentity.indexfield,indexentryentity.indexhide";

    /**
     * Loads the report with its analysis object, serialized row and column, data filter and
     * drilling settings by primary key; the overload below does the same lookup by number.
     */
    public static DynamicObject getRptManage(Long id) {
        return RPT_MANAGE_HELPER.queryOne("id,name,anobjid,row,column,datafilter,drillingdrl", id);
    }

    /**
     * Reads only the analysis-object reference and returns null instead of failing when no report
     * has this id.
     */
    public static Long getAnObjId(Long reportId) {
        DynamicObject rptDy = RPT_MANAGE_HELPER.queryOriginalOne("id,anobjid.id", reportId);
        if (rptDy == null) {
            return null;
        }
        return rptDy.getLong("anobjid.id");
    }

    public static DynamicObject getRptManage(String number) {
        return RPT_MANAGE_HELPER.queryOne("id,name,anobjid,row,column,datafilter,drillingdrl",
                new QFilter("number", QCP.equals, number));
    }

    /**
     * Matches only when the report has this id and also belongs to the given analysis object, so a
     * mismatched pair finds nothing.
     */
    public static DynamicObject getRptManage(Long rptManageId, Long anObjId) {
        return RPT_MANAGE_HELPER.queryOne(
                new QFilter[]{new QFilter("id", QCP.equals, rptManageId), new QFilter("anobjid.id", QCP.equals, anObjId)});
    }

    /**
     * Work reports come back sorted by their index field, both for a set of reports here and for
     * one report below.
     */
    public static DynamicObject[] getBatchWorkRpt(Collection<Object> rptManageIds) {
        return WORK_RPT_HELPER.query("id,key,row,column,rptmanage,index",
                new QFilter[]{new QFilter("rptmanage", QCP.in, rptManageIds)}, "index");
    }

    public static DynamicObject[] getWorkRpt(Long rptManageId) {
        return WORK_RPT_HELPER.query("id,key,row,column,rptmanage,index",
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)}, "index");
    }

    /**
     * Unlike getWorkRpt, which selects a fixed property list, this loads full work report objects.
     */
    public static DynamicObject[] loadWorkRpt(Long rptManageId) {
        return WORK_RPT_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static void deleteWorkRpt(Long rptManageId) {
        WORK_RPT_HELPER.deleteByFilter(new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static boolean isExistsRptId(Long id) {
        return RPT_MANAGE_HELPER.isExists(id);
    }

    /**
     * Each existence check matches the exact number or name given.
     */
    public static boolean isExistsRptNumber(String number) {
        return RPT_MANAGE_HELPER.isExists(new QFilter("number", QCP.equals, number));
    }

    public static boolean isExistsRptName(String name) {
        return RPT_MANAGE_HELPER.isExists(new QFilter("name", QCP.equals, name));
    }

    public static DynamicObject getRptBillHead(Long id) {
        return RPT_MANAGE_HELPER.queryOriginalOne("name,number,createorg,cloudid,anobjid,description", id);
    }

    /**
     * Row fields are looked up per work report here, whereas getColFields(long) below filters by
     * report, so the two single-id overloads take different kinds of id.
     */
    public static DynamicObject[] getRowFields(long workRptId) {
        return ROW_FIELD_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("workrpt", QCP.equals, workRptId)});
    }

    public static DynamicObject[] getRowFields(List<Long> rowFieldIds) {
        return ROW_FIELD_HELPER.loadDynamicObjectArray(rowFieldIds.toArray());
    }

    public static DynamicObject[] getColFields(long rptManageId) {
        return COL_FIELD_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static DynamicObject[] getColFields(List<Long> colFieldIds) {
        return COL_FIELD_HELPER.loadDynamicObjectArray(colFieldIds.toArray());
    }

    /**
     * When the work report has no config this returns a fresh, unsaved empty object instead of
     * null, so callers can read and set properties without a null check.
     */
    public static DynamicObject getRptConfigNotNull(Long workRptId) {
        DynamicObject reportConfigDy = RPT_CONFIG_HELPER.loadDynamicObject(
                new QFilter("workrpt", QCP.equals, workRptId));
        if (reportConfigDy == null) {
            return RPT_CONFIG_HELPER.generateEmptyDynamicObject();
        }
        return reportConfigDy;
    }

    public static DynamicObject[] getBatchRptConfigs(Collection<Object> workRptIds) {
        return RPT_CONFIG_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
    }

    public static DynamicObject getRptConfig(Long workRptId) {
        return RPT_CONFIG_HELPER.loadDynamicObject(
                new QFilter("workrpt", QCP.equals, workRptId));
    }

    public static DynamicObject[] getRptConfigs(Long rptManageId) {
        return RPT_CONFIG_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static void deleteRows(List<Long> rowFieldIds) {
        ROW_FIELD_HELPER.delete(rowFieldIds.toArray());
    }

    /**
     * Unlike the id-list overload, this removes every row field that references the report.
     */
    public static void deleteRows(Long rptManageId) {
        ROW_FIELD_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static void deleteRowsByWorkRpt(Long workRptId) {
        ROW_FIELD_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.equals, workRptId)});
    }

    public static void deleteRowsByWorkRpts(List<Long> workRptIds) {
        ROW_FIELD_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
    }

    public static void deleteCols(List<Long> colFieldIds) {
        COL_FIELD_HELPER.delete(colFieldIds.toArray());
    }

    public static void deleteCols(Long rptManageId) {
        COL_FIELD_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static void deleteColsByWorkRpt(Long workRptId) {
        COL_FIELD_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.equals, workRptId)});
    }

    public static void deleteColsByWorkRpts(List<Long> workRptIds) {
        COL_FIELD_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
    }

    /**
     * Returns an empty list rather than null when the query yields nothing.
     */
    public static List<Long> getRptConfigId(Long rptManageId) {
        DynamicObject[] rptConfigDys = RPT_CONFIG_HELPER.queryOriginalArray("id",
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
        if (null == rptConfigDys || 0 == rptConfigDys.length) {
            return new ArrayList<>();
        }
        return Arrays.stream(rptConfigDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    public static void deleteRptConfig(Long rptManageId) {
        RPT_CONFIG_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    /**
     * Config ids are read before any delete because algorithm-column rows reference configs by id;
     * deleting the configs first would leave no way to find those rows. Jump configs are removed
     * by work report directly.
     */
    public static void deleteRptCfgByWorkRpts(List<Long> workRptIds) {
        DynamicObject[] dys = RPT_CONFIG_HELPER.queryOriginalArray("id",
                new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
        List<Long> rptConfigIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        // 删除算法表
        ALGORITHM_COL_HELPER.deleteByFilter(new QFilter[]{new QFilter("rptconfig", QCP.in, rptConfigIds)});
        RPT_CONFIG_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
        JUMP_CONFIG_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
    }

    /**
     * Calculated fields, pre-index links and query configs reference the report through a field
     * named report rather than rptmanage.
     */
    public static void deleteCalcField(Long rptManageId) {
        CALC_FIELD_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("report", QCP.equals, rptManageId)});
    }

    public static void deletePreIdxRef(Long rptManageId) {
        PRE_INDEX_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("report", QCP.equals, rptManageId)});
    }

    public static void deleteDimMapRef(Long workRptId) {
        DIM_MAP_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.equals, workRptId)});
    }

    public static void deleteDimMapByWorkRpts(List<Long> workRptIds) {
        DIM_MAP_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
    }

    public static void deleteFilter(Long rptManageId) {
        FILTER_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    /**
     * Deletes the report's filter rows whose id is not in longList, so the listed filters survive
     * and every other filter of the report goes.
     */
    public static void deleteFilterByQFilters(Long rptManageId, List<Long> longList) {
        FILTER_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId),
                        new QFilter("id", QCP.not_in, longList)});
    }

    //查询筛选字段
    public static DynamicObject[] queryFilter(Long rptManageId){
        return FILTER_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static void deleteRptQueryConfig(Long rptManageId) {
        RPT_QUERY_CONFIG_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("report", QCP.equals, rptManageId)});
    }

    /**
     * A report without a parameter config counts as having schemes enabled; only a stored false
     * turns it off.
     */
    public static boolean isEnableScheme(Long rptManageId) {
        DynamicObject dy = PARAM_CONFIG_HELPER.queryOriginalOne("enablescheme",
                new QFilter[]{new QFilter("report", QCP.equals, rptManageId)});
        if (dy == null) {
            return true;
        }
        return dy.getBoolean("enablescheme");
    }

    /**
     * Resolves the report's analysis object and asks AnalyseObjectService whether it is
     * file-sourced; the plural form collects the distinct analysis object ids of several reports
     * and asks once for the whole set.
     */
    public static boolean isReportFileSourceType(long reportId) {
        DynamicObject reportDy = RPT_MANAGE_HELPER.queryOriginalOne("anobjid", reportId);
        long anObjId = reportDy.getLong("anobjid");
        return AnalyseObjectService.getInstance().isFileSourceAnObj(anObjId);
    }

    public static boolean isReportsFileSourceType(List<Object> reportIds) {
        DynamicObjectCollection reportDyCol = RPT_MANAGE_HELPER.queryOriginalCollection("anobjid", new QFilter[]{new QFilter("id", QCP.in, reportIds)});
        Set<Long> anObjIds = reportDyCol.stream().map(dy -> dy.getLong("anobjid")).collect(Collectors.toSet());
        return AnalyseObjectService.getInstance().isFileSourceAnObjs(anObjIds);
    }

    /**
     * True for base-data query fields that point at the bos_org entity and select its name or
     * number, such as a field number ending in ".name"; these are the fields whose org function
     * gets resolved.
     */
    @ExcludeFromJacocoGeneratedReport
    private static boolean isAdminOrgControl(QueryFieldBo queryFieldBo) {
        return FieldComplexType.BASE_DATA.getValue().equals(queryFieldBo.getComplexType()) &&
                "bos_org".equals(queryFieldBo.getBaseDataNum()) &&
                (queryFieldBo.getFieldNumber().endsWith(".name") || queryFieldBo.getFieldNumber().endsWith(".number")) ;
    }

    /**
     * Groups admin-org fields by entity, then resolves each one's org function against that
     * entity's metadata; the result maps "entityNumber_fieldNumber" to the function, the same key
     * that queryAndAssembleQueryFields builds.
     */
    private static Map<String, String> entityAdminOrgMap(List<QueryFieldBo> queryFields) {
        Map<String, List<String>> entityAdminOrgMap = getAdminOrgMap(queryFields);
        Map<String, String> entityFieldMap = new HashMap<>(16);
        entityAdminOrgMap.forEach((key, value) -> {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(key);
            for (String adminOrgField : value) {
                getEntityFieldMap(entityFieldMap, key, mainEntityType, adminOrgField, 0);
            }
        });
        return entityFieldMap;
    }

    /**
     * Walks a dotted field number one segment at a time from index. An OrgProp ends the walk and
     * records its org function. A BasedataProp moves to the referenced entity and the next
     * segment. Any other property adds nothing. For "dept.org.name" with dept as base data,
     * segment 0 leads into dept's entity and segment 1 is checked there.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void getEntityFieldMap(Map<String, String> entityFieldMap, String entityNumber, MainEntityType mainEntityType, String adminOrgField, int index) {
        String field = adminOrgField.split("\\.")[index];
        IDataEntityProperty property = mainEntityType.findProperty(field);
        if (property instanceof OrgProp) {
            OrgProp orgProp = (OrgProp) property;
            entityFieldMap.put(entityNumber + "_" +adminOrgField, orgProp.getOrgFunc());
        } else if (property instanceof BasedataProp) {
            MainEntityType mainEntityType2 = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            index ++;
            getEntityFieldMap(entityFieldMap, entityNumber, mainEntityType2, adminOrgField, index);
        }
    }

    /**
     * Virtual-entity fields are left out; field numbers keep their input order within each
     * entity's list.
     */
    private static Map<String, List<String>> getAdminOrgMap(List<QueryFieldBo> queryFields) {
        Map<String, List<String>> adminOrgMap = new HashMap<>(16);
        for (QueryFieldBo queryFieldBo :queryFields) {
            if (!queryFieldBo.isVirtualEntityField() && isAdminOrgControl(queryFieldBo)) {
                String entityNumber = queryFieldBo.getEntityNumber();
                if (!adminOrgMap.containsKey(entityNumber)) {
                    List<String> adminOrgField = new ArrayList<>(10);
                    adminOrgField.add(queryFieldBo.getFieldNumber());
                    adminOrgMap.put(entityNumber, adminOrgField);
                } else {
                    adminOrgMap.get(entityNumber).add(queryFieldBo.getFieldNumber());
                }
            }
        }
        return adminOrgMap;
    }

    /**
     * Fetches query fields for the ids, then copies the resolved org function into the data of
     * each field that is not a base-data id and has a matching "entity_field" key; other fields
     * keep their data.
     */
    private static List<QueryFieldBo> queryAndAssembleQueryFields(Collection<Long> anoBjFieldIds) {
        List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(anoBjFieldIds);
        Map<String, String> adminOrgMap = entityAdminOrgMap(queryFieldBos);
        for (QueryFieldBo queryFieldBo : queryFieldBos) {
            if (!queryFieldBo.isBaseDataId()) {
                String key = queryFieldBo.getEntityNumber() + "_" + queryFieldBo.getFieldNumber();
                String data = adminOrgMap.get(key);
                if (StringUtils.isNotEmpty(data)) {
                    queryFieldBo.setData(data);
                }
            }
        }
        return queryFieldBos;
    }

    /**
     * Builds permission entries for the report's filters, keyed by field alias. Date, string,
     * number and boolean filters are skipped, as are filters with a split date or without an
     * analysis-object field. Base-data, historical base-data and admin-org fields are keyed by the
     * alias without its last segment and carry baseDataNum, canOver "true" and the org function;
     * other fields get the four-value map.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Map<String, String>> getFilter(Long rptManageId) {
        DynamicObject[] dynamicObjects = FILTER_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});

        // All referenced analysis-object fields are resolved in one call before the loop, so each
        // filter is matched in memory rather than by its own query.
        List<Long> anoBjFieldIds = Stream.of(dynamicObjects).map(dataEntity -> dataEntity.getLong("anobjfield_id")).collect(Collectors.toList());
        List<QueryFieldBo> queryFieldBos = queryAndAssembleQueryFields(anoBjFieldIds);
        // 结果map
        Map<String, Map<String, String>> resultMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String filterType = dynamicObject.getString("filtertype");
            // 日期类、文本类、数值类、布尔类无法获取到字段，直接过滤
            if (FilterType.DATE.getValue().equals(filterType) ||
                    FilterType.STRING.getValue().equals(filterType) ||
                    FilterType.NUMBER.getValue().equals(filterType) ||
                    FilterType.BOOLEAN.getValue().equals(filterType)) {
                continue;
            }

            // 名称
            String name = dynamicObject.getString("name");
            // 编码
            String number = "";

            String baseDataNum = "";
            String data= "";

            String entityNumber = "";
            String id = "";
            long anoId = dynamicObject.getLong("anobjfield_id");
            // The filter must reference an analysis-object field and must not reference a split
            // date.
            if (!IDStringUtils.idEmpty(anoId) && ! IDStringUtils.idNotEmpty(dynamicObject.getLong("splitdate.id"))) {
                // Scans every query field; if more than one shares the id, the last one's values
                // stand.
                for (QueryFieldBo queryFieldBo : queryFieldBos) {
                    if (HRStringUtils.equals(queryFieldBo.getId(), String.valueOf(anoId))) {
                        number = queryFieldBo.getFieldAlias();
                        entityNumber = queryFieldBo.getEntityNumber();
                        id = queryFieldBo.getId();
                        if(FieldComplexType.BASE_DATA.getValue().equals(queryFieldBo.getComplexType())
                                || FieldComplexType.HIS_BASE_DATA.getValue().equals(queryFieldBo.getComplexType())
                                || FieldComplexType.ADMIN_ORG.getValue().equals(queryFieldBo.getComplexType())){
                            baseDataNum = queryFieldBo.getBaseDataNum();
                            data = queryFieldBo.getData();
                        }
                    }
                }
                if(HRStringUtils.isEmpty(baseDataNum)){
                    resultMap.put(number, genMap(id,entityNumber,number, name));
                }else{
                    // Drops the trailing property, so alias "dept.name" becomes "dept" and name
                    // and number filters of one base-data field land on the same key.
                    number = number.substring(0,number.lastIndexOf('.'));
                    resultMap.put(number, genMap(id,entityNumber,number, name,baseDataNum,"true", data));
                }
            }

        }
        return resultMap;
    }

    /**
     * Builds permission entries for fields used in the report's rows (type "1" only), columns and
     * chart legends. Base-data fields are keyed by their path, combo fields by their alias. Fields
     * that are neither base data ending in name or number nor combo or multi-combo get no entry.
     */
    public static Map<String, Map<String, String>> getReportRefField(Long rptManageId) {
        DynamicObject[] rowFieldList = ROW_FIELD_HELPER.query("displayname, numberalias, anobjfield.id",
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId), new QFilter("type", QCP.equals, "1")});
        DynamicObject[] colFieldList = COL_FIELD_HELPER.query("displayname, numberalias, anobjfield.id",
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});

        DynamicObject[] fieldList = (DynamicObject[]) ArrayUtils.addAll(rowFieldList, colFieldList);
        // 字段编码和字段名称
        Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(fieldList.length);
        // 字段ID
        Set<Long> anObjFieldIds = Sets.newHashSetWithExpectedSize(fieldList.length);
        for (DynamicObject fieldDy : fieldList) {
            // getNumber strips a numeric or third δ-separated suffix so repeated uses of one field
            // share a key; the first display name seen for a key is kept.
            String key = getNumber(fieldDy.getString("numberalias"));
            if (!fieldMap.containsKey(key)) {
                fieldMap.put(key, fieldDy.getString("displayname"));
            }
            Long anObjFieldId = fieldDy.getLong("anobjfield.id");
            if(IDStringUtils.idNotEmpty(anObjFieldId)){
                anObjFieldIds.add(anObjFieldId);
            }

        }
        LOGGER.info("fieldMap:{}", SerializationUtils.toJsonString(fieldMap));
        // 获取图例中的字段
        List<FieldInfo> legendFields = getLegendField(rptManageId);
        // Legend fields from the report configs are merged the same way after row and column
        // fields, so their names only fill keys not yet present.
        for (FieldInfo fieldInfo : legendFields) {
            String key = getNumber(fieldInfo.getNumberAlias());
            if (!fieldMap.containsKey(key)) {
                fieldMap.put(key, fieldInfo.getDisplayName().getLocaleValue());
            }
            String anObjFieldId = fieldInfo.getFieldId();
            if(IDStringUtils.idNotEmpty(anObjFieldId)){
                anObjFieldIds.add(Long.parseLong(anObjFieldId));
            }
        }
        LOGGER.info("fieldMap:{}", SerializationUtils.toJsonString(fieldMap));
        List<QueryFieldBo> queryFields = queryAndAssembleQueryFields(anObjFieldIds);
        LOGGER.info("queryFields:{}", SerializationUtils.toJsonString(queryFields));
        // Query fields are indexed by alias, the same form the fieldMap keys take after getNumber.
        Map<String, QueryFieldBo> numberEntityMap = queryFields.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, queryFieldBo1 -> queryFieldBo1));


        Map<String, Map<String, String>> resultMap = Maps.newHashMapWithExpectedSize(fieldList.length);
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            String number = entry.getKey();
            QueryFieldBo queryFieldBo = numberEntityMap.get(number);
            if (null == queryFieldBo) {
                continue;
            }

            String fieldPath = queryFieldBo.getFieldPath();
            String id = queryFieldBo.getId();
            String entityNumber = queryFieldBo.getEntityNumber();
            // The key is the field path without its last segment, so "dept.name" gives "dept"; a
            // path without a dot is used whole.
            String key = fieldPath.contains(".") ? fieldPath.substring(0, fieldPath.lastIndexOf('.')) : fieldPath;

            boolean isBasedata = FieldComplexType.BASE_DATA.getValue().equals(queryFieldBo.getComplexType()) ||
                    FieldComplexType.ADMIN_ORG.getValue().equals(queryFieldBo.getComplexType()) ||
                    FieldComplexType.HIS_BASE_DATA.getValue().equals(queryFieldBo.getComplexType());
            if (isBasedata && StringUtils.isNotEmpty(fieldPath) && fieldPath.endsWith(".name")) {
                // A name entry replaces an existing entry only when that entry came from a number
                // field (canOver "true"), and a number entry is added only when the key is free.
                // So for "dept.number" and "dept.name" in either order, the final "dept" entry
                // carries the name field's display name with canOver "false".
                boolean canOver = null != resultMap.get(key) && Boolean.parseBoolean(resultMap.get(key).get("canOver"));
                if(resultMap.containsKey(key) && !canOver){
                    continue;
                }
                resultMap.put(key, genMap(id,entityNumber,key, entry.getValue(), queryFieldBo.getBaseDataNum(), "false", queryFieldBo.getData()));
            } else if (isBasedata && StringUtils.isNotEmpty(fieldPath) && fieldPath.endsWith(".number")) {
                if(!resultMap.containsKey(key)){
                    resultMap.put(key, genMap(id,entityNumber,key, entry.getValue(), queryFieldBo.getBaseDataNum(), "true", queryFieldBo.getData()));
                }
            } else if (FieldControlType.COMBO.getValue().equals(queryFieldBo.getControlType())
                        || FieldControlType.MUL_COMBO.getValue().equals(queryFieldBo.getControlType())) {
                // Combo and multi-combo fields are keyed by their alias and overwrite any earlier
                // entry under that key.
                resultMap.put(number, genMap(id,entityNumber,number, entry.getValue()));
            }
        }
        return resultMap;
    }

    /**
     * Splits the alias on 'δ'. With three parts, the last part is dropped. With two parts, the
     * second is dropped only if it parses as an int. Otherwise the alias is unchanged. So "ageδ2"
     * gives "age", "aδbδc" gives "aδb", and "aδx" stays "aδx".
     */
    private static String getNumber(String numberAlias) {
        String[] str = numberAlias.split("δ");
        String key = numberAlias;
        if (str.length == 3) {
            key = numberAlias.substring(0, numberAlias.lastIndexOf('δ'));
        } else if (str.length == 2) {
            try {
                Integer.parseInt(str[1]);
                key = str[0];
            } catch (NumberFormatException e) {
                key = numberAlias;
            }
        }
        return key;
    }

    /**
     * Collects FieldInfo entries from the JSON legend of every config of the report; configs with
     * an empty legend add nothing.
     */
    private static List<FieldInfo> getLegendField(long rptManageId) {
        List<FieldInfo> legendFields = new ArrayList<>(10);
        DynamicObject[] rptConfigDys = RPT_CONFIG_HELPER.query("legend",
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
        for (DynamicObject rptConfigDy : rptConfigDys) {
            String legend = rptConfigDy.getString("legend");
            if (StringUtils.isNotEmpty(legend)) {
                legendFields.addAll(SerializationUtils.fromJsonStringToList(legend, FieldInfo.class));
            }
        }
        return legendFields;
    }
    /**
     * Entry for fields without base data: id, entity number, key number and display name.
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, String> genMap(String id,String entityNumber, String number, String name) {
        Map<String, String> map = new HashMap<>(4);
        map.put("id", id);
        map.put("entityNumber", entityNumber);
        map.put("number", number);
        map.put("name", name);
        return map;
    }
    /**
     * Base-data entry; canOver is the string "true" or "false", and the org function is stored
     * under the key "bucafunc".
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, String> genMap(String id,String entityNumber, String number, String name, String baseDataNum, String canOver, String data) {
        Map<String, String> map = new HashMap<>(4);
        map.put("id", id);
        map.put("entityNumber", entityNumber);
        map.put("number", number);
        map.put("name", name);
        map.put("baseDataNum", baseDataNum);
        map.put("canOver", canOver);
        map.put("bucafunc", data);
        return map;
    }

    /**
     * Returns the state of the current user's change record for this report only while it is
     * unacknowledged (known false); an id of 0 or no such record gives null.
     */
    public static String getUserDispScmChgState(Long rptManageId) {
        if (rptManageId != 0L) {
            QFilter[] qFilters = {
                    new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId()),
                    new QFilter("known", QCP.equals, false),
                    new QFilter("rptmanage", QCP.equals, rptManageId)
            };
            DynamicObject dy = DISP_SCM_CHG_HELPER.queryOriginalOne("state", qFilters);
            if (null != dy) {
                return dy.getString("state");
            }
        }
        return null;
    }

    /**
     * Keeps at most one change record per report and user: if one exists nothing happens,
     * otherwise a new one is saved already marked known.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void addUserDispScmChg(Long rptManageId) {
        QFilter[] qFilters = {
                new QFilter("rptmanage", QCP.equals, rptManageId),
                new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId())
        };
        if (DISP_SCM_CHG_HELPER.isExists(qFilters)) {
            return;
        }
        DynamicObject dy = DISP_SCM_CHG_HELPER.generateEmptyDynamicObject();
        dy.set("rptmanage", rptManageId);
        dy.set("creator", RequestContext.get().getCurrUserId());
        dy.set("known", Boolean.TRUE);
        DISP_SCM_CHG_HELPER.saveOne(dy);
    }

    /**
     * Marks the current user's change record as known; without a record this does nothing.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void updateUserDispScmChg(Long rptManageId) {
        DynamicObject dy = DISP_SCM_CHG_HELPER.queryOne("known",
                new QFilter[]{
                        new QFilter("rptmanage", QCP.equals, rptManageId),
                        new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId())
                });
        if(dy != null) {
            dy.set("known", Boolean.TRUE);
            DISP_SCM_CHG_HELPER.updateOne(dy);
        }
    }

    /**
     * Sets known and state on the change records of every user of the report, not just the current
     * one, and saves them together.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void batchUpdateUserDispScmChg(Long rptManageId, boolean known, String state) {
        DynamicObject[] dys = DISP_SCM_CHG_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
        Arrays.stream(dys).forEach(dy -> {
            dy.set("known", known);
            dy.set("state", state);
        });
        DISP_SCM_CHG_HELPER.update(dys);
    }

    public static void deleteUserDispScmChg(Long rptManageId) {
        DISP_SCM_CHG_HELPER.deleteByFilter(
                new QFilter[]{ new QFilter("rptmanage", QCP.equals, rptManageId) });
    }

    public static void deleteCustomSort(long workRptId) {
        CUSTOM_SORT_HELPER.deleteByFilter(new QFilter[]{new QFilter("workrpt", QCP.equals, workRptId)});
    }

    public static void deleteCustomSortByWorkRpts(List<Long> workRptIds) {
        CUSTOM_SORT_HELPER.deleteByFilter(new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
    }

    public static void deleteComRefByWorkRpts(List<Long> workRptIds) {
        RPT_COM_REF_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("workrpt", QCP.in, workRptIds)});
    }

    /**
     * Returns an empty DisplaySchemeInfo with no id when the work report has no display scheme.
     * Otherwise it sets the scheme id and resolves the row, column and index entries whose enable
     * is "1" to the number aliases of their fields. A kind with no enabled entries leaves its
     * setter uncalled.
     */
    @ExcludeFromJacocoGeneratedReport
    public static DisplaySchemeInfo getDisplaySchemeInfo(long workRptId) {
        DisplaySchemeInfo displaySchemeInfo = new DisplaySchemeInfo();
        DynamicObject dispScmDy = DISP_SCM_HELPER.queryOriginalOne("id",
                new QFilter[]{new QFilter("workrpt", QCP.equals, workRptId)});
        if(null == dispScmDy) {
            return new DisplaySchemeInfo();
        }
        long dispScmId = dispScmDy.getLong("id");
        displaySchemeInfo.setId(String.valueOf(dispScmId));

        DynamicObject[] rowDispScmDy = ROW_DISP_SCM_HELPER.queryOriginalArray("rowfield.id",
                new QFilter[]{
                        new QFilter("rptdispscm", QCP.equals, dispScmId),
                        new QFilter("enable", QCP.equals, "1")
                });
        if (null != rowDispScmDy && 0 != rowDispScmDy.length) {
            List<Long> rowFieldIds = Arrays.stream(rowDispScmDy).map(dy -> dy.getLong("rowfield.id"))
                    .collect(Collectors.toList());
            DynamicObject[] rowFieldDy = ROW_FIELD_HELPER.queryOriginalArray("numberalias",
                    new QFilter[]{ new QFilter("id", QCP.in, rowFieldIds) });
            displaySchemeInfo.setSelectedRowField(Arrays.stream(rowFieldDy)
                    .map(dy -> dy.getString("numberalias")).collect(Collectors.toSet()));
        }

        DynamicObject[] colDispScmDy = COL_DISP_SCM_HELPER.query("colfield.id",
                new QFilter[]{
                        new QFilter("rptdispscm", QCP.equals, dispScmId),
                        new QFilter("enable", QCP.equals, "1")
                });
        if (null != colDispScmDy && 0 != colDispScmDy.length) {
            List<Long> colFieldIds = Arrays.stream(colDispScmDy).map(dy -> dy.getLong("colfield.id")).collect(Collectors.toList());
            DynamicObject[] colFieldDy = COL_FIELD_HELPER.queryOriginalArray("numberalias", new QFilter[]{ new QFilter("id", QCP.in, colFieldIds) });
            displaySchemeInfo.setSelectedColField(Arrays.stream(colFieldDy)
                    .map(dy -> dy.getString("numberalias")).collect(Collectors.toSet()));
        }

        DynamicObject[] idxDispScmDy = IDX_DISP_SCM_HELPER.query("rowfield.id",
                new QFilter[]{
                        new QFilter("rptdispscm", QCP.equals, dispScmId),
                        new QFilter("enable", QCP.equals, "1")
                });
        if (null != idxDispScmDy && 0 != idxDispScmDy.length) {
            List<Long> rowFieldIds = Arrays.stream(idxDispScmDy).map(dy -> dy.getLong("rowfield.id")).collect(Collectors.toList());
            DynamicObject[] rowFieldDy = ROW_FIELD_HELPER.queryOriginalArray("numberalias", new QFilter[]{ new QFilter("id", QCP.in, rowFieldIds) });
            displaySchemeInfo.setSelectedIdxField(Arrays.stream(rowFieldDy)
                    .map(dy -> dy.getString("numberalias")).collect(Collectors.toSet()));
        }

        return displaySchemeInfo;
    }

    /**
     * Turns a user's row entries, in stored order, into RowFieldInfo items and returns the freeze
     * count. Hidden entries are skipped. Consecutive entries sharing a secondary header become one
     * merged group (type and merge type "1"), whose group name is a new FieldInfo holding the
     * header text. Entries without a header become single fields. For A (header H, frozen), B
     * (header H) and C (no header, frozen), the result is two rows and a freeze of 2.
     */
    private static int handlerRowAndReturnFreeze(DynamicObjectCollection userRowDispScmColl, List<RowFieldInfo> rows,
                                                 MergeInfo mergeInfo) {
        int freeze = 0;
        String lv2Head = "";
        for (DynamicObject userRowDispDy : userRowDispScmColl) {
            if(userRowDispDy.getBoolean("rowhide")) { continue; }

            String newLv2Head = userRowDispDy.getString("rowsecondaryheader");
            if (StringUtils.isNotEmpty(newLv2Head)) {
                // A header equal to the previous entry's appends to the last group; a plain field
                // resets lv2Head to "", so the same header appearing again later starts a new
                // group.
                if (!newLv2Head.equals(lv2Head)) {
                    // 不同的父，需要新增
                    lv2Head = newLv2Head;
                    // Only the first entry of a group decides whether the group counts toward the
                    // freeze, and each group counts at most once.
                    if (userRowDispDy.getBoolean("rowfreeze")) {
                        freeze++;
                    }
                    RowFieldInfo rowFieldInfo = new RowFieldInfo();
                    rowFieldInfo.setType("1");
                    rowFieldInfo.setMergeType("1");
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.setDisplayName(new LocaleString(newLv2Head));
                    fieldInfo.setType("0");
                    fieldInfo.setNumber(newLv2Head);
                    fieldInfo.setNumberAlias(newLv2Head);
                    rowFieldInfo.setGroupName(fieldInfo);
                    rowFieldInfo.addFields(getFieldInfoAndSetFieldId(userRowDispDy.getString("rowfield_id")));
                    rows.add(rowFieldInfo);
                    // Only merged groups are registered as header merges.
                    mergeInfo.addHeaders(rowFieldInfo);
                } else {
                    // 字段需要新增
                    RowFieldInfo rowFieldInfo = rows.get(rows.size() - 1);
                    rowFieldInfo.addFields(getFieldInfoAndSetFieldId(userRowDispDy.getString("rowfield_id")));
                }
            } else {
                // 直接是字段了
                lv2Head = "";
                if (userRowDispDy.getBoolean("rowfreeze")) {
                    freeze++;
                }
                RowFieldInfo rowFieldInfo = new RowFieldInfo();
                rowFieldInfo.setType("0");
                rowFieldInfo.setMergeType("0");
                rowFieldInfo.setGroupName(getFieldInfoAndSetFieldId(userRowDispDy.getString("rowfield_id")));
                rows.add(rowFieldInfo);
            }
        }
        return freeze;
    }

    /**
     * Rebuilds report config from a user display scheme as one shown work report. Row entries are
     * converted first, and the freeze count comes from them alone. Visible index fields are then
     * appended to the same rows list as single fields, and visible column fields form the columns.
     * Every field carries only its row field id.
     */
    @ExcludeFromJacocoGeneratedReport
    public static ReportManageConfigInfo getUserDispScmRptCfgInfo(long userDispScmId) {
        DynamicObject userDispScmDy = USER_DISP_SCM_HELPER.queryOne(USER_DISPSCM_SELECT_PROP,
                new QFilter[]{ new QFilter("id", QCP.equals, userDispScmId) });
        DynamicObjectCollection userRowDispScmColl = userDispScmDy.getDynamicObjectCollection("rowentryentity");
        DynamicObjectCollection userColDispScmColl = userDispScmDy.getDynamicObjectCollection("colentryentity");
        DynamicObjectCollection userIdxDispScmColl = userDispScmDy.getDynamicObjectCollection("indexentryentity");

        ReportManageConfigInfo reportManageConfigInfo = new ReportManageConfigInfo();
        WorkRptInfo workRptInfo = new WorkRptInfo();
        workRptInfo.setShow(true);
        reportManageConfigInfo.addWorkRpt(workRptInfo);

        MergeInfo mergeInfo = new MergeInfo();
        // 行嵌套
        List<RowFieldInfo> rows = reportManageConfigInfo.getRows();
        int freeze = handlerRowAndReturnFreeze(userRowDispScmColl, rows, mergeInfo);
        ReportConfigInfo reportConfigInfo = new ReportConfigInfo();
        reportConfigInfo.setFreezeCol(new FreezeInfo(freeze));
        reportConfigInfo.setHeaderMerge(mergeInfo);
        reportManageConfigInfo.getCurWorkRpt().setReportConfig(reportConfigInfo);

        // 索引列
        for (DynamicObject userIdxDispDy : userIdxDispScmColl) {
            if(userIdxDispDy.getBoolean("indexhide")) { continue; }
            RowFieldInfo rowFieldInfo = new RowFieldInfo();
            rowFieldInfo.setType("0");
            rowFieldInfo.setMergeType("0");
            rowFieldInfo.setGroupName(getFieldInfoAndSetFieldId(userIdxDispDy.getString("indexfield_id")));
            rows.add(rowFieldInfo);
        }

        // 列嵌套
        List<FieldInfo> columns = reportManageConfigInfo.getColumns();
        for (DynamicObject userColDispDy : userColDispScmColl) {
            if(userColDispDy.getBoolean("colhide")) { continue; }
            columns.add(getFieldInfoAndSetFieldId(userColDispDy.getString("colfield_id")));
        }
        return reportManageConfigInfo;
    }

    /**
     * The scheme stores only the field id, so the FieldInfo is created holding just that id and no
     * names or other details.
     */
    @ExcludeFromJacocoGeneratedReport
    private static FieldInfo getFieldInfoAndSetFieldId(String fieldId) {
        // 只存了ID，没有完整的信息，所以自己new
        FieldInfo fieldInfo = new FieldInfo();
        fieldInfo.setRowFieldId(fieldId);
        return fieldInfo;
    }

    /**
     * Loads the report, then concatenates the common-sort records from row and column sort
     * settings with those derived from field sorting, using non-virtual entity numbers.
     */
    public static DynamicObjectCollection getCommonSortAndFieldSortField(long rptManageId) {
        DynamicObject rptManageDy = RPT_MANAGE_HELPER.queryOriginalOne("id,anobjid", rptManageId);
        DynamicObjectCollection commonColls = new DynamicObjectCollection();
        commonColls.addAll(getCommonSortField(rptManageDy, false));
        commonColls.addAll(getFieldSortField(rptManageDy, false));
        return commonColls;
    }

    /**
     * Distinct analysis object ids of the given reports, in order of first occurrence in the query
     * result.
     */
    public static List<Object> queryAnObjPkList(List<Object> rptManageIdList){
        DynamicObject[] dynamicObjects = RPT_MANAGE_HELPER.queryOriginalArray("anobjid",
                new QFilter[]{new QFilter("id", QCP.in, rptManageIdList)});
        return Arrays.stream(dynamicObjects).map(dyo -> dyo.getLong("anobjid")).distinct().collect(Collectors.toList());
    }

    /**
     * Distinct pre-index ids linked to the given reports, in order of first occurrence.
     */
    public static List<Object> queryPreIndexPkList(List<Object> rptManageIdList){
        DynamicObject[] dynamicObjects = PRE_INDEX_HELPER.queryOriginalArray("preindex",
                new QFilter[]{new QFilter("report", QCP.in, rptManageIdList)});
        return Arrays.stream(dynamicObjects).map(dyo -> dyo.getLong("preindex")).distinct().collect(Collectors.toList());

    }

    /**
     * For each work report, parses the row and column JSON and offers fields to
     * handleCommonSortField, which keeps only ascending or descending sorts. It offers every row
     * group name, every nested field of merged rows not of type "0", and every column. Empty row
     * or column strings are skipped.
     */
    public static DynamicObjectCollection getCommonSortField(DynamicObject rptManageDy, boolean isVirtualEntity) {
        DynamicObjectCollection commonColls = new DynamicObjectCollection();
        DynamicObject[] workRptDys = getWorkRpt(rptManageDy.getLong("id"));
        for (DynamicObject workRptDy : workRptDys) {
            String rowStr = workRptDy.getString("row");
            HRBaseServiceHelper commonHelper = new HRBaseServiceHelper("hrptmc_commonsort");
            if (StringUtils.isNotEmpty(rowStr)) {
                List<RowFieldInfo> rows = SerializationUtils.fromJsonStringToList(rowStr, RowFieldInfo.class);
                for (RowFieldInfo rowFieldInfo : rows) {
                    handleCommonSortField(rowFieldInfo.getGroupName(), commonHelper, commonColls, isVirtualEntity);
                    if (rowFieldInfo._isMerge()) {
                        recursive(rowFieldInfo._getChildFields(), fieldInfo1 -> {
                            handleCommonSortField(fieldInfo1, commonHelper, commonColls, isVirtualEntity);
                        });
                    }
                }
            }
            String columnStr = workRptDy.getString("column");
            if (StringUtils.isNotEmpty(columnStr)) {
                List<FieldInfo> columns = SerializationUtils.fromJsonStringToList(columnStr, FieldInfo.class);
                for (FieldInfo fieldInfo : columns) {
                    handleCommonSortField(fieldInfo, commonHelper, commonColls, isVirtualEntity);
                }
            }
        }
        return commonColls;
    }

    /**
     * Fetches all query fields of the report's analysis object once, then for each work report
     * turns the fields named in field-sort settings into common-sort records.
     */
    public static DynamicObjectCollection getFieldSortField(DynamicObject rptManageDy, boolean isVirtualEntity) {
        DynamicObjectCollection fieldSortColls = new DynamicObjectCollection();
        DynamicObject[] workRptDys = getWorkRpt(rptManageDy.getLong("id"));
        //拾取该分析对象下的所有字段
        List<QueryFieldBo> queryFields = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(rptManageDy.getLong("anobjid"));
        //方案里获取选择的排序字段
        for (DynamicObject workRptDy : workRptDys) {
            String rowStr = workRptDy.getString("row");
            String columnStr = workRptDy.getString("column");
            List<RowFieldInfo> rows = StringUtils.isNotEmpty(rowStr) ?
                    SerializationUtils.fromJsonStringToList(rowStr, RowFieldInfo.class) : Collections.emptyList();
            List<FieldInfo> columns = StringUtils.isNotEmpty(columnStr) ?
                    SerializationUtils.fromJsonStringToList(columnStr, FieldInfo.class) : Collections.emptyList();
            fieldSortColls.addAll(getFieldSortField(rows, columns, queryFields, isVirtualEntity));
        }
        return fieldSortColls;
    }

    /**
     * Depth-first walk: the consumer gets every field whose type is not "0", but the children of a
     * type-"0" field are still visited. A null or empty list ends the walk.
     */
    public static void recursive(List<FieldInfo> fields, Consumer<FieldInfo> consumer) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        for (FieldInfo children : fields) {
            if (!"0".equals(children.getType())) {
                consumer.accept(children);
            }
            if (CollectionUtils.isNotEmpty(children.getFields())) {
                recursive(children.getFields(), consumer);
            }
        }
    }

    /**
     * Gathers sort-field numbers from row group names, nested fields of merged rows and columns;
     * the set removes duplicates, so the order of the returned list is unspecified.
     */
    public static List<String> getFieldSortNumbers(List<RowFieldInfo> rows, List<FieldInfo> columns) {
        Set<String> fieldSortNumbers = new HashSet<>(rows.size());
        for (RowFieldInfo rowFieldInfo : rows) {
            FieldSortInfo fieldSortInfo = rowFieldInfo.getGroupName().getFieldSortInfo();
            if (null != fieldSortInfo) {
                fieldSortNumbers.add(fieldSortInfo.getNumber());
            }
            if (rowFieldInfo._isMerge()) {
                recursive(rowFieldInfo._getChildFields(), fieldInfo1 -> {
                    if(null == fieldInfo1.getFieldSortInfo()) {
                        return;
                    }
                    fieldSortNumbers.add(fieldInfo1.getFieldSortInfo().getNumber());
                });
            }
        }
        for (FieldInfo fieldInfo : columns) {
            FieldSortInfo fieldSortInfo = fieldInfo.getFieldSortInfo();
            if (null != fieldSortInfo) {
                fieldSortNumbers.add(fieldSortInfo.getNumber());
            }
        }
        return new ArrayList<>(fieldSortNumbers);
    }

    /**
     * Builds a FieldInfo for each analysis-object field whose alias is a sort number. Each one
     * gets an ascending sort, which is what lets it pass the sort check in handleCommonSortField.
     */
    private static DynamicObjectCollection getFieldSortField(List<RowFieldInfo> rows, List<FieldInfo> columns,
                                                             List<QueryFieldBo> queryFields, boolean isVirtualEntity) {
        HRBaseServiceHelper commonHelper = new HRBaseServiceHelper("hrptmc_commonsort");
        DynamicObjectCollection commonColls = new DynamicObjectCollection();
        //排序字段
        List<String> fieldSortNumbers = getFieldSortNumbers(rows, columns);
        List<FieldInfo> fieldSortList =
                queryFields.stream().filter(qf -> fieldSortNumbers.contains(qf.getFieldAlias()))
                        .map(qf -> {
                            FieldInfo fieldInfo = new FieldInfo();
                            fieldInfo.setBaseDataNum(qf.getBaseDataNum());
                            fieldInfo.setEntityNumber(qf.getEntityNumber());
                            fieldInfo.setNumber(qf.getFieldAlias());
                            fieldInfo.setSort(SortEnum.ASC.getValue());
                            fieldInfo.setFieldPath(qf.getFieldPath());
                            return fieldInfo;
                        }).collect(Collectors.toList());

        for (FieldInfo fieldInfo : fieldSortList) {
            handleCommonSortField(fieldInfo, commonHelper, commonColls, isVirtualEntity);
        }
        return commonColls;
    }

    /**
     * Picks the entity a sort field belongs to. The base-data number comes first. For a virtual
     * entity, it is the field path up to its first dot ("emp.dept.name" gives "emp"), or null
     * without a path. Otherwise it is the field's own entity number.
     */
    private static String getEntityNumber(FieldInfo fieldInfo, boolean isVirtualEntity) {
        if (StringUtils.isNotEmpty(fieldInfo.getBaseDataNum())) {
            return fieldInfo.getBaseDataNum();
        } else if (isVirtualEntity) {
            if (StringUtils.isNotEmpty(fieldInfo.getFieldPath())) {
                return fieldInfo.getFieldPath().substring(0, fieldInfo.getFieldPath().indexOf('.'));
            }
            return null;
        } else {
            return fieldInfo.getEntityNumber();
        }
    }

    /**
     * Adds an unsaved common-sort record for a field that sorts ascending or descending and is not
     * a split-date subfield; fields with no entity number are dropped. The last dot segment of the
     * number picks the property. Name or number gives fieldtype "basedata" with a value type taken
     * from the entity's primary key. An enum filter control gives "enum" with value type "string".
     * Anything else adds nothing.
     */
    private static void handleCommonSortField(FieldInfo fieldInfo, HRBaseServiceHelper commonHelper, DynamicObjectCollection commonColls, boolean isVirtualEntity) {
        // 拆分日期字段过滤掉
        if(fieldInfo.getSplitDateSub()){
            return;
        }
        if (SortEnum.ASC.getValue().equals(fieldInfo.getSort()) ||
                SortEnum.DESC.getValue().equals(fieldInfo.getSort())) {
            DynamicObject commonSortDy = commonHelper.generateEmptyDynamicObject();
            String entityNumber = getEntityNumber(fieldInfo, isVirtualEntity);
            if (StringUtils.isNotEmpty(entityNumber)) {
                commonSortDy.set("entitynumber", entityNumber);
            } else {
                return;
            }
            String number = fieldInfo.getNumber();
            // Number "dept.name" gives field "name"; a number without a dot is used whole.
            String field = number.contains(".") ? number.substring(number.lastIndexOf('.') + 1) : number;
            commonSortDy.set("entityfield", field);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if ("name".equals(field) || "number".equals(field)) {
                String valueType = getValueType(mainEntityType.getPrimaryKey().getPropertyType().getTypeName());
                commonSortDy.set("fieldtype", "basedata");
                commonSortDy.set("valuetype", valueType);
                commonColls.add(commonSortDy);
            } else {
                DynamicProperty property = mainEntityType.getProperty(field);
                String controlType = ((FieldProp) property).getFilterControlType();
                if ("enum".equals(controlType)) {
                    commonSortDy.set("fieldtype", "enum");
                    commonSortDy.set("valuetype", "string");
                    commonColls.add(commonSortDy);
                }
            }
        }
    }

    /**
     * Only the type name "long" maps to "long"; every other key type is treated as "string".
     */
    private static String getValueType(String type) {
        return "long".equals(type) ? "long" : "string";
    }

    /**
     * Removes the row, column and index entries of the report's display scheme before the scheme
     * itself, since they are found through the scheme id.
     */
    public static void deleteDispScm(long rptManageId) {
        DynamicObject dispScmDy = DISP_SCM_HELPER.queryOriginalOne("id",
                new QFilter("rptmanage", QCP.equals, rptManageId));
        if(null != dispScmDy) {
            long dispScmId = dispScmDy.getLong("id");
            deleteDispScmRefByScmId(dispScmId);
            DISP_SCM_HELPER.deleteOne(dispScmId);
        }
    }

    /**
     * An id of 0 means there is no scheme, so nothing is deleted.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void deleteDispScmRefByScmId(long dispScmId) {
        if(0L == dispScmId) {
            return;
        }
        ROW_DISP_SCM_HELPER.deleteByFilter(new QFilter[]{ new QFilter("rptdispscm", QCP.equals, dispScmId) });
        COL_DISP_SCM_HELPER.deleteByFilter(new QFilter[]{ new QFilter("rptdispscm", QCP.equals, dispScmId) });
        IDX_DISP_SCM_HELPER.deleteByFilter(new QFilter[]{ new QFilter("rptdispscm", QCP.equals, dispScmId) });
    }

    public static void deleteUserDispScm(long rptManageId) {
        USER_DISP_SCM_HELPER.deleteByFilter(new QFilter[]{ new QFilter("rptmanage", QCP.equals, rptManageId) });
    }

    public static DynamicObject[] getUserDispScmByRptId(long rptManageId) {
        return USER_DISP_SCM_HELPER.query(USER_DISPSCM_SELECT_PROP,
                new QFilter[]{ new QFilter("rptmanage", QCP.equals, rptManageId) });
    }

    public static boolean isExistUserDispScmByRptId(long rptManageId) {
        return USER_DISP_SCM_HELPER.isExists(
                new QFilter[]{ new QFilter("rptmanage", QCP.equals, rptManageId) });
    }

    public static void batchSaveUserDispScm(DynamicObject[] userDispScmDys) {
        USER_DISP_SCM_HELPER.save(userDispScmDys);
    }

    /**
     * Maps each row field id to its parent's display name, or to "" when that name is empty.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<Long, String> getLv2HeadByRowFieldId(List<Long> rowFieldIds) {
        DynamicObject[] dynamicObjects = ROW_FIELD_HELPER.query("parentid.displayname",
                new QFilter[]{ new QFilter("id", QCP.in, rowFieldIds) });
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> StringUtils.isNotEmpty(dy.getString("parentid.displayname")) ? dy.getString("parentid.displayname") : ""
        ));
    }

    /**
     * Synchronises the work report's common-sort references with newComSortIds. References whose
     * sort is not listed are deleted, listed ids without a reference get a new one, and the rest
     * stay untouched. With old {1,2} and new {2,3}, the reference to 1 goes, 3 is added and 2 is
     * kept.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void saveRptComRef(long rptManageId, long workRptId, List<Long> newComSortIds) {
        DynamicObject[] rptComRefDys = RPT_COM_REF_HELPER.query("commonsort.id",
                new QFilter[]{ new QFilter("workrpt", QCP.equals, workRptId) });
        List<Long> deleteIds = new ArrayList<>(newComSortIds.size());
        for (DynamicObject rptComRefDy : rptComRefDys) {
            if(!newComSortIds.contains(rptComRefDy.getLong("commonsort.id"))) {
                deleteIds.add(rptComRefDy.getLong("id"));
            }
        }
        RPT_COM_REF_HELPER.deleteByFilter(new QFilter[]{ new QFilter("id", QCP.in, deleteIds) });

        DynamicObjectCollection newColls = new DynamicObjectCollection();
        List<Long> oldComSortIdLists = Arrays.stream(rptComRefDys).map(dy -> dy.getLong("commonsort.id")).collect(Collectors.toList());
        for (Long id: newComSortIds) {
            if (!oldComSortIdLists.contains(id)) {
                DynamicObject dy = RPT_COM_REF_HELPER.generateEmptyDynamicObject();
                dy.set("rptmanage", rptManageId);
                dy.set("workrpt", workRptId);
                dy.set("commonsort", id);
                newColls.add(dy);
            }
        }
        RPT_COM_REF_HELPER.save(newColls);
    }

    public static void deleteRptComRef(long rptManageId) {
        RPT_COM_REF_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static DynamicObject getReportMark(long rptManageId) {
        return RPT_MARK_HELPER.queryOriginalOne("id, show",
                new QFilter("rptmanage", QCP.equals, rptManageId));
    }

    /**
     * A report without a mark is not shown; otherwise only a show value of "1" counts as shown.
     */
    public static boolean isShowReportMark(long rptManageId) {
        DynamicObject dy = RPT_MARK_HELPER.queryOriginalOne("show",
                new QFilter("rptmanage", QCP.equals, rptManageId));
        if (dy == null) {
            return false;
        }
        return "1".equals(dy.getString("show"));
    }

    /**
     * Returns 0 for a report id of 0 or for a report without a mark.
     */
    public static long getReportMarkId(long rptManageId) {
        if (rptManageId == 0) {
            return 0L;
        }
        DynamicObject dy = RPT_MARK_HELPER.queryOriginalOne("id",
                new QFilter("rptmanage", QCP.equals, rptManageId));
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("id");
    }

    public static DynamicObject[] getRptMarkContent(long rptMarkId) {
        return RPT_MARK_CNT_HELPER.loadDynamicObjectArray(
                new QFilter[]{ new QFilter("rptmark", QCP.equals, rptMarkId)});
    }

    /**
     * Returns null when the report has no mark; otherwise it returns the mark content for the
     * given locale.
     */
    public static DynamicObject getRptMarkContent(long rptManageId, String locale) {
        DynamicObject rptMarkDy = RPT_MARK_HELPER.queryOriginalOne("id",
                new QFilter("rptmanage", QCP.equals, rptManageId));
        if (rptMarkDy == null) {
            return null;
        }
        return RPT_MARK_CNT_HELPER.queryOne("markcontent",
                new QFilter[] {
                        new QFilter("rptmark", QCP.equals, rptMarkDy.getLong("id")),
                        new QFilter("locale", QCP.equals, locale) });
    }

    /**
     * Content rows are found through the mark's id, so they are deleted first while the mark can
     * still be found; the mark rows are then deleted by report.
     */
    public static void deleteReportMark(long rptManageId) {
        DynamicObject rptMarkDy = RPT_MARK_HELPER.queryOriginalOne("id",
                new QFilter("rptmanage", QCP.equals, rptManageId));
        if (rptMarkDy != null) {
            RPT_MARK_CNT_HELPER.deleteByFilter(
                    new QFilter[]{ new QFilter("rptmark", QCP.equals, rptMarkDy.getLong("id"))});
        }
        RPT_MARK_HELPER.deleteByFilter(
                new QFilter[]{ new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static DynamicObject getAlgorithmCol(long rptConfigId) {
        return ALGORITHM_COL_HELPER.loadDynamicObject(
                new QFilter("rptconfig", QCP.equals, rptConfigId));
    }

    public static void deleteAlgorithmCol(long rptConfigId) {
        ALGORITHM_COL_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("rptconfig", QCP.equals, rptConfigId)});
    }

    public static void deleteSplitDate(long rptManageId){
        SPLIT_DATE_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static void deleteSplitDate(List<Long> splitDateIds){
        SPLIT_DATE_HELPER.deleteByFilter(
                new QFilter[]{new QFilter("id", QCP.in, splitDateIds)});
    }

    public static void saveSplitDate(DynamicObjectCollection collection){
        SPLIT_DATE_HELPER.save(collection);
    }

    /**
     * Returns each split date with its number and the field path of its analysis-object field.
     */
    public static DynamicObject[] getSplitDate(long rptManageId){
        return SPLIT_DATE_HELPER.query("id,number,anobjfield.fieldpath",
                new QFilter[]{new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    public static DynamicObject getParamConfigWithSchedule(long reportId) {
        return PARAM_CONFIG_HELPER.loadDynamicObject(
                new QFilter("report", QCP.equals, reportId));
    }

    /**
     * False when the report has no parameter config.
     */
    public static boolean isEnableExtract(long reportId) {
        DynamicObject paramConfigWithSchedule = getParamConfigWithSchedule(reportId);
        return paramConfigWithSchedule != null && paramConfigWithSchedule.getBoolean("enableextract");
    }

    public static DynamicObject[] getReportMappings(long reportId) {
        return REPORT_MAPPING_HELPER.loadDynamicObjectArray(
                new QFilter[]{ new QFilter("report", QCP.equals, reportId) });
    }

    public static void deleteReportMappings(long reportId) {
        REPORT_MAPPING_HELPER.deleteByFilter(
                new QFilter[] { new QFilter("report", QCP.equals, reportId) });
    }

    /**
     * Sets the status on the given config and saves it at once.
     */
    public static void updateScheduleStatus(DynamicObject config, String status) {
        config.set("schedulestatus", status);
        PARAM_CONFIG_HELPER.saveOne(config);
    }

    public static DynamicObject getRptDispScm(long rptManageId) {
        return DISP_SCM_HELPER.loadDynamicObject(
                new QFilter[]{ new QFilter("rptmanage", QCP.equals, rptManageId) });
    }

    /**
     * A null config is ignored.
     */
    public static void closeEnableScheme(DynamicObject config) {
        if (config != null) {
            config.set("enablescheme", false);
            PARAM_CONFIG_HELPER.saveOne(config);
        }
    }

    /**
     * Creates a new report-center link between the report and the group without checking for an
     * existing link.
     */
    public static void saveReportCenter(long rptGroupId, long rptManageId) {
        DynamicObject dy = REPORT_CENTER_HELPER.generateEmptyDynamicObject();
        dy.set("reportgroup", rptGroupId);
        dy.set("reportmanage", rptManageId);
        REPORT_CENTER_HELPER.saveOne(dy);
    }

    public static void deleteReportCenter(long rptManageId){
        REPORT_CENTER_HELPER.deleteByFilter(
                new QFilter[] {new QFilter("reportmanage", QCP.equals, rptManageId)});
    }

    /**
     * Calls deleteSubscribe on the subscription service through reflection, resolving the class by
     * name at runtime and instantiating it with its no-argument constructor. Any exception,
     * including the class not being found, is logged and not rethrown, so the method returns
     * normally.
     */
    public static void deleteReportSubscribe(long rptManageId) {
        try {
            Class reportSubscribeConfigServiceClass = Class.forName("kd.hr.hrptc.business.subscribe.ReportSubscribeConfigService");
            Method deleteSubscribeMethod = reportSubscribeConfigServiceClass.getDeclaredMethod("deleteSubscribe", Long.class);
            deleteSubscribeMethod.invoke(reportSubscribeConfigServiceClass.newInstance(), rptManageId);
        } catch (Exception exception) {
            LOGGER.error("ReportManageService deleteReportSubscribe error: ", exception);
        }
    }

    /**
     * A null filter reads every report group; the next method likewise reads every report-center
     * link.
     */
    public static DynamicObjectCollection queryAllRptGroup() {
        return REPORT_GROUP_HELPER.queryOriginalCollection("id,name,parent,longnumber,isendgroup",
                null);
    }

    public static DynamicObjectCollection queryAllRptCenter() {
        return REPORT_CENTER_HELPER.queryOriginalCollection("id,reportmanage,reportgroup",
                null);
    }

    public static DynamicObject queryRptGroup(Long rptManageId) {
        return REPORT_CENTER_HELPER.queryOriginalOne("reportgroup",
                new QFilter("reportmanage", QCP.equals, rptManageId));
    }

    /**
     * Merges the filter entries with the row and column entries, and the latter win on equal keys.
     * It then removes entries without baseDataNum whose number contains a dot, such as a number
     * like "a.b". The number is used as the key to remove, matching how such entries are keyed.
     */
    public static Map<String, Map<String, String>> getPermFieldNumberMapNoSubEnum(long rptManageId) {
        // 获取行列中字段
        Map<String, Map<String, String>> reportRefField = getReportRefField(rptManageId);

        // 获取筛选中的字段
        Map<String, Map<String, String>> filter = getFilter(rptManageId);

        filter.putAll(reportRefField);

        // 去掉枚举的子字段
        List<String> subEnum = filter.values().stream().filter(map -> !map.containsKey("baseDataNum") && map.get("number").contains(".")).map(map -> map.get("number")).collect(Collectors.toList());
        subEnum.forEach(filter::remove);
        return filter;
    }

    /**
     * The same merge without the removal: filter entries first, with row and column entries
     * overwriting them on equal keys.
     */
    public static Map<String, Map<String, String>> getPermFieldNumberMap(long rptManageId) {
        Map<String, Map<String, String>> reportRefField = getReportRefField(rptManageId);

        Map<String, Map<String, String>> filter = getFilter(rptManageId);

        filter.putAll(reportRefField);
        return filter;
    }

    /**
     * Re-keys the permission entries by their parsed "id" value; if entries share an id, only the
     * last one iterated is kept.
     */
    public static Map<Long, Map<String, String>> getPermFieldIdMap(long rptManageId) {
        Map<String, Map<String, String>> permFieldMap = getPermFieldNumberMap(rptManageId);
        // 用于返回的结果
        Map<Long, Map<String, String>> permissionFieldMap = new HashMap<>(permFieldMap.size());
        LOGGER.info("permissionFieldMap:{}", SerializationUtils.toJsonString(permissionFieldMap));
        for (Map.Entry<String, Map<String, String>> entry : permFieldMap.entrySet()) {
            permissionFieldMap.put(Long.parseLong(entry.getValue().get("id")), entry.getValue());
        }
        return permissionFieldMap;

    }
}
