// Stand-in for the HR module's complex-object query execution (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.function.service.FormulaEvaluator;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlParser;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.BaseDataLoadUtil;
import kd.hr.hbp.business.service.complexobj.util.DataTypeConvertUtil;
import kd.hr.hbp.business.service.complexobj.util.EntityFieldTransfer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 * Runs the query a complex-object context describes over the data layer, shared by all query
 * plans. The main entity's rows are read with the filters that only touch the main entity; every
 * joined entity's rows are read and joined by the relation's conditions (left, inner, right or
 * full); the remaining filters are checked on the joined rows. Each result row holds every field
 * by alias: entity fields read by path (a "!" suffix splits a date: year, quarter, month, day and
 * their year_ forms), calculated fields (type "3") evaluated from the other values, preset
 * indexes (type "4") empty. Rows are made distinct when asked, ordered by the sort fields (asc,
 * desc or custom by listed values) or the order-by text, and numbered in {@value #SORT_INDEX}.
 * In query mode "2" a page is a page of groups (distinct values of the group fields).
 */
public class ComplexQueryEngine {

    private static final Log LOGGER = LogFactory.getLog(ComplexQueryEngine.class);

    public static final String SORT_INDEX = "rptdbsortidx";

    /** Suffix of the rank column a custom sort adds in AlgoX output. */
    public static final String CUSTOM_ORDER_SUFFIX = "_rptcusord";

    private static final String RAW = "\u0001raw:";

    private static final String ID = "\u0001id:";

    private static final String READ = "\u0001read:";

    private static final Pattern DOLLAR_REF = Pattern.compile("\\$([^$]+)\\$");

    private static final Pattern SIMPLE_EXPR = Pattern.compile("^\\s*(\\S+?)\\s*(=|!=|<>|>=|<=|>|<)\\s*(\\S+)\\s*$");

    private final HRComplexObjContext context;

    private final KSqlParser parser;

    /** Output fields, one per alias, in order. */
    private final List<HRComplexObjFieldInfo> outputFields = new ArrayList<>(16);

    private final Map<String, HRComplexObjFieldInfo> outputByAlias = new LinkedHashMap<>(16);

    /** Entity key to property paths read from it. */
    private final Map<String, Set<String>> reads = new LinkedHashMap<>(8);

    private final Map<String, EntityFieldInfo> entityFieldInfos = new HashMap<>(16);

    private List<Map<String, Object>> cachedRows;

    public ComplexQueryEngine(HRComplexObjContext context) {
        this.context = context;
        this.parser = new KSqlParser(context);
        collectOutputFields();
    }

    public HRComplexObjContext getContext() {
        return context;
    }

    private void collectOutputFields() {
        List<HRComplexObjFieldInfo> all = new ArrayList<>(16);
        if (context.getComplexObjFieldInfoList() != null) {
            all.addAll(context.getComplexObjFieldInfoList());
        }
        if (context.getGroupFieldList() != null) {
            all.addAll(context.getGroupFieldList());
        }
        for (HRComplexObjFieldInfo field : all) {
            if (field != null && field.getAlias() != null && !outputByAlias.containsKey(field.getAlias())) {
                outputByAlias.put(field.getAlias(), field);
                outputFields.add(field);
            }
        }
    }

    // ---------------------------------------------------------------- results

    /** All result rows, ordered; each row maps aliases (and hidden keys) to values. */
    public List<Map<String, Object>> rows() {
        if (cachedRows == null) {
            cachedRows = execute();
        }
        return cachedRows;
    }

    /** Group aliases of query mode "2", or empty. */
    public List<String> groupAliases() {
        List<String> aliases = new ArrayList<>(4);
        if ("2".equals(context.getQueryMode()) && context.getGroupFieldList() != null) {
            for (HRComplexObjFieldInfo field : context.getGroupFieldList()) {
                if (field.getAlias() != null && !aliases.contains(field.getAlias())) {
                    aliases.add(field.getAlias());
                }
            }
        }
        return aliases;
    }

    /** The rows of one page: rows [start, start + limit), or in query mode "2" the rows of groups [start, start + limit). */
    public List<Map<String, Object>> pageRows(int start, int limit) {
        List<Map<String, Object>> rows = rows();
        if (start < 0 || limit <= 0) {
            return rows;
        }
        List<String> groups = groupAliases();
        if (groups.isEmpty()) {
            int from = Math.min(start, rows.size());
            int to = (int) Math.min((long) start + limit, rows.size());
            return rows.subList(from, to);
        }
        List<List<Object>> keys = new ArrayList<>(distinctKeys(rows, groups));
        int from = Math.min(start, keys.size());
        int to = (int) Math.min((long) start + limit, keys.size());
        Set<List<Object>> page = new HashSet<>(keys.subList(from, to));
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            if (page.contains(key(row, groups))) {
                result.add(row);
            }
        }
        return result;
    }

    /** Number of rows, or in query mode "2" of groups. */
    public long count() {
        List<String> groups = groupAliases();
        return groups.isEmpty() ? rows().size() : distinctKeys(rows(), groups).size();
    }

    private static Set<List<Object>> distinctKeys(List<Map<String, Object>> rows, List<String> aliases) {
        Set<List<Object>> keys = new LinkedHashSet<>(rows.size());
        for (Map<String, Object> row : rows) {
            keys.add(key(row, aliases));
        }
        return keys;
    }

    private static List<Object> key(Map<String, Object> row, List<String> aliases) {
        List<Object> key = new ArrayList<>(aliases.size());
        for (String alias : aliases) {
            key.add(row.get(alias));
        }
        return key;
    }

    /** Output aliases, plus the sort index or custom rank columns when asked for. */
    public List<String> columns(boolean withSortIndex, boolean withCustomOrder) {
        List<String> columns = new ArrayList<>(outputFields.size() + 2);
        for (HRComplexObjFieldInfo field : outputFields) {
            columns.add(field.getAlias());
        }
        if (withCustomOrder) {
            for (SortFieldInfo sort : sortFieldInfos()) {
                if (SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord())) {
                    String column = sort.getFieldAlias() + CUSTOM_ORDER_SUFFIX;
                    if (!columns.contains(column)) {
                        columns.add(column);
                    }
                }
            }
        }
        if (withSortIndex && !columns.contains(SORT_INDEX)) {
            columns.add(SORT_INDEX);
        }
        return columns;
    }

    /** Whether the result is ordered (sort fields or order-by text). */
    public boolean isOrdered() {
        return context.isOrder() && (!sortFieldInfos().isEmpty()
                || (context.getOrderBy() != null && !context.getOrderBy().trim().isEmpty()));
    }

    /** Rows as a DataSet with the given columns; names are mapped by aliasMapper when not null. */
    public DataSet toDataSet(List<Map<String, Object>> rows, List<String> columns, java.util.function.Function<String, String> aliasMapper) {
        String[] names = new String[columns.size()];
        DataType[] types = new DataType[columns.size()];
        DataTypeEnum[] typeEnums = new DataTypeEnum[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            names[i] = aliasMapper == null ? column : aliasMapper.apply(column);
            typeEnums[i] = columnType(column, rows);
            types[i] = AlgoDataTypeTransUtil.getDataType(typeEnums[i]);
        }
        DataSetBuilder builder = Algo.create("hr.complexobj." + context.getEntityNumber())
                .createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                values[i] = coerce(row.get(columns.get(i)), typeEnums[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /** Rows as plain maps of the output aliases. */
    public List<Map<String, Object>> toMaps(List<Map<String, Object>> rows, List<String> columns) {
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Map<String, Object> map = new LinkedHashMap<>(columns.size() * 2);
            for (String column : columns) {
                map.put(column, row.get(column));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Distinct value combinations of the group fields (all output fields when there are none), in
     * result order, as dimension data: the id is the base data id or stored value, the value the
     * shown value, and fields ordered by another field carry its value as order value.
     */
    public List<Map<String, DimensionData>> dimensionData() {
        List<String> aliases = groupAliases();
        if (aliases.isEmpty()) {
            if (context.getGroupFieldList() != null && !context.getGroupFieldList().isEmpty()) {
                for (HRComplexObjFieldInfo field : context.getGroupFieldList()) {
                    aliases.add(field.getAlias());
                }
            } else {
                for (HRComplexObjFieldInfo field : outputFields) {
                    aliases.add(field.getAlias());
                }
            }
        }
        Map<String, String> orderSource = new HashMap<>(8);
        Map<String, Boolean> custom = new HashMap<>(8);
        for (SortFieldInfo sort : sortFieldInfos()) {
            custom.put(sort.getFieldAlias(), SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord()));
            for (String source : sort.getDependSortSourceFields()) {
                orderSource.put(source, sort.getFieldAlias());
            }
        }
        List<Map<String, DimensionData>> result = new ArrayList<>(16);
        Set<List<Object>> seen = new HashSet<>(64);
        for (Map<String, Object> row : rows()) {
            if (!seen.add(key(row, aliases))) {
                continue;
            }
            Map<String, DimensionData> dimMap = new HashMap<>(aliases.size() * 2);
            for (String alias : aliases) {
                Object value = row.get(alias);
                Object id = row.containsKey(ID + alias) ? row.get(ID + alias) : row.get(RAW + alias);
                if (id == null) {
                    id = value;
                }
                Object orderValue = null;
                if (context.isReturnDependOrderValue() && orderSource.containsKey(alias)) {
                    orderValue = sortValue(row, orderSource.get(alias));
                }
                dimMap.put(alias, new DimensionData(id, value, Boolean.TRUE.equals(custom.get(alias)), orderValue));
            }
            result.add(dimMap);
        }
        return result;
    }

    /** Order fields: the alias itself for asc/desc, a rank column for a custom order. */
    public List<OrderField> orderFields() {
        List<OrderField> orderFields = new ArrayList<>(4);
        for (SortFieldInfo sort : sortFieldInfos()) {
            HRComplexObjFieldInfo field = outputByAlias.get(sort.getFieldAlias());
            DataTypeEnum type = sort.getDataType() != null ? sort.getDataType() : field == null ? null : field.getDataType();
            if (SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord())) {
                orderFields.add(new OrderField(sort.getFieldAlias(), sort.getFieldAlias() + CUSTOM_ORDER_SUFFIX,
                        DataTypeEnum.INTEGER, SortFieldInfo.SORTORD_ASC, true));
            } else {
                String order = SortFieldInfo.SORTORD_DESC.equalsIgnoreCase(sort.getSortord()) ? SortFieldInfo.SORTORD_DESC
                        : SortFieldInfo.SORTORD_ASC;
                orderFields.add(new OrderField(sort.getFieldAlias(), sort.getFieldAlias(), type, order,
                        !outputByAlias.containsKey(sort.getFieldAlias())));
            }
        }
        return orderFields;
    }

    private List<SortFieldInfo> sortFieldInfos() {
        return context.getSortFieldInfoList() == null ? Collections.<SortFieldInfo>emptyList() : context.getSortFieldInfoList();
    }

    // ---------------------------------------------------------------- execution

    private List<Map<String, Object>> execute() {
        if (context.getEntityNumber() == null) {
            throw new IllegalStateException("complex-object context without main entity");
        }
        // 1. what to read
        Map<String, List<String>> formulaRefs = new HashMap<>(8);
        for (HRComplexObjFieldInfo field : outputFields) {
            if ("1".equals(field.getFieldType())) {
                String path = field.getFullPath() == null ? field.getAlias() : field.getFullPath();
                addRead(path);
                EntityFieldInfo info = EntityFieldTransfer.resolve(parser, field.getAlias(), path);
                entityFieldInfos.put(field.getAlias(), info);
                String idPath = siblingIdPath(KSqlParser.basePath(path));
                if (idPath != null && KSqlParser.splitKey(path) == null) {
                    addRead(idPath);
                }
            } else if ("3".equals(field.getFieldType())) {
                List<String> refs = formulaRefs(field);
                formulaRefs.put(field.getAlias(), refs);
                for (String ref : refs) {
                    if (!outputByAlias.containsKey(ref)) {
                        addRead(ref);
                    }
                }
            }
        }
        List<String[]> orderSpecs = orderSpecs();
        for (String[] spec : orderSpecs) {
            if (!outputByAlias.containsKey(spec[0])) {
                addRead(spec[0]);
            }
        }
        if (context.getJoinRelationList() != null) {
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                if (relation == null) {
                    continue;
                }
                String relKey = relationKey(relation);
                for (HRComplexObjConditionRow row : relation.getCondition()) {
                    addRead(condPath(row.getLeftField(), leftDefault(relation, row)));
                    if (row.isRightField()) {
                        addRead(condPath(row.getRight(), relKey));
                    }
                }
            }
        }
        List<QFilter> pushdown = new ArrayList<>(4);
        List<QFilter> postFilters = new ArrayList<>(4);
        if (context.getQfilterList() != null) {
            for (QFilter filter : context.getQfilterList()) {
                if (filter == null) {
                    continue;
                }
                if (isMainOnly(filter)) {
                    pushdown.add(filter);
                } else {
                    postFilters.add(filter);
                    for (String property : properties(filter)) {
                        if (!outputByAlias.containsKey(property) || "1".equals(outputByAlias.get(property).getFieldType())) {
                            addRead(property);
                        }
                    }
                }
            }
        }
        // 2. read and join
        List<Map<String, DynamicObject>> scopes = new ArrayList<>(64);
        for (DynamicObject main : load(context.getEntityNumber(), reads.get(KSqlParser.MAIN),
                pushdown.toArray(new QFilter[0]))) {
            Map<String, DynamicObject> scope = new HashMap<>(4);
            scope.put(KSqlParser.MAIN, main);
            scopes.add(scope);
        }
        if (context.getJoinRelationList() != null) {
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                if (relation != null) {
                    scopes = join(scopes, relation);
                }
            }
        }
        // 3. values, 4. remaining filters (on the joined rows; calculated fields by their value)
        List<Map<String, Object>> rows = new ArrayList<>(scopes.size());
        Map<String, Expr> exprs = new HashMap<>(8);
        for (Map<String, DynamicObject> scope : scopes) {
            Map<String, Object> row = rowValues(scope, formulaRefs, exprs);
            boolean ok = true;
            for (QFilter filter : postFilters) {
                if (!matches(filter, scope, row)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                rows.add(row);
            }
        }
        // 5. distinct, order, number
        if (context.isDistinct()) {
            List<String> aliases = new ArrayList<>(outputByAlias.keySet());
            Set<List<Object>> seen = new HashSet<>(rows.size());
            List<Map<String, Object>> distinct = new ArrayList<>(rows.size());
            for (Map<String, Object> row : rows) {
                if (seen.add(key(row, aliases))) {
                    distinct.add(row);
                }
            }
            rows = distinct;
        }
        if (context.isOrder() && !orderSpecs.isEmpty()) {
            rows.sort(comparator(orderSpecs));
        }
        int index = 0;
        for (Map<String, Object> row : rows) {
            row.put(SORT_INDEX, index++);
        }
        LOGGER.info("ComplexQueryEngine {}: {} rows", context.getEntityNumber(), rows.size());
        return rows;
    }

    private Map<String, Object> rowValues(Map<String, DynamicObject> scope, Map<String, List<String>> formulaRefs,
                                          Map<String, Expr> exprs) {
        Map<String, Object> row = new HashMap<>(outputFields.size() * 3);
        for (Map.Entry<String, Set<String>> entry : reads.entrySet()) {
            for (String path : entry.getValue()) {
                row.put(READ + entry.getKey() + "|" + path, read(scope, entry.getKey(), path));
            }
        }
        for (HRComplexObjFieldInfo field : outputFields) {
            if (!"1".equals(field.getFieldType())) {
                continue;
            }
            String path = field.getFullPath() == null ? field.getAlias() : field.getFullPath();
            String[] parsed = parser.parsePath(path);
            Object raw = BaseDataLoadUtil.plain(row.get(READ + parsed[0] + "|" + parsed[1]));
            String split = KSqlParser.splitKey(path);
            if (split != null) {
                raw = splitDate(raw, split);
            }
            row.put(RAW + field.getAlias(), raw);
            String idPath = siblingIdPath(KSqlParser.basePath(path));
            if (idPath != null && split == null) {
                String[] idParsed = parser.parsePath(idPath);
                row.put(ID + field.getAlias(), BaseDataLoadUtil.plain(row.get(READ + idParsed[0] + "|" + idParsed[1])));
            }
            Object shown = raw;
            if (!context.isTransferField() && split == null) {
                EntityFieldInfo info = entityFieldInfos.get(field.getAlias());
                if (!(info != null && info.isCombo() && context.isReturnEnumOriginalValue())) {
                    shown = BaseDataLoadUtil.toDisplay(info, raw);
                }
            }
            row.put(field.getAlias(), convert(shown, shownType(field)));
        }
        Set<String> done = new HashSet<>(8);
        for (HRComplexObjFieldInfo field : outputFields) {
            if ("3".equals(field.getFieldType())) {
                evaluateFormula(field, row, formulaRefs, exprs, done, new HashSet<String>(4));
            } else if (!"1".equals(field.getFieldType())) {
                row.put(field.getAlias(), null);
            }
        }
        for (SortFieldInfo sort : sortFieldInfos()) {
            if (SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord())) {
                row.put(sort.getFieldAlias() + CUSTOM_ORDER_SUFFIX, customRank(row, sort));
            }
        }
        return row;
    }

    /** Evaluates a calculated field after the calculated fields it refers to. */
    private void evaluateFormula(HRComplexObjFieldInfo field, Map<String, Object> row, Map<String, List<String>> formulaRefs,
                                 Map<String, Expr> exprs, Set<String> done, Set<String> visiting) {
        if (done.contains(field.getAlias()) || !visiting.add(field.getAlias())) {
            return;
        }
        Map<String, Object> params = new HashMap<>(8);
        for (String ref : formulaRefs.get(field.getAlias())) {
            HRComplexObjFieldInfo refField = outputByAlias.get(ref);
            if (refField != null && "3".equals(refField.getFieldType())) {
                evaluateFormula(refField, row, formulaRefs, exprs, done, visiting);
            }
            params.put(ref, refValue(row, ref));
        }
        Object value = null;
        String formula = field.getFullPath();
        if (formula != null && !formula.trim().isEmpty()) {
            try {
                Expr expr = exprs.get(formula);
                if (expr == null) {
                    expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
                    exprs.put(formula, expr);
                }
                value = FormulaEvaluator.evaluate(expr, params);
            } catch (RuntimeException e) {
                LOGGER.error("ComplexQueryEngine formula {} of {} failed: {}", formula, field.getAlias(), e.getMessage());
            }
        }
        row.put(RAW + field.getAlias(), convert(value, field.getDataType()));
        row.put(field.getAlias(), convert(value, shownType(field)));
        done.add(field.getAlias());
    }

    private Object refValue(Map<String, Object> row, String ref) {
        if (outputByAlias.containsKey(ref)) {
            Object raw = row.get(RAW + ref);
            return raw != null || row.containsKey(RAW + ref) ? raw : row.get(ref);
        }
        String[] parsed = parser.parsePath(ref);
        Object value = BaseDataLoadUtil.plain(row.get(READ + parsed[0] + "|" + parsed[1]));
        String split = KSqlParser.splitKey(ref);
        return split == null ? value : splitDate(value, split);
    }

    private Object sortValue(Map<String, Object> row, String alias) {
        if (outputByAlias.containsKey(alias)) {
            return row.containsKey(RAW + alias) ? row.get(RAW + alias) : row.get(alias);
        }
        return refValue(row, alias);
    }

    private Integer customRank(Map<String, Object> row, SortFieldInfo sort) {
        List<String> values = sort.getValue();
        if (values == null) {
            return null;
        }
        String alias = sort.getFieldAlias();
        Object id = row.get(ID + alias);
        Object raw = sortValue(row, alias);
        for (int i = 0; i < values.size(); i++) {
            String wanted = values.get(i);
            if (wanted == null) {
                continue;
            }
            if ((id != null && wanted.equals(DimensionData.asText(id))) || (raw != null && wanted.equals(DimensionData.asText(raw)))
                    || wanted.equals(DimensionData.asText(row.get(alias)))) {
                return i;
            }
        }
        return values.size();
    }

    // ---------------------------------------------------------------- reading

    private String relationKey(HRComplexObjJoinRelation relation) {
        return relation.getRelEntityAlias() == null ? relation.getRelEntityNumber() : relation.getRelEntityAlias();
    }

    private String leftDefault(HRComplexObjJoinRelation relation, HRComplexObjConditionRow row) {
        String entityAlias = relation.getEntityAlias();
        if (entityAlias != null && parser.getRelEntityMap().containsKey(entityAlias)) {
            return entityAlias;
        }
        String entityNumber = relation.getEntityNumber();
        if (entityNumber != null && !entityNumber.equals(context.getEntityNumber())) {
            for (Map.Entry<String, String> entry : parser.getRelEntityMap().entrySet()) {
                if (entityNumber.equals(entry.getValue()) && !entry.getKey().equals(relationKey(relation))) {
                    return entry.getKey();
                }
            }
        }
        return KSqlParser.MAIN;
    }

    /** {entityKey, path} of a condition side: an unprefixed path belongs to defaultKey. */
    private String[] condPath(String path, String defaultKey) {
        String[] parsed = parser.parsePath(path);
        if (KSqlParser.MAIN.equals(parsed[0]) && parsed[1].equals(KSqlParser.basePath(path))) {
            return new String[]{defaultKey, parsed[1]};
        }
        return parsed;
    }

    private void addRead(String path) {
        addRead(parser.parsePath(path));
    }

    private void addRead(String[] parsed) {
        Set<String> paths = reads.get(parsed[0]);
        if (paths == null) {
            paths = new LinkedHashSet<>(8);
            reads.put(parsed[0], paths);
        }
        paths.add(parsed[1]);
    }

    private static String siblingIdPath(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            String last = path.substring(dot + 1);
            if ("name".equals(last) || "number".equals(last)) {
                return path.substring(0, dot) + ".id";
            }
        }
        return null;
    }

    private List<String> formulaRefs(HRComplexObjFieldInfo field) {
        List<String> refs = new ArrayList<>(4);
        if (field.getRefFieldAliasSet() != null) {
            refs.addAll(field.getRefFieldAliasSet());
        }
        if (field.getFullPath() != null) {
            Matcher matcher = DOLLAR_REF.matcher(field.getFullPath());
            while (matcher.find()) {
                if (!refs.contains(matcher.group(1))) {
                    refs.add(matcher.group(1));
                }
            }
        }
        return refs;
    }

    private List<DynamicObject> load(String entityNumber, Set<String> paths, QFilter[] filters) {
        Set<String> select = new LinkedHashSet<>(8);
        select.add("id");
        if (paths != null) {
            select.addAll(paths);
        }
        DynamicObjectCollection collection = new HRBaseServiceHelper(entityNumber)
                .queryOriginalCollection(String.join(",", select), filters);
        return collection == null ? Collections.<DynamicObject>emptyList() : collection;
    }

    private static Object read(Map<String, DynamicObject> scope, String entityKey, String path) {
        DynamicObject dy = scope.get(entityKey);
        if (dy == null) {
            return null;
        }
        try {
            return dy.get(path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Object valueOf(Map<String, DynamicObject> scope, String[] parsed) {
        return BaseDataLoadUtil.plain(read(scope, parsed[0], parsed[1]));
    }

    // ---------------------------------------------------------------- joins

    private List<Map<String, DynamicObject>> join(List<Map<String, DynamicObject>> scopes, HRComplexObjJoinRelation relation) {
        String relKey = relationKey(relation);
        List<DynamicObject> relRows = load(relation.getRelEntityNumber(), reads.get(relKey), new QFilter[0]);
        String joinType = relation.getJoinType() == null ? "left" : relation.getJoinType().toLowerCase(Locale.ROOT);
        boolean keepLeft = joinType.contains("left") || joinType.contains("full");
        boolean keepRight = joinType.contains("right") || joinType.contains("full");
        List<Map<String, DynamicObject>> result = new ArrayList<>(scopes.size());
        Set<DynamicObject> matchedRel = Collections.newSetFromMap(new java.util.IdentityHashMap<DynamicObject, Boolean>());
        // an equality between an earlier entity and the joined one (all conditions joined by "and") is looked up by value
        String[][] equality = equalityCondition(relation, relKey);
        Map<String, List<DynamicObject>> index = null;
        if (equality != null) {
            index = new HashMap<>(relRows.size() * 2);
            for (DynamicObject relRow : relRows) {
                Map<String, DynamicObject> probe = new HashMap<>(2);
                probe.put(relKey, relRow);
                String key = joinKey(valueOf(probe, equality[1]));
                if (key != null) {
                    index.computeIfAbsent(key, k -> new ArrayList<>(2)).add(relRow);
                }
            }
        }
        for (Map<String, DynamicObject> scope : scopes) {
            boolean matched = false;
            List<DynamicObject> candidates = relRows;
            if (index != null) {
                String key = joinKey(valueOf(scope, equality[0]));
                candidates = key == null ? Collections.<DynamicObject>emptyList()
                        : index.getOrDefault(key, Collections.<DynamicObject>emptyList());
            }
            for (DynamicObject relRow : candidates) {
                Map<String, DynamicObject> candidate = new HashMap<>(scope);
                candidate.put(relKey, relRow);
                if (conditionsHold(relation, relKey, candidate)) {
                    result.add(candidate);
                    matchedRel.add(relRow);
                    matched = true;
                }
            }
            if (!matched && keepLeft) {
                result.add(scope);
            }
        }
        if (keepRight) {
            for (DynamicObject relRow : relRows) {
                if (!matchedRel.contains(relRow)) {
                    Map<String, DynamicObject> scope = new HashMap<>(4);
                    scope.put(relKey, relRow);
                    result.add(scope);
                }
            }
        }
        return result;
    }

    /** {left side, joined side} of an "=" field condition usable for lookup, or null. */
    private String[][] equalityCondition(HRComplexObjJoinRelation relation, String relKey) {
        List<HRComplexObjConditionRow> conditions = relation.getCondition();
        if (conditions == null || conditions.isEmpty()) {
            return null;
        }
        String[][] found = null;
        for (int i = 0; i < conditions.size(); i++) {
            HRComplexObjConditionRow row = conditions.get(i);
            if (i > 0 && "or".equalsIgnoreCase(row.getLogicType())) {
                return null;
            }
            if (found == null && row.isRightField() && "=".equals(normalizeOp(row.getCompareOp()))) {
                String[] left = condPath(row.getLeftField(), leftDefault(relation, row));
                String[] right = condPath(row.getRight(), relKey);
                if (!relKey.equals(left[0]) && relKey.equals(right[0])) {
                    found = new String[][]{left, right};
                } else if (relKey.equals(left[0]) && !relKey.equals(right[0])) {
                    found = new String[][]{right, left};
                }
            }
        }
        return found;
    }

    private static String joinKey(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return FormulaEvaluator.toNumber(value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        String text = value.toString();
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        }
        return text;
    }

    private boolean conditionsHold(HRComplexObjJoinRelation relation, String relKey, Map<String, DynamicObject> scope) {
        List<HRComplexObjConditionRow> conditions = relation.getCondition();
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        Boolean result = null;
        for (HRComplexObjConditionRow row : conditions) {
            Object left = valueOf(scope, condPath(row.getLeftField(), leftDefault(relation, row)));
            Object right = row.isRightField() ? valueOf(scope, condPath(row.getRight(), relKey)) : row.getRight();
            boolean holds = compare(left, row.getCompareOp(), right, !row.isRightField());
            if (result == null) {
                result = holds;
            } else if ("or".equalsIgnoreCase(row.getLogicType())) {
                result = result || holds;
            } else {
                result = result && holds;
            }
        }
        return Boolean.TRUE.equals(result);
    }

    // ---------------------------------------------------------------- filters

    private boolean isMainOnly(QFilter filter) {
        for (String property : properties(filter)) {
            String[] parsed = parser.parsePath(property);
            HRComplexObjFieldInfo field = outputByAlias.get(property);
            if (!KSqlParser.MAIN.equals(parsed[0]) || !parsed[1].equals(property)
                    || (field != null && !"1".equals(field.getFieldType()))
                    || (field != null && field.getFullPath() != null && !property.equals(field.getFullPath()))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> properties(QFilter filter) {
        List<String> properties = new ArrayList<>(4);
        if (filter.getProperty() != null && filter.getExpression() == null) {
            properties.add(filter.getProperty());
        }
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            QFilter nested = nest.getFilter();
            if (nested.getProperty() != null && nested.getExpression() == null) {
                properties.add(nested.getProperty());
            }
        }
        return properties;
    }

    private boolean matches(QFilter filter, Map<String, DynamicObject> scope, Map<String, Object> row) {
        boolean result = leafMatches(filter, scope, row);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if (nest.isAnd()) {
                result = result && matches(nest.getFilter(), scope, row);
            } else {
                result = result || matches(nest.getFilter(), scope, row);
            }
        }
        return result;
    }

    private boolean leafMatches(QFilter filter, Map<String, DynamicObject> scope, Map<String, Object> row) {
        if (filter.getExpression() != null) {
            Matcher matcher = SIMPLE_EXPR.matcher(filter.getExpression());
            if (!matcher.matches()) {
                return true;
            }
            return compare(matcher.group(1), matcher.group(2), matcher.group(3), true);
        }
        if (filter.getProperty() == null) {
            return true;
        }
        String property = filter.getProperty();
        Object value;
        if (outputByAlias.containsKey(property)) {
            value = row.containsKey(RAW + property) ? row.get(RAW + property) : row.get(property);
        } else {
            value = valueOf(scope, parser.parsePath(property));
            String split = KSqlParser.splitKey(property);
            if (split != null) {
                value = splitDate(value, split);
            }
        }
        return compare(value, filter.getCP(), filter.getValue(), false);
    }

    /** Compares a value with a filter or condition operand; literal text operands convert to the value's type. */
    private static boolean compare(Object left, String op, Object right, boolean rightIsText) {
        String cp = normalizeOp(op);
        switch (cp) {
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            case "in":
            case "not in": {
                boolean found = false;
                for (Object item : items(right, rightIsText)) {
                    if (equalsLoose(left, item)) {
                        found = true;
                        break;
                    }
                }
                return "in".equals(cp) == found;
            }
            case "like":
            case "not like":
            case "ftlike": {
                String pattern = right == null ? "" : right.toString();
                String regex = "\\Q" + pattern.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
                boolean hit = left != null && Pattern.compile(regex, Pattern.DOTALL).matcher(left.toString()).matches();
                if ("ftlike".equals(cp)) {
                    hit = left != null && left.toString().contains(pattern.replace("%", ""));
                }
                return "not like".equals(cp) != hit;
            }
            case "=":
            case "==":
                return equalsLoose(left, right);
            case "!=":
            case "<>":
                return !equalsLoose(left, right);
            case ">":
                return left != null && right != null && FormulaEvaluator.compare(left, right) > 0;
            case ">=":
                return left != null && right != null && FormulaEvaluator.compare(left, right) >= 0;
            case "<":
                return left != null && right != null && FormulaEvaluator.compare(left, right) < 0;
            case "<=":
                return left != null && right != null && FormulaEvaluator.compare(left, right) <= 0;
            default:
                LOGGER.warn("ComplexQueryEngine unsupported compare operator {}", op);
                return equalsLoose(left, right);
        }
    }

    private static String normalizeOp(String op) {
        String cp = op == null || op.trim().isEmpty() ? "=" : op.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (cp) {
            case "eq":
            case "equals":
            case "equal":
                return "=";
            case "ne":
            case "notequals":
            case "notequal":
                return "!=";
            case "gt":
                return ">";
            case "ge":
            case "gte":
                return ">=";
            case "lt":
                return "<";
            case "le":
            case "lte":
                return "<=";
            case "contains":
                return "ftlike";
            case "notlike":
            case "notcontains":
                return "not like";
            case "notin":
                return "not in";
            case "isnull":
                return "is null";
            case "isnotnull":
                return "is not null";
            default:
                return cp;
        }
    }

    private static Collection<?> items(Object right, boolean text) {
        if (right instanceof Collection) {
            return (Collection<?>) right;
        }
        if (right instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            Collections.addAll(list, (Object[]) right);
            return list;
        }
        if (right != null && text) {
            List<String> list = new ArrayList<>();
            for (String part : right.toString().replace("(", "").replace(")", "").split(",")) {
                list.add(part.trim().replace("'", ""));
            }
            return list;
        }
        return Collections.singletonList(right);
    }

    private static boolean equalsLoose(Object left, Object right) {
        if (left == null || right == null) {
            return left == null && right == null;
        }
        if (right instanceof String && !(left instanceof String && ((String) left).startsWith("'"))) {
            String text = ((String) right).trim();
            if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
                right = text.substring(1, text.length() - 1);
            }
        }
        try {
            return FormulaEvaluator.compare(left, right) == 0;
        } catch (RuntimeException e) {
            return String.valueOf(left).equals(String.valueOf(right));
        }
    }

    // ---------------------------------------------------------------- ordering

    /** {alias, direction} pairs from the sort fields, or else from the order-by text. */
    private List<String[]> orderSpecs() {
        List<String[]> specs = new ArrayList<>(4);
        if (!sortFieldInfos().isEmpty()) {
            for (SortFieldInfo sort : sortFieldInfos()) {
                if (sort.getFieldAlias() != null && sort.getSortord() != null && !"none".equals(sort.getSortord())) {
                    specs.add(new String[]{sort.getFieldAlias(), sort.getSortord()});
                }
            }
        } else if (context.getOrderBy() != null && !context.getOrderBy().trim().isEmpty()) {
            for (String part : context.getOrderBy().split(",")) {
                String[] tokens = part.trim().split("\\s+");
                if (!tokens[0].isEmpty()) {
                    specs.add(new String[]{tokens[0], tokens.length > 1 ? tokens[1].toLowerCase(Locale.ROOT) : SortFieldInfo.SORTORD_ASC});
                }
            }
        }
        return specs;
    }

    private Comparator<Map<String, Object>> comparator(final List<String[]> specs) {
        final Map<String, SortFieldInfo> customSorts = new HashMap<>(4);
        for (SortFieldInfo sort : sortFieldInfos()) {
            if (SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord())) {
                customSorts.put(sort.getFieldAlias(), sort);
            }
        }
        return (row1, row2) -> {
            for (String[] spec : specs) {
                String alias = spec[0];
                Object v1;
                Object v2;
                boolean desc = SortFieldInfo.SORTORD_DESC.equalsIgnoreCase(spec[1]);
                if (customSorts.containsKey(alias)) {
                    v1 = row1.get(alias + CUSTOM_ORDER_SUFFIX);
                    v2 = row2.get(alias + CUSTOM_ORDER_SUFFIX);
                    desc = false;
                } else {
                    v1 = sortValue(row1, alias);
                    v2 = sortValue(row2, alias);
                }
                if (v1 == null && v2 == null) {
                    continue;
                }
                if (v1 == null || v2 == null) {
                    return v1 == null ? 1 : -1;
                }
                int result;
                try {
                    result = FormulaEvaluator.compare(v1, v2);
                } catch (RuntimeException e) {
                    result = String.valueOf(v1).compareTo(String.valueOf(v2));
                }
                if (result != 0) {
                    return desc ? -result : result;
                }
            }
            return 0;
        };
    }

    // ---------------------------------------------------------------- values

    /**
     * A part of a date. Keys naming a year (year, year_quarter, year_month, year_month_day)
     * keep a date cut to the start of that period; quarter, month and day alone give text
     * ("Q1".."Q4", "1".."12", "1".."31").
     */
    public static Object splitDate(Object value, String key) {
        Date date;
        try {
            date = FormulaEvaluator.toDate(value);
        } catch (RuntimeException e) {
            return value;
        }
        if (date == null) {
            return null;
        }
        String k = key.toLowerCase(Locale.ROOT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        boolean withYear = k.contains("year");
        if (!withYear) {
            if (k.contains("quarter")) {
                return "Q" + (calendar.get(Calendar.MONTH) / 3 + 1);
            }
            if (k.contains("month")) {
                return String.valueOf(calendar.get(Calendar.MONTH) + 1);
            }
            if (k.contains("day")) {
                return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            }
            return value;
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (k.contains("day")) {
            return calendar.getTime();
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (k.contains("month")) {
            return calendar.getTime();
        }
        if (k.contains("quarter")) {
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
            return calendar.getTime();
        }
        calendar.set(Calendar.MONTH, 0);
        return calendar.getTime();
    }

    /**
     * The type a field is shown with: its own type, except that without field transfer dates and
     * booleans are shown as text (dates as yyyy-MM-dd, with the time when it is not midnight).
     */
    private DataTypeEnum shownType(HRComplexObjFieldInfo field) {
        DataTypeEnum type = field.getDataType();
        if (!context.isTransferField() && (type == DataTypeEnum.DATETIME || type == DataTypeEnum.BOOLEAN)) {
            return DataTypeEnum.STRING;
        }
        return type;
    }

    private static Object convert(Object value, DataTypeEnum type) {
        if (value == null || type == null) {
            return value;
        }
        if (type == DataTypeEnum.DATETIME) {
            try {
                return FormulaEvaluator.toDate(value);
            } catch (RuntimeException e) {
                return value;
            }
        }
        if ((type == DataTypeEnum.STRING || type == DataTypeEnum.LOCALESTRING) && !(value instanceof String)) {
            return DimensionData.asText(value);
        }
        return DataTypeConvertUtil.toConvertDbStore(type, value);
    }

    private DataTypeEnum columnType(String column, List<Map<String, Object>> rows) {
        if (SORT_INDEX.equals(column) || column.endsWith(CUSTOM_ORDER_SUFFIX)) {
            return DataTypeEnum.INTEGER;
        }
        HRComplexObjFieldInfo field = outputByAlias.get(column);
        if (field != null && field.getDataType() != null) {
            return shownType(field);
        }
        for (Map<String, Object> row : rows) {
            Object value = row.get(column);
            if (value != null) {
                return typeOf(value);
            }
        }
        return DataTypeEnum.STRING;
    }

    private static DataTypeEnum typeOf(Object value) {
        if (value instanceof Integer || value instanceof Short) {
            return DataTypeEnum.INTEGER;
        }
        if (value instanceof Long) {
            return DataTypeEnum.LONG;
        }
        if (value instanceof BigDecimal || value instanceof Number) {
            return DataTypeEnum.BIGDECIMAL;
        }
        if (value instanceof Boolean) {
            return DataTypeEnum.BOOLEAN;
        }
        if (value instanceof Date) {
            return DataTypeEnum.DATETIME;
        }
        return DataTypeEnum.STRING;
    }

    private static Object coerce(Object value, DataTypeEnum type) {
        if (value == null) {
            return null;
        }
        Object converted = convert(value, type);
        if (type == DataTypeEnum.STRING || type == DataTypeEnum.LOCALESTRING) {
            return converted instanceof String ? converted : DimensionData.asText(converted);
        }
        if (type == DataTypeEnum.DATETIME && !(converted instanceof Date)) {
            return null;
        }
        if ((type == DataTypeEnum.LONG && !(converted instanceof Long))
                || (type == DataTypeEnum.INTEGER && !(converted instanceof Integer))
                || (type == DataTypeEnum.BIGDECIMAL && !(converted instanceof BigDecimal))) {
            return null;
        }
        return converted;
    }
}
