/*
 * Reads an analysis object's stored setup and turns it into business objects and a complex-object
 * context for report queries: its joined entities, query fields, entity relations, data filter and
 * pivot settings. A lazily created singleton holds one HRBaseServiceHelper per main table, and
 * other tables are reached through helpers built inside the methods that need them.
 * getComplexObjContext drives the main path: it assembles join entities, query fields, relations
 * and calculated fields, converts the object's data filter against the query fields, and hands all
 * of them to ReportComplexObjTransferUtil. A second path scans the reports built on an object to
 * collect the field aliases they use. That result is kept in the app cache until
 * removeRefByReportFieldAliasCache drops it. Pivot methods cross a dimension's values with index
 * fields into stored rows, then turn those rows into generated index field descriptions.
 */
package kd.hr.hrptmc.business.anobj;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.HRFilterUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.business.common.DateTimeFieldTimeZoneUtil;
import kd.hr.hrptmc.business.repcalculate.model.RepQueryConfigBo;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjPivotBo;
import kd.hr.hrptmc.common.model.anobj.EntityRelationBo;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.PivotIndexFieldBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;
import kd.hr.hrptmc.common.util.ReportComplexObjTransferUtil;

/**
 * Holds only final table helpers set in the constructor, so the one shared instance serves all
 * callers.
 */
public class AnalyseObjectService implements AnalyseObjectConstants {

    private static final Log LOGGER = LogFactory.getLog(AnalyseObjectService.class);
    /**
     * Each helper is bound to one table: the analysis object header, its join entities, query
     * fields, entity relations and pivot rows.
     */
    private final HRBaseServiceHelper analyseObjectHelper;
    private final HRBaseServiceHelper joinEntityHelper;
    private final HRBaseServiceHelper queryFieldHelper;
    private final HRBaseServiceHelper entityRelationHelper;
    /**
     * Used with find(), the anchored pattern only tests whether a string starts with a digit, e.g.
     * "1001" matches and "A1" does not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9]");
    private final HRBaseServiceHelper pivotHelper;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AnalyseObjectService service = null;

    private AnalyseObjectService() {
        this.analyseObjectHelper = new HRBaseServiceHelper("hrptmc_analyseobject");
        this.joinEntityHelper = new HRBaseServiceHelper("hrptmc_anobjjoinentity");
        this.queryFieldHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
        this.entityRelationHelper = new HRBaseServiceHelper("hrptmc_anobjentityrel");
        this.pivotHelper = new HRBaseServiceHelper("hrptmc_anobjpivot");
    }

    public static AnalyseObjectService getInstance() {
        // The unsynchronised read skips the lock once the instance exists. The second check inside
        // the lock stops two threads that both saw null from each building an instance.
        if (service == null) {
            synchronized (AnalyseObjectService.class) {
                if (service == null) {
                    service = new AnalyseObjectService();
                }
            }
        }
        return service;
    }

    /**
     * 根据字段标识,获取对应字段id
     *
     * @param fieldAliasList       String 字段标识
     * @param reportId             Long 报表id
     * @return Map<String, Long>
     */
    public Map<String, Long> queryFieldIdByFieldAlias(long reportId, List<String> fieldAliasList) {
        // The report is first resolved to its analysis object, so only that object's aliases are
        // matched. Aliases with no stored field are absent from the map, and Collectors.toMap
        // throws IllegalStateException if two rows share an alias.
        Long anObjId = ReportManageService.getAnObjId(reportId);
        DynamicObjectCollection fieldDys = this.queryFieldHelper.queryOriginalCollection(
            "id, fieldalias", new QFilter[]{new QFilter("fieldalias", "in", fieldAliasList),
                new QFilter("anobj", "=", anObjId)});
        return fieldDys.stream().collect(Collectors.toMap(field ->
            field.getString("fieldalias"), field -> field.getLong("id")));
    }

    /**
     * 根据字段标识,获取当前分析对象下所有的行政组织(员工信息)字段id
     */
    public Map<String, Long> queryAdminOrgFieldIdByFieldAlias(long reportId, List<String> fieldAliasList) {
        // Same lookup as queryFieldIdByFieldAlias, narrowed by complextype to admin-org fields, so
        // a listed alias of another type is left out of the map.
        Long anObjId = ReportManageService.getAnObjId(reportId);
        DynamicObjectCollection fieldDys = this.queryFieldHelper.queryOriginalCollection(
                "id, fieldalias", new QFilter[]{new QFilter("fieldalias", "in", fieldAliasList),
                new QFilter("complextype", "=", FieldComplexType.ADMIN_ORG.getValue()),
                new QFilter("anobj", "=", anObjId)});
        return fieldDys.stream().collect(Collectors.toMap(field ->
                field.getString("fieldalias"), field -> field.getLong("id")));
    }

    /**
     * Drops the entry filled by getRefByReportFieldAliasCollection, so the next call rebuilds it
     * from the reports. A null or zero id is ignored because no entry is ever stored for it.
     */
    public void removeRefByReportFieldAliasCache(Long anObjId) {
        if (anObjId == null || anObjId == 0L) {
            return;
        }
        IAppCache appCache = AppCache.get("hrptmc");
        appCache.remove("AnObjFieldRefByReport#" + anObjId);
    }

    /**
     * Read-through cache: a hit returns the stored set, and a miss computes
     * getRefByReportFieldAliasList and stores it under the same key that
     * removeRefByReportFieldAliasCache clears. A null or zero id returns an empty set without
     * touching the cache.
     */
    public Set<String> getRefByReportFieldAliasCollection(Long anObjId) {
        Set<String> refFields = Sets.newHashSetWithExpectedSize(16);
        if (anObjId == null || anObjId == 0L) {
            return refFields;
        }
        IAppCache appCache = AppCache.get("hrptmc");
        // A null result here means a miss, which sends control on to the rebuild below.
        refFields = appCache.get("AnObjFieldRefByReport#" + anObjId, Set.class);
        if (refFields != null) {
            return refFields;
        }
        Set<String> refByReportFieldAliasList = getRefByReportFieldAliasList(anObjId);
        appCache.put("AnObjFieldRefByReport#" + anObjId, refByReportFieldAliasList);
        return refByReportFieldAliasList;
    }

    /**
     * 查询分析对象信息
     *
     * @param anObjId anObjId
     * @return DynamicObject
     */
    public DynamicObject loadAnObjDy(Long anObjId) {
        // Loads the full record, unlike the getAnObjDy overloads, which read only a few columns.
        return this.analyseObjectHelper.loadSingle(anObjId);
    }

    /**
     * 查询分析对象信息
     *
     * @param anObjId anObjId
     * @return DynamicObject
     */
    public DynamicObject getAnObjDy(Long anObjId) {
        // Reads only name, number and objecttype for the object with this id.
        QFilter qFilter = new QFilter("id", "=", anObjId);
        return this.analyseObjectHelper.queryOriginalOne(
            "name,number,objecttype", new QFilter[]{qFilter});
    }

    /**
     * 查询分析对象信息
     *
     * @param number 分析对象编码
     * @return DynamicObject
     */
    public DynamicObject getAnObjDy(String number) {
        // Uses queryOne rather than queryOriginalOne, and reads id, name and number for the object
        // with this code.
        QFilter qFilter = new QFilter("number", "=", number);
        return this.analyseObjectHelper.queryOne(
                "id,name,number", new QFilter[]{qFilter});
    }

    /**
     * 根据名称查询分析对象信息
     *
     * @param name name
     * @return DynamicObject
     */
    public DynamicObject getAnObjDyByName(String name) {
        // Matches the name exactly; getAnObjDysStartWithName does pattern matching.
        QFilter qFilter = new QFilter("name", "=", name);
        return this.analyseObjectHelper.queryOriginalOne(
                "id,name,number,objecttype", new QFilter[]{qFilter});
    }

    /**
     * 按名称前缀和后缀模糊查询分析对象，按名称倒序
     *
     * @param prefix 前缀
     * @param suffix 后缀
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection getAnObjDysStartWithName(String prefix, String suffix) {
        // Builds a LIKE pattern prefix%suffix, e.g. prefix "Staff" and suffix "copy" match "Staff
        // report copy". Results are sorted by name, descending.
        QFilter qFilter = new QFilter("name", "like", prefix + "%" + suffix);
        return this.analyseObjectHelper.queryOriginalCollection(
                "id,name,number,objecttype", new QFilter[]{qFilter}, "name DESC");
    }

    /**
     * 查询分析对象字段所属的分析对象ID
     *
     * @param anObjFieldId 分析对象字段id
     * @return Long
     */
    public Long getAnObjId(long anObjFieldId) {
        // Looks up the field row by id and returns its owning object id, or null when no field row
        // came back.
        QFilter qFilter = new QFilter("id", "=", anObjFieldId);
        DynamicObject fieldDy = this.queryFieldHelper.queryOriginalOne("anobj", new QFilter[]{qFilter});
        if (fieldDy == null) {
            return null;
        }
        return fieldDy.getLong("anobj");
    }

