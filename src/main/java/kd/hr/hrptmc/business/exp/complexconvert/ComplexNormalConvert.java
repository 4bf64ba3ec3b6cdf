/*
 * Converts a single base-data value stored directly in the data map into its unique key. The
 * target base data comes from the configured entity number when one is set; otherwise it is found
 * through the record's field alias. A null result leaves the stored value as it was, and
 * conversion errors are rethrown as a business exception naming the value field.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

/**
 * 数据值部分为普通列或分录列、若为基础资料选值，将转换
 * 简单列引用
 *
 */
public class ComplexNormalConvert extends BaseComplexPropConvert {

    private static final Log LOGGER = LogFactory.getLog(ComplexNormalConvert.class);



    @Override
    public void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap, Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {
        String fieldValStoreField = refComplexPropBo.getFieldValStoreField();
        String pkStr = String.valueOf(data.get(fieldValStoreField));
        String entityNumber = refComplexPropBo.getEntityNumber();
        String uniqueKey;
        try {
            if (HRStringUtils.isEmpty(entityNumber)) {
                //没有指定基础资料，则以字段别名为准
                String fieldAlias = getFieldAlias(data, refComplexPropBo);
                uniqueKey = transBdPksToUks(mainEntityNumber, relEntityMap, fieldAlias, pkStr);
            } else {
                //指定了基础资料，则以基础资料为准
                uniqueKey = transBdPksToUks(entityNumber, pkStr);
            }
        } catch (Exception e) {
            LOGGER.error("BaseComplexPropConvert convert error:", e);
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("普通基础资料属性转换失败:%s。", "ComplexNormalConvert_0", "hrmp-hrptmc-business", new Object[0]), fieldValStoreField));
        }
        // The write-back sits outside the try, so only the lookup itself is reported as a
        // conversion failure.
        if (uniqueKey != null) {
            data.put(fieldValStoreField, uniqueKey);
        }
    }

}
