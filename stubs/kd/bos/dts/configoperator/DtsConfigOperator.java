// Stand-in for the host platform's data-sync configuration operator (kd.bos.dts), written for this project's callers.
package kd.bos.dts.configoperator;

import java.util.List;

public interface DtsConfigOperator {

    /** Saves a configuration; one with the same entity, business type, region and mapping rule is replaced. */
    void saveDtsConfig(DtsConfigOperatorInfo info);

    /** Deletes the configuration of an entity, business type, region and mapping rule. */
    void deleteDtsConfig(String entityNumber, String businessType, String region, String mappingRule);

    /** Copies of the saved configurations of an entity (all when entityNumber is null). */
    List<DtsConfigOperatorInfo> queryDtsConfigs(String entityNumber);
}
