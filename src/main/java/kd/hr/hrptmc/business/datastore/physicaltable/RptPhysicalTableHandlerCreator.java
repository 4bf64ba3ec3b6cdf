/*
 * Converts report form metadata into a DataStoreTableBo and wraps it in a PhysicalTableHandler,
 * whose constructor validates it. The table name and route come from the base message. Each entity
 * meta field becomes one store field whose type, length, default, nullability, split suffix and
 * multilingual flag are set here. Those settings decide which physical table the handler puts each
 * column in.
 */
package kd.hr.hrptmc.business.datastore.physicaltable;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.metadata.model.RptEntityMetaFieldContent;
import kd.hr.hrptmc.business.datastore.metadata.model.RptFormMetadataContent;
import kd.hr.hrptmc.business.datastore.metadata.util.RptMetaFieldTransferUtil;
import kd.hr.hrptmc.business.datastore.physicaltable.model.DataStoreTableBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreFieldBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreType;

/**
 * Builds a PhysicalTableHandler from report form metadata.
 */
public class RptPhysicalTableHandlerCreator {
    private static final Log LOGGER = LogFactory.getLog(RptPhysicalTableHandlerCreator.class);

    /**
     * The handler constructor throws KDBizException when the metadata yields an empty table name.
     */
    public static PhysicalTableHandler getHandler(RptFormMetadataContent formMetadataContent) {
        DataStoreTableBo dataStoreTableBo = adapterToDataStoreTableBo(formMetadataContent);
        return new PhysicalTableHandler(dataStoreTableBo);
    }

    private static DataStoreTableBo adapterToDataStoreTableBo(RptFormMetadataContent formMetadataContent) {
        DataStoreTableBo dataStoreTableBo = new DataStoreTableBo();
        dataStoreTableBo.setTableName(formMetadataContent.getBaseMsg().getTableName());
        dataStoreTableBo.setDbRoute(DBRoute.of(formMetadataContent.getBaseMsg().getDbRoute()));
        // getEntityMetaFields() is read twice, the first time only to size the list.
        List<ReportDataStoreFieldBo> storeFields = Lists.newArrayListWithExpectedSize(formMetadataContent.getEntityMetaFields().size());
        List<RptEntityMetaFieldContent> entityMetaFields = formMetadataContent.getEntityMetaFields();
        LOGGER.info("RptPhysicalTableHandlerCreator adapterToDataStoreTableBo fields:{}", entityMetaFields);
        for (RptEntityMetaFieldContent entityMetaField : entityMetaFields) {
            ReportDataStoreFieldBo dataStoreFieldBo = new ReportDataStoreFieldBo();
            dataStoreFieldBo.setFieldName(entityMetaField.getFieldName());
            dataStoreFieldBo.setType(RptMetaFieldTransferUtil.getFieldType(entityMetaField));
            // Base-data ids typed "string" get a fixed length of 36 whatever the metadata's
            // maxLength; all other fields take maxLength.
            if (HRStringUtils.equals(entityMetaField.getBaseDataIdType(), "string")) {
                dataStoreFieldBo.setLength(36);
            } else {
                dataStoreFieldBo.setLength(entityMetaField.getMaxLength());
            }
            setFieldProp(dataStoreFieldBo, entityMetaField);
            storeFields.add(dataStoreFieldBo);
        }
        LOGGER.info("RptPhysicalTableHandlerCreator adapterToDataStoreTableBo storeFields:{}", storeFields);
        dataStoreTableBo.setStoreFields(storeFields);
        return dataStoreTableBo;
    }

    private static void setFieldProp(ReportDataStoreFieldBo fieldBo, RptEntityMetaFieldContent fieldContent) {
        // A null type leaves default, nullability and suffix unset, so the field goes to the main
        // table.
        ReportDataStoreType type = fieldBo.getType();
        if (type == null) {
            return;
        }
        // Only VARCHAR, NVARCHAR, TEXT and BIGINT fields take the metadata suffix; CHAR, INT,
        // DECIMAL and DATETIME fields always stay in the main table.
        switch (type) {
            case CHAR:
                // String defaults carry their own SQL quotes.
                fieldBo.setDefaultVal("'0'");
                fieldBo.setAllowNull(false);
                break;
            case VARCHAR:
                fieldBo.setDefaultVal("' '");
                fieldBo.setAllowNull(false);
                fieldBo.setSplitTableSuffix(fieldContent.getSuffix());
                break;
            case NVARCHAR:
                fieldBo.setDefaultVal("' '");
                fieldBo.setAllowNull(false);
                // Only NVARCHAR fields with the multilingual text control type are flagged, which
                // makes the handler also put them in the _L table.
                if (HRStringUtils.equals(fieldContent.getControlType(), FieldControlType.MUL_LANG_TEXT.getValue())) {
                    fieldBo.setMulLanField(true);
                }
                fieldBo.setSplitTableSuffix(fieldContent.getSuffix());
                break;
            case TEXT:
                // TEXT, like DATETIME below, is nullable with no default.
                fieldBo.setDefaultVal(null);
                fieldBo.setAllowNull(true);
                fieldBo.setSplitTableSuffix(fieldContent.getSuffix());
                break;
            case BIGINT:
                fieldBo.setDefaultVal("0");
                fieldBo.setAllowNull(false);
                fieldBo.setSplitTableSuffix(fieldContent.getSuffix());
                break;
            case INT:
            case DECIMAL:
                fieldBo.setDefaultVal("0");
                fieldBo.setAllowNull(false);
                break;
            case DATETIME:
                fieldBo.setDefaultVal(null);
                fieldBo.setAllowNull(true);
                break;
            default:
                break;
        }
    }
}
