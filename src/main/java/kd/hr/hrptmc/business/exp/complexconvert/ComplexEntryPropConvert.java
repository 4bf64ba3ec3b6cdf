/*
 * Converts base-data ids stored in the rows of one entry list to unique keys, changing the rows in
 * place. Each row names its field alias under the field-name store field and holds comma-separated
 * ids under the value store field. transBdPksToUks resolves the entity from the alias and does the
 * conversion.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

import org.apache.commons.collections.MapUtils;

public class ComplexEntryPropConvert extends BaseComplexPropConvert {

    private static final Log LOGGER = LogFactory.getLog(ComplexEntryPropConvert.class);

    public void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap,
                                Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {
        String entryName = refComplexPropBo.getEntryName();
        Object entryListMapObj = data.get(entryName);
        if (!(entryListMapObj instanceof List)) {
            return;
        }
        List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) entryListMapObj;
        String fieldValStoreField = refComplexPropBo.getFieldValStoreField();
        try {
            for (Map<String, Object> entryDataMap : entryDataList) {
                // Empty rows are skipped, and so are rows that fail the optional special filter.
                // This is the same check as in ComplexCustomSortConvert, but it runs per row.
                if (MapUtils.isEmpty(entryDataMap)) {
                    continue;
                }
                QFilter specialQFilter = refComplexPropBo.getSpecialQFilter();
                if (specialQFilter != null) {
                    String filterVal = (String) entryDataMap.get(specialQFilter.getProperty());
                    if (!specialQFilter.getValue().equals(filterVal)) {
                        continue;
                    }
                }
                String fieldAlias = (String) entryDataMap.get(refComplexPropBo.getFieldNameStoreField());
                String pkStr = (String) entryDataMap.get(fieldValStoreField);
                String uniqueKey = transBdPksToUks(mainEntityNumber, relEntityMap, fieldAlias,pkStr);
                // A null result means the entity could not be resolved or there were no ids, so
                // the stored ids are kept.
                if (uniqueKey != null) {
                    entryDataMap.put(fieldValStoreField, uniqueKey);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, but rows converted before it stay converted because the
            // maps are changed in place. The message names the value store field.
            LOGGER.error("BaseComplexPropConvert convert error:", e);
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("报表跳转配置转换失败:%s。","ComplexEntryPropConvert_0", "hrmp-hrptmc-business", new Object[0]), fieldValStoreField));
        }
    }

}
