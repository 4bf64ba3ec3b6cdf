// Stand-in for the HR module's stored-to-shown value conversion (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.function.service.FormulaEvaluator;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * Turns stored values into shown values: combo values into their captions (a multi-select
 * ",a,b," into "A,B"), multi-language text into the current language, references into their
 * id, and date and boolean text into dates and booleans.
 */
public final class BaseDataLoadUtil {

    private BaseDataLoadUtil() {
    }

    /** Converts the rows in place, for every alias with a resolved field. */
    public static void dataTransfer(List<Map<String, Object>> dataList, List<EntityFieldInfo> fieldInfoList,
                                    List<HRComplexObjFieldInfo> complexObjFieldInfoList, HRComplexObjContext context) {
        if (dataList == null || fieldInfoList == null) {
            return;
        }
        boolean keepEnumValue = context != null && context.isReturnEnumOriginalValue();
        for (Map<String, Object> row : dataList) {
            for (EntityFieldInfo info : fieldInfoList) {
                if (row.containsKey(info.getAlias())) {
                    Object raw = row.get(info.getAlias());
                    row.put(info.getAlias(), keepEnumValue && info.isCombo() ? plain(raw) : toDisplay(info, raw));
                }
            }
        }
    }

    /** The shown value of one stored value. */
    public static Object toDisplay(EntityFieldInfo info, Object raw) {
        Object value = plain(raw);
        if (value == null || info == null) {
            return value;
        }
        if (info.isCombo() && !info.getComboItems().isEmpty()) {
            String text = value.toString();
            if (info.getComboItems().containsKey(text)) {
                return info.getComboItems().get(text);
            }
            if (text.indexOf(',') >= 0) {
                List<String> captions = new ArrayList<>(4);
                for (String part : text.split(",")) {
                    if (!part.isEmpty()) {
                        String caption = info.getComboItems().get(part);
                        captions.add(caption == null ? part : caption);
                    }
                }
                return String.join(",", captions);
            }
            return text;
        }
        DataTypeEnum type = info.getDataType();
        try {
            if (type == DataTypeEnum.DATETIME && !(value instanceof java.util.Date)) {
                return FormulaEvaluator.toDate(value);
            }
            if (type == DataTypeEnum.BOOLEAN && !(value instanceof Boolean)) {
                return FormulaEvaluator.toBool(value);
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    /** Multi-language text as its current-language text and a reference as its id. */
    public static Object plain(Object raw) {
        if (raw instanceof ILocaleString) {
            return ((ILocaleString) raw).getLocaleValue();
        }
        if (raw instanceof DynamicObject) {
            return ((DynamicObject) raw).getPkValue();
        }
        return raw;
    }
}
