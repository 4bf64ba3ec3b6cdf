/*
 * Checks one analysis object's stored configuration against current entity metadata and data. For
 * each kind of broken reference it appends a localized message line, and when repair is true it
 * deletes or rewrites the affected records. checkAnObj runs the steps in a fixed order: join
 * entities, entity relations, query fields, calculated fields, data filter, pivot rows, then group
 * fields. Two instance sets carry results forward. One holds missing entity numbers. The other
 * holds missing aliases, and later steps add calculated field numbers, pivot column numbers and
 * group field numbers to it so that anything depending on them is caught too. Neither set is ever
 * cleared, so one instance accumulates results across calls.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.SelectEntityFieldUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;

public class AnObjDataMonitorService implements AnalyseObjectConstants {

    /**
     * Entity numbers that EntityMetadataCache could not resolve; filled by handleJoinEntity and
     * read by the relation and field steps to skip those entities.
     */
    private final Set<String> notExistEntityNumSet = Sets.newHashSetWithExpectedSize(16);
    /**
     * Aliases and numbers treated as gone: query field aliases first, then calculated field
     * numbers, pivot column numbers and group field numbers as each later step marks them; every
     * step after handleJoinRelationAndFields reads it.
     */
    private final Set<String> notExistFieldAliasSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * Returns true only when errorMsg is empty at the end, so a builder passed in non-empty yields
     * false even if nothing is wrong; a missing main entity throws KDBizException instead of
     * returning. Group fields run last because they read numbers added by the calculated field and
     * pivot steps.
     */
    public boolean checkAnObj(long anObjId, boolean repair, StringBuilder errorMsg) {
        HRBaseServiceHelper analyseObjectHelper = new HRBaseServiceHelper("hrptmc_analyseobject");
        DynamicObject anObjDy = analyseObjectHelper.loadSingle(anObjId);
        // Objects of the virtual-entity type stop here with a message, and nothing is checked or
        // repaired.
        if (AnalyseObjectService.getInstance().isVirtualEntityAnObj(anObjDy.getString("objecttype"))) {
            errorMsg.append(ResManager.loadKDString("虚实体暂不支持数据监测。",
                    "AnObjDataMonitorService_1", "hrmp-hrptmc-business"));
            return false;
        }
        // 检查并处理分析对象不存在的实体
        DynamicObject[] joinEntities = AnalyseObjectService.getInstance().loadJoinEntities(anObjId);
        List<DynamicObject> notExistEntityList = Lists.newArrayListWithCapacity(10);
        // Must run first: it fills notExistEntityNumSet, which every later entity, relation and
        // field check consults.
        handleJoinEntity(joinEntities, notExistEntityList, errorMsg, repair);
        // 检查并处理分析对象实体关联数据异常（只处理关联实体已被删除、关联字段不存在的数据）
        DynamicObject[] relationDys = AnalyseObjectService.getInstance().loadEntityRelations(anObjId);
        List<DynamicObject> notExistRelationList = Lists.newArrayListWithCapacity(10);

        // 检查并处理分析对象字段数据异常
        DynamicObject[] queryFields = AnalyseObjectService.getInstance().loadQueryFields(anObjId);
        // The next call marks relations and query fields that belong to missing entities before
        // handleJoinRelation and handleFields run, so those two inspect only entities that still
        // resolve. In repair mode the join entity rows are already deleted by the time a missing
        // main entity throws.
        List<DynamicObject> notExistFieldList = Lists.newArrayListWithCapacity(10);

        // 检查实体关系中的实体是否都存在，检查字段是否存在
        handleJoinRelationAndFields(notExistEntityList, relationDys, notExistRelationList, queryFields,
                notExistFieldList, repair);
        // Inspects join conditions field by field; relations touching missing entities are skipped
        // there because they were collected above.
        handleJoinRelation(relationDys, errorMsg, repair);

        // 检查并处理字段是否存在
        handleFields(joinEntities, queryFields, notExistFieldList, errorMsg, repair);
        // 检查并处理分析对象计算字段数据异常
        DynamicObject[] calculateFields = CalculateFieldService.getInstance().loadCalFieldsByAnObjId(anObjId);
        // Calculated fields are checked after query fields so that references to fields that
        // handleFields found missing are already in notExistFieldAliasSet.
        List<DynamicObject> notExistCalculateFields = Lists.newArrayListWithCapacity(10);
        handleCalculateFields(calculateFields, notExistCalculateFields, errorMsg, repair);
        // 检查并处理分析对象的数据过滤引用被删除的字段
        handleDataFilter(anObjDy, notExistFieldList, notExistCalculateFields, errorMsg, repair);
        // 检查并处理行列转置相关配置
        handleAnObjPivot(anObjDy, queryFields, errorMsg, repair);
        // 检查并处理分组字段
        handleGroupFields(anObjDy, errorMsg, repair);
        return errorMsg.length() == 0;
    }

    /**
     * Probes each join entity by loading its metadata, and any exception counts as the entity
     * being gone. Each missing entity goes into the caller's list, into notExistEntityNumSet and
     * into one comma-joined message. For example, missing entities x and y build "x,y,", and the
     * substring drops the last comma.
     */
    private void handleJoinEntity(DynamicObject[] joinEntities, List<DynamicObject> notExistEntityList, StringBuilder tips,
                                  boolean repair) {
        StringBuilder entitySb = new StringBuilder();
        List<Long> notExistJoinEntityId = Lists.newArrayListWithCapacity(10);
        for (DynamicObject joinEntity : joinEntities) {
            String entityNumber = joinEntity.getString("entitynumber");
            try {
                // The returned type is discarded; only whether the lookup throws matters.
                EntityMetadataCache.getDataEntityType(entityNumber);
            } catch (Exception ex) {
                notExistEntityList.add(joinEntity);
                notExistEntityNumSet.add(entityNumber);
                entitySb.append(entityNumber).append(",");
                notExistJoinEntityId.add(joinEntity.getLong("id"));
            }
        }
        if (entitySb.length() > 0) {
            tips.append(String.format(Locale.ROOT,
                    ResManager.loadKDString("分析对象中引用的%s实体在系统中不存在。",
                            "AnObjDataMonitorService_3", "hrmp-hrptmc-business"),
                    entitySb.substring(0, entitySb.length() - 1)));
            tips.append("\r\n");
        }
        // 修复模式下，删除不存在的实体
        if (repair && notExistJoinEntityId.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjjoinentity");
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", notExistJoinEntityId)});
        }
    }

    /**
     * Throws KDBizException if the missing entity is the main entity, because the object cannot be
     * repaired without it. For other missing entities it marks the relations at either end of it
     * and its query fields, and records the field aliases as missing.
     */
    private void handleJoinRelationAndFields(List<DynamicObject> notExistEntityList, DynamicObject[] relationDys,
                                             List<DynamicObject> notExistRelationList, DynamicObject[] queryFields,
                                             List<DynamicObject> notExistFieldList, boolean repair) {
        // The main-entity check runs per missing entity in list order, so relations and fields of
        // non-main entities earlier in the list may already be collected when it throws.
        for (DynamicObject joinEntity : notExistEntityList) {
            String entityType = joinEntity.getString("type");
            if (HRStringUtils.equals(entityType, "main")) {
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("分析对象主实体%s在系统中不存在，请删除分析对象后重新配置。",
                        "AnObjDataMonitorService_4", "hrmp-hrptmc-business"), joinEntity.getString("entitynumber")));
            }
            // A relation matches when either end points at this join entity id; a relation whose
            // two ends are both missing is added once per entity, so ids can repeat in the delete
            // filter.
            long joinEntityId = joinEntity.getLong("id");
            String entityNumber = joinEntity.getString("entitynumber");
            // 实体已被删除的，实体关联数据要处理掉
            Arrays.stream(relationDys)
                    .filter(dy -> dy.getLong("entityid_id") == joinEntityId || dy.getLong("joinentityid_id") == joinEntityId)
                    .forEach(notExistRelationList::add);
            // 字段也一样
            Arrays.stream(queryFields)
                    .filter(dy -> HRStringUtils.equals(dy.getString("entitynumber"), entityNumber))
                    .forEach(dy -> {
                        // These fields are also deleted later by handleFields, which removes
                        // everything in notExistFieldList.
                        notExistFieldList.add(dy);
                        String fieldAlias = dy.getString("fieldalias");
                        notExistFieldAliasSet.add(fieldAlias);
                    });

        }

        // Only relations tied to missing entities are deleted here; broken join conditions on
        // surviving relations are edited by handleJoinRelation.
        if (repair && notExistRelationList.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjentityrel");
            List<Long> ids = notExistRelationList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    /**
     * For each relation whose two ends still resolve, builds the field tree of each end entity. It
     * then drops join conditions whose left field is not in the entity's tree or, for field-type
     * right sides, whose right field is not in the joined entity's tree. Removal edits the
     * joinconditions collection in place, and in repair mode the whole relation array is saved so
     * the edits persist.
     */
    private void handleJoinRelation(DynamicObject[] relationDys, StringBuilder tips, boolean repair) {
        StringBuilder notExistFieldName = new StringBuilder();
        for (DynamicObject joinDy : relationDys) {
            // Either reference may be null, in which case the relation is not checked at all.
            DynamicObject entityDy = joinDy.getDynamicObject("entityid");
            DynamicObject joinEntityDy = joinDy.getDynamicObject("joinentityid");
            // 关联两端的实体都存在时才检查关联条件
            if (entityDy != null && joinEntityDy != null
                    // 已被删除的实体不再处理
                    && !notExistEntityNumSet.contains(entityDy.getString("entitynumber"))
                    && !notExistEntityNumSet.contains(joinEntityDy.getString("entitynumber"))) {
                // 获取实体下所有字段树
                String entityNum = entityDy.getString("entitynumber");
                String joinEntityNum = joinEntityDy.getString("entitynumber");
                // The third argument tells getEntityFields whether this end is the main entity.
                SelectFieldTreeNode entityFieldNode = SelectEntityFieldUtil.getEntityFields(entityNum,
                        entityDy.getString("entityalias"), HRStringUtils.equals(entityDy.getString("type"),
                                "main"));
                SelectFieldTreeNode joinEntityFieldNode = SelectEntityFieldUtil.getEntityFields(joinEntityNum,
                        joinEntityDy.getString("entityalias"), HRStringUtils.equals(joinEntityDy.getString("type"),
                                "main"));
                // 检查关联条件中的字段是否存在
                DynamicObjectCollection conditionCol = joinDy.getDynamicObjectCollection("joinconditions");
                Iterator<DynamicObject> iterator = conditionCol.iterator();
                while (iterator.hasNext()) {
                    DynamicObject conditionDy = iterator.next();
                    // 左侧字段校验
                    String leftPropFieldAlias = conditionDy.getString("leftprop");
                    // findNode fills result with matching nodes; an empty list means the alias is
                    // not in the tree.
                    List<SelectFieldTreeNode> result = Lists.newArrayListWithExpectedSize(1);
                    SelectEntityFieldUtil.findNode(leftPropFieldAlias, entityFieldNode, result);
                    if (result.isEmpty()) {
                        // 左侧字段不存在，记录字段别名，合并成一条提示
                        notExistFieldName.append(leftPropFieldAlias).append("，");
                        // 迭代中删除该关联条件
                        iterator.remove();
                        // Skips the right-side check: the condition is already removed, and a
                        // second iterator.remove() on it would throw IllegalStateException.
                        continue;
                    }
                    // The same list is reused for the right side, so it must be emptied first.
                    result.clear();
                    // 右侧字段校验
                    String rightPropType = conditionDy.getString("rightproptype");
                    // 右侧为字段时判断字段是否存在
                    if (HRStringUtils.equals(rightPropType, "field")) {
                        String rightPropFieldAlias = conditionDy.getString("rightprop");
                        SelectEntityFieldUtil.findNode(rightPropFieldAlias, joinEntityFieldNode, result);
                        if (result.isEmpty()) {
                            // 字段不存在，记录字段别名，合并成一条提示
                            notExistFieldName.append(rightPropFieldAlias).append("，");
                            // 迭代中删除该关联条件
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // The separator is a single full-width comma, so cutting one character removes it.
        if (notExistFieldName.length() > 0) {
            tips.append(String.format(Locale.ROOT, ResManager.loadKDString("分析对象实体关联条件中引用的字段%s不存在。",
                            "AnObjDataMonitorService_15", "hrmp-hrptmc-business"),
                    notExistFieldName.substring(0, notExistFieldName.length() - 1)));
            tips.append("\r\n");
            if (repair) {
                // 更新实体关联表
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjentityrel");
                // Saves every relation in the array, not only the ones whose conditions changed.
                helper.save(relationDys);
            }
        }
    }

    /**
     * For each join entity that still resolves, checks every query field of that entity by parsing
     * its field path against the entity's MainEntityType. Missing fields join notExistFieldList
     * and notExistFieldAliasSet and appear in the message as name(alias). For example, a field
     * named Dept with alias d1 adds "Dept(d1)，".
     */
    private void handleFields(DynamicObject[] joinEntities, DynamicObject[] queryFields,
                              List<DynamicObject> notExistFieldList, StringBuilder tips, boolean repair) {
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        StringBuilder notExistFieldName = new StringBuilder();
        for (DynamicObject joinEntity : joinEntities) {
            String entityNum = joinEntity.getString("entitynumber");
            if (!notExistEntityNumSet.contains(entityNum)) {
                // Resolved once per entity and shared by all of that entity's query fields.
                MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNum);
                Arrays.stream(queryFields)
                        .filter(dy -> HRStringUtils.equals(dy.getString("entitynumber"), entityNum))
                        .forEach(dy -> {
                            boolean isExist = parseFieldPathFindProperty(mainEntityType, dy.getString("fieldpath"), dy
                                    .getString("complextype"));
                            if (!isExist) {
                                notExistFieldList.add(dy);
                                String name = dy.getLocaleString("fieldname").getLocaleValue();
                                String fieldAlias = dy.getString("fieldalias");
                                notExistFieldAliasSet.add(fieldAlias);
                                notExistFieldName.append(name).append("(").append(fieldAlias).append(")").append("，");
                            }
                        });
            }
        }
        if (notExistFieldName.length() > 0) {
            tips.append(String.format(Locale.ROOT,
                    ResManager.loadKDString("分析对象中引用的字段%s不存在。",
                            "AnObjDataMonitorService_5",
                            "hrmp-hrptmc-business"), notExistFieldName.substring(0, notExistFieldName.length() - 1)));
            tips.append("\r\n");
        }
        // Deletes the missing fields found here and those of missing entities found earlier.
        if (repair && !notExistFieldList.isEmpty()) {
            // 修复模式下，删除不存在的字段
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
            List<Long> ids = notExistFieldList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    /**
     * Sorting by index means a calculated field that refers to another calculated field with a
     * lower index sees that field's verdict. Example: A (index 1) refers to missing alias f, so
     * A's number goes into notExistFieldAliasSet, and B (index 2) refers to A and is then flagged
     * too. Had B the lower index, it would be checked before A was marked and would pass.
     */
    private void handleCalculateFields(DynamicObject[] calculateFields, List<DynamicObject> notExistCalculateFields, StringBuilder tips, boolean repair) {
        List<DynamicObject> calculateFieldList = Arrays.stream(calculateFields)
                .sorted(Comparator.comparing(field -> field.getInt("index")))
                .collect(Collectors.toList());

        StringBuilder notExistCalFieldSb = new StringBuilder();
        for (DynamicObject calculateField : calculateFieldList) {
            String calculateName = calculateField.getLocaleString("name").getLocaleValue();
            String calculateNumber = calculateField.getString("number");
            // Each entry names one reference: an entityfield entry is matched by field alias, a
            // calfield entry by the referenced calculated field's number.
            DynamicObjectCollection refFieldEntry = calculateField.getDynamicObjectCollection("reffieldentry");
            for (DynamicObject refFieldDy : refFieldEntry) {
                String refType = refFieldDy.getString("reftype");
                String refNum = "";
                if (HRStringUtils.equals(refType, "entityfield")) {
                    refNum = refFieldDy.getString("reffieldalias");
                }
                else if (HRStringUtils.equals(refType, "calfield")) {
                    refNum = refFieldDy.getDynamicObject("refcalfield")
                            .getString("number");
                }
                // The first missing reference marks the field, and the break keeps it from being
                // listed more than once.
                if (notExistFieldAliasSet.contains(refNum)) {
                    notExistCalculateFields.add(calculateField);
                    // Adding the number lets later calculated fields, the pivot step and group
                    // fields treat this field as missing.
                    notExistFieldAliasSet.add(calculateNumber);
                    notExistCalFieldSb.append(calculateName).append("(").append(calculateNumber).append(")").append("，");
                    break;
                }
            }
        }

        // 删除数据异常的计算字段
        if (notExistCalFieldSb.length() > 0) {
            tips.append(String.format(Locale.ROOT,
                    ResManager.loadKDString("分析对象中的计算字段%s数据异常。",
                            "AnObjDataMonitorService_6", "hrmp-hrptmc-business"),
                    notExistCalFieldSb.substring(0, notExistCalFieldSb.length() - 1)));
            tips.append("\r\n");
            // Deletes the flagged calculated field rows by id.
            if (repair) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_calculatefield");
                List<Long> ids = notExistCalculateFields.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
            }
        }
    }

    /**
     * Parses the stored JSON filter into a RuleConditionInfo and compares each condition's param
     * with the aliases of missing query fields and the numbers of missing calculated fields. It
     * builds its own set from the two lists rather than reading notExistFieldAliasSet. An empty
     * filter string returns at once.
     */
    private void handleDataFilter(DynamicObject anObjDy, List<DynamicObject> notExistFieldList, List<DynamicObject> notExistCalculateFields, StringBuilder tips, boolean repair) {
        String dataFilter = anObjDy.getString("datafilter");
        if (HRStringUtils.isEmpty(dataFilter)) {
            return;
        }

        // Fields of missing entities are in notExistFieldList too, so conditions on them are
        // caught here.
        Set<String> notExistFieldAlias = notExistFieldList.stream().map(field -> field.getString("fieldalias")).collect(Collectors.toSet());
        notExistFieldAlias.addAll(notExistCalculateFields.stream().map(field -> field.getString("number")).collect(Collectors.toSet()));


        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
        List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());

        // For example, params [a, b, c] with b missing give [b]; a param used by several
        // conditions appears once per condition.
        List<String> notExistFields = paramList.stream().filter(notExistFieldAlias::contains).collect(Collectors.toList());
        if (notExistFields.size() > 0) {
            tips.append(String.format(ResManager.loadKDString("分析对象数据过滤中引用的字段%s不存在。",
                    "AnObjDataMonitorService_7", "hrmp-hrptmc-business", new Object[]{String.join(",", notExistFields)})));
            tips.append("\r\n");
            // The filter is not edited condition by condition: any missing param clears the whole
            // filter, and the analysis object record is saved.
            if (repair) {
                anObjDy.set("datafilter", null);
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_analyseobject");
                helper.saveOne(anObjDy);
            }
        }
    }

    /**
     * Checks pivot rows in four passes over the same array: the dimension field, the dimension
     * values, the index fields, and finally the calculated column numbers of affected rows. The
     * first row's pivotdim is taken as the dimension for all rows. Repairs change the array in
     * memory, and one save at the end deletes dropped rows and stores the rest.
     */
    private void handleAnObjPivot(DynamicObject anObjDy, DynamicObject[] queryFields, StringBuilder tips, boolean repair) {
        DynamicObject[] anObjPivotDys = AnalyseObjectService.getInstance().queryAnObjPivotDys(anObjDy.getLong("id"));
        if (anObjPivotDys == null || anObjPivotDys.length == 0) {
            return;
        }

        String dimField = anObjPivotDys[0].getString("pivotdim");

        // Collectors.toMap throws IllegalStateException if two query fields share an alias.
        Map<String, DynamicObject> queryFieldMap = Arrays.stream(queryFields).collect(Collectors.toMap(field -> field.getString("fieldalias"), Function.identity()));

        boolean needSaveAnObj = false;
        if (HRStringUtils.isNotEmpty(dimField) && notExistFieldAliasSet.contains(dimField)) {
            DynamicObject notExistFieldDy = queryFieldMap.get(dimField);
            String fieldName = notExistFieldDy.getLocaleString("fieldname").getLocaleValue() + "(" + notExistFieldDy.getString("fieldalias") + ")";
            tips.append(String.format(ResManager.loadKDString("分析对象行列转置中引用的维度字段%s不存在。",
                    "AnObjDataMonitorService_8", "hrmp-hrptmc-business", new Object[]{fieldName})));
            tips.append("\r\n");

            if (repair) {
                Arrays.stream(anObjPivotDys).forEach(pivotDy -> {
                    // markPivotColumn reads pivotdim, pivotindex and pivotdimval, so it must run
                    // before they are cleared.
                    markPivotColumn(pivotDy);
                    pivotDy.set("pivotdim", null);
                    pivotDy.set("pivotdimval", null);
                    pivotDy.set("pivotindexnum", null);
                });
                needSaveAnObj = true;
            }
        }
        // 2.维度值是否存在
        List<String> dimValues = Arrays.stream(anObjPivotDys).filter(pivotDy -> HRStringUtils.isNotEmpty(pivotDy.getString("pivotdimval")))
                .map(pivotDy -> pivotDy.getString("pivotdimval")).distinct().collect(Collectors.toList());

        // 一个行列转置分析对象的维度字段是唯一的
        DynamicObject fieldDy = queryFieldMap.get(dimField);
        // True when the dimension alias is not a query field or is marked missing; then no values
        // are checked and notExistIds stays empty.
        boolean dimFieldGone = fieldDy == null || notExistFieldAliasSet.contains(dimField);
        IDataEntityProperty fieldProperty = dimFieldGone ? null : AnalyseObjectService.getInstance().getFieldProperty(fieldDy.getString("entitynumber"),
                fieldDy.getString("fieldalias"), fieldDy.getString("complextype"));

        List<String> notExistIds;

        // 枚举值
        if (dimFieldGone) {
            notExistIds = Lists.newArrayList();
        } else if (AnalyseObjectUtil.isEnumType(fieldDy.getString("controltype"))) {
            // Enum dimension: a value is missing when it is not among the current combo item
            // values.
            List<ValueMapItem> comboItems = ((ComboProp) fieldProperty).getComboItems();
            Set<String> itemSet = comboItems.stream().map(ValueMapItem::getValue).collect(Collectors.toSet());
            notExistIds = dimValues.stream().filter(id -> !itemSet.contains(id)).map(Object::toString).collect(Collectors.toList());
        }
        // 基础资料
        else {
            // Otherwise the dimension is treated as base data: the property's parent entity type
            // names the base data entity whose rows are queried.
            BasedataEntityType parent = (BasedataEntityType) fieldProperty.getParent();
            String fieldBaseDataNum = parent.getName();
            HRBaseServiceHelper helper = new HRBaseServiceHelper(fieldBaseDataNum);
            ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(fieldBaseDataNum).getPrimaryKey();
            // Values are stored as strings, so they are converted to Long when the primary key is
            // long; a non-numeric value then throws NumberFormatException.
            boolean isLongTypeId = primaryKey.getPropertyType() == long.class || primaryKey.getPropertyType() == Long.class;
            List<Object> ids = dimValues.stream().map(id -> {
                if (isLongTypeId) {
                    return Long.valueOf(id);
                }
                return id;
            }).collect(Collectors.toList());

            DynamicObjectCollection dyCol = helper.queryOriginalCollection("id", new QFilter[]{new QFilter("id", "in", ids)});
            // Ids come back in the key's type, so the comparison uses the converted ids. For
            // example, values "5" and "9" with only 5 present give notExistIds ["9"].
            Set<Object> existIds = dyCol.stream().map(dy -> dy.get("id")).collect(Collectors.toSet());
            notExistIds = ids.stream().filter(id -> !existIds.contains(id)).map(Object::toString).collect(Collectors.toList());
        }
        if (notExistIds.size() > 0) {
            tips.append(String.format(ResManager.loadKDString("分析对象行列转置中引用的维度值%s不存在。",
                    "AnObjDataMonitorService_9", "hrmp-hrptmc-business", new Object[]{String.join(",", notExistIds)})));
            tips.append("\r\n");
            if (repair) {
                // Rows whose value is missing are dropped from the array and deleted by the final
                // save step.
                List<DynamicObject> anObjPivotDyList = Arrays.stream(anObjPivotDys).collect(Collectors.toList());
                anObjPivotDyList.removeIf(pivotDy -> {
                    boolean remove = notExistIds.contains(pivotDy.getString("pivotdimval"));
                    if (remove) {
                        markPivotColumn(pivotDy);
                    }
                    return remove;
                });
                anObjPivotDys = anObjPivotDyList.toArray(new DynamicObject[0]);
                needSaveAnObj = true;
            }
        }

        // 3.指标字段是否存在
        List<String> indexes = Arrays.stream(anObjPivotDys).filter(pivotDy -> HRStringUtils.isNotEmpty(pivotDy.getString("pivotindex")))
                .map(pivotDy -> pivotDy.getString("pivotindex")).distinct().collect(Collectors.toList());
        // Index aliases are checked against notExistFieldAliasSet, which also holds calculated
        // field numbers.
        List<String> notExistIndexes = indexes.stream().filter(notExistFieldAliasSet::contains).collect(Collectors.toList());
        if (notExistIndexes.size() > 0) {
            tips.append(String.format(ResManager.loadKDString("分析对象行列转置中引用的指标%s不存在。",
                    "AnObjDataMonitorService_10", "hrmp-hrptmc-business", new Object[]{String.join(",", notExistIndexes)})));
            tips.append("\r\n");
            if (repair) {
                // In repair mode every row loses its index, not only the rows with a missing
                // index; only rows with a missing index are marked.
                Arrays.stream(anObjPivotDys).forEach(pivotDy -> {
                    if (notExistFieldAliasSet.contains(pivotDy.getString("pivotindex"))) {
                        markPivotColumn(pivotDy);
                    }
                    pivotDy.set("pivotindex", null);
                    pivotDy.set("pivotindexnum", null);
                });
                needSaveAnObj = true;
            }
        }

        // 4.自定义计算列是否需要记录
        String pivotDim = anObjPivotDys.length == 0 ? null : anObjPivotDys[0].getString("pivotdim");
        if (HRStringUtils.isNotEmpty(pivotDim)) {
            for (DynamicObject anObjPivotDy : anObjPivotDys) {
                String pivotIndex = anObjPivotDy.getString("pivotindex");
                String pivotDimVal = anObjPivotDy.getString("pivotdimval");
                // Rows without both an index and a value define no calculated column and are
                // skipped.
                if (HRStringUtils.isEmpty(pivotIndex) || HRStringUtils.isEmpty(pivotDimVal)) {
                    continue;
                }
                String newIndexNum = anObjPivotDy.getString("pivotindexnum");
                // 维度字段、维度值不存在时
                if (notExistFieldAliasSet.contains(pivotDim) || notExistIds.contains(pivotDimVal)
                        // 或者指标字段不存在，记录对应的计算列编码
                        || notExistFieldAliasSet.contains(pivotIndex)) {
                    // Records the row's calculated column number so that group fields built on it
                    // are removed.
                    notExistFieldAliasSet.add(newIndexNum);
                }
            }
        }

        if (needSaveAnObj) {
            // the repaired pivot rows are kept, the dropped ones deleted
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjpivot");
            // Rows of this object whose ids are not in keptIds are deleted before the kept rows
            // are saved.
            List<Long> keptIds = Arrays.stream(anObjPivotDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            helper.deleteByFilter(new QFilter("anobj", "=", anObjDy.getLong("id")), new QFilter("id", "not in", keptIds));
            helper.save(anObjPivotDys);
        }
    }

    /**
     * Records the row's calculated column number as missing, but only for rows that define a full
     * column, with dimension, index and value all set.
     */
    private void markPivotColumn(DynamicObject pivotDy) {
        if (HRStringUtils.isNotEmpty(pivotDy.getString("pivotdim"))
                && HRStringUtils.isNotEmpty(pivotDy.getString("pivotindex"))
                && HRStringUtils.isNotEmpty(pivotDy.getString("pivotdimval"))) {
            notExistFieldAliasSet.add(pivotDy.getString("pivotindexnum"));
        }
    }

    /**
     * A group field is removed when it has no source field nor valid calculated field, or when its source alias is in
     * notExistFieldAliasSet. Otherwise the enum or base data values it refers to are checked.
     * Removed group field numbers are also added to notExistFieldAliasSet.
     */
    private void handleGroupFields(DynamicObject anObjDy, StringBuilder tips, boolean repair) {
        // 校验分组中引用的枚举是否存在被修改
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjgroupfield");
        // Loads only the group fields of this analysis object.
        DynamicObject[] groupFields = helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("anobj", "=", anObjDy.getLong("id"))
        });
        if (groupFields.length == 0) {
            return;
        }
        List<Long> removeGroupFieldIds = Lists.newArrayListWithCapacity(10);

        for (DynamicObject groupField : groupFields) {
            DynamicObject anObjFieldDy = groupField.getDynamicObject("anobjfield");
            DynamicObject calFieldDy = groupField.getDynamicObject("anobjcalfield");
            // a group on a calculated field holds while its calculated field does
            if (anObjFieldDy == null && calFieldDy != null && !notExistFieldAliasSet.contains(calFieldDy.getString("number"))) {
                continue;
            }
            String fieldName = groupField.getLocaleString("name").getLocaleValue()
                    + "(" + groupField.getString("number") + ")";
            // The referenced source field (or calculated field) no longer exists, so the group
            // field cannot be checked any further.
            if (anObjFieldDy == null) {
                // Only the removal is recorded here; the delete itself happens in
                // repairGroupFields, and only in repair mode.
                notExistFieldAliasSet.add(groupField.getString("number"));
                tips.append(String.format(ResManager.loadKDString("分析对象分组赋值字段%s引用的维度字段不存在。",
                        "AnObjDataMonitorService_14",
                        "hrmp-hrptmc-business", new Object[]{fieldName})));
                tips.append("\r\n");
                removeGroupFieldIds.add(groupField.getLong("id"));
                continue;
            }
            String fieldAlias = anObjFieldDy.getString("fieldalias");
            if (notExistFieldAliasSet.contains(fieldAlias)) {
                notExistFieldAliasSet.add(groupField.getString("number"));
                tips.append(String.format(ResManager.loadKDString("分析对象分组赋值字段%1$s引用的维度字段%2$s不存在。",
                        "AnObjDataMonitorService_11",
                        "hrmp-hrptmc-business", new Object[]{fieldName, fieldAlias})));
                tips.append("\r\n");
                removeGroupFieldIds.add(groupField.getLong("id"));
            } else {
                // Only baseData and enum types are checked further; group fields of other types
                // pass.
                String dependQueryFieldTyp = AnObjGroupFieldService.getInstance().getDependQueryFieldTyp(fieldAlias,
                        anObjFieldDy.getString("valuetype"), anObjFieldDy.getString("complextype"),
                        anObjFieldDy.getString("controltype"));
                // 需要进一步判断枚举和基础资料中的数据是否存在
                IDataEntityProperty fieldProperty = AnalyseObjectService.getInstance().getFieldProperty(anObjFieldDy.getString(
                        "entitynumber"), anObjFieldDy.getString("fieldalias"), anObjFieldDy.getString("complextype"));
                if (HRStringUtils.equals(dependQueryFieldTyp, "baseData")) {
                    // Both handlers edit the group entries in memory; the edits persist only
                    // through the save in repairGroupFields.
                    handleBaseDataGroupField(fieldProperty, groupField, fieldName, tips);
                } else if (HRStringUtils.equals(dependQueryFieldTyp, "enum")) {
                    handleEnumGroupField(fieldProperty, groupField, fieldName, tips);
                }
            }
        }

        // In check mode the in-memory edits are discarded.
        if (repair) {
            repairGroupFields(groupFields, removeGroupFieldIds, anObjDy.getLong("id"));
        }

    }

    /**
     * itemcondition holds the enum values separated by commas, as saveGroupFields writes them.
     * Values that are not current combo items are removed, and an entry left with no values is
     * removed completely.
     */
    private void handleEnumGroupField(IDataEntityProperty fieldProperty, DynamicObject groupField,
                                      String fieldName, StringBuilder tips) {
        // The cast requires the dimension property to be a ComboProp.
        List<ValueMapItem> comboItems = ((ComboProp) fieldProperty).getComboItems();
        Set<String> existEnumItems = comboItems.stream().map(ValueMapItem::getValue).collect(Collectors.toSet());
        DynamicObjectCollection groupEntry = groupField.getDynamicObjectCollection("group");
        Iterator<DynamicObject> iterator = groupEntry.iterator();
        List<String> notExistRefIds = Lists.newArrayListWithCapacity(10);
        // 修复模式下，要更新分组的条件中的数据，itemCondition为空，说明此分组未使用，不用处理
        while (iterator.hasNext()) {
            DynamicObject groupItemDy = iterator.next();
            String itemCondition = groupItemDy.getString("itemcondition");
            if (HRStringUtils.isEmpty(itemCondition)) {
                continue;
            }
            // For example, "1,2,5" with items {1,2} becomes "1,2" and records 5, while an entry
            // holding only "5" is removed.
            List<String> refEnumItems = Lists.newArrayList(itemCondition.split(","));
            refEnumItems.removeIf(item -> {
                if (!existEnumItems.contains(item)) {
                    notExistRefIds.add(item);
                    return true;
                }
                return false;
            });
            // notExistRefIds spans all entries, so once any value is missing, later entries are
            // rewritten too, with their values unchanged when all of them exist.
            if (notExistRefIds.size() > 0) {
                if (refEnumItems.isEmpty()) {
                    iterator.remove();
                } else {
                    groupItemDy.set("itemcondition", String.join(",", refEnumItems));
                }
            }
        }
        if (notExistRefIds.size() > 0) {
            tips.append(String.format(Locale.ROOT, ResManager.loadKDString("分组赋值字段%s引用的枚举值不存在。", "AnObjDataMonitorService_13",
                    "hrmp-hrptmc-business"), fieldName));
            tips.append("\r\n");
        }
    }

    /**
     * Gathers every id from all entries, queries the base data entity once with an IN filter, then
     * removes the ids not found from each entry and drops entries left empty. The id type comes
     * from the reference id property: non-String keys are converted with Long.valueOf, which
     * throws NumberFormatException for a non-numeric value.
     */
    private void handleBaseDataGroupField(IDataEntityProperty fieldProperty, DynamicObject groupField,
                                          String fieldName, StringBuilder tips) {
        HRBaseServiceHelper baseDataHelper = new HRBaseServiceHelper(((BasedataProp) fieldProperty).getBaseEntityId());
        boolean isStringTypeId = ((BasedataProp) fieldProperty).getRefIdProp().getPropertyType() == String.class;
        List<String> refBaseDataIds = Lists.newArrayListWithCapacity(10);
        DynamicObjectCollection groupEntry = groupField.getDynamicObjectCollection("group");
        for (DynamicObject groupItemDy : groupEntry) {
            String itemCondition = groupItemDy.getString("itemcondition");
            if (HRStringUtils.isEmpty(itemCondition)) {
                continue;
            }
            refBaseDataIds.addAll(Arrays.asList(itemCondition.split(",")));
        }
        DynamicObjectCollection existIds;

        if (!isStringTypeId) {
            List<Long> ids = refBaseDataIds.stream().map(Long::valueOf).collect(Collectors.toList());
            existIds = baseDataHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("id",
                    "in", ids)});
        } else {
            existIds = baseDataHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("id",
                    "in", refBaseDataIds)});
        }
        // Found ids are compared as strings with the split values; for example, condition "10,11"
        // with only 10 found becomes "10".
        List<String> existStrIds = existIds.stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
        Iterator<DynamicObject> iterator = groupEntry.iterator();
        List<String> notExistRefIds = Lists.newArrayListWithCapacity(10);
        // 修复模式下，要更新分组的条件中的数据，itemCondition为空，说明此分组未使用，不用处理
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            String itemCondition = next.getString("itemcondition");
            if (HRStringUtils.isEmpty(itemCondition)) {
                continue;
            }
            List<String> baseDataList = Lists.newArrayList(itemCondition.split(","));
            baseDataList.removeIf(baseData -> {
                if (!existStrIds.contains(baseData)) {
                    notExistRefIds.add(baseData);
                    return true;
                }
                return false;
            });
            // An entry left with no ids is removed; otherwise its condition is rewritten with the
            // remaining ids.
            if (notExistRefIds.size() > 0) {
                if (baseDataList.isEmpty()) {
                    iterator.remove();
                } else {
                    next.set("itemcondition", String.join(",", baseDataList));
                }
            }
        }
        if (notExistRefIds.size() > 0) {
            tips.append(String.format(Locale.ROOT, ResManager.loadKDString("分组赋值字段%s引用的基础资料数据不存在。",
                    "AnObjDataMonitorService_12", "hrmp-hrptmc-business"), fieldName));
            tips.append("\r\n");
        }
    }

    /**
     * Deletes the removed group fields and the side bar rows that point to them, then saves the
     * whole group field array so that entry edits on the remaining fields are stored.
     */
    private void repairGroupFields(DynamicObject[] groupFields, List<Long> removeGroupFieldIds, long anObjId) {
        HRBaseServiceHelper groupFieldHelper = new HRBaseServiceHelper("hrptmc_anobjgroupfield");

        if (removeGroupFieldIds.size() > 0) {
            // 分组字段指向的维度字段都不存在，则需要删除分组字段，并删除对应侧边栏
            HRBaseServiceHelper sideBarHelper = new HRBaseServiceHelper("hrptmc_anobjsidebar");
            DynamicObject[] sideBarCol = sideBarHelper.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("anobj", "=", anObjId)});
            // delGroupFieldIds holds side bar row ids, selected by whether their groupfield
            // reference is among the removed group fields.
            Set<Long> delGroupFieldIds = Arrays.stream(sideBarCol)
                    .filter(sideBar -> sideBar.getDynamicObject("groupfield") != null
                            && removeGroupFieldIds.contains(sideBar.getDynamicObject("groupfield").getLong("id")))
                    .map(sideBar -> sideBar.getLong("id")).collect(Collectors.toSet());
            groupFieldHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", removeGroupFieldIds)});
            sideBarHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delGroupFieldIds)});
        }
        groupFieldHelper.save(groupFields);
    }

    /**
     * Returns whether the last segment of a dotted field path exists. Paths ending in ".id" count
     * as present without a lookup. For non base data fields only the last segment is looked up in
     * the main entity. For base data the path needs at least two segments.
     */
    private boolean parseFieldPathFindProperty(MainEntityType mainEntityType,
                                               String fieldPath,
                                               String complexType) {
        if (fieldPath.endsWith(".id")) {
            return true;
        }
        String[] aliasArr = fieldPath.split("\\.");
        // 获取最后一级 id.parent.name  或 parent.name
        IDataEntityProperty property = null;
        String fieldName = aliasArr[aliasArr.length - 1];
        if (AnalyseObjectUtil.isBaseDataType(complexType)) {
            String parentFieldName = aliasArr[aliasArr.length - 2];
            // Three or more segments, e.g. "org.parent.name": "org" is looked up in the main
            // entity. If it is a BasedataProp, "parent" is looked up in its base entity (returning
            // false if absent), then "name" in parent's base entity, which requires parent to be a
            // BasedataProp.
            if (aliasArr.length > 2) {
                String grandParentFieldName = aliasArr[aliasArr.length - 3];
                // 找到祖父的基础资料
                IDataEntityProperty grandParentProp = mainEntityType.getAllFields().get(grandParentFieldName);
                if (grandParentProp instanceof BasedataProp) {
                    String grandParentEntityNum = ((BasedataProp) grandParentProp).getBaseEntityId();
                    MainEntityType grandParentBaseDataEntityType =
                            EntityMetadataCache.getDataEntityType(grandParentEntityNum);
                    property = grandParentBaseDataEntityType.getAllFields().get(parentFieldName);
                    if (property == null) {
                        return false;
                    }

                    MainEntityType parentBaseDataEntityType =
                            EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                    property = parentBaseDataEntityType.getAllFields().get(fieldName);
                }
            }
            // Reached for two segments, e.g. "org.name", or for a longer path whose grandparent is
            // not base data or whose last lookup found nothing. The second-to-last segment is
            // looked up in the main entity and the last one in its base entity; the cast expects a
            // BasedataProp.
            if (property == null) {
                // 找父亲维护基础资料字段信息
                property = mainEntityType.getAllFields().get(parentFieldName);
                if (property != null) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    MainEntityType baseDataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                    property = baseDataEntityType.getAllFields().get(fieldName);
                }
            }
        } else {
            // Only the last segment is looked up, directly among the main entity's fields.
            property = mainEntityType.getAllFields().get(fieldName);
        }
        return property != null;
    }

    /**
     * Returns the field itself, so the caller sees later additions and its own changes affect this
     * instance.
     */
    public Set<String> getNotExistEntityNumSet() {
        return notExistEntityNumSet;
    }

    /**
     * Returns the field itself, including calculated, pivot column and group field numbers added
     * during checking.
     */
    public Set<String> getNotExistFieldAliasSet() {
        return notExistFieldAliasSet;
    }
}
