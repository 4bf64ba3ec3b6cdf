/*
 * Migrates calculate-field records whose view expression is still null. It groups them by
 * analysis-object id, taken either directly from the record or from its report. Each group is
 * rewritten into a view expression and a run expression. Missing ".id" reference rows are
 * appended, and new query-field records are built for ".id" references the analysis object does
 * not yet define. Both sets are saved in one transaction. The schedule record is deleted when
 * nothing needs migrating or the save succeeds. Failures for a single field or analysis object are
 * logged and that item is skipped, so the rest of the run continues.
 */
package kd.hr.hrptmc.business.calfield;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;
import kd.hr.hrptmc.common.constant.calfield.CalculateFieldConstants;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.util.ReportComplexObjTransferUtil;

/**
 * 计算字段表达式数据更新任务
 */
public class CalculateDataUpdateTask extends AbstractTask implements CalculateFieldConstants, AnalyseObjectConstants {
    private static final Log LOGGER = LogFactory.getLog(CalculateDataUpdateTask.class);

    /**
     * No message handler is supplied for this task.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_calculatefield");
        HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
        // Only records with a null viewexpr are selected, so records already migrated by an
        // earlier run are excluded.
        QFilter qFilter = new QFilter("viewexpr", "is null", null);
        // 选出需要调整的计算字段
        DynamicObject[] calculateFields = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // An empty result means there is nothing left to migrate, so the schedule record is
        // removed and no save happens.
        if (calculateFields.length == 0) {
            // 已经更新了，将任务取消
            deleteSchedule();
            return;
        }
        // Keyed by analysis-object id. Records whose source is neither "anobj" nor "report", or
        // whose anobj, report or report anobjid is null, are never added and so are neither parsed
        // nor saved.
        Map<Long, List<DynamicObject>> anObjIdCalculateMap = Maps.newHashMapWithExpectedSize(16);
        // 先整理多对象集合的计算字段
        Arrays.stream(calculateFields).filter(calField -> HRStringUtils.equals(calField.getString("source"), "anobj")).forEach(calField ->{
            DynamicObject anObjDy = calField.getDynamicObject("anobj");
            if (anObjDy == null) {
                return;
            }
            long anObjId = anObjDy.getLong("id");
            // getOrDefault returns the stored list when the key exists, and that list is appended
            // to in place; putIfAbsent then stores only a newly created list and does nothing
            // otherwise.
            List<DynamicObject> calFieldList = anObjIdCalculateMap.getOrDefault(anObjId, Lists.newArrayListWithCapacity(10));
            calFieldList.add(calField);
            anObjIdCalculateMap.putIfAbsent(anObjId, calFieldList);
        });
        // 再整理报表多对象集合的计算字段
        Arrays.stream(calculateFields).filter(calField -> HRStringUtils.equals(calField.getString("source"), "report")).forEach(calField ->{
            DynamicObject reportDy = calField.getDynamicObject("report");
            if (reportDy == null) {
                return;
            }
            // 取报表指标的多对象集合
            DynamicObject anObjDy = reportDy.getDynamicObject("anobjid");
            if (anObjDy == null) {
                return;
            }
            long anObjId = anObjDy.getLong("id");
            List<DynamicObject> calFieldList = anObjIdCalculateMap.getOrDefault(anObjId, Lists.newArrayListWithCapacity(10));
            calFieldList.add(calField);
            anObjIdCalculateMap.putIfAbsent(anObjId, calFieldList);
        });
        // Receives only the records that parseCalculateFields rewrote without error; only these
        // are scanned by updateRefFields and saved.
        DynamicObjectCollection updateCalculates = new DynamicObjectCollection();
        // 解析计算字段成前端表达式
        for (Map.Entry<Long, List<DynamicObject>> calculateEntry : anObjIdCalculateMap.entrySet()) {
            parseCalculateFields(calculateEntry, updateCalculates);
        }
        // 插入遗漏的参照字段
        updateRefFields(updateCalculates);
        // Must run after updateRefFields, because the ".id" rows appended there are what
        // addNewIdFields reads. It takes the whole map, so records that failed parsing can still
        // produce new query fields.
        DynamicObjectCollection newFieldDyCol = getUpdateQueryFields(anObjIdCalculateMap);
        // 事务保存
        boolean updateSuccess = true;
        // Both saves share one transaction, so any exception from either save marks it for
        // rollback and neither set of records is kept.
        try (TXHandle required = TX.required()){
            try {
                helper.save(updateCalculates);
                queryFieldHelper.save(newFieldDyCol);
            } catch (Exception ex) {
                updateSuccess = false;
                required.markRollback();
                LOGGER.error(ResManager.loadKDString("更新失败", "CalculateDataUpdateTask_1", "hrmp-hrptmc-business", new Object[0]), ex);
            }
        }
        // The schedule record is kept after a failed save. Records skipped during parsing do not
        // block its deletion.
        if (updateSuccess) {
            // 删除定时任务
            deleteSchedule();
        }
    }

    /**
     * Handles one analysis object. Its query fields are keyed by alias. A duplicate alias makes
     * toMap throw, and the outer catch then skips every field of that object. Each field is
     * rewritten independently, and a field that throws is logged and left out of updateCalculates.
     */
    private void parseCalculateFields(Map.Entry<Long, List<DynamicObject>> calculateEntry, DynamicObjectCollection updateCalculates) {
        try {
            Long anObjId = calculateEntry.getKey();
            List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(anObjId);
            Map<String, QueryFieldBo> queryFieldMap = queryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
            List<DynamicObject> calFieldList = calculateEntry.getValue();
            for (DynamicObject calFieldDy : calFieldList) {
                try {
                    DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
                    // 没有参照字段就直接复制表达式
                    if (refFieldEntry.isEmpty()) {
                        // A record without reference rows keeps its expression unchanged and uses
                        // the same text as its view expression.
                        calFieldDy.set("viewexpr", calFieldDy.getString("expr"));
                        updateCalculates.add(calFieldDy);
                        continue;
                    }
                    String parsedExpr = calFieldDy.getString("expr");
                    // 提取表达式中的变量
                    Map<String, String> varMap = Maps.newHashMapWithExpectedSize(16);
                    fillVarMap(parsedExpr, varMap);
                    Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
                    Map<String, String> baseDataNameOrNumMap = Maps.newHashMapWithExpectedSize(16);
                    Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(16);
                    // Keys of the three maps are "$alias$", the same form fillVarMap produces for
                    // the variables of the expression.
                    Set<String> refFieldNums = Sets.newHashSetWithExpectedSize(16);
                    for (DynamicObject refFieldDy : refFieldEntry) {
                        String refType = refFieldDy.getString("reftype");
                        // Only "entityfield" references are resolved; other reference types are
                        // ignored here.
                        if (!HRStringUtils.equals(refType, "entityfield")) {
                            continue;
                        }
                        String refFieldAlias = refFieldDy.getString("reffieldalias");
                        QueryFieldBo queryFieldBo = queryFieldMap.get(refFieldAlias);
                        // An alias not found among the analysis object's query fields contributes
                        // nothing.
                        if (queryFieldBo == null) {
                            continue;
                        }
                        refFieldNums.add(refFieldAlias);
                        // For base-data types the base-data number is recorded. An alias ending in
                        // ".name" or ".number" also records which of the two it refers to. For
                        // example, "$x.name$" maps to "name", while "$x.id$" gets no entry in that
                        // map.
                        if (AnalyseObjectUtil.isBaseDataType(queryFieldBo.getComplexType())) {
                            baseDataMap.put("$" + refFieldAlias + "$", queryFieldBo.getBaseDataNum());
                            if (refFieldAlias.endsWith(".name")) {
                                baseDataNameOrNumMap.put("$" + refFieldAlias + "$", "name");
                            } else if (refFieldAlias.endsWith(".number")) {
                                baseDataNameOrNumMap.put("$" + refFieldAlias + "$", "number");
                            }
                        }
                        // Combo and multi-combo fields are treated as enums, and the entity that
                        // supplies their values is recorded.
                        if (HRStringUtils.equals(queryFieldBo.getControlType(), FieldControlType.COMBO.getValue())
                                || HRStringUtils.equals(queryFieldBo.getControlType(), FieldControlType.MUL_COMBO.getValue())) {
                            // 有基础资料编码时优先使用，否则使用实体编码
                            if (HRStringUtils.isNotEmpty(queryFieldBo.getBaseDataNum())) {
                                enumEntityNumMap.put("$" + refFieldAlias + "$", queryFieldBo.getBaseDataNum());
                            } else {
                                enumEntityNumMap.put("$" + refFieldAlias + "$", queryFieldBo.getEntityNumber());
                            }
                        }
                    }
                    // If no reference resolved, the record is not added, so it is not saved and
                    // its viewexpr stays null.
                    if (refFieldNums.isEmpty()) {
                        continue;
                    }
                    StringBuilder errorMsg = new StringBuilder();
                    FunctionSubPageService service = new FunctionSubPageService();
                    // Problems are reported through errorMsg rather than by exception. A non-empty
                    // message is rethrown so the catch below logs it and skips this record.
                    Map<String, Object> result = service.handleBaseDataAndEnum(parsedExpr, varMap, baseDataMap, false,
                            baseDataNameOrNumMap, enumEntityNumMap, refFieldNums, null, errorMsg);
                    if (errorMsg.length() > 0) {
                        throw new Exception(errorMsg.toString());
                    }
                    // The stored expr is overwritten with the returned run expression, alongside
                    // the new view expression.
                    String viewExpr = (String) result.get("viewExpr");
                    String runExpr = (String) result.get("runExpr");
                    calFieldDy.set("viewexpr", viewExpr);
                    calFieldDy.set("expr", runExpr);
                    updateCalculates.add(calFieldDy);
                } catch (Exception ex) {
                    LOGGER.error("CalculateDataUpdateTask updateError1:", ex);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("CalculateDataUpdateTask updateError2:", ex);
        }
    }

    /**
     * Deletes the sch_schedule record with this fixed number. It is called either when no record
     * needs migrating or after a successful save.
     */
    private void deleteSchedule() {
        HRBaseServiceHelper scheduleHelper = new HRBaseServiceHelper("sch_schedule");
        scheduleHelper.deleteByFilter(new QFilter[]{new QFilter("number", "=", "hrptmc_calculatedataupdate_SKDP_S")});
    }

    /**
     * 遍历计算字段中新增的参照字段
     */
    private DynamicObjectCollection getUpdateQueryFields(Map<Long, List<DynamicObject>> anObjIdCalculateMap) {
        FieldDefineService fieldDefineService = new FieldDefineService();
        DynamicObjectCollection newFieldDyCol = new DynamicObjectCollection();
        // Each analysis object is processed in its own try block, so one failure does not stop the
        // others.
        for (Map.Entry<Long, List<DynamicObject>> calculateEntry : anObjIdCalculateMap.entrySet()) {
            try {
                Long anObjId = calculateEntry.getKey();
                List<DynamicObject> calculateFieldList = calculateEntry.getValue();
                // 多对象数据集合
                List<JoinEntityBo> joinEntityBos = AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(anObjId);
                // An analysis object whose first join entity is virtual gets no new query fields.
                // An empty join list throws here and is caught below.
                if (joinEntityBos.get(0).getVirtualEntity()) {
                    continue;
                }
                List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(anObjId);
                Set<String> fieldAliasSet = queryFieldBos.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());
                // Builds the field tree for the object's join entities and current query fields;
                // it supplies entity, path and type data for any alias that must be added.
                List<FieldTreeNode> fieldTreeNodes = fieldDefineService.getEntityAllFields(ReportComplexObjTransferUtil.transferJoinEntityBos(joinEntityBos), ReportComplexObjTransferUtil.transferQueryFieldBos(queryFieldBos));
                List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
                // 前端查询树拉平
                fieldTreeNodes.forEach(field -> addFieldTreeNode(field, allFieldTreeNodes));
                // A duplicate alias in the flattened tree makes toMap throw, and the whole
                // analysis object is skipped.
                Map<String, FieldTreeNode> fieldTreeNodeMap = allFieldTreeNodes.stream().collect(Collectors.toMap(FieldTreeNode::getFieldAlias, node -> node));
                addNewIdFields(calculateFieldList, queryFieldBos, fieldAliasSet, fieldTreeNodeMap, anObjId, newFieldDyCol);
            } catch (Exception ex) {
                LOGGER.error(ex);
            }
        }
        return newFieldDyCol;
    }

    /**
     * For each record, the ".id" reference aliases that are not yet query fields become new
     * query-field records. fieldAliasSet is shared by all records of one analysis object, so add()
     * returns true only the first time an alias appears, and each alias is added at most once per
     * object.
     */
    private void addNewIdFields(List<DynamicObject> calculateFieldList, List<QueryFieldBo> queryFieldBos,
                                Set<String> fieldAliasSet, Map<String, FieldTreeNode> fieldTreeNodeMap, Long anObjId,
                                DynamicObjectCollection newFieldDyCol) {
        // Used only to create empty query-field objects; saving happens in execute.
        HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
        for (DynamicObject calculateField : calculateFieldList) {
            try {
                DynamicObjectCollection refFieldEntry = calculateField.getDynamicObjectCollection("reffieldentry");
                if (refFieldEntry.isEmpty()) {
                    continue;
                }
                // id结尾的参照字段
                Set<String> idFieldAliasSet = refFieldEntry.stream().filter(field -> field.getString("reffieldalias") != null && field.getString("reffieldalias").endsWith(".id"))
                        .map(field -> field.getString("reffieldalias")).collect(Collectors.toSet());
                for (String refBaseDataIdField : idFieldAliasSet) {
                    // 看查询指标有遗漏的id字段
                    if (fieldAliasSet.add(refBaseDataIdField)) {
                        FieldTreeNode fieldNode = fieldTreeNodeMap.get(refBaseDataIdField);
                        // The alias has already been put into fieldAliasSet, so once its tree node
                        // is missing it is not retried for later records of the same object.
                        if (fieldNode == null) {
                            continue;
                        }
                        DynamicObject newFieldDy = queryFieldHelper.generateEmptyDynamicObject();
                        newFieldDy.set("anobj", anObjId);
                        newFieldDy.set("entitynumber", fieldNode.getEntityNumber());
                        newFieldDy.set("fieldname", fieldNode.getName());
                        newFieldDy.set("fieldalias", fieldNode.getFieldAlias());
                        newFieldDy.set("fieldpath", fieldNode.getFieldPath());
                        newFieldDy.set("valuetype", fieldNode.getValueType());
                        newFieldDy.set("complextype", fieldNode.getComplexType());
                        // BASE_DATA and ADMIN_ORG both map to the BASE_DATA control type, and
                        // HIS_BASE_DATA maps to its own. Any other complex type leaves controltype
                        // unset.
                        if (HRStringUtils.equals(fieldNode.getComplexType(), FieldComplexType.BASE_DATA.getValue())) {
                            newFieldDy.set("controltype", FieldControlType.BASE_DATA.getValue());
                        } else if (HRStringUtils.equals(fieldNode.getComplexType(), FieldComplexType.HIS_BASE_DATA.getValue())) {
                            newFieldDy.set("controltype", FieldControlType.HIS_BASE_DATA.getValue());
                        } else if (HRStringUtils.equals(fieldNode.getComplexType(), FieldComplexType.ADMIN_ORG.getValue())) {
                            newFieldDy.set("controltype", FieldControlType.BASE_DATA.getValue());
                        }
                        // The isv value is copied from the first existing query field. If the list
                        // is empty this throws, and the record is skipped by the catch below.
                        newFieldDy.set("isv", queryFieldBos.get(0).getIsv());
                        newFieldDy.set("isvirtualfield", false);
                        newFieldDyCol.add(newFieldDy);
                    }
                }
            } catch (Exception ex) {
                LOGGER.error(ex);
            }
        }
    }

    /**
     * Recurses into every child whether or not the parent is itself a field, so nested fields are
     * collected at any depth.
     */
    private void addFieldTreeNode(FieldTreeNode node, List<FieldTreeNode> allFieldTreeNodes) {
        if (node.getField()) {
            allFieldTreeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                addFieldTreeNode(child, allFieldTreeNodes);
            }
        }
    }

