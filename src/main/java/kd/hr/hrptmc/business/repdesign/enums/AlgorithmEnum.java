/*
 * Lists the aggregation algorithms a report field can use, each pairing a multilingual display
 * name with a string token. The static lookups scan the constants in declaration order and match
 * tokens case-sensitively. They return the first hit, or null when no constant matches.
 */
package kd.hr.hrptmc.business.repdesign.enums;

/**
 * 算法
 */
public enum AlgorithmEnum {

    COUNT(new MultiLangEnumBridge("计数", "AlgorithmEnum_03", "hrmp-hrptmc-business"), "count"),

    COUNT_DISTINCT(new MultiLangEnumBridge("去重计数", "AlgorithmEnum_04", "hrmp-hrptmc-business"), "deCount"),

    SUM(new MultiLangEnumBridge("求和", "AlgorithmEnum_01", "hrmp-hrptmc-business"), "sum"),

    AVG(new MultiLangEnumBridge("求平均", "AlgorithmEnum_02", "hrmp-hrptmc-business"), "avg");

    private final MultiLangEnumBridge name;

    private final String value;

    AlgorithmEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }
    public String getName() {
        return name.loadKDString();
    }
    /**
     * Returns null for a null or unknown token; for example getName("deCount") yields the display
     * name of COUNT_DISTINCT, while "DECOUNT" finds nothing.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (AlgorithmEnum se : AlgorithmEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null argument returns null instead of throwing, because each constant's token is the
     * receiver of equals.
     */
    public static AlgorithmEnum getEnum(String algorithm) {
        for (AlgorithmEnum algorithmEnum : AlgorithmEnum.values()){
            if (algorithmEnum.getValue().equals(algorithm)) {
                return algorithmEnum;
            }
        }
        return null;
    }
}