    /**
     * 判断分析对象是否存在
     *
     * @param name 分析对象名称
     * @return boolean
     */
    public boolean isAnObjExist(String name) {
        // Checks existence by exact name only, regardless of the object's number or type.
        QFilter qFilter = new QFilter("name", "=", name);
        return this.analyseObjectHelper.isExists(qFilter);
    }

    /**
     * 查询分析对象关联实体
     *
     * @param anObjId anObjId
     * @return DynamicObject[]
     */
    public DynamicObject[] loadJoinEntities(Long anObjId) {
        // Full join-entity rows, which queryAndAssembleJoinEntities turns into JoinEntityBo
        // objects.
        QFilter[] qFilters = new QFilter[]{new QFilter("anobj", "=", anObjId)};
        return this.joinEntityHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * 查询分析对象关联字段
     *
     * @param anObjId anObjId
     * @return DynamicObject[]
     */
    public DynamicObject[] loadQueryFields(Long anObjId) {
        // Full field rows of one object, which queryAndAssembleQueryFields(Long) builds on.
        QFilter[] qFilters = new QFilter[]{new QFilter("anobj", "=", anObjId)};
        return this.queryFieldHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * 判断分析对象的对象类型是否为虚拟实体或文件分析
     *
     * @param anObjId 分析对象ID
     * @return {@link Boolean}
     */
    public boolean isVirtualEntityAnObj(Long anObjId) {
        // Reads only objecttype and delegates to the string overload.
        DynamicObject anObjDy = this.analyseObjectHelper.queryOriginalOne("objecttype", anObjId);
        return isVirtualEntityAnObj(anObjDy.getString("objecttype"));
    }

    /**
     * 判断分析对象的对象类型是否为虚拟实体或文件分析
     *
     * @param objectType 分析对象的对象类型
     * @return {@link Boolean}
     */
    public boolean isVirtualEntityAnObj(String objectType) {
        // Both virtual entities and file sources count as virtual, so file-source objects take the
        // virtual-entity branches elsewhere in this class.
        return HRStringUtils.equals(objectType, "virtualentity")
                || HRStringUtils.equals(objectType, "filesource");
    }

    /**
     * 判断分析对象的对象类型是否为文件分析
     *
     * @param anObjId 分析对象ID
     * @return {@link Boolean}
     */
    public boolean isFileSourceAnObj(Long anObjId) {
        // A missing object gives false here. Only "filesource" counts, not "virtualentity".
        DynamicObject anObjDy = this.analyseObjectHelper.queryOriginalOne("objecttype", anObjId);
        return anObjDy != null && HRStringUtils.equals(anObjDy.getString("objecttype"), "filesource");
    }

    /**
     * 判断分析对象集合中是否存在对象类型为文件分析的分析对象
     *
     * @param anObjIds 分析对象ID集合
     * @return {@link Boolean}
     */
    public boolean isFileSourceAnObjs(Set<Long> anObjIds) {
        // One query covers all ids. The result is true as soon as any returned object is a file
        // source, and false for an empty result.
        DynamicObjectCollection anObjDys = this.analyseObjectHelper.queryOriginalCollection(
                "objecttype", new QFilter[]{new QFilter("id", "in", anObjIds)});
        return anObjDys.stream().anyMatch(anObjDy -> HRStringUtils.equals("filesource",
                anObjDy.getString("objecttype")));
    }

    /**
     * 查询分析对象主实体
     *
     * @param anObjId anObjId
     * @return String 主实体编码
     */
    public String getMainEntityNumber(Long anObjId) {
        // Filters to the join row of type "main" and returns its entity number.
        QFilter[] qFilters = new QFilter[]{new QFilter("anobj", "=", anObjId),
                new QFilter("type", "=", "main")};
        DynamicObject dy = this.joinEntityHelper.queryOriginalOne("entitynumber", qFilters);
        return dy.getString("entitynumber");
    }

    /**
     * 根据fieldAlias查询分析对象字段维度等级
     *
     * @param anObjId anObjId
     * @param fieldAlias 字段别名
     * @return DynamicObjectCollection[dimcount, isbigdatatable]
     */
    public DynamicObjectCollection queryFieldDimCount(Long anObjId, Set<String> fieldAlias) {
        // Reads the dimension count and the big-data flag through the dimcount reference, for the
        // listed aliases of one object.
        QFilter qFilter = new QFilter("anobj", "=", anObjId);
        QFilter qFilter2 = new QFilter("fieldalias", "in", fieldAlias);
        return this.queryFieldHelper.queryOriginalCollection(
            "id, fieldalias, dimcount.dimcount, dimcount.isbigdatatable", new QFilter[]{qFilter, qFilter2});
    }

    /**
     * 查询分析对象实体关联条件配置
     *
     * @param anObjId anObjId
     * @return DynamicObject[]
     */
    public DynamicObject[] loadEntityRelations(Long anObjId) {
        // Full relation rows, including the joinconditions entries that
        // queryAndAssembleEntityRelations reads.
        QFilter[] qFilters = new QFilter[]{new QFilter("anobj", "=", anObjId)};
        return this.entityRelationHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * 查询并组装分析对象关联实体信息
     *
     * @param anObjId 分析对象ID
     * @return JoinEntityBo
     */
    public List<JoinEntityBo> queryAndAssembleJoinEntities(Long anObjId) {
        // Names for ordinary entities come from the entity-metadata table in one batch query.
        // Virtual objects skip that query and take their name from the virtual entity table after
        // the loop.
        DynamicObject[] joinEntityCol = this.loadJoinEntities(anObjId);
        // getInstance returns this same singleton.
        boolean virtualEntityAnObj = AnalyseObjectService.getInstance().isVirtualEntityAnObj(anObjId);
        List<JoinEntityBo> joinEntities = Lists.newArrayListWithCapacity(joinEntityCol.length);
        Map<String, String> entityNumMap = Maps.newHashMapWithExpectedSize(16);
        if (!virtualEntityAnObj) {
            // 实体显示名称
            Set<String> entityNums = Arrays.stream(joinEntityCol).map(
                    dy -> dy.getString("entitynumber")).collect(Collectors.toSet());
            HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
            DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection("number, name",
                    new QFilter[]{new QFilter("number", "in", entityNums)});
            entityNumMap = entityDys.stream().collect(Collectors.toMap(dy ->
                    dy.getString("number"), dy -> dy.getString("name")));
        }
        for (DynamicObject joinEntityDy : joinEntityCol) {
            JoinEntityBo joinEntity = new JoinEntityBo();
            joinEntity.setId(joinEntityDy.getString("id"));
            joinEntity.setAnObjId(joinEntityDy.getDynamicObject("anobj").getString("id"));
            String type = joinEntityDy.getString("type");
            String longNumber = joinEntityDy.getString("longnumber");
            // A missing longnumber is derived: the main entity becomes the root "0", and any other
            // entity becomes a direct child "0!index", e.g. index 3 gives "0!3".
            if (HRStringUtils.isEmpty(longNumber)) {
                if (HRStringUtils.equals(type, "main")) {
                    joinEntity.setLongNumber("0");
                } else {
                    int index = joinEntityDy.getInt("index");
                    joinEntity.setLongNumber("0!" + index);
                }
            } else {
                joinEntity.setLongNumber(joinEntityDy.getString("longnumber"));
            }
            longNumber = joinEntity.getLongNumber();
            // The parent is everything before the last "!", e.g. "0!3!1" has parent "0!3". The
            // root "0" has no parent.
            if (longNumber.contains("!")) {
                joinEntity.setParentLongNumber(longNumber.substring(0, longNumber.lastIndexOf("!")));
            } else {
                joinEntity.setParentLongNumber(null);
            }
            // The level counts the "!" separators: "0" is 0, "0!3" is 1 and "0!3!1" is 2.
            if (HRStringUtils.equals(longNumber, "0")) {
                joinEntity.setLevel(0);
            } else {
                String[] longNumberSp = longNumber.split("!");
                joinEntity.setLevel(longNumberSp.length - 1);
            }
            joinEntity.setEntityNumber(joinEntityDy.getString("entitynumber"));
            joinEntity.setEntityAlias(joinEntityDy.getString("entityalias"));
            joinEntity.setType(joinEntityDy.getString("type"));
            joinEntity.setVirtualEntity(virtualEntityAnObj);
            if (!virtualEntityAnObj) {
                String entityName = entityNumMap.get(joinEntity.getEntityNumber());
                // A δ in the alias marks a repeated base-data entity. The text after the first δ
                // is appended to tell the copies apart, e.g. alias "ABCδ2" with entity name "Org"
                // shows as "Org2".
                String[] split = joinEntity.getEntityAlias().split("\u03b4");
                if (split.length > 1) {
                    // 区分相同基础资料的实体名称
                    joinEntity.setDisplayName(entityName + split[1]);
                } else {
                    joinEntity.setDisplayName(entityName);
                }
            }
            joinEntities.add(joinEntity);
        }
        // Only the first row, in load order and before sorting, gets a display name here. It is
        // the name of the virtual entity whose number that row holds.
        if (virtualEntityAnObj) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_virtualentity");
            DynamicObject virtualEntityDy = helper.queryOriginalOne("name", new QFilter[]{
                    new QFilter("number", "=", joinEntities.get(0).getEntityNumber())});
            String entityName = virtualEntityDy.getString("name");
            joinEntities.get(0).setDisplayName(entityName);
        }
        // Sorting compares longnumber strings, so a parent comes before its children. The order is
        // lexicographic, so "0!10" sorts before "0!2".
        return joinEntities.stream()
                .sorted(Comparator.comparing(JoinEntityCommonBo::getLongNumber))
                .collect(Collectors.toList());
    }

    /**
     * 查询并且组装分析对象关联字段信息
     *
     * @param queryFieldIds 分析对象关联字段id集合
     * @return QueryFieldBo
     */
    public List<QueryFieldBo> queryAndAssembleQueryFields(Collection<Long> queryFieldIds) {
        // Loads full rows by id, so fields from several objects can be assembled together. Unlike
        // the Long overload, this one does not fill in virtual-entity display names.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", queryFieldIds)};
        DynamicObject[] queryFieldCol = this.queryFieldHelper.loadDynamicObjectArray(qFilters);
        return this.assembleQueryFields(queryFieldCol);
    }

    /**
     * 查询并组装分析对象关联字段信息
     *
     * @param anObjId 分析对象ID
     * @return QueryFieldBo
     */
    public List<QueryFieldBo> queryAndAssembleQueryFields(Long anObjId) {
        DynamicObject[] queryFieldCol = this.loadQueryFields(anObjId);
        List<QueryFieldBo> queryFieldBos = this.assembleQueryFields(queryFieldCol);
        if (queryFieldBos.isEmpty()) {
            return queryFieldBos;
        }
        // 虚拟实体字段时，设置显示名称
        if (queryFieldBos.get(0).isVirtualEntityField()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_virtualentity");
            DynamicObject dy = helper.queryOriginalOne("name", new QFilter[]{
                    new QFilter("number", "=", queryFieldBos.get(0).getEntityNumber())});
            String entityName = dy.getString("name");
            queryFieldBos.forEach(field -> field.setEntityName(entityName));
        }
        return queryFieldBos;
    }

    /**
     * 组装关联字段信息
     * @param queryFieldCol 查询字段动态集合
     * @return 查询字段封装集合
     */
    public List<QueryFieldBo> assembleQueryFields(DynamicObject[] queryFieldCol) {
        // One MainEntityTypeUtil is shared by every lookup below and by the time-zone step. Entity
        // names are fetched in one query up front rather than once per field.
        List<QueryFieldBo> queryFields = Lists.newArrayListWithCapacity(queryFieldCol.length);
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        // 统计应用实体显示名称
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        Set<String> entityNums = Arrays.stream(queryFieldCol).map(
                dy -> dy.getString("entitynumber")).collect(Collectors.toSet());
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection("number, name",
                new QFilter[]{new QFilter("number", "in", entityNums)});
        Map<String, String> entityNumMap = entityDys.stream().collect(Collectors.toMap(dy ->
                dy.getString("number"), dy -> dy.getString("name")));
        for (DynamicObject queryFieldDy : queryFieldCol) {
            QueryFieldBo queryField = new QueryFieldBo();
            queryField.setId(queryFieldDy.getString("id"));
            queryField.setAnObjId(queryFieldDy.getDynamicObject("anobj").getString("id"));
            String entityNumber = queryFieldDy.getString("entitynumber");
            queryField.setEntityNumber(entityNumber);
            queryField.setVirtualEntityField(queryFieldDy.getBoolean("isvirtualfield"));
            String fieldAlias = queryFieldDy.getString("fieldalias");
            if (!queryField.isVirtualEntityField()) {
                String nameSuffix = "";
                // For a repeated base-data entity, the alias carries a δ tag. The suffix runs from
                // the δ up to the first dot, e.g. "empδ2.name" gives "δ2", so the name shows as
                // the entity name followed by "δ2".
                if (fieldAlias.contains("\u03b4")) {
                    nameSuffix = fieldAlias.substring(fieldAlias.indexOf('δ'), fieldAlias.indexOf('.'));
                }
                String entityName = entityNumMap.get(entityNumber);
                entityName = entityName + nameSuffix;
                queryField.setEntityName(entityName);
            }
            OrmLocaleValue fieldName = (OrmLocaleValue) queryFieldDy.getLocaleString("fieldname");
            queryField.setFieldName(AnalyseObjectUtil.getLocaleString(fieldName));
            queryField.setFieldAlias(fieldAlias);
            queryField.setFieldPath(queryFieldDy.getString("fieldpath"));
            String complexType = queryFieldDy.getString("complextype");
            queryField.setComplexType(complexType);
            queryField.setValueType(queryFieldDy.getString("valuetype"));
            queryField.setControlType(queryFieldDy.getString("controltype"));
            // Virtual fields use the alias as their field number. For base data, the referenced
            // entity and key type come from parsing the path, whose first segment is the virtual
            // entity number. Other virtual fields just record that number as baseDataNum.
            if (queryField.isVirtualEntityField()) {
                // 虚拟实体字段时，fieldNumber为fieldAlias
                queryField.setFieldNumber(queryField.getFieldAlias());
                if (AnalyseObjectUtil.isBaseDataType(complexType)) {
                    // 虚拟实体字段时，BaseDataNumber标识为虚拟实体编码
                    Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(
                            queryField.getFieldPath().split("\\.")[0], queryField.getFieldPath(), entityTypeUtil);
                    queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                    queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                } else {
                    queryField.setBaseDataNum(queryField.getFieldPath().split("\\.")[0]);
                }
            } else {
                // Ordinary fields get a short number from getFieldShortNumber. For base data they
                // also get the referenced entity and its key type, parsed from the alias.
                queryField.setFieldNumber(this.getFieldShortNumber(entityNumber, fieldAlias, complexType, entityTypeUtil));
                if (AnalyseObjectUtil.isBaseDataType(complexType)) {
                    Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(
                            entityNumber, fieldAlias, entityTypeUtil);
                    queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                    queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                }
                // 枚举字段控件属性
                if (AnalyseObjectUtil.isEnumType(queryField.getControlType())) {
                    AnObjEnumFieldHandler anObjEnumFieldHandler = new AnObjEnumFieldHandler(
                            queryFieldDy.getDynamicObject("anobj"), entityTypeUtil);
                    List<AnObjEnumFieldHandler.AnObjEnumItem> enumItems =
                            anObjEnumFieldHandler.getEnumItems(queryField);
                    List<ValueMapItem> comboItems = Lists.newArrayListWithCapacity(enumItems.size());
                    for (AnObjEnumFieldHandler.AnObjEnumItem enumItem : enumItems) {
                        ValueMapItem comboItem = new ValueMapItem("", enumItem.getValue(), enumItem.getName());
                        comboItems.add(comboItem);
                    }
                    queryField.setData(SerializationUtils.toJsonString(comboItems));
                }
            }
            // A field with no dimension-count reference gets 0.
            DynamicObject dimCountDy = queryFieldDy.getDynamicObject("dimcount");
            if (dimCountDy != null) {
                queryField.setDimCount(dimCountDy.getInt("dimcount"));
            } else {
                queryField.setDimCount(0);
            }
            queryField.setStoreField(queryFieldDy.getString("storefield"));
            queryField.setIsv(queryFieldDy.getString("isv"));
            queryFields.add(queryField);
        }
        // 封装时区信息
        DateTimeFieldTimeZoneUtil.buildTimeZoneInfoIntoQueryField(queryFields, entityTypeUtil);
        return queryFields;
    }

    /**
     * 查询分析对象关联关系
     *
     * @param anObjId 分析对象ID
     * @return List
     */
    public List<EntityRelationBo> queryAndAssembleEntityRelations(Long anObjId) {
        // Each relation row must carry at least one join condition. An empty set aborts the whole
        // assembly with KDBizException.
        DynamicObject[] entityRelationCol = this.loadEntityRelations(anObjId);
        List<EntityRelationBo> entityRelations =
                Lists.newArrayListWithCapacity(entityRelationCol.length);
        for (DynamicObject entityRelationDy : entityRelationCol) {
            EntityRelationBo entityRelation = new EntityRelationBo();
            DynamicObject entityDy = entityRelationDy.getDynamicObject("entityid");
            DynamicObject joinEntityDy = entityRelationDy.getDynamicObject("joinentityid");
            entityRelation.setId(entityRelationDy.getString("id"));
            entityRelation.setAnObjId(entityRelationDy.getDynamicObject("anobj").getString("id"));
            entityRelation.setEntityId(entityDy.getString("id"));
            entityRelation.setEntityNumber(entityDy.getString("entitynumber"));
            entityRelation.setEntityAlias(entityDy.getString("entityalias"));
            entityRelation.setJoinType(entityRelationDy.getString("jointype"));
            entityRelation.setJoinEntityId(joinEntityDy.getString("id"));
            entityRelation.setJoinEntityNumber(joinEntityDy.getString("entitynumber"));
            entityRelation.setJoinEntityAlias(joinEntityDy.getString("entityalias"));
            DynamicObjectCollection joinConditionCol = entityRelationDy.getDynamicObjectCollection("joinconditions");
            if (joinConditionCol.isEmpty()) {
                throw new KDBizException("analyse object join conditions is empty.");
            }
            List<JoinConditionBo> joinConditions = Lists.newArrayListWithCapacity(joinConditionCol.size());
            for (DynamicObject joinConditionDy : joinConditionCol) {
                JoinConditionBo joinCondition = new JoinConditionBo();
                joinCondition.setId(joinConditionDy.getString("id"));
                joinCondition.setLeftProp(joinConditionDy.getString("leftprop"));
                joinCondition.setCompareType(joinConditionDy.getString("comparetype"));
                String rightPropType = joinConditionDy.getString("rightproptype");
                joinCondition.setRightPropType(rightPropType);
                // Only one right side is set: a "field" right side stores rightprop, and any other
                // type stores the literal rightpropval.
                if (HRStringUtils.equals(rightPropType, "field")) {
                    joinCondition.setRightProp(joinConditionDy.getString("rightprop"));
                } else {
                    joinCondition.setRightPropVal(joinConditionDy.getString("rightpropval"));
                }
                joinCondition.setLogicType(joinConditionDy.getString("logictype"));
                joinConditions.add(joinCondition);
            }
            entityRelation.setConditions(joinConditions);
            entityRelations.add(entityRelation);
        }
        return entityRelations;
    }

    /**
     * 获取复杂对象上下文
     *
     * @param anObjId 分析对象ID
     * @return HRComplexObjContext
     */
    public HRComplexObjContext getComplexObjContext(Long anObjId) {
        // Each part is queried on its own. The query fields feed both the context and the
        // data-filter conversion.
        List<JoinEntityBo> joinEntityBos = this.queryAndAssembleJoinEntities(anObjId);
        List<QueryFieldBo> queryFieldBos = this.queryAndAssembleQueryFields(anObjId);
        List<EntityRelationBo> entityRelationBos = this.queryAndAssembleEntityRelations(anObjId);
        List<CalculateFieldBo> calculateFieldBos = CalculateFieldService.getInstance()
                .loadCalFieldsByAnObjIdForBo(anObjId, false);
        List<QFilter> qFilters = this.getQueryQFilter(anObjId, queryFieldBos);
        return ReportComplexObjTransferUtil.transferToComplexObjContext(
                joinEntityBos, queryFieldBos, entityRelationBos, calculateFieldBos, qFilters);
    }

    /**
     * 获取不含查询字段和计算字段的复杂对象上下文
     *
     * @param anObjId 分析对象ID
     * @return HRComplexObjContext
     */
    public HRComplexObjContext getComplexObjContextNoQueryField(Long anObjId) {
        // Query fields are still loaded because getQueryQFilter needs them to convert the data
        // filter. Empty lists are passed for the query and calculated fields.
        List<JoinEntityBo> joinEntityBos = this.queryAndAssembleJoinEntities(anObjId);
        List<EntityRelationBo> entityRelationBos = this.queryAndAssembleEntityRelations(anObjId);
        List<QueryFieldBo> queryFieldBos = this.queryAndAssembleQueryFields(anObjId);
        List<QFilter> qFilters = this.getQueryQFilter(anObjId, queryFieldBos);
        return ReportComplexObjTransferUtil.transferToComplexObjContext(
                joinEntityBos, Collections.emptyList(), entityRelationBos, Collections.emptyList(), qFilters);
    }

    public List<QFilter> getQueryQFilter(Long anObjId, List<QueryFieldBo> queryFieldBos) {
        // Yields at most one filter. The list is empty when no object row is found, when
        // datafilter is empty, or when the conversion returns null. The query fields are passed to
        // the converter as JSON text.
        DynamicObject anObj = this.analyseObjectHelper.queryOne("datafilter",
                new QFilter[]{new QFilter("id", "=", anObjId)});
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        if (anObj != null) {
            String dataFilter = anObj.getString("datafilter");
            if (HRStringUtils.isNotEmpty(dataFilter)) {
                QFilter qFilter = HRFilterUtil.condition2QFilter4HRReport(dataFilter,
                        SerializationUtils.toJsonString(queryFieldBos));
                if (qFilter != null) {
                    qFilters.add(qFilter);
                }
            }
        }
        return qFilters;
    }

    /**
     * 判断分析对象是否被引用
     *
     * @param anObjId 分析对象ID
     * @return boolean
     */
    public boolean isAnObjRefByReport(Long anObjId) {
        // Any report row pointing at this object counts as a reference.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        return helper.isExists(new QFilter("anobjid", "=", anObjId));
    }

    public DynamicObject[] queryAnObjPivotDys(long anObjId) {
        // generatePivotConfig gives every row of an object the same pivotdim, so readers take it
        // from the first row.
        return this.pivotHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("anobj", "=", anObjId)});
    }

