/*
 * Pivots each group of input rows into one wide output row. Row-dimension values are copied as
 * they are. For every header map in columnListMap whose column-dimension values equal a row's,
 * that row's index values go into columns named from the header values and the index's calc alias.
 * getResultRowMeta builds and caches the output schema with a ColumnDataTree, registers the
 * generated dataset names in the shared fieldBiMap and fills the header and subtotal prefix lists.
 * reduce needs that schema and those lists, and after the loop it derives total and subtotal
 * columns from the avgsum and count cells. The summary setters affect the schema only if they are
 * called before it is first built, because the result is cached.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.ColumnDataTree;
import kd.hr.hrptmc.business.repcalculate.model.ColumnSummaryInfo;
import kd.hr.hrptmc.business.repcalculate.model.IndexCalInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repcalculate.utils.ReportFieldMethodInvokeUtil;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

import org.apache.commons.lang.ArrayUtils;

/**
 * description：报表透视表分组逻辑
 */

public class PivotReduceGroupAlgo extends ReduceGroupFunctionWithCollector {
    private static final long serialVersionUID = 475658621077038186L;
    /**
     * Each suffix is the α-joined calc function of an index alias. For an avg or sum index, the
     * avgsum and avgcount columns carry the sum and count from which totals are recomputed.
     */
    private static final String avgSuffix = "αavg";
    private static final String sumSuffix = "αsum";
    private static final String avgSumSuffix = "αavgsum";
    private static final String countSuffix = "αavgcount";
    /**
     * One map per column header, keyed by column-dimension unique key or field alias. Each map
     * yields one set of output cells per index.
     */
    private final List<Map<String, Object>> columnListMap;
    private final ReportField[] rowLatitudeArr;
    private final ReportField[] columnLatitudeArr;
    private final boolean addCountField;
    /**
     * Maps logical names (unique keys, prefixed column names) to dataset field names, in both
     * directions. It also stores the "increment" counter that getResultRowMeta reads and writes
     * back.
     */
    private final BiMap<String, String> fieldBiMap;
    private final ReportField[] rowIndexArr;
    private RowMeta resultRowMeta;
    private ColumnSummaryInfo columnSummaryInfo;
    private String tag;
    /**
     * Header prefixes ending in β, filled when the schema is built and read by the total and
     * subtotal steps.
     */
    private List<String> allColumnFieldPrex = new ArrayList<>(10);
    private List<String> subTotalHeads = new ArrayList<>(10);
    private RowSummaryInfo rowSummaryInfo;
    private boolean isTotalCalculate;
    private boolean isTransferField;

    /**
     * With a non-empty tag, every generated column name starts with tag plus γ.
     */
    public PivotReduceGroupAlgo(List<Map<String, Object>> columnListMap, ReportField[] rowLatitudeArr, ReportField[] columnLatitudeArr,
                                ReportField[] rowIndexArr, String tag, boolean addCountField, BiMap<String, String> fieldBiMap, boolean isTransferField) {
        this.columnListMap = columnListMap;
        this.rowLatitudeArr = rowLatitudeArr;
        this.columnLatitudeArr = columnLatitudeArr;
        this.rowIndexArr = rowIndexArr;
        this.addCountField = addCountField;
        this.tag = tag;
        this.fieldBiMap = fieldBiMap;
        this.isTransferField = isTransferField;
    }

    /**
     * Leaves tag null, so column names get no tag prefix.
     */
    public PivotReduceGroupAlgo(List<Map<String, Object>> columnListMap, ReportField[] rowLatitudeArr, ReportField[] columnLatitudeArr,
                                ReportField[] rowIndexArr, boolean addCountField, BiMap<String, String> fieldBiMap,
                                boolean isTransferField) {
        this.columnListMap = columnListMap;
        this.rowLatitudeArr = rowLatitudeArr;
        this.columnLatitudeArr = columnLatitudeArr;
        this.rowIndexArr = rowIndexArr;
        this.addCountField = addCountField;
        this.fieldBiMap = fieldBiMap;
        this.isTransferField = isTransferField;
    }

