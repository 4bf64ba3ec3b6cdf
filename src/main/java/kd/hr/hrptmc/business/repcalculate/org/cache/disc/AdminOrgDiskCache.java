/*
 * Stores report calculation results as serialized temp files on disk, and uses the page cache
 * under the given index as their directory. putCalResultIntoCache clears earlier entries and saves
 * the row metadata. It then flattens the result tree into an org-ID map, splits that map into
 * chunks of 1000 and writes one file per chunk, recording each file's org IDs and the list of file
 * keys. getCacheCalResult scans those org-ID lists in parallel to find the file that holds the
 * root org, then deserializes that file and returns the org's subtree.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache.disc;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.RowMeta;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.DiskTempFileCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repcalculate.org.cache.AdminOrgCacheInterface;
import kd.hr.hrptmc.business.repcalculate.org.cache.es.ReportEsStorageService;
import kd.hr.hrptmc.business.repcalculate.org.constants.ReportOrgConstants;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 磁盘缓存实现。
 */
@SuppressWarnings({"AlibabaAvoidManuallyCreateThread", "unchecked", "AlibabaLowerCamelCaseVariableNaming"})
public class AdminOrgDiskCache implements AdminOrgCacheInterface, ReportOrgConstants {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgDiskCache.class);

    // Every save, read and remove goes through this temp file store; files are addressed by the
    // download URL built in makeUrl.
    private final TempFileCache tempFileService = new DiskTempFileCache();

    /**
     * 文件的过期时长,目前暂时设置为24h
     */
    private static final int TIME_OUT = 24 * 60 * 60;
    /**
     * 文件存储的配置路径
     */
    private static final String CONFIG_KEY = "tempfile.disk";

    /**
     * 页面缓存中存储文件键列表的键
     */
    private static final String CAL_RESULT_URL_SET_CACHE_KEY = "calResultUrlSetCacheKey";

    /**
     * 页面缓存中存储文件ID的键前缀
     */
    private static final String CAL_RESULT_ID_CACHE_KEY_PREFIX = "calResultId:";

    // Key in the map returned by tempFileService.save that holds the new file's ID.
    private static final String CONFIG_FIELD_ID = "id";

    // System property whose presence alone decides whether this cache counts as healthy.
    private static final String CONFIG_DISK_CACHE_PATH = "diskcache.path";

    // Shared by all instances and sized by the configured worker-thread count; it runs both the
    // parallel lookups and the background cleanup.
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("AdminOrgDiskCacheThreadPool", ZkConfig.getNumOfWorkThread());

    @Override
    public ReportResult getCacheCalResult(String index, AdminOrgSummaryInfo adminOrgSummaryInfo) {
        if (HRStringUtils.isNotEmpty(index)) {

            // A zero root org ID means none was set, so the lookup falls back to the platform root
            // org.
            long rootOrgId = adminOrgSummaryInfo._getRootOrgId();
            if (rootOrgId == 0L) {
                rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            }

            long finalRootOrgId = rootOrgId;

            PageCache pageCache = new PageCache(index);

            // No result can be built without the row metadata written by putRowMetaIntoCache, so a
            // missing header counts as a cache miss.
            RowMeta rowMeta = buildRowMeta(index);

            if (rowMeta == null) {
                return null;
            }

            String fileUrlSetStr = pageCache.get(CAL_RESULT_URL_SET_CACHE_KEY);

            if (HRStringUtils.isEmpty(fileUrlSetStr)) {
                return null;
            }

            // Each entry is a page cache key of the form calResultId: plus a file ID, and its
            // value lists the org IDs stored in that file.
            List<String> fileUrlSet = JSONArray.parseArray(fileUrlSetStr, String.class);

            List<Future<String>> futureList = Lists.newArrayListWithExpectedSize(fileUrlSet.size());
            // All tasks share one flag, so a task that starts after a match returns at once
            // instead of parsing its org list.
            Tag tag = new Tag(false);
            for (String fileUrlKey : fileUrlSet) {

                Future<String> future = THREAD_POOL.submit(() -> {
                    if (tag.isFind) {
                        return null;
                    }

                    String orgIdListJsonStr = pageCache.get(fileUrlKey);

                    if (HRStringUtils.isNotEmpty(orgIdListJsonStr)) {

                        List<String> orgIdIntList = JSONArray.parseArray(orgIdListJsonStr, String.class);

                        for (String orgId : orgIdIntList) {
                            // Org IDs are compared as strings because each file's list is the JSON
                            // of the chunk map's string keys.
                            if (String.valueOf(finalRootOrgId).equals(orgId)) {
                                tag.isFind = true;
                                // Stripping the prefix leaves the temp file ID, which makeUrl
                                // turns into the URL the file store reads.
                                return makeUrl(fileUrlKey.replaceFirst(CAL_RESULT_ID_CACHE_KEY_PREFIX, ""));
                            }
                        }
                    }

                    return null;
                });

                futureList.add(future);
            }


            String fileUrl = null;
            // Futures are checked in submission order, waiting up to 3 seconds each. A timeout or
            // failure is logged and the next future is tried, and the first non-empty URL wins.
            for (Future<String> future : futureList) {
                try {
                    String result = future.get(3, TimeUnit.SECONDS);
                    if (HRStringUtils.isNotEmpty(result)) {
                        fileUrl = result;
                        break;
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    LOGGER.error("get_fileUrl_error_{}", ExceptionUtils.getStackTrace(e));
                }
            }
            // 没有缓存文件包含该组织
            if (fileUrl == null) {
                return null;
            }
            InputStream inputStream = tempFileService.getInputStream(fileUrl);

            // Each file holds exactly one serialized TempDiskObj, as written in
            // putCalResultIntoCache.
            TempDiskObj tempDiscObj = (TempDiskObj) SerializationUtils.deserialize(inputStream);

            Map<String, CalResult> calResultMap = tempDiscObj.calResultMap;

            Integer returnLevel = CalResult.getReturnLevel(adminOrgSummaryInfo);

            // Because the tree was flattened, any org in the tree, not only a top-level one, can
            // be found here directly by its ID.
            CalResult calResult = calResultMap.get(String.valueOf(finalRootOrgId));
            if (calResult != null) {

                // Each child is passed to CalResult.cutLevelData with the return level from the
                // summary info, and the flag is true when that level is set and at most 1. This
                // changes only the freshly deserialized objects, not the file on disk.
                List<CalResult> childResultList = calResult.getChildResultList();

                if (childResultList != null) {
                    for (CalResult child : childResultList) {
                        CalResult.cutLevelData(child, returnLevel, returnLevel != null && returnLevel <= 1);
                    }
                }

                return new ReportResult(rowMeta, Lists.newArrayList(calResult));
            }
        }
        return null;
    }

    @Override
    public void putCalResultIntoCache(String index, RowMeta rowMeta, List<CalResult> resultList) {

        if (HRStringUtils.isNotEmpty(index)) {

            PageCache pageCache = new PageCache(index);

            // Earlier files and keys for this index are dropped first, so a later lookup cannot
            // match stale chunks from a previous run.
            cleanCalResultCache(index);

            putRowMetaIntoCache(index, rowMeta);

            Map<String, CalResult> resultMap = Maps.newHashMapWithExpectedSize(16);

            buildResultMap(resultMap, resultList);

            List<TempDiskObj> diskTempList = splitMapData(resultMap);

            List<String> fileRedisKeys = Lists.newArrayListWithExpectedSize(diskTempList.size());

            for (TempDiskObj tempDiskObj : diskTempList) {
                // Each chunk becomes its own temp file that expires after TIME_OUT. The chunk's
                // key is stored with the JSON list of the org IDs it holds, and that list is what
                // the lookup scans.
                Map<String, String> fileConfig = tempFileService.save("calResultsFile", SerializationUtils.serialize(tempDiskObj), TIME_OUT);
                String urlRedisKey = CAL_RESULT_ID_CACHE_KEY_PREFIX + fileConfig.get(CONFIG_FIELD_ID);

                fileRedisKeys.add(urlRedisKey);
                pageCache.put(urlRedisKey, JSONArray.toJSONString(tempDiskObj.calResultMap.keySet()));
            }
            // The list of file keys is written last, after every chunk key exists.
            pageCache.put(CAL_RESULT_URL_SET_CACHE_KEY, JSONArray.toJSONString(fileRedisKeys));


        }

    }

    @Override
    public boolean cleanCalResultCache(String index) {
        if (HRStringUtils.isNotEmpty(index)) {
            PageCache pageCache = new PageCache(index);
            // The key list is read and then removed at once, so lookups miss immediately while the
            // per-file keys and files are deleted in the background.
            String fileUrlSetStr = pageCache.get(CAL_RESULT_URL_SET_CACHE_KEY);

            pageCache.remove(CAL_RESULT_URL_SET_CACHE_KEY);
            if (HRStringUtils.isNotEmpty(fileUrlSetStr)) {
                final List<String> fileUrlSet = JSONArray.parseArray(fileUrlSetStr, String.class);

                // Runs asynchronously; the method returns true without waiting for the deletions
                // to finish.
                THREAD_POOL.execute(() -> {
                    // 将这玩意删了
                    pageCache.batchRemove(fileUrlSet);
                    for (String fileUrlKey : fileUrlSet) {
                        tempFileService.remove(makeUrl(fileUrlKey.replaceFirst(CAL_RESULT_ID_CACHE_KEY_PREFIX, "")));
                    }
                });
            }

            // True only means a non-empty index was given, not that anything was removed.
            return true;
        }

        return false;
    }

    @Override
    public boolean isCacheServiceHeath() {
        // Only checks that the diskcache.path system property is non-empty; the directory itself
        // is not probed.
        String diskCacheUrl = System.getProperty(CONFIG_DISK_CACHE_PATH);
        return HRStringUtils.isNotEmpty(diskCacheUrl);
    }

    /**
     * 将子嵌套的数据，全部托平在 Map中
     *
     * @param resultMap
     * @param resultList
     */
    private void buildResultMap(Map<String, CalResult> resultMap, List<CalResult> resultList) {

        if (resultList != null) {
            for (CalResult calResult : resultList) {
                if (calResult != null) {
                    // Keyed by org ID, so a later result for the same org replaces an earlier one.
                    // Children are added recursively, so nested orgs become top-level entries.
                    resultMap.put(String.valueOf(calResult.getOrgId()), calResult);
                    buildResultMap(resultMap, calResult.getChildResultList());
                }
            }
        }
    }

    /**
     * 将数据按每1000条切割为一份，以便于缓存
     *
     * @param resultMap
     * @return
     */
    private List<TempDiskObj> splitMapData(Map<String, CalResult> resultMap) {
        // For example, 2500 entries give chunks of 1000, 1000 and 500. Exactly 1000 entries give
        // one chunk, because the last map is added after the loop.
        List<TempDiskObj> diskObjs = Lists.newArrayListWithExpectedSize(10);

        Map<String, CalResult> tempResultMap = Maps.newHashMapWithExpectedSize(1000);

        int index = 0;

        Iterator<Map.Entry<String, CalResult>> mapIterator = resultMap.entrySet().iterator();
        while (mapIterator.hasNext()) {

            // 每满1000条生成一份缓存对象
            if (index == 1000) {
                diskObjs.add(new TempDiskObj(tempResultMap));
                tempResultMap = Maps.newHashMapWithExpectedSize(1000);
                index = 0;
            } else {
                Map.Entry<String, CalResult> calResultEntry = mapIterator.next();
                tempResultMap.put(calResultEntry.getKey(), calResultEntry.getValue());
                index++;
            }

        }

        if (!tempResultMap.isEmpty()) {
            diskObjs.add(new TempDiskObj(tempResultMap));
        }

        return diskObjs;
    }

    // Builds the temp file download URL from the disk config key and a file ID; reading and
    // removing files both use this form.
    private String makeUrl(String key) {
        return String.format("tempfile/download.do?configKey=%s&id=%s", CONFIG_KEY, key);
    }

    // Delegates removal for the index to ReportEsStorageService; an empty index returns true and
    // does nothing.
    @Override
    public boolean clearCalResultCache(String index) {
        if (HRStringUtils.isNotEmpty(index)) {
            return ReportEsStorageService.removeIndices(index);
        }
        return true;
    }
}
