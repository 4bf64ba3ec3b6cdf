// Stand-in for the HR module's formula editor service (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.function;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Identifier;
import kd.bos.formula.excel.NumberLiteral;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.StringLiteral;
import kd.bos.formula.excel.UnaryExpr;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.function.service.FormulaParser;
import kd.hr.hbp.business.service.complexobj.util.EntityFieldTransfer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Splits a formula into the form shown to the user and the form that is run. In comparisons of a
 * base data field with a value ($org.name$ = "Sales", or the id), the shown form names the base
 * data by its name or number and the run form compares the base data id ($org.id$ = 1001); in
 * comparisons of a combo field, the shown form uses the caption and the run form the stored
 * value. Values that match nothing are reported in errorMsg.
 */
public class FunctionSubPageService {

    public static final String VIEW_EXPR = "viewExpr";

    public static final String RUN_EXPR = "runExpr";

    /**
     * @param expr                 the formula, fields as $alias$ (or var names listed in varMap)
     * @param varMap               var name to "$alias$"
     * @param baseDataMap          "$alias$" to the base data entity number
     * @param fromFunction         whether the formula comes from the function editor (kept for callers)
     * @param baseDataNameOrNumMap "$alias$" to "name" or "number": what the shown form uses
     * @param enumEntityNumMap     "$alias$" to the entity holding the combo field
     * @param refFieldNums         aliases the formula may reference; others are left unchanged
     * @param extParam             unused extra parameters
     * @param errorMsg             receives a message per value that matches nothing
     * @return "viewExpr" and "runExpr"
     */
    public Map<String, Object> handleBaseDataAndEnum(String expr, Map<String, String> varMap, Map<String, String> baseDataMap,
                                                     boolean fromFunction, Map<String, String> baseDataNameOrNumMap,
                                                     Map<String, String> enumEntityNumMap, Set<String> refFieldNums,
                                                     Map<String, Object> extParam, StringBuilder errorMsg) {
        Map<String, Object> result = new HashMap<>(4);
        Expr parsed;
        try {
            parsed = FormulaParser.parse(expr);
        } catch (IllegalArgumentException e) {
            errorMsg.append(e.getMessage());
            result.put(VIEW_EXPR, expr);
            result.put(RUN_EXPR, expr);
            return result;
        }
        StringBuilder view = new StringBuilder(parsed.toString());
        StringBuilder run = new StringBuilder(parsed.toString());
        walk(parsed, view, run, varMap, baseDataMap, baseDataNameOrNumMap, enumEntityNumMap, refFieldNums, errorMsg);
        result.put(VIEW_EXPR, unwrap(view.toString()));
        result.put(RUN_EXPR, unwrap(run.toString()));
        return result;
    }

    private static String unwrap(String text) {
        return text.replace("'\"", "\"").replace("\"'", "\"");
    }

    private void walk(Expr expr, StringBuilder view, StringBuilder run, Map<String, String> varMap,
                      Map<String, String> baseDataMap, Map<String, String> nameOrNumMap,
                      Map<String, String> enumMap, Set<String> refFieldNums, StringBuilder errorMsg) {
        if (expr instanceof BinaryExpr) {
            BinaryExpr binary = (BinaryExpr) expr;
            String op = binary.getOperator().getName();
            if (("=".equals(op) || "==".equals(op) || "!=".equals(op) || "<>".equals(op))
                    && binary.getLeft() instanceof Identifier && isLiteral(binary.getRight())) {
                convert(binary, (Identifier) binary.getLeft(), binary.getRight(), view, run, varMap, baseDataMap,
                        nameOrNumMap, enumMap, refFieldNums, errorMsg);
            }
            walk(binary.getLeft(), view, run, varMap, baseDataMap, nameOrNumMap, enumMap, refFieldNums, errorMsg);
            walk(binary.getRight(), view, run, varMap, baseDataMap, nameOrNumMap, enumMap, refFieldNums, errorMsg);
        } else if (expr instanceof FunCall) {
            for (Expr param : ((FunCall) expr).getParams()) {
                walk(param, view, run, varMap, baseDataMap, nameOrNumMap, enumMap, refFieldNums, errorMsg);
            }
        } else if (expr instanceof ExprList) {
            for (Expr item : ((ExprList) expr).list) {
                walk(item, view, run, varMap, baseDataMap, nameOrNumMap, enumMap, refFieldNums, errorMsg);
            }
        } else if (expr instanceof Paren) {
            walk(((Paren) expr).getExpr(), view, run, varMap, baseDataMap, nameOrNumMap, enumMap, refFieldNums, errorMsg);
        } else if (expr instanceof UnaryExpr) {
            walk(((UnaryExpr) expr).getExpr(), view, run, varMap, baseDataMap, nameOrNumMap, enumMap, refFieldNums, errorMsg);
        }
    }

