/*
 * Reads virtual entity records from the hrptmc_virtualentity store and turns them into the
 * structures analysis objects need: a selectable field tree, a data-source list grouped by
 * business domain, and VirtualEntityInfo models. It also checks which virtual entities and fields
 * analysis objects already reference, through the hrptmc_anobjjoinentity and
 * hrptmc_anobjqueryfield stores. A lazily created singleton holds one helper bound to the virtual
 * entity store, and several methods create their own helpers per call. To build the tree,
 * buildVirtualEntityFields creates the group nodes and then hands ungrouped fields to
 * buildVirtualBaseDataFields. Both of them create each leaf through setVirtualEntityFieldValue.
 */
package kd.hr.hrptmc.business.anobj.virtualentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceAppBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceEntityBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.anobj.VirtualEntityConstants;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * 虚拟实体服务
 */
public class VirtualEntityService implements VirtualEntityConstants {
    private static final Log LOGGER = LogFactory.getLog(VirtualEntityService.class);
    /**
     * Helper for the virtual entity store, created once in the constructor and reused by
     * queryVirtualEntity(Long) and queryAndAssembleVirtualEntity.
     */
    private final HRBaseServiceHelper virtualEntityHelper;

    /**
     * Private, so instances come only through getInstance.
     */
    private VirtualEntityService() {
        virtualEntityHelper = new HRBaseServiceHelper("hrptmc_virtualentity");
    }

    /**
     * Volatile so that a thread reading a non-null value in getInstance sees a fully constructed
     * instance.
     */
    private static volatile VirtualEntityService service = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static VirtualEntityService getInstance() {

        if (service == null) {
            synchronized (VirtualEntityService.class) {
                if (service == null) {
                    service = new VirtualEntityService();
                }
            }
        }
        return service;
    }

    /**
     * 虚拟实体已添加的在虚拟实体字段是否在分析对象中引用过
     * 如果已在分析对象使用则不可删除
     *
     * @param virtualEntityNumber 虚拟实体编码
     * @param virtualFieldIds     虚拟字段id集合
     * @return 虚拟字段id | 是否被分析对象引用
     */
    public Map<Long, Boolean> virtualEntityFieldsIsRefByAnaObj(String virtualEntityNumber, List<Long> virtualFieldIds) {
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(16);
        // The empty StringBuilder receives the service class name, which this method does not use.
        VirtualEntityInfo virtualEntityInfo = getInstance().queryAndAssembleVirtualEntity(virtualEntityNumber, new StringBuilder());
        List<VirtualFieldInfo> fieldInfoList = virtualEntityInfo.getFieldInfoList();
        // Keeps only the requested ids that belong to this entity, keyed by field number. For
        // example, requested ids [1, 2, 9] with entity fields 1 "a" and 2 "b" give {a=1, b=2}, and
        // id 9 is absent from the result. Two matching fields with the same number make
        // Collectors.toMap throw IllegalStateException.
        Map<String, Long> virtualFieldMap = fieldInfoList.stream()
                .filter(field -> virtualFieldIds.contains(field.getId()))
                .collect(Collectors.toMap(VirtualFieldInfo::getNumber, VirtualFieldInfo::getId));

        QFilter qFilter1 = new QFilter("entitynumber", "=", virtualEntityNumber);
        // The virtual field number is compared with the alias column of the analysis object's
        // query fields.
        QFilter qFilter2 = new QFilter("fieldalias", "in", virtualFieldMap.keySet());
        HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
        // 被引用的虚拟字段别名
        DynamicObjectCollection fieldDys = queryFieldHelper.queryOriginalCollection("fieldalias", new QFilter[]{qFilter1, qFilter2});
        Set<String> refFieldAlias = fieldDys.stream()
                .map(dy -> dy.getString("fieldalias"))
                .collect(Collectors.toSet());
        // Each mapped field is true only if its number appears among the referenced aliases. With
        // referenced aliases {a}, the result is {1=true, 2=false}.
        virtualFieldMap.forEach((fieldAlias, virtualFieldId) ->
                result.put(virtualFieldId, refFieldAlias.contains(fieldAlias)));
        return result;
    }


