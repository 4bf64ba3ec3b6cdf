/*
 * Runs the row-to-column (transpose) calculation for detail reports on an AlgoX data set, and
 * keeps the query's paging partitions in the page cache between calls. The constructor builds two
 * cache keys from the calculate info and the sub-org flag. beforeQuery loads the cached partitions
 * and order partitions into the complex object context. afterQuery writes them back only when the
 * calculate info asks for a partition update. getReportQueryPlan may first rebuild the context's
 * sort fields from its group fields and the row field settings, and doTransposeCalculate groups
 * and reduces the rows.
 */
package kd.hr.hrptmc.business.repcalculate.algox;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algox.DataSetX;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.DetailTransposeCalculateReduceGroupFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repcalculate.algox.query.QueryServiceFactory;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.utils.CacheUtils;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

/**
 * 明细报表 行列计算
 */

public class DetailPivotCalculateAlgoX extends PivotCalculateAlgoX {

    /**
     * Page-cache key for the normal partitions. It is set once in the constructor, so beforeQuery
     * reads and afterQuery writes under the same key for this instance.
     */
    private final String partitionCacheKey;
    /**
     * The same key with an "order_" prefix, so the order partitions sit in their own cache entry
     * next to the normal ones for the same page id.
     */
    private final String orderPartitionCacheKey;

    public DetailPivotCalculateAlgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
        // A null admin-org summary info counts as not including sub-orgs. The resulting flag is
        // passed with the calculate info into getPartitionCacheKey.
        boolean isIncludeSubOrg = calculateInfo.getAdminOrgSummaryInfo() != null
                && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg();
        partitionCacheKey = getPartitionCacheKey(calculateInfo, isIncludeSubOrg);
        orderPartitionCacheKey = "order_" + partitionCacheKey;
    }

    @Override
    protected DataSetX doTransposeCalculate(DataSetX dataSetX, AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        // 行解析对象
        RowFieldParser rowFieldParser = calculateAlgoxParser.getRowFieldParser();
        // 纬度行字段
        List<AlgoXCalculateAlgoXField> rowLatitudeList = algoxCalculateReduceGroupDTO.getRowLatitudeList();

        // With row dimension fields, rows are grouped by the aliases from the transpose config,
        // each group is reduced, and addOrderBy sorts the output. With none, the whole data set is
        // reduced as one group and no ordering is added.
        if (rowLatitudeList.size() > 0) {
            String[] rowLatitudeFieldOrderByArr = calculateAlgoxParser
                    .getLatitudeFieldAlgoxAliasExtendOrderByArrByTransposeConfig(rowLatitudeList);
            dataSetX = dataSetX.groupBy(rowLatitudeFieldOrderByArr)
                    .reduceGroup(new DetailTransposeCalculateReduceGroupFunction(rowFieldParser, algoxCalculateReduceGroupDTO));
            dataSetX = addOrderBy(dataSetX);
        } else {
            dataSetX = dataSetX.reduceGroup(new DetailTransposeCalculateReduceGroupFunction(rowFieldParser, algoxCalculateReduceGroupDTO));
        }
        return dataSetX;
    }

    @Override
    protected void beforeQuery() {
        super.beforeQuery();
        // Partitions cached under this page id go into the context before the query runs, so the
        // query can reuse paging boundaries from an earlier request.
        List<Partition> partitions = CacheUtils.getListFromPageCache(calculateInfo.getPageId(), partitionCacheKey,
                Partition.class);
        this.getComplexObjContext().addPartitions(partitions);

        List<Partition> orderPartitions = CacheUtils.getListFromPageCache(calculateInfo.getPageId(), orderPartitionCacheKey,
                Partition.class);
        this.getComplexObjContext().addOrderPartitions(orderPartitions);
    }

    @Override
    protected void afterQuery() {
        super.afterQuery();
        // Only when isUpdateCachePartition is set are the context's current partitions stored.
        // Otherwise the cache keeps whatever an earlier call put there.
        if (calculateInfo.isUpdateCachePartition()) {
            CacheUtils.putPageCache(calculateInfo.getPageId(), partitionCacheKey,
                    this.getComplexObjContext().getPartitions());
            CacheUtils.putPageCache(calculateInfo.getPageId(), orderPartitionCacheKey,
                    this.getComplexObjContext().getOrderPartitions());
        }
    }

    @Override
    protected IReportQueryPlan getReportQueryPlan() {
        HRComplexObjContext complexObjContext = this.getComplexObjContext();
        // Sort fields are rebuilt unless isAnObjPivot is true and the context already has group
        // fields. An empty group list therefore always goes through resetGroupField, which then
        // leaves an empty sort list.
        if (!calculateInfo.isAnObjPivot() || complexObjContext.getGroupFieldList().isEmpty()) {
            // 明细表分组排序
            resetGroupField(complexObjContext);
        }
        return QueryServiceFactory.getReportQueryPlanByALgoX(calculateInfo, complexObjContext);
    }

    /**
     * 明细表分组排序 由 行字段设置 进行加工处理
     */
    private void resetGroupField(HRComplexObjContext originalCompObj) {
        List<HRComplexObjFieldInfo> fieldInfoList = originalCompObj.getGroupFieldList();
        List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
        // 行转列字段标识列表
        Set<String> transLatitudes = transposeConfigInfoList.stream()
                .flatMap(tr -> tr.getTransposeFieldUniKeyList().stream())
                .collect(Collectors.toSet());

        // If two sort fields share an alias, the first one is kept. Only its sort direction is
        // used later.
        Map<String, SortFieldInfo> sortFieldInfoMap = originalCompObj.getSortFieldInfoList()
                .stream()
                .collect(Collectors.toMap(SortFieldInfo::getFieldAlias, sortFieldInfo -> sortFieldInfo, (x, y) -> x));
        // Row fields are keyed by alias. When an earlier field is not a transpose field, it wins
        // over any later duplicate, even one that is transposed.
        Map<String, ReportField> reportFieldMap = getCalculateInfo().getRowFieldList()
                .stream()
                .collect(Collectors.toMap(ReportField::getFieldAlias, reportField -> reportField, (x, y) -> {
                            // 别名重复时 行转列字段让位于后出现的字段
                            if (transLatitudes.contains(x.getUniqueKey())) {
                                return y;
                            }
                            return x;
                        })
                );
        // One sort entry is built per group field, in group order. seq is the list index, so the
        // group field at position 0 gets seq 0.
        List<SortFieldInfo> sortFieldInfoList = Lists.newArrayListWithExpectedSize(fieldInfoList.size());
        for (int index = 0; index < fieldInfoList.size(); index++) {
            HRComplexObjFieldInfo fieldInfo = fieldInfoList.get(index);
            SortFieldInfo sortFieldInfo = new SortFieldInfo();
            ReportField reportField = reportFieldMap.get(fieldInfo.getAlias());
            SortFieldInfo originalSortField = sortFieldInfoMap.get(fieldInfo.getAlias());
            sortFieldInfo.setFieldAlias(fieldInfo.getAlias());
            sortFieldInfo.setReportId(this.getCalculateInfo().getReportId());
            // Each group field's alias must match a row field alias, because the field id and sort
            // settings are read from that row field.
            sortFieldInfo.setFieldId(reportField.getFieldId());
            sortFieldInfo.setSeq(index);
            sortFieldInfo.setDataType(fieldInfo.getDataType());
            // Custom sort values are copied only when the row field's sort order is CUSTOM and it
            // carries a custom sort object.
            if (SortEnum.CUSTOM.getValue().equals(reportField.getSortord()) && reportField.getCustomSort() != null) {
                sortFieldInfo.setValueType(reportField.getCustomSort().getValueType());
                sortFieldInfo.setValue(reportField.getCustomSort().getValue());
            }
            if (originalSortField != null) {
                // 沿用原排序方向
                sortFieldInfo.setSortord(originalSortField.getSortord());
            } else {
                // 没有排序的时候 使用正序
                sortFieldInfo.setSortord(SortFieldInfo.SORTORD_ASC);
            }
            sortFieldInfoList.add(sortFieldInfo);
        }
        // The old sort list is replaced outright, so any sort field whose alias is not among the
        // group fields is dropped.
        originalCompObj.setSortFieldInfoList(sortFieldInfoList);
    }
}
