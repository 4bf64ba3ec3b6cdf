/*
 * Scheduled task that refreshes dimension counts of analysis-object query fields, for all analysis
 * objects or, given an anObjId parameter, for one. Each qualifying field is resolved through
 * AnalyseDimCountService.getDimensionParam, its count row obtained from getDimensionCountDy and
 * linked to the field, and a per-run map ensures a table column shared by several fields is
 * counted once. Base data reference columns gathered during resolution are then counted if not
 * already handled, primary key row counts are refreshed per joined entity, and the query fields
 * are saved last. One service instance and one MainEntityTypeUtil are shared by the whole run.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;

public class AnalyseObjectDimCountTask extends AbstractTask implements AnalyseObjectConstants {

  private static final Log LOGGER = LogFactory.getLog(AnalyseObjectDimCountTask.class);

  @Override
  public MessageHandler getMessageHandle() {
    return null;
  }

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
    // 跳过整型、长整型、小数型 -> 数值字段无需计算维度值
    QFilter qFilter = new QFilter("valuetype", "not in", Stream
        .of(DataTypeEnum.INTEGER.getDataTypeKey(), DataTypeEnum.LONG.getDataTypeKey(), DataTypeEnum.BIGDECIMAL.getDataTypeKey())
        .collect(Collectors.toSet()));
    // dimcount is read as a referenced object, so setting it below links the query field to an
    // hrptmc_dimcount row.
    final String props = "id, entitynumber, fieldalias, fieldpath, complextype, dimcount, isvirtualfield";
    DynamicObject[] queryFields;

    // anObjId arrives as a string and is parsed to a long for the filters; a non-numeric value
    // makes Long.valueOf throw and ends the run.
    String anObjId = (String)map.get("anObjId");
    if (anObjId == null) {
      // 执行所有分析对象的维度值计算
      queryFields = queryFieldHelper.query(props, new QFilter[] {qFilter});
    } else {
      // 只更新一个分析对象的维度值计算
      queryFields = queryFieldHelper.query(props, new QFilter[] {new QFilter("anobj", "=", Long.valueOf(anObjId)), qFilter});
    }
    // 无符合条件的数据
    if (queryFields.length == 0) {
      return;
    }

    final AnalyseDimCountService dimService = new AnalyseDimCountService();
    Map<String, Map<String, String>> baseDataParamMap = Maps.newHashMapWithExpectedSize(16);
    Map<String, DynamicObject> handledTableAndDimCountMap = Maps.newHashMapWithExpectedSize(16);
    MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
    LOGGER.info("AnalyseObjectDimCountTask queryFields count : {}", queryFields.length);
    for (DynamicObject queryFieldDy : queryFields) {
      DynamicObject dimensionCountDy = null;
      // 全量更新（anObjId为空）或dimcount为空时重新计算
      if (anObjId == null || queryFieldDy.getDynamicObject("dimcount") == null) {
        // 维度值实体参数
        Map<String, String> dimensionParam = Maps.newHashMapWithExpectedSize(16);
        try {
          // Virtual fields take their entity number from the first path segment; an empty path
          // leaves the map empty, so getDimensionCountDy returns null and the link is set to null.
          if (queryFieldDy.getBoolean("isvirtualfield")) {
            final String fieldPath = queryFieldDy.getString("fieldpath");
            if (!HRStringUtils.isEmpty(fieldPath)) {
              String entityNumber = fieldPath.split("\\.")[0];
              dimensionParam = dimService.getDimensionParam(entityNumber, fieldPath, queryFieldDy.getString("complextype"), baseDataParamMap, mainEntityTypeUtil);
            }
          } else {
            dimensionParam = dimService.getDimensionParam(queryFieldDy.getString("entitynumber"), queryFieldDy.getString("fieldpath"), queryFieldDy.getString("complextype"), baseDataParamMap, mainEntityTypeUtil);
          }
          // 维度实体的表名、字段名
          String tableNameAndFieldName = dimensionParam.get("tableName") + "." + dimensionParam.get("fieldName");
          dimensionCountDy = handledTableAndDimCountMap.get(tableNameAndFieldName);
          if (dimensionCountDy != null) {
            queryFieldDy.set("dimcount", dimensionCountDy);
          }
          // 若该表字段还未被计算，进行dimcount计算
          else {
            dimensionCountDy = dimService.getDimensionCountDy(dimensionParam);
            queryFieldDy.set("dimcount", dimensionCountDy);
            handledTableAndDimCountMap.put(tableNameAndFieldName, dimensionCountDy);
          }
        } catch (Exception ex) {
          LOGGER.error("AnalyseObjectDimCountTask DimCount Error: ", ex);
        }
      }
    }
    LOGGER.info("AnalyseObjectDimCountTask handledTableAndDimCountMap count : {}", handledTableAndDimCountMap.size());
    LOGGER.info("AnalyseObjectDimCountTask handledTableAndDimCountMap keys: {}", handledTableAndDimCountMap.keySet());
    // Base data reference columns are counted only for the stored row; the returned rows are not
    // linked to any query field.
    for (Map.Entry<String, Map<String, String>> baseDataEntry : baseDataParamMap.entrySet()) {
      try {
        if (handledTableAndDimCountMap.containsKey(baseDataEntry.getKey())) {
          continue;
        }
        dimService.getDimensionCountDy(baseDataEntry.getValue());
      } catch (Exception ex) {
        LOGGER.error("AnalyseObjectDimCountTask BaseData Error basedata:{}", baseDataEntry.getValue(), ex);
      }
    }
    LOGGER.info("AnalyseObjectDimCountTask baseDataParamMap count : {}", baseDataParamMap.size());
    LOGGER.info("AnalyseObjectDimCountTask baseDataParamMap keys: {}", baseDataParamMap.keySet());
    // 更新分析对象实体的ID计数
    try {
      updateAnObjEntityIdCount(anObjId, mainEntityTypeUtil);
    } catch (Exception ex) {
      LOGGER.error("AnalyseObjectDimCountTask ID Count Error: ", ex);
    }
    queryFieldHelper.save(queryFields);
  }

  /**
   * Collects the distinct entity numbers joined to the analysis object or objects, maps each
   * entity's main table to its primary key column and route, then stores the table's full row
   * count as the dimension count of that table and key pair. Existing rows are updated and missing
   * ones created, and both collections are saved at the end. Entities whose metadata fails to load
   * are logged and skipped.
   */
  private void updateAnObjEntityIdCount(String anObjId, MainEntityTypeUtil mainEntityTypeUtil) {
    final HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrptmc_anobjjoinentity");
    final String props = "id, entitynumber, anobj";
    DynamicObjectCollection entityDys;
    if (anObjId == null) {
      entityDys = joinEntityHelper.queryOriginalCollection(props, new QFilter[] {});
    } else {
      QFilter qFilter = new QFilter("anobj", "=", Long.valueOf(anObjId));
      entityDys = joinEntityHelper.queryOriginalCollection(props, new QFilter[] {qFilter});
    }

    Set<String> entityNumbers = entityDys.stream().map(dy -> dy.getString("entitynumber")).collect(Collectors.toSet());
    Map<String, String> tableToIdMap = Maps.newHashMapWithExpectedSize(16);
    Map<String, String> tableToDbRouteMap = Maps.newHashMapWithExpectedSize(16);
    Set<String> tableNames = Sets.newHashSetWithExpectedSize(16);
    Set<String> idNames = Sets.newHashSetWithExpectedSize(16);
    for (String entityNumber : entityNumbers) {
      try {
        // 获取实体
        final MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        String tableName = dataEntityType.getAlias();
        tableNames.add(tableName);
        String idName = dataEntityType.getPrimaryKey().getAlias();
        idNames.add(idName);
        tableToIdMap.put(tableName, idName);
        tableToDbRouteMap.put(tableName, dataEntityType.getDBRouteKey());
      } catch (Exception ex) {
        LOGGER.error("AnalyseObjectDimCountTask updateAnObjEntityIdCount Error: ", ex);
      }
    }
    final AnalyseDimCountService dimService = new AnalyseDimCountService();
    HRBaseServiceHelper dimCountHelper = new HRBaseServiceHelper("hrptmc_dimcount");
    // The two in filters apply separately, so a row of any collected table with any collected key
    // name is loaded; the stream filter below picks the exact table and key pair.
    QFilter tableQFilter = new QFilter("tablename", "in", tableNames);
    QFilter fieldQFilter = new QFilter("fieldname", "in", idNames);
    DynamicObject[] dynamicObjects = dimCountHelper.query("tablename, fieldname, dimcount, isbigdatatable", new QFilter[] { tableQFilter, fieldQFilter });
    DynamicObjectCollection dimCountCol = Arrays.stream(dynamicObjects).collect(Collectors.toCollection(DynamicObjectCollection::new));
    DynamicObjectCollection newDimCountCol = new DynamicObjectCollection();
    LOGGER.error("AnalyseObjectDimCountTask updateAnObjEntityIdCount tableToIdMap count: {}", tableToIdMap.size());
    LOGGER.error("AnalyseObjectDimCountTask updateAnObjEntityIdCount tableToIdMap: {}", tableToIdMap);
    tableToIdMap.forEach((tableName, idName) -> {
      try {
        Optional<DynamicObject> dimCountOp = dimCountCol.stream().filter(dy -> HRStringUtils.equals(tableName, dy.getString("tablename"))
            && HRStringUtils.equals(idName, dy.getString("fieldname")))
            .findAny();
        String dbRoute = tableToDbRouteMap.get(tableName);
        if (dimCountOp.isPresent()) {
          dimCountOp.get().set("dimcount", dimService.getTableIdCount(tableName, dbRoute));
        } else {
          // New rows leave isbigdatatable unset, unlike saveDimCount, which sets it to false.
          DynamicObject newDy = dimCountHelper.generateEmptyDynamicObject();
          newDy.set("tablename", tableName);
          newDy.set("fieldname", idName);
          newDy.set("dimcount", dimService.getTableIdCount(tableName, dbRoute));
          newDimCountCol.add(newDy);
        }
      } catch (Exception ex) {
        LOGGER.error("AnalyseObjectDimCountTask getTableIdCount Error: ", ex);
      }
    });
    dimCountHelper.save(dimCountCol);
    dimCountHelper.save(newDimCountCol);
  }
}
