/*
 * Serves paged report queries from fixed-size blocks of batchCount rows that are held in the Algo
 * dataset cache. Missing blocks are computed through RepCalculateService and stored in the cache.
 * calculateFromCache maps a start/limit window to 1-based batch numbers. If every batch is
 * registered in the page cache, it reads the blocks from there; otherwise it queries directly and
 * fills the cache on a shared fixed thread pool. Two page-cache lists coordinate the work:
 * PAGE_CACHE_KEY holds the registered cache keys and is trimmed once getCacheBatch is reached, and
 * ASYNC_CACHE_KEY holds the keys a task has currently claimed. Both lists are changed only under
 * distributed locks with those fixed names.
 */
package kd.hr.hrptmc.business.repcalculate;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.RepQueryConfigBo;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.utils.CacheUtils;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.common.constant.repdesign.RepQueryConfigConstants;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 分页查询缓存服务
 * <p>分页查询缓存服务抽象基类
 */
public abstract class AbstractReportQueryCacheService implements RepQueryConfigConstants {

    private static final Log LOGGER = LogFactory.getLog(AbstractReportQueryCacheService.class);

    /**
     * The pool size follows the ZkConfig worker-thread count. The pool is static, so every
     * instance shares it for the background refill tasks (outer and inner) and for the blocking
     * batch reads in getBatchDataSetFromCache.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("AbstractReportQueryCacheServiceThreadPool",
            ZkConfig.getNumOfWorkThread());

    /**
     * 报表查询配置
     */
    protected RepQueryConfigBo repQueryConfigBo;
    /**
     * 报表计算信息实体
     */
    protected ReportCalculateInfo calculateInfo;
    /**
     * 页面缓存
     */
    protected IPageCache pageCache;
    /**
     * 页面缓存键：分页缓存ckey
     */
    protected static final String PAGE_CACHE_KEY = "ReportQueryCacheKey";
    /**
     * 页面缓存键：当前查所有批次号
     */
    protected static final String BATCH_NUMBERS_CACHE_KEY = "batchNumbers";

    /**
     * Page-cache key and distributed-lock name for the list of claimed cache keys. A listed key is
     * being computed by one task and must not be taken by another, and putDatasetToCache stores a
     * dataset only while its key is still listed.
     */
    protected static final String ASYNC_CACHE_KEY = "ReportAsyncQueryCacheKey";

    /**
     * 批次量
     */
    protected int batchCount;

    /**
     * 报表计算服务实例
     */
    private final RepCalculateService repCalculateService;

    /**
     * 构造方法
     */
    public AbstractReportQueryCacheService(RepQueryConfigBo repQueryConfigBo, ReportCalculateInfo calculateInfo, IPageCache pageCache) {
        this.calculateInfo = calculateInfo;
        this.repCalculateService = new RepCalculateService(calculateInfo);
        this.pageCache = pageCache;
        this.repQueryConfigBo = repQueryConfigBo;
        // Report type "0" takes the summary batch size and every other type takes the detail batch
        // size. batchCount is later used as a divisor and modulus, so it must be positive.
        if (HRStringUtils.equals(calculateInfo.getReportType(), "0")) {
            this.batchCount = repQueryConfigBo.getSumBatchCount();
        } else {
            this.batchCount = repQueryConfigBo.getDetailBatchCount();
        }
    }

    /**
     * 获取报表计算服务实例
     */
    public RepCalculateService getRepCalculateService() {
        return repCalculateService;
    }

