// Stand-in for the HR module's dimension value (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.hr.hbp.business.function.service.FormulaEvaluator;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 * One value of a dimension: the id it is matched by (base data id, combo value), the shown value,
 * whether the dimension is custom ordered, and the value of the field it is ordered by.
 */
public class DimensionData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String value;

    private boolean customOrder;

    private Object referToOrderValue;

    public DimensionData() {
    }

    public DimensionData(Object value) {
        this(value, value, false, null);
    }

    public DimensionData(Object id, Object value) {
        this(id, value, false, null);
    }

    public DimensionData(Object id, Object value, boolean customOrder, Object referToOrderValue) {
        this.id = asText(id);
        this.value = asText(value);
        this.customOrder = customOrder;
        this.referToOrderValue = referToOrderValue;
    }

    /** Text of a dimension value: dates as yyyy-MM-dd (with time when not midnight), numbers plain. */
    public static String asText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                    && calendar.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", Locale.ROOT).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isCustomOrder() {
        return customOrder;
    }

    public void setCustomOrder(boolean customOrder) {
        this.customOrder = customOrder;
    }

    public Object getReferToOrderValue() {
        return referToOrderValue;
    }

    public void setReferToOrderValue(Object referToOrderValue) {
        this.referToOrderValue = referToOrderValue;
    }

    /**
     * Rows of plain values as dimension maps, one entry per alias present. A field ordered by
     * another field (a sort info listing it as a depend-sort source) carries that field's value
     * as its order value; custom sorted aliases are marked custom.
     */
    public static List<Map<String, DimensionData>> convertToDimensionDataMap(List<Map<String, Object>> dataList,
                                                                            String[] aliases,
                                                                            List<SortFieldInfo> sortFieldInfoList) {
        Map<String, String> orderSourceMap = new HashMap<>(8);
        Map<String, Boolean> customMap = new HashMap<>(8);
        if (sortFieldInfoList != null) {
            for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
                customMap.put(sortFieldInfo.getFieldAlias(),
                        SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord()));
                for (String source : sortFieldInfo.getDependSortSourceFields()) {
                    orderSourceMap.put(source, sortFieldInfo.getFieldAlias());
                }
            }
        }
        List<Map<String, DimensionData>> result = new ArrayList<>(dataList == null ? 0 : dataList.size());
        if (dataList == null) {
            return result;
        }
        for (Map<String, Object> row : dataList) {
            Map<String, DimensionData> dimMap = new HashMap<>(aliases.length * 2);
            for (String alias : aliases) {
                if (!row.containsKey(alias)) {
                    continue;
                }
                Object value = row.get(alias);
                String orderSource = orderSourceMap.get(alias);
                Object orderValue = orderSource == null ? null : row.get(orderSource);
                dimMap.put(alias, new DimensionData(value, value, Boolean.TRUE.equals(customMap.get(alias)), orderValue));
            }
            result.add(dimMap);
        }
        return result;
    }

    /**
     * Compares two values of a field type ("datetime", "bigdecimal", "boolean", other types as
     * numbers when both are numeric, else text); "desc" reverses the result.
     */
    public static int sortCompareTo(String fieldType, String sort, Object value1, Object value2) {
        int result;
        if (value1 == null || value2 == null) {
            result = value1 == null ? (value2 == null ? 0 : 1) : -1;
            return result;
        }
        DataTypeEnum type = DataTypeEnum.of(fieldType);
        try {
            if (type == DataTypeEnum.DATETIME) {
                result = FormulaEvaluator.toDate(value1).compareTo(FormulaEvaluator.toDate(value2));
            } else if (type == DataTypeEnum.BOOLEAN) {
                result = Boolean.compare(FormulaEvaluator.toBool(value1), FormulaEvaluator.toBool(value2));
            } else {
                result = FormulaEvaluator.compare(value1, value2);
            }
        } catch (RuntimeException e) {
            result = String.valueOf(value1).compareTo(String.valueOf(value2));
        }
        return SortFieldInfo.SORTORD_DESC.equalsIgnoreCase(sort) ? -result : result;
    }

    @Override
    public String toString() {
        return "DimensionData{id=" + id + ", value=" + value + "}";
    }
}
