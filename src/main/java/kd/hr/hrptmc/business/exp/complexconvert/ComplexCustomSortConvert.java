/*
 * Converts the values of a custom-sort entry list from base-data ids to unique keys, changing the
 * list in place. Each entry keeps its value in a "string" or "long" column, chosen by the record's
 * valuetype. All ids are resolved with one getUniqueKeyMap query against the entity named under
 * the field-name store field.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

public class ComplexCustomSortConvert extends BaseComplexPropConvert {

    public void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap,
                                Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {
        // When a special filter is set, the record is converted only if its value under the filter
        // property equals the filter value.
        QFilter specialQFilter = refComplexPropBo.getSpecialQFilter();
        if (specialQFilter != null) {
            String filterVal = (String) data.get(specialQFilter.getProperty());
            if (!specialQFilter.getValue().equals(filterVal)) {
                return;
            }
        }
        boolean isString = false;
        String valuetype = (String) data.get("valuetype");
        if ("string".equals(valuetype)) {
            isString = true;
        }
        String entityNumber = (String) data.get(refComplexPropBo.getFieldNameStoreField());
        String entryName = refComplexPropBo.getFieldValStoreField();
        Object entryListMapObj = data.get(entryName);
        if (!(entryListMapObj instanceof List)) {
            return;
        }
        List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) entryListMapObj;
        List<Object> pkList = new ArrayList<>(10);
        for (Map<String, Object> entryDataMap : entryDataList) {
            if (isString) {
                pkList.add(entryDataMap.get("string"));
            } else {
                pkList.add(entryDataMap.get("long"));
            }
        }
        // An empty map means no id matched, so every entry is left as it is.
        Map<Object, String> uniqueKeyMap = getUniqueKeyMap(entityNumber, pkList);
        if (uniqueKeyMap.isEmpty()) {
            return;
        }
        for (Map<String, Object> entryDataMap : entryDataList) {
            Object pk;
            if (isString) {
                pk = entryDataMap.get("string");
            } else {
                pk = entryDataMap.get("long");
            }
            // The lookup needs the entry's id to equal the loaded id object. Entries with no match
            // keep their original columns.
            String uniqueKey = uniqueKeyMap.get(pk);
            if (HRStringUtils.isEmpty(uniqueKey)) {
                continue;
            }
            //唯一标识存入string列，long列清零
            entryDataMap.put("string", uniqueKey);
            entryDataMap.put("long", 0L);
        }
    }

}
