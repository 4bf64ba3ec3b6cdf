// Stand-in for the HR module's formula function service base (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.function.service;

import java.util.Map;

import kd.bos.formula.excel.Expr;

/**
 * Parses and runs formulas of the report formula language (see {@link FormulaParser}).
 */
public abstract class AbstractFunctionExecuteService {

    /** The formula's tree; throws IllegalArgumentException when the text is not a formula. */
    public static Expr getExpr(String formula) {
        return FormulaParser.parse(formula);
    }

    /** The formula's value for one row of values keyed by field alias. */
    public Object execute(Expr expr, Map<String, Object> params) {
        return FormulaEvaluator.evaluate(expr, params);
    }

    public Object execute(String formula, Map<String, Object> params) {
        return execute(getExpr(formula), params);
    }
}
