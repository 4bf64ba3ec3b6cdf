/*
 * Converts the comma-separated base-data primary keys stored in each row of a report jump
 * configuration's entry list into unique keys. Rows are skipped if they are empty, fail the
 * optional special filter, or have a field alias that does not end in .id. A row is changed only
 * when the conversion returns a non-null key. Any failure aborts the whole list with a business
 * exception naming the value field.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

import org.apache.commons.collections.MapUtils;

/**
 * 报表跳转配置条件值为字符串，以逗号分割
 *
 */
public class ComplexJoinConditionConvert extends BaseComplexPropConvert {

    private static final Log LOGGER = LogFactory.getLog(ComplexJoinConditionConvert.class);

    @Override
    public void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap, Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {
        String entryName = refComplexPropBo.getEntryName();
        Object entryListMapObj = data.get(entryName);
        if (!(entryListMapObj instanceof List)) {
            return;
        }
        // Rows are taken to be maps of string to value; the cast is unchecked.
        List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) entryListMapObj;
        String fieldValStoreField = refComplexPropBo.getFieldValStoreField();
        try {
            for (Map<String, Object> entryDataMap : entryDataList) {
                if (MapUtils.isEmpty(entryDataMap)) {
                    continue;
                }
                QFilter specialQFilter = refComplexPropBo.getSpecialQFilter();
                if (specialQFilter != null) {
                    // When a special filter is set, the row's value at the filter property must
                    // equal the filter value; a row lacking that value is skipped.
                    String filterVal = (String) entryDataMap.get(specialQFilter.getProperty());
                    //特殊情况过滤
                    if (!specialQFilter.getValue().equals(filterVal)) {
                        continue;
                    }
                }
                String fieldAlias = (String) entryDataMap.get(refComplexPropBo.getFieldNameStoreField());
                //只对基础资料ID生效
                if (!fieldAlias.endsWith(".id")) {
                    continue;
                }

                //去掉每个主键两侧的单引号
                String pkStr = (String) entryDataMap.get(fieldValStoreField);
                // Example: '1001','1002' splits into two items, each loses its surrounding single
                // quotes, and they are rejoined as 1001,1002; unquoted items pass through
                // unchanged.
                List<String> pkCol = Arrays.stream(pkStr.split(",")).collect(Collectors.toList());
                pkCol = pkCol.stream().map(pk -> {
                    if (pk.startsWith("'") && pk.endsWith("'")) {
                        return pk.substring(1, pk.length() - 1);
                    }
                    return pk;
                }).collect(Collectors.toList());
                pkStr = String.join(",",pkCol);
                String uniqueKey = transBdPksToUks(mainEntityNumber, relEntityMap, fieldAlias, pkStr);
                if (uniqueKey != null) {
                    entryDataMap.put(fieldValStoreField, uniqueKey);
                }
            }
        } catch (Exception e) {
            LOGGER.error("BaseComplexPropConvert convert error:", e);
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("报表跳转配置转换失败:%s。", "ComplexEntryPropConvert_0", "hrmp-hrptmc-business", new Object[0]), fieldValStoreField));
        }
    }
}
