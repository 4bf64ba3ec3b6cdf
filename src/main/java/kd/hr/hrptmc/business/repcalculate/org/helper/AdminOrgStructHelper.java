/*
 * Finds the structure-project ids configured for one entity field by calling the haos
 * batchQueryStructProConfig service. It wraps the three inputs in a nested request map and keeps
 * only response rows whose entity type, base data type and prop key exactly match the inputs. It
 * returns the default id 1010 when any input is empty or no structure project matches.
 */
package kd.hr.hrptmc.business.repcalculate.org.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description:   获取架构id
 * @Title: AdminOrgStructHelper
 */
public class AdminOrgStructHelper {

    public static Set<Long> getAdminOrgStructIds(String entityNumber, String fieldEntityBDNumber, String fieldNumber) {

        // Any blank argument short-circuits to the default set without calling the service.
        if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(fieldEntityBDNumber)
                ||  HRStringUtils.isEmpty(fieldNumber)) {
            return Sets.newHashSet(1010L);
        }

        // The request looks like {entityNumber: {propkey: [fieldNumber], baseDataType:
        // [fieldEntityBDNumber], needToAllAreasStructProject: true}}.
        Map<String, Map<String, Object>> structConfigParam = Maps.newHashMapWithExpectedSize(1);
        structConfigParam.putIfAbsent(entityNumber, Maps.newHashMapWithExpectedSize(1));
        Map<String, Object> propMap = structConfigParam.get(entityNumber);
        propMap.putIfAbsent("propkey", Lists.newArrayListWithExpectedSize(1));
        List<Object> propKeyList = (List<Object>) propMap.get("propkey");
        propKeyList.add(fieldNumber);
        propMap.putIfAbsent("baseDataType", Lists.newArrayListWithExpectedSize(1));
        List<Object> baseDataTypeList = (List<Object>) propMap.get("baseDataType");
        baseDataTypeList.add(fieldEntityBDNumber);
        propMap.put("needToAllAreasStructProject",true);

        List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStructProjectService",
                "batchQueryStructProConfig", new Object[] {structConfigParam});

        Set<Long> structureIds = Sets.newHashSetWithExpectedSize(16);
        for (Map<String, Object> dataMap : viewUseConfig) {

            // String.valueOf turns a missing value into "null", so such rows simply fail the match
            // below.
            String entityType = String.valueOf(dataMap.get("entitytype"));
            String baseDataType = String.valueOf(dataMap.get("baseDataType"));
            String propKey = String.valueOf(dataMap.get("propkey"));

            if (entityNumber.equals(entityType) && fieldEntityBDNumber.equals(baseDataType) && fieldNumber.equals(propKey)) {

                List<Map<String, Object>> structProjects = (List<Map<String, Object>>) dataMap.get("structproject");
                for (Map<String, Object> structProject : structProjects) {
                    // The id is parsed from its string form, so both Long and numeric-string ids
                    // are accepted; a non-numeric id throws NumberFormatException.
                    structureIds.add(Long.parseLong(String.valueOf(structProject.get("id"))));
                }

            }
        }

        // A matching config with an empty structproject list also ends up with the default id.
        if (structureIds.isEmpty()) {
            structureIds.add(1010L);
        }

        return structureIds;
    }

}
