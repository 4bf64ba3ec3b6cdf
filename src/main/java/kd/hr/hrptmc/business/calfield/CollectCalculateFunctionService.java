/*
 * Rewrites a calculated-field run expression so that each sumAGG, avgAGG or countAGG call becomes
 * a reference to a new hidden calculated field. handleCollectCalculateFunc scans the expression
 * once, character by character, tracking the pending token, quotes, '$' references and parenthesis
 * depth. When an aggregate's parentheses close, it calls handleInCollectCalFunc, which splices
 * '$name$' into the expression and builds the hidden field. Average fields are also recorded in
 * aggregationMap, which keeps growing across calls on the same instance. clearCollectCalculateFunc
 * later removes such hidden fields by their name prefix.
 */
package kd.hr.hrptmc.business.calfield;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * @description 聚合函数计算字段生成处理服务
 */
public class CollectCalculateFunctionService {

    // 聚合函数标识
    private static final String COLLECT_SUM = "sumAGG";
    private static final String COLLECT_COUNT = "countAGG";
    private static final String COLLECT_AVG = "avgAGG";

    // 临时计算字段聚合函数的具体聚合方式
    private static final String COLLECT_CALCULATE_SUM_FUNC = "_sum_";
    /**
     * Generated names are the current field number, one of these markers and a counter starting at
     * 1, e.g. F1_sum_1.
     */
    private static final String COLLECT_CALCULATE_AVG_FUNC = "_avg_";
    private static final String COLLECT_CALCULATE_COUNT_FUNC = "_count_";

    // 计算公式特殊字符（用于断字）
    private final Set<Character> specialChar = Stream.of(
            '[',
            ']',
            '+',
            '-',
            '*',
            '/',
            '(',
            ')',
            '"',
            ',',
            ' ',
            '=',
            '>',
            '<',
            '!',
            '"',
            '$'
    ).collect(Collectors.toSet());

    // 当前正在判断的计算字段的编码
    private final String currentCalculateFieldNum;

    // 拆分出来的聚合函数中，需要做加权平均的计算字段及所对应平均数
    private Map<String, String> aggregationMap = Maps.newHashMapWithExpectedSize(16);

    // 是否来至于报表配置模块
    private final boolean isFromReport;

    /**
     * currentCalculateFieldNum prefixes every generated field name; isFromReport decides whether
     * aggregates are accepted at all and sets the source of generated fields to report or anobj.
     */
    public CollectCalculateFunctionService(String currentCalculateFieldNum, boolean isFromReport) {
        this.currentCalculateFieldNum = currentCalculateFieldNum;
        this.isFromReport = isFromReport;
    }

    /**
     * Returns the live map held by this instance, in which every avgAGG field generated so far
     * maps to avg.
     */
    public Map<String, String> getAggregationMap() {
        return aggregationMap;
    }

    /**
     * 从计算字段列表中，移除聚合函数生成的临时计算字段
     */
    public void clearCollectCalculateFunc(CalculateFieldBo currentCalculate, List<CalculateFieldBo> calculateFieldBos) {
        // Prefixes come from the given field's number rather than the constructor's, and prefix
        // matching also catches higher counters such as F1_sum_12.
        String sumCollectFuncSuffix = currentCalculate.getFieldNumber() + COLLECT_CALCULATE_SUM_FUNC;
        String avgCollectFuncSuffix = currentCalculate.getFieldNumber() + COLLECT_CALCULATE_AVG_FUNC;
        String countCollectFuncSuffix = currentCalculate.getFieldNumber() + COLLECT_CALCULATE_COUNT_FUNC;
        // Only hidden fields are removed, so a visible field sharing one of these prefixes stays
        // in the list.
        calculateFieldBos.removeIf(field -> field.isHideField() && (field.getFieldNumber().startsWith(sumCollectFuncSuffix)
                || field.getFieldNumber().startsWith(avgCollectFuncSuffix) || field.getFieldNumber().startsWith(countCollectFuncSuffix)));
    }

