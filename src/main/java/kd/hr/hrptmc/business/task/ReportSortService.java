/*
 * Groups reports by the database and application that hold their business entities, so that later
 * sorting work can run per database. Report ids resolve to their analysis objects. Each analysis
 * object resolves to the entity numbers joined to it, taken only from objects with
 * fisvirtualentity '0'. Each entity then resolves to a route key and business app number read from
 * its main entity metadata. Route keys are cached in an instance map shared by all lookups, so one
 * service instance reuses them across calls.
 */
package kd.hr.hrptmc.business.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.DBConfigUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class ReportSortService {
    private static final Log LOGGER = LogFactory.getLog(ReportSortService.class);
    /**
     * Maps entity number to route key and is filled by getDBRouteKey; an entry that holds an empty
     * key is read again from metadata on the next call.
     */
    private final Map<String, String> entityDbRouteCache = new HashMap<>(16);
    private final DBConfigUtil dbConfigUtil = new DBConfigUtil();
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    /**
     * Loads every report id from hrptmc_reportmanage with no filter; an empty table gives an empty
     * set.
     */
    public Set<Long> getAllRptPkSet() {
        HRBaseServiceHelper reportManageHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject[] ids = reportManageHelper.query("id", null);
        return Arrays.stream(ids).map(dyo -> dyo.getLong("id"))
                .collect(Collectors.toSet());
    }


    /**
     * 根据DBRouteKey 分组获取需要处理的实体数据
     */
    public Map<String, Map<Long, Set<String>>> batchRptEntityByDbRoute(Set<Long> rptIds) {
        //分析报表ID->分析对象ID
        Map<Long, Long> rptAnObjMap = getRptAnObjMap(rptIds);
        // 分析对象ID ->业务实体编码set
        Map<Long, Set<String>> anObjJoinEntity = getAnObjEntityMap(rptAnObjMap.values());
        //businessModel 数据库标识_ DBRouteKey ->分析对象ID ->业务实体编码set
        Map<String, Map<Long, Set<String>>> dbAnObjEntityMap = new HashMap<>(16);
        // The first pass builds a map of key to analysis object to entity numbers. The key joins
        // route key and app number, so route r1 and app a1 give "r1:a1". One analysis object can
        // land under several keys when its entities sit in different databases or apps.
        for (Map.Entry<Long, Set<String>> entry : anObjJoinEntity.entrySet()) {
            Long anObjPk = entry.getKey();
            try {
                Set<String> entityNumberSet = entry.getValue();

                //保存结果 key是dbRouteKey +":"+ appNumber
                for (String entityNumber : entityNumberSet) {
                    String dbRouteKey = getDBRouteKey(entityNumber);
                    String appNumber = getAppNumber(entityNumber);
                    String key = dbRouteKey + ":" + appNumber;
                    Map<Long, Set<String>> mapSetVal = MapCacheUtil.getMapMapVal(dbAnObjEntityMap, key);
                    Set<String> entitys = MapCacheUtil.getMapSetVal(mapSetVal, anObjPk);
                    entitys.add(entityNumber);
                    mapSetVal.put(anObjPk, entitys);
                    dbAnObjEntityMap.put(key, mapSetVal);
                }
            } catch (Exception e) {
                // A failing lookup for one entity abandons the rest of that analysis object's
                // entities, but the entries already added for it stay in the map.
                LOGGER.error("report_sort_data_sync fail joinentity dealFail: anObjPk:{}", anObjPk);
            }
        }


        // 数据库标识 ->报表ID ->业务实体编码set
        Map<String, Map<Long, Set<String>>> dbRptEntityMap = new HashMap<>(16);
        // The second pass registers, under each key, every report whose analysis object has
        // entities there. A report whose object spans two keys therefore appears in both groups.
        // Reports whose object has no joined entities, or fails the fisvirtualentity filter,
        // appear nowhere.
        for (Map.Entry<String, Map<Long, Set<String>>> dbEntry : dbAnObjEntityMap.entrySet()) {
            String dbRouteKey = dbEntry.getKey();
            Map<Long, Set<String>> anObjEntityMap = dbEntry.getValue();
            //判断所有报表在该数据库下，是否存在该分析主体的实体
            for (Map.Entry<Long, Long> entry : rptAnObjMap.entrySet()) {
                Long rptId = entry.getKey();
                Long anObjId = entry.getValue();
                if (anObjEntityMap.containsKey(anObjId)) {
                    Map<Long, Set<String>> rtpEntityMap = MapCacheUtil.getMapMapVal(dbRptEntityMap, dbRouteKey);
                    Set<String> entitys = MapCacheUtil.getMapSetVal(rtpEntityMap, rptId);
                    rtpEntityMap.put(rptId, entitys);
                    dbRptEntityMap.put(dbRouteKey, rtpEntityMap);
                }
            }
        }
        return dbRptEntityMap;
    }

    /**
     * Reads id and anobjid for the given reports; ids missing from the table are simply absent
     * from the map.
     */
    private static Map<Long, Long> getRptAnObjMap(Set<Long> rptIds) {
        HRBaseServiceHelper reportManageHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject[] rptDyos = reportManageHelper.queryOriginalArray("id,anobjid", new QFilter[]{new QFilter("id", "in", rptIds)});
        Map<Long, Long> rptAnObjMap = Arrays.stream(rptDyos).collect(Collectors
                .toMap(dyo -> dyo.getLong("id"),
                        dyo -> dyo.getLong("anobjid")));
        return rptAnObjMap;
    }

    private static Map<Long, Set<String>> getAnObjEntityMap(Collection<Long> anObjList) {
        // The early return also keeps the IN clause from being built with no values.
        if (anObjList.isEmpty()) {
            return Collections.emptyMap();
        }
        // The ids are inlined as comma-joined Long values, so only digits enter the SQL, and the
        // query runs on the hmp route.
        String anObjSql = "select fanobjid, fentitynumber, ftype from t_hrptmc_anobjjoinentity a where exists (select fid from t_hrptmc_analysisobject b where a.fanobjid = b.fid and b.fisvirtualentity = '0' and b.fid in ("
                + anObjList.stream().map(String::valueOf).collect(Collectors.joining(",")) + "))";
        Map<Long, Set<String>> anObjJoinEntity = new HashMap<>(16);
        HRDBUtil.query(DBRoute.of("hmp"), anObjSql, null, rs -> {
            // Each join row adds its entity number to its analysis object's set, so repeated
            // entity numbers collapse.
            while (rs.next()) {
                long anObjId = rs.getLong("fanobjid");
                Set<String> mapSetVal = MapCacheUtil.getMapSetVal(anObjJoinEntity, anObjId);
                mapSetVal.add(rs.getString("fentitynumber"));
                anObjJoinEntity.put(anObjId, mapSetVal);
            }
            return null;
        });
        return anObjJoinEntity;
    }

    /**
     * Returns true once an entity's route key differs from the first entity's and the two keys map
     * to different sharing ids. Keys that differ but share a sharing id count as one database, and
     * an empty or single-entity set gives false.
     */
    private boolean isDiffDBRoute(Set<String> entityNumbers) {
        String dbRouteKey = null;
        for (String entityNumber : entityNumbers) {
            String curDBRouteKey = getDBRouteKey(entityNumber);
            if (dbRouteKey == null) {
                dbRouteKey = curDBRouteKey;
            } else if (!dbRouteKey.equals(curDBRouteKey)) {
                // DBRouteKey不同时，查询数据中心 sharingids是否相同
                String sharingId = dbConfigUtil.getDBConfigSharingId(dbRouteKey);
                String curSharingId = dbConfigUtil.getDBConfigSharingId(curDBRouteKey);
                if (!sharingId.equals(curSharingId))

                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Blank input gives an empty string; otherwise the app number is read from metadata on every
     * call, without caching.
     */
    public String getAppNumber(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            return "";
        }
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        return dataEntityType.getBizAppNumber();
    }

    /**
     * Blank input gives an empty string. When the key is not cached, it is read from metadata and
     * stored. If no metadata is found, nothing is stored and the cached value is returned
     * unchanged, which is null for an entity never seen.
     */
    public String getDBRouteKey(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            return "";
        }
        String dbRouteKey = entityDbRouteCache.get(entityNumber);
        if (HRStringUtils.isEmpty(dbRouteKey)) {
            MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
            if (dataEntityType != null) {
                dbRouteKey = dataEntityType.getDBRouteKey();
                entityDbRouteCache.put(entityNumber, dbRouteKey);
            }
        }
        return dbRouteKey;
    }
}