    /**
     * 从分页缓存中计算一批数据
     * <p>因为报表计算结果较大，分多个缓存存入结果数据集；后续查询可以从缓存中快速获取需要的一批结果
     *
     * @param start 开始位置
     * @param limit 查询数量
     * @return 计算结果
     */
    protected DataSet calculateFromCache(int start, int limit) {
        String cacheKeyPrefix;
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        List<ReportField> columnFieldList = calculateInfo.getColumnFieldList();
        boolean isIncludeSubOrg = calculateInfo.getAdminOrgSummaryInfo() != null && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg();
        // The prefix comes from the report id when that id is set and non-zero, else from
        // getAnObjRelId(). Filters, row and column fields and the sub-org flag are also part of
        // the prefix, so changing any of them selects a different set of batch keys.
        if (calculateInfo.getReportId() == null || calculateInfo.getReportId() == 0) {
            cacheKeyPrefix = CacheUtils.generateCacheKey(calculateInfo.getAnObjRelId(), calculateInfo.getOriginFilters(), rowFieldList, columnFieldList, isIncludeSubOrg);
        } else {
            cacheKeyPrefix = CacheUtils.generateCacheKey(calculateInfo.getReportId(), calculateInfo.getOriginFilters(), rowFieldList, columnFieldList, isIncludeSubOrg);
        }
        DataSet resultDataSet = null;
        // 根据start, limit计算所查批次
        List<Integer> batchNumbers = getBatchNumbers(start, limit);
        // 将所查批次写入pageCache,用于后续删除缓存
        pageCache.put(BATCH_NUMBERS_CACHE_KEY, SerializationUtils.toJsonString(batchNumbers));
        // 判断所有批次全部存在
        boolean allExist = true;
        List<String> cacheKeys = this.getCacheKeyFromPageCache();
        for (Integer batchNumber : batchNumbers) {
            String cacheKey = cacheKeyPrefix + "\u03b4" + batchNumber;
            if (!cacheKeys.contains(cacheKey)) {
                allExist = false;
                break;
            }
        }
        // 获取缓存数据集
        if (allExist) {
            // 全部存在
            resultDataSet = getBatchDataSetFromCache(start, limit, cacheKeyPrefix, batchNumbers);

            // 判断下一批次是否在缓存内,如不在则异步更新批次缓存
            int remain = (start + limit) % batchCount;
            // Example with batchCount 100: start 40 and limit 20 give remain 60, which is at least
            // 50, so nextStart is 100 and batch [2] is checked. With start 0, remain is 20 and
            // nothing is prefetched.
            if (remain >= batchCount / 2) {
                // 预取的起始位置
                int nextStart = start + 3 * limit;
                List<Integer> nextBatchNumbers = getBatchNumbers(nextStart, limit);
                List<Integer> queryBatchNumbers = Lists.newArrayListWithExpectedSize(nextBatchNumbers.size());
                for (Integer nextBatchNumber : nextBatchNumbers) {
                    String cacheKey = cacheKeyPrefix + "\u03b4" + nextBatchNumber;
                    if (!cacheKeys.contains(cacheKey)) {
                        queryBatchNumbers.add(nextBatchNumber);
                    }
                }
                // The refill starts only when at least one of the next batches is unregistered. It
                // is still given every next batch; for registered ones getDatasetFromCache finds
                // the cached block and handleCacheKey returns early.
                if (!queryBatchNumbers.isEmpty()) {
                    asynchronousUpdateCache(nextStart, cacheKeyPrefix, nextBatchNumbers);
                }
            }
        } else {
            // 不存在
            if (limit < batchCount) {
                // 直接查db,然后异步更新当前批量缓存
                resultDataSet = repCalculateService.calculate(start, limit);
                // A window smaller than one batch is answered straight from the calculation
                // service, and its batches are filled in the background for later pages. Larger
                // windows go through getBatchDataSetFromCache, which computes missing blocks
                // synchronously.
                asynchronousUpdateCache(start, cacheKeyPrefix, batchNumbers);
            } else {
                // 获取缓存
                resultDataSet = getBatchDataSetFromCache(start, limit, cacheKeyPrefix, batchNumbers);
            }
        }
        return resultDataSet;
    }

    /**
     * 异步更新缓存
     */
    private void asynchronousUpdateCache(int start, String cacheKeyPrefix, List<Integer> batchNumbers) {
        // 记住主线程的请求id用于日志排查
        String mainThreadTraceId = TraceIdUtil.getCurrentTraceIdString();
        // The outer task only fans out one inner task per batch, so the caller never waits. Batch
        // k gets start + k * batchCount and getDatasetFromCache rounds it down: start 250 with
        // batchCount 100 gives 250 and 350, which are computed as the blocks at 200 and 300.
        THREAD_POOL.execute(() -> {
            int currentStart = start;
            for (Integer batchNumber : batchNumbers) {
                final int batchStart = currentStart;
                String cacheKey = cacheKeyPrefix + "\u03b4" + batchNumber;
                THREAD_POOL.execute(() -> {
                    // 加锁为key,防止重复查询
                    if (this.addAsyncCacheKeyToPageCache(cacheKey)) {
                        // Work runs only if the claim succeeds; a key held by another task is
                        // skipped for this refill. Exceptions are logged, not rethrown, because no
                        // caller waits on this task.
                        try {
                            //设置是否更新分页缓存
                            setUpdatePartitionCache();
                            LOGGER.info("start_asynchronousUpdateCache_mainTraceId={},traceId={},cacheKeyPrefix={},batchNumber={}", mainThreadTraceId, TraceIdUtil.getCurrentTraceIdString(), cacheKeyPrefix, batchNumber);
                            // If this throws, the claim is still released in the finally block.
                            this.getDatasetFromCache(cacheKey, batchStart);
                            LOGGER.info("end_asynchronousUpdateCache_mainTraceId={},traceId={},cacheKeyPrefix={},batchNumber={}", mainThreadTraceId, TraceIdUtil.getCurrentTraceIdString(), cacheKeyPrefix, batchNumber);
                        } catch (Exception e) {
                            LOGGER.error("async_getDatasetFromCache_error_cacheKey_{}_error_{}", cacheKey, ExceptionUtils.getStackTrace(e));
                        } finally {
                            this.removeAsyncCacheKeyToPageCache(cacheKey);
                        }
                    }
                });
                // 更新批次
                currentStart = currentStart + batchCount;
            }
        });
    }