    /**
     * 获取引用当前分析对象的报表在行、列、过滤条件和查询设置中使用的字段标识集合
     * @param anObjId 分析对象Id
     * @return Set<String> 报表使用的字段标识集合
     */
    public Set<String> getRefReportUseFieldAliasList(Long anObjId) {
        // Like getRefByReportFieldAliasList, but without preset indexes or calculated-field
        // references. An empty group-field collection is passed, so filters on group fields add
        // nothing.
        Set<String> aliasSet = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject[] reportDys = helper.query("number, row, column, rptfilter, datafilter",
                new QFilter[]{new QFilter("anobjid", "=", anObjId)});
        if (reportDys == null || reportDys.length == 0) {
            return aliasSet;
        }
        DynamicObjectCollection queryFieldDys = this.queryFieldHelper.queryOriginalCollection(
                "id,fieldalias,fieldpath,entitynumber", new QFilter[]{new QFilter("anobj", "=", anObjId)});
        this.getRowColFilterRefFields(aliasSet, reportDys, queryFieldDys, new DynamicObjectCollection());
        return aliasSet;
    }

    /**
     * 获取引用当前分析对象的报表字段标识集合
     * @param anObjId 分析对象Id
     * @return Set<String> 当前分析对象下，报表字段标识
     */
    public Set<String> getRefByReportFieldAliasList(Long anObjId) {
        // Collects the aliases the object's reports depend on: preset index targets, fields
        // referenced by calculated fields, and row, column, filter, query-setting and split-date
        // fields. It then subtracts the numbers of report-sourced calculated fields and report
        // preset indexes.
        Set<String> aliasSet = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject[] reportDys = helper.query("number, row, column, rptfilter, datafilter",
                new QFilter[]{new QFilter("anobjid", "=", anObjId)});
        HRBaseServiceHelper preIndexHelper = new HRBaseServiceHelper("hrptmc_preindex");
        DynamicObjectCollection preIndexDys = preIndexHelper.queryOriginalCollection("target",
                new QFilter[]{new QFilter("anobj", "=", anObjId)});
        // 将预置指标添加到集合当中
        for (DynamicObject preIndexDy : preIndexDys) {
            String index = preIndexDy.getString("target");
            aliasSet.add(index);
        }
        if (reportDys == null || reportDys.length == 0) {
            return aliasSet;
        }
        DynamicObjectCollection queryFieldDys = this.queryFieldHelper.queryOriginalCollection(
                "id,fieldalias,fieldpath,entitynumber", new QFilter[]{new QFilter("anobj", "=", anObjId)});
        DynamicObjectCollection groupFieldDys = AnObjGroupFieldService.getInstance().getGroupFieldDys(anObjId);
        Set<Long> reportIds = Arrays.stream(reportDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // 过滤出报表计算字段和报表预置字段
        Set<String> reportCalAndPresetFields = Sets.newHashSetWithExpectedSize(16);
        // Calculated fields of all these reports are loaded in one call. Their references feed
        // aliasSet whatever their source, but only report-sourced fields are marked for removal.
        DynamicObject[] calFieldDys = CalculateFieldService.getInstance().loadCalFieldByReportIds(reportIds);
        // 查询预置字段
        HRBaseServiceHelper presetIndexHelper = new HRBaseServiceHelper("hrptmc_reportpreindex");
        DynamicObject[] preIndexes = presetIndexHelper.query("preindex",
                new QFilter[]{new QFilter("report", "in", reportIds)});
        Set<String> preIndexNums = Arrays.stream(preIndexes)
                .map(dy -> dy.getDynamicObject("preindex").getString("number")).collect(Collectors.toSet());
        reportCalAndPresetFields.addAll(preIndexNums);
        for (DynamicObject calFieldDy : calFieldDys) {
            if (HRStringUtils.equals(calFieldDy.getString("source"), "report")) {
                reportCalAndPresetFields.add(calFieldDy.getString("number"));
            }
            DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
            for (DynamicObject refFieldDy : refFieldEntry) {
                // entityfield and groupfield references add their alias, and calfield references
                // add the referenced calculated field's number. Other reference types add nothing.
                String refType = refFieldDy.getString("reftype");
                if (HRStringUtils.equals(refType, "entityfield")) {
                    aliasSet.add(refFieldDy.getString("reffieldalias"));
                } else if (HRStringUtils.equals(refType, "calfield")) {
                    aliasSet.add(refFieldDy.getDynamicObject("refcalfield").getString("number"));
                } else if (HRStringUtils.equals(refType, "groupfield")) {
                    aliasSet.add(refFieldDy.getString("reffieldalias"));
                }
            }
        }
        this.getRowColFilterRefFields(aliasSet, reportDys, queryFieldDys, groupFieldDys);
        // The subtraction runs last, so a report calculated or preset number is removed even if
        // another step added it.
        aliasSet.removeAll(reportCalAndPresetFields);
        return aliasSet;
    }

    private void getRowColFilterRefFields(Set<String> aliasSet, DynamicObject[] reportDys,
                                          DynamicObjectCollection queryFieldDys,
                                          DynamicObjectCollection groupFieldDys) {
        Set<Long> reportIds = Arrays.stream(reportDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // A parsing failure on any report is logged and rethrown as KDBizException naming that
        // report's number, which stops the whole scan.
        for (DynamicObject reportDy : reportDys) {
            try {
                String row = reportDy.getString("row");
                String column = reportDy.getString("column");
                String dataFilter = reportDy.getString("datafilter");
                // 将报表行、列字段标识
                if (HRStringUtils.isNotEmpty(row)) {
                    List<RowFieldInfo> rows = JSON.parseArray(row, RowFieldInfo.class);
                    for (RowFieldInfo rowFieldInfo : rows) {
                        // A row with merge type "1" contributes only its child fields, not its own
                        // group name. Child fields are added through ReportManageService.recursive
                        // for every row.
                        if (!HRStringUtils.equals(rowFieldInfo.getMergeType(), "1")) {
                            aliasSet.add(rowFieldInfo.getGroupName().getNumber());
                        }
                        ReportManageService.recursive(rowFieldInfo._getChildFields(),
                                field -> aliasSet.add(field.getNumber()));
                    }
                }
                if (HRStringUtils.isNotEmpty(column)) {
                    List<FieldInfo> columns = JSON.parseArray(column, FieldInfo.class);
                    for (FieldInfo fieldInfo : columns) {
                        aliasSet.add(fieldInfo.getNumber());
                    }
                }
                // 还需要将报表查询设置中引用的字段标识记录下来
                if (HRStringUtils.isNotEmpty(dataFilter)) {
                    // Query-setting conditions name fields by their filter parameter, so they are
                    // mapped back to aliases against the object's fields.
                    this.addDataFilterRefFieldAlias(dataFilter, queryFieldDys, aliasSet);
                }
            } catch (Exception ex) {
                LOGGER.error("AnalyseObjectService.getRefByReportFieldAliasCollection error reportId: {}",
                        reportDy.getLong("id"), ex);
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString(
                        "当前分析对象下的%s编码报表存在脏数据，缓存解析失败，请修复数据。",
                        "AnalyseObjectService_2", "hrmp-hrptmc-business", new Object[0]),
                        reportDy.getString("number")));
            }
        }
        // 将报表过滤条件字段标识
        HRBaseServiceHelper filterHelper = new HRBaseServiceHelper("hrptmc_filter");
        // Report filters point at fields by id. Group-field filters resolve against groupFieldDys,
        // and the rest against the object's query fields; an id with no match adds nothing.
        DynamicObjectCollection refFieldIds = filterHelper.queryOriginalCollection(
                "isgroupfield, anobjfield.id, groupfield.id", new QFilter[]{new QFilter("rptmanage", "in", reportIds)});
        for (DynamicObject filterDy : refFieldIds) {
            boolean isGroupField = filterDy.getBoolean("isgroupfield");
            if (isGroupField) {
                long groupFieldId = filterDy.getLong("groupfield.id");
                groupFieldDys.stream().filter(groupField -> groupFieldId == groupField.getLong("id"))
                    .map(groupField -> groupField.getString("number")).findAny().ifPresent(aliasSet::add);
            } else {
                long anObjFieldId = filterDy.getLong("anobjfield.id");
                queryFieldDys.stream().filter(queryField -> anObjFieldId == queryField.getLong("id"))
                        .map(queryField -> queryField.getString("fieldalias")).findAny().ifPresent(aliasSet::add);
            }
        }
        // 多字段的fieldAlias 处理
        final Set<String> orginAliasSet = Sets.newHashSetWithExpectedSize(16);
        // A composite alias keeps only the part before its first "!", e.g. "salary!1" becomes
        // "salary". The composite forms are removed after the loop, so the set is not changed
        // while it is being iterated.
        for (String alias : aliasSet) {
            if (alias.contains("!")) {
                orginAliasSet.add(alias.split("!")[0]);
            }
        }
        aliasSet.removeIf(alias -> alias.contains("!"));
        aliasSet.addAll(orginAliasSet);
        // 拆分日期分组字段，需要添加原始的字段，否则引用的分组字段查询不到原始字段数据报错
        HRBaseServiceHelper splitDateHelper = new HRBaseServiceHelper("hrptmc_splitdate");
        // Fields split into date groups keep their source field here, so the source aliases are
        // added directly, after the "!" step.
        DynamicObjectCollection splitDateCol = splitDateHelper.queryOriginalCollection("anobjfield.id",
            new QFilter[]{new QFilter("rptmanage", "in", reportIds)});
        Set<Long> splitDateRefFieldIds = splitDateCol.stream()
            .map(dy -> dy.getLong("anobjfield.id")).collect(Collectors.toSet());
        if (!splitDateRefFieldIds.isEmpty()) {
            queryFieldDys.stream().filter(queryField -> splitDateRefFieldIds.contains(queryField.getLong("id")))
                .map(queryField -> queryField.getString("fieldalias")).forEach(aliasSet::add);
        }
    }

