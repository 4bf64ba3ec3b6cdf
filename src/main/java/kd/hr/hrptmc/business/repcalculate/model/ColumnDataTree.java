/*
 * Builds and reads a tree of report column headers. convertToTree first nests one level per column
 * dimension under a "root" node, using each row's values. addSubTotalNode and addTotalNode then
 * insert summary columns, and addIndexLeaf hangs index nodes, with their calculation-function
 * nodes, under every leaf. dfsTraversal flattens the tree into header path strings. The root field
 * is shared by every step, and convertToTree must run first. rowSummaryInfo and isTotalCalculate
 * only take effect if they are set before addIndexLeaf runs.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.utils.ReportFieldMethodInvokeUtil;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

import org.apache.commons.collections.CollectionUtils;

/**
 * 表格数据树结构
 *
 * @see ColumnNode
 */
public class ColumnDataTree {

    /**
     * Stays null until convertToTree runs; addSubTotalNode walks from it and getRoot returns it.
     */
    private ColumnNode root = null;


    /**
     * Read only by getRowSummaryIndexFunction, together with isTotalCalculate.
     */
    private RowSummaryInfo rowSummaryInfo;

    private boolean isTotalCalculate;

    /**
     * Appends at the end; addChildToFirst is used instead when a summary column is shown on the
     * "left".
     */
    public void addChild(ColumnNode parent, ColumnNode child) {
        parent.getChildren().add(child);
    }

    public void addChildToFirst(ColumnNode parent, ColumnNode child) {
        parent.getChildren().add(0,child);
    }

    /**
     * Defaults to ending each path at a leaf.
     */
    public List<String> dfsTraversal(ColumnNode node, String prex){
        return dfsTraversal(node, prex,"leaf");
    }

    /**
     *
     * @param node 节点
     * @param prex 拼接前缀
     * @param endCondition 结束条件 leaf：叶子节点；total：小计节点
     */
    public List<String> dfsTraversal(ColumnNode node, String prex,String endCondition) {
        // The result holds one string per path that ends at a node meeting the end condition, in
        // child order.
        List<String> result = new ArrayList<>();
        if (node == null) {
            return result;
        }
        StringBuilder sb = new StringBuilder();
        //根节点直接拼接前缀
        if (prex != null) {
            sb.append(prex);
        }
        // The root node adds nothing to the path, so paths start at the first dimension. Any node
        // whose data equals "root" is skipped in the same way.
        if (!node.getData().equals("root")) {
            if(node.getPrex() != null){
                sb.append(node.getPrex());
            }
            sb.append(node.getData());
        }
        // Example: with leaf A, child B (prefix "ε") and index k (prefix "β") under B, the path
        // from root is "AεBβk".
        if("leaf".equals(endCondition) && node.isLeaf()){
            result.add(sb.toString());
            return result;
        }
        // With "total", the walk stops at a node flagged as a total field, so the path does not
        // descend into its index children.
        if("total".equals(endCondition) && node.isTotalField()){
            result.add(sb.toString());
            return result;
        }
        // Each child extends the same prefix, so sibling paths share their ancestors' text.
        String prefix = sb.toString();
        for (ColumnNode child : node.getChildren()) {
            result.addAll(dfsTraversal(child, prefix,endCondition));
        }
        return result;
    }

    public void addSubTotalNode(List<Map<String, Object>> columnListMap, ReportField[] columnLatitudeArr,ColumnSummaryInfo columnSummaryInfo) {
        if(columnSummaryInfo == null){
            return;
        }
        // Entries are compared with the dimension unique keys from columnLatitudeArr.
        List<String> subTotalLatitudes = columnSummaryInfo.getSubTotalLatitudes();
        //配置小计维度则进行处理
        if(columnSummaryInfo.isShowSubTotalCol() && CollectionUtils.isNotEmpty(subTotalLatitudes)) {
            for (Map<String, Object> data : columnListMap) {
                Map<String, Object> parentDataMap = new LinkedHashMap<>(16);
                // The loop stops before the last dimension, so the last dimension never gets
                // subtotal children.
                for (int i = 0; i < columnLatitudeArr.length - 1; i++) {
                    ReportField reportField = columnLatitudeArr[i];
                    String uniqueKey = reportField.getUniqueKey();
                    Object dataVal = getDataVal(data, reportField);
                    parentDataMap.put(uniqueKey, dataVal);
                    //父维度是小计维度，需要新增小计数据节点
                    if (subTotalLatitudes.contains(uniqueKey)) {
                        //向前挪一位，找到父节点进行添加
                        ColumnNode parentNode = findNodeByParent(root, parentDataMap);
                        // parentDataMap already holds the current dimension's value, so the node
                        // found is that value's own node. The subtotal becomes its child, beside
                        // the next dimension's values.
                        String subTotalNodeVal = columnSummaryInfo.getSubTotalColName().toString();
                        //判断父子节点中是否存在小计节点
                        boolean exist = parentNode.getChildren().stream().anyMatch(node -> subTotalNodeVal.equals(node.getData()));
                        if (!exist) {
                            //小计值取存储的字段进行转化
                            ColumnNode subTotalNode = new ColumnNode(subTotalNodeVal, subTotalNodeVal);
                            subTotalNode.setPrex("η");
                            subTotalNode.setTotalField(true);
                            // Any showLocation other than "left" appends the subtotal after the
                            // existing children.
                            if("left".equals(columnSummaryInfo.getShowLocation())){
                                addChildToFirst(parentNode, subTotalNode);
                            }else {
                                addChild(parentNode, subTotalNode);
                            }
                        }
                    }
                }
            }
        }
    }

