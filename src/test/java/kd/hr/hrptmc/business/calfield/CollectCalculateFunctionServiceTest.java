/*
 * Checks how CollectCalculateFunctionService rewrites a calculated field's runExpr when it holds
 * aggregate calls. Each call becomes a reference to a new hidden field, named from the field
 * number plus the function and a running count, and the call's argument becomes that hidden
 * field's expression. The second test passes expressions that cannot be split and expects false, a
 * non-empty error message and an untouched runExpr. The same service object is then used to read
 * the aggregation map and to clear the hidden fields it produced.
 */
package kd.hr.hrptmc.business.calfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

public class CollectCalculateFunctionServiceTest {

    /**
     * Builds the smallest map the service reads and rewrites in place: only the runExpr key.
     */
    private static Map<String, Object> expr(String runExpr) {
        Map<String, Object> exprMap = new HashMap<>();
        exprMap.put("runExpr", runExpr);
        return exprMap;
    }

    @Test
    public void splitsAggregateCallsIntoHiddenFields() {
        CollectCalculateFunctionService service = new CollectCalculateFunctionService("F1", true);
        // The quoted text inside IF holds its own parentheses, so the call's end has to be found
        // past the quoted text; the expected third hidden expression keeps the whole IF intact.
        Map<String, Object> exprMap = expr("sumAGG($e.salary$)/countAGG($e.number$)+avgAGG(IF($e.dept$=\"R&D (x)\",1,0))");
        List<CalculateFieldBo> hidden = new ArrayList<>();
        assertTrue(service.handleCollectCalculateFunc(exprMap, hidden, new StringBuilder()));

        // The counter runs across the whole expression (1, 2, 3), not separately per function.
        assertEquals("$F1_sum_1$/$F1_count_2$+$F1_avg_3$", exprMap.get("runExpr"));
        assertEquals(Arrays.asList("F1_sum_1", "F1_count_2", "F1_avg_3"),
                hidden.stream().map(CalculateFieldBo::getFieldNumber).collect(Collectors.toList()));
        // The countAGG call gets the constant 1 as its hidden expression, not its argument
        // $e.number$.
        assertEquals(Arrays.asList("$e.salary$", "1", "IF($e.dept$=\"R&D (x)\",1,0)"),
                hidden.stream().map(CalculateFieldBo::getExpr).collect(Collectors.toList()));
        assertTrue(hidden.stream().allMatch(f -> f.isHideField() && "report".equals(f.getSource())));
        // Only the avg call is recorded, keyed by its hidden field number; the sum and count
        // fields are absent from the map.
        assertEquals(Collections.singletonMap("F1_avg_3", "avg"), service.getAggregationMap());

        // clearing drops F1's hidden fields only
        CalculateFieldBo other = new CalculateFieldBo(new LocaleString("F10_sum_1"), "F10_sum_1");
        other.setHideField(true);
        hidden.add(other);
        // F10_sum_1 also begins with the text F1, so keeping it shows that removal is not a bare
        // prefix match on the field number.
        service.clearCollectCalculateFunc(new CalculateFieldBo(null, "F1"), hidden);
        assertEquals(Collections.singletonList(other), hidden);
    }

    @Test
    public void rejectsAggregatesWhereTheyCannotBeSplit() {
        String[] wrong = {"sumAGG($a$)", "sumAGG(avgAGG($a$))", "sumAGG(abs(countAGG($a$)))", "abs(sumAGG($a$))",
                "sumAGG($a$)+b$c$"};
        for (int i = 0; i < wrong.length; i++) {
            Map<String, Object> exprMap = expr(wrong[i]);
            StringBuilder error = new StringBuilder();
            // The flag is false only for the lone aggregate, so that case is rejected because of
            // the flag; every later case fails with the flag true.
            CollectCalculateFunctionService service = new CollectCalculateFunctionService("F1", i > 0);
            assertFalse(wrong[i], service.handleCollectCalculateFunc(exprMap, new ArrayList<>(), error));
            assertTrue(wrong[i], error.length() > 0);
            // A rejected expression stays exactly as it was passed in, with no partial rewrite.
            assertEquals(wrong[i], exprMap.get("runExpr"));
        }
        // no aggregate: nothing to split, even outside report configuration
        Map<String, Object> plain = expr("$a$*12");
        assertTrue(new CollectCalculateFunctionService("F1", false).handleCollectCalculateFunc(plain, new ArrayList<>(), new StringBuilder()));
        assertEquals("$a$*12", plain.get("runExpr"));
    }
}
