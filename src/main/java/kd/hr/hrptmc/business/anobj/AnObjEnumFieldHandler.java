/*
 * Builds the list of allowed values for an enum field of an analysis object, depending on where
 * the object's data comes from. Objects of type template or multientity read the combo items of
 * the field's property from entity metadata through the shared MainEntityTypeUtil. Objects of type
 * filesource instead use enum values that each constructor loads once from the object's
 * file-source table into a map keyed by field name. The constructors set the object type first,
 * then the table name, then load the map, since each step depends on the one before. For any other
 * object type getEnumItems returns an empty list.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.filesource.FileSourceTableMsgService;
import kd.hr.hrptmc.business.filesource.ReportFileSourceService;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;

/**
 * 分析对象枚举信息解析
 */
public class AnObjEnumFieldHandler implements AnalyseObjectConstants {

    private static final Log LOGGER = LogFactory.getLog(AnObjEnumFieldHandler.class);

    /**
     * 分析对象来源
     */
    private final String objectType;

    /**
     * Set only for filesource objects; used to query their enum rows.
     */
    private String fileSourceTableName;

    /**
     * 文件来源的枚举字段和枚举值
     * <br/> key 字段名称、 value: 枚举值列表
     */
    private final Map<String, List<AnObjEnumItem>> fileSourceEnumItems = Maps.newHashMapWithExpectedSize(16);

    /**
     * 主表类型工具类
     */
    private final MainEntityTypeUtil mainEntityTypeUtil;

    /**
     * Takes the type as stored, so an empty objecttype matches neither the entity nor the
     * filesource branch of getEnumItems.
     */
    public AnObjEnumFieldHandler(long anObjId, MainEntityTypeUtil mainEntityTypeUtil) {
        DynamicObject anObjDy = AnalyseObjectService.getInstance().getAnObjDy(anObjId);
        this.objectType = anObjDy.getString("objecttype");
        setFileSourceTableName(anObjId);
        queryFileSourceEnumItems();
        this.mainEntityTypeUtil = mainEntityTypeUtil;
    }

    public AnObjEnumFieldHandler(DynamicObject anObjDy, MainEntityTypeUtil mainEntityTypeUtil) {
        // An empty objecttype is treated as multientity here, unlike in the other constructors.
        this.objectType = HRStringUtils.isEmpty(anObjDy.getString("objecttype"))
                ? "multientity" : anObjDy.getString("objecttype");
        setFileSourceTableName(anObjDy.getLong("id"));
        queryFileSourceEnumItems();
        this.mainEntityTypeUtil = mainEntityTypeUtil;
    }

    public AnObjEnumFieldHandler(long anObjId, String objectType, MainEntityTypeUtil mainEntityTypeUtil) {
        this.objectType = objectType;
        setFileSourceTableName(anObjId);
        queryFileSourceEnumItems();
        this.mainEntityTypeUtil = mainEntityTypeUtil;
    }

    /**
     * 获取枚举字段的枚举值列表
     *
     * @param queryFieldBo QueryFieldCommonBo
     * @return List Of AnObjEnumItem
     */
    public List<AnObjEnumItem> getEnumItems(QueryFieldCommonBo queryFieldBo) {
        // A null field gives an empty list rather than null.
        if (queryFieldBo == null) {
            return Lists.newArrayListWithExpectedSize(1);
        }

        List<AnObjEnumItem> anObjEnumItems = Lists.newArrayListWithCapacity(10);
        // 以下假设字段是枚举字段时进行处理
        if (isEntityAnObjType()) {
            String enumBaseDataNum = queryFieldBo.getBaseDataNum();
            // Without a base-data number, the enum property is looked up on the field's own
            // entity.
            if (enumBaseDataNum == null) {
                enumBaseDataNum = queryFieldBo.getEntityNumber();
            }
            String fieldAlias = queryFieldBo.getFieldAlias();
            // Only the segment after the last dot names the property, e.g. "org.status" becomes
            // "status".
            if (fieldAlias.contains(".")) {
                fieldAlias = fieldAlias.substring(fieldAlias.lastIndexOf(".") + 1);
            }
            anObjEnumItems = getEnumItemsForAnObj(enumBaseDataNum, fieldAlias);
        } else if (HRStringUtils.equals(objectType, "filesource")) {
            // File sources key their enums by the full alias, so no trimming is done; a field
            // without enum rows yields null here.
            anObjEnumItems = getEnumItemsForFileSource(queryFieldBo.getFieldAlias());
        }

        return anObjEnumItems;
    }

