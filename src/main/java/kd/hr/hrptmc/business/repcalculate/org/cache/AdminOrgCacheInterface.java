/*
 * Defines the contract for caches of administrative-org report results, keyed by a page cache
 * index. Implementations store, fetch and clear calculation results and report their health. The
 * default methods keep the result's row metadata in the page cache as two JSON strings, so a
 * cached result can be rebuilt together with its header.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

public interface AdminOrgCacheInterface {
    /**
     * RowMeta字段名的缓存键
     */
    String ROW_META_FIELD_NAMES_CACHE_KEY = "rowMeta_fieldNames";

    /**
     * RowMeta数据类型的缓存键
     */
    String ROW_META_DATA_TYPES_CACHE_KEY = "rowMeta_DataTypes";


    /**
     * 直接从缓存中获取orgId对应某部门的计算结果
     *
     * @param index
     * @param adminOrgSummaryInfo
     * @return
     */
    ReportResult getCacheCalResult(String index, AdminOrgSummaryInfo adminOrgSummaryInfo);

    /**
     * 将上次算数数值，写入缓存中
     *
     * @param index
     * @param rowMeta
     * @param resultList
     */
    void putCalResultIntoCache(String index, RowMeta rowMeta, List<CalResult> resultList);

    /**
     * 清除对应缓存
     *
     * @param index
     * @return
     */
    boolean cleanCalResultCache(String index);

    /**
     * 缓存的服务正常
     *
     * @return
     */
    boolean isCacheServiceHeath();

    /**
     * 将缓存在page中的RowMeta数据，重新构造出来
     *
     * @param index
     * @return
     */
    default RowMeta buildRowMeta(String index) {
        // Reads both keys written by putRowMetaIntoCache; if either one is missing, the header
        // counts as absent and null is returned.
        PageCache adminOrgCache = new PageCache(index);
        String fieldNamesStr = adminOrgCache.get(ROW_META_FIELD_NAMES_CACHE_KEY);
        String dataTypesStr = adminOrgCache.get(ROW_META_DATA_TYPES_CACHE_KEY);
        if (!HRStringUtils.isEmpty(dataTypesStr) && !HRStringUtils.isEmpty(fieldNamesStr)) {
            String[] fieldNames = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(
                    fieldNamesStr, String[].class);
            int[] dataTypeInts = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(
                    dataTypesStr, int[].class);
            // Types are stored as SQL type codes and mapped back with DataType.fromSqlType, the
            // inverse of the toSqlType used when writing. Field names and types stay aligned by
            // position.
            DataType[] dataTypes = Arrays.stream(dataTypeInts).boxed().map(DataType::fromSqlType).toArray(DataType[]::new);
            return new RowMeta(fieldNames, dataTypes);
        }
        return null;
    }

    /**
     * 缓存RowMeta的表头数据
     *
     * @param index
     * @param rowMeta
     */
    default void putRowMetaIntoCache(String index, RowMeta rowMeta) {
        PageCache adminOrgCache = new PageCache(index);
        // Field names go in as a JSON string array and data types as a JSON list of SQL type
        // codes; each call overwrites both keys.
        adminOrgCache.put(ROW_META_FIELD_NAMES_CACHE_KEY, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(rowMeta.getFieldNames()));
        adminOrgCache.put(ROW_META_DATA_TYPES_CACHE_KEY, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(Arrays.stream(rowMeta.getDataTypes()).map(DataType::toSqlType).collect(Collectors.toList())));
    }

    /**
     * 清除计算结果缓存
     *
     * @param index
     * @return
     */
    boolean clearCalResultCache(String index);
}