    /**
     * 设置是否更新分区缓存
     */
    private void setUpdatePartitionCache() {
        // The flag is set on the calculation info held by the shared RepCalculateService, so it
        // also applies to later synchronous calculate calls on this instance. Nothing in this
        // class resets it.
        ReportCalculateInfo calculateInfo = this.repCalculateService.getCalculateInfo();
        calculateInfo.setUpdateCachePartition(true);
    }

    /**
     * 从页面缓存获取某一批次结果数据集
     */
    private DataSet getBatchDataSetFromCache(int start, int limit, String cacheKeyPrefix, List<Integer> batchNumbers) {
        DataSet resultDataSet = null;
        int currentStart = start;
        int resultDataSetCount = 0;
        boolean batchMissing = false;

        // One future is submitted per batch, in batch order, so the merge below keeps row order.
        List<Future<CachedDataSet>> resultFutures = Lists.newArrayListWithExpectedSize(batchNumbers.size());
        // 获取缓存数据
        for (Integer batchNumber : batchNumbers) {
            final int batchStart = currentStart;
            resultFutures.add(THREAD_POOL.submit(() -> {
                String cacheKey1 = cacheKeyPrefix + "\u03b4" + batchNumber;
                CachedDataSet cachedDataSet1 = null;
                // Each task claims its key first. If a background refill holds the key, the task
                // polls once a second until it can claim the key, then reads the block that is now
                // cached or computes it. The claim is released in finally, so a failing read does
                // not leave the key blocked.
                if (this.addAsyncCacheKeyToPageCache(cacheKey1)) {
                    try {
                        cachedDataSet1 = this.getDatasetFromCache(cacheKey1, batchStart);
                    } finally {
                        this.removeAsyncCacheKeyToPageCache(cacheKey1);
                    }
                } else {
                    boolean run = true;
                    while (run) {
                        if (this.addAsyncCacheKeyToPageCache(cacheKey1)) {
                            try {
                                cachedDataSet1 = this.getDatasetFromCache(cacheKey1, batchStart);
                            } finally {
                                this.removeAsyncCacheKeyToPageCache(cacheKey1);
                            }
                            run = false;
                        } else {
                            //如果加锁失败，阻塞等待一秒后重试
                            Thread.sleep(1000);
                        }
                    }
                }
                return cachedDataSet1;
            }));
            // 更新批次
            currentStart = currentStart + batchCount;
        }

        // 计算上一批次的偏移量
        int lastCount = ((batchNumbers.get(0) == 0) ? 0 : batchNumbers.get(0)) - 1;
        // lastCount becomes the absolute row index where the first batch begins, (firstBatch - 1)
        // * batchCount; for start 250 and batchCount 100 the first batch is 3, giving 200.
        lastCount = lastCount * batchCount;
        for (int index = 0; index < resultFutures.size(); index++) {
            Integer batchNumber = batchNumbers.get(index);
            String cacheKey = cacheKeyPrefix + "\u03b4" + batchNumber;
            CachedDataSet cachedDataSet;
            try {
                Future<CachedDataSet> dataSetFuture = resultFutures.get(index);
                // get() blocks until that batch task ends and rethrows its failure as
                // ExecutionException.
                cachedDataSet = dataSetFuture.get();
                // A null result means the key was no longer claimed when caching was attempted.
                // The request is then answered straight from the database.
                if (cachedDataSet != null) {
                    // 记录缓存行数，方便日志排查
                    int cachedRowCount = cachedDataSet.getRowCount();
                    resultDataSetCount += cachedRowCount;
                    LOGGER.info("ReportQueryCache#cacheCount: {}, cacheKey: {}", cachedRowCount, cacheKey);
                    Algo algo = Algo.create("kd.hr.hrptmc.business.repcalculate.AbstractReportQueryCacheService");
                    DataSet datasetFromCache = cachedDataSet.toDataSet(algo, false);

                    if (resultDataSet == null) {
                        resultDataSet = datasetFromCache;
                    } else {
                        // 合并数据集
                        resultDataSet = resultDataSet.union(datasetFromCache);
                    }

                    // 本批次数据不足批量数量,说明已无后续数据
                    if (cachedRowCount < batchCount) {
                        // A block shorter than batchCount means the data ends there, so later
                        // batches are not merged; their futures are not cancelled.
                        break;
                    }
                } else {
                    batchMissing = true;
                    break;
                }
            } catch (InterruptedException | ExecutionException e) {
                // A failed batch is logged and the request is answered straight from the database.
                LOGGER.error("getDataSetFromCacheError_cacheKey_{}_error_{}", cacheKey, ExceptionUtils.getStackTrace(e));
                batchMissing = true;
                break;
            }

        }
        // 若缓存存在所取数据集,多余数据需要截取: the merged batches are cut once to the requested
        // window relative to the first batch.
        if (batchMissing) {
            if (resultDataSet != null) {
                resultDataSet.close();
            }
            // On any missing or failed batch, the partly merged dataset is closed and the whole
            // window is recomputed, so the caller never gets a partial page.
            return repCalculateService.calculate(start, limit);
        }
        if (resultDataSet != null) {
            // Example: start 250, lastCount 200 and limit 100 keep rows 50 to 149 of the 200 rows
            // merged from batches 3 and 4.
            resultDataSet = resultDataSet.range(start - lastCount, limit);
        }
        return resultDataSet;
    }