    /**
     * 在虚拟实体集合中是否被分析对象引用过
     * 如果已在分析对象使用则不可删除
     *
     * @param virtualEntityNumbers 虚拟实体编码集合
     * @return 被引用的虚拟实体编码集合
     */
    public Set<String> getRefByAnObjVirtualEntityIds(List<String> virtualEntityNumbers) {
        // Returns entity numbers, not ids. A number appears only if at least one join-entity row
        // uses it, and the set removes duplicates when several analysis objects join the same
        // entity.
        HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrptmc_anobjjoinentity");
        // 被引用的虚拟实体编码
        DynamicObjectCollection virtualEntityNumCol = joinEntityHelper.queryOriginalCollection("entitynumber",
                new QFilter[]{new QFilter("entitynumber", "in", virtualEntityNumbers)});
        return virtualEntityNumCol.stream().map(dy -> dy.getString("entitynumber")).collect(Collectors.toSet());
    }


    /**
     * Builds a three-level tree. The root is the virtual entity. Its children are group nodes
     * holding their fields, followed by the ungrouped fields, with base-data fields nested under
     * id fields. Entries in queryFields mark nodes as selected, and aliases in
     * refByReportFieldAliasList disable them. Duplicate aliases in queryFields make
     * Collectors.toMap throw.
     */
    public FieldTreeNode buildVirtualEntityFields(JoinEntityBo virtualEntityBo, List<QueryFieldBo> queryFields,
                                                  Set<String> refByReportFieldAliasList) {
        Map<String, QueryFieldBo> queryFieldMap = queryFields.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, (field) -> field));

        // Loads the full record, including the virtualfields entry rows that the tree is built
        // from.
        DynamicObject virtualEntityDy = getInstance().queryVirtualEntity(virtualEntityBo.getEntityNumber());
        LocaleString entityName = AnalyseObjectUtil.getLocaleString((OrmLocaleValue) virtualEntityDy.getLocaleString("name"));
        String entityNumber = virtualEntityDy.getString("number");

        // One MainEntityTypeUtil instance is shared by every leaf and passed down to base-data
        // number resolution.
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        // 第一层虚拟实体节点
        FieldTreeNode fieldTreeNode = new FieldTreeNode(entityName, "", virtualEntityDy.getString("number"), false, false);

        // 字段的值都是虚拟实体字段对象，children的值是虚拟字段的基础资料字段下的子字段对象集合
        DynamicObjectCollection virtualFields = virtualEntityDy.getDynamicObjectCollection("virtualfields");
        // 虚拟实体字段编码集合
        Set<String> allVirtualFieldAliasSet = virtualFields.stream()
                .map(field -> field.getString("fieldnumber"))
                .collect(Collectors.toSet());

        // Group nodes are added first and buildVirtualBaseDataFields appends after them, so groups
        // always come before ungrouped fields.
        List<FieldTreeNode> secondNodes = Lists.newArrayListWithCapacity(10);
        // 1.构建虚拟实体分组节点
        virtualFields.stream()
                .filter(field -> field.getDynamicObject("group") != null)
                .map(field -> field.getDynamicObject("group"))
                .forEach(group -> {
                    // Several fields can share a group, so a group number that already has a node
                    // is skipped. This check scans the list linearly.
                    if (secondNodes.stream().anyMatch(node -> HRStringUtils.equals(node.getNumber(), group.getString("number")))) {
                        return;
                    }
                    FieldTreeNode groupNode = new FieldTreeNode(
                            AnalyseObjectUtil.getLocaleString((OrmLocaleValue) group.getLocaleString("name")),
                            "",
                            group.getString("number"),
                            false,
                            false);
                    secondNodes.add(groupNode);
                });

        // 分组编码为key 分组下的字段为值
        Map<String, List<DynamicObject>> hasGroupSubFieldMap = virtualFields.stream()
                .filter(field -> field.getDynamicObject("group") != null)
                .collect(Collectors.groupingBy(field -> field.getDynamicObject("group").getString("number")));
        // Grouped fields are attached flat under their group, without the id-based nesting that
        // ungrouped base-data fields get.
        for (FieldTreeNode secondNode : secondNodes) {
            // 分组编码
            String number = secondNode.getNumber();
            // 分组下的子字段集合
            List<DynamicObject> fieldDys = hasGroupSubFieldMap.get(number);
            if (fieldDys == null) {
                continue;
            }
            for (DynamicObject fieldDy : fieldDys) {
                FieldTreeNode fieldNode = setVirtualEntityFieldValue(fieldDy, entityNumber, entityName.getLocaleValue(),
                        queryFieldMap, refByReportFieldAliasList, entityTypeUtil);
                secondNode.getChildren().add(fieldNode);
            }
        }

        // 2.构建虚拟实体无分组子节点
        List<DynamicObject> noGroupFields = virtualFields.stream()
                .filter(field -> field.getDynamicObject("group") == null)
                .collect(Collectors.toList());
        // allVirtualFieldAliasSet covers grouped fields too, so an id field defined inside a group
        // still stops a duplicate id node from being synthesized for an ungrouped field.
        buildVirtualBaseDataFields(allVirtualFieldAliasSet, noGroupFields, entityNumber, entityName, queryFieldMap, refByReportFieldAliasList, secondNodes, entityTypeUtil);

        fieldTreeNode.setChildren(secondNodes);
        return fieldTreeNode;
    }


    /**
     * 组装虚拟实体基础资料字段及其子字段
     */
    private void buildVirtualBaseDataFields(final Set<String> allVirtualFieldAliasSet,
                                            final List<DynamicObject> virtualFields,
                                            final String entityNumber, final LocaleString entityName,
                                            final Map<String, QueryFieldBo> queryFieldMap,
                                            final Set<String> refByReportFieldAliasList,
                                            final List<FieldTreeNode> secondNodes,
                                            final MainEntityTypeUtil entityTypeUtil) {
        // 构建无分组的字段节点
        List<FieldTreeNode> fieldNodes = Lists.newArrayListWithExpectedSize(virtualFields.size());
        // Every ungrouped row becomes a leaf node before the base-data fields are reorganized.
        for (DynamicObject virtualField : virtualFields) {
            FieldTreeNode fieldNode = setVirtualEntityFieldValue(virtualField, entityNumber, entityName.getLocaleValue(),
                    queryFieldMap, refByReportFieldAliasList, entityTypeUtil);
            fieldNodes.add(fieldNode);
        }

        // 给基础资料添加ID字段
        final Map<String, FieldTreeNode> baseDataFieldMap = fieldNodes.stream()
                .filter((field) -> AnalyseObjectUtil.isBaseDataType(field.getComplexType()))
                .collect(Collectors.toMap(FieldTreeNode::getFieldAlias, Function.identity()));

        // For each base-data field that is not itself an id, this derives the sibling id by
        // replacing the last alias and path segment. For example, alias "dept.name" with path
        // "p.dept.name" gives "dept.id" and "p.dept.id". Aliases and paths must contain a dot,
        // because lastIndexOf returning -1 would make substring throw.
        baseDataFieldMap.forEach((fieldAlias, baseDataField) -> {
            if (fieldAlias.endsWith(".id")) {
                return;
            }

            String idAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
            String fieldPath = baseDataField.getFieldPath();
            String idPath = fieldPath.substring(0, fieldPath.lastIndexOf(".")) + ".id";

            // The entity already defines that id field, so no synthetic one is needed.
            if (allVirtualFieldAliasSet.contains(idAlias)) {
                return;
            }

            // The synthesized id node uses its alias as its display name and has no value type. It
            // copies the control type and complex type, so it counts as base data in the second
            // pass.
            FieldTreeNode fieldNode = new FieldTreeNode(entityName.getLocaleValue(), entityNumber,
                    new LocaleString(idAlias),
                    idAlias, idAlias, idPath, null,
                    Boolean.FALSE, Boolean.FALSE, "");
            fieldNode.setControlType(baseDataField.getControlType());
            fieldNode.setComplexType(baseDataField.getComplexType());
            fieldNodes.add(fieldNode);
        });

        // Rebuilt so that the map now includes the synthesized id nodes added above.
        final Map<String, FieldTreeNode> baseDataFieldMap2 = fieldNodes.stream()
                .filter((field) -> AnalyseObjectUtil.isBaseDataType(field.getComplexType()))
                .collect(Collectors.toMap(FieldTreeNode::getFieldAlias, Function.identity()));

        // 同一基础资料下的其他字段挂到对应ID字段下
        List<FieldTreeNode> idFields = fieldNodes.stream()
                .filter((field) -> field.getFieldAlias().endsWith(".id"))
                .collect(Collectors.toList());
        // Each id field collects the other base-data fields whose path shares its prefix up to and
        // including the last dot. For example, id path "p.dept.id" has prefix "p.dept.", so
        // "p.dept.name" becomes its child. Exact path equality excludes the id from its own
        // children.
        for (FieldTreeNode idField : idFields) {
            String suffixPath = idField.getFieldPath().substring(0, idField.getFieldPath().lastIndexOf(".") + 1);
            baseDataFieldMap2.forEach((fieldAlias, baseDataField) -> {
                String fieldPath = baseDataField.getFieldPath();
                String baseDataSuffixPath = fieldPath.substring(0, fieldPath.lastIndexOf(".") + 1);
                if (!HRStringUtils.equals(fieldPath, idField.getFieldPath()) && HRStringUtils.equals(baseDataSuffixPath, suffixPath)) {
                    // Marking a field as a child keeps it out of the top level. Afterward only id
                    // nodes and unmatched base-data fields are appended, followed by all
                    // non-base-data fields.
                    baseDataField.setChild(true);
                    idField.getChildren().add(baseDataField);
                }
            });
        }

        // secondNodes 已添加的是分组节点
        // 基础资料字段中未作为子字段的节点
        secondNodes.addAll(baseDataFieldMap2.values().stream()
                .filter((field) -> !field.getChild())
                .collect(Collectors.toList()));
        // 非基础资料字段
        secondNodes.addAll(fieldNodes.stream()
                .filter(field -> !AnalyseObjectUtil.isBaseDataType(field.getComplexType()))
                .collect(Collectors.toList()));
    }

    /**
     * Turns one virtualfields row into a leaf node, using fieldnumber as both number and alias. It
     * applies the selection state from saved query fields and resolves the base-data and enum
     * source entity from the field path.
     */
    private FieldTreeNode setVirtualEntityFieldValue(DynamicObject field, String entityNumber, String entityName,
                                                     Map<String, QueryFieldBo> queryFieldMap,
                                                     Set<String> refByReportFieldAliasList,
                                                     MainEntityTypeUtil entityTypeUtil) {
        LocaleString name = AnalyseObjectUtil.getLocaleString((OrmLocaleValue) field.getLocaleString("fieldname"));
        FieldTreeNode fieldNode = new FieldTreeNode(entityName, entityNumber, name,
                field.getString("fieldnumber"),
                field.getString("fieldnumber"),
                field.getString("fieldpath"),
                field.getString("fieldvaluetype"), Boolean.FALSE,
                Boolean.FALSE,
                "");
        fieldNode.setControlType(field.getString("controltype"));
        fieldNode.setComplexType(field.getString("complextype"));

        // Query fields are matched by alias against the virtual field number.
        QueryFieldBo queryFieldBo = queryFieldMap.get(field.getString("fieldnumber"));
        if (queryFieldBo != null) {
            fieldNode.setSelected(Boolean.TRUE);
            // The name saved on the analysis object's query field replaces the virtual field's own
            // name.
            fieldNode.setName(queryFieldBo.getFieldName());
            // 字段被关联的报表引用过后不可取消选择
            fieldNode.setDisabled(refByReportFieldAliasList.contains(queryFieldBo.getFieldAlias()));
        }

        String fieldPath = fieldNode.getFieldPath();
        // A field without a path skips base-data and enum resolution.
        if (HRStringUtils.isEmpty(fieldPath)) {
            return fieldNode;
        }

        // 查询字段来源实体编号
        String entityNum = fieldPath.substring(0, fieldPath.indexOf('.'));
        // 基础资料字段 需要查询基础资料字段的数据源
        if (AnalyseObjectUtil.isBaseDataType(fieldNode.getComplexType())) {
            // entityNum is the first path segment; for example, "hrpi_x.dept.name" gives "hrpi_x".
            // A non-empty path with no dot makes that substring throw.
            String baseDataNum = AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(entityNum, fieldPath, entityTypeUtil);
            fieldNode.setBaseDataNum(baseDataNum);
        }

        // 枚举字段需要特殊处理
        if (AnalyseObjectUtil.isEnumType(fieldNode.getControlType())) {
            // 基础资料 枚举类型
            if (HRStringUtils.isNotEmpty(fieldNode.getBaseDataNum())) {
                // An enum inside base data reads its values from the base-data entity. Otherwise
                // the first path segment is used.
                fieldNode.setEnumEntityNum(fieldNode.getBaseDataNum());
            } else {
                // 单据 枚举类型
                fieldNode.setEnumEntityNum(entityNum);
            }
        }
        return fieldNode;
    }


    /**
     * 获取虚拟实体数据源节点
     *
     * @return 虚拟实体数据源
     */
    public List<DataSourceAppBo> getVirtualEntitiesDataSource() {
        // Stays empty when no virtual entity is both enabled and audited.
        List<DataSourceAppBo> dataSourceAppBoList = Lists.newArrayListWithCapacity(10);
        DynamicObject[] virtualEntities = queryAllVirtualEntities();
        if (virtualEntities.length == 0) {
            return dataSourceAppBoList;
        }

        // 获取 业务领域
        Map<String, String> businessFieldMap = Arrays.stream(virtualEntities)
                .filter(entity -> entity.getDynamicObject("cloud") != null)
                .map(entity->entity.getDynamicObject("cloud"))
                .collect(Collectors.toMap(
                        entity->entity.getString("number"),
                        entity->entity.getString("name"),
                        (k1, k2)->k1
                ));

        // 同一业务领域下的虚拟实体集合
        Map<String, List<DynamicObject>> virtualEntityMap = Arrays.stream(virtualEntities)
                .filter(entity -> entity.getDynamicObject("cloud") != null)
                .collect(Collectors.groupingBy(entity->entity.getDynamicObject("cloud").getString("number")));

        // 构建业务领域
        virtualEntityMap.forEach((businessFieldNum, entityList) -> {
            // Entities without a cloud appear in neither map, so they are left out of the data
            // source entirely. groupingBy returns a HashMap, so domain order is unspecified.
            String businessFieldName = businessFieldMap.get(businessFieldNum);

            DataSourceAppBo dataSourceAppBo = new DataSourceAppBo();
            // The "##businessField##_" prefix keeps domain keys apart from entity keys, which are
            // plain entity numbers.
            dataSourceAppBo.setKey("##businessField##_" + businessFieldNum);
            dataSourceAppBo.setTitle(businessFieldName);
            dataSourceAppBoList.add(dataSourceAppBo);

            List<DataSourceEntityBo> dataSourceEntityBos = Lists.newArrayListWithExpectedSize(virtualEntities.length);
            for (DynamicObject virtualEntity : entityList) {
                DataSourceEntityBo entityBo = new DataSourceEntityBo();
                entityBo.setKey(virtualEntity.getString("number"));
                entityBo.setTitle(virtualEntity.getString("name"));
                // Marks each node so consumers can tell virtual entities apart from ordinary
                // entities.
                entityBo.setVirtualEntity(true);

                dataSourceEntityBos.add(entityBo);
            }
            dataSourceAppBo.setChildren(dataSourceEntityBos);
        });

        return dataSourceAppBoList;
    }


    /**
     * 获取所有有效的 虚拟实体
     *
     * @return 所有 虚拟实体
     */
    public DynamicObject[] queryAllVirtualEntities() {
        // Only records with enable "1" and status "C" are returned, and only name, number and
        // cloud are loaded.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_virtualentity");
        return helper.query("name, number, cloud", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C")
        });
    }


    /**
     * @param entityNumber 虚拟实体number
     */
    public DynamicObject queryVirtualEntity(String entityNumber) {
        // Loads the full record, including its virtualfields entry, for the given number.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_virtualentity");
        return helper.loadDynamicObject(new QFilter[]{
                new QFilter("number", "=", entityNumber)
        });
    }


    /**
     * 根据分析对象id，查询对应的虚拟实体
     *
     * @param anObjId 分析对象id
     */
    public DynamicObject queryVirtualEntity(Long anObjId) {
        // Reads the entity number from the analysis object's join-entity row, then loads that
        // virtual entity through the shared helper.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjjoinentity");
        // 虚拟实体编码
        DynamicObject queryEntityDy = helper.queryOriginalOne("entitynumber", new QFilter[]{
                new QFilter("anobj", "=", anObjId)
        });
        return virtualEntityHelper.loadDynamicObject(new QFilter[]{
                new QFilter("number", "=", queryEntityDy.getString("entitynumber"))
        });
    }

    /**
     * 根据分析对象id 查询原始虚拟实体数据并组装为实体类
     *
     * @param anObjId     分析对象id
     * @param servicePath service path 出参
     * @return {@link kd.hr.hbp.common.model.virtulentity.VirtualEntityInfo} 虚拟实体基础信息实体类
     */
    public VirtualEntityInfo queryAndAssembleVirtualEntityByAnObj(Long anObjId, StringBuilder servicePath) {
        // servicePath is an output parameter. The class name of the configured classpath is
        // appended, or nothing if it is absent, so callers should pass an empty builder.
        DynamicObject virtualEntityDy = queryVirtualEntity(anObjId);
        servicePath.append(virtualEntityDy.getDynamicObject("classpath") != null ?
                virtualEntityDy.getDynamicObject("classpath").getString("classname") : "");
        return assembleVirtualEntity(virtualEntityDy);
    }

    public VirtualEntityInfo queryAndAssembleVirtualEntity(String virtualEntityNumber, StringBuilder servicePath) {
        // Same as the analysis-object variant, but looks the entity up directly by its number.
        DynamicObject virtualEntityDy = virtualEntityHelper.loadDynamicObject(new QFilter[]{
                new QFilter("number", "=", virtualEntityNumber)
        });
        servicePath.append(virtualEntityDy.getDynamicObject("classpath") != null ?
                virtualEntityDy.getDynamicObject("classpath").getString("classname") : "");
        return assembleVirtualEntity(virtualEntityDy);
    }

    /**
     * Copies id, number and the localized name, then the business domain id when a cloud is set.
     * It also copies the batch-summary flag from the classpath, which defaults to false without
     * one, and converts every field row into a VirtualFieldInfo.
     */
    private VirtualEntityInfo assembleVirtualEntity(DynamicObject virtualEntityDy) {
        VirtualEntityInfo virtualEntityInfo = new VirtualEntityInfo(
                virtualEntityDy.getLong("id"),
                virtualEntityDy.getString("number"),
                virtualEntityDy.getLocaleString("name").getLocaleValue()
        );

        if (virtualEntityDy.getDynamicObject("cloud") != null) {
            virtualEntityInfo.setBusinessDomainId(virtualEntityDy.getDynamicObject("cloud").getString("id"));
        }

        List<VirtualFieldInfo> fieldInfoList = Lists.newArrayListWithCapacity(10);
        DynamicObjectCollection fieldEntry = virtualEntityDy.getDynamicObjectCollection("virtualfields");

        virtualEntityInfo.setSummaryQueryByBatch(virtualEntityDy.getDynamicObject("classpath") != null ?
                virtualEntityDy.getDynamicObject("classpath").getBoolean("summaryquerybybatch") : false);

        for (DynamicObject fieldDy : fieldEntry) {
            VirtualFieldInfo fieldInfo = new VirtualFieldInfo(
                    fieldDy.getLong("id"),
                    fieldDy.getString("fieldnumber"),
                    fieldDy.getLocaleString("fieldname").getLocaleValue()
            );
            fieldInfo.setFieldPath(fieldDy.getString("fieldpath"));
            // The stored strings for value type, complex type and control type are converted
            // through each enum's own lookup method.
            fieldInfo.setFieldValueType(DataTypeEnum.of(fieldDy.getString("fieldvaluetype")));
            fieldInfo.setComplexType(FieldComplexType.getEnum(fieldDy.getString("complextype")));
            fieldInfo.setControlType(FieldControlType.getFieldControlTypeByValue(fieldDy.getString("controltype")));
            fieldInfo.setCommonField(fieldDy.getBoolean("iscommonfield"));
            fieldInfoList.add(fieldInfo);
        }
        virtualEntityInfo.setFieldInfoList(fieldInfoList);

        return virtualEntityInfo;
    }
}