    private static boolean isLiteral(Expr expr) {
        return expr instanceof StringLiteral || expr instanceof NumberLiteral;
    }

    private static String literalText(Expr expr) {
        return expr instanceof StringLiteral ? ((StringLiteral) expr).getValue() : expr.toString();
    }

    private void convert(BinaryExpr binary, Identifier field, Expr literal, StringBuilder view, StringBuilder run,
                         Map<String, String> varMap, Map<String, String> baseDataMap, Map<String, String> nameOrNumMap,
                         Map<String, String> enumMap, Set<String> refFieldNums, StringBuilder errorMsg) {
        String ref = field.getName();
        if (varMap != null && varMap.containsKey(ref)) {
            ref = varMap.get(ref);
        }
        String alias = ref.startsWith("$") && ref.endsWith("$") && ref.length() > 1 ? ref.substring(1, ref.length() - 1) : ref;
        String key = "$" + alias + "$";
        if (refFieldNums != null && !refFieldNums.isEmpty() && !refFieldNums.contains(alias)) {
            return;
        }
        String op = binary.getOperator().getName();
        String original = binary.getLeft() + " " + op + " " + binary.getRight();
        String value = literalText(literal);
        if (baseDataMap != null && baseDataMap.containsKey(key)) {
            String nameOrNum = nameOrNumMap == null || nameOrNumMap.get(key) == null ? "name" : nameOrNumMap.get(key);
            DynamicObject row = findBaseData(baseDataMap.get(key), value, nameOrNum);
            if (row == null) {
                errorMsg.append(String.format(Locale.ROOT, "%s: no %s data matches \"%s\". ", alias, baseDataMap.get(key), value));
                return;
            }
            String idAlias = alias.indexOf('.') > 0 ? alias.substring(0, alias.lastIndexOf('.')) + ".id" : alias + ".id";
            Object id = row.get("id");
            String shown = row.getString(nameOrNum);
            replace(view, original, binary.getLeft() + " " + op + " " + quote(shown));
            replace(run, original, "$" + idAlias + "$ " + op + " " + (id instanceof Number ? id.toString() : quote(String.valueOf(id))));
        } else if (enumMap != null && enumMap.containsKey(key)) {
            String property = alias.indexOf('.') > 0 ? alias.substring(alias.lastIndexOf('.') + 1) : alias;
            IDataEntityProperty prop = EntityFieldTransfer.findProperty(enumMap.get(key), property);
            if (!(prop instanceof ComboProp)) {
                return;
            }
            List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
            if (items == null) {
                return;
            }
            for (ValueMapItem item : items) {
                LocaleString name = item.getName();
                String caption = name == null ? item.getValue() : name.getLocaleValue();
                if (value.equals(item.getValue()) || value.equals(caption)) {
                    replace(view, original, binary.getLeft() + " " + op + " " + quote(caption));
                    replace(run, original, binary.getLeft() + " " + op + " " + quote(item.getValue()));
                    return;
                }
            }
            errorMsg.append(String.format(Locale.ROOT, "%s: no option matches \"%s\". ", alias, value));
        }
    }

    /** The base data row whose id, or else whose name or number, equals the value. */
    private static DynamicObject findBaseData(String entityNumber, String value, String nameOrNum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        String select = "id,name,number";
        if (value.matches("-?\\d+")) {
            DynamicObject byId = helper.queryOriginalOne(select, new QFilter[]{new QFilter("id", "=", Long.parseLong(value))});
            if (byId != null) {
                return byId;
            }
        }
        DynamicObject byId = helper.queryOriginalOne(select, new QFilter[]{new QFilter("id", "=", value)});
        if (byId != null) {
            return byId;
        }
        return helper.queryOriginalOne(select, new QFilter[]{new QFilter(nameOrNum, "=", value)});
    }

    private static String quote(String text) {
        return "'\"" + (text == null ? "" : text) + "\"'";
    }

    private static void replace(StringBuilder sb, String from, String to) {
        String replaced = sb.toString().replace(from, to);
        sb.replace(0, sb.length(), replaced);
    }
}