    /**
     * 解析报表查询设置中引用的字段，添加到集合中
     * @param dataFilter String
     * @param queryFieldDys DynamicObjectCollection
     * @param aliasSet Set<String>
     */
    private void addDataFilterRefFieldAlias(String dataFilter, DynamicObjectCollection queryFieldDys,
                                            Set<String> aliasSet) {
        // Each condition's param is compared with the filter parameter built for each query field.
        // The first match adds that field's alias and ends the inner search; a param that matches
        // no field adds nothing.
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
        for (ConditionInfo info : conditionInfo.getConditionList()) {
            String fieldAlias = info.getParam();
            // DynamicObject => QueryFieldCommonBo
            for (DynamicObject queryFieldDy : queryFieldDys) {
                QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                queryFieldCommonBo.setEntityNumber(queryFieldDy.getString("entitynumber"));
                queryFieldCommonBo.setFieldAlias(queryFieldDy.getString("fieldalias"));
                queryFieldCommonBo.setFieldPath(queryFieldDy.getString("fieldpath"));
                if (queryFieldCommonBo.getHRFilterParam().equals(fieldAlias)) {
                    aliasSet.add(queryFieldCommonBo.getFieldAlias());
                    break;
                }
            }
        }
    }

    public RepQueryConfigBo queryRepQueryConfigBo(long reportId) {
        // With no page cache, the config is read from the table on every call.
        return this.queryRepQueryConfigBo(reportId, null);
    }

