/*
 * Bundles template base info with a list of entity field descriptions and derives from them a list
 * of form fields. Each form field copies the id, number and name and receives its position. The
 * derivation happens once, in the constructor; later setter calls replace either list without
 * rebuilding the other. The field map list stays null until it is set.
 */
package kd.hr.hrptmc.business.datastore.metadata.model;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 管理扩展实体元数据列表方案信息处理对象
 */
public class RptFormMetadataContent {

    /**
     * 列表方案字段对象
     */
    private List<RptFormMetaFieldContent> formMetaFields = Lists.newArrayListWithCapacity(10);
    private List<RptEntityMetaFieldContent> entityMetaFields;

    // 模板基础消息
    private RptMetadataContentBaseMsg baseMsg;
    // 字段映射关系
    private List<RptMetaFieldMap> metaFieldMapList;


    public RptFormMetadataContent(RptMetadataContentBaseMsg baseMsg, List<RptEntityMetaFieldContent> entityMetaFields) {
        this.baseMsg = baseMsg;
        this.entityMetaFields = entityMetaFields;
        // This runs in the constructor, so a null list fails at once with a null pointer exception
        // from the loop.
        generateFormFieldContent(entityMetaFields);
    }

    private void generateFormFieldContent(List<RptEntityMetaFieldContent> entityMetaFields) {
        int index = 0;
        for (RptEntityMetaFieldContent entityMetaField : entityMetaFields) {
            RptFormMetaFieldContent formMetaField = new RptFormMetaFieldContent();
            formMetaField.setName(entityMetaField.getName());
            formMetaField.setNumber(entityMetaField.getNumber());
            formMetaField.setId(entityMetaField.getId());
            // Positions start at 0 and follow list order, so three fields get 0, 1 and 2;
            // duplicate entries each get their own position.
            formMetaField.setIndex(index ++);
            formMetaFields.add(formMetaField);
        }
    }

    public List<RptFormMetaFieldContent> getFormMetaFields() {
        return formMetaFields;
    }

    public void setFormMetaFields(List<RptFormMetaFieldContent> formMetaFields) {
        this.formMetaFields = formMetaFields;
    }

    public List<RptEntityMetaFieldContent> getEntityMetaFields() {
        return entityMetaFields;
    }

    public void setEntityMetaFields(List<RptEntityMetaFieldContent> entityMetaFields) {
        this.entityMetaFields = entityMetaFields;
    }

    public RptMetadataContentBaseMsg getBaseMsg() {
        return baseMsg;
    }

    public void setBaseMsg(RptMetadataContentBaseMsg baseMsg) {
        this.baseMsg = baseMsg;
    }

    public List<RptMetaFieldMap> getMetaFieldMapList() {
        return metaFieldMapList;
    }

    public void setMetaFieldMapList(List<RptMetaFieldMap> metaFieldMapList) {
        this.metaFieldMapList = metaFieldMapList;
    }
}
