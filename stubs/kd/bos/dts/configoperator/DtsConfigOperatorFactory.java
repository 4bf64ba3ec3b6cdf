// Stand-in for the host platform's data-sync configuration operator factory (kd.bos.dts), written for this project's callers; configurations kept in memory.
package kd.bos.dts.configoperator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dts.DtsFullSync;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DtsConfigOperatorFactory {

    private static final DtsConfigOperator DEFAULT = new MemoryOperator();

    private DtsConfigOperatorFactory() {
    }

    public static DtsConfigOperator getDefault() {
        return DEFAULT;
    }

    private static final class MemoryOperator implements DtsConfigOperator {

        private static final Log LOG = LogFactory.getLog(DtsConfigOperatorFactory.class);

        private final Map<String, DtsConfigOperatorInfo> configs = new LinkedHashMap<>();

        private static String key(String entityNumber, String businessType, String region, String mappingRule) {
            return entityNumber + "|" + businessType + "|" + region + "|" + mappingRule;
        }

        @Override
        public synchronized void saveDtsConfig(DtsConfigOperatorInfo info) {
            if (info == null || info.getEntityNumber() == null || info.getBusinessType() == null) {
                throw new IllegalArgumentException("a data-sync configuration needs an entity number and a business type.");
            }
            configs.put(key(info.getEntityNumber(), info.getBusinessType(), info.getRegion(), info.getMappingRule()), info.copy());
            LOG.info("dts config saved: {}", info);
            if ("1".equals(info.getEnable())) {
                DtsFullSync.saved(info.copy());
            }
        }

        @Override
        public synchronized void deleteDtsConfig(String entityNumber, String businessType, String region, String mappingRule) {
            DtsConfigOperatorInfo removed = configs.remove(key(entityNumber, businessType, region, mappingRule));
            LOG.info("dts config delete {} {} {} {}: {}", entityNumber, businessType, region, mappingRule,
                    removed == null ? "none" : "deleted");
        }

        @Override
        public synchronized List<DtsConfigOperatorInfo> queryDtsConfigs(String entityNumber) {
            List<DtsConfigOperatorInfo> result = new ArrayList<>();
            for (DtsConfigOperatorInfo info : configs.values()) {
                if (entityNumber == null || entityNumber.equals(info.getEntityNumber())) {
                    result.add(info.copy());
                }
            }
            return result;
        }
    }
}
