/*
 * Computes and caches, in the hrptmc_dimcount entity, how many distinct values a field's column
 * holds, keyed by table name and column name. getDimensionParam turns an entity number and a
 * dotted field path, via entity metadata, into a String map of route key, physical table, column
 * and field flags. getTableDataDistinctCount turns that map into a count, through a dataset for
 * privacy-encrypted fields and through SQL otherwise. getDimensionCount reads the cached row first
 * and computes only on a miss, while getDimensionCountDy recomputes an existing row at most once
 * per service instance, tracked in tableAndFieldSet. A table whose row is flagged isbigdatatable
 * is reported by getDimensionCount as Integer.MAX_VALUE.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;

public class AnalyseDimCountService implements AnalyseObjectConstants {

  /**
   * Holds "table!column" keys already recomputed by getDimensionCountDy on this instance, so
   * reusing one instance for a whole run refreshes each column at most once.
   */
  private final Set<String> tableAndFieldSet = Sets.newHashSetWithExpectedSize(16);
  private final HRBaseServiceHelper dimCountHelper = new HRBaseServiceHelper("hrptmc_dimcount");

  private static final Log LOGGER = LogFactory.getLog(AnalyseDimCountService.class);

  /**
   * Returns the stored count and computes and inserts one only when no row exists; paths ending in
   * ".id" give an empty map and so 0. Passing null as the base data map means no base-data
   * parameters are collected here.
   */
  public int getDimensionCount(String entityNumber, String fieldPath, String fieldComplexType) {
    final Map<String, String> dimensionParam =
        this.getDimensionParam(entityNumber, fieldPath, fieldComplexType, null, new MainEntityTypeUtil());

    if (dimensionParam.isEmpty()) {
      return 0;
    }
    final String tableName = dimensionParam.get("tableName");
    final String fieldName = dimensionParam.get("fieldName");
    DynamicObject dimCountDy = queryDimCount(tableName, fieldName);
    int dimCount;
    if (dimCountDy == null) {
      dimCount = getTableDataDistinctCount(dimensionParam);
      saveDimCount(tableName, fieldName, dimCount);
    } else if (dimCountDy.getBoolean("isbigdatatable")) {
      dimCount = Integer.MAX_VALUE;
    } else {
      dimCount = dimCountDy.getInt("dimcount");
    }
    return dimCount;
  }

  /**
   * Unlike getDimensionCount, an existing row is recounted and saved with isbigdatatable set to
   * false, unless this instance already did so for the same table and column; a missing row is
   * created from a fresh count. Returns the saved or refreshed row, or null for an empty map.
   */
  public DynamicObject getDimensionCountDy(Map<String, String> dimensionParam) {
    if (dimensionParam.isEmpty()) {
      return null;
    }
    final String tableName = dimensionParam.get("tableName");
    final String fieldName = dimensionParam.get("fieldName");
    // The column's own row: queryDimCount may hand back another column's row of a big-data table.
    DynamicObject dimCountDy = dimCountHelper.queryOne("dimcount, isbigdatatable",
        new QFilter[] {new QFilter("tablename", "=", tableName), new QFilter("fieldname", "=", fieldName)});
    if (dimCountDy == null) {
      dimCountDy = saveDimCount(tableName, fieldName, getTableDataDistinctCount(dimensionParam));
    } else {
      String tableAndFieldKey = tableName + "!" + fieldName;
      // 若tableAndFieldSet中已存在，说明本实例已计算过该表字段的dimcount，无需继续计算
      if (tableAndFieldSet.contains(tableAndFieldKey)) {
        return dimCountDy;
      } else {
        tableAndFieldSet.add(tableAndFieldKey);
      }
      dimCountDy.set("dimcount", getTableDataDistinctCount(dimensionParam));
      dimCountDy.set("isbigdatatable", false);
      dimCountHelper.saveOne(dimCountDy);
    }
    return dimCountDy;
  }

  /**
   * Resolves fieldPath to physical storage. For base data types the last segment is a field of the
   * base data entity referenced by the second-to-last segment, so such paths need at least two
   * segments. When the third-from-last segment is a base data field of the main entity, the lookup
   * hops through two base data entities. Other types look the last segment up directly on the main
   * entity. With a non-null baseDataParamMap, the column that holds the base data reference is
   * also recorded there under "table.column".
   */
  public Map<String, String> getDimensionParam(String entityNumber, String fieldPath, String fieldComplexType,
      Map<String, Map<String, String>> baseDataParamMap, MainEntityTypeUtil mainEntityTypeUtil) {
    // id字段不计算
    if (fieldPath.endsWith(".id")) {
      return Collections.emptyMap();
    }
    // 获取实体
    final MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
    if (baseDataParamMap != null && AnalyseObjectUtil.isBaseDataType(fieldComplexType)) {
      // 存储基础资料维表参数
      Map<String, String> baseDataParam = getBaseDataParam(dataEntityType, fieldPath);
      if (!baseDataParam.isEmpty()) {
        baseDataParamMap.put(baseDataParam.get("tableName") + "." + baseDataParam.get("fieldName"), baseDataParam);
      }
    }
    String dbRouteKey = dataEntityType.getDBRouteKey();
    String[] aliasArr = fieldPath.split("\\.");
    IDataEntityProperty property = null;
    // 表名别名实体标识，多选基础资料为基础资料实体标识
    String entityNum = "";
    String fieldName = aliasArr[aliasArr.length - 1];
    if (AnalyseObjectUtil.isBaseDataType(fieldComplexType)) {
      String parentFieldName = aliasArr[aliasArr.length - 2];
      // e.g. {entityNumber: "er_talent_overview",
      // fieldPath: "er_talent_overview.employeelabel.employeelabel.number"}
      if (aliasArr.length > 2) {
        // With the example path the grandparent is "employeelabel"; if it is not a BasedataProp on
        // the main entity, property stays null and the one-hop lookup below runs instead.
        String grandParentFieldName = aliasArr[aliasArr.length - 3];
        IDataEntityProperty grandParentProp = dataEntityType.getAllFields().get(grandParentFieldName);
        if (grandParentProp instanceof BasedataProp) {
          // 基础资料单据主实体标识
          String grandParentEntityNum = ((BasedataProp)grandParentProp).getBaseEntityId();
          MainEntityType grandParentBaseDataEntityType = mainEntityTypeUtil.getMainEntityType(grandParentEntityNum);
          property = grandParentBaseDataEntityType.getAllFields().get(parentFieldName);
          if (property == null) {
            String msg = ResManager.loadKDString("实体%1$s的别名为%2$s的字段不存在。", "AnalyseObjectService_1",
                "hrmp-hrptmc-business");
            throw new KDBizException(String.format(msg, entityNumber, fieldPath));
          }
          // The parent must be a BasedataProp on the grandparent's entity for this cast and lookup
          // to work.
          MainEntityType parentBaseDataEntityType =
              mainEntityTypeUtil.getMainEntityType(((BasedataProp)property).getBaseEntityId());
          dbRouteKey = parentBaseDataEntityType.getDBRouteKey();
          entityNum = parentBaseDataEntityType.getName();
          property = parentBaseDataEntityType.getAllFields().get(fieldName);
        }
      }
      // One-hop case: the parent segment is read as a base data field of the main entity, the cast
      // requires it to be a BasedataProp, and the last segment is looked up on that base data
      // entity.
      if (property == null) {
        property = dataEntityType.getAllFields().get(parentFieldName);
        if (property == null) {
          LOGGER.error(
              "AnObj-getDimensionParam-fieldNotExist entityNumber: {}, field: {}, fieldPath: {}, fieldComplexType: {}",
              entityNumber, parentFieldName, fieldPath, fieldComplexType);
          String msg = ResManager.loadKDString("实体%1$s的别名为%2$s的字段不存在。", "AnalyseObjectService_1",
              "hrmp-hrptmc-business");
          throw new KDBizException(String.format(msg, entityNumber, fieldPath));
        }
        String baseEntityId = ((BasedataProp)property).getBaseEntityId();
        MainEntityType baseDataEntityType = mainEntityTypeUtil.getMainEntityType(baseEntityId);
        dbRouteKey = baseDataEntityType.getDBRouteKey();
        entityNum = baseDataEntityType.getName();
        property = baseDataEntityType.getAllFields().get(fieldName);
      }
      // entityNum is normally set above from the base data entity that owns the resolved property.
      if (property != null && property.getParent() instanceof BasedataProp) {
        entityNum = ((BasedataProp)property.getParent()).getBaseEntityId();
      }
    } else {
      property = dataEntityType.getAllFields().get(fieldName);
      entityNum = entityNumber;
    }
    // Reached when the last segment is missing on the entity it was looked up on, for both base
    // data and plain fields.
    if (property == null) {
      LOGGER.error("AnObj-getDimensionParam-fieldNotExist entityNumber: {}, fieldPath: {}, fieldComplexType: {}",
          entityNumber, fieldPath, fieldComplexType);
      String msg = ResManager.loadKDString("实体%1$s的别名为%2$s的字段不存在。", "AnalyseObjectService_1",
          "hrmp-hrptmc-business");
      throw new KDBizException(String.format(msg, entityNumber, fieldPath));
    }

    // The column alias and the owning entity's table alias give the physical location; a non-empty
    // table group means a split table, e.g. table t_x with group A becomes t_x_A.
    fieldName = property.getAlias();
    String tableName = property.getParent().getAlias();
    String tableGroup = property.getTableGroup();
    if (HRStringUtils.isNotEmpty(tableGroup)) {
      tableName = tableName + "_" + tableGroup;
    }
    // Only simple properties are checked for encryption; both flags are stored as "true"/"false"
    // strings because the map is String-valued, and getTableDataDistinctCount parses them back.
    boolean isPrivacyField =
        property instanceof ISimpleProperty && PrivacyCenterServiceHelper.isEncryptField(property);
    String isMultiLangField = String.valueOf(property instanceof MuliLangTextProp);
    // 以key-value的形式返回
    Map<String, String> map = Maps.newHashMapWithExpectedSize(8);
    map.put("dbRouteKey", dbRouteKey);
    map.put("tableName", tableName);
    map.put("fieldPath", fieldPath);
    map.put("fieldName", fieldName);
    map.put("isMultiLangField", isMultiLangField);
    map.put("isPrivacyField", String.valueOf(isPrivacyField));
    map.put("entityNumber", entityNum);
    map.put("fieldNumber", property.getName());

    return map;
  }

  /**
   * Walks the path from the main entity, skipping segments equal to the entity number, stepping
   * into entry entities while segments name entry properties, and stopping at the first other
   * property: the column holding the base data reference. The map carries no privacy or
   * multilingual flags, so it is counted as a plain column.
   */
  private Map<String, String> getBaseDataParam(MainEntityType dataEntityType, String fieldPath) {
    String entityNumber = dataEntityType.getName();
    String dbRouteKey = dataEntityType.getDBRouteKey();
    String[] aliasArr = fieldPath.split("\\.");
    IDataEntityProperty property = null;
    EntityType entityType = dataEntityType.getAllEntities().get(entityNumber);
    for (String split : aliasArr) {
      if (!HRStringUtils.equals(entityNumber, split)) {
        property = entityType.getProperties().get(split);
        if (property instanceof EntryProp) {
          entityType = dataEntityType.getAllEntities().get(split);
        } else {
          break;
        }
      }
    }
    if (property == null) {
      LOGGER.error("AnObj-getDimensionParam-fieldNotExist entityNumber: {}, fieldPath: {}", entityNumber, fieldPath);
      String msg = ResManager.loadKDString("实体%1$s的别名为%2$s的字段不存在。", "AnalyseObjectService_1",
          "hrmp-hrptmc-business");
      throw new KDBizException(String.format(msg, entityNumber, fieldPath));
    }

    String fieldName = property.getAlias();
    String tableName = property.getParent().getAlias();
    String tableGroup = property.getTableGroup();
    if (HRStringUtils.isNotEmpty(tableGroup)) {
      tableName = tableName + "_" + tableGroup;
    }
    // 以key-value的形式返回
    Map<String, String> map = Maps.newHashMapWithExpectedSize(8);
    map.put("dbRouteKey", dbRouteKey);
    map.put("tableName", tableName);
    map.put("fieldPath", fieldPath);
    map.put("fieldName", fieldName);

    return map;
  }

  /**
   * The first row found for the table decides: if it flags big data it is returned whatever its
   * column, so callers skip counting; otherwise the column's own row is fetched, or null.
   */
  private DynamicObject queryDimCount(String tableName, String fieldName) {
    QFilter tableQFilter = new QFilter("tablename", "=", tableName);
    DynamicObject tableDy = dimCountHelper.queryOne("isbigdatatable", new QFilter[] {tableQFilter});
    if (tableDy == null) {
      return null;
    }
    if (tableDy.getBoolean("isbigdatatable")) {
      return tableDy;
    }
    QFilter fieldQFilter = new QFilter("fieldname", "=", fieldName);
    return dimCountHelper.queryOne("dimcount, isbigdatatable", new QFilter[] {tableQFilter, fieldQFilter});
  }

  /**
   * Inserts a new row with isbigdatatable false and returns the saved object, which
   * getDimensionCountDy passes back to the task for linking.
   */
  private DynamicObject saveDimCount(String tableName, String fieldName, int dimCount) {
    DynamicObject dimCountDy = dimCountHelper.generateEmptyDynamicObject();
    dimCountDy.set("tablename", tableName);
    dimCountDy.set("fieldname", fieldName);
    dimCountDy.set("dimcount", dimCount);
    dimCountDy.set("isbigdatatable", false);
    return (DynamicObject)dimCountHelper.saveOne(dimCountDy);
  }

  /**
   * Privacy-encrypted fields are counted through the entity's dataset with a distinct count on the
   * field number; other fields use SQL on the resolved route. The loop keeps the last row's value
   * narrowed from long to int, and yields 0 when no row comes back.
   */
  private int getTableDataDistinctCount(Map<String, String> dimensionParamMap) {
    // 密级字段去重统计
    String isPrivacyField = dimensionParamMap.get("isPrivacyField");
    if (HRStringUtils.equals(isPrivacyField, "true")) {
      HRBaseServiceHelper helper = new HRBaseServiceHelper(dimensionParamMap.get("entityNumber"));
      String fieldNumber = dimensionParamMap.get("fieldNumber");
      int count = 0;
      try (final DataSet dataSet =
          helper.queryDataSet(AnalyseObjectService.class.getName(), fieldNumber, new QFilter[] {})) {
        count = dataSet.count(fieldNumber, true);
      }
      return count;
    }
    // 编写sql语句
    String querySql;
    final boolean isMultiLangField = Boolean.parseBoolean(dimensionParamMap.get("isMultiLangField"));
    if (isMultiLangField) {
      // e.g. table t_a, column fname and language zh_CN give select count(distinct fname) from
      // t_a_L where flocaleid = 'zh_CN', counting only the current request language's texts.
      querySql = String.format("select count(distinct %s) from %s_L where flocaleid = '%s'",
          dimensionParamMap.get("fieldName"), dimensionParamMap.get("tableName"),
          RequestContext.get().getLang().name());
    } else {
      querySql = String.format("select count(distinct %s) from %s", dimensionParamMap.get("fieldName"),
          dimensionParamMap.get("tableName"));
    }
    final Object[] params = new Object[] {};

    return HRDBUtil.query(DBRoute.of(dimensionParamMap.get("dbRouteKey")), querySql, params, resultSet -> {
      int result = 0;
      while (resultSet.next()) {
        result = (int)resultSet.getLong(1);
      }
      return result;
    });
  }

  /**
   * Counts every row of the table on the given route; the task stores this as the dimension count
   * of an entity's primary key column.
   */
  public int getTableIdCount(String tableName, String dbRoute) {
    // 编写sql语句
    String querySql = String.format(Locale.ROOT, "select count(*) from %s", tableName);
    final Object[] params = new Object[] {};

    return HRDBUtil.query(DBRoute.of(dbRoute), querySql, params, resultSet -> {
      int result = 0;
      while (resultSet.next()) {
        result = (int)resultSet.getLong(1);
      }
      return result;
    });
  }

}
