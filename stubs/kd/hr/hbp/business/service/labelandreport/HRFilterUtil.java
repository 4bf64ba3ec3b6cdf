// Stand-in for the HR module's HRFilterUtil (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.labelandreport;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Turns an HR rule condition (the JSON of a RuleConditionInfo) into a QFilter on query fields.
 *
 * Each condition's param names a query field, by its {@link QueryFieldCommonBo#getHRFilterParam()},
 * its alias or its path; the filter is on the field's alias (for a base data name or number field,
 * on the base data id, "x.org.id", with the ids of the value). The operator is one of =, !=, >,
 * >=, <, <=, in, not in, like/contains, not like, startwith, endwith, isnull, isnotnull (or their
 * usual spellings); several comma-separated values turn = into in. Values are converted to the
 * field's value type. Conditions are joined as the express list (brackets, names and and/or) or
 * the express text ("1 and (2 or 3)") say, by condition name or index; without either, all must
 * hold, or any when the express type is "or"/"2". Conditions whose field is unknown are left out.
 */
public class HRFilterUtil {

    private static final Log LOGGER = LogFactory.getLog(HRFilterUtil.class);

    private HRFilterUtil() {
    }

    /** The filter, or null when the condition is empty or no condition applies. */
    public static QFilter condition2QFilter4HRReport(String conditionJson, String queryFieldsJson) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        RuleConditionInfo ruleCondition = JSON.parseObject(conditionJson, RuleConditionInfo.class);
        if (ruleCondition == null || ruleCondition.getConditionList() == null
                || ruleCondition.getConditionList().isEmpty()) {
            return null;
        }
        List<QueryFieldCommonBo> fields = new ArrayList<>();
        if (queryFieldsJson != null && !queryFieldsJson.trim().isEmpty()) {
            JSONArray array = JSON.parseArray(queryFieldsJson);
            for (int i = 0; i < array.size(); i++) {
                fields.add(array.getJSONObject(i).toJavaObject(QueryFieldCommonBo.class));
            }
        }
        Map<String, QFilter> byName = new HashMap<>();
        List<QFilter> inOrder = new ArrayList<>();
        List<ConditionInfo> conditions = ruleCondition.getConditionList();
        for (int i = 0; i < conditions.size(); i++) {
            ConditionInfo condition = conditions.get(i);
            QFilter filter = toFilter(condition, fields);
            inOrder.add(filter);
            if (condition.getName() != null) {
                byName.put(condition.getName(), filter);
            }
            byName.putIfAbsent(String.valueOf(condition.getIndex()), filter);
            byName.putIfAbsent(String.valueOf(i + 1), filter);
        }
        List<String> tokens = expressionTokens(ruleCondition);
        if (tokens.isEmpty()) {
            boolean any = "or".equalsIgnoreCase(ruleCondition.getConditionExpressType())
                    || "2".equals(ruleCondition.getConditionExpressType());
            QFilter result = null;
            for (QFilter filter : inOrder) {
                if (filter == null) {
                    continue;
                }
                result = result == null ? filter : (any ? result.or(filter) : result.and(filter));
            }
            return result;
        }
        return new Parser(tokens, byName).parse();
    }

    private static List<String> expressionTokens(RuleConditionInfo ruleCondition) {
        List<String> tokens = new ArrayList<>();
        String text = ruleCondition.getConditionExpressStr();
        if (text != null && !text.trim().isEmpty()) {
            String spaced = text.replace("(", " ( ").replace(")", " ) ").replace("&&", " and ").replace("||", " or ");
            for (String token : spaced.trim().split("\\s+")) {
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
            return tokens;
        }
        List<ConditionExpressInfo> items = ruleCondition.getConditionExpressList();
        if (items == null) {
            return tokens;
        }
        for (int i = 0; i < items.size(); i++) {
            ConditionExpressInfo item = items.get(i);
            addBrackets(tokens, item.getLeftBracket(), '(');
            tokens.add(item.getName());
            addBrackets(tokens, item.getRightBracket(), ')');
            if (i < items.size() - 1) {
                tokens.add(item.getLogical() == null || item.getLogical().trim().isEmpty() ? "and" : item.getLogical().trim());
            }
        }
        return tokens;
    }

    private static void addBrackets(List<String> tokens, String brackets, char bracket) {
        if (brackets != null) {
            for (char ch : brackets.toCharArray()) {
                if (ch == bracket) {
                    tokens.add(String.valueOf(bracket));
                }
            }
        }
    }

    /** Recursive descent over the tokens: or binds looser than and; unknown names drop out. */
    private static final class Parser {
        private final List<String> tokens;
        private final Map<String, QFilter> byName;
        private int pos;

        Parser(List<String> tokens, Map<String, QFilter> byName) {
            this.tokens = tokens;
            this.byName = byName;
        }

        QFilter parse() {
            return orExpr();
        }

        private QFilter orExpr() {
            QFilter left = andExpr();
            while (pos < tokens.size() && isOp("or")) {
                pos++;
                QFilter right = andExpr();
                left = left == null ? right : (right == null ? left : left.or(right));
            }
            return left;
        }

        private QFilter andExpr() {
            QFilter left = primary();
            while (pos < tokens.size() && isOp("and")) {
                pos++;
                QFilter right = primary();
                left = left == null ? right : (right == null ? left : left.and(right));
            }
            return left;
        }

        private QFilter primary() {
            if (pos >= tokens.size()) {
                return null;
            }
            String token = tokens.get(pos++);
            if ("(".equals(token)) {
                QFilter inner = orExpr();
                if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                    pos++;
                }
                return inner;
            }
            QFilter filter = byName.get(token);
            return filter == null ? null : filter.copy();
        }

        private boolean isOp(String op) {
            return op.equalsIgnoreCase(tokens.get(pos));
        }
    }

    private static QFilter toFilter(ConditionInfo condition, List<QueryFieldCommonBo> fields) {
        QueryFieldCommonBo field = findField(condition.getParam(), fields);
        if (field == null) {
            LOGGER.warn("HRFilterUtil: no query field for condition param {}", condition.getParam());
            return null;
        }
        String property = field.getFieldAlias();
        boolean baseData = "dynamicObject".equalsIgnoreCase(condition.getParamType())
                || AnalyseObjectUtil.isBaseDataType(field.getComplexType());
        String valueType = field.getValueType();
        if (baseData && (property.endsWith(".name") || property.endsWith(".number"))) {
            property = property.substring(0, property.lastIndexOf('.')) + ".id";
            valueType = null;
        }
        String op = operator(condition.getOperators());
        if ("is null".equals(op) || "is not null".equals(op)) {
            return new QFilter(property, op);
        }
        List<Object> values = new ArrayList<>();
        for (String text : splitValues(condition.getValue())) {
            values.add(convert(text, valueType, baseData));
        }
        if (op.startsWith("like:") || op.startsWith("not like:")) {
            String kind = op.substring(op.indexOf(':') + 1);
            String text = values.isEmpty() ? "" : String.valueOf(values.get(0));
            String pattern = "start".equals(kind) ? text + "%" : ("end".equals(kind) ? "%" + text : "%" + text + "%");
            return new QFilter(property, op.startsWith("not") ? "not like" : "like", pattern);
        }
        if ("=".equals(op) && values.size() > 1) {
            op = "in";
        } else if ("!=".equals(op) && values.size() > 1) {
            op = "not in";
        }
        if ("in".equals(op) || "not in".equals(op)) {
            return new QFilter(property, op, values);
        }
        return new QFilter(property, op, values.isEmpty() ? null : values.get(0));
    }

    private static QueryFieldCommonBo findField(String param, List<QueryFieldCommonBo> fields) {
        if (param == null) {
            return null;
        }
        for (QueryFieldCommonBo field : fields) {
            if (param.equals(field.getHRFilterParam())) {
                return field;
            }
        }
        for (QueryFieldCommonBo field : fields) {
            if (param.equals(field.getFieldAlias()) || param.equals(field.getFieldPath())) {
                return field;
            }
        }
        return null;
    }

    /** The operator as a QFilter operator; like kinds as "like:contains", "like:start", "like:end". */
    private static String operator(String operators) {
        String op = operators == null ? "=" : operators.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
        switch (op) {
            case "":
            case "=":
            case "==":
            case "eq":
            case "equal":
            case "equals":
                return "=";
            case "!=":
            case "<>":
            case "ne":
            case "neq":
            case "notequal":
            case "notequals":
                return "!=";
            case ">":
            case "gt":
            case "greaterthan":
                return ">";
            case ">=":
            case "ge":
            case "gte":
            case "greaterorequal":
            case "greaterthanorequal":
                return ">=";
            case "<":
            case "lt":
            case "lessthan":
                return "<";
            case "<=":
            case "le":
            case "lte":
            case "lessorequal":
            case "lessthanorequal":
                return "<=";
            case "in":
            case "include":
            case "includes":
            case "belongto":
                return "in";
            case "notin":
            case "exclude":
            case "notinclude":
            case "notbelongto":
                return "not in";
            case "like":
            case "contain":
            case "contains":
                return "like:contains";
            case "notlike":
            case "notcontain":
            case "notcontains":
                return "not like:contains";
            case "startwith":
            case "startswith":
            case "leftlike":
            case "beginwith":
                return "like:start";
            case "endwith":
            case "endswith":
            case "rightlike":
                return "like:end";
            case "isnull":
            case "null":
            case "empty":
            case "isempty":
                return "is null";
            case "isnotnull":
            case "notnull":
            case "notempty":
            case "isnotempty":
                return "is not null";
            default:
                throw new IllegalArgumentException("unsupported condition operator: " + operators);
        }
    }

    /** Values from "a,b", a JSON array text, or one value. */
    private static List<String> splitValues(String value) {
        List<String> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        String text = value.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            for (Object item : JSON.parseArray(text)) {
                if (item != null) {
                    list.add(String.valueOf(item));
                }
            }
            return list;
        }
        for (String piece : text.split(",")) {
            if (!piece.trim().isEmpty()) {
                list.add(piece.trim());
            }
        }
        if (list.isEmpty() && !text.isEmpty()) {
            list.add(text);
        }
        return list;
    }

    private static Object convert(String text, String valueType, boolean baseDataId) {
        if (baseDataId) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
        }
        if (valueType == null) {
            return text;
        }
        try {
            switch (valueType) {
                case "integer":
                    return Integer.valueOf(text);
                case "long":
                    return Long.valueOf(text);
                case "bigdecimal":
                    return new BigDecimal(text);
                case "boolean":
                    return "1".equals(text) || "true".equalsIgnoreCase(text);
                case "datetime":
                    return HRDateTimeUtils.parseDate(text);
                default:
                    return text;
            }
        } catch (NumberFormatException | ParseException e) {
            return text;
        }
    }
}