    /**
     * Every row of the group writes into the same array, so each distinct header match fills its
     * own cells. Example: headers {city:"X"} and {city:"Y"} with rows of city X and city Y give
     * one row holding both cell sets. Cells of headers that no row matched stay null.
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // The schema is built here, before the loop, which also fills the prefix lists that the
        // total steps read after the loop.
        Object[] curRow = new Object[getResultRowMeta().getFieldCount()];
        while (iterator.hasNext()) {
            Row row = iterator.next();
            int index = 0;
            if (ArrayUtils.isNotEmpty(rowLatitudeArr)) {
                for (; index < rowLatitudeArr.length; index++) {
                    String uniqueKey = rowLatitudeArr[index].getUniqueKey();
                    String drFieldName = uniqueKey;
                    // Reads the row under its dataset alias when one is mapped, because the input
                    // dataset carries aliased names.
                    String fieldAlias = fieldBiMap.get(uniqueKey);
                    if (HRStringUtils.isNotEmpty(fieldAlias)) {
                        drFieldName = fieldAlias;
                    }
                    int fieldIdx = getResultRowMeta().getFieldIndex(drFieldName);
                    curRow[fieldIdx] = row.get(drFieldName);
                }
            }
            for (Map<String, Object> data : columnListMap) {
                index = amendIndexField(curRow, row, index, data, rowIndexArr);
            }
        }
        // Runs only after all rows are merged, because totals read the cells that every matched
        // header filled.
        calTotalVal(curRow, allColumnFieldPrex);
        calSubTotalVal(curRow);
        collector.collect(curRow);
    }

    @ExcludeFromJacocoGeneratedReport
    private void calSubTotalVal(Object[] curRow) {
        if (columnSummaryInfo == null || !columnSummaryInfo.isShowSubTotalCol()) {
            return;
        }
        for (String subTotalHead : subTotalHeads) {
            // The prefix before "η" picks the original column prefixes under it (the prefix and
            // the ε after it, so "RnD" does not take "RnD Lab"); the full head is the prefix the
            // results are written under.
            String[] split = subTotalHead.split("η");
            String subTotalPrex = split[0] + "ε";
            List<String> columnLatitudePrex = allColumnFieldPrex
                    .stream()
                    .filter(columnFieldPrex -> columnFieldPrex.startsWith(subTotalPrex))
                    .collect(Collectors.toList());
            calculateFillTotalFieldVal(curRow, columnLatitudePrex, subTotalHead);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void calTotalVal(Object[] curRow, List<String> columnLatitudePrex) {
        if (columnSummaryInfo == null || !columnSummaryInfo.isShowTotalCol()) {
            return;
        }
        // Alias lookups below succeed only for names the tree produced under this θ prefix when
        // the schema was built.
        String totalFieldPrex = "θ" + columnSummaryInfo.getTotalColName().toString();
        calculateFillTotalFieldVal(curRow, columnLatitudePrex, totalFieldPrex);

    }

    /**
     * For each index that is not dependent, sums the avgsum (for a count, the count) and count
     * cells of the given columns.
     * It writes the computed value, the sum and the count under totalFieldPrex. Null cells, from
     * headers no row matched, are skipped. Cells are parsed via toString into BigDecimal, so they
     * must hold numeric text.
     */
    @ExcludeFromJacocoGeneratedReport
    private void calculateFillTotalFieldVal(Object[] curRow, List<String> columnLatitudePrex, String totalFieldPrex) {
        // Dependent index fields get no total cells from this method.
        for (ReportField indexField : rowIndexArr) {
            if (indexField.isDependField()) {
                continue;
            }
            IndexCalInfo indexCalInfo = new IndexCalInfo();
            String calcFunction =
                    ReportFieldMethodInvokeUtil.invokeMethod(indexField, "getCalcFunction", String.class);
            Map<String, String> totalIndexCalcFunctionMap = columnSummaryInfo.getSubTotalIndexCalcFunctionMap();
            // A present map replaces the field's function; an index the map leaves out keeps its
            // own, as the column tree declares it.
            if (totalIndexCalcFunctionMap != null) {
                calcFunction = totalIndexCalcFunctionMap.getOrDefault(indexField.getUniqueKey(), calcFunction);
            }
            // Applied last, so during total calculation a non-empty row-summary function beats
            // both the field's own function and the subtotal map.
            calcFunction = getRowSummaryIndexFunction(indexField.getUniqueKey(), calcFunction);
            indexCalInfo.setCalFunction(calcFunction);
            String indexAvgSumSuffix = getFieldAliasStr(indexField.getUniqueKey(), "avgsum");
            String indexCountSuffix = getFieldAliasStr(indexField.getUniqueKey(), "avgcount");
            // A count has no avgsum companion: its total sums the count cells of the columns.
            String indexSumSuffix = "count".equals(calcFunction)
                    ? genGroupByCalFieldAlias(indexField, calcFunction) : indexAvgSumSuffix;
            // Example: two columns with avgsum 30 and 50 and counts 3 and 5 add up to a sum of 80
            // and a count of 8. IndexCalInfo turns these into the calculated value.
            for (String columnFieldPrex : columnLatitudePrex) {
                String dsAvgAlias = fieldBiMap.get(columnFieldPrex + "β" + indexSumSuffix);
                String dsCountAlias = fieldBiMap.get(columnFieldPrex + "β"
                        + indexCountSuffix);
                int fieldAvgSumIdx = getResultRowMeta().getFieldIndex(dsAvgAlias);
                Object avgSumVal = curRow[fieldAvgSumIdx];
                if (avgSumVal != null) {
                    indexCalInfo.addSum(new BigDecimal(avgSumVal.toString()));
                }
                int fieldCountIdx = getResultRowMeta().getFieldIndex(dsCountAlias);
                Object countVal = curRow[fieldCountIdx];
                if (countVal != null) {
                    indexCalInfo.addCount(new BigDecimal(countVal.toString()));
                }
            }
            String calFieldDsAlias = fieldBiMap.get(totalFieldPrex + "β"
                    + genGroupByCalFieldAlias(indexField, calcFunction));
            // Three cells are written per index, namely the calculated value, the summed avgsum
            // and the summed count, under the total prefix.
            curRow[getResultRowMeta().getFieldIndex(calFieldDsAlias)] = indexCalInfo.getCalVal();
            String avgSumFieldDsAlias = fieldBiMap.get(totalFieldPrex + "β"
                    + indexAvgSumSuffix);
            curRow[getResultRowMeta().getFieldIndex(avgSumFieldDsAlias)] = indexCalInfo.getSum();
            String countFieldDsAlias = fieldBiMap.get(totalFieldPrex + "β"
                    + indexCountSuffix);
            curRow[getResultRowMeta().getFieldIndex(countFieldDsAlias)] = indexCalInfo.getCount();
        }
    }