    /**
     * 清除所有缓存
     *
     * @param pageCache 页面缓存
     */
    public static void clearCache(IPageCache pageCache) {
        // The method is static so it can run without an instance. Claims are dropped first, then
        // each registered dataset is removed from the Algo cache and the key list is deleted.
        // BATCH_NUMBERS_CACHE_KEY is left as it is.
        removeAllAsyncCacheKeyToPageCache(pageCache);
        String cacheKeyStr = pageCache.get(PAGE_CACHE_KEY);
        if (HRStringUtils.isNotEmpty(cacheKeyStr)) {
            List<String> cacheKeyList = SerializationUtils.fromJsonString(cacheKeyStr, List.class);
            cacheKeyList.forEach(Algo::removeCacheDataSet);
        }
        pageCache.remove(PAGE_CACHE_KEY);
    }

    /**
     * 从缓存中移除结果数据集
     *
     * @param cacheKey 缓存键
     */
    protected void removeDatasetFromCache(String cacheKey) {
        Algo.removeCacheDataSet(cacheKey);
    }

    /**
     * 存入缓存结果数据集
     *
     * @param cacheKey 缓存键值
     * @param dataSet  查询结果
     */
    protected CachedDataSet putDatasetToCache(String cacheKey, DataSet dataSet) {
        try (
                DLock lock = DLock.create(ASYNC_CACHE_KEY)
        ) {
            lock.lock();

            // The claim check uses the same lock as claim and release. If clearCache dropped the
            // claims in the meantime, null is returned and nothing is stored; otherwise the block
            // is cached with the configured timeout.
            List<String> allAsyncKeys = this.getAsyncCacheKeyFromPageCache();
            if (allAsyncKeys.contains(cacheKey)) {
                CacheHint hint = new CacheHint();
                hint.setCacheId(cacheKey);
                hint.setTimeout(repQueryConfigBo.getCacheTimeout());
                return dataSet.cache(hint);
            } else {
                return null;
            }
        }
    }

