// Stand-in for the HR module's MonthTypeEnum (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Months of the year. Keys (M01 ...) are the stored values of split-date combo fields; each has a
 * display name and a number.
 */
public enum MonthTypeEnum {
    M01(1, "1月"),
    M02(2, "2月"),
    M03(3, "3月"),
    M04(4, "4月"),
    M05(5, "5月"),
    M06(6, "6月"),
    M07(7, "7月"),
    M08(8, "8月"),
    M09(9, "9月"),
    M10(10, "10月"),
    M11(11, "11月"),
    M12(12, "12月");

    private final int number;
    private final String name;

    MonthTypeEnum(int number, String name) {
        this.number = number;
        this.name = name;
    }

    /** The display name of the key; null when the text is no key. */
    public static String getEnum(String key) {
        MonthTypeEnum value = find(key);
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
        MonthTypeEnum found = find(text);
        if (found != null) {
            return found.name();
        }
        for (MonthTypeEnum item : values()) {
            if (item.name.equals(text)) {
                return item.name();
            }
        }
        if (!text.isEmpty() && text.chars().allMatch(Character::isDigit)) {
            int n = Integer.parseInt(text);
            for (MonthTypeEnum item : values()) {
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
        for (MonthTypeEnum item : values()) {
            if (asc) {
                keys.add(item.name());
            } else {
                keys.add(0, item.name());
            }
        }
        return keys;
    }

    private static MonthTypeEnum find(String key) {
        if (key == null) {
            return null;
        }
        for (MonthTypeEnum item : values()) {
            if (item.name().equals(key)) {
                return item;
            }
        }
        return null;
    }
}
