// Stand-in for the HR module's DayTypeEnum (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Days of the month. Keys (D01 ...) are the stored values of split-date combo fields; each has a
 * display name and a number.
 */
public enum DayTypeEnum {
    D01(1, "1日"),
    D02(2, "2日"),
    D03(3, "3日"),
    D04(4, "4日"),
    D05(5, "5日"),
    D06(6, "6日"),
    D07(7, "7日"),
    D08(8, "8日"),
    D09(9, "9日"),
    D10(10, "10日"),
    D11(11, "11日"),
    D12(12, "12日"),
    D13(13, "13日"),
    D14(14, "14日"),
    D15(15, "15日"),
    D16(16, "16日"),
    D17(17, "17日"),
    D18(18, "18日"),
    D19(19, "19日"),
    D20(20, "20日"),
    D21(21, "21日"),
    D22(22, "22日"),
    D23(23, "23日"),
    D24(24, "24日"),
    D25(25, "25日"),
    D26(26, "26日"),
    D27(27, "27日"),
    D28(28, "28日"),
    D29(29, "29日"),
    D30(30, "30日"),
    D31(31, "31日");

    private final int number;
    private final String name;

    DayTypeEnum(int number, String name) {
        this.number = number;
        this.name = name;
    }

    /** The display name of the key; null when the text is no key. */
    public static String getEnum(String key) {
        DayTypeEnum value = find(key);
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
        DayTypeEnum found = find(text);
        if (found != null) {
            return found.name();
        }
        for (DayTypeEnum item : values()) {
            if (item.name.equals(text)) {
                return item.name();
            }
        }
        if (!text.isEmpty() && text.chars().allMatch(Character::isDigit)) {
            int n = Integer.parseInt(text);
            for (DayTypeEnum item : values()) {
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
        for (DayTypeEnum item : values()) {
            if (asc) {
                keys.add(item.name());
            } else {
                keys.add(0, item.name());
            }
        }
        return keys;
    }

    private static DayTypeEnum find(String key) {
        if (key == null) {
            return null;
        }
        for (DayTypeEnum item : values()) {
            if (item.name().equals(key)) {
                return item;
            }
        }
        return null;
    }
}
