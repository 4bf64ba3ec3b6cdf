/*
 * Runs a paged detail query over extracted report data by building a ReportQueryParamInfo and
 * passing it to a query utility loaded by class name. A call turns the stored fields into row
 * fields, fetches the AnObjDetailInfo through a second reflectively loaded utility, reconciles its
 * dimension list with those row fields, wraps the result in a single work report, and then invokes
 * the static detail query. No state is kept between calls, and each call generates a fresh
 * work-report id.
 */
package kd.hr.hrptmc.business.datastore.queryservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreServiceHelper;
import kd.hr.hrptmc.business.repdesign.info.AnObjDetailInfo;
import kd.hr.hrptmc.business.repdesign.info.DimensionFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.WorkRptInfo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * 报表底表抽取数据源查询服务
 * @Description: 数据查询服务
 */
public class ReportDataExtractQueryService {

    private static final Log logger = LogFactory.getLog(ReportDataExtractQueryService.class);

    /**
     * Passes reportId 0, which makes the detail lookup use the single-argument getAnObjDetail.
     */
    public ReportResult queryDetailData(long anObjId, List<FieldInfo> storeFieldList, int start, int limit, List<QFilter> qFilterList) {
        return queryDetailData(anObjId, 0, storeFieldList, start, limit, qFilterList);
    }

    /**
     * Any failure, whether in assembly, class or method lookup, or the query itself, is logged
     * with its cause and rethrown as a KDBizException with a generic message, so the cause is
     * visible only in the log.
     */
    public ReportResult queryDetailData(long anObjId, long reportId,List<FieldInfo> storeFieldList, int start, int limit, List<QFilter> qFilterList) {
        try{
            // Report type "1" is fixed here and ends up in the ReportConfigInfo of the single work
            // report.
            ReportQueryParamInfo reportQueryParamInfo = assembleReportQueryParamInfo(anObjId, reportId, storeFieldList, "1", start, limit, qFilterList);
            Class reportQueryUtilClass = Class.forName("kd.hr.hrptmc.formplugin.web.repdesign.util.ReportQueryUtil");
            Method queryData4DetailMethod = reportQueryUtilClass.getDeclaredMethod("queryData4Detail",ReportQueryParamInfo.class);
            // The null target works only because queryData4Detail is invoked as a static method;
            // an exception inside it arrives wrapped in InvocationTargetException and is caught
            // below.
            ReportResult reportResult = (ReportResult)queryData4DetailMethod.invoke(null,reportQueryParamInfo);
            return reportResult;
        }catch (Exception e) {
            logger.error("ReportQueryService queryDetailDataForReport error: ", e);
            throw new KDBizException("queryDetailDataForReport error.");
        }
    }

