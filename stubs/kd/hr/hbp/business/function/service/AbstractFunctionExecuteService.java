// Stand-in for the HR module's formula function service base (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.function.service;

import kd.bos.formula.excel.Expr;

/**
 * Parses formulas of the report formula language (see {@link FormulaParser}).
 */
public abstract class AbstractFunctionExecuteService {

    /** The formula's tree; throws IllegalArgumentException when the text is not a formula. */
    public static Expr getExpr(String formula) {
        return FormulaParser.parse(formula);
    }
}
