/*
 * Transpose calculation for summary reports. calculate pages the same way as
 * SummaryCalculateAlgoX: with sub-orgs included, the source query is unpaged and the page is taken
 * from the computed rows afterwards. doTransposeCalculate applies sub-org handling, groups by the
 * transpose-config aliases, reduces each group with TransposeCalculateReduceGroupFunction and
 * sorts. The DTO it receives is built by the inherited calculateX.
 */
package kd.hr.hrptmc.business.repcalculate.algox;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.TransposeCalculateReduceGroupFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 行列计算
 */

public class SummaryPivotCalculateAlgoX extends PivotCalculateAlgoX {


    public SummaryPivotCalculateAlgoX(ReportCalculateInfo calculateInfo,
                                      HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }


    @Override
    public DataSet calculate(int start, int limit) {
        int pageStart = start;
        int pageLimit = limit;
        // 开启了包含子组织，分组之后 再分页
        if (calculateInfo.getAdminOrgSummaryInfo() != null && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg()) {
            // With sub-orgs included, -1 replaces both paging values, so grouping runs over all
            // source rows.
            pageStart = -1;
            pageLimit = -1;

        }
        // 分页方式 查询数据
        DataSetX dataSetX = super.queryOriginalDataSetX(pageStart, pageLimit);
        // 开始计算
        dataSetX = calculateX(dataSetX, false);
        // 开启了包含子组织，分组之后 再分页
        if (isAdminOrgIncludeSub() && notOnlyGroupByOrg() && start >= 0 && limit > 0) {
            // Applied only with sub-org inclusion, when notOnlyGroupByOrg holds, start >= 0 and
            // limit > 0.
            dataSetX.top(start + limit);
        }
        // 得到计算的数据集
        DataSet dataSet = getAfterCalculateDataSet(dataSetX, true);
        // 需要内存分页，内存中第一页，内存中页面大小
        if (isAdminOrgIncludeSub() && notOnlyGroupByOrg() && start >= 0 && limit > 0) {
            // For start 40 and limit 20, range keeps the 20 computed rows beginning at offset 40.
            dataSet = dataSet.range(start, limit);
        }
        return dataSet;
    }


    @Override
    protected DataSetX doTransposeCalculate(DataSetX dataSetX, AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        // 行解析对象
        RowFieldParser rowFieldParser = calculateAlgoxParser.getRowFieldParser();
        // 纬度行字段
        List<AlgoXCalculateAlgoXField> rowLatitudeList = algoxCalculateReduceGroupDTO.getRowLatitudeList();

        // Row dimension fields present: group by their transpose-config aliases, reduce and sort.
        // Otherwise everything is reduced as one group with no ordering.
        if (rowLatitudeList.size() > 0) {
            AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
            String[] rowLatitudeFieldOrderByArr = calculateAlgoxParser
                    .getLatitudeFieldAlgoxAliasExtendOrderByArrByTransposeConfig(rowLatitudeList);
            // 包含子组织处理
            if (isAdminOrgIncludeSub()) {
                // Sub-org handling runs on the source rows before groupBy, so the grouping sees
                // its output.
                dataSetX = addAdminOrgIncludeSub(dataSetX, adminOrgSummaryInfo);
            }
            dataSetX = dataSetX.groupBy(rowLatitudeFieldOrderByArr)
                    .reduceGroup(new TransposeCalculateReduceGroupFunction(rowFieldParser, algoxCalculateReduceGroupDTO));
            dataSetX = addOrderBy(dataSetX);
        } else {
            dataSetX = dataSetX.reduceGroup(new TransposeCalculateReduceGroupFunction(rowFieldParser, algoxCalculateReduceGroupDTO));
        }
        return dataSetX;
    }

}
