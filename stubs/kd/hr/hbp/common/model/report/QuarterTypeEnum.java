// Stand-in for the HR module's QuarterTypeEnum (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Quarters of the year. Keys (Q1 ...) are the stored values of split-date combo fields; each has a
 * display name and a number.
 */
public enum QuarterTypeEnum {
    Q1(1, "第一季度"),
    Q2(2, "第二季度"),
    Q3(3, "第三季度"),
    Q4(4, "第四季度");

    private final int number;
    private final String name;

    QuarterTypeEnum(int number, String name) {
        this.number = number;
        this.name = name;
    }

    /** The display name of the key; null when the text is no key. */
    public static String getEnum(String key) {
        QuarterTypeEnum value = find(key);
        return value == null ? null : value.name;
    }

    /**
     * The key for a value given as key, number ("3", "03") or display name; other texts come
     * back unchanged.
     */
    public static String getValue(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        QuarterTypeEnum found = find(text);
        if (found != null) {
            return found.name();
        }
        for (QuarterTypeEnum item : values()) {
            if (item.name.equals(text)) {
                return item.name();
            }
        }
        if (!text.isEmpty() && text.chars().allMatch(Character::isDigit)) {
            int n = Integer.parseInt(text);
            for (QuarterTypeEnum item : values()) {
                if (item.number == n) {
                    return item.name();
                }
            }
        }
        return value;
    }

    /** All keys, in ascending order or, when asc is false, descending. */
    public static List<String> getAllEnumData(boolean asc) {
        List<String> keys = new ArrayList<>(values().length);
        for (QuarterTypeEnum item : values()) {
            if (asc) {
                keys.add(item.name());
            } else {
                keys.add(0, item.name());
            }
        }
        return keys;
    }

    private static QuarterTypeEnum find(String key) {
        if (key == null) {
            return null;
        }
        for (QuarterTypeEnum item : values()) {
            if (item.name().equals(key)) {
                return item;
            }
        }
        return null;
    }
}
