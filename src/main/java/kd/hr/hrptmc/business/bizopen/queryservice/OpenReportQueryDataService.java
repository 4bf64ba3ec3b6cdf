/*
 * Turns an open-report query request into the report designer's query parameters, runs the query
 * through a utility in the form-plugin layer and returns a summary or detail ReportResult. Both
 * public entry points call assembleReportQueryParamInfo. It loads the analysis object detail,
 * creates a single work report and builds that report's rows from the requested field ids. The
 * rows come in three groups (plain query fields, calculation fields and group fields), and the
 * last two are filtered down to the ids the caller asked for. The utilities are reached by
 * reflection on class and method names, so a mismatch there only fails at run time. Any failure is
 * logged and surfaced as one KDBizException with a localized message.
 */
package kd.hr.hrptmc.business.bizopen.queryservice;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hrptmc.business.anobj.AnObjGroupFieldService;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.bizopen.dto.OpenAdminOrgSummaryInfoBo;
import kd.hr.hrptmc.business.bizopen.dto.OpenReportFieldBo;
import kd.hr.hrptmc.business.bizopen.dto.OpenReportQueryInfoBo;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.AnObjDetailInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.WorkRptInfo;
import kd.hr.hrptmc.common.constant.repdesign.ReportManageConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * @description hr报表取数服务
 */
public class OpenReportQueryDataService implements ReportManageConstants {

    /** LOGGER */
    private static final Log logger = LogFactory.getLog(OpenReportQueryDataService.class);

    /**
     * 取数入口-汇总
     */
    public ReportResult queryData4Summary(OpenReportQueryInfoBo openReportQueryInfoBo){
        // The start time is kept so the closing log line can report the elapsed milliseconds; that
        // cost line is written only when the query succeeds.
        long beginTime = System.currentTimeMillis();
        logger.info("OpenReportQueryDataService.queryData4Summary, anObjId : {} , begin : {}", openReportQueryInfoBo.getAnObjId(), System.currentTimeMillis());

        ReportResult reportResult;
        try {
            ReportQueryParamInfo reportQueryParamInfo = assembleReportQueryParamInfo(openReportQueryInfoBo);
            // ReportQueryUtil is looked up by its fully qualified name at run time. If the class,
            // or a method taking exactly one ReportQueryParamInfo, is not found, the exception is
            // caught below like any other query failure.
            Class ReportQueryUtilClass = Class.forName("kd.hr.hrptmc.formplugin.web.repdesign.util.ReportQueryUtil");
            Method queryData4SummaryMethod = ReportQueryUtilClass.getDeclaredMethod("queryData4Summary", ReportQueryParamInfo.class);
            // The null receiver means the target method must be static. Its return value is cast
            // to ReportResult, so any other return type ends in a ClassCastException and the
            // generic error.
            reportResult = (ReportResult)queryData4SummaryMethod.invoke(null, reportQueryParamInfo);
        } catch (Exception e) {
            // Every exception is logged here and replaced by a new KDBizException that does not
            // carry the original as its cause. This includes the KDBizException already thrown by
            // assembleReportQueryParamInfo and an InvocationTargetException wrapping an error from
            // the utility, so the log is the only place the real reason appears.
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString(
                    "获取HR报表数据出现异常，请检查取数配置。", "OpenReportQueryDataService_queryData",
                    "hrmp-hrptmc-business"));
        }

