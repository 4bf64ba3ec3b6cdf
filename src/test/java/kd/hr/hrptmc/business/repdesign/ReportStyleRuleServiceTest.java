/*
 * Tests ReportStyleRuleService.matchRule, which decides whether one cell value satisfies one style
 * rule. A rule is a ReportStyleRuleInfo built from an operator, a value, a property type and a
 * value type. The third argument is a SplitDateTypeEnum: null for plain cells, or a split-date
 * kind for cells holding keys such as "M03" or "Q2". Split-date expectations are computed from the
 * current calendar, so they hold on any date.
 */
package kd.hr.hrptmc.business.repdesign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.orm.DataStore;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hrptmc.business.repdesign.info.ReportStyleRuleInfo;
import kd.hr.hrptmc.example.HostRun;

/** J17: cell style rules on numbers, text, dates and split dates. */
public class ReportStyleRuleServiceTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/repdesign.json");
    }

    /**
     * The helper takes the value type before the property type, but the constructor takes the
     * property type first; keep that order when adding cases. The split type is null here.
     */
    private static boolean match(Object value, String o, String v, String vt, String pt) {
        return ReportStyleRuleService.matchRule(value, new ReportStyleRuleInfo(o, null, v, pt, vt), null);
    }

    /**
     * Split-date rules always use value type "string" and property type "enum".
     */
    private static boolean split(String value, String o, String v, SplitDateTypeEnum type) {
        return ReportStyleRuleService.matchRule(value, new ReportStyleRuleInfo(o, null, v, "enum", "string"), type);
    }

    @Test
    public void matchRuleAsTheHostCallsIt() throws Exception {
        // The arguments are the cell 7000, the rule as a JSON object, and a null split type.
        // between4 includes its upper end, so 7000 matches the range 5000 to 7000.
        Object result = HostRun.callService(ReportStyleRuleService.class.getName(), "matchRule",
                JSONArray.parseArray("[7000, {\"o\":\"between4\",\"v\":\"[\\\"5000\\\",\\\"7000\\\"]\",\"vt\":\"bigdecimal\",\"pt\":\"number\"}, null]"),
                null);
        assertTrue((Boolean) result);
    }

    @Test
    public void numberRules() {
        // a number cell equals the rule's number (was compared with its text and never matched)
        assertTrue(match(5, "==", "5", "integer", "number"));
        assertFalse(match(6, "==", "5", "integer", "number"));
        assertTrue(match(6, "!=", "5", "integer", "number"));
        // compared as numbers, not as text
        assertTrue(match(new BigDecimal("10"), ">", "9", "bigdecimal", "number"));
        assertTrue(match(5, "<=", "5", "integer", "number"));
        assertFalse(match(5, "<", "5", "integer", "number"));
        // bounds of the four ranges on 1..5
        String range = "[\"1\",\"5\"]";
        // On 1 to 5: between1 accepts 1 but not 5; between2 accepts 5 but not 1; between3 rejects
        // 5; between4 accepts 5.
        assertTrue(match(1, "between1", range, "integer", "number"));
        assertFalse(match(5, "between1", range, "integer", "number"));
        assertFalse(match(1, "between2", range, "integer", "number"));
        assertTrue(match(5, "between2", range, "integer", "number"));
        assertFalse(match(5, "between3", range, "integer", "number"));
        assertTrue(match(5, "between4", range, "integer", "number"));
        // empty cells only match the null operators
        assertTrue(match("", "is_null", null, "string", "text"));
        assertFalse(match("", "is_not_null", null, "string", "text"));
        // A null cell fails a comparison, and an empty rule value fails "==".
        assertFalse(match(null, ">", "1", "integer", "number"));
        assertFalse(match(5, "==", "", "integer", "number"));
    }

    @Test
    public void textAndDateRules() {
        assertTrue(match("Sales", "contains", "ale", "string", "text"));
        assertTrue(match("Sales", "not_contains", "x", "string", "text"));
        assertTrue(match("Sales", "startsWith", "Sa", "string", "text"));
        assertFalse(match("Sales", "endsWith", "Sa", "string", "text"));
        // one operand: substring of it; a list: membership
        assertTrue(match("b", "in", "a,b,c", "string", "text"));
        // For property type "basedata", the JSON array is a list, so "ab" is not a member even
        // though both "a" and "b" are.
        assertTrue(match("b", "in", "[\"a\",\"b\"]", "string", "basedata"));
        assertFalse(match("ab", "in", "[\"a\",\"b\"]", "string", "basedata"));
        // between5 on dates includes the end date, so 2024-03-05 matches a range ending on that
        // day.
        assertTrue(match("2024-03-05", "between5", "[\"2024-03-01\",\"2024-03-05\"]", "datetime", "date"));
        assertFalse(match("2024-04-01", "between5", "[\"2024-03-01\",\"2024-03-31\"]", "datetime", "date"));
    }

    @Test
    public void splitDateRules() {
        Calendar now = Calendar.getInstance();
        String thisMonth = new SimpleDateFormat("yyyy-MM").format(now.getTime());
        // The month is stepped back only after thisMonth is formatted. Calendar.add rolls the
        // year, so in January lastMonth is December of the year before.
        now.add(Calendar.MONTH, -1);
        String lastMonth = new SimpleDateFormat("yyyy-MM").format(now.getTime());
        // "0m" is the current month and "-1m" is the month before.
        assertTrue(split(thisMonth, "0m", null, SplitDateTypeEnum.FN_YEAR_MONTH));
        assertFalse(split(lastMonth, "0m", null, SplitDateTypeEnum.FN_YEAR_MONTH));
        assertTrue(split(lastMonth, "-1m", null, SplitDateTypeEnum.FN_YEAR_MONTH));
        // month keys and numbers compare by their digits
        assertTrue(split("M03", "==", "3", SplitDateTypeEnum.SN_MONTH));
        assertTrue(split("M07", "between5", "[\"M06\",\"M08\"]", SplitDateTypeEnum.SN_MONTH));
        assertTrue(split("M02", "in", "[\"M01\",\"M02\"]", SplitDateTypeEnum.SN_MONTH));
        // a datetime rule value compares by the digits of its date
        ReportStyleRuleInfo dateRule = new ReportStyleRuleInfo("==", null, "2024-03-05", "date", "datetime");
        assertTrue(ReportStyleRuleService.matchRule("2024-03-05", dateRule, SplitDateTypeEnum.FN_YEAR_MONTH_DAY));

        // Calendar.MONTH is zero-based, so /3 + 1 gives quarters 1 to 4. For example, May is 4,
        // giving Q2.
        int quarter = Calendar.getInstance().get(Calendar.MONTH) / 3 + 1;
        assertTrue(split("Q" + quarter, "0q", null, SplitDateTypeEnum.SN_QUARTER));
        // The previous quarter wraps from Q1 to Q4, and the next quarter, checked below, wraps
        // from Q4 to Q1, so it never equals the current quarter.
        assertTrue(split("Q" + (quarter == 1 ? 4 : quarter - 1), "-1q", null, SplitDateTypeEnum.SN_QUARTER));
        assertFalse(split("Q" + (quarter == 4 ? 1 : quarter + 1), "0q", null, SplitDateTypeEnum.SN_QUARTER));
        // a month key is no quarter (threw before the quarter check used the quarter enum)
        assertFalse(split("M12", "0q", null, SplitDateTypeEnum.SN_QUARTER));
        // a year and quarter: last (next) quarter's year is that of three months back (ahead)
        Calendar day = Calendar.getInstance();
        // Three months back is always in the previous quarter, and its year changes in Q1. For
        // example, February 2024 gives November 2023, so the key is "2023-Q4".
        day.add(Calendar.MONTH, -3);
        assertTrue(split(day.get(Calendar.YEAR) + "-Q" + (day.get(Calendar.MONTH) / 3 + 1), "-1q", null,
                SplitDateTypeEnum.SN_YEAR_QUARTER));
        // Adding six months to the date three months back lands three months ahead, in the next
        // quarter, with its year.
        day.add(Calendar.MONTH, 6);
        assertTrue(split(day.get(Calendar.YEAR) + "-Q" + (day.get(Calendar.MONTH) / 3 + 1), "1q", null,
                SplitDateTypeEnum.SN_YEAR_QUARTER));
    }
}
