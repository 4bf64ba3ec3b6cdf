package kd.hr.hrptmc.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.model.anobj.EntityRelationBo;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * Turns an analysis object's definition (join entities, query fields, entity relations,
 * calculated fields and data filters) into the complex-object query context of the HR module,
 * and hands its join entities and query fields on as the HR module's common types.
 */
public class ReportComplexObjTransferUtil {

    /**
     * 主实体的连接实体类型
     */
    private static final String MAIN_ENTITY_TYPE = "main";

    /**
     * 关联条件右值为字段
     */
    private static final String RIGHT_PROP_TYPE_FIELD = "field";

    /**
     * 复杂对象字段类型：1 实体字段，3 计算公式
     */
    private static final String FIELD_TYPE_ENTITY = "1";

    private static final String FIELD_TYPE_FORMULA = "3";

    private ReportComplexObjTransferUtil() {
    }

    /**
     * 分析对象信息转换为复杂对象查询上下文
     *
     * @param joinEntityBos      连接实体（须含主实体）
     * @param queryFieldBos      查询字段
     * @param entityRelationBos  实体关联关系
     * @param calculateFieldBos  计算字段
     * @param qFilters           数据过滤条件
     * @return 复杂对象查询上下文
     */
    public static HRComplexObjContext transferToComplexObjContext(List<JoinEntityBo> joinEntityBos,
                                                                  List<QueryFieldBo> queryFieldBos,
                                                                  List<EntityRelationBo> entityRelationBos,
                                                                  List<CalculateFieldBo> calculateFieldBos,
                                                                  List<QFilter> qFilters) {
        JoinEntityBo mainEntity = getMainEntity(joinEntityBos);
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber(mainEntity.getEntityNumber());
        context.setVirtualEntity(Boolean.TRUE.equals(mainEntity.getVirtualEntity()));
        context.setJoinRelationList(transferJoinRelations(entityRelationBos));

        List<HRComplexObjFieldInfo> fieldInfoList = new ArrayList<>(16);
        if (queryFieldBos != null) {
            for (QueryFieldBo queryFieldBo : queryFieldBos) {
                fieldInfoList.add(queryField2FieldInfo(queryFieldBo));
            }
        }
        if (calculateFieldBos != null) {
            for (CalculateFieldBo calculateFieldBo : calculateFieldBos) {
                fieldInfoList.add(calculateField2FieldInfo(calculateFieldBo));
            }
        }
        context.setComplexObjFieldInfoList(fieldInfoList);
        context.setGroupFieldList(new ArrayList<>(10));
        // callers append to this list, so it is always a fresh, changeable one
        context.setQfilterList(qFilters == null ? new ArrayList<>(10) : new ArrayList<>(qFilters));
        return context;
    }

    /**
     * 连接实体转换为HR通用连接实体
     */
    public static List<JoinEntityCommonBo> transferJoinEntityBos(List<JoinEntityBo> joinEntityBos) {
        if (joinEntityBos == null) {
            return new ArrayList<>(0);
        }
        return new ArrayList<JoinEntityCommonBo>(joinEntityBos);
    }

    /**
     * 查询字段转换为HR通用查询字段
     */
    public static List<QueryFieldCommonBo> transferQueryFieldBos(List<QueryFieldBo> queryFieldBos) {
        if (queryFieldBos == null) {
            return new ArrayList<>(0);
        }
        return new ArrayList<QueryFieldCommonBo>(queryFieldBos);
    }

    /**
     * The join entity of type "main"; without one, the first entity (join entities come sorted by
     * long number, so the root comes first).
     */
    private static JoinEntityBo getMainEntity(List<JoinEntityBo> joinEntityBos) {
        if (joinEntityBos == null || joinEntityBos.isEmpty()) {
            throw new KDBizException("analyse object join entities is empty.");
        }
        for (JoinEntityBo joinEntityBo : joinEntityBos) {
            if (HRStringUtils.equals(MAIN_ENTITY_TYPE, joinEntityBo.getType())) {
                return joinEntityBo;
            }
        }
        return joinEntityBos.get(0);
    }

    private static List<HRComplexObjJoinRelation> transferJoinRelations(List<EntityRelationBo> entityRelationBos) {
        List<HRComplexObjJoinRelation> joinRelations = new ArrayList<>(10);
        if (entityRelationBos == null) {
            return joinRelations;
        }
        for (EntityRelationBo entityRelationBo : entityRelationBos) {
            HRComplexObjJoinRelation joinRelation = new HRComplexObjJoinRelation();
            joinRelation.setEntityNumber(entityRelationBo.getEntityNumber());
            joinRelation.setEntityAlias(entityRelationBo.getEntityAlias());
            joinRelation.setJoinType(entityRelationBo.getJoinType());
            joinRelation.setRelEntityNumber(entityRelationBo.getJoinEntityNumber());
            joinRelation.setRelEntityAlias(entityRelationBo.getJoinEntityAlias());
            List<HRComplexObjConditionRow> conditionRows = new ArrayList<>(10);
            if (entityRelationBo.getConditions() != null) {
                for (JoinConditionBo joinCondition : entityRelationBo.getConditions()) {
                    conditionRows.add(transferJoinCondition(joinCondition));
                }
            }
            // callers append report filters to the conditions, so the list must be changeable
            joinRelation.setCondition(conditionRows);
            joinRelations.add(joinRelation);
        }
        return joinRelations;
    }

    /**
     * A condition compares the left field with either another field (right prop type "field") or
     * a literal value.
     */
    private static HRComplexObjConditionRow transferJoinCondition(JoinConditionBo joinCondition) {
        boolean rightIsField = HRStringUtils.equals(RIGHT_PROP_TYPE_FIELD, joinCondition.getRightPropType());
        String right = rightIsField ? joinCondition.getRightProp() : joinCondition.getRightPropVal();
        HRComplexObjConditionRow row = new HRComplexObjConditionRow(joinCondition.getLeftProp(), right, rightIsField);
        row.setCompareOp(joinCondition.getCompareType());
        row.setLogicType(joinCondition.getLogicType());
        return row;
    }

    private static HRComplexObjFieldInfo queryField2FieldInfo(QueryFieldBo queryFieldBo) {
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(queryFieldBo.getFieldPath(), FIELD_TYPE_ENTITY,
                queryFieldBo.getFieldAlias());
        fieldInfo.setDataType(DataTypeEnum.of(queryFieldBo.getValueType()));
        fieldInfo.setTimeZoneInfo(queryFieldBo.getTimeZoneInfo());
        return fieldInfo;
    }

    /**
     * A calculated field is a formula over other fields: its expression, under its number, with
     * the entity fields and calculated fields it refers to.
     */
    private static HRComplexObjFieldInfo calculateField2FieldInfo(CalculateFieldBo calculateFieldBo) {
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(calculateFieldBo.getExpr(), FIELD_TYPE_FORMULA,
                calculateFieldBo.getFieldNumber());
        fieldInfo.setDataType(DataTypeEnum.of(calculateFieldBo.getValueType()));
        Set<String> refFieldAliasSet = new HashSet<>(16);
        if (calculateFieldBo.getRefEntityFields() != null) {
            refFieldAliasSet.addAll(calculateFieldBo.getRefEntityFields());
        }
        if (calculateFieldBo.getRefCalculateFields() != null) {
            for (CalculateFieldBo refCalculateField : calculateFieldBo.getRefCalculateFields()) {
                refFieldAliasSet.add(refCalculateField.getFieldNumber());
            }
        }
        fieldInfo.setRefFieldAliasSet(refFieldAliasSet);
        return fieldInfo;
    }
}