    @ExcludeFromJacocoGeneratedReport
    public RepQueryConfigBo queryRepQueryConfigBo(Long reportId, IPageCache pageCache) {
        // A null report id gets a default config with caching off, and nothing is stored.
        if (reportId == null) {
            RepQueryConfigBo repQueryConfigBo = new RepQueryConfigBo();
            repQueryConfigBo.setEnableCache(false);
            return repQueryConfigBo;
        }
        String repQueryConfigStr = null;
        // The cache key does not include the report id, so a config stored in this page cache is
        // returned for any id asked of it.
        if (pageCache != null) {
            repQueryConfigStr = pageCache.get("repQueryConfig");
        }
        if (HRStringUtils.isEmpty(repQueryConfigStr)) {
            RepQueryConfigBo repQueryConfigBo = new RepQueryConfigBo();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_rptqueryconfig");
            String queryFields = "report.id, enablecache, cachebatch, sumbatchcount, detailbatchcount, cachetimeout, "
                    + "queryscheme, ksqlcountbatch, ksqlsumbatch, ksqlsumthreshold, ksqldetailoptimize, "
                    + "algoxoptimizedimcount, algoxoptimizedatacount, enableentityjoinoptimize,originalfieldsort,"
                    + "defsorttype";
            DynamicObject queryConfigDy = helper.queryOriginalOne(queryFields,
                    new QFilter[]{new QFilter("report", "=", reportId)});
            // When no config row exists, the default object is returned and still written to the
            // page cache.
            if (queryConfigDy != null) {
                repQueryConfigBo.setEnableCache(queryConfigDy.getBoolean("enablecache"));
                repQueryConfigBo.setCacheBatch(queryConfigDy.getInt("cachebatch"));
                repQueryConfigBo.setSumBatchCount(queryConfigDy.getInt("sumbatchcount"));
                repQueryConfigBo.setDetailBatchCount(queryConfigDy.getInt("detailbatchcount"));
                repQueryConfigBo.setCacheTimeout(queryConfigDy.getLong("cachetimeout"));
                repQueryConfigBo.setQueryScheme(queryConfigDy.getString("queryscheme"));
                repQueryConfigBo.setkSqlCountBatch(queryConfigDy.getInt("ksqlcountbatch"));
                repQueryConfigBo.setkSqlSumBatch(queryConfigDy.getInt("ksqlsumbatch"));
                repQueryConfigBo.setkSqlSumThreshold(queryConfigDy.getInt("ksqlsumthreshold"));
                repQueryConfigBo.setKsqlDetailOptimize(queryConfigDy.getBoolean("ksqldetailoptimize"));
                repQueryConfigBo.setAlgoXOptimizedDimCount(queryConfigDy.getInt("algoxoptimizedimcount"));
                repQueryConfigBo.setAlgoXOptimizeDataCount(queryConfigDy.getInt("algoxoptimizedatacount"));
                repQueryConfigBo.setEnableEntityJoinOptimize(queryConfigDy.getBoolean("enableentityjoinoptimize"));
                repQueryConfigBo.setOriginalFieldSort(queryConfigDy.getBoolean("originalfieldsort"));
                repQueryConfigBo.setDefSortType(queryConfigDy.getString("defsorttype"));
            }
            if (pageCache != null) {
                pageCache.put("repQueryConfig", SerializationUtils.toJsonString(repQueryConfigBo));
            }
            return repQueryConfigBo;
        } else {
            return SerializationUtils.fromJsonString(repQueryConfigStr, RepQueryConfigBo.class);
        }
    }

