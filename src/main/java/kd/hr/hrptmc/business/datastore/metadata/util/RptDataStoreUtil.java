/*
 * Static helpers for store entities. Two of them keep a register of entity numbers whose base-data
 * references are left out of delete checks: one adds a number once, and the other removes every
 * row holding that number. The third selects, from a store's field mappings, those that hold the
 * id of each join entity of an analysis object.
 */
package kd.hr.hrptmc.business.datastore.metadata.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;

/**
 * Helpers of the data stores (the entities that extracted report data is saved in).
 */
public class RptDataStoreUtil {

    /**
     * Records every register change at info level, with the entity number.
     */
    private static final Log LOGGER = LogFactory.getLog(RptDataStoreUtil.class);

    /**
     * 不校验基础资料引用的实体：存储实体的基础资料字段只是抽取结果的快照，删除基础资料时不因这些引用而受阻
     */
    public static final String REF_NOT_VALIDATE_ENTITY = "hrptmc_refnotvalidate";

    /**
     * This is the register entity's field holding the store entity number, and both register
     * methods filter on it.
     */
    private static final String ENTITY_NUMBER = "entitynumber";

    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private RptDataStoreUtil() {
    }

    /**
     * 登记存储实体：其基础资料引用不参与删除校验（已登记则不重复登记）
     */
    public static void setBaseDataRefNotValidate(String entityNumber) {
        // A null or empty number returns at once, so no blank row is ever registered.
        if (HRStringUtils.isEmpty(entityNumber)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(REF_NOT_VALIDATE_ENTITY);
        // When the number is already registered, nothing is written; this keeps sequential calls
        // from adding duplicate rows.
        if (helper.isExists(new QFilter(ENTITY_NUMBER, "=", entityNumber))) {
            return;
        }
        // The new row gets only the entity number before it is saved.
        DynamicObject refDy = helper.generateEmptyDynamicObject();
        refDy.set(ENTITY_NUMBER, entityNumber);
        helper.saveOne(refDy);
        LOGGER.info("RptDataStoreUtil setBaseDataRefNotValidate: {}", entityNumber);
    }

    /**
     * 去掉存储实体的登记
     */
    public static void deleteBaseDataRefNotValidate(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(REF_NOT_VALIDATE_ENTITY);
        // Deletes by filter, so every row carrying this number is removed, including any
        // duplicates.
        helper.deleteByFilter(new QFilter[]{new QFilter(ENTITY_NUMBER, "=", entityNumber)});
        LOGGER.info("RptDataStoreUtil deleteBaseDataRefNotValidate: {}", entityNumber);
    }

    /**
     * The mappings of the join entities' id fields: "id" for the main entity and "alias.id" for
     * every other join entity of the analysis object, in mapping order.
     *
     * @param anObjId             分析对象id
     * @param rptMetaFieldMapList 存储字段映射
     * @return 连接实体id字段的映射
     */
    public static List<RptMetaFieldMap> getJoinEntityIdFieldMap(long anObjId, List<RptMetaFieldMap> rptMetaFieldMapList) {
        // Loads the analysis object's join entities; each one contributes exactly one id alias
        // below.
        List<JoinEntityBo> joinEntityBos = AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(anObjId);
        Set<String> idFieldAliasSet = new HashSet<>(joinEntityBos.size());
        for (JoinEntityBo joinEntityBo : joinEntityBos) {
            // The main entity maps to "id" and every other entity to alias plus ".id". For
            // example, a main entity plus alias "emp" gives {"id", "emp.id"}.
            if (HRStringUtils.equals(joinEntityBo.getType(), "main")) {
                idFieldAliasSet.add("id");
            } else {
                idFieldAliasSet.add(joinEntityBo.getEntityAlias() + ".id");
            }
        }
        // Walks the mappings in their given order; mappings whose alias is not an id alias are
        // dropped, and a repeated alias in the mappings is kept each time.
        List<RptMetaFieldMap> joinEntityIdFieldMaps = new ArrayList<>(idFieldAliasSet.size());
        for (RptMetaFieldMap rptMetaFieldMap : rptMetaFieldMapList) {
            if (idFieldAliasSet.contains(rptMetaFieldMap.getFieldAlias())) {
                joinEntityIdFieldMaps.add(rptMetaFieldMap);
            }
        }
        // The result is empty when no mapping carries a join entity id alias.
        return joinEntityIdFieldMaps;
    }
}