    /**
     * Builds the header prefix as the optional tag plus γ, then the header values joined by ε,
     * ending with β. Example: dept "HR" and grade "A" give "HRεAβ". When every column dimension
     * matches, it copies each index's values into cells named prefix plus calc alias, such as
     * "HRεAβsalaryαavg". It returns index plus the number of index fields whether or not the
     * header matched.
     */
    private int amendIndexField(Object[] curRow, Row row, int index,
                                Map<String, Object> data, ReportField[] reportFields) {
        if (ArrayUtils.isEmpty(reportFields)) {
            return index;
        }
        int coulumIndex = index;
        StringBuilder fieldStr = new StringBuilder();
        // 合计配置名称，区分多个合计
        if (HRStringUtils.isNotEmpty(tag)) {
            fieldStr.append(tag);
            fieldStr.append("γ");
        }
        // 行数据与列头值一致才需要取
        boolean match = true;
        int idx = 0;
        for (ReportField latitudeField : columnLatitudeArr) {
            String uniqueKey = latitudeField.getUniqueKey();
            String fieldAlias = fieldBiMap.get(uniqueKey);
            if (HRStringUtils.isNotEmpty(fieldAlias)) {
                uniqueKey = fieldAlias;
            }
            Object originalVal = row.get(uniqueKey);
            // A header value is found by unique key first, then by field alias.
            Object headVal = data.get(latitudeField.getUniqueKey());
            if (headVal == null) {
                headVal = data.get(latitudeField.getFieldAlias());
            }
            // Objects.equals also compares types, so a header "1" does not match a row value 1.
            // Null matches only null, so a null header value reaching the blank substitution below
            // means the row value was null too.
            if (!Objects.equals(headVal, originalVal)) {
                match = false;
                break;
            }
            // 空值用空格代替
            if (headVal == null || headVal.toString().equals("")) {
                headVal = " ";
            }
            fieldStr.append(headVal);
            if (idx < columnLatitudeArr.length - 1) {
                fieldStr.append("ε");
            }
            idx++;
        }
        // β is appended on a mismatch as well, but the prefix is then unused.
        fieldStr.append("β");
        if (match) {
            for (int priIndex = 0; priIndex < reportFields.length; priIndex++) {
                ReportField reportField = reportFields[priIndex];
                String calFieldAlias =
                        genGroupByCalFieldAlias(reportField, null);
                String fieldPrex = fieldStr.toString();
                // Both calls are made, but each acts only when the alias ends with its own suffix.
                // An index with another function gets no avgsum or count cells here.
                assignAvlCalField(curRow, row, calFieldAlias, fieldPrex, avgSuffix);
                assignAvlCalField(curRow, row, calFieldAlias, fieldPrex, sumSuffix);
                int fieldIdx = getResultRowMeta().getFieldIndex(fieldBiMap.get(fieldPrex + calFieldAlias));
                // The text before the first α is the base field name. An α at position 0 or no α
                // leaves the alias whole.
                String prex = calFieldAlias.indexOf("α") > 0 ? calFieldAlias.substring(0, calFieldAlias.indexOf("α"))
                        : calFieldAlias;
                // When the dataset has no column for the full alias, the value is read from the
                // base field.
                if (fieldBiMap.get(calFieldAlias) == null) {
                    curRow[fieldIdx] = row.get(fieldBiMap.get(prex));
                } else {
                    curRow[fieldIdx] = row.get(fieldBiMap.get(calFieldAlias));
                }
            }
        }
        // 实际的下标
        coulumIndex += reportFields.length;
        return coulumIndex;
    }

