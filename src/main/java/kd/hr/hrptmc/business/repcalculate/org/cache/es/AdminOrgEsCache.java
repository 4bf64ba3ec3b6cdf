/*
 * Caches an administrative-org report tree in an Elasticsearch index named by page, and rebuilds
 * the tree on read. putCalResultIntoCache flattens the CalResult tree depth-first into one
 * document per org and stores the row meta through putRowMetaIntoCache. It then creates the index,
 * deletes the page's earlier documents and batch-saves the new ones. getCacheCalResult reads the
 * row meta back, fetches documents whose longOrgId matches the root org, relinks them by parent
 * id, trims levels and wraps the root in a ReportResult. All index access goes through
 * ReportEsStorageService.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache.es;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportRow;
import kd.hr.hrptmc.business.repcalculate.org.cache.AdminOrgCacheInterface;
import kd.hr.hrptmc.business.repcalculate.org.constants.ReportOrgConstants;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * description:行政组织报表缓存接口实现，ES方式
 */
public class AdminOrgEsCache implements AdminOrgCacheInterface, ReportOrgConstants {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgEsCache.class);

    // es索引前缀
    public static final String ES_INDEX_NAME_PREFIX = "es_report_tree_prefix_";

    @Override
    public ReportResult getCacheCalResult(String pageId, AdminOrgSummaryInfo adminOrgSummaryInfo) {
        if(HRStringUtils.isNotEmpty(pageId)){
            // A root org id of 0 falls back to the platform root org from OrgUnitServiceHelper.
            long parentOrgId = adminOrgSummaryInfo._getRootOrgId();
            if(parentOrgId == 0){
                parentOrgId = OrgUnitServiceHelper.getRootOrgId();
            }
            RowMeta rowMeta = buildRowMeta(pageId);
            // Without row meta the stored values arrays cannot be mapped to columns, so this is
            // treated as a cache miss.
            if(rowMeta == null){
                return null;
            }
            // Selects documents whose longOrgId is like the root id, reading at most 100000 hits
            // from offset 0.
            QFilter parentOrgIdFilter = new QFilter("longOrgId", "like",String.valueOf(parentOrgId));
            EsResultVo esResultVo = ReportEsStorageService.queryByFilters(getEsIndexName(pageId),getSelectFieldNames(),Lists.newArrayList(parentOrgIdFilter),true,0,100000);
            Map<Long, CalResult> calResultMapByEsDto = getCalResultMapByEsDto(esResultVo, rowMeta);
            if(calResultMapByEsDto != null){
                Integer returnLevel = CalResult.getReturnLevel(adminOrgSummaryInfo);
                // The returned tree is rooted at parentOrgId; if that org is not among the hits,
                // the result is null.
                CalResult parentResult = calResultMapByEsDto.get(parentOrgId);
                if(parentResult != null){
                    List<CalResult> childResultList = parentResult.getChildResultList();
                    if (childResultList != null){
                        for(CalResult child:childResultList){
                            // Only the root's direct children are trimmed. The bottom-null lookup
                            // uses the level below returnLevel, so a returnLevel of 2 passes 3,
                            // and a null returnLevel passes null.
                            CalResult.cutLevelData(child, returnLevel,CalResult.getBottomIsNull(adminOrgSummaryInfo,returnLevel == null ? null : returnLevel+1));
                        }
                    }
                    return new ReportResult(rowMeta,Lists.newArrayList(parentResult));
                }
            }
        }
        return null;
    }

    @Override
    public void putCalResultIntoCache(String pageId, RowMeta rowMeta, List<CalResult> calResults) {
        if(HRStringUtils.isNotEmpty(pageId)){
            List<EsBatchValue> dtoList = buildCacheList(pageId, calResults);
            // A null or empty list writes nothing, so whatever the index already holds stays.
            if(dtoList != null && !dtoList.isEmpty()){
                if(rowMeta != null){
                    // 保存rowMeta
                    putRowMetaIntoCache(pageId, rowMeta);
                    // The index is created before the delete-by-query and batch save that target
                    // it. Deleting by pageId first removes documents for orgs missing from the new
                    // tree.
                    QFilter pageIdFilter = new QFilter("pageId", "=", pageId);
                    // 创建索引
                    ReportEsStorageService.createIndex(getEsIndexName(pageId));
                    // 删除数据
                    ReportEsStorageService.deleteByQuery(getEsIndexName(pageId),Lists.newArrayList(pageIdFilter));
                    // 批量保存
                    ReportEsStorageService.batchSave(getEsIndexName(pageId),dtoList.toArray(new EsBatchValue[0]));
                }
            }
        }
    }

    @Override
    public boolean cleanCalResultCache(String pageId) {
        if(HRStringUtils.isNotEmpty(pageId)){
            // Drops the page's whole index. An empty pageId returns true without touching storage.
            return ReportEsStorageService.deleteIndex(getEsIndexName(pageId));
        }
        return true;
    }

    @Override
    public boolean clearCalResultCache(String index) {
        if(HRStringUtils.isNotEmpty(index)){
            // The argument goes to removeIndices as its prefix parameter. Empty input returns
            // true.
            return ReportEsStorageService.removeIndices(index);
        }
        return true;
    }

    @Override
    public boolean isCacheServiceHeath() {
        // Any exception here, including the KDBizException thrown when no storage exists, is
        // logged and reported as unhealthy.
        try{
            return ReportEsStorageService.ping();
        }catch (Exception e){
            LOGGER.error("es_ping_error_{}", ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    private String getEsIndexName(String pageId){
        return ES_INDEX_NAME_PREFIX + pageId;
    }

    private static String[] getSelectFieldNames(){
        // pageId is stored but not read back; these four fields are all that
        // getCalResultMapByEsDto uses.
        return new String[]{"orgId","parentOrgId","longOrgId","values"};
    }

    /**
     * Returns null for null input. The expected size counts only top-level results, so the list
     * grows as descendants are added.
     */
    public List<EsBatchValue> buildCacheList(String pageId,List<CalResult> calResults){
        if(calResults == null){
            return null;
        }
        List<EsBatchValue> cacheList = Lists.newArrayListWithExpectedSize(calResults.size());
        for(CalResult calResult : calResults){
            putCalResultIntoEsCacheList(pageId,cacheList,calResult);
        }
        return cacheList;
    }

    /**
     * Pre-order walk: the parent is added before its children, so root A with children B (which
     * has child D) and C yields A, B, D, C.
     */
    private void putCalResultIntoEsCacheList(String pageId,List<EsBatchValue> list,CalResult calResult){
        EsBatchValue esValue = convertToEsDto(pageId,calResult);
        list.add(esValue);
        List<CalResult> childResultList = calResult.getChildResultList();
        if(childResultList != null && !childResultList.isEmpty()){
            for(CalResult child: childResultList){
                putCalResultIntoEsCacheList(pageId,list,child);
            }
        }
    }

    private EsBatchValue convertToEsDto(String pageId, CalResult calResult){
        EsPropertyValue[] propertyValues = new EsPropertyValue[5];
        propertyValues[0] = new EsPropertyValue("orgId", EsDataType.LONG,calResult.getOrgId());
        propertyValues[1] = new EsPropertyValue("parentOrgId", EsDataType.LONG,calResult.getParentOrgId());
        propertyValues[2] = new EsPropertyValue("longOrgId", EsDataType.TEXT,calResult.getLongOrgId());
        propertyValues[3] = new EsPropertyValue("pageId", EsDataType.TEXT,pageId);
        Object[] values = null;
        Row rowData = calResult.getRowData();
        // An AbstractRow hands over its values array directly; other rows are copied cell by cell.
        // A row of size 0 leaves values null, so slot 4 of the document stays null.
        if(rowData instanceof AbstractRow){
            values = ((AbstractRow) rowData).values();
        } else if(rowData.size() != 0){
            values = new Object[rowData.size()];
            for(int i=0;i<rowData.size();i++){
                values[i] = rowData.get(i);
            }
        }
        if(values != null){
            // Each cell is stored as String.valueOf with nulls kept, so types are lost. An Integer
            // 5 comes back from the cache as "5".
            propertyValues[4] = new EsPropertyValue("values", EsDataType.ARRAY,Arrays.stream(values).map(s -> {
                if(s != null){
                    return String.valueOf(s);
                }
                return null;
            }).toArray());
        }
        // orgId doubles as the batch value's id.
        return new EsBatchValue(calResult.getOrgId(),propertyValues);
    }

    /**
     * 组装返回Map，注意：rowMeta的项必须与values数组项对应
     */
    private Map<Long,CalResult> getCalResultMapByEsDto(EsResultVo esResultVo,RowMeta rowMeta){
        // Builds the tree in one pass whatever order the hits arrive in. A node whose parent is
        // already present is attached at once; otherwise it waits in childrenTempMap under its
        // parent id until that parent arrives.
        List<Map<String,Object>> resultData = esResultVo.getResultData();
        if(resultData != null){
            Map<Long,CalResult> resultTempMap = Maps.newHashMapWithExpectedSize(resultData.size());
            Map<Long,List<CalResult>> childrenTempMap = Maps.newHashMapWithExpectedSize(resultData.size());
            for(Map<String,Object> dataMap : resultData){
                CalResult calResult = new CalResult();
                // A missing orgId or parentOrgId stays null rather than failing to parse.
                calResult.setOrgId(dataMap.get("orgId") != null?Long.parseLong(String.valueOf(dataMap.get("orgId"))):null);
                calResult.setParentOrgId(dataMap.get("parentOrgId") != null?Long.parseLong(String.valueOf(dataMap.get("parentOrgId"))):null);
                List<String> valueList = (List<String>) dataMap.get("values");
                Object[] values;
                if(valueList != null){
                    values = valueList.toArray();
                }else{
                    // With no stored values the row gets one null cell per rowMeta field.
                    values = new Object[rowMeta.getFieldCount()];
                }
                ReportRow row = new ReportRow(rowMeta,values);
                calResult.setRowData(row);
                resultTempMap.put(calResult.getOrgId(),calResult);
                CalResult parent = resultTempMap.get(calResult.getParentOrgId());
                if (parent == null) {
                    // putIfAbsent guarantees the list exists, so computeIfPresent always appends
                    // to it.
                    childrenTempMap.putIfAbsent(calResult.getParentOrgId(), Lists.newArrayListWithExpectedSize(10));
                    childrenTempMap.computeIfPresent(calResult.getParentOrgId(), (key, value) -> {
                        value.add(calResult);
                        return value;
                    });
                } else {
                    parent.addChildResult(calResult);
                }
                // Example: B (parent A) arrives first and waits under A. When A arrives, it takes
                // [B] as its child list and the entry is removed. When C (parent A) arrives later,
                // it is added directly to A.
                calResult.setChildResultList(childrenTempMap.get(calResult.getOrgId()));
                childrenTempMap.remove(calResult.getOrgId());
            }
            // Every hit is in the map. Nodes whose parent never arrived stay unattached but can
            // still be looked up.
            return resultTempMap;
        }
        return null;
    }
}
