/*
 * Base for row-and-column (transpose) calculations. calculate queries one page of source data,
 * runs calculateX and converts the result into a DataSet. calculateX gathers the transpose data,
 * the transpose config, the row dimension fields and the three index field lists from the parser
 * into one reduce-group DTO. It then hands that DTO to the subclass's doTransposeCalculate, which
 * chooses the grouping and the reduce function.
 */
package kd.hr.hrptmc.business.repcalculate.algox;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

/**
 * 行列计算
 */

public abstract class PivotCalculateAlgoX extends CalculateAlgoX {

    public PivotCalculateAlgoX(ReportCalculateInfo calculateInfo,
                               HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }

    /**
     * start and limit go straight into the source query, so here paging happens before any
     * grouping. SummaryPivotCalculateAlgoX overrides this so it can page after grouping.
     */
    @Override
    public DataSet calculate(int start, int limit) {
        // 分页方式 查询数据
        DataSetX dataSetX = super.queryOriginalDataSetX(start, limit);

        // 开始计算
        dataSetX = calculateX(dataSetX, false);
        // 得到计算的数据集
        return getAfterCalculateDataSet(dataSetX, true);
    }

    /**
     * calculate passes false for isTotalCalculate. The flag only travels inside the DTO to the
     * reduce functions.
     */
    @Override
    protected DataSetX calculateX(DataSetX dataSetX, boolean isTotalCalculate) {
        // 转置数据生成
        List<List<Map<String, Object>>> transposeDataList = calculateAlgoxParser
                .getTransposeParser().createTransposeData();
        // 转置配置信息
        List<TransposeConfigInfo> transposeConfigInfoList = this.getCalculateInfo().getTransposeConfigInfoList();
        // 纬度行字段
        List<AlgoXCalculateAlgoXField> rowLatitudeFieldList = calculateAlgoxParser.getLatitudeFieldListByTransposeConfig();

        // Entity, aggregate and preset index fields all come from the parser's transpose-config
        // view, not from the row parser's own lists.
        List<AlgoXEntityPrimitiveIndexAlgoXField> entityPrimitiveIndexFieldList = calculateAlgoxParser
                .getEntityPrimitiveIndexFieldListByTransposeConfig();
        List<AlgoXAggregateIndexAlgoXField> aggregateIndexFieldList = calculateAlgoxParser
                .getAggregateIndexFieldListByTransposeConfig();
        List<AlgoXPresetIndexAlgoXField> presetIndexFieldList = calculateAlgoxParser
                .getPresetIndexFieldListByTransposeConfig();

        // Unlike the summary column path, no column dimension list or column data is set. The
        // transpose data list and transpose config carry that role here.
        AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO = new AlgoxCalculateReduceGroupDTO()
                // 行纬度字段
                .setRowLatitudeList(rowLatitudeFieldList)
                // 行排序
                .setRowOrderFieldList(calculateAlgoxParser.getRowFieldParser().getRowOrderFieldList())
                // 实体指标
                .setEntityPrimitiveIndexFieldList(entityPrimitiveIndexFieldList)
                // 聚合指标
                .setAggregateIndexFieldList(aggregateIndexFieldList)
                // 预设指标
                .setPresetIndexFieldList(presetIndexFieldList)
                // 列转行配置信息
                .setTransposeConfigInfoList(transposeConfigInfoList)
                // 列转行 的 数据
                .setTransposeDataList(transposeDataList)
                // 总计计算
                .setTotalCalculate(isTotalCalculate)
                // 行汇总信息
                .setRowSummaryInfo(this.calculateInfo.getRowSummaryInfo())
                // 是否转译
                .setTransferField(this.calculateInfo.isTransferField());

        // 进行 转置 计算
        dataSetX = doTransposeCalculate(dataSetX, algoxCalculateReduceGroupDTO);
        return dataSetX;
    }

    /**
     * 进行转置计算
     */
    protected abstract DataSetX doTransposeCalculate(DataSetX dataSetX, AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO);
}