    /**
     * 聚合函数的识别，聚合函数的处理
     */
    public boolean handleCollectCalculateFunc(Map<String, Object> exprMap, List<CalculateFieldBo> collectCalculates, StringBuilder errorMsg) {
        // runExpr must be present, since a null value would throw at the contains checks below.
        String runExpr = (String) exprMap.get("runExpr");

        // 不存在聚合函数，则直接返回。不进行后续拆分过程。
        if (!runExpr.contains(COLLECT_SUM) && !runExpr.contains(COLLECT_AVG) && !runExpr.contains(COLLECT_COUNT)) {
            return true;
        }

        // 判断是否为来自于报表配置的请求
        if (!this.isFromReport){
            // Outside report configuration any aggregate is rejected with a localized message and
            // exprMap is left unchanged.
            errorMsg.append(ResManager.loadKDString("\u805a\u5408\u51fd\u6570\u4ec5\u53ef\u5728\u62a5\u8868\u914d\u7f6e\u9636\u6bb5\u4f7f\u7528\u3002", "CollectCalculateFunctionService_3", "hrmp-hrptmc-business", new Object[0]));
            return false;
        }

        // 自增的计算字段后缀
        int newCalCount = 1;
        // run_expr拼接
        StringBuilder runExprSb = new StringBuilder();
        // 特殊字符
        Set<Character> simpleSpecialChar = Stream.of('+', '-', '*', '/').collect(Collectors.toSet());
        // 聚合函数
        Set<String> collectFuncSet = Stream.of(COLLECT_COUNT, COLLECT_AVG, COLLECT_SUM).collect(Collectors.toSet());


        // 要拆分的字段，该字段到特殊字符之间拆分的字符串
        StringBuilder fieldSb = new StringBuilder();
        // 当前游标
        int currentIndex = 0;
        // 字符串常量
        boolean isQuotation = false;
        // 存在$引用字段
        boolean isField = false;

        // 表达式存在聚合函数
        boolean inCollectCalFunc = false;
        // 聚合函数级联计数
        int inCollectCalFuncStack = 0;

        // 聚合函数内部存在其他函数
        boolean inFunc = false;
        // 聚合函数内部函数级联计数
        int inFuncStack = 0;

        // 聚合函数内部计算字符串
        StringBuilder inCollectCalFuncSb = new StringBuilder();


        // The loop walks the original characters even after runExpr is rewritten; currentIndex
        // instead tracks the position in the current rewritten runExpr, so each later replacement
        // cuts at the right place.
        char[] exprArr = runExpr.toCharArray();
        for (char chr : exprArr) {
            // A special character ends the token pending in fieldSb, so the decisions below look
            // at the word just before it.
            if (specialChar.contains(chr)) {
                // 当前字符为特殊字符
                if (chr == '\"'){
                    // 当前字符为字符常量符号
                    isQuotation = !isQuotation;
                }
                if (chr == '$' && !isField) {
                    // 当前字符为$引用
                    isField = true;
                }
                if(inFunc){
                    // 聚合函数内引用了一些其他函数，也需要判断函数层数（需在所有自增自减之前）
                    // 处于引用字段中，则跳过处理逻辑
                    if (!isField && chr == '(') {
                        inFuncStack ++;
                    }else if(!isField && chr == ')'){
                        if (-- inFuncStack == 0){
                            inFunc = false;
                        }
                    }
                }
                // This block runs before the token check below, so on the '(' that opens an
                // aggregate inCollectCalFunc is still false here; that keeps the opening
                // parenthesis from being appended and counted twice.
                if (inCollectCalFunc) {

                    // 聚合函数逻辑处理（开启聚合函数后，聚合函数内部的字段引用、特殊字符依然要处理）
                    // 拼接聚合函数内容
                    inCollectCalFuncSb.append(chr);
                    // 当前字符为起始括号则层数加一；当前字符为结束括号，且级联层数为0，则结束当前聚合函数
                    // 处于引用字段中，则跳过处理逻辑
                    if (!isField && chr == '(') {
                        // 聚合函数内，不能使用其他聚合函数
                        if (collectFuncSet.contains(fieldSb.toString())) {
                            // For sumAGG(avgAGG(x)) this fires on the second '(', because the
                            // pending token avgAGG is an aggregate name.
                            errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("\u805a\u5408\u51fd\u6570%s\u4e0d\u80fd\u88ab\u5d4c\u5957\u4f7f\u7528\u3002", "CollectCalculateFunctionService_1", "hrmp-hrptmc-business", new Object[0]), fieldSb));
                            return false;
                        }
                        inCollectCalFuncStack ++;
                    }else if(!isField && chr == ')'){
                        if (-- inCollectCalFuncStack == 0){

                            // 处理聚合函数转计算字段，并添加到计算字段列表当中
                            int startIndex = currentIndex - inCollectCalFuncSb.length();
                            CalculateFieldBo newCalField = handleInCollectCalFunc(runExpr, runExprSb, inCollectCalFuncSb, startIndex, currentIndex, newCalCount ++);

                            // 拼接进去类字段后，字符串的长度变化，需要重置游标
                            // 使得再处理后续的特殊字符时，取到的子串起始地址正确
                            currentIndex = startIndex + newCalField.getFieldNumber().length() + 2;

                            // 将计算公式替换为新公式，同时重置 runExprSb 以及相关标识状态
                            runExpr = runExprSb.toString();
                            // A fresh builder is required because handleInCollectCalFunc appends
                            // to the one it receives instead of replacing its content.
                            runExprSb = new StringBuilder();
                            inCollectCalFuncSb = new StringBuilder();
                            inCollectCalFunc = false;

                            // 添加到计算字段列表中
                            collectCalculates.add(newCalField);
                        }
                    }
                }
                if (fieldSb.length() > 0){
                    // 当前下标为特殊符号，且由特殊符号向后拼接了字符串,当前符号为起始括号，且字符串为聚合函数，则开始下一个聚合函数收集

                    // 处于引用字段中，则跳过处理逻辑
                    if (!isField && chr == '(') {
                        // An aggregate name directly followed by '(' opens collection, and the
                        // name and parenthesis are copied so the buffer length matches the text in
                        // runExpr.
                        if (collectFuncSet.contains(fieldSb.toString())) {
                            // 判断当前是否处于聚合函数内部的其他函数中：
                            //  (1)处于：当前存在嵌套聚合函数的情况
                            //  (2)未处于：不存在嵌套聚合函数情况，正常进行处理
                            if (inFunc) {
                                errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("\u805a\u5408\u51fd\u6570%s\u4e0d\u80fd\u88ab\u5d4c\u5957\u4f7f\u7528\u3002", "CollectCalculateFunctionService_1", "hrmp-hrptmc-business", new Object[0]), fieldSb));
                                return false;
                            }else {
                                inCollectCalFunc = true;
                                inCollectCalFuncStack ++;
                                inCollectCalFuncSb.append(fieldSb).append(chr);
                            }

                        }else{
                            // A non-aggregate call such as abs( is allowed only inside an
                            // aggregate, where inFunc tracks it; outside one, any named call mixes
                            // plain and aggregate terms and is rejected.
                            if (inCollectCalFunc){
                                // 存在嵌套函数
                                inFunc = true;
                                inFuncStack ++;
                            }else{
                                // 聚合函数/非聚合函数混用
                                errorMsg.append(ResManager.loadKDString("\u65e0\u6cd5\u5c06\u805a\u5408\u51fd\u6570\u548c\u975e\u805a\u5408\u51fd\u6570/\u53c2\u6570\u6df7\u5408\u4f7f\u7528\u3002", "CollectCalculateFunctionService_2", "hrmp-hrptmc-business", new Object[0]));
                                return false;
                            }
                        }
                    }

