/*
 * Keeps a time-sliced history of an analysis object's configuration in the hrptmc_anobjconfighis
 * entity, with one row per version whose validity runs from starttime up to but not including
 * endtime. Saving opens a new version that starts now and runs to a far-future end, and closes the
 * version with the latest start at that same instant. If an object that already exists has no
 * versions yet, saving first writes a version for its stored configuration, covering its creation
 * time up to now. Reading picks the row whose window contains a given time and parses its JSON
 * columns back into model lists. Deleting objects ends their open versions at the deletion time.
 */
package kd.hr.hrptmc.business.anobj;

import com.alibaba.fastjson.JSON;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.AnObjHisVersionConfigBo;
import kd.hr.hrptmc.common.model.anobj.EntityRelationBo;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.PivotIndexFieldBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * Used as a singleton through getInstance, since the constructor is private.
 */
public class AnObjHisVersionService {

    private final String ENTITY_AN_OBJ_CONFIG_HIS = "hrptmc_anobjconfighis";
    private final String AN_OBJ_ID = "anobjid";
    private final String START_TIME = "starttime";
    private final String END_TIME = "endtime";
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_AN_OBJ_CONFIG_HIS);
    private final HRBaseServiceHelper anObjHelper = new HRBaseServiceHelper("hrptmc_analyseobject");
    private static final Log LOGGER = LogFactory.getLog(AnObjHisVersionService.class);
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AnObjHisVersionService service = null;

    private AnObjHisVersionService() {
    }

    /**
     * The unlocked null check serves the common path, and the second check inside the class lock
     * makes sure two threads racing on the first call create only one instance.
     */
    public static AnObjHisVersionService getInstance() {
        if (service == null) {
            synchronized (AnObjHisVersionService.class) {
                if (service == null) {
                    service = new AnObjHisVersionService();
                }
            }
        }
        return service;
    }

    /**
     * 根据分析对象id以及查询时间，查询生效的配置版本的分析对象配置
     * @param anObjId 分析对象id
     * @param versionTime 版本时间
     * @return 配置版本的分析对象配置
     */
    public AnObjHisVersionConfigBo getAnObjHisVersionConfigBo(long anObjId, Date versionTime) {
        // The window is half-open, so contiguous versions never both match: with versions [t0, t1)
        // and [t1, far future), a versionTime equal to t1 matches only the second. Returns null
        // when no version covers the time, for example a time before the first version's start.
        QFilter qFilter = new QFilter("anobjid", "=", anObjId);
        qFilter.and(new QFilter("starttime", "<=", versionTime));
        qFilter.and(new QFilter("endtime", ">", versionTime));
        DynamicObject versionDy = helper.loadDynamicObject(qFilter);
        if (versionDy == null) {
            return null;
        }
        String anObjName = versionDy.getLocaleString("name").getLocaleValue();
        String anObjNumber = versionDy.getString("number");
        String objectType = versionDy.getString("objecttype");
        String queryFieldStr = versionDy.getString("queryfield");
        String joinEntityStr = versionDy.getString("joinentity");
        String entityRelationStr = versionDy.getString("entityrelation");
        String calculateFieldStr = versionDy.getString("calculatefield");
        String pivotIndexStr = versionDy.getString("pivotindexes");
        String groupFieldStr = versionDy.getString("groupfields");
        String dataFilter = versionDy.getString("datafilter");
        AnObjHisVersionConfigBo anObjHisVersionConfigBo = new AnObjHisVersionConfigBo();
        anObjHisVersionConfigBo.setAnObjId(anObjId);
        anObjHisVersionConfigBo.setAnObjNumber(anObjNumber);
        anObjHisVersionConfigBo.setAnObjName(anObjName);
        anObjHisVersionConfigBo.setObjectType(objectType);
        // Query fields and join entities are parsed without an emptiness check. The four optional
        // columns below are parsed only when non-empty, so an empty column leaves that property of
        // the result at its default; setConfigData writes those columns only for non-null lists.
        List<QueryFieldBo> queryFieldBos = JSON.parseArray(queryFieldStr, QueryFieldBo.class);
        anObjHisVersionConfigBo.setQueryFieldBos(queryFieldBos);
        List<JoinEntityBo> joinEntityBos = JSON.parseArray(joinEntityStr, JoinEntityBo.class);
        anObjHisVersionConfigBo.setJoinEntityBos(joinEntityBos);
        if (HRStringUtils.isNotEmpty(entityRelationStr)) {
            List<EntityRelationBo> entityRelationBos = JSON.parseArray(entityRelationStr, EntityRelationBo.class);
            anObjHisVersionConfigBo.setEntityRelationBos(entityRelationBos);
        }
        if (HRStringUtils.isNotEmpty(calculateFieldStr)) {
            List<CalculateFieldBo> calculateFieldBos = JSON.parseArray(calculateFieldStr, CalculateFieldBo.class);
            anObjHisVersionConfigBo.setCalculateFieldBos(calculateFieldBos);
        }
        if (HRStringUtils.isNotEmpty(pivotIndexStr)) {
            List<PivotIndexFieldBo> pivotIndexFieldBos = JSON.parseArray(pivotIndexStr, PivotIndexFieldBo.class);
            anObjHisVersionConfigBo.setPivotIndexes(pivotIndexFieldBos);
        }
        if (HRStringUtils.isNotEmpty(groupFieldStr)) {
            List<AnObjGroupField> groupFields = JSON.parseArray(groupFieldStr, AnObjGroupField.class);
            anObjHisVersionConfigBo.setGroupFields(groupFields);
        }
        anObjHisVersionConfigBo.setDataFilter(dataFilter);
        return anObjHisVersionConfigBo;
    }

    /**
     * 保存分析对象配置版本信息
     * @param anObjDy 分析对象
     * @param objectType 分析对象类型
     * @param joinEntityBos 关联实体集合
     * @param entityRelations 实体关联
     * @param queryFieldBos 查询字段集合
     * @param calculateFieldBos 计算字段集合
     * @param pivotIndexFieldBos 分析指标集合
     * @param groupFields 分组维度集合
     * @param dataFilter 数据过滤范围
     */
    public void saveAnObjHisVersionConfigBo(DynamicObject anObjDy, String objectType,
                                        List<JoinEntityBo> joinEntityBos,
                                        List<EntityRelationBo> entityRelations,
                                        List<QueryFieldBo> queryFieldBos,
                                        List<CalculateFieldBo> calculateFieldBos,
                                        List<PivotIndexFieldBo> pivotIndexFieldBos,
                                        List<AnObjGroupField> groupFields,
                                        String dataFilter) {
        try {
            // The new version is built in memory first so its start time can also become the end
            // time of the previous version. Both versions then share exactly one instant, with no
            // gap or overlap.
            long anObjId = anObjDy.getLong("id");
            DynamicObject versionDy = helper.generateEmptyDynamicObject();
            versionDy.set(AN_OBJ_ID, anObjId);
            versionDy.set("name", anObjDy.get("name"));
            versionDy.set("number", anObjDy.get("number"));
            versionDy.set("objecttype", objectType);
            versionDy.set("datafilter", dataFilter);
            setConfigData(versionDy, joinEntityBos, entityRelations, queryFieldBos,
                    calculateFieldBos, pivotIndexFieldBos, groupFields);
            versionDy.set(START_TIME, new Date());
            Calendar calendar = Calendar.getInstance();
            // Calendar months count from zero, so 11 is the last month, and the current time of
            // day is kept in the stored end.
            calendar.set(2999, 11, 31);
            versionDy.set(END_TIME, calendar.getTime());
            versionDy.set("creator", RequestContext.get().getCurrUserId());
            // Fetches the version with the latest start time, whatever its end. Its end is moved
            // to the new start, and it is saved before the new row.
            DynamicObject lastVersionDy = helper.queryOne("starttime, endtime",
                    new QFilter[]{new QFilter(AN_OBJ_ID, "=", anObjId)},
                    "starttime desc");
            if (lastVersionDy != null) {
                lastVersionDy.set(END_TIME, versionDy.getDate(START_TIME));
                helper.saveOne(lastVersionDy);
            } else {
                // With no earlier version, an object read from the database existed before any
                // version was recorded, so its stored configuration is saved first as an original
                // version. A brand-new object skips this step, and its first version is the new
                // one.
                if (anObjDy.getDataEntityState().getFromDatabase()) {
                    generateOriginalVersion(anObjId, anObjDy, versionDy);
                }
            }
            helper.saveOne(versionDy);
        } catch (Exception exception) {
            LOGGER.error("AnObjHisVersionService saveAnObjHisVersionConfigBo error: ", exception);
            throw new KDBizException(ResManager.loadKDString(
                    "保存失败，分析对象配置版本记录异常。",
                    "AnObjHisVersionService_1",
                    "hrmp-hrptmc-business"));
        }
    }

    /**
     * 首次保存时，新建一条默认的原先配置的分析对象版本
     */
    private void generateOriginalVersion(long anObjId, DynamicObject anObjDy, DynamicObject versionDy) {
        // Reads the object's row and its related configuration from storage through the other
        // services, not from the passed anObjDy.
        DynamicObject originalAnObjDy = anObjHelper.queryOne(
                "id, name, number, objecttype, datafilter",
                new QFilter[]{new QFilter("id", "=", anObjId)});
        DynamicObject originVersionDy = helper.generateEmptyDynamicObject();
        originVersionDy.set(AN_OBJ_ID, anObjId);
        originVersionDy.set("name", originalAnObjDy.get("name"));
        originVersionDy.set("number", originalAnObjDy.get("number"));
        originVersionDy.set("objecttype", originalAnObjDy.get("objecttype"));
        originVersionDy.set("datafilter", originalAnObjDy.get("datafilter"));
        List<JoinEntityBo> originalJoinEntities = AnalyseObjectService.getInstance()
                .queryAndAssembleJoinEntities(anObjId);
        List<EntityRelationBo> originalRelations = AnalyseObjectService.getInstance()
                .queryAndAssembleEntityRelations(anObjId);
        List<QueryFieldBo> originalQueryFields = AnalyseObjectService.getInstance()
                .queryAndAssembleQueryFields(anObjId);
        List<CalculateFieldBo> originalCalculateFields = CalculateFieldService.getInstance()
                .loadCalFieldsByAnObjIdForBo(anObjId, false);
        DynamicObject[] pivotConfigDys = AnalyseObjectService.getInstance().queryAnObjPivotDys(anObjId);
        // Pivot indexes are resolved against the query fields and calculated fields loaded just
        // above, so those must be loaded first.
        List<PivotIndexFieldBo> originalPivotIndexes = AnalyseObjectService.getInstance()
                .getAnalysePivotIndexes(pivotConfigDys, originalQueryFields, originalCalculateFields, false);
        List<AnObjGroupField> originalGroupFields = AnObjGroupFieldService.getInstance()
                .getGroupFields(anObjId, originalQueryFields);
        setConfigData(originVersionDy, originalJoinEntities, originalRelations, originalQueryFields,
                originalCalculateFields, originalPivotIndexes, originalGroupFields);
        // The original version covers the span from the object's creation time up to the new
        // version's start, and is credited to the same creator as the new version.
        originVersionDy.set(START_TIME, anObjDy.getDate("createtime"));
        originVersionDy.set(END_TIME, versionDy.getDate(START_TIME));
        originVersionDy.set("creator", versionDy.getLong("creator"));
        helper.saveOne(originVersionDy);
    }

    /**
     * 设置版本的字段数据
     * @param versionDy 版本单据
     * @param joinEntityBos 关联实体集合
     * @param entityRelations 实体关联
     * @param queryFieldBos 查询字段集合
     * @param calculateFieldBos 计算字段集合
     * @param pivotIndexFieldBos 分析指标集合
     * @param groupFields 分组维度集合
     */
    private void setConfigData(DynamicObject versionDy,
                               List<JoinEntityBo> joinEntityBos,
                               List<EntityRelationBo> entityRelations,
                               List<QueryFieldBo> queryFieldBos,
                               List<CalculateFieldBo> calculateFieldBos,
                               List<PivotIndexFieldBo> pivotIndexFieldBos,
                               List<AnObjGroupField> groupFields) {
        // The first three lists are always serialized, even when null. The last three are written
        // only when non-null, so a null list leaves that column empty and the reader skips it.
        versionDy.set("joinentity", SerializationUtils.toJsonString(joinEntityBos));
        versionDy.set("entityrelation", SerializationUtils.toJsonString(entityRelations));
        versionDy.set("queryfield", SerializationUtils.toJsonString(queryFieldBos));
        if (calculateFieldBos != null) {
            versionDy.set("calculatefield", SerializationUtils.toJsonString(calculateFieldBos));
        }
        if (pivotIndexFieldBos != null) {
            versionDy.set("pivotindexes", SerializationUtils.toJsonString(pivotIndexFieldBos));
        }
        if (groupFields != null) {
            versionDy.set("groupfields", SerializationUtils.toJsonString(groupFields));
        }
    }

    /**
     * 删除分析对象时，修改配置版本生效的结束时间
     * @param anObjIds 分析对象id
     */
    public void updateVersionWhenDeleteAnObj(List<Object> anObjIds) {
        Calendar calendar = Calendar.getInstance();
        // Midnight with zero milliseconds is the earliest instant of the marker day, so the >=
        // filter catches open versions whatever time of day they were saved at.
        calendar.set(2999, 11, 31, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date forever = calendar.getTime();
        // Only rows whose endtime falls on the far-future marker day (saved with the time of day
        // of their save) are changed. Versions that were already closed keep their end time.
        DynamicObject[] lastVersionDys = helper.query("anobjid, starttime, endtime",
                new QFilter[]{
                        new QFilter(AN_OBJ_ID, "in", anObjIds),
                        new QFilter(END_TIME, ">=", forever)
                });
        if (lastVersionDys.length > 0) {
            // All matched versions get the same end time, and nothing is saved when none match.
            Date now = new Date();
            for (DynamicObject lastVersionDy : lastVersionDys) {
                lastVersionDy.set("endtime", now);
            }
            helper.save(lastVersionDys);
        }
    }

}