        logger.info("OpenReportQueryDataService.queryData4Summary, anObjId : {} , cost : {}", openReportQueryInfoBo.getAnObjId(), System.currentTimeMillis() - beginTime);
        return reportResult;
    }

    /**
     * 取数入口-明细
     */
    public ReportResult queryData4Detail(OpenReportQueryInfoBo openReportQueryInfoBo){
        long beginTime = System.currentTimeMillis();
        logger.info("OpenReportQueryDataService.queryData4Detail, anObjId : {} , begin : {}", openReportQueryInfoBo.getAnObjId(), beginTime);

        ReportResult reportResult;
        try {
            ReportQueryParamInfo reportQueryParamInfo = assembleReportQueryParamInfo(openReportQueryInfoBo);
            Class ReportQueryUtilClass = Class.forName("kd.hr.hrptmc.formplugin.web.repdesign.util.ReportQueryUtil");
            Method queryData4DetailMethod = ReportQueryUtilClass.getDeclaredMethod("queryData4Detail", ReportQueryParamInfo.class);
            // Follows the same reflective path as the summary query and differs only in looking up
            // queryData4Detail on ReportQueryUtil.
            reportResult = (ReportResult)queryData4DetailMethod.invoke(null, reportQueryParamInfo);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString(
                    "获取HR报表数据出现异常，请检查取数配置。", "OpenReportQueryDataService_queryData",
                    "hrmp-hrptmc-business"));
        }

        logger.info("OpenReportQueryDataService.queryData4Detail, anObjId : {} , cost : {}", openReportQueryInfoBo.getAnObjId(), System.currentTimeMillis() - beginTime);
        return reportResult;
    }

    /**
     * 组装取数时所需参数
     */
    private ReportQueryParamInfo assembleReportQueryParamInfo(OpenReportQueryInfoBo openReportQueryInfoBo) {
        try {
            // The order matters: the config info must exist before the work report is attached to
            // it, and the param info is built from that config. The rows are filled in last, on
            // the same workRptInfo object that was put into the config's work report list.
            logger.info("assembleReportQueryParamInfo for anObjId:{} begin ,current time:{}", openReportQueryInfoBo.getAnObjId(), System.currentTimeMillis());
            //构建ReportManageConfigInfo对象，完成目标分析对象构建
            ReportManageConfigInfo reportManageConfigInfo = assembleReportManageConfigInfo(openReportQueryInfoBo.getAnObjId());

            //构建WorkRpt并挂到ReportManageConfigInfo上
            WorkRptInfo workRptInfo = assembleWorkRptInfo(reportManageConfigInfo, openReportQueryInfoBo.getReportType());

            //构建ReportQueryParamInfo对象，报表取数时所需参数
            ReportQueryParamInfo reportQueryParamInfo = new ReportQueryParamInfo(reportManageConfigInfo);
            reportQueryParamInfo.setReportManageConfigInfo(reportManageConfigInfo);
            // The request's begin value becomes the start offset and its end value is passed as
            // the limit, both unchanged.
            reportQueryParamInfo.setStart(openReportQueryInfoBo.getBegin());
            reportQueryParamInfo.setLimit(openReportQueryInfoBo.getEnd());
            // The where and on filters are handed through as given; this method adds no filtering
            // of its own.
            reportQueryParamInfo.setWhereQFilter(openReportQueryInfoBo.getWhereQFilter());
            reportQueryParamInfo.setOnQFilter(openReportQueryInfoBo.getOnQFilter());

            //封装行政组织对象
            if ("0".equals(openReportQueryInfoBo.getReportType())) {
                // Admin org summary settings are attached only for report type "0", and any other
                // type leaves them unset. A null summary bo for type "0" still yields an empty
                // AdminOrgSummaryInfo.
                AdminOrgSummaryInfo adminOrgSummaryInfo = assembleAdminOrgSummaryInfo(openReportQueryInfoBo.getOpenAdminOrgSummaryInfoBo());
                reportQueryParamInfo.setAdminOrgSummaryInfo(adminOrgSummaryInfo);
            }

            // The requested ref field ids drive all three field lookups below, in the order of the
            // request list. A null field list throws here and ends in the generic error.
            List<Long> refFieldIdList = openReportQueryInfoBo.getOpenReportFieldBoList().stream().map(OpenReportFieldBo::getRefFieldId).collect(Collectors.toList());
            // 获取取数列表对象
            List<QueryFieldBo> queryFieldBoList = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(refFieldIdList);
            // 计算字段
            List<CalculateFieldBo> anObjCalculateFieldList = CalculateFieldService.getInstance().loadCalFieldsByAnObjIdForBo(openReportQueryInfoBo.getAnObjId(),false);
            // Calculation fields are loaded for the whole analysis object and kept only if their
            // id, parsed as a long, is among the requested ids. For requested ids [101, 205] and
            // loaded ids "205" and "300", only 205 survives. A non-numeric id throws
            // NumberFormatException and ends in the generic error.
            List<CalculateFieldBo> calculateFieldBoList = anObjCalculateFieldList.stream().filter(item -> refFieldIdList.contains(Long.parseLong(item.getId()))).collect(Collectors.toList());
            // 封装分组字段对象
            List<AnObjGroupField> anObjGroupFieldList = getOpenAnObjGroupFields(openReportQueryInfoBo.getAnObjId(), queryFieldBoList, refFieldIdList);

            // 构建取数列表，查询字段包括取数列表、计算字段和分组字段
            List<RowFieldInfo> rowFieldInfoList = buildRowFieldInfoList(queryFieldBoList, calculateFieldBoList, anObjGroupFieldList, openReportQueryInfoBo.getOpenReportFieldBoList());
            // Rows are set after the param info is created, and they reach the query through this
            // workRptInfo instance.
            workRptInfo.setRows(rowFieldInfoList);
            logger.info("assembleReportQueryParamInfo for anObjId:{} end  ,current time:{}", openReportQueryInfoBo.getAnObjId(), System.currentTimeMillis());
            return reportQueryParamInfo;
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString(
                    "获取HR报表数据出现异常，请检查取数配置。", "OpenReportQueryDataService_queryData",
                    "hrmp-hrptmc-business"));
        }
    }

    /**
     * 组装ReportManageConfigInfo
     */
    private ReportManageConfigInfo assembleReportManageConfigInfo(Long anObjId) throws Exception{

        // This config holds only the analysis object at first; the work report list is added
        // afterwards by assembleWorkRptInfo.
        ReportManageConfigInfo reportManageConfigInfo = new ReportManageConfigInfo();

        //通过分析对象获取AnObjDetailInfo
        Class rptAnObjUtilClass = Class.forName("kd.hr.hrptmc.formplugin.web.repdesign.util.RptAnObjUtil");
        Method getAnObjDetailMethod = rptAnObjUtilClass.getDeclaredMethod("getAnObjDetail", Long.class);
        // The static RptAnObjUtil.getAnObjDetail(Long) is invoked reflectively. Checked reflection
        // exceptions propagate through the throws clause to the caller's catch block.
        AnObjDetailInfo anObjDetailInfo = (AnObjDetailInfo)getAnObjDetailMethod.invoke(null, anObjId);
        reportManageConfigInfo.setAssignObj(anObjDetailInfo);

        return reportManageConfigInfo;
    }

    /**
     * 组装WorkRptInfo对象
     * @param reportType 报表类型
     */
    private WorkRptInfo assembleWorkRptInfo(ReportManageConfigInfo reportManageConfigInfo, String reportType){
        WorkRptInfo workRptInfo = new WorkRptInfo();
        workRptInfo.setShow(true);
        // A fresh id is generated from the ORM id sequence for "hrptmc_workreport" on every call,
        // so each query gets its own work report id.
        workRptInfo.setWorkRptId(String.valueOf(ORM.create().genLongId("hrptmc_workreport")));

        // The raw report type string is passed straight to ReportConfigInfo. "0" is the value that
        // also triggers admin org summary handling in the caller.
        ReportConfigInfo reportConfigInfo = new ReportConfigInfo(reportType);

        workRptInfo.setReportConfig(reportConfigInfo);
        List<WorkRptInfo> workRptInfoList = new ArrayList<>(1);
        workRptInfoList.add(workRptInfo);
        // The config receives a one-element list, so this work report is the only one it holds.
        reportManageConfigInfo.setWorkRpt(workRptInfoList);
        return workRptInfo;
    }

    /**
     * 根据对象id获取分组字段
     */
    private List<AnObjGroupField> getOpenAnObjGroupFields(Long anObjId, List<QueryFieldBo> queryFieldBoList, List<Long> refFieldIdList){
        //获取分组字段列表
        List<AnObjGroupField> anObjGroupFields = AnObjGroupFieldService.getInstance().getGroupFields(anObjId, queryFieldBoList);
        // Group fields are fetched for the analysis object using the resolved query fields. They
        // are then narrowed like calculation fields: an entry is kept only when its id, parsed as
        // a long, appears in refFieldIdList, and a non-numeric id throws.
        return anObjGroupFields.stream().filter(x -> refFieldIdList.contains(Long.parseLong(x.getId()))).collect(Collectors.toList());
    }

    /**
     * 根据查询字段list，计算字段list，分组字段list连接出rowFieldInfo list
     */
    private List<RowFieldInfo> buildRowFieldInfoList(List<QueryFieldBo> queryFieldList, List<CalculateFieldBo> calculateFieldList, List<AnObjGroupField> anObjGroupFieldList, List<OpenReportFieldBo> openReportFieldBoList){
        // 取数列表、计算字段排序配置都需要
        Map<Long, OpenReportFieldBo> openReportFieldBoMap = openReportFieldBoList.stream().collect(Collectors.toMap(OpenReportFieldBo::getRefFieldId, openReportFieldBo -> openReportFieldBo));

        // The map built above throws IllegalStateException when two request entries share a
        // refFieldId, which ends in the generic error. Capacity 10 is only the initial size; the
        // list grows to hold every field.
        List<RowFieldInfo> rowFieldInfoList =  Lists.newArrayListWithCapacity(10);

        // 查询字段
        assembleQueryFieldBoToRowFieldList(queryFieldList, rowFieldInfoList, openReportFieldBoMap);
        //计算字段
        assembleCalculateFieldBoToRowFieldList(calculateFieldList, rowFieldInfoList, openReportFieldBoMap);
        //分组字段
        assembleAnObjGroupFieldToRowFieldList(anObjGroupFieldList, rowFieldInfoList);

        // Rows come out in a fixed order: query fields, then calculation fields, then group
        // fields, each in its source list's order.
        return rowFieldInfoList;

    }

    /**
     * Each group field becomes a string-valued row of type "1" whose number serves as number,
     * alias and field path. A null list adds nothing.
     */
    private void assembleAnObjGroupFieldToRowFieldList(List<AnObjGroupField> anObjGroupFieldList,List<RowFieldInfo> rowFieldInfoList){
        if (anObjGroupFieldList!=null){
            for (AnObjGroupField anObjGroupField : anObjGroupFieldList) {
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setName(anObjGroupField.getName());
                fieldInfo.setDisplayName(anObjGroupField.getName());
                fieldInfo.setNumber(anObjGroupField.getNumber());
                fieldInfo.setNumberAlias(anObjGroupField.getNumber());
                fieldInfo.setFieldPath(anObjGroupField.getNumber());
                // Group rows are flagged both as group fields and, through the string "true", as
                // calculated, with field source "1". No sort or algorithm is set for them.
                fieldInfo.setGroupField(true);
                fieldInfo.setGroupFieldId(anObjGroupField.getId());
                fieldInfo.setCalculateField("true");
                fieldInfo.setValueType(DataTypeEnum.STRING.getDataTypeKey());
                fieldInfo.setType("1");
                fieldInfo.setFieldSrc("1");
                RowFieldInfo rowfieldInfo = new RowFieldInfo(fieldInfo);
                rowFieldInfoList.add(rowfieldInfo);
            }
        }
    }

    /**
     * Calculation rows carry only id, name, number, value and control type, with no entity number
     * or field path. They use field source "1" and the calculated flag "true".
     */
    private void assembleCalculateFieldBoToRowFieldList(List<CalculateFieldBo> calculateFieldList, List<RowFieldInfo> rowFieldInfoList, Map<Long, OpenReportFieldBo> openReportFieldBoMap){
        if (calculateFieldList!=null){
            for (CalculateFieldBo calculateField : calculateFieldList) {
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setFieldId(calculateField.getId());
                fieldInfo.setName(calculateField.getFieldName());
                fieldInfo.setDisplayName(calculateField.getFieldName());
                fieldInfo.setNumber(calculateField.getFieldNumber());
                fieldInfo.setNumberAlias(calculateField.getFieldNumber());
                // isIndex decides the type: an integer, long or decimal value type gives "2", and
                // anything else gives "1".
                if (isIndex(calculateField.getValueType())){
                    fieldInfo.setType("2");
                }else {
                    fieldInfo.setType("1");
                }
                fieldInfo.setValueType(calculateField.getValueType());
                fieldInfo.setFieldSrc("1");
                fieldInfo.setControlType(calculateField.getControlType());
                // This lookup cannot return null, because calculation fields were already filtered
                // to ids present in the request. The sort is copied as given, even when it is
                // null.
                OpenReportFieldBo openReportFieldBo = openReportFieldBoMap.get(Long.parseLong(calculateField.getId()));
                fieldInfo.setSort(openReportFieldBo.getSort());
                // A missing algorithm defaults to "sum". For example, a LONG calculation field
                // with no algorithm in the request gets type "2" and algorithm "sum".
                if (openReportFieldBo.getAlgorithm()!=null){
                    fieldInfo.setAlgorithm(openReportFieldBo.getAlgorithm());
                }else {
                    fieldInfo.setAlgorithm("sum");
                }
                fieldInfo.setCalculateField("true");
                RowFieldInfo rowfieldInfo = new RowFieldInfo(fieldInfo);
                rowFieldInfoList.add(rowfieldInfo);
            }
        }
    }

    /**
     * Query rows keep the full source information (entity number, field path, base data number and
     * complex type). They use field source "0" and the calculated flag "false".
     */
    private void assembleQueryFieldBoToRowFieldList(List<QueryFieldBo> queryFieldList, List<RowFieldInfo> rowFieldInfoList, Map<Long, OpenReportFieldBo> openReportFieldBoMap){
        if (queryFieldList!=null){
            for (QueryFieldBo queryField : queryFieldList) {
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setFieldId(queryField.getId());
                fieldInfo.setName(queryField.getFieldName());
                fieldInfo.setDisplayName(queryField.getFieldName());
                fieldInfo.setNumber(queryField.getFieldAlias());
                fieldInfo.setEntityNumber(queryField.getEntityNumber());
                fieldInfo.setFieldPath(queryField.getFieldPath());
                fieldInfo.setNumberAlias(queryField.getFieldAlias());
                fieldInfo.setBaseDataNum(queryField.getBaseDataNum());
                if (isIndex(queryField.getValueType())){
                    fieldInfo.setType("2");
                }else {
                    fieldInfo.setType("1");
                }
                fieldInfo.setValueType(queryField.getValueType());
                fieldInfo.setComplexType(queryField.getComplexType());
                fieldInfo.setControlType(queryField.getControlType());
                fieldInfo.setFieldSrc("0");
                // Unlike calculation fields, query fields are not filtered against the request
                // here. If a returned field's id is not a requested refFieldId, the lookup yields
                // null and the next line throws, ending in the generic error.
                OpenReportFieldBo openReportFieldBo = openReportFieldBoMap.get(Long.parseLong(queryField.getId()));
                // A null sort falls back to ascending, whereas calculation rows keep a null sort
                // as it is.
                if (openReportFieldBo.getSort()!=null){
                    fieldInfo.setSort(openReportFieldBo.getSort());
                }else {
                    fieldInfo.setSort(SortEnum.ASC.getValue());
                }
                fieldInfo.setCalculateField("false");
                RowFieldInfo rowfieldInfo = new RowFieldInfo(fieldInfo);
                rowFieldInfoList.add(rowfieldInfo);
            }
        }
    }

    /**
     * Copies the caller's summary settings field by field into the designer's AdminOrgSummaryInfo.
     */
    private static AdminOrgSummaryInfo assembleAdminOrgSummaryInfo(OpenAdminOrgSummaryInfoBo openAdminOrgSummaryInfoBo) {
        AdminOrgSummaryInfo adminOrgSummaryInfo = new AdminOrgSummaryInfo();
        // A null bo yields a default, empty summary info rather than null, so the caller can set
        // it without a check.
        if (openAdminOrgSummaryInfoBo == null) {
            return adminOrgSummaryInfo;
        }
        adminOrgSummaryInfo.setAdminOrgFieldAlias(openAdminOrgSummaryInfoBo.getAdminOrgFieldAlias());
        adminOrgSummaryInfo.setAdminOrgIds(openAdminOrgSummaryInfoBo.getAdminOrgIds());
        adminOrgSummaryInfo.setAdminOrgFieldFullPath(openAdminOrgSummaryInfoBo.getAdminOrgFieldFullPath());
        adminOrgSummaryInfo.setIncludeSubOrg(openAdminOrgSummaryInfoBo.isIncludeSubOrg());
        adminOrgSummaryInfo.setSummaryLevel(openAdminOrgSummaryInfoBo.getSummaryLevel());
        adminOrgSummaryInfo.setAdmOrgArchitectureId(openAdminOrgSummaryInfoBo.getAdmOrgArchitectureId());
        adminOrgSummaryInfo.setDate(openAdminOrgSummaryInfoBo.getDate());
        // Insert-cache is switched off for every summary built from a non-null open request; the
        // early return above leaves it at its default.
        adminOrgSummaryInfo.setInsertCache(false);
        return adminOrgSummaryInfo;
    }

    /**
     * These are the value types treated as index fields: the data type keys of INTEGER, LONG and
     * BIGDECIMAL.
     */
    private static final List<String> INDEX_TYPE_LIST = Arrays.asList(DataTypeEnum.INTEGER.getDataTypeKey(),
            DataTypeEnum.LONG.getDataTypeKey(), DataTypeEnum.BIGDECIMAL.getDataTypeKey());

    /**
     * This is a plain list membership test, so any value type other than the three keys yields
     * false.
     */
    private static boolean isIndex(String valueType) {
        return INDEX_TYPE_LIST.contains(valueType);
    }

}