    /**
     * Scans each rewritten expr for $...$ tokens and appends an "entityfield" reference row for
     * every ".id" token not already referenced. For example, expr "$a.id$+$b.name$" with a single
     * row for "b.name" gains one row, "a.id". The "b.name" token is not added because it lacks
     * ".id".
     */
    private void updateRefFields(DynamicObjectCollection calculateFields) {
        for (DynamicObject calFieldDy : calculateFields) {
            String expr = calFieldDy.getString("expr");
            DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
            if (refFieldEntry.isEmpty()) {
                continue;
            }
            Set<String> fieldAliasSet = refFieldEntry.stream().map(field -> field.getString("reffieldalias")).collect(Collectors.toSet());
            StringBuilder varSb = new StringBuilder();
            boolean flag = false;
            // Each '$' toggles flag. Characters read while flag is on build the token, which is
            // complete when flag turns off again. Text after an unmatched final '$' never
            // completes and is ignored.
            for (int i = 0; i < expr.length(); i++) {
                char ch = expr.charAt(i);
                if (ch != '$' && flag) {
                    varSb.append(ch);
                }
                if (ch == '$') {
                    flag = !flag;
                }
                if (!flag && varSb.length() > 0) {
                    String refFieldAlias = varSb.toString();
                    if (refFieldAlias.endsWith(".id") && fieldAliasSet.add(refFieldAlias)) {
                        // 插入没有遍历出来的参照字段
                        DynamicObject refFieldDy = refFieldEntry.addNew();
                        refFieldDy.set("reftype", "entityfield");
                        refFieldDy.set("reffieldalias", refFieldAlias);
                    }
                    varSb = new StringBuilder();
                }
            }
        }
    }

    /**
     * Uses the same $...$ scan as updateRefFields. Tokens are numbered from 1 in order of
     * appearance and stored with their dollar signs. For example, "$a$*$b$+$a$" gives var1="$a$",
     * var2="$b$" and var3="$a$"; repeated tokens get separate entries.
     */
    private void fillVarMap(String parsedExpr, Map<String, String> varMap) {
        StringBuilder varSb = new StringBuilder();
        boolean flag = false;
        int index = 1;
        for (int i = 0; i < parsedExpr.length(); i++) {
            char ch = parsedExpr.charAt(i);
            if (ch != '$' && flag) {
                varSb.append(ch);
            }
            if (ch == '$') {
                flag = !flag;
            }
            if (!flag && varSb.length() > 0) {
                varSb.insert(0, "$");
                varSb.append("$");
                varMap.put("var" + index++, varSb.toString());
                varSb = new StringBuilder();
            }
        }
    }
}
