/*
 * Fills the transposed columns of a reduced result row from one source row; subclasses decide how
 * the value fields are written. Transpose configurations and their data lists are paired by index.
 * For each pair, the first data map whose dimension values all equal the source row's values is
 * chosen, and its head string is passed to the abstract setter. Null, empty and the text "null"
 * are all treated as a single space on both sides before comparing. The constructor assigns the
 * DTO and the helper before calling getResultRowMeta, so both are set when that call runs and the
 * helper is seeded with the result fields.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.AlgoXCalculateHelper;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

public abstract class AlgoxTransposeCalculateReduceGroupFunction extends AlgoxCalculateReduceGroupFunction {
    private static final long serialVersionUID = 4767270273059564125L;

    protected final RowFieldParser rowFieldParser;

    public AlgoxTransposeCalculateReduceGroupFunction(RowFieldParser rowFieldParser, AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        this.rowFieldParser = rowFieldParser;
        this.algoxCalculateReduceGroupDTO = algoxCalculateReduceGroupDTO;
        this.algoxCalculateHelper = new AlgoXCalculateHelper();
        this.algoxCalculateHelper.setNewRowMetaFields(this.getResultRowMeta().getFields());
    }

    /**
     * 设置转置字段值
     * @param resultRowX 结果页RowX
     * @param rowX 源数据
     */
    public void setTransposeFieldResultRowX(RowX resultRowX, RowX rowX) {
        // The two lists are matched position by position, so the data list needs at least as many
        // entries as there are configurations.
        final List<TransposeConfigInfo> transposeConfigInfoList = algoxCalculateReduceGroupDTO.getTransposeConfigInfoList();
        final List<List<Map<String, Object>>> transposeDataList = algoxCalculateReduceGroupDTO.getTransposeDataList();
        for (int i = 0; i < transposeConfigInfoList.size(); i++) {
            final TransposeConfigInfo transposeConfigInfo = transposeConfigInfoList.get(i);
            final List<Map<String, Object>> dataMapList = transposeDataList.get(i);
            this.parseTransposeFieldResultRowX(resultRowX, rowX, dataMapList, transposeConfigInfo);
        }
    }

    /**
     * 解析转置字段结果页取值
     * @param resultRowX 结果页RowX
     * @param rowX 源数据
     * @param dataMapList 每个转置配置项下的数据
     * @param transposeConfigInfo 转置配置项
     */
    protected void parseTransposeFieldResultRowX(RowX resultRowX, RowX rowX, List<Map<String, Object>> dataMapList, TransposeConfigInfo transposeConfigInfo) {
        final RowMeta sourceRowMeta = this.getSourceRowMeta();
        final List<ReportField> transposeFieldList = transposeConfigInfo.getTransposeFieldList();
        final List<ReportField> transposeValueFieldList = transposeConfigInfo.getTransposeValueFieldList();

        for (Map<String, Object> data : dataMapList) {
            // Starts true, so with no transpose dimension fields the first data map matches at
            // once.
            boolean allLatitudeEqs = true;
            for (ReportField transposeLatitudeField : transposeFieldList) {
                final String transposeFieldAlgoXAlias = rowFieldParser.getAlgoXAliasExtend(transposeLatitudeField);
                // The source row is read through the field's extended alias, while the data map
                // below is keyed by the field's unique key.
                Object transposeLatitudeFieldValue = algoxCalculateHelper.getRowX(sourceRowMeta, rowX, transposeFieldAlgoXAlias);

                Object val = data.get(transposeLatitudeField.getUniqueKey());
                if (val == null || "".equals(val) || "null".equals(val)) {
                    val = " ";
                }

                if (transposeLatitudeFieldValue == null || "".equals(transposeLatitudeFieldValue) || "null".equals(transposeLatitudeFieldValue)) {
                    transposeLatitudeFieldValue = " ";
                }

                // The loop stops at the first dimension that differs, which leaves the flag false
                // for this data map.
                allLatitudeEqs = HRObjectUtils.equals(val, transposeLatitudeFieldValue);
                if (!allLatitudeEqs) {
                    break;
                }
            }

            if (allLatitudeEqs) {
                final String transposeFieldPrefixStr = AlgoxTransposeCalculateReduceGroupFunction.getTransLatitudeHead(transposeFieldList, data, rowFieldParser).toString();
                this.setTransposeFieldResultRowX(resultRowX, rowX, transposeValueFieldList, transposeFieldPrefixStr);
                // Only the first matching data map is written; any later map with the same
                // dimension values is ignored.
                return;
            }
        }
    }

    /**
     * 设置转置列字段值
     * @param resultRowX 结果页RowX
     * @param rowX 源数据
     * @param transposeValueFieldList 当前转置配置项下转置值字段
     * @param transposeFieldPrefixStr 转置字段前缀
     */
    protected abstract void setTransposeFieldResultRowX(RowX resultRowX, RowX rowX, List<ReportField> transposeValueFieldList, String transposeFieldPrefixStr);

    /**
     * Builds the head as the dimension aliases joined by 'λ', then 'γ', then the dimension values
     * joined by 'ε', with null, empty or "null" values shown as a single space. For aliases a and
     * b with values x and null, the result is "aλbγxε ".
     */
    public static StringBuilder getTransLatitudeHead(List<ReportField> latitudeList, Map<String, Object> data, RowFieldParser rowFieldParser) {
        final StringBuilder transUnkPrefix = new StringBuilder();
        final StringBuilder transLatitudeVal = new StringBuilder();

        for (int i = 0; i < latitudeList.size(); i++) {
            final ReportField reportField = latitudeList.get(i);
            Object val = data.get(reportField.getUniqueKey());
            if (val == null || "".equals(val) || "null".equals(val)) {
                val = " ";
            }
            String transposeFieldAlgoXAlias = rowFieldParser.getAlgoXAliasExtend(reportField);
            transUnkPrefix.append(transposeFieldAlgoXAlias);
            transLatitudeVal.append(val);

            if (i < latitudeList.size() - 1) {
                transUnkPrefix.append("λ");
                transLatitudeVal.append("ε");
            }
        }

        transUnkPrefix.append('γ').append(transLatitudeVal);

        return transUnkPrefix;
    }
}