    /**
     * 从缓存中获取结果数据集
     *
     * @param cacheKey 缓存键值
     * @param start    起始位置
     */
    protected CachedDataSet getDatasetFromCache(String cacheKey, int start) {
        CachedDataSet cachedDataSet = null;
        try {
            // A miss can come as an AlgoException rather than null; both are treated as a miss.
            cachedDataSet = Algo.getCacheDataSet(cacheKey);
        } catch (AlgoException exception) {
            LOGGER.info("ReportQueryCache#CacheMiss cacheKey: {}, message: {}", cacheKey, exception.getMessage());
        }
        if (cachedDataSet != null) {
            this.handleCacheKey(cacheKey);
        } else {
            // 批次start,与cacheKey周期对应
            int batchStart = (start / batchCount) * batchCount;
            LOGGER.info("ReportQueryCache#queryDataSet start: {}, limit: {}, cacheKey: {}", batchStart, batchCount, cacheKey);

            // 缓存中不存在所取批次时,查询底层表
            DataSet queryDataSet = repCalculateService.calculate(batchStart, batchCount);

            // 统计查询结果行数并打印
            int count = 0;
            // Rows are counted on a copy so that queryDataSet is not consumed before it is cached.
            DataSet copy = queryDataSet.copy();
            for (Row ignored : copy) {
                count ++;
            }
            copy.close();
            LOGGER.info("ReportQueryCache#queryDataSet count: {}", count);

            // Only a cached block is registered. If caching was refused, null is returned and
            // getBatchDataSetFromCache falls back to a direct query.
            cachedDataSet = this.putDatasetToCache(cacheKey, queryDataSet);
            if (cachedDataSet != null) {
                this.handleCacheKey(cacheKey);
            }
        }
        // 设置es缓存
        CalculateContext globalContext = repCalculateService.getGlobalContext();
        // On a hit and on a miss alike, the global context's ES sort values and after-key maps are
        // copied into the page cache.
        if (globalContext != null) {
            HRComplexObjContext complexObjContext = globalContext.getComplexObjContext();
            RepQueryCacheService.setEsPageCache(pageCache, complexObjContext.getObjSortValueMap(),complexObjContext.getAfterKeyMap());
        }
        return cachedDataSet;
    }

    /**
     * 获取所查批次
     */
    private List<Integer> getBatchNumbers(int start, int limit) {
        List<Integer> batchNumbers = Lists.newArrayListWithCapacity(10);
        // Batch n covers rows (n-1)*batchCount to n*batchCount-1. With batchCount 100, start 250
        // and limit 100, the numbers run from 3 to 349/100+1 = 4. With start 0 and limit 0,
        // (-1)/100 truncates to 0, so batchEnd is 1.
        int batchStart = start / batchCount + 1;
        int batchEnd = (start + limit - 1) / batchCount + 1;
        batchEnd = batchEnd == 0 ? 1 : batchEnd;
        // With limit 0 at a block boundary, such as start 100, batchStart 2 exceeds batchEnd 1 and
        // the list stays empty.
        if (batchStart <= batchEnd) {
            for (int i = batchStart; i <= batchEnd; i++) {
                batchNumbers.add(i);
            }
        }
        return batchNumbers;
    }

    /**
     * 获取已存缓存键值
     */
    private List<String> getCacheKeyFromPageCache() {
        List<String> cacheKeys = Lists.newArrayListWithCapacity(10);
        String cacheKeyStr = pageCache.get(PAGE_CACHE_KEY);
        if (HRStringUtils.isNotEmpty(cacheKeyStr)) {
            cacheKeys = SerializationUtils.fromJsonString(cacheKeyStr, List.class);
        }
        return cacheKeys;
    }

    /**
     * 获取等待异步更新的缓存键值
     */
    private List<String> getAsyncCacheKeyFromPageCache() {
        List<String> cacheKeys = Lists.newArrayListWithCapacity(10);
        // The list is read through a new PageCache for the same page id, not through the held
        // instance; writes go through pageCache followed by saveChanges.
        IPageCache asyncPageCache = new PageCache(pageCache.getPageId());
        String cacheKeyStr = asyncPageCache.get(ASYNC_CACHE_KEY);
        if (HRStringUtils.isNotEmpty(cacheKeyStr)) {
            cacheKeys = SerializationUtils.fromJsonString(cacheKeyStr, List.class);
        }
        return cacheKeys;
    }