    /**
     * Order matters: row fields must exist before the manage config is built, because dimension
     * reconciliation reads them. The work report is then attached to that same config object,
     * which the query param wraps.
     */
    private ReportQueryParamInfo assembleReportQueryParamInfo(long anObjId, long reportId,List<FieldInfo> storeFieldList, String reportType, int start, int limit, List<QFilter> qFilterList) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        logger.info("ReportDataExtractQueryService_assembleReportQueryParamInfo_storeFieldList:{}", storeFieldList);
        List<RowFieldInfo> rowFieldInfoList = buildRowFieldInfoList(storeFieldList);
        ReportManageConfigInfo reportManageConfigInfo = assembleReportManageConfigInfo(anObjId, reportId, rowFieldInfoList);
        WorkRptInfo workRptInfo = assembleWorkRptInfo(reportManageConfigInfo, reportType);
        // workRptInfo is the same instance stored in the config's work-report list, so setting
        // rows here is visible through reportQueryParamInfo.
        workRptInfo.setRows(rowFieldInfoList);
        ReportQueryParamInfo reportQueryParamInfo = new ReportQueryParamInfo(reportManageConfigInfo);
        reportQueryParamInfo.setStart(start);
        reportQueryParamInfo.setLimit(limit);
        reportQueryParamInfo.setWhereQFilter(qFilterList);
        // Both flags are set on every call, so every query from this service runs in
        // field-transfer and data-store mode.
        reportQueryParamInfo.setTransferField(true);
        reportQueryParamInfo.setDataStore(true);
        return reportQueryParamInfo;
    }

    /**
     * Loads the AnObjDetailInfo, then rebuilds its dimension list in two passes: matched and kept
     * dimensions first, then base-data name or number fields that only the report rows carry.
     */
    private ReportManageConfigInfo assembleReportManageConfigInfo(long anObjId, long reportId,List<RowFieldInfo> rowFieldInfoList) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        ReportManageConfigInfo reportManageConfigInfo = new ReportManageConfigInfo();
        Class rptAnObjUtilClass = Class.forName("kd.hr.hrptmc.formplugin.web.repdesign.util.RptAnObjUtil");
        AnObjDetailInfo anObjDetailInfo;
        // A non-zero reportId selects the two-argument overload; zero selects the one-argument
        // overload. The Long.class signatures work because the primitive arguments are autoboxed
        // by invoke.
        if (reportId != 0){
            Method getAnObjDetailMethod = rptAnObjUtilClass.getDeclaredMethod("getAnObjDetail", Long.class, Long.class);
            anObjDetailInfo = (AnObjDetailInfo) getAnObjDetailMethod.invoke(null,anObjId,reportId);
        }else {
            Method getAnObjDetailMethod = rptAnObjUtilClass.getDeclaredMethod("getAnObjDetail", Long.class);
            anObjDetailInfo = (AnObjDetailInfo) getAnObjDetailMethod.invoke(null,anObjId);
        }
        // Time zone info is cleared on every query field of the fetched detail before the
        // dimensions are reconciled.
        for (QueryFieldBo queryField : anObjDetailInfo.getQueryFields()) {
            queryField.setTimeZoneInfo(null);
        }

        //数据实体字段
        List<DimensionFieldInfo> filterDimFieldInfoList = Lists.newArrayListWithExpectedSize(anObjDetailInfo.getDimensionList().size());

        //报表底表字段
        Map<String, FieldInfo> filterFieldInfoMap = rowFieldInfoList.stream().collect(Collectors.toMap(rf -> rf.getGroupName().getNumber(), RowFieldInfo::getGroupName, (k1, k2) -> k1));
        // Tracks aliases matched in pass 1. The map above keys rows by their field number and
        // keeps the first row when two share a number.
        Set<String> alreadyAddSet = Sets.newHashSetWithExpectedSize(filterFieldInfoMap.size());

        //1、以数据实体字段为准，及对齐数据类型
        for (DimensionFieldInfo dimensionFieldInfo : anObjDetailInfo.getDimensionList()) {
            // A dimension matches a row when its alias equals the row field's number.
            FieldInfo fieldInfo = filterFieldInfoMap.get(dimensionFieldInfo.getFieldAlias());
            if (fieldInfo != null) {
                // On a match the row field's value type wins. For example, a dimension typed as a
                // string whose row field is typed as a long is switched to long.
                if (!HRStringUtils.equals(fieldInfo.getValueType(), dimensionFieldInfo.getValueType())){
                    dimensionFieldInfo.setValueType(fieldInfo.getValueType());
                }
                filterDimFieldInfoList.add(dimensionFieldInfo);
                alreadyAddSet.add(dimensionFieldInfo.getFieldAlias());
            } else {
                // Unmatched dimensions are kept unless their alias contains "!", and those are
                // dropped.
                if (!dimensionFieldInfo.getFieldAlias().contains("!")) {
                    //报表中没有的数据实体字段也保留
                    filterDimFieldInfoList.add(dimensionFieldInfo);
                }
            }
        }

        //2、再以报表的字段为补集，补充数据实体中没有的基础资料名称或编码字段
        for(RowFieldInfo rowFieldInfo : rowFieldInfoList){
            FieldInfo groupName = rowFieldInfo.getGroupName();
            String complexType = groupName.getComplexType();
            String number = groupName.getNumber();
            // A row is added only if pass 1 did not match it, its field type is "1", and the
            // helper classes it as a base-data name or number field. The set is not updated in
            // this loop, so two rows sharing such a number each add an entry.
            if (!alreadyAddSet.contains(number)
                    && "1".equals(groupName.getType())
                    && ReportDataStoreServiceHelper.isBaseDataNameOrNum(complexType, number)) {
                QueryFieldBo queryFieldBo = ReportDataStoreServiceHelper.fieldInfo2QueryFieldBo(groupName);
                DimensionFieldInfo dimensionFieldInfo = queryFieldBo2DimensionFieldInfo(queryFieldBo);
                filterDimFieldInfoList.add(dimensionFieldInfo);
            }
        }

        // The dimension list of the fetched detail object is replaced in place, then that object
        // becomes the config's assignObj.
        anObjDetailInfo.setDimensionList(filterDimFieldInfoList);
        reportManageConfigInfo.setAssignObj(anObjDetailInfo);
        return reportManageConfigInfo;
    }

    /**
     * Builds one visible work report with a newly generated id from ORM for the
     * "hrptmc_workreport" entity, and sets it on the config as a one-element list.
     */
    private WorkRptInfo assembleWorkRptInfo(ReportManageConfigInfo reportManageConfigInfo, String reportType) {
        WorkRptInfo workRptInfo = new WorkRptInfo();
        workRptInfo.setShow(true);
        workRptInfo.setWorkRptId(String.valueOf(ORM.create().genLongId("hrptmc_workreport")));
        ReportConfigInfo reportConfigInfo = new ReportConfigInfo(reportType);
        workRptInfo.setReportConfig(reportConfigInfo);
        List<WorkRptInfo> workRptInfoList = new ArrayList<>(1);
        workRptInfoList.add(workRptInfo);
        reportManageConfigInfo.setWorkRpt(workRptInfoList);
        return workRptInfo;
    }

    /**
     * Drops every field whose number ends with the suffix shown and wraps each remaining FieldInfo
     * in a RowFieldInfo; a field with a null number throws NullPointerException.
     */
    private List<RowFieldInfo> buildRowFieldInfoList(List<FieldInfo> storeFieldList){
        return storeFieldList.stream().filter(fieldInfo->!fieldInfo.getNumber().endsWith("\u03b9index"))
                .map(RowFieldInfo::new).collect(Collectors.toList());
    }

    /**
     * Copies every listed property from the QueryFieldBo one to one, except fieldSrc, which is
     * always set to "0".
     */
    private static DimensionFieldInfo queryFieldBo2DimensionFieldInfo(QueryFieldBo queryFieldBo) {
        DimensionFieldInfo dimensionFieldInfo = new DimensionFieldInfo();
        dimensionFieldInfo.setFieldId(queryFieldBo.getId());
        dimensionFieldInfo.setFieldName(queryFieldBo.getFieldName());
        dimensionFieldInfo.setFieldAlias(queryFieldBo.getFieldAlias());
        dimensionFieldInfo.setFieldPath(queryFieldBo.getFieldPath());
        dimensionFieldInfo.setValueType(queryFieldBo.getValueType());
        dimensionFieldInfo.setControlType(queryFieldBo.getControlType());
        dimensionFieldInfo.setFieldSrc("0");
        dimensionFieldInfo.setEntityNumber(queryFieldBo.getEntityNumber());
        dimensionFieldInfo.setComplexType(queryFieldBo.getComplexType());
        dimensionFieldInfo.setFieldNumber(queryFieldBo.getFieldNumber());
        dimensionFieldInfo.setData(queryFieldBo.getData());
        dimensionFieldInfo.setTimeZoneInfo(queryFieldBo.getTimeZoneInfo());
        dimensionFieldInfo.setBaseDataNum(queryFieldBo.getBaseDataNum());
        dimensionFieldInfo.setVirtualEntityField(queryFieldBo.isVirtualEntityField());
        return dimensionFieldInfo;
    }
}