    /**
     * 获取分析对象下的所有透视表设置
     * @param anObjId 分析对象Id
     * @return List<AnObjPivotBo> 分析对象透视信息
     */
    public List<AnObjPivotBo> getAnObjPivotConfigMsg(long anObjId) {
        // One business object per stored pivot row, copied field by field. anObjId comes from the
        // argument, not from the row.
        DynamicObject[] anObjPivotDys = this.queryAnObjPivotDys(anObjId);
        List<AnObjPivotBo> anObjPivotBos = Lists.newArrayListWithExpectedSize(anObjPivotDys.length);
        for (DynamicObject anObjPivotDy : anObjPivotDys) {
            AnObjPivotBo anObjPivotBo = new AnObjPivotBo();
            anObjPivotBo.setAnObjId(anObjId);
            anObjPivotBo.setPivotDim(anObjPivotDy.getString("pivotdim"));
            anObjPivotBo.setPivotIndex(anObjPivotDy.getString("pivotindex"));
            anObjPivotBo.setPivotDimVal(anObjPivotDy.getString("pivotdimval"));
            anObjPivotBo.setPivotIndexNum(anObjPivotDy.getString("pivotindexnum"));
            anObjPivotBos.add(anObjPivotBo);
        }
        return anObjPivotBos;
    }

    public void deleteAnObjPivotConfig(List<Object> anObjIds) {
        this.pivotHelper.deleteByFilter(new QFilter[]{new QFilter("anobj", "in", anObjIds)});
    }

    public void deleteAnObjPivotConfig(long anObjId) {
        this.pivotHelper.deleteByFilter(new QFilter[]{new QFilter("anobj", "=", anObjId)});
    }

    /**
     * 保存分析对象透视表配置，会删除原有配置数据，这里记录原有配置，对于同透视维的配置且映射关系不变，则保留透视指标索引
     * @param anObjDy 分析对象Dy
     * @return List<DynamicObject> 配置透视表草稿信息
     */
    public List<DynamicObject> saveAnObjPivotConfig(DynamicObject anObjDy) {
        // Old rows are kept for reuse only when the first old row's pivot dimension equals the new
        // one. With a new dimension, every index number is generated afresh.
        long anObjId = anObjDy.getLong("id");
        String pivotDim = anObjDy.getString("pivotdim");
        DynamicObject[] loadDys = this.queryAnObjPivotDys(anObjId);
        List<DynamicObject> loadAnObjPivotList = Lists.newArrayListWithCapacity(16);
        if ((loadDys != null && loadDys.length > 0) && HRStringUtils.equals(loadDys[0].getString("pivotdim"), pivotDim)) {
            // 旧数据的pivotDim和新数据的pivotDim一致
            loadAnObjPivotList = Arrays.stream(loadDys).collect(Collectors.toList());
        }
        // The stored rows are deleted before the new ones are built. The in-memory copies in
        // loadAnObjPivotList still let generatePivotConfig reuse their index numbers.
        this.deleteAnObjPivotConfig(anObjId);
        List<DynamicObject> saveDys = this.generatePivotConfig(anObjDy, loadAnObjPivotList);
        // The pivot fields on anObjDy are cleared only in memory, and only when rows were saved;
        // this method does not save anObjDy.
        if (!saveDys.isEmpty()) {
            this.pivotHelper.save(saveDys.toArray(new DynamicObject[0]));
            // 清除分析对象上的透视配置
            anObjDy.set("pivotdim", null);
            anObjDy.set("pivotindex", null);
            anObjDy.set("pivotdimval", null);
        }
        return saveDys;
    }

    public List<DynamicObject> generatePivotConfig(DynamicObject anObjDy,
                                                    List<DynamicObject> loadAnObjPivotList) {
        // pivotdimval and pivotindex are comma-separated lists. They are split as they are,
        // without trimming or removing duplicates.
        List<DynamicObject> saveDys = Lists.newArrayListWithCapacity(16);
        long anObjId = anObjDy.getLong("id");
        String pivotDim = anObjDy.getString("pivotdim");
        String pivotDimValStr = anObjDy.getString("pivotdimval");
        String pivotIndexStr = anObjDy.getString("pivotindex");
        List<String> pivotDimValList = Lists.newArrayListWithCapacity(16);
        List<String> pivotIndexList = Lists.newArrayListWithCapacity(16);
        if (HRStringUtils.isNotEmpty(pivotDimValStr)) {
            pivotDimValList = Arrays.stream(pivotDimValStr.split(","))
                    .collect(Collectors.toList());
        }
        if (HRStringUtils.isNotEmpty(pivotIndexStr)) {
            pivotIndexList = Arrays.stream(pivotIndexStr.split(","))
                    .collect(Collectors.toList());
        }
        // With both lists set there is one row per pair, e.g. values "1,2" and indexes "amt,cnt"
        // give four rows, each with a pivotindexnum.
        if (!pivotDimValList.isEmpty() && !pivotIndexList.isEmpty()) {
            // 透视指标排列组合生成数据
            Set<String> newIndexAliasCol = Sets.newHashSetWithExpectedSize(16);
            for (String dimVal : pivotDimValList) {
                for (String index : pivotIndexList) {
                    DynamicObject newDy = this.pivotHelper.generateEmptyDynamicObject();
                    newDy.set("anobj", anObjId);
                    newDy.set("pivotdim", pivotDim);
                    newDy.set("pivotdimval", dimVal);
                    newDy.set("pivotindex", index);
                    // 配置相同且映射关系相同的透视线索引保留
                    Optional<DynamicObject> anyPivot = loadAnObjPivotList.stream().filter(pivot ->
                            HRStringUtils.equals(dimVal, pivot.getString("pivotdimval"))
                                    && HRStringUtils.equals(index, pivot.getString("pivotindex"))).findAny();
                    if (anyPivot.isPresent()) {
                        String genIndexNum = anyPivot.get().getString("pivotindexnum");
                        newIndexAliasCol.add(genIndexNum);
                        newDy.set("pivotindexnum", genIndexNum);
                    } else {
                        String newIndexNum = this.generatePivotIndexNumber(dimVal, index, newIndexAliasCol);
                        newDy.set("pivotindexnum", newIndexNum);
                    }
                    saveDys.add(newDy);
                }
            }
        } else if (!pivotDimValList.isEmpty()) {
            // 透视维生成数据
            for (String dimVal : pivotDimValList) {
                // With only values set, rows carry a dimension value but no index or index number.
                DynamicObject newDy = this.pivotHelper.generateEmptyDynamicObject();
                newDy.set("anobj", anObjId);
                newDy.set("pivotdim", pivotDim);
                newDy.set("pivotdimval", dimVal);
                saveDys.add(newDy);
            }
        } else {
            // 透视指标生成数据
            for (String index : pivotIndexList) {
                // With only indexes set, rows carry an index but no dimension value. With both
                // lists empty, this loop runs over nothing and no rows are made.
                DynamicObject newDy = this.pivotHelper.generateEmptyDynamicObject();
                newDy.set("anobj", anObjId);
                newDy.set("pivotdim", pivotDim);
                newDy.set("pivotindex", index);
                saveDys.add(newDy);
            }
        }
        return saveDys;
    }