    public void addTotalNode(ColumnNode node,ColumnSummaryInfo columnSummaryInfo) {
        //配置总计列则进行处理
        if(columnSummaryInfo !=null && columnSummaryInfo.isShowTotalCol()) {
            // The total column is added as a direct child of the given node, normally the root,
            // and gets prefix "θ" in traversal paths.
            ColumnNode totalColNode = new ColumnNode(columnSummaryInfo.getTotalColName().toString(), columnSummaryInfo.getTotalColName().toString());
            totalColNode.setPrex("θ");
            totalColNode.setSubTotalField(true);
            if("left".equals(columnSummaryInfo.getShowLocation())){
                addChildToFirst(node,totalColNode);
            }else {
                addChild(node, totalColNode);
            }
        }
    }

    /**
     * 指标挂载叶子节点下
     *
     * @param rowIndexArr 指标
     * @param columnSummaryInfo 总计配置
     */
    public void addIndexLeaf(ColumnNode node, ReportField[] rowIndexArr,ColumnSummaryInfo columnSummaryInfo) {
        // Only nodes without children get indexes. Calling this again would attach indexes below
        // the index nodes added here, because those are now the leaves.
        if (node.isLeaf()) {
            node.setSameEnd(true);
            // Summary-column overrides exist only when a ColumnSummaryInfo is given.
            Map<String, String> indexCalcFunctionMap = null;
            if(columnSummaryInfo != null){
                indexCalcFunctionMap = columnSummaryInfo.getSubTotalIndexCalcFunctionMap();
            }
            for (ReportField indexField : rowIndexArr) {
                ColumnNode idxColumn = new ColumnNode(indexField.getUniqueKey(), indexField.getUniqueKey());
                idxColumn.setPrex("β");
                // The index field's own function is read reflectively and is the starting choice.
                String calcFunction = ReportFieldMethodInvokeUtil.invokeMethod(indexField, "getCalcFunction", String.class);
                //若是总计节点，且配置了总计指标计算公式，取配置的计算公式，优先级大于总计公式; an index the
                // map leaves out keeps its own function
                if((node.isTotalField() || node.isSubTotalField()) && indexCalcFunctionMap != null){
                    // On summary nodes, a PresetIndexField always gets "avg", whatever the map
                    // holds.
                    if(indexField instanceof PresetIndexField){
                        calcFunction = "avg";
                    }else{
                        calcFunction = indexCalcFunctionMap.getOrDefault(indexField.getUniqueKey(), calcFunction);
                    }
                }
                // When a total calculation is on, a non-empty row-summary function for this index
                // replaces whatever was chosen above, so it has the last word.
                calcFunction = getRowSummaryIndexFunction(indexField.getUniqueKey(), calcFunction);
                //最大序号不需要计算
                if (!HRStringUtils.isEmpty(calcFunction) && !"rownummax".equals(calcFunction)) {
                    //计算公式
                    ColumnNode cal = new ColumnNode(calcFunction, calcFunction);
                    // Each index that has a function gets three "α"-prefixed children in this
                    // order: the function, "avgsum" and "avgcount". An empty function or
                    // "rownummax" adds none, and the index node stays a leaf.
                    cal.setPrex("α");
                    ColumnNode count = new ColumnNode("avgsum", "avgsum");
                    count.setPrex("α");
                    ColumnNode sum = new ColumnNode("avgcount", "avgcount");
                    sum.setPrex("α");
                    addChild(idxColumn, cal);
                    addChild(idxColumn, count);
                    addChild(idxColumn, sum);
                }
                // Index nodes follow the order of rowIndexArr.
                addChild(node, idxColumn);
            }
        } else {
            for (ColumnNode child : node.getChildren()) {
                addIndexLeaf(child, rowIndexArr,columnSummaryInfo);
            }
        }
    }

