/*
 * Converts the base-data values in report conditional-style rules from ids to unique keys. The
 * "row" and "column" JSON lists are parsed into field infos. Merged rows, with merge type "1",
 * have their child tree walked by recursive; other rows contribute their group field; every column
 * is handled directly. For each field, parseReportFieldInfoForStyle rewrites the rules of
 * base-data or administrative-organization parameter type, using the field's base-data entity.
 * Both lists are serialized back into data, and any failure becomes a business exception with a
 * general message.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.enums.ParamTypeEnum;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportStyleMapInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportStyleRuleInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

public class ComplexConditionStyleConvert extends BaseComplexPropConvert {

    private static final Log LOGGER = LogFactory.getLog(ComplexConditionStyleConvert.class);

    public void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap,
                                Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {

        String rowJson = (String) data.get("row");
        String columnJson = (String) data.get("column");
        try {
            // The empty defaults let the loops run when a key is missing or blank. Both keys are
            // still written back at the end.
            List<RowFieldInfo> rows = Lists.newArrayListWithCapacity(10);
            List<FieldInfo> columns = Lists.newArrayListWithCapacity(10);
            if (HRStringUtils.isNotEmpty(rowJson)) {
                rows = SerializationUtils.fromJsonStringToList(rowJson, RowFieldInfo.class);
            }
            if (HRStringUtils.isNotEmpty(columnJson)) {
                columns = SerializationUtils.fromJsonStringToList(columnJson, FieldInfo.class);
            }
            for (RowFieldInfo row : rows) {
                if ("1".equals(row.getMergeType())) {
                    recursive(row._getChildFields(), this::parseReportFieldInfoForStyle);
                    continue;
                }
                parseReportFieldInfoForStyle(row.getGroupName());
            }
            for (FieldInfo col : columns) {
                parseReportFieldInfoForStyle(col);
            }
            // The data map is updated only here, so a failure leaves the original row and column
            // JSON in place.
            data.put("row", SerializationUtils.toJsonString(rows));
            data.put("column", SerializationUtils.toJsonString(columns));
        } catch (Exception e) {
            LOGGER.error("BaseComplexPropConvert convert error:", e);
            throw new KDBizException(ResManager.loadKDString("条件格式转换失败。","ComplexConditionStyleConvert_0", "hrmp-hrptmc-business", new Object[0]));
        }
    }

    /**
     * A rule value v is a JSON array of id strings, such as ["101","102"]. When baseDataNum has a
     * Long primary key, these become 101L and 102L and are queried, and v becomes the JSON array
     * of their unique keys. Rules of other parameter types are not touched.
     */
    private void parseReportFieldInfoForStyle(FieldInfo field) {
        List<ReportStyleMapInfo> styleMaps = field.getStyleMaps();
        if (styleMaps == null) {
            return;
        }
        String baseDataNum = field.getBaseDataNum();
        for (ReportStyleMapInfo styleMap : styleMaps) {
            ReportStyleRuleInfo ruleInfo = styleMap.getR();
            String pt = ruleInfo.getPt();
            //只转换基础资料和行政组织类型的条件值
            if (HRStringUtils.equals(pt, ParamTypeEnum.BASEDATA.getType()) || HRStringUtils.equals(pt, ParamTypeEnum.ADMINORG.getType())) {
                String value = ruleInfo.getV();
                if (HRStringUtils.isEmpty(value)) {
                    continue;
                }
                List<String> objects = SerializationUtils.fromJsonStringToList(value, String.class);
                if (objects.isEmpty()) {
                    continue;
                }
                List<Object> pkList;
                // The key type comes from the field's own base-data entity, not from the main
                // entity.
                Class<?> propertyType = this.entityTypeUtil.getMainEntityType(baseDataNum).getPrimaryKey().getPropertyType();
                if (propertyType == String.class) {
                    pkList = new ArrayList<>(objects);
                } else {
                    pkList = objects.stream().map(Long::valueOf).collect(Collectors.toList());
                }
                List<String> uniqueKeyList = getUniqueKeyList(baseDataNum, pkList);
                // When no id matches, v keeps the original ids rather than becoming an empty
                // array.
                if (!uniqueKeyList.isEmpty()) {
                    ruleInfo.setV(SerializationUtils.toJsonString(uniqueKeyList));
                }
            }
        }
    }


    /**
     * Walks the tree depth-first. A field of type "0" is not passed to the consumer, but its
     * children still are. For a type-"0" group with children A and B, only A and B are converted.
     */
    private void recursive(List<FieldInfo> fields, Consumer<FieldInfo> consumer) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        for (FieldInfo children : fields) {
            if (!"0".equals(children.getType())) {
                consumer.accept(children);
            }
            List<FieldInfo> childFields = children.getFields();
            if (CollectionUtils.isNotEmpty(childFields)) {
                recursive(childFields, consumer);
            }
        }
    }
}
