/*
 * Adjusts a report calculation for Elasticsearch-backed queries before the calculation service
 * runs. clearAnObjDataFilters empties the complex-object filter list in ES mode. convert2EsInfo
 * adds base-data id fields per summary, rewrites custom sorts on row fields into a descending
 * integer field sort, and turns off analysis-object pivoting.
 */
package kd.hr.hrptmc.business.center.query;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.metadata.util.RptDataExtractQueryConverter;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.CustomSortInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;

/**
 * @Description 转换计算条件为ES条件，计算服务调用
 */
public class EsQueryConverter {

    private static final Log LOGGER = LogFactory.getLog(EsQueryConverter.class);

    /**
     * @Description ES模式下，如果有现在的对象过滤器，需要清空过滤器
     */
    public void clearAnObjDataFilters(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext){
        // Clearing happens only in ES mode and empties the context's list in place, so anything
        // sharing that list also sees it empty.
        if(calculateInfo.isEsQuery()){
            LOGGER.info("-----EsQueryConverter clearAnObjDataFilters start-----");
            // 清空过滤器
            complexObjContext.getQfilterList().clear();
        }
    }

    /**
     * @Description 转换计算条件为ES条件，计算服务调用
     */
    public void convert2EsInfo(ReportCalculateInfo calculateInfo){

        // 打平全部项目字段列表
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        // 按汇总添加基础资料ID字段
        RptDataExtractQueryConverter.getInstance().addBaseDataIdBySummary(rowFieldList, calculateInfo);
        // This runs after the helper call above, so every row field, including any it added, goes
        // through the sort conversion.
        for (ReportField reportField : rowFieldList) {
            // 转换计算条件，针对枚举字段排序
            convertReportField(reportField);
        }

        // 关闭分析对象透视
        calculateInfo.setAnObjPivot(false);
        // Both the pivot flag and its service are reset, so the calculation no longer pivots
        // through the analysis object.
        calculateInfo.setAnObjPivotService(null);
    }

    /**
     * @Description 转换计算条件，针对枚举字段排序
     */
    private void convertReportField(ReportField reportField) {
        // 自定义排序
        if (HRStringUtils.equals("custom", reportField.getSortord())) {
            // A custom sort becomes a descending integer field sort on a companion column named
            // after the field alias plus a fixed suffix. The custom sort is then removed and the
            // sort order is switched to field. A "custom" sort order with no customSort is left
            // unchanged.
            CustomSortInfo customSort = reportField.getCustomSort();
            if (customSort != null) {
                FieldSortInfo fieldSort = new FieldSortInfo();
                String fieldAlias = reportField.getFieldAlias();

                String number = fieldAlias + "\u03b9index";
                fieldSort.setNumber(number);
                fieldSort.setSort("desc");
                fieldSort.setFieldType(DataTypeEnum.INTEGER.getDataTypeKey());

                reportField.setFieldSort(fieldSort);
                reportField.setCustomSort(null);
                reportField.setSortord(SortEnum.FIELD.getValue());
            }
        }
    }
}