    /**
     * 获取新生成的透视线索引信息
     * @param pivotDys DynamicObject[] 透视表信息
     * @param queryFieldBoList List<QueryFieldBo> 关联字段Bo列表
     * @param calculateFieldBoList 计算字段Bo列表
     * @param removeOriginField 是否移除原始索引字段
     * @return List<PivotIndexFieldBo> 所有透视线索引信息
     */
    public List<PivotIndexFieldBo> getAnalysePivotIndexes(DynamicObject[] pivotDys,
                                                          List<QueryFieldBo> queryFieldBoList,
                                                          List<CalculateFieldBo> calculateFieldBoList,
                                                          boolean removeOriginField) {
        // Turns stored pivot rows into one generated index field per complete row. Each is named
        // from the dimension value's display text and the index field's name.
        List<PivotIndexFieldBo> pivotIndexes = Lists.newArrayListWithCapacity(10);
        if (pivotDys == null || pivotDys.length == 0) {
            return pivotIndexes;
        }
        // The first row's pivotdim stands for all rows.
        String pivotDim = pivotDys[0].getString("pivotdim");
        if (HRStringUtils.isEmpty(pivotDim)) {
            return pivotIndexes;
        }
        // The lookup maps are built before the optional removal, so index fields dropped from the
        // caller's lists are still found here. toMap throws IllegalStateException on a repeated
        // alias or number.
        Map<String, QueryFieldBo> queryFieldMap = queryFieldBoList.stream().collect(Collectors.toMap(
                QueryFieldCommonBo::getFieldAlias, field -> field));
        Map<String, CalculateFieldBo> calFieldMap = calculateFieldBoList.stream().collect(Collectors.toMap(
                CalculateFieldBo::getFieldNumber, field -> field));
        // Removal changes the caller's lists. By operator precedence, a query field is removed
        // when it is a numeric non-id field or is the dimension field. A calculated field is
        // removed when it is a numeric field whose source is "anobj", or is the dimension field.
        if (removeOriginField) {
            // 移除原始索引字段（.id类型字段除外）及透视维字段
            queryFieldBoList.removeIf(field -> this.isIndexField(field.getValueType())
                    && this.isNotIdField(field.getFieldAlias()) || HRStringUtils.equals(pivotDim, field.getFieldAlias()));
            calculateFieldBoList.removeIf(field -> HRStringUtils.equals(field.getSource(), "anobj")
                    && this.isIndexField(field.getValueType()) || HRStringUtils.equals(pivotDim, field.getFieldNumber()));
        }
        QueryFieldBo queryFieldBo = queryFieldMap.get(pivotDim);
        List<String> dimValues = Arrays.stream(pivotDys)
            .map(pivotDy -> pivotDy.getString("pivotdimval")).collect(Collectors.toList());
        // Rows without a dimension value are dropped from the lookup. If none remain, nothing is
        // generated.
        dimValues.removeIf(HRStringUtils::isEmpty);
        if (dimValues.isEmpty()) {
            return pivotIndexes;
        }
        // Maps each stored value id to its display text, taken from base-data rows or combo
        // options.
        Map<String, String> dimValueMap = this.queryPivotDimValuesById(queryFieldBo, dimValues);
        for (DynamicObject pivotDy : pivotDys) {
            String pivotIndex = pivotDy.getString("pivotindex");
            String pivotDimVal = pivotDy.getString("pivotdimval");
            String newIndexNum = pivotDy.getString("pivotindexnum");
            if (HRStringUtils.isEmpty(pivotDim) || HRStringUtils.isEmpty(pivotDimVal)
                    || HRStringUtils.isEmpty(pivotIndex)) {
                continue;
            }
            PivotIndexFieldBo newIndexBo = new PivotIndexFieldBo();
            String dimName = dimValueMap.get(pivotDimVal);
            QueryFieldBo indexBo = queryFieldMap.get(pivotIndex);
            String indexName;
            String indexValueType;
            // An index that is not among the query fields is looked up among the calculated
            // fields.
            if (indexBo == null) {
                CalculateFieldBo indexCalBo = calFieldMap.get(pivotIndex);
                indexName = indexCalBo.getFieldName().getLocaleValue();
                indexValueType = indexCalBo.getValueType();
            } else {
                indexName = indexBo.getFieldName().getLocaleValue();
                indexValueType = indexBo.getValueType();
            }
            // 指定语言的名称
            String newIndexName = dimName + "-" + indexName;
            // The name joins the dimension text and the index name with "-", e.g.
            // "Beijing-Amount", and the same text is set for GLang. The stored index number serves
            // as both alias and path.
            LocaleString fieldName = new LocaleString(newIndexName);
            fieldName.setItem("GLang", newIndexName);
            newIndexBo.setFieldName(fieldName);
            newIndexBo.setFieldAlias(newIndexNum);
            newIndexBo.setFieldPath(newIndexNum);
            newIndexBo.setComplexType(FieldComplexType.NORMAL.getValue());
            newIndexBo.setValueType(indexValueType);
            // Only the long, big-decimal and integer value types get a control type; any other
            // type leaves it unset.
            if (HRStringUtils.equals(indexValueType, DataTypeEnum.LONG.getDataTypeKey())) {
                newIndexBo.setControlType(FieldControlType.BIGINT.getValue());
            } else if (HRStringUtils.equals(indexValueType, DataTypeEnum.BIGDECIMAL.getDataTypeKey())) {
                newIndexBo.setControlType(FieldControlType.DECIMAL.getValue());
            } else if (HRStringUtils.equals(indexValueType, DataTypeEnum.INTEGER.getDataTypeKey())) {
                newIndexBo.setControlType(FieldControlType.INTEGER.getValue());
            }
            newIndexBo.setPivotDimAlias(pivotDim);
            newIndexBo.setPivotDimName(dimName);
            newIndexBo.setPivotDimVal(pivotDimVal);
            newIndexBo.setPivotIndexAlias(pivotIndex);
            pivotIndexes.add(newIndexBo);
        }
        return pivotIndexes;
    }

    /**
     * 获取新生成的透视线索引信息
     * @param anObjId Long
     * @param queryFieldBoList List<QueryFieldBo>
     * @param calculateFieldBoList List<CalculateFieldBo>
     * @param removeOriginField 是否移除原始索引字段
     * @return List<PivotIndexFieldBo>
     */
    public List<PivotIndexFieldBo> getAnalysePivotIndexes(Long anObjId,
                        List<QueryFieldBo> queryFieldBoList,
                        List<CalculateFieldBo> calculateFieldBoList,
                        boolean removeOriginField) {
        // An object without pivot rows yields an empty list without touching the caller's lists.
        DynamicObject[] pivotDys = this.queryAnObjPivotDys(anObjId);
        if (pivotDys == null || pivotDys.length == 0) {
            return Lists.newArrayListWithExpectedSize(10);
        }
        return this.getAnalysePivotIndexes(pivotDys, queryFieldBoList,
                calculateFieldBoList, removeOriginField);
    }

    /**
     * 获取生成的透视线索引别名
     * @param anObjPivotDys DynamicObject[] 分析对象透视线信息
     * @return Set<String> 透视线别名标识
     */
    public Set<String> generatePivotIndexNumber(DynamicObject[] anObjPivotDys) {
        // Collects the index numbers of complete rows only, using the same completeness rule as
        // getAnalysePivotIndexes.
        Set<String> newIndexNumbers = Sets.newHashSetWithExpectedSize(16);
        if (anObjPivotDys == null || anObjPivotDys.length == 0) {
            return newIndexNumbers;
        }
        String pivotDim = anObjPivotDys[0].getString("pivotdim");
        for (DynamicObject pivotDy : anObjPivotDys) {
            String pivotIndex = pivotDy.getString("pivotindex");
            String pivotDimVal = pivotDy.getString("pivotdimval");
            String newIndexNum = pivotDy.getString("pivotindexnum");
            if (HRStringUtils.isEmpty(pivotDim) || HRStringUtils.isEmpty(pivotDimVal)
                    || HRStringUtils.isEmpty(pivotIndex)) {
                continue;
            }
            newIndexNumbers.add(newIndexNum);
        }
        return newIndexNumbers;
    }

    /**
     * 生成透视指标的字段标识
     * @param dimValue 透视维字段值
     * @param indexAlias 透视指标字段标识
     * @param newIndexAliasCol 当前生成的所有透视指标字段标识
     * @return String 新透视维指标字段标识
     */
    @ExcludeFromJacocoGeneratedReport
    private String generatePivotIndexNumber(String dimValue, String indexAlias,
                                            Set<String> newIndexAliasCol) {
        // Every character outside [A-Za-z0-9_] is replaced by '_' wherever it occurs. The length
        // does not change, so the index loop stays valid, e.g. "A-B 1" becomes "A_B_1".
        for (int i = 0; i < dimValue.length(); i++) {
            char chr = dimValue.charAt(i);
            if (!this.isAliasChar(chr)) {
                dimValue = dimValue.replace(chr, '_');
            }
        }
        String newIndexNum;
        // A value starting with a digit gets the "idx_" prefix: value "1001" with index "amount"
        // gives "idx_1001_amount", while "East" gives "East_amount".
        if (NUMBER_PATTERN.matcher(dimValue).find()) {
            newIndexNum = "idx_" + dimValue + "_" + indexAlias;
        } else {
            newIndexNum = dimValue + "_" + indexAlias;
        }
        // On a clash, a counter from 1 upward is appended until add succeeds, e.g. a second
        // "idx_1001_amount" becomes "idx_1001_amount1". The chosen number is recorded in
        // newIndexAliasCol on both branches.
        if (newIndexAliasCol.contains(newIndexNum)) {
            int idx = 1;
            while (true) {
                String finalIndexNum = newIndexNum + idx;
                if (newIndexAliasCol.add(finalIndexNum)) {
                    newIndexNum = finalIndexNum;
                    break;
                }
                idx++;
            }
        } else {
            newIndexAliasCol.add(newIndexNum);
        }
        return newIndexNum;
    }