                    // 可能存在的混合使用逻辑判断，聚合函数外不能引用字段
                    // SUMAGG(2) + [JBDAbc$SD$abcdef01] 错误
                    if (isField && !inCollectCalFunc){
                        // 报错
                        errorMsg.append(ResManager.loadKDString("\u65e0\u6cd5\u5c06\u805a\u5408\u51fd\u6570\u548c\u975e\u805a\u5408\u51fd\u6570/\u53c2\u6570\u6df7\u5408\u4f7f\u7528\u3002", "CollectCalculateFunctionService_2", "hrmp-hrptmc-business", new Object[0]));
                        // Reached when a '$' follows pending token text outside an aggregate, as
                        // with JBDAbc before the first '$' in the example above.
                        return false;
                    }else{
                        // 清空
                        fieldSb = new StringBuilder();
                    }

                }
                // isField is set at the top of an iteration on '$' and cleared here in the same
                // iteration, so it is true only while that '$' itself is handled.
                if (chr == '$'){
                    if (isField){
                        isField = false;
                    }
                }
            } else {
                // 当前非特殊字符且不在字符串常量中，进行拼接
                if (!isQuotation) {
                    // Quoted characters never enter the token, so a quoted word is never taken for
                    // a function name.
                    fieldSb.append(chr);
                }
                // Quoted characters stay in the aggregate's text, so its length matches runExpr.
                if (inCollectCalFunc){
                    inCollectCalFuncSb.append(chr);
                }
            }
            currentIndex ++;
        }

        // 回写替换后的runExpr表达式
        exprMap.put("runExpr", runExpr);
        return true;
    }


    /**
     * 处理聚合函数转换为计算字段的逻辑
     */
    private CalculateFieldBo handleInCollectCalFunc(String runExpr, StringBuilder runExprSb, StringBuilder inCollectCalFuncSb, int startIndex, int endIndex, int newCalCount) {
        String func = inCollectCalFuncSb.toString();
        // 整个func的格式应为：func(...)，则应该去掉闭合的两端的内容获得较为纯粹的计算公式文本
        String refField = func.substring(func.indexOf("(") + 1, func.lastIndexOf(")"));
        // 新计算字段的字段编码
        String newCalculateField = "";
        // 新计算字段的计算表达式
        String newCalExpr = refField;
        // newCalCount numbers aggregates 1, 2, ... within one scan, so with field F1 a second
        // aggregate avgAGG(...) becomes F1_avg_2; a count always gets the expression 1 whatever
        // its argument.
        if (func.startsWith(COLLECT_SUM)) {
            // 1.SUM聚合函数
            newCalculateField = currentCalculateFieldNum + COLLECT_CALCULATE_SUM_FUNC + newCalCount;
        } else if (func.startsWith(COLLECT_AVG)) {
            // 2.AVG聚合函数
            newCalculateField = currentCalculateFieldNum + COLLECT_CALCULATE_AVG_FUNC + newCalCount;
            // 记录需要做平均计算的计算字段
            aggregationMap.put(newCalculateField, "avg");
        } else if (func.startsWith(COLLECT_COUNT)) {
            // 3.COUNT聚合函数
            newCalculateField = currentCalculateFieldNum + COLLECT_CALCULATE_COUNT_FUNC + newCalCount;
            // 对于COUNT来讲，实际的计算表达式应该为：count(1)，而不是count(xxx)
            newCalExpr = "1";
        }

        // startIndex points one before the aggregate name, hence the +1; endIndex is the closing
        // ')', so everything after it is kept unchanged.
        String newRunExpr = runExpr.substring(0, startIndex + 1) + '$' + newCalculateField + '$' + runExpr.substring(endIndex + 1);
        // run_expr的备份
        runExprSb.append(newRunExpr);
        // 创建计算字段模型
        CalculateFieldBo calculateFieldBo = new CalculateFieldBo(new LocaleString(newCalculateField), newCalculateField);
        // 拆分出的计算字段的计算表达式
        calculateFieldBo.setExpr(newCalExpr);
        calculateFieldBo.setViewExpr(newCalExpr);
        // 拆分出的计算字段均为decimal类型
        calculateFieldBo.setValueType(DataTypeEnum.BIGDECIMAL.getDataTypeKey());
        calculateFieldBo.setType("simple");
        // 拆出的聚合函数字段算专用于其他字段使用的伪计算字段，在传递给前端显示前，需移除该类字段
        calculateFieldBo.setHideField(true);
        // The source follows the same flag that gates aggregates, so in practice it is report
        // whenever this method runs.
        calculateFieldBo.setSource(this.isFromReport ? "report" : "anobj");

        return calculateFieldBo;
    }



}