    /**
     * 处理分页缓存key集合(根据批处理量对缓存集合进行移除操作)
     */
    private void handleCacheKey(String cacheKey) {
        try (
                DLock lock = DLock.create(PAGE_CACHE_KEY)
        ) {
            // The lock name is fixed, so the lock is shared by every page. An already registered
            // key is left alone. When the list has reached getCacheBatch, one old key is evicted
            // first: with cacheBatch 3, registered batches 1, 2, 3, current batches [2, 3] and new
            // batch 4, batch 1 is evicted and the list becomes 2, 3, 4.
            lock.lock();
            List<String> cacheKeys = this.getCacheKeyFromPageCache();
            if (cacheKeys.contains(cacheKey)) {
                return;
            }
            if (cacheKeys.size() >= repQueryConfigBo.getCacheBatch()) {
                // 取出最开始批次,用于删除缓存
                String removeCacheKey = this.removeFirstCacheKey(cacheKeys);

                if (removeCacheKey != null) {
                    // A dataset over the newly added key is opened and closed at once, and only
                    // then is the evicted key's dataset removed from the Algo cache.
                    CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheKey);
                    Algo algo = Algo.create("kd.hr.hrptmc.business.repcalculate.AbstractReportQueryCacheService");
                     DataSet datasetFromCache = cacheDataSet.toDataSet(algo, false);
                     datasetFromCache.close();
                     this.removeDatasetFromCache(removeCacheKey);
                }
            }
            // If no key could be evicted, the list grows beyond getCacheBatch.
            cacheKeys.add(cacheKey);
            this.addCacheKeyToPageCache(cacheKeys);
        }
    }

    /**
     * 移除第一个不在所查批次的缓存key
     */
    private String removeFirstCacheKey(List<String> cacheKeys) {
        String batchNumberStr = pageCache.get(BATCH_NUMBERS_CACHE_KEY);
        if (HRStringUtils.isEmpty(batchNumberStr)) {
            // With no stored batch list, the first and oldest key is returned.
            return cacheKeys.get(0);
        }
        List<Integer> batchNumbers = SerializationUtils.fromJsonString(batchNumberStr, List.class);
        int removeIndex;
        for (removeIndex = 0; removeIndex < cacheKeys.size(); removeIndex++) {
            // 移除批次不在批次内的缓存
            int batchNum = Integer.parseInt(cacheKeys.get(removeIndex).split("\u03b4")[1]);
            if (!batchNumbers.contains(batchNum)) {
                break;
            }
        }
        if (removeIndex < cacheKeys.size()) {
            return cacheKeys.remove(removeIndex);
        }
        return null;
    }

    /**
     * 将缓存键集合存入页面缓存
     */
    private void addCacheKeyToPageCache(List<String> cacheKeys) {
        pageCache.put(PAGE_CACHE_KEY, SerializationUtils.toJsonString(cacheKeys));
        pageCache.saveChanges();
    }

    /**
     * 将等待异步更新的缓存键加入队列
     */
    private boolean addAsyncCacheKeyToPageCache(String cacheKey) {
        boolean addSuccess = true;
        try (
                DLock lock = DLock.create(ASYNC_CACHE_KEY)
        ) {
            lock.lock();
            List<String> cacheKeys = this.getAsyncCacheKeyFromPageCache();
            // A key that is already present means another task owns it. The list is written back
            // in both cases.
            if (!cacheKeys.contains(cacheKey)) {
                cacheKeys.add(cacheKey);
            } else {
                addSuccess = false;
            }
            pageCache.put(ASYNC_CACHE_KEY, SerializationUtils.toJsonString(cacheKeys));
            pageCache.saveChanges();
        }
        return addSuccess;
    }

    /**
     * 将异步更新完成的缓存键移除同步缓存队列
     */
    private void removeAsyncCacheKeyToPageCache(String cacheKey) {
        try (
                DLock lock = DLock.create(ASYNC_CACHE_KEY)
        ) {
            lock.lock();
            List<String> cacheKeys = this.getAsyncCacheKeyFromPageCache();
            // Removal is by value, so releasing a key that is not listed has no effect.
            cacheKeys.remove(cacheKey);
            pageCache.put(ASYNC_CACHE_KEY, SerializationUtils.toJsonString(cacheKeys));
            pageCache.saveChanges();
        }
    }

    /**
     * Drops every claim at once under the same lock; a task still running then gets null from
     * putDatasetToCache.
     */
    private static void removeAllAsyncCacheKeyToPageCache(IPageCache pageCache) {
        try (DLock lock = DLock.create(ASYNC_CACHE_KEY)) {
            lock.lock();
            pageCache.remove(ASYNC_CACHE_KEY);
            pageCache.saveChanges();
        }
    }

}