    /**
     * 判断是否为索引字段
     * @param valueType String valueType数据类型
     * @return boolean
     */
    public boolean isIndexField(String valueType) {
        // Integer, long and big-decimal values count as numeric index fields; every other value
        // type does not.
        return HRStringUtils.equals(DataTypeEnum.INTEGER.getDataTypeKey(), valueType)
                || HRStringUtils.equals(DataTypeEnum.LONG.getDataTypeKey(), valueType)
                || HRStringUtils.equals(DataTypeEnum.BIGDECIMAL.getDataTypeKey(), valueType);
    }

    /**
     * 判断是否为非 xx.id形式字段
     * @param fieldAlias String fieldAlias字段标识
     * @return boolean 非 xx.id形式字段 true
     */
    public boolean isNotIdField(String fieldAlias) {
        // False for "id" and for any alias ending in ".id", e.g. "org.id"; true for "org.name".
        return !fieldAlias.endsWith(".id") && !HRStringUtils.equals(fieldAlias, "id");
    }

    /**
     * Accepts only ASCII letters, digits and the underscore, so accented or CJK letters are
     * replaced.
     */
    private boolean isAliasChar(char chr) {
        return (chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z')
                || (chr >= '0' && chr <= '9') || (chr == '_');
    }

    /**
     * 查询透视维字段值集合
     * @param field QueryFieldBo 字段Bo
     * @param dimValIds List<String>
     * @return Map<String, String> 透视维字段值集合, 以透视维字段值ID为key
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, String> queryPivotDimValuesById(QueryFieldBo field,
                                                        List<String> dimValIds) {
        Map<String, String> dimValueMap = Maps.newHashMapWithExpectedSize(dimValIds.size());
        IDataEntityProperty fieldProperty;
        // 虚拟实体字段从字段路径中取实体编码
        if (field.isVirtualEntityField()) {
            // A virtual field's entity number is the first path segment, e.g. "ve01.city" gives
            // "ve01".
            String fieldPath = field.getFieldPath();
            fieldProperty = AnalyseObjectService.getInstance().getFieldProperty(
                fieldPath.substring(0, fieldPath.indexOf('.')),
                fieldPath, field.getComplexType());
        } else {
            fieldProperty = AnalyseObjectService.getInstance().getFieldProperty(
                field.getEntityNumber(), field.getFieldAlias(), field.getComplexType());
        }
        // For base data, the property's parent is the referenced base-data entity. Its rows are
        // queried by the given ids, and the property itself is read as the display text.
        if (AnalyseObjectUtil.isBaseDataType(field.getComplexType())) {
            BasedataEntityType parent = (BasedataEntityType) fieldProperty.getParent();
            String baseEntityId = parent.getName();
            String fieldName = fieldProperty.getName();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
            QFilter[] qFilters;
            // The ids arrive as strings, so they are converted to Long when the entity key is a
            // LongProp. A non-numeric id then throws NumberFormatException.
            if (dataEntityType.getPrimaryKey() instanceof LongProp) {
                List<Long> longIds = dimValIds.stream().map(Long::valueOf).collect(Collectors.toList());
                qFilters = new QFilter[]{new QFilter("id", "in", longIds)};
            } else {
                qFilters = new QFilter[]{new QFilter("id", "in", dimValIds)};
            }
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(
                    "id," + fieldName, qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Keys are the ids read back as strings, so they match the pivotdimval strings
                // used for lookup.
                dimValueMap.put(dynamicObject.getString("id"), dynamicObject.getString(fieldName));
            }
        } else {
            // Otherwise the property is treated as a combo. Every option is mapped, not just the
            // requested values.
            List<ValueMapItem> comboItems = ((ComboProp) fieldProperty).getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                dimValueMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
            }
        }
        return dimValueMap;
    }

    /**
     * 获取字段短编码
     * @param entityNumber 当前实体编码
     * @param fieldAlias 字段标识
     * @param fieldComplexType 字段类型
     * @return 字段短编码
     */
    private String getFieldShortNumber(String entityNumber, String fieldAlias, String fieldComplexType,
                                       MainEntityTypeUtil entityTypeUtil) {
        // Base-data aliases keep their reference part. With three or more segments, if the
        // third-from-last segment is a base-data field of the main entity, the last three segments
        // are kept; otherwise the last two. Other aliases keep the text after the last dot, e.g.
        // "a.b" gives "b", and an alias without a dot is kept whole.
        if (AnalyseObjectUtil.isBaseDataType(fieldComplexType) && fieldAlias.contains(".")) {
            MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityNumber);
            String[] aliasArr = fieldAlias.split("\\.");
            if (aliasArr.length > 2) {
                String parentFieldName = aliasArr[aliasArr.length - 3];
                IDataEntityProperty parentProp = dataEntityType.getAllFields().get(parentFieldName);
                if (parentProp instanceof BasedataProp) {
                    return aliasArr[aliasArr.length - 3] + "." + aliasArr[aliasArr.length - 2]
                            + "." + aliasArr[aliasArr.length - 1];
                }
            }
            return aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
        } else {
            return fieldAlias.substring(fieldAlias.lastIndexOf('.') + 1);
        }
    }

    /**
     * 获取字段属性值
     *
     * @param entityNumber 实体标识
     * @param fieldAlias 字段标识
     * @param fieldComplexType 字段复杂类型
     * @return IDataEntityProperty
     */
    public IDataEntityProperty getFieldProperty(String entityNumber, String fieldAlias, String fieldComplexType) {
        // 处理基础资料实体fieldAlias为xxx.id(字段显示为id标识)
        if (fieldAlias.endsWith(".id")) {
            // A ".id" alias is answered with null instead of a property.
            return null;
        }
        // A normal field is the last segment looked up on the entity itself. A base-data field is
        // the last segment looked up on the entity that the preceding segment references.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String[] aliasArr = fieldAlias.split("\\.");
        IDataEntityProperty property = null;
        String fieldName = aliasArr[aliasArr.length - 1];
        if (AnalyseObjectUtil.isBaseDataType(fieldComplexType)) {
            String parentFieldName = aliasArr[aliasArr.length - 2];
            // 超过2级基础资料，如部门的负责人.所在部门.名称
            if (aliasArr.length > 2) {
                // With three or more segments and a base-data third-from-last segment, two hops
                // are followed, e.g. for "a.b.c", a's entity supplies b and b's entity supplies c.
                // A missing b throws at once.
                String grandParentFieldName = aliasArr[aliasArr.length - 3];
                IDataEntityProperty grandParentProp = dataEntityType.getAllFields().get(grandParentFieldName);
                if (grandParentProp instanceof BasedataProp) {
                    String grandParentEntityNum = ((BasedataProp) grandParentProp).getBaseEntityId();
                    MainEntityType grandParentBaseDataEntityType =
                            EntityMetadataCache.getDataEntityType(grandParentEntityNum);
                    // 获取上一级字段
                    property = grandParentBaseDataEntityType.getAllFields().get(parentFieldName);
                    if (property == null) {
                        String msg = ResManager.loadKDString("实体%1$s的别名为%2$s的字段不存在。",
                                "AnalyseObjectService_1", "hrmp-hrptmc-business", new Object[0]);
                        throw new KDBizException(String.format(msg, entityNumber, fieldAlias));
                    }
                    // 获取末级字段属性
                    MainEntityType parentBaseDataEntityType =
                            EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                    property = parentBaseDataEntityType.getAllFields().get(fieldName);
                }
            }
            // Reached for two-segment aliases, for a third-from-last segment that is not base
            // data, or when the two-hop lookup found no last segment. The parent segment is then
            // read on the main entity and cast to BasedataProp to reach the entity holding the
            // last segment.
            if (property == null) {
                property = dataEntityType.getAllFields().get(parentFieldName);
                if (property == null) {
                    LOGGER.error("AnObj-getDimensionParam-fieldNotExist entityNumber: {}, fieldAlias: {}, "
                                    + "fieldComplexType: {}",
                            entityNumber, parentFieldName, fieldComplexType);
                    String msg = ResManager.loadKDString("实体%1$s的别名为%2$s的字段不存在。",
                            "AnalyseObjectService_1", "hrmp-hrptmc-business", new Object[0]);
                    throw new KDBizException(String.format(msg, entityNumber, parentFieldName));
                }
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                MainEntityType baseDataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                property = baseDataEntityType.getAllFields().get(fieldName);
            }

        } else {
            property = dataEntityType.getAllFields().get(fieldName);
        }
        // Any path that finds no property ends here, with a logged error and a KDBizException
        // naming the entity and the alias.
        if (property == null) {
            LOGGER.error("AnObj-getDimensionParam-fieldNotExist entityNumber: {}, fieldAlias: {}, fieldComplexType:"
                            + " {}", entityNumber, fieldAlias, fieldComplexType);
            String msg = ResManager.loadKDString("实体%1$s的别名为%2$s的字段不存在。",
                    "AnalyseObjectService_1", "hrmp-hrptmc-business", new Object[0]);
            throw new KDBizException(String.format(msg, entityNumber, fieldAlias));
        }
        return property;
    }
}
