// Stand-in for the HR module's AnalyseObjectUtil (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.labelandreport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AddressProp;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * Analysis object field helpers. A field alias is the entity alias followed by the property path,
 * e.g. "hrpi_person.gender.name" or "hrpi_depempδ1.position.number"; a trailing "δN" marks the
 * N-th use of the same field, a "!kind" suffix a date split. Aliases are resolved against the
 * entity metadata: each base data property on the way leads into its base data entity.
 */
public class AnalyseObjectUtil {

    /** The admin org base data entity; base data fields on it have the admin org complex type. */
    static final String ADMIN_ORG_ENTITY = "haos_adminorghr";

    private AnalyseObjectUtil() {
    }

    /** True for the base data, history base data and admin org complex types. */
    public static boolean isBaseDataType(String complexType) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType);
    }

    /** True for the combo and multi-select combo control types. */
    public static boolean isEnumType(String controlType) {
        return FieldControlType.COMBO.getValue().equals(controlType)
                || FieldControlType.MUL_COMBO.getValue().equals(controlType);
    }

    /** A plain copy of a (stored) multi-language value; null stays null. */
    public static LocaleString getLocaleString(LocaleString value) {
        if (value == null) {
            return null;
        }
        LocaleString copy = new LocaleString();
        copy.putAll(value);
        return copy;
    }

    /**
     * Position of the "δN" use marker at the end of an alias (the last δ followed only by digits),
     * or -1 when there is none.
     */
    public static int getFieldAliasSplitIndex(String fieldAlias) {
        if (fieldAlias == null) {
            return -1;
        }
        int index = fieldAlias.lastIndexOf('δ');
        if (index <= 0 || index == fieldAlias.length() - 1) {
            return -1;
        }
        for (int i = index + 1; i < fieldAlias.length(); i++) {
            if (!Character.isDigit(fieldAlias.charAt(i))) {
                return -1;
            }
        }
        return index;
    }

    /** The alias without its trailing "δN" use marker: "org.nameδ2" gives "org.name". */
    public static String getOriginFieldAlias(String fieldAlias) {
        int index = getFieldAliasSplitIndex(fieldAlias);
        return index < 0 ? fieldAlias : fieldAlias.substring(0, index);
    }

    /** The property an alias ends on, or null when it does not resolve. */
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNumber, String fieldAlias,
                                                                 MainEntityTypeUtil entityTypeUtil) {
        Resolved resolved = resolve(entityNumber, fieldAlias, entityTypeUtil);
        return resolved == null ? null : resolved.property;
    }

    /**
     * The base data entity of a base data field alias: the referenced entity of the property the
     * alias ends on, or else of the last base data property on its way ("org.name" gives org's
     * entity). Null when there is none.
     */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias,
                                                       MainEntityTypeUtil entityTypeUtil) {
        Resolved resolved = resolve(entityNumber, fieldAlias, entityTypeUtil);
        return resolved == null ? null : resolved.baseDataNum();
    }

    /**
     * The base data entity ("baseDataNum") and the type of its primary key ("pkType": "long" or
     * "string") for a base data field alias; both null when the alias does not resolve.
     */
    public static Map<String, String> parseFieldAliasGetBaseDataNumAndPkType(String entityNumber, String fieldAlias,
                                                                              MainEntityTypeUtil entityTypeUtil) {
        Map<String, String> result = new HashMap<>(4);
        Resolved resolved = resolve(entityNumber, fieldAlias, entityTypeUtil);
        String baseDataNum = resolved == null ? null : resolved.baseDataNum();
        result.put("baseDataNum", baseDataNum);
        String pkType = null;
        if (baseDataNum != null) {
            DynamicObjectType refType = resolved.property instanceof BasedataProp
                    ? refType((BasedataProp) resolved.property, entityTypeUtil)
                    : resolved.refType != null ? resolved.refType : resolved.pkOwner;
            pkType = pkType(refType);
        }
        result.put("pkType", pkType);
        return result;
    }

    /**
     * Sets each field's control type from its metadata. A base data sub-field (id, number, name)
     * takes the control type of its base data property. Fields that do not resolve keep theirs.
     */
    public static void setFieldControlType(List<? extends QueryFieldCommonBo> queryFields) {
        if (queryFields == null) {
            return;
        }
        MainEntityTypeUtil util = new MainEntityTypeUtil();
        for (QueryFieldCommonBo field : queryFields) {
            Resolved resolved = resolve(field.getEntityNumber(), field.getFieldAlias(), util);
            if (resolved == null) {
                continue;
            }
            IDataEntityProperty source = resolved.property;
            if (resolved.refProp != null && !(source instanceof BasedataProp) && isRefSubField(resolved.lastName)) {
                source = resolved.refProp;
            }
            String controlType = controlType(source);
            if (controlType != null) {
                field.setControlType(controlType);
            }
        }
    }

    // ---- metadata helpers shared by this package ----

    /** Result of resolving an alias: the final property and the last base data hop. */
    static final class Resolved {
        IDataEntityProperty property;
        String lastName;
        IDataEntityProperty refProp;
        DynamicObjectType refType;
        DynamicObjectType pkOwner;

        String baseDataNum() {
            if (property instanceof BasedataProp) {
                return ((BasedataProp) property).getBaseEntityId();
            }
            if (property instanceof MulBasedataProp) {
                return ((MulBasedataProp) property).getBaseEntityId();
            }
            if (refProp instanceof BasedataProp) {
                return ((BasedataProp) refProp).getBaseEntityId();
            }
            if (refProp instanceof MulBasedataProp) {
                return ((MulBasedataProp) refProp).getBaseEntityId();
            }
            return pkOwner == null ? null : pkOwner.getName();
        }
    }

    /** True for the "x_id" companion of a base data property x (not a field of its own). */
    static boolean isRefIdProperty(DynamicObjectType type, IDataEntityProperty prop) {
        String name = prop.getName();
        if (name == null || !name.endsWith("_id") || name.length() <= 3) {
            return false;
        }
        IDataEntityProperty owner = property(type, name.substring(0, name.length() - 3));
        return owner instanceof BasedataProp || owner instanceof MulBasedataProp;
    }

    static boolean isRefSubField(String name) {
        return "id".equals(name) || "number".equals(name) || "name".equals(name);
    }

    static Resolved resolve(String entityNumber, String fieldAlias, MainEntityTypeUtil util) {
        if (entityNumber == null || fieldAlias == null || fieldAlias.isEmpty()) {
            return null;
        }
        DynamicObjectType type = entityType(entityNumber, util);
        if (type == null) {
            return null;
        }
        String alias = getOriginFieldAlias(fieldAlias);
        int bang = alias.indexOf('!');
        if (bang > 0) {
            alias = alias.substring(0, bang);
        }
        String[] parts = alias.split("\\.");
        int start = 0;
        if (parts.length > 1) {
            String first = parts[0];
            int delta = first.indexOf('δ');
            String firstEntity = delta > 0 ? first.substring(0, delta) : first;
            if (firstEntity.equals(entityNumber) || property(type, first) == null) {
                start = 1;
            }
        }
        Resolved resolved = new Resolved();
        for (int i = start; i < parts.length; i++) {
            String name = parts[i];
            boolean last = i == parts.length - 1;
            IDataEntityProperty prop = property(type, name);
            if (last) {
                if (prop == null && "id".equals(name)) {
                    prop = type.getPrimaryKey();
                }
                if (prop == null) {
                    return null;
                }
                resolved.property = prop;
                resolved.lastName = name;
                if (resolved.refProp == null && prop == type.getPrimaryKey()) {
                    // the id of a joined entity itself refers to that entity
                    resolved.pkOwner = type;
                }
                return resolved;
            }
            if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                DynamicObjectType next = prop instanceof BasedataProp ? refType((BasedataProp) prop, util)
                        : refType((MulBasedataProp) prop, util);
                if (next == null) {
                    return null;
                }
                resolved.refProp = prop;
                resolved.refType = next;
                type = next;
            }
            // other segments (entries) stay on the same entity: its fields include the entries' ones
        }
        return null;
    }

    static DynamicObjectType entityType(String entityNumber, MainEntityTypeUtil util) {
        try {
            return (util == null ? new MainEntityTypeUtil() : util).getMainEntityType(entityNumber);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A property of the type, or (for an entity) of one of its entries. */
    static IDataEntityProperty property(DynamicObjectType type, String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null && type instanceof MainEntityType) {
            prop = ((MainEntityType) type).getAllFields().get(name);
        }
        return prop;
    }

    static DynamicObjectType refType(BasedataProp prop, MainEntityTypeUtil util) {
        DynamicObjectType type = prop.getBaseEntityId() == null ? null : entityType(prop.getBaseEntityId(), util);
        return type != null ? type : prop.getComplexType();
    }

    static DynamicObjectType refType(MulBasedataProp prop, MainEntityTypeUtil util) {
        DynamicObjectType type = prop.getBaseEntityId() == null ? null : entityType(prop.getBaseEntityId(), util);
        return type != null ? type : prop.getComplexType();
    }

    /** "string" for a text primary key, else "long". */
    static String pkType(DynamicObjectType type) {
        if (type == null) {
            return null;
        }
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk != null && (pk instanceof TextProp || pk.getPropertyType() == String.class)) {
            return "string";
        }
        return "long";
    }

    /** The complex type of a property: base data kinds for references, normal otherwise. */
    static String complexType(IDataEntityProperty prop) {
        if (prop instanceof HisModelBasedataProp) {
            return FieldComplexType.HIS_BASE_DATA.getValue();
        }
        if (prop instanceof BasedataProp) {
            return ADMIN_ORG_ENTITY.equals(((BasedataProp) prop).getBaseEntityId())
                    ? FieldComplexType.ADMIN_ORG.getValue() : FieldComplexType.BASE_DATA.getValue();
        }
        if (prop instanceof MulBasedataProp) {
            return FieldComplexType.BASE_DATA.getValue();
        }
        return FieldComplexType.NORMAL.getValue();
    }

    /** The control type of a property by its kind; null when unknown. */
    static String controlType(IDataEntityProperty prop) {
        FieldControlType type;
        if (prop == null) {
            return null;
        } else if (prop instanceof HisModelBasedataProp) {
            type = FieldControlType.HIS_BASE_DATA;
        } else if (prop instanceof OrgProp) {
            type = FieldControlType.ORG;
        } else if (prop instanceof UserProp) {
            type = FieldControlType.USER;
        } else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            type = FieldControlType.BASE_DATA;
        } else if (prop instanceof MulComboProp) {
            type = FieldControlType.MUL_COMBO;
        } else if (prop instanceof ComboProp) {
            type = FieldControlType.COMBO;
        } else if (prop instanceof BooleanProp) {
            type = FieldControlType.CHECKBOX;
        } else if (prop instanceof DateTimeProp) {
            type = FieldControlType.DATE_TIME;
        } else if (prop instanceof DateProp) {
            type = FieldControlType.DATE;
        } else if (prop instanceof TimeProp) {
            type = FieldControlType.TIME;
        } else if (prop instanceof DecimalProp) {
            type = FieldControlType.DECIMAL;
        } else if (prop instanceof IntegerProp) {
            type = FieldControlType.INTEGER;
        } else if (prop instanceof LongProp || prop instanceof BigIntProp) {
            type = FieldControlType.BIGINT;
        } else if (prop instanceof MuliLangTextProp) {
            type = FieldControlType.MUL_LANG_TEXT;
        } else if (prop instanceof LargeTextProp) {
            type = FieldControlType.LARGE_TEXT;
        } else if (prop instanceof AddressProp) {
            type = FieldControlType.ADDRESS;
        } else if (prop instanceof AdminDivisionProp) {
            type = FieldControlType.ADMIN_DIVISION;
        } else if (prop instanceof TextProp) {
            type = FieldControlType.TEXT;
        } else {
            type = FieldControlType.OTHER;
        }
        return type.getValue();
    }

    /** The value type key of a property (a reference gives its primary key's type). */
    static String valueType(IDataEntityProperty prop, DynamicObjectType refType) {
        DataTypeEnum type;
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            return "string".equals(pkType(refType)) ? DataTypeEnum.STRING.getDataTypeKey() : DataTypeEnum.LONG.getDataTypeKey();
        } else if (prop instanceof BooleanProp) {
            type = DataTypeEnum.BOOLEAN;
        } else if (prop instanceof DateTimeProp || prop instanceof DateProp) {
            type = DataTypeEnum.DATETIME;
        } else if (prop instanceof DecimalProp) {
            type = DataTypeEnum.BIGDECIMAL;
        } else if (prop instanceof IntegerProp) {
            type = DataTypeEnum.INTEGER;
        } else if (prop instanceof LongProp || prop instanceof BigIntProp) {
            type = DataTypeEnum.LONG;
        } else {
            Class<?> javaType = prop == null ? null : prop.getPropertyType();
            if (javaType == Long.class || javaType == long.class) {
                type = DataTypeEnum.LONG;
            } else if (javaType == Integer.class || javaType == int.class) {
                type = DataTypeEnum.INTEGER;
            } else {
                type = DataTypeEnum.STRING;
            }
        }
        return type.getDataTypeKey();
    }
}
