/*
 * Creates, or replaces, the analyse object record (hrptmc_analyseobject) for a file-source import.
 * The record is built on the virtual entity produced by CreateVirtualEntityService. The
 * constructor takes that virtual entity from importInfo, so createVirtualEntity must already have
 * run; before that, getVirtualObjDy is null. createAnObj deletes any record with the same number,
 * builds a new one and invokes save, passing the join entities and query fields as JSON operate
 * option variables. On success it keeps the saved object for getAnObjDy and deleteAnObj.
 */
package kd.hr.hrptmc.business.filesource;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.filesource.exception.RptFileSourceCreateAnObjException;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.util.ReportCommonUtils;

/**
 * @see 创建分析对象
 */
public class CreateAnObjService implements AnalyseObjectConstants {

    /**
     * Same prefix as the virtual entity number. Table "t1" gives "file_source_t1", or
     * "kdhr_file_source_t1" when the ISV check in generateNumber holds.
     */
    private static final String numberPrefix = "file_source_";
    private final String name;
    private final String number;
    private final DynamicObject virtualEntity;
    /**
     * Null until createAnObj finds an existing record or saves a new one. This is the record
     * deleteAnObj removes.
     */
    private DynamicObject anObjDy;
    private final HRBaseServiceHelper anObjHelper = new HRBaseServiceHelper("hrptmc_analyseobject");

    public CreateAnObjService(ReportFileSourceImportInfo importInfo, String fileName) {
        number = generateNumber(importInfo.getDataStoreTableBo().getTableName());
        name = fileName;
        // Read once here, so later changes to the virtual entity service are not seen.
        virtualEntity = importInfo.getCreateVirtualEntityService().getVirtualObjDy();
    }

    public void createAnObj() throws RptFileSourceCreateAnObjException {
        // The existing record with the same number goes into the field so that deleteAnObj can
        // target it.
        anObjDy = anObjHelper.loadDynamicObject(new QFilter[]{new QFilter("number", "=", number)});
        if (anObjDy != null) {
            if (!deleteAnObj()) {
                throw new RptFileSourceCreateAnObjException("delete error.");
            }
            // Cleared so the field never points at a deleted record if the save below fails.
            anObjDy = null;
        }
        // This local shadows the field, which is assigned only after a successful save.
        DynamicObject anObjDy = anObjHelper.generateEmptyDynamicObject();
        anObjDy.set("number", number);
        anObjDy.set("name", name);
        anObjDy.set("objecttype", "filesource");
        anObjDy.set("enable", "1");

        List<JoinEntityBo> joinEntities = createJoinEntities();
        List<QueryFieldBo> queryFields = createQueryFields();
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // Join entities and query fields travel to the save operation as JSON strings, and
        // entityRelations is passed as an empty string.
        operateOption.setVariableValue("joinEntities", SerializationUtils.toJsonString(joinEntities));
        operateOption.setVariableValue("queryFields", SerializationUtils.toJsonString(queryFields));
        operateOption.setVariableValue("entityRelations", "");
        // Runs the "save" operation locally. A failed result throws, leaving anObjDy null.
        OperationResult operationResult = opImpl.localInvokeOperation("save", new DynamicObject[]{anObjDy}, operateOption);
        if (operationResult.isSuccess()) {
            this.anObjDy = anObjDy;
        } else {
            throw new RptFileSourceCreateAnObjException("save error.");
        }
    }

    /**
     * Returns true when no record is held. Otherwise it runs the "delete" operation and reports
     * its success, without clearing anObjDy itself.
     */
    public boolean deleteAnObj() {
        if (anObjDy == null) {
            return true;
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        OperationResult operationResult = opImpl.localInvokeOperation("delete", new DynamicObject[]{anObjDy}, operateOption);
        return operationResult.isSuccess();
    }


    // 连接实体
    private List<JoinEntityBo> createJoinEntities() {
        // A single entry of type "main" with long number "0", whose alias and entity number are
        // both the virtual entity's number, flagged as virtual.
        List<JoinEntityBo> joinEntities = Lists.newArrayListWithCapacity(10);
        JoinEntityBo joinEntityBo = new JoinEntityBo();
        joinEntityBo.setLongNumber("0");
        String virtualEntityNumber = virtualEntity.getString("number");
        joinEntityBo.setEntityAlias(virtualEntityNumber);
        joinEntityBo.setEntityNumber(virtualEntityNumber);
        joinEntityBo.setVirtualEntity(true);
        joinEntityBo.setType("main");
        joinEntities.add(joinEntityBo);
        return joinEntities;
    }

    // 可查询字段
    private List<QueryFieldBo> createQueryFields() {
        // One query field per virtualfields row. Each copies the field name, complex type, control
        // type and value type, and uses fieldnumber as the alias, all bound to the virtual
        // entity's number. An empty collection gives an empty list.
        List<QueryFieldBo> queryFields = Lists.newArrayListWithCapacity(10);
        String virtualEntityNumber = virtualEntity.getString("number");
        DynamicObjectCollection virtualFields = virtualEntity.getDynamicObjectCollection("virtualfields");
        for (DynamicObject virtualField : virtualFields) {
            QueryFieldBo queryFieldBo = new QueryFieldBo();
            queryFieldBo.setFieldName(new LocaleString(virtualField.getString("fieldname")));
            queryFieldBo.setComplexType(virtualField.getString("complextype"));
            queryFieldBo.setControlType(virtualField.getString("controltype"));
            queryFieldBo.setValueType(virtualField.getString("fieldvaluetype"));
            queryFieldBo.setFieldAlias(virtualField.getString("fieldnumber"));
            queryFieldBo.setVirtualEntityField(true);
            queryFieldBo.setEntityNumber(virtualEntityNumber);
            queryFields.add(queryFieldBo);
        }
        return queryFields;
    }

    private String generateNumber(String tableName) {
        String anObjNum;
        // The "kdhr_" prefix is added only when ReportCommonUtils.validateNumberByISVIsKD()
        // returns true.
        if (ReportCommonUtils.validateNumberByISVIsKD()) {
            anObjNum = "kdhr_" + numberPrefix + tableName;
        } else {
            anObjNum = numberPrefix + tableName;
        }
        return anObjNum;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getAnObjDy() {
        return anObjDy;
    }
}