    public void convertToTree(List<Map<String, Object>> columnListMap, ReportField[] columnLatitudeArr,String specialPrex) {
        // Replaces any earlier tree; the root's data "root" is what dfsTraversal skips.
        root = new ColumnNode(null, "root");
        for (Map<String, Object> data : columnListMap) {
            ReportField parentLatitude = null;
            Map<String, Object> parentDataMap = new LinkedHashMap<>(16);
            // Dimensions are nested in array order: the first under root, each later one under the
            // node of the previous dimension's value.
            for (ReportField latitudeField : columnLatitudeArr) {
                String uniqueKey = latitudeField.getUniqueKey();
                Object val = getDataVal(data, latitudeField);
                //先找到父节点
                ColumnNode parentNode = root;
                //非首个维度时按已有的父维度值定位父节点
                if (parentLatitude != null) {
                    // parentDataMap gains one entry per dimension, so for the third dimension it
                    // holds the first two values. findNodeByParent walks that path from root.
                    Object parentData = getDataVal(data, parentLatitude);
                    parentDataMap.put(parentLatitude.getUniqueKey(), parentData);
                    parentNode = findNodeByParent(root, parentDataMap);
                }
                //判断父子节点中是否存在维度值
                boolean exist = parentNode.getChildren().stream().anyMatch(node -> val.equals(node.getData()));
                // Example: rows {a:X,b:P} and {a:X,b:Q} give root→X→{P,Q}. The second row finds X
                // already present and adds only Q.
                if (!exist) {
                    ColumnNode childNode = new ColumnNode(uniqueKey, val);
                    // Deeper dimensions always get "ε". The first gets specialPrex only if it is
                    // non-empty; otherwise it gets no prefix.
                    if(parentLatitude!=null){
                        childNode.setPrex("ε");
                    }
                    //第一个维度处理
                    else if(HRStringUtils.isNotEmpty(specialPrex)){
                        childNode.setPrex(specialPrex);
                    }
                    addChild(parentNode, childNode);
                }
                // Kept for the next dimension of the same row; reset for each row.
                parentLatitude = latitudeField;
            }
        }
    }

    /**
     * Follows the map entries level by level. When a level has no match, the search stays at the
     * current node and moves on to the next entry, so a partial path returns the deepest node it
     * matched.
     */
    private ColumnNode findNodeByParent(ColumnNode node, Map<String, Object> parentDataMap){
        ColumnNode searchNode = node;
        for (Map.Entry<String, Object> entry : parentDataMap.entrySet()) {
            ColumnNode childRen = findChildRen(searchNode, entry.getKey(), entry.getValue());
            if(childRen != null){
                searchNode = childRen;
            }
        }
        return searchNode;
    }

    private ColumnNode findChildRen(ColumnNode node,String key,Object data){
        List<ColumnNode> children = node.getChildren();
        // A child must match both key and data. findAny gives no fixed choice if more than one
        // child matches.
        Optional<ColumnNode> matchNode = children.stream().filter(n -> key.equals(n.getKey()) && data.equals(n.getData())).findAny();
        return matchNode.orElse(null);
    }

    public ColumnNode getRoot() {
        return root;
    }

    /**
     * Looks up the value by unique key first, then by field alias.
     */
    private Object getDataVal(Map<String, Object> data, ReportField latitudeField) {
        Object val = data.get(latitudeField.getUniqueKey());
        if (val == null) {
            val = data.get(latitudeField.getFieldAlias());
        }
        //没有数据填为空格
        if (val == null || val.toString().equals("")) {
            // Null and empty values become a single space. Blank cells therefore group under one
            // node, and equals checks never see null.
            val = " ";
        }
        return val;
    }

    public void setRowSummaryInfo(RowSummaryInfo rowSummaryInfo) {
        this.rowSummaryInfo = rowSummaryInfo;
    }

    public void setTotalCalculate(boolean totalCalculate) {
        isTotalCalculate = totalCalculate;
    }

    /**
     * Returns originalFunction unchanged unless isTotalCalculate is set and the map has a
     * non-empty entry for this index.
     */
    private String getRowSummaryIndexFunction(String indexUniqueKey,String originalFunction){
        String indexFunction = originalFunction;
        if(isTotalCalculate && rowSummaryInfo !=null){
            Map<String, String> indexFunctionMap = rowSummaryInfo.getIndexFunctionMap();
            if(indexFunctionMap != null){
                String summaryFunction = indexFunctionMap.get(indexUniqueKey);
                if (HRStringUtils.isNotEmpty(summaryFunction)) {
                    indexFunction = summaryFunction;
                }
            }
        }
        return indexFunction;
    }

}
