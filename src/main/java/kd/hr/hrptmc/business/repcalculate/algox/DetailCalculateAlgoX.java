/*
 * Detail-report calculation that maps the queried rows from AlgoX aliases to unique keys. Before
 * each query, beforeQuery loads the partition lists for the page from the page cache into the
 * context. When the calculate info asks for it, afterQuery writes the context's partitions back.
 */
package kd.hr.hrptmc.business.repcalculate.algox;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hrptmc.business.repcalculate.algox.func.algo.AlgoXAliasToUniqueKeyAlgoMapFunction;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.utils.CacheUtils;

public class DetailCalculateAlgoX extends CalculateAlgoX {

    private final String partitionCacheKey;
    private final String orderPartitionCacheKey;

    public DetailCalculateAlgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
        boolean isIncludeSubOrg = calculateInfo.getAdminOrgSummaryInfo() != null
                && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg();
        this.partitionCacheKey = getPartitionCacheKey(calculateInfo, isIncludeSubOrg);
        // The "order_" prefix keeps the order partitions in a separate entry from the plain
        // partitions under the same page.
        this.orderPartitionCacheKey = "order_" + partitionCacheKey;
    }

    @Override
    public DataSet calculate(int start, int limit) {
        // Org and preset-index handling happen in the parent's query step, before the rename to
        // unique keys.
        DataSet dataSet = super.queryOriginalDataSet(start, limit);
        //最后一步使用map进行转换
        dataSet = dataSet.map(new AlgoXAliasToUniqueKeyAlgoMapFunction(dataSet.getRowMeta(), calculateAlgoxParser.getRowFieldParser()));
        return dataSet;
    }

    @Override
    protected void beforeQuery() {
        super.beforeQuery();
        List<Partition> partitions = CacheUtils.getListFromPageCache(calculateInfo.getPageId(), partitionCacheKey, Partition.class);
        this.getComplexObjContext().addPartitions(partitions);
        List<Partition> orderPartitions = CacheUtils.getListFromPageCache(calculateInfo.getPageId(), orderPartitionCacheKey, Partition.class);
        this.getComplexObjContext().addOrderPartitions(orderPartitions);
    }

    @Override
    protected void afterQuery() {
        super.afterQuery();
        // Without isUpdateCachePartition, partitions found during this query are not saved, and
        // the next call reloads the earlier cached lists.
        if (calculateInfo.isUpdateCachePartition()) {
            CacheUtils.putPageCache(calculateInfo.getPageId(), partitionCacheKey,
                    this.getComplexObjContext().getPartitions());
            CacheUtils.putPageCache(calculateInfo.getPageId(), orderPartitionCacheKey,
                    this.getComplexObjContext().getOrderPartitions());
        }
    }
}