    /**
     * 根据字段别名和实体标识获取枚举项
     *
     * @param fieldAlias 字段名称
     * @param entityNumber 实体标识
     * @return 枚举项列表
     */
    public List<AnObjEnumItem> getEnumItems(String fieldAlias, String entityNumber) {
        List<AnObjEnumItem> anObjEnumItems = Lists.newArrayListWithCapacity(10);

        // 以下假设字段是枚举字段时进行处理
        if (isEntityAnObjType()) {
            // The property is resolved from the full alias against the entity, then mapped to
            // items the same way as for a bare property.
            IDataEntityProperty property = AnalyseObjectUtil.parseFieldAliasGetProperty(entityNumber, fieldAlias, mainEntityTypeUtil);
            anObjEnumItems = getEnumItems(property);
        } else if (HRStringUtils.equals(objectType, "filesource")) {
            anObjEnumItems = getEnumItemsForFileSource(fieldAlias);
        }

        return anObjEnumItems;
    }

    /**
     * 获取实体类型分析对象的枚举字段的可取值列表
     *
     * @param enumBaseDataNum 枚举基础资料实体标识
     * @param fieldNum        枚举字段字段名称
     * @return List Of AnObjEnumItem
     */
    private List<AnObjEnumItem> getEnumItemsForAnObj(String enumBaseDataNum, String fieldNum) {
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(enumBaseDataNum);
        // A field name absent from the entity gives a null property, which the next call turns
        // into an empty list.
        IDataEntityProperty property = dataEntityType.getAllFields().get(fieldNum);

        return getEnumItems(property);
    }

    /**
     * 获取枚举字段的枚举值列表，仅ComboProp类型的属性有枚举值
     *
     * @param property IDataEntityProperty
     * @return List Of AnObjEnumItem
     */
    public List<AnObjEnumItem> getEnumItems(IDataEntityProperty property) {
        List<AnObjEnumItem> anObjEnumItems = Lists.newArrayListWithCapacity(10);
        // 以下假设字段是枚举字段时进行处理
        if (property instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();

            for (ValueMapItem comboItem : comboItems) {
                AnObjEnumItem item = new AnObjEnumItem();
                // Name and value are copied from each combo item in order, keeping the localized
                // label and the stored value.
                item.setName(comboItem.getName());
                item.setValue(comboItem.getValue());

                anObjEnumItems.add(item);
            }
        }

        return anObjEnumItems;
    }

    /**
     * 文件来源中查询字段的枚举 不为空说明字段为枚举字段
     *
     * @param fieldAlias 字段别名
     * @return 枚举项
     */
    public List<AnObjEnumItem> getEnumItemsForFileSource(String fieldAlias) {
        // Returns null, not an empty list, when the field has no enum rows or the object is not
        // filesource.
        return this.fileSourceEnumItems.get(fieldAlias);
    }

    /**
     * 查询文件来源分析对象对应的表名
     */
    private void setFileSourceTableName(long anObjId) {
        if (HRStringUtils.equals(objectType, "filesource")) {
            this.fileSourceTableName = FileSourceTableMsgService.getInstance().queryTableName(anObjId);
        }
    }

    private void queryFileSourceEnumItems() {
        if (HRStringUtils.equals(objectType, "filesource")) {
            DynamicObjectCollection enumDys = ReportFileSourceService.getInstance().queryEnums(this.fileSourceTableName);
            // Rows are grouped by field name, e.g. rows (gender, M) and (gender, F) become gender
            // -> [M, F], each item using the enum string as both value and name.
            Map<String, List<DynamicObject>> enumDyMap = enumDys.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getString("fieldname")));
            enumDyMap.forEach((fieldName, enumDyCol) -> {
                // The map is empty when this runs from a constructor, so each field gets a new
                // list and putIfAbsent stores it.
                List<AnObjEnumItem> enumItems = this.fileSourceEnumItems.getOrDefault(fieldName, Lists.newArrayListWithCapacity(10));
                for (DynamicObject enumDy : enumDyCol) {
                    AnObjEnumItem item = new AnObjEnumItem();
                    String enumValue = enumDy.getString("enum");
                    item.setName(new LocaleString(enumValue));
                    item.setValue(enumValue);
                    enumItems.add(item);
                }
                this.fileSourceEnumItems.putIfAbsent(fieldName, enumItems);
            });
        }
    }

    private boolean isEntityAnObjType() {
        // Both template and multientity objects read enums from entity metadata; the comparison is
        // by exact string.
        return HRStringUtils.equals(objectType, "template") || HRStringUtils.equals(objectType, "multientity");
    }

    /**
     * 枚举项，组合枚举值字段
     */
    public static class AnObjEnumItem {
        /**
         * Localized label shown for the value; file-source items reuse the value text as their
         * label.
         */
        private LocaleString name;

        private String value;

        public LocaleString getName() {
            return name;
        }

        public void setName(LocaleString name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
