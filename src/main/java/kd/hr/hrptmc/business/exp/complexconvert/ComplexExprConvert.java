/*
 * Rewrites a stored formula so that each base-data field compared with = or != against a literal
 * gets that literal replaced by a unique key. parseExpr first collects every $...$ field reference
 * into varMap under generated names var1, var2 and so on. transBdPropData substitutes those names
 * so the formula parser accepts the text. handleExpr then walks the parsed tree and edits a copy
 * of the printed expression. Finally the var names are swapped back and the result overwrites the
 * value in the data map.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.service.AbstractFunctionExecuteService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.exp.util.FieldAliasParseUtil;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

/**
 * 数据值为计算公式：值字段中存在基础资料字段且运算符中存在‘=’/‘!=’运算符，且基础资料值不为空或为NULL。
 *
 */
public class ComplexExprConvert extends BaseComplexPropConvert {

    private static final Log LOGGER = LogFactory.getLog(ComplexExprConvert.class);

    /**
     * Token delimiters for parseExpr; inside a $...$ field every one of them except '$' is kept as
     * part of the field name.
     */
    private final Set<Character> specialChar = Stream.of('[', ']', '+', '-', '*', '/', '(', ')', '"', ',', ' ', '=', '>', '<', '!', '"', '$').collect(Collectors.toSet());
    private final Set<String> specialStr = Stream.of("true", "false", "and", "or", "null", "NULL").collect(Collectors.toSet());
    /**
     * Signed integer or decimal such as -3 or 2.50; a buffered token matching it is dropped as a
     * literal, not treated as a field.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");



    @Override
    public void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap, Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {
        String fieldValStoreField = refComplexPropBo.getFieldValStoreField();
        String runExprStr = (String) data.get(fieldValStoreField);
        if (HRStringUtils.isEmpty(runExprStr)) {
            return;
        }
        try {
            Map<String, String> varMap = Maps.newHashMapWithExpectedSize(16);
            parseExpr(runExprStr, varMap);
            //解析基础资料字段前，将变量表达式提前转变为可以解析的表达式
            for (Map.Entry<String, String> varEntry : varMap.entrySet()) {
                String newVar = varEntry.getKey();
                String originVar = varEntry.getValue();
                // replace swaps every occurrence, so a field referenced twice, which is registered
                // under two keys, appears in the text only under the key that HashMap iteration
                // reaches first.
                runExprStr = runExprStr.replace(originVar, newVar);
            }
            Expr expr = AbstractFunctionExecuteService.getExpr(runExprStr);
            // Starting from the parser's own printing lets handleExpr find the 'left op right'
            // strings it rebuilds from node toString() values.
            StringBuilder runExprSb = new StringBuilder(expr.toString());
            handleExpr(expr, runExprSb, varMap, mainEntityNumber, relEntityMap);
            String finalRunExpr = runExprSb.toString();
            //将变量表达式转回（var10 在 var1 之前）
            for (Map.Entry<String, String> varEntry : varMap.entrySet().stream()
                    .sorted((a, b) -> b.getKey().length() - a.getKey().length()).collect(Collectors.toList())) {
                String originVar = varEntry.getKey();
                String newVar = varEntry.getValue();
                finalRunExpr = finalRunExpr.replace(originVar, newVar);
            }
            // Collapses single quotes that sit against double quotes, e.g. "'abc'" becomes "abc".
            finalRunExpr = finalRunExpr.replace("'\"", "\"");
            finalRunExpr = finalRunExpr.replace("\"'", "\"");
            data.put(fieldValStoreField, finalRunExpr);
        } catch (Exception e) {
            LOGGER.error("BaseComplexPropConvert expr convert error:", e);
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("计算公式解析失败:%s。", "ComplexExprConvert_0", "hrmp-hrptmc-business", new Object[0]), runExprStr));
        }
    }

    /**
     * Depth-first walk over binary expressions, lists, function calls and parentheses that edits
     * runExpr in place; other node kinds are leaves. Only a binary = or != whose left side prints
     * exactly as a generated var name is rewritten. That happens only when the field resolves to a
     * base-data entity and the right side is neither empty nor NULL in any letter case.
     */
    private void handleExpr(Expr expr, StringBuilder runExpr, Map<String, String> varMap, String mainEntityNumber, Map<String, String> relEntityMap) {
        if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            Operator operator = binaryExpr.getOperator();
            Expr left = binaryExpr.getLeft();
            Expr right = binaryExpr.getRight();
            String exprProp = varMap.get(left.toString());
            if ((HRStringUtils.equals(operator.getName(), "=") || HRStringUtils.equals(operator.getName(), "!=")) && HRStringUtils.isNotEmpty(exprProp)) {
                String fieldAlias = exprProp.replace("$", "");
                String baseDataNum = FieldAliasParseUtil.getBdPropEntityNumber(mainEntityNumber, relEntityMap, fieldAlias, entityTypeUtil);
                String value = right.toString();
                if (baseDataNum != null && HRStringUtils.isNotEmpty(value) && !"NULL".equalsIgnoreCase(value)) {
                    String bdUniqueKey = transBdPksToUks(baseDataNum, value);
                    if (bdUniqueKey == null) {
                        // Without a unique key the condition is kept and this node's children are
                        // not visited.
                        return;
                    }
                    String origin = left + " " + operator.getName() + " " + value;
                    String runExprStr = runExpr.toString()
                            .replaceAll(Pattern.quote(origin) + "(?![\\w.])", Matcher.quoteReplacement(left + " " + operator.getName() + " \"" + bdUniqueKey +"\""));
                    runExpr.replace(0, runExpr.length(), runExprStr);
                }
            }
            handleExpr(left, runExpr, varMap, mainEntityNumber, relEntityMap);
            handleExpr(right, runExpr, varMap, mainEntityNumber, relEntityMap);
        } else if (expr instanceof ExprList) {
            ExprList exprList = (ExprList) expr;
            if (exprList.list != null) {
                for (Expr subExpr : exprList.list) {
                    handleExpr(subExpr, runExpr, varMap, mainEntityNumber, relEntityMap);
                }
            }
        } else if (expr instanceof FunCall) {
            FunCall funCall = (FunCall) expr;
            if (funCall.getParams() != null) {
                for (Expr subExpr : funCall.getParams()) {
                    handleExpr(subExpr, runExpr, varMap, mainEntityNumber, relEntityMap);
                }
            }
        } else if (expr instanceof Paren) {
            Expr subExpr = ((Paren) expr).getExpr();
            if (subExpr != null) {
                handleExpr(subExpr, runExpr, varMap, mainEntityNumber, relEntityMap);
            }
        }
    }

    /**
     * Single left-to-right scan that maps var1, var2, ... to each $name$ reference in order of
     * appearance. isField holds between dollar signs and isQuotation between double quotes.
     * Ordinary characters outside quotes are buffered. Outside a field, a buffer that is followed
     * by '(' (a function name) or a quote, or that is a keyword or number, is discarded.
     */
    private void parseExpr(String expr, Map<String, String> varMap) {
        boolean isQuotation = false;
        boolean isField = false;
        int varCount = 1;
        char[] exprArr = expr.toCharArray();
        StringBuilder fieldSb = new StringBuilder();
        for (char chr : exprArr) {
            if (specialChar.contains(chr)) {
                if (isField && chr != '$') {
                    fieldSb.append(chr);
                }
                if (chr == '$') {
                    isField = !isField;
                }
                if (chr == '"') {
                    isQuotation = !isQuotation;
                }
                if (fieldSb.length() > 0) {
                    if (!isField && (chr == '(' || isQuotation || specialStr.contains(fieldSb.toString()) || NUMBER_PATTERN.matcher(fieldSb.toString()).matches())) {
                        fieldSb = new StringBuilder();
                    } else if (chr == '$') {
                        String newFieldNum = "$" + fieldSb + "$";
                        varMap.put("var" + varCount++, newFieldNum);
                        fieldSb = new StringBuilder();
                        isField = false;
                    }
                }
            } else if (!isQuotation) {
                fieldSb.append(chr);
            }
        }
    }
}
