/*
 * Base class for import validators. validate looks up the pre-import rows for the enum's number
 * and hands them to the subclass's validateImpl only when rows exist. The comparison helpers walk
 * the properties of two DynamicObjects, skipping system-style fields, and set a shared
 * AtomicBoolean to false when they find a difference. checkEntryProperties recurses into entry
 * collections; checkProperties skips them. checkEntityMetadata reports whether a number resolves
 * to cached entity metadata.
 */
package kd.hr.hrptmc.business.imp.validator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

public abstract class AbstractImportValidator {
    private static final Log LOG = LogFactory.getLog(AbstractImportValidator.class);


    /**
     * Returns true on both paths: a missing or empty row list for impEnum.getNumber() skips
     * validateImpl, and validateImpl's own boolean result is not used here.
     */
    public boolean validate(int rowHeadNum, ImportContext ctx, HREXPImpEnum impEnum, Map<String, List<DynamicObject>> allPreData, ImportLogger importLogger, Map<String, List<DynamicObject>> allExistData) {
        List<DynamicObject> dynamicObjects = allPreData.get(impEnum.getNumber());
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return true;
        }
        validateImpl(rowHeadNum, ctx, impEnum, allPreData, allExistData, importLogger);
        return true;
    }

    /**
     * 单独校验封装实现
     */
    public abstract boolean validateImpl(int rowHeadNum,ImportContext ctx, HREXPImpEnum impEnum, Map<String, List<DynamicObject>> allPreData, Map<String, List<DynamicObject>> allExistData,ImportLogger importLogger);

    /**
     * Matches the fixed names case-insensitively, but the "_id" suffix test is case-sensitive:
     * "org_id" is skipped while "ORG_ID" is compared.
     */
    public boolean validateSysField(String propField) {
        return HRStringUtils.equalsIgnoreCase("id", propField) ||
                HRStringUtils.equalsIgnoreCase("disabler", propField) ||
                HRStringUtils.equalsIgnoreCase("disabledate", propField) ||
                HRStringUtils.equalsIgnoreCase("creator", propField) ||
                HRStringUtils.equalsIgnoreCase("createtime", propField) ||
                HRStringUtils.equalsIgnoreCase("modifier", propField) ||
                HRStringUtils.equalsIgnoreCase("modifytime", propField) ||
                propField.endsWith("_id") ||
                HRStringUtils.equalsIgnoreCase("isv", propField) ||
                HRStringUtils.equalsIgnoreCase("index", propField) ||
                HRStringUtils.equalsIgnoreCase("initbatch", propField) ||
                HRStringUtils.equalsIgnoreCase("initstatus", propField) ||
                HRStringUtils.equalsIgnoreCase("version", propField);
    }


    /**
     * subFlag is only ever set to false, so the caller must initialise it to true and read it
     * after the call; one mismatch anywhere, including in nested entries, leaves it false.
     */
    public void checkEntryProperties(DynamicObject dynamicObject1, DynamicObject dynamicObject, DynamicObjectType entryType, AtomicBoolean subFlag) {

        entryType.getProperties().forEach(prop -> {
            // 跳过系统字段属性
            if (validateSysField(prop.getName())) {
                return;
            }
            if ("multilanguagetext".equalsIgnoreCase(prop.getName())) {
                return;
            }
            // An absent or null property becomes "", so a missing property and a null value count
            // as equal.
            Object tmpPropValue1 = dynamicObject1.containsProperty(prop.getName()) && dynamicObject1.get(prop.getName()) != null ? dynamicObject1.get(prop.getName()) : "";
            DynamicObjectCollection dynamicObject1Collection = null;
            if (tmpPropValue1 instanceof DynamicObject) {
                // A referenced object is reduced to its "id" string, so two references match when
                // their ids match, whatever their other fields hold.
                tmpPropValue1 = dynamicObject1.getDynamicObject(prop.getName()).getString("id");
            } else if (tmpPropValue1 instanceof DynamicObjectCollection) {
                dynamicObject1Collection = dynamicObject1.getDynamicObjectCollection(prop.getName());
            }
            Object tmpPropValue2 = dynamicObject.containsProperty(prop.getName()) && dynamicObject.get(prop.getName()) != null ? dynamicObject.get(prop.getName()) : "";
            DynamicObjectCollection dynamicObjectCollection = null;
            if (tmpPropValue2 instanceof DynamicObject) {
                tmpPropValue2 = dynamicObject.getDynamicObject(prop.getName()).getString("id");
            } else if (tmpPropValue2 instanceof DynamicObjectCollection) {
                dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(prop.getName());
            }

            // Same-size collections are compared row by row at the same index, so identical rows
            // in a different order count as a mismatch. Each pair is compared using the second
            // side's row type. Two empty collections loop zero times and match.
            if (dynamicObject1Collection != null && dynamicObjectCollection != null && dynamicObject1Collection.size() == dynamicObjectCollection.size()) {
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    checkEntryProperties((DynamicObject) dynamicObject1Collection.get(i), (DynamicObject) dynamicObjectCollection.get(i), ((DynamicObject) dynamicObjectCollection.get(i)).getDynamicObjectType(), subFlag);
                }
            } else {
                // Also covers a collection on one side against a scalar or "" on the other.
                if (checkCollectionEqual(dynamicObject1Collection, dynamicObjectCollection)) {
                    subFlag.set(false);
                } else {
                    // Scalars are compared as strings, ignoring case. For example, "ABC" and "abc"
                    // match, and the number 1 matches the string "1".
                    if (!HRStringUtils.equalsIgnoreCase(String.valueOf(tmpPropValue1), String.valueOf(tmpPropValue2))) {
                        subFlag.set(false);
                    }
                }

            }
        });
    }

    // 返回 true 表示两个集合不一致（仅一方为空或行数不同）
    private boolean checkCollectionEqual(DynamicObjectCollection dynamicObject1Collection, DynamicObjectCollection dynamicObjectCollection) {
        return dynamicObject1Collection != null && dynamicObjectCollection == null || dynamicObject1Collection == null && dynamicObjectCollection != null || (dynamicObject1Collection != null && dynamicObjectCollection != null && dynamicObject1Collection.size() != dynamicObjectCollection.size());
    }

    /**
     * Unlike checkEntryProperties, this compares only top-level values. The return inside the
     * lambda ends just the current property, and the forEach goes on to the next one.
     */
    public void checkProperties(DynamicObject dynamicObject1, DynamicObject dynamicObject, DynamicObjectType entryType, AtomicBoolean subFlag) {

        entryType.getProperties().forEach(prop -> {
            // 跳过系统字段属性
            if (validateSysField(prop.getName())) {
                return;
            }
            if ("multilanguagetext".equalsIgnoreCase(prop.getName())) {
                return;
            }
            Object tmpPropValue1 = dynamicObject1.containsProperty(prop.getName()) && dynamicObject1.get(prop.getName()) != null ? dynamicObject1.get(prop.getName()) : "";
            if (tmpPropValue1 instanceof DynamicObject) {
                tmpPropValue1 = dynamicObject1.getDynamicObject(prop.getName()).getString("id");
            } else if (tmpPropValue1 instanceof DynamicObjectCollection) {
                // A collection on the first side skips the property before the second side is
                // read, so entry differences never affect subFlag here.
                return;
            }
            Object tmpPropValue2 = dynamicObject.containsProperty(prop.getName()) && dynamicObject.get(prop.getName()) != null ? dynamicObject.get(prop.getName()) : "";
            if (tmpPropValue2 instanceof DynamicObject) {
                tmpPropValue2 = dynamicObject.getDynamicObject(prop.getName()).getString("id");
            } else if (tmpPropValue2 instanceof DynamicObjectCollection) {
                return;
            }
            if (!HRStringUtils.equalsIgnoreCase(String.valueOf(tmpPropValue1), String.valueOf(tmpPropValue2))) {
                subFlag.set(false);
                return;
            }
        });
    }

    /**
     * 功能描述: 元数据校验
     */
    public boolean checkEntityMetadata(String number) {
        // Returns false for an empty number, a null metadata lookup, or a lookup that throws; the
        // exception is logged by message only and is not rethrown.
        boolean checkFlag = false;
        try{
            if (HRStringUtils.isNotEmpty(number) && EntityMetadataCache.getDataEntityType(number) != null) {
                checkFlag = true;
            }
        }catch (Exception ex){
            LOG.error(ex.getMessage());
        }
        return checkFlag;
    }
}
