/*
 * Wraps the platform EsStorage for the "hr" region in static calls that AdminOrgEsCache uses. Each
 * call looks up the storage, which throws KDBizException when none exists, and forwards the
 * request with the fixed type name "t_data". QFilters are turned into EsFilterField objects before
 * querying or deleting.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache.es;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;

public class ReportEsStorageService {
    // es索引地域
    private static final String HR_REPORT_INDEX_REGIN = "hr";
    // es索引类型
    private static final String INDEX_TYPE_NAME = "t_data";

    /**
     * Throwing instead of returning null means callers never receive a null storage. The lookup is
     * repeated on every operation.
     */
    public static EsStorage getEsStorage(){
        EsStorage esStorage = EsStorageFactory.getStorage(HR_REPORT_INDEX_REGIN);
        if (esStorage == null) {
            throw new KDBizException("getEsStorage_is_null");
        }
        return esStorage;
    }

    public static void createIndex(final String indexName){
        EsStorage esStorage = getEsStorage();
        // Only creation passes the region; the third argument is left null.
        esStorage.createIndex(HR_REPORT_INDEX_REGIN,indexName,null);
    }

    public static boolean deleteIndex(final String indexName){
        EsStorage esStorage = getEsStorage();
        // Returns the storage's own success flag.
        return esStorage.deleteIndex(indexName);
    }

    public static void batchSave(final String indexName, final EsBatchValue... dtoList){
        EsStorage esStorage = getEsStorage();
        // All documents are saved under the fixed type name.
        esStorage.batchSave(indexName,INDEX_TYPE_NAME,dtoList);
    }

    public static void deleteByQuery(final String indexName,List<QFilter> filters){
        // Rejects null filters but lets an empty list through, unlike queryByFilters.
        if(filters == null){
            throw new KDBizException("QFilters_can_not_be_null");
        }
        EsStorage esStorage = getEsStorage();
        esStorage.deleteByQuery(indexName,INDEX_TYPE_NAME,filters.stream().map(ReportEsStorageService::convertToEsFilter).collect(Collectors.toList()));
    }

    public static EsResultVo queryByFilters(final String indexName,final String[] selectFieldNames, List<QFilter> filters, boolean valueSort, int from, int size){
        // Both filters and selected fields must be non-empty before any storage lookup.
        if(filters == null || filters.isEmpty()){
            throw new KDBizException("QFilters_can_not_be_empty");
        }
        if(selectFieldNames == null || selectFieldNames.length == 0){
            throw new KDBizException("selectFields_can_not_be_empty");
        }
        EsStorage esStorage = getEsStorage();
        // The argument between the filters and valueSort is passed as null.
        return esStorage.query(indexName,INDEX_TYPE_NAME,selectFieldNames,filters.stream().map(ReportEsStorageService::convertToEsFilter).collect(Collectors.toList()),null,valueSort,from,size);
    }

    private static EsFilterField convertToEsFilter(QFilter qFilter){
        // Only the filter's own property, compare operator and value are read, and the value is
        // wrapped as a one-element array.
        return new EsFilterField(qFilter.getProperty(),qFilter.getCP(),new Object[]{qFilter.getValue()});
    }

    /**
     * An IOException propagates; isCacheServiceHeath catches it and reports false.
     */
    public static boolean ping()throws IOException{
        EsStorage esStorage = getEsStorage();
        return esStorage.ping();
    }

    public static boolean removeIndices(String indexPrefix){
        EsStorage esStorage = getEsStorage();
        return esStorage.removeIndices(indexPrefix);
    }

}
