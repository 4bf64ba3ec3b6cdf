/*
 * Orders rows of dimension values, each row a map from a field's unique key to its DimensionData,
 * by a list of report fields taken in order; the first field whose values differ decides the
 * result. The constructor turns each custom-sorted field's configured value list into a map from
 * value to position. getOrderValue then supplies the key to compare, which is that position, the
 * field-sort order value or the plain value. compare chooses a date, boolean, decimal, integer or
 * text comparison from the field type, reverses it for descending order and puts rows that lack a
 * key after rows that have one.
 */
package kd.hr.hrptmc.business.repcalculate.utils.sort;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.CustomSortInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;

/**
 * 维度对象比较器
 */
public class DimComparator implements Comparator<Map<String, DimensionData>> {

    /**
     * Fields in priority order; a later field is only looked at when every earlier one ties.
     */
    private final List<ReportField> sortedFields;

    /**
     * For each field unique key, the position of each custom-order value; filled once in the
     * constructor and only read afterwards.
     */
    private final Map<String, Map<String, Integer>> aliasCustomOrderMap;

    public DimComparator(List<ReportField> sortedFields) {
        this.sortedFields = sortedFields;
        this.aliasCustomOrderMap = initCustomOrderMap(sortedFields);
    }

    /**
     * Only fields whose own sort order is CUSTOM and that carry a non-null value list get an
     * entry. Positions start at 0, so a list B, A maps B to 0 and A to 1; a value listed twice
     * keeps its later position because put overwrites.
     */
    private Map<String, Map<String, Integer>> initCustomOrderMap(List<ReportField> sortedFields) {
        Map<String, Map<String, Integer>> aliasCustomOrderMap = Maps.newHashMapWithExpectedSize(sortedFields.size());
        for (ReportField sortedField : sortedFields) {
            if (SortEnum.CUSTOM.getValue().equals(sortedField.getSortord())) {
                CustomSortInfo customSort = sortedField.getCustomSort();
                if (customSort != null) {
                    List<String> value = customSort.getValue();
                    if (value != null) {
                        Map<String, Integer> orderMap = Maps.newHashMapWithExpectedSize(value.size());
                        for (int index = 0; index < value.size(); index++) {
                            orderMap.put(value.get(index), index);
                        }
                        aliasCustomOrderMap.put(sortedField.getUniqueKey(), orderMap);
                    }
                }
            }
        }
        return aliasCustomOrderMap;
    }

    @Override
    public int compare(Map<String, DimensionData> o1, Map<String, DimensionData> o2) {
        int compareResult = 0;
        for (ReportField sortedField : sortedFields) {
            // 字段排序配置优先于字段自身的排序方式
            String sorted = sortedField.getSortord();
            FieldSortInfo fieldSort = sortedField.getFieldSort();
            if (fieldSort != null) {
                sorted = fieldSort.getSort();
            }

            // Both keys come from getOrderValue, so for a custom-ordered field they are list
            // positions, not the displayed values.
            Object fieldValue1 = getOrderValue(sortedField, o1);
            Object fieldValue2 = getOrderValue(sortedField, o2);
            // 都不为空
            if (fieldValue1 != null && fieldValue2 != null) {
                // 判断什么类型，排序
                String fieldType = sortedField.getRealFieldType();
                if (fieldSort != null) {
                    fieldType = fieldSort.getFieldType();
                }
                // When a field-sort setting exists, its field type replaces the real type,
                // matching the order value that setting supplies.
                if (DataTypeEnum.DATETIME.getDataTypeKey().equals(fieldType)) {
                    // 转为日期类和日期比较
                    Date fieldDateValue1 = convertDate(fieldValue1);
                    Date fieldDateValue2 = convertDate(fieldValue2);
                    compareResult = fieldDateValue1.compareTo(fieldDateValue2);
                } else if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(fieldType)) {
                    // Boolean.valueOf gives true only for the text true, ignoring case, so any
                    // other text counts as false, and false sorts before true.
                    compareResult =
                        Boolean.valueOf(String.valueOf(fieldValue1)).compareTo(Boolean.valueOf(String.valueOf(fieldValue2)));
                } else if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(fieldType)) {
                    // Both sides must parse as decimals or the BigDecimal constructor throws;
                    // compareTo ignores scale, so 1.0 and 1.00 tie.
                    compareResult = new BigDecimal(String.valueOf(fieldValue1))
                        .compareTo(new BigDecimal(String.valueOf(fieldValue2)));
                } else {
                    if (fieldValue1 instanceof Integer && fieldValue2 instanceof Integer) {
                        compareResult = ((Integer)fieldValue1).compareTo((Integer)fieldValue2);
                    } else {
                        // Text compares character by character, so 10 sorts before 9.
                        compareResult = String.valueOf(fieldValue1).compareTo(String.valueOf(fieldValue2));
                    }
                }

                // A tie moves on to the next field; the first difference, reversed when the
                // effective order is DESC, ends the loop.
                if (compareResult != 0) {
                    if (SortEnum.DESC.getValue().equals(sorted)) {
                        compareResult *= -1;
                    }
                    break;
                }
            } else if (fieldValue1 != null || fieldValue2 != null) {
                if (fieldValue1 == null) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
        // 0 when every field ties or both rows lack keys for every field.
        return compareResult;
    }

    /**
     * Date values pass through; anything else is parsed from its text, and a parse failure becomes
     * a KDBizException that quotes the value.
     */
    private Date convertDate(Object value) {
        if (value instanceof Date) {
            return (Date)value;
        }
        try {
            return HRDateTimeUtils.parseDate(String.valueOf(value));
        } catch (ParseException e) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager
                .loadKDString("日期解析失败。日期为“%1$s”。", "DimComparator_0", "hrmp-hrptmc-business", (Object[])new Object[0]), value));
        }
    }

    private Object getOrderValue(ReportField field, Map<String, DimensionData> data) {
        String sorted = field.getSortord();
        FieldSortInfo fieldSort = field.getFieldSort();
        String fieldUniqueKey = field.getUniqueKey();
        DimensionData dimValue = data.get(fieldUniqueKey);
        // 自定义排序
        if (SortEnum.CUSTOM.getValue().equals(sorted)) {
            if (field instanceof EntityPropField) {
                // A missing order map, or a value id not listed in it, gives null, so that row
                // sorts after rows with a position.
                Map<String, Integer> orderMap = aliasCustomOrderMap.get(fieldUniqueKey);
                if (orderMap == null) {
                    return null;
                }
                if (dimValue != null) {
                    return orderMap.get(dimValue.getId());
                }
            }
        } else if (fieldSort != null) {
            return dimValue != null ? dimValue.getReferToOrderValue() : null;
        }
        // Reached by custom-ordered fields that are not EntityPropField and by fields with no
        // field-sort setting; a missing entry gives null.
        if (dimValue != null) {
            return dimValue.getValue();
        }
        return null;
    }

}
