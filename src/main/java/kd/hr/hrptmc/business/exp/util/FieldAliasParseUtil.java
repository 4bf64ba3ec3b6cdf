/*
 * Resolves a dotted field alias to the number of the entity that holds its last segment. If the
 * first segment is a key in relEntityMap, the walk starts at the mapped entity. Otherwise it
 * starts at the main entity. getParentEntityNumber then steps through complex properties one
 * segment at a time. It returns null when the alias stays on the starting entity or ends on a
 * combo property.
 */
package kd.hr.hrptmc.business.exp.util;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class FieldAliasParseUtil {
    /**
     * Returns null for an empty entity number or alias. For example, "rel.dept.name" with rel
     * mapped to X starts at X with the segments ["dept","name"].
     */
    public static String getBdPropEntityNumber(String mainEntityNumber, Map<String, String> relEntityMap, String fieldAlias, MainEntityTypeUtil entityTypeUtil) {
        if (HRStringUtils.isEmpty(mainEntityNumber) || HRStringUtils.isEmpty(fieldAlias))
            return null;
        String[] split = fieldAlias.split("\\.");
        String curEntityNumber = mainEntityNumber;
        if (relEntityMap != null && relEntityMap.containsKey(split[0])) {
            curEntityNumber = relEntityMap.get(split[0]);
            //去除关联别名
            split = Arrays.copyOfRange(split, 1, split.length);
        }
        return getParentEntityNumber(curEntityNumber, split, entityTypeUtil, true);
    }

    /**
     * Looks up the first segment on curEntityNumber. A complex property moves to its complex type
     * and, if more segments remain, recurses with isHost false. A combo property gives null. When
     * the code falls through, the starting level returns null and any deeper level returns the
     * entity it reached. So "dept.name", where dept is complex and name is plain, yields dept's
     * complex type name, while a one-segment alias yields null.
     */
    private static String getParentEntityNumber(String curEntityNumber, String[] propSplit, MainEntityTypeUtil entityTypeUtil, boolean isHost) {
        if (propSplit == null || HRStringUtils.isEmpty(curEntityNumber))
            return null;
        String firstProp = propSplit[0];
        MainEntityType entityType = entityTypeUtil.getMainEntityType(curEntityNumber);
        DynamicProperty property = entityType.getProperty(firstProp);
        if (property instanceof DynamicComplexProperty) {
            DynamicComplexProperty complexProperty = (DynamicComplexProperty) property;
            curEntityNumber = complexProperty.getComplexType().getName();
            if (propSplit.length > 1) {
                propSplit = Arrays.copyOfRange(propSplit, 1, propSplit.length);
                return getParentEntityNumber(curEntityNumber, propSplit, entityTypeUtil, false);
            }
        } else if (property instanceof ComboProp) {
            return null;
        }

        if(isHost)
            return null;
        else
            return curEntityNumber;
    }
}
