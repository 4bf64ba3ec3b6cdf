/*
 * Converts base-data keys held in one field of every row of an entry list, using a single field
 * alias taken from the top-level data. The value store field is a dotted path. Its first part
 * names the entry list in data, and its second part names the field inside each row.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

/**
 * 分组字段
 *
 */
public class ComplexOneToEntryConvert extends BaseComplexPropConvert {

    private static final Log LOGGER = LogFactory.getLog(ComplexOneToEntryConvert.class);

    @Override
    public void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap, Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {
        String fieldAlias = getFieldAlias(data, refComplexPropBo);
        String fieldValStoreField = refComplexPropBo.getFieldValStoreField();
        // Example: a path a.b reads the list at data key a and converts each row's b; when that
        // value is absent or not a List nothing happens.
        String[] split = fieldValStoreField.split("\\.");
        Object entryListMapObj = data.get(split[0]);
        if (!(entryListMapObj instanceof List)) {
            return;
        }
        try {
            List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) entryListMapObj;
            String entryField = split[1];
            for (Map<String, Object> entryDataMap : entryDataList) {
                String pkStr = (String) entryDataMap.get(entryField);
                String uniqueKey = transBdPksToUks(mainEntityNumber, relEntityMap, fieldAlias, pkStr);
                if (uniqueKey != null) {
                    entryDataMap.put(entryField, uniqueKey);
                }
            }
        } catch (Exception e) {
            LOGGER.error("BaseComplexPropConvert convert error:", e);
            throw new KDBizException(ResManager.loadKDString("分组赋值转换失败。", "ComplexOneToEntryConvert_0", "hrmp-hrptmc-business", new Object[0]));
        }

    }

}
