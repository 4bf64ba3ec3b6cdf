/*
 * A lazily created singleton that reads configured maximum lengths for calculate fields from
 * hrptmc_calmaxlen, either for one field of an analysis object or for all of that object's fields
 * at once.
 */
package kd.hr.hrptmc.business.calfield;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 计算字段最大长度提取服务
 */
public class CalculateFieldMaxLengthService {
    private static final String ENTITY_NAME = "hrptmc_calmaxlen";
    private static final Log LOGGER = LogFactory.getLog(CalculateFieldMaxLengthService.class);
    private final HRBaseServiceHelper calFieldHelper = new HRBaseServiceHelper(ENTITY_NAME);
    /**
     * volatile together with the double check in getInstance lets callers skip locking once the
     * instance exists, and ensures any thread that sees it non-null sees it fully constructed.
     */
    private volatile static CalculateFieldMaxLengthService service = null;

    private CalculateFieldMaxLengthService() {}

    public static CalculateFieldMaxLengthService getInstance() {
        if (service == null) {
            synchronized (CalculateFieldMaxLengthService.class) {
                if (service == null) {
                    service = new CalculateFieldMaxLengthService();
                }
            }
        }
        return service;
    }

    public int getCalFieldMaxLen(long anObjId, String calFieldNumber) {
        DynamicObject dy = calFieldHelper.queryOriginalOne("maxlen", new QFilter[]{
           new QFilter("anobj", "=", anObjId),
           new QFilter("calfield.number", "=", calFieldNumber)
        });
        // Zero is returned when no length is configured for this analysis object and field number.
        if (dy == null) {
            return 0;
        }
        return dy.getInt("maxlen");
    }

    /**
     * Maps each calculate-field number to its maximum length. The map is empty when nothing is
     * configured, and a repeated number keeps the last row read.
     */
    public Map<String, Integer> getCalFieldMaxLenForAnObj(long anObjId) {
        Map<String, Integer> configMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection dyCol = calFieldHelper.queryOriginalCollection("calfield.number, maxlen",
                new QFilter[]{new QFilter("anobj", "=", anObjId)});
        for (DynamicObject dy : dyCol) {
            configMap.put(dy.getString("calfield.number"), dy.getInt("maxlen"));
        }
        return configMap;
    }
}
