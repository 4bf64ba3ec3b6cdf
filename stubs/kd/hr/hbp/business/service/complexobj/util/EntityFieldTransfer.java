// Stand-in for the HR module's query field to entity field resolution (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlParser;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * Resolves the entity fields (field type "1") of a complex-object context against entity
 * metadata: which entity and property each alias reads, its kind, and combo captions.
 */
public class EntityFieldTransfer {

    private final KSqlParser parser;

    private final HRComplexObjContext context;

    public EntityFieldTransfer(KSqlParser parser, HRComplexObjContext context) {
        this.parser = parser;
        this.context = context;
    }

    /**
     * Resolves every entity field once per alias. Fills aliasPathMap (alias to full path),
     * selectPaths (full paths to read) and comboAliases (aliases of combo fields).
     */
    public List<EntityFieldInfo> transfer(Map<String, String> aliasPathMap, Set<String> selectPaths, Set<String> comboAliases) {
        List<EntityFieldInfo> result = new ArrayList<>(16);
        Set<String> seen = new HashSet<>(16);
        List<HRComplexObjFieldInfo> fields = new ArrayList<>(16);
        if (context.getComplexObjFieldInfoList() != null) {
            fields.addAll(context.getComplexObjFieldInfoList());
        }
        if (context.getGroupFieldList() != null) {
            fields.addAll(context.getGroupFieldList());
        }
        for (HRComplexObjFieldInfo field : fields) {
            if (!"1".equals(field.getFieldType()) || field.getAlias() == null || !seen.add(field.getAlias())) {
                continue;
            }
            String fullPath = field.getFullPath() == null ? field.getAlias() : field.getFullPath();
            EntityFieldInfo info = resolve(parser, field.getAlias(), fullPath);
            if (info.getDataType() == null || field.getDataType() != null) {
                info.setDataType(field.getDataType());
            }
            result.add(info);
            if (aliasPathMap != null) {
                aliasPathMap.put(field.getAlias(), fullPath);
            }
            if (selectPaths != null) {
                selectPaths.add(KSqlParser.basePath(fullPath));
            }
            if (comboAliases != null && info.isCombo()) {
                comboAliases.add(field.getAlias());
            }
        }
        return result;
    }

    /** Resolves one path; a path that metadata does not know gives a plain field info. */
    public static EntityFieldInfo resolve(KSqlParser parser, String alias, String fullPath) {
        String[] parsed = parser.parsePath(fullPath);
        EntityFieldInfo info = new EntityFieldInfo();
        info.setAlias(alias);
        info.setFullPath(fullPath);
        info.setEntityKey(parsed[0]);
        info.setEntityNumber(parser.getEntityNumber(parsed[0]));
        info.setPropertyPath(parsed[1]);
        IDataEntityProperty property = findProperty(info.getEntityNumber(), parsed[1]);
        describe(info, property);
        return info;
    }

    /** The property a dotted path ends at, walking references and entries; null when unknown. */
    public static IDataEntityProperty findProperty(String entityNumber, String propertyPath) {
        if (entityNumber == null || propertyPath == null || !EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObjectType type = mainType;
        IDataEntityProperty property = null;
        String[] segments = propertyPath.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            if (type == null) {
                return null;
            }
            property = type.getProperty(segments[i]);
            if (property == null && i == 0 && mainType.getAllEntities() != null) {
                DynamicObjectType entryType = mainType.getAllEntities().get(segments[i]);
                if (entryType != null) {
                    type = entryType;
                    continue;
                }
            }
            if (property == null) {
                return null;
            }
            if (i < segments.length - 1) {
                if (property instanceof DynamicComplexProperty) {
                    type = ((DynamicComplexProperty) property).getComplexType();
                } else if (property instanceof DynamicCollectionProperty) {
                    type = ((DynamicCollectionProperty) property).getItemType();
                } else {
                    return null;
                }
            }
        }
        return property;
    }

    private static void describe(EntityFieldInfo info, IDataEntityProperty property) {
        if (property == null) {
            return;
        }
        if (property instanceof ComboProp) {
            info.setControlType(property instanceof MulComboProp ? FieldControlType.MUL_COMBO : FieldControlType.COMBO);
            info.setDataType(DataTypeEnum.STRING);
            Map<String, String> items = new LinkedHashMap<>(8);
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            if (comboItems != null) {
                for (ValueMapItem item : comboItems) {
                    LocaleString name = item.getName();
                    String caption = name == null ? null : name.getLocaleValue();
                    items.put(item.getValue(), caption == null ? item.getValue() : caption);
                }
            }
            info.setComboItems(items);
        } else if (property instanceof BooleanProp) {
            info.setControlType(FieldControlType.CHECKBOX);
            info.setDataType(DataTypeEnum.BOOLEAN);
        } else if (property instanceof DateTimeProp || property instanceof DateProp) {
            info.setControlType(property instanceof DateProp ? FieldControlType.DATE : FieldControlType.DATE_TIME);
            info.setDataType(DataTypeEnum.DATETIME);
        } else if (property instanceof DecimalProp) {
            info.setControlType(FieldControlType.DECIMAL);
            info.setDataType(DataTypeEnum.BIGDECIMAL);
        } else if (property instanceof IntegerProp) {
            info.setControlType(FieldControlType.INTEGER);
            info.setDataType(DataTypeEnum.INTEGER);
        } else if (property instanceof BigIntProp || property instanceof LongProp) {
            info.setControlType(FieldControlType.BIGINT);
            info.setDataType(DataTypeEnum.LONG);
        } else if (property instanceof OrgProp) {
            info.setControlType(FieldControlType.ORG);
            info.setComplexType(FieldComplexType.ADMIN_ORG);
            info.setBaseDataNumber(((OrgProp) property).getComplexType() == null ? null
                    : ((OrgProp) property).getComplexType().getName());
        } else if (property instanceof BasedataProp) {
            info.setControlType(FieldControlType.BASE_DATA);
            info.setComplexType(FieldComplexType.BASE_DATA);
            info.setBaseDataNumber(((BasedataProp) property).getComplexType() == null ? null
                    : ((BasedataProp) property).getComplexType().getName());
        } else {
            info.setControlType(FieldControlType.TEXT);
        }
    }
}
