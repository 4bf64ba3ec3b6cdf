/*
 * Holds report query settings with defaults: caching, batch sizes, k-sql grouping thresholds,
 * algorithm X thresholds, join and sort options. Every numeric setter ignores values below 1 and
 * keeps the current value, so the defaults remain unless a positive number is given. The boolean
 * and string setters accept any value.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import java.io.Serializable;

/**
 * Serializable, so settings can be passed or stored as one object.
 */
public class RepQueryConfigBo implements Serializable {

    /**
     * Fixed serial version; changing it breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = -1652989184987399319L;

    /**
     * 报表id
     */
    private long reportId;

    /**
     * 是否启用缓存
     */
    private boolean enableCache = true;

    /**
     * 缓存批次大小
     */
    private int cacheBatch = 5;

    /**
     * 汇总数据批次大小
     */
    private int sumBatchCount = 500;

    /**
     * 明细数据批次大小
     */
    private int detailBatchCount = 500;

    /**
     * 缓存超时时间
     */
    private long cacheTimeout = 180000L;

    /**
     * 是否根据组合维度值分页查询（false-按所有数据分页；true-按维度分页）
     */
    private boolean pageByDim = false;

    /**
     * 查询方案
     */
    private String queryScheme = "0";

    /**
     * k-sql分组批次大小（单位：条）
     */
    private int kSqlCountBatch = 20000;

    /**
     * k-sql组明细查询批次大小（单位：条）
     */
    private int kSqlSumBatch = 50000;

    /**
     * k-sql分组汇总阈值
     */
    private int kSqlSumThreshold = 20000;

    /**
     * 算法 X 优化阈值 - 组合维度数量
     */
    private int algoXOptimizedDimCount = 50;

    /**
     * 算法 X 优化阈值 - 查询数据量
     */
    private int algoXOptimizeDataCount = 10000;

    /**
     * k-sql明细是否优化
     */
    private boolean ksqlDetailOptimize;

    /**
     * 是否开启实体联合查询优化
     */
    private boolean enableEntityJoinOptimize = false;

    /**
     * 是否按原始字段排序
     */
    private boolean originalFieldSort = false;
    /**
     * 默认排序类型
     */
    private String defSortType = "asc";

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public boolean isEnableCache() {
        return enableCache;
    }

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    public int getCacheBatch() {
        return cacheBatch;
    }

    public void setCacheBatch(int cacheBatch) {
        // Zero or negative input is ignored, leaving the earlier value, 5 by default; the
        // batch-size setters below follow the same rule.
        if(cacheBatch < 1){
            return;
        }
        this.cacheBatch = cacheBatch;
    }

    public int getSumBatchCount() {
        return sumBatchCount;
    }

    public void setSumBatchCount(int sumBatchCount) {
        if(sumBatchCount < 1){
            return;
        }
        this.sumBatchCount = sumBatchCount;
    }

    public int getDetailBatchCount() {
        return detailBatchCount;
    }

    public void setDetailBatchCount(int detailBatchCount) {
        if(detailBatchCount < 1){
            return;
        }
        this.detailBatchCount = detailBatchCount;
    }

    public long getCacheTimeout() {
        return cacheTimeout;
    }

    public void setCacheTimeout(long cacheTimeout) {
        // A timeout below 1 is ignored, so the value stays 180000 unless a positive number is set.
        if(cacheTimeout < 1){
            return;
        }
        this.cacheTimeout = cacheTimeout;
    }

    public boolean isPageByDim() {
        return pageByDim;
    }

    public void setPageByDim(boolean pageByDim) {
        this.pageByDim = pageByDim;
    }

    public String getQueryScheme() {
        return queryScheme;
    }

    public void setQueryScheme(String queryScheme) {
        // No check is made here; the default is "0", and any string, including null, is stored as
        // given.
        this.queryScheme = queryScheme;
    }

    public int getkSqlCountBatch() {
        return kSqlCountBatch;
    }

    public void setkSqlCountBatch(int kSqlCountBatch) {
        // Keeps the default 20000 rows when the input is below 1.
        if(kSqlCountBatch < 1){
            return;
        }
        this.kSqlCountBatch = kSqlCountBatch;
    }

    public int getkSqlSumBatch() {
        return kSqlSumBatch;
    }

    public void setkSqlSumBatch(int kSqlSumBatch) {
        // Keeps the default 50000 rows when the input is below 1.
        if(kSqlSumBatch < 1){
            return;
        }
        this.kSqlSumBatch = kSqlSumBatch;
    }

    public int getkSqlSumThreshold() {
        return kSqlSumThreshold;
    }

    public void setkSqlSumThreshold(int kSqlSumThreshold) {
        // Keeps the default threshold of 20000 when the input is below 1.
        if(kSqlSumThreshold < 1){
            return;
        }
        this.kSqlSumThreshold = kSqlSumThreshold;
    }

    public int getAlgoXOptimizedDimCount() {
        return algoXOptimizedDimCount;
    }

    public void setAlgoXOptimizedDimCount(int optimizedDimCount) {
        // Keeps the default of 50 combined dimensions when the input is below 1.
        if(optimizedDimCount < 1){
            return;
        }
        this.algoXOptimizedDimCount = optimizedDimCount;
    }

    public int getAlgoXOptimizeDataCount() {
        return algoXOptimizeDataCount;
    }

    public void setAlgoXOptimizeDataCount(int algoXOptimizedDataCount) {
        // Keeps the default of 10000 when the input is below 1, even though the parameter name
        // differs from the field.
        if(algoXOptimizedDataCount < 1){
            return;
        }
        this.algoXOptimizeDataCount = algoXOptimizedDataCount;
    }

    public boolean isKsqlDetailOptimize() {
        return ksqlDetailOptimize;
    }

    public void setKsqlDetailOptimize(boolean ksqlDetailOptimize) {
        this.ksqlDetailOptimize = ksqlDetailOptimize;
    }

    public boolean isEnableEntityJoinOptimize() {
        return enableEntityJoinOptimize;
    }

    public void setEnableEntityJoinOptimize(boolean enableEntityJoinOptimize) {
        this.enableEntityJoinOptimize = enableEntityJoinOptimize;
    }

    public boolean isOriginalFieldSort() {
        return originalFieldSort;
    }

    public void setOriginalFieldSort(boolean originalFieldSort) {
        this.originalFieldSort = originalFieldSort;
    }

    public String getDefSortType() {
        return defSortType;
    }

    public void setDefSortType(String defSortType) {
        // Stored as given; the default is "asc".
        this.defSortType = defSortType;
    }
}