    /**
     * For an alias such as "salaryαavg", fills the cells for "salaryαavgsum" and "salaryαavgcount"
     * under the given prefix. When the dataset lacks an avgsum column, the base field's value is
     * used. When it lacks a count column, the count is 1, so each matched header contributes one
     * row to the total's count.
     */
    private void assignAvlCalField(Object[] curRow, Row row, String calFieldAlias, String fieldPrex, String suffix) {
        if (calFieldAlias.endsWith(suffix)) {
            String avgsumFieldName = calFieldAlias.replace(suffix, avgSumSuffix);
            String countFieldName = calFieldAlias.replace(suffix, countSuffix);
            int avgSumFieldIdx = getResultRowMeta().getFieldIndex(fieldBiMap.get(fieldPrex + avgsumFieldName));
            int countFieldIdx = getResultRowMeta().getFieldIndex(fieldBiMap.get(fieldPrex + countFieldName));
            String prex = calFieldAlias.indexOf("α") > 0 ? calFieldAlias.substring(0, calFieldAlias.indexOf("α"))
                    : calFieldAlias;
            if (fieldBiMap.get(avgsumFieldName) == null) {
                curRow[avgSumFieldIdx] = row.get(fieldBiMap.get(prex));
            } else {
                curRow[avgSumFieldIdx] = row.get(fieldBiMap.get(avgsumFieldName));
            }
            if (fieldBiMap.get(countFieldName) == null) {
                curRow[countFieldIdx] = BigDecimal.ONE;
            } else {
                curRow[countFieldIdx] = row.get(fieldBiMap.get(countFieldName));
            }

        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        if (resultRowMeta != null) {
            // 缓存，提高性能
            return resultRowMeta;
        }
        // Row-dimension fields come first, then BigDecimal header cells. This order sets the
        // positions that getFieldIndex returns.
        List<Field> fieldList = new ArrayList<>(16);
        Set<String> fieldCache = new HashSet<>(16);
        if (ArrayUtils.isNotEmpty(rowLatitudeArr)) {
            for (ReportField latitudeField : rowLatitudeArr) {
                DataType dataType =
                        AlgoDataTypeTransUtil.getDataType(latitudeField.getFieldType());
                // Unless fields are being transferred, boolean and timestamp dimensions are typed
                // as strings.
                if(!isTransferField) {
                    if(DataType.BooleanType.equals(dataType) || DataType.TimestampType.equals(dataType)) {
                        dataType = DataType.StringType;
                    }
                }
                // The dimension's unique key must be mapped, since the dataset name is taken from
                // fieldBiMap. fieldCache keeps a repeated name from being added twice.
                String curFieldName = fieldBiMap.get(latitudeField.getUniqueKey());
                if (fieldCache.add(curFieldName)) {
                    Field field = new Field(curFieldName, dataType);
                    fieldList.add(field);
                }
            }
        }
        // 新字段下标 用于生成新字段{hrptmcdsa_trans_1,hrptmcdsa_trans_2...}
        int[] index = new int[]{Integer.parseInt(fieldBiMap.get("increment"))};
        // The order of the tree calls below matters. Header prefixes are captured before totals,
        // subtotals and index leaves are added, so allColumnFieldPrex holds only original headers.
        ColumnDataTree columnDataTree = new ColumnDataTree();
        String specialPrex = null;
        if (HRStringUtils.isNotEmpty(tag)) {
            specialPrex = tag + "γ";
        }
        columnDataTree.setRowSummaryInfo(rowSummaryInfo);
        columnDataTree.setTotalCalculate(isTotalCalculate);
        // 先生成树结构
        columnDataTree.convertToTree(columnListMap, columnLatitudeArr, specialPrex);
        // 记录原始列头前缀
        allColumnFieldPrex = columnDataTree.dfsTraversal(columnDataTree.getRoot(), null);
        // 填充合计
        columnDataTree.addTotalNode(columnDataTree.getRoot(), columnSummaryInfo);
        // 填充小计
        columnDataTree.addSubTotalNode(columnListMap, columnLatitudeArr, columnSummaryInfo);
        // Collects the heads that calSubTotalVal later splits on η.
        subTotalHeads = columnDataTree.dfsTraversal(columnDataTree.getRoot(), null, "total");
        // 填充指标叶子节点
        columnDataTree.addIndexLeaf(columnDataTree.getRoot(), rowIndexArr, columnSummaryInfo);
        // 遍历生成字段名
        List<String> allColumnFieldNames = columnDataTree.dfsTraversal(columnDataTree.getRoot(), null);
        for (String fieldName : allColumnFieldNames) {
            String dsAlias = getDsAlias(fieldName, index);
            if (fieldCache.add(dsAlias)) {
                Field field = new Field(dsAlias, DataType.BigDecimalType);
                fieldList.add(field);
            }
        }
        // The counter is written back, so another algo sharing this map continues the numbering
        // without reusing a generated name.
        fieldBiMap.put("increment", String.valueOf(index[0]));
        resultRowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        return resultRowMeta;
    }

    /**
     * Reuses an existing mapping, otherwise creates the next generated name. The one-element array
     * carries the counter back to the caller. Example: with a counter of 5, the first new name is
     * hrptmcdsa_trans_6 and the counter ends at 6.
     */
    private String getDsAlias(String original, int[] index) {
        String dsAlias = fieldBiMap.get(original);
        if (HRStringUtils.isEmpty(dsAlias)) {
            dsAlias = "hrptmcdsa_trans_" + (++index[0]);
            fieldBiMap.put(original, dsAlias);
        }
        return dsAlias;
    }

    /**
     * Throws KDBizException for any field that is not one of the three index types. A null or
     * empty calcFunction falls back to the field's own function, and then the row-summary override
     * applies.
     */
    private String genGroupByCalFieldAlias(ReportField reportField, String calcFunction) {
        if (!(reportField instanceof EntityPrimitiveIndexField)
                && !(reportField instanceof AggregateIndexField) && !(reportField instanceof PresetIndexField)) {
            throw new KDBizException("index field type error!");
        }
        String uniqueKey = ReportFieldMethodInvokeUtil.invokeMethod(reportField, "getUniqueKey", String.class);
        if (HRStringUtils.isEmpty(calcFunction)) {
            calcFunction = ReportFieldMethodInvokeUtil.invokeMethod(reportField, "getCalcFunction", String.class);
        }
        calcFunction = getRowSummaryIndexFunction(reportField.getUniqueKey(), calcFunction);
        return getFieldAliasStr(uniqueKey, calcFunction);
    }

    /**
     * An empty function or "rownummax" gives the bare key. Otherwise, for example, "salary" and
     * "avg" give "salaryαavg".
     */
    private String getFieldAliasStr(String uniqueKey, String calFun) {
        if (HRStringUtils.isEmpty(calFun) || "rownummax".equals(calFun)) {
            return uniqueKey;
        }
        return uniqueKey + "α" + calFun;

    }

    /**
     * Read both when the schema is built (total and subtotal nodes, index leaves) and in reduce's
     * total steps.
     */
    public void setColumnSummaryInfo(ColumnSummaryInfo columnSummaryInfo) {
        this.columnSummaryInfo = columnSummaryInfo;
    }

    public void setRowSummaryInfo(RowSummaryInfo rowSummaryInfo) {
        this.rowSummaryInfo = rowSummaryInfo;
    }

    public void setTotalCalculate(boolean totalCalculate) {
        isTotalCalculate = totalCalculate;
    }

    /**
     * The override applies only in total-calculation mode with a row summary present whose map
     * holds a non-empty function for this index.
     */
    private String getRowSummaryIndexFunction(String indexUniqueKey, String originalFunction) {
        String indexFunction = originalFunction;
        if (isTotalCalculate && rowSummaryInfo != null) {
            Map<String, String> indexFunctionMap = rowSummaryInfo.getIndexFunctionMap();
            if (indexFunctionMap != null) {
                String summaryFunction = indexFunctionMap.get(indexUniqueKey);
                if (HRStringUtils.isNotEmpty(summaryFunction)) {
                    indexFunction = summaryFunction;
                }
            }
        }
        return indexFunction;

    }
}
