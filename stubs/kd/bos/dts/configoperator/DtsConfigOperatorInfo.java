// Stand-in for the host platform's data-sync configuration (kd.bos.dts), written for this project's callers.
package kd.bos.dts.configoperator;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.dts.enmu.DtsDestTypeEnum;

public class DtsConfigOperatorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private DtsDestTypeEnum dtsDestType;
    private String region;
    private String mappingRule;
    private String businessType;
    private String enable;
    private String[] entityFields;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DtsDestTypeEnum getDtsDestType() {
        return dtsDestType;
    }

    public void setDtsDestType(DtsDestTypeEnum dtsDestType) {
        this.dtsDestType = dtsDestType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMappingRule() {
        return mappingRule;
    }

    public void setMappingRule(String mappingRule) {
        this.mappingRule = mappingRule;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /** "1" when the configuration is enabled. */
    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String[] getEntityFields() {
        return entityFields == null ? null : entityFields.clone();
    }

    public void setEntityFields(String[] entityFields) {
        this.entityFields = entityFields == null ? null : entityFields.clone();
    }

    DtsConfigOperatorInfo copy() {
        DtsConfigOperatorInfo copy = new DtsConfigOperatorInfo();
        copy.entityNumber = entityNumber;
        copy.dtsDestType = dtsDestType;
        copy.region = region;
        copy.mappingRule = mappingRule;
        copy.businessType = businessType;
        copy.enable = enable;
        copy.entityFields = entityFields == null ? null : entityFields.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "DtsConfigOperatorInfo{entityNumber=" + entityNumber + ", destType=" + dtsDestType + ", region=" + region
                + ", mappingRule=" + mappingRule + ", businessType=" + businessType + ", enable=" + enable
                + ", entityFields=" + Arrays.toString(entityFields) + "}";
    }
}
