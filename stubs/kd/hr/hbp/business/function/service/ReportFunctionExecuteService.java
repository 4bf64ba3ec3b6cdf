// Stand-in for the HR module's report formula service (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.function.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.formula.excel.Expr;

/**
 * Parses report formulas (calculated fields, $alias$ references) once per text.
 */
public class ReportFunctionExecuteService extends AbstractFunctionExecuteService {

    private static final ReportFunctionExecuteService INSTANCE = new ReportFunctionExecuteService();

    private final Map<String, Expr> exprCache = new ConcurrentHashMap<>(64);

    public static ReportFunctionExecuteService getInstance() {
        return INSTANCE;
    }

    public Expr parseExpr(String formula) {
        Expr expr = exprCache.get(formula);
        if (expr == null) {
            expr = getExpr(formula);
            if (exprCache.size() < 10000) {
                exprCache.put(formula, expr);
            }
        }
        return expr;
    }
}
