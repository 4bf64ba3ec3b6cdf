// Stand-in for the HR module's HRMServiceHelper (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * Calls into other HR applications' services, answered from the rows in the store:
 * <ul>
 * <li>haos IHAOSStructProjectService: org structures from haos_adminorghrstruct rows
 * (structproject, adminorg and parentorg referencing haos_adminorghr, structlongnumber with levels
 * separated by "!"); structure configuration from haos_structproconfig rows (entitytype,
 * basedatatype, propkey, structproject).</li>
 * <li>hrcs permission services: data permission rows of hrcs_userdataperm (user, entitytype,
 * propkey, compare, value: comma-separated values, "*" for all). An entity or field without rows
 * for the user is not restricted.</li>
 * <li>hrcs IHRCSDynamicFormControlService: the hrcs_dynaformctrl rows, by entitytype (the entity
 * number).</li>
 * </ul>
 * Dates passed to these calls are not used: the rows are taken as they are now.
 */
public class HRMServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRMServiceHelper.class);

    static final String STRUCT_ENTITY = "haos_adminorghrstruct";
    static final String STRUCT_CONFIG_ENTITY = "haos_structproconfig";
    static final String DATA_PERM_ENTITY = "hrcs_userdataperm";
    static final String FORM_CONTROL_ENTITY = "hrcs_dynaformctrl";
    private static final String SEPARATOR = "!";

    private HRMServiceHelper() {
    }

    /**
     * This stub answers only the service and method pairs listed below, from rows in the local
     * store, and throws KDBizException for any other pair, whereas the real helper passes the call
     * on to the named application's service.
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        String key = serviceName + "." + methodName;
        switch (key) {
            case "IHAOSStructProjectService.queryStructInfoByProIdAndLevel":
                return queryStructInfoByProIdAndLevel(ids(arg(args, 0)), toLong(arg(args, 2)), toInt(arg(args, 3), 15));
            case "IHAOSStructProjectService.queryStructInfoByProId":
                return queryStructInfoByProId(ids(arg(args, 0)), toLong(arg(args, 2)), Boolean.TRUE.equals(arg(args, 3)));
            case "IHAOSStructProjectService.batchQueryStructProConfig":
                return batchQueryStructProConfig(arg(args, 0));
            case "IHRCSBizDataPermissionService.getAuthorizedAdminOrgSetWithDate":
                return getAuthorizedAdminOrgs(arg(args, 0), str(arg(args, 2)), str(arg(args, 4)));
            case "IHRCSDataPermissionService.getDataRule":
                return getDataRule(arg(args, 0), str(arg(args, 2)), arg(args, 4));
            case "IHRCSPermManageService.getPermConfigFields":
                return getPermConfigFields(str(arg(args, 0)));
            case "IHRCSDynamicFormControlService.get":
                return new HRBaseServiceHelper(FORM_CONTROL_ENTITY).loadDynamicObject(
                        new QFilter[]{new QFilter("entitytype", "=", arg(args, 0))});
            case "IHRCSDynamicFormControlService.remove":
                int removed = new HRBaseServiceHelper(FORM_CONTROL_ENTITY).deleteByFilter(
                        new QFilter("entitytype", "=", arg(args, 0)));
                return result(true, removed + " removed");
            case "IHRCSDynamicFormControlService.save":
                DynamicObject saved = new HRBaseServiceHelper(FORM_CONTROL_ENTITY).saveOne((DynamicObject) arg(args, 0));
                return result(saved != null, "saved");
            default:
                throw new KDBizException(String.format("HR service %s/%s.%s is not available here.", appId, serviceName,
                        methodName));
        }
    }

    // ---- org structures ----

    /** One structure row: org (boid), number, name, parent org (boid), struct long number. */
    private static List<Map<String, Object>> structRows(Long structProjectId) {
        DynamicObjectCollection rows;
        try {
            rows = new HRBaseServiceHelper(STRUCT_ENTITY).queryOriginalCollection(
                    "structproject,adminorg.id,adminorg.boid,adminorg.number,adminorg.name,parentorg.id,parentorg.boid,structlongnumber");
        } catch (RuntimeException e) {
            LOGGER.warn("HRMServiceHelper: no org structure rows ({})", e.getMessage());
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (structProjectId != null && !sameId(row.get("structproject"), structProjectId)) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>(8);
            Long orgId = boidOr(row.get("adminorg.boid"), row.get("adminorg.id"));
            map.put("boid", orgId);
            map.put("id", toLong(row.get("adminorg.id")));
            map.put("number", str(row.get("adminorg.number")));
            map.put("name", str(row.get("adminorg.name")));
            map.put("parentorg", boidOr(row.get("parentorg.boid"), row.get("parentorg.id")));
            map.put("structlongnumber", str(row.get("structlongnumber")));
            map.put("structproject", structProjectId);
            list.add(map);
        }
        return list;
    }

    private static Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(List<Long> rootOrgIds,
                                                                                 Long structProjectId, int level) {
        List<Map<String, Object>> rows = structRows(structProjectId);
        List<Map<String, Object>> roots = new ArrayList<>();
        if (rootOrgIds == null || rootOrgIds.isEmpty()) {
            int top = Integer.MAX_VALUE;
            for (Map<String, Object> row : rows) {
                top = Math.min(top, depth(row));
            }
            for (Map<String, Object> row : rows) {
                if (depth(row) == top) {
                    roots.add(row);
                }
            }
        } else {
            for (Map<String, Object> row : rows) {
                if (rootOrgIds.contains(row.get("boid")) || rootOrgIds.contains(row.get("id"))) {
                    roots.add(row);
                }
            }
        }
        int levels = Math.max(level, 1);
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map<String, Object> root : roots) {
            String rootNumber = (String) root.get("structlongnumber");
            if (rootNumber == null) {
                continue;
            }
            int rootDepth = depth(root);
            for (Map<String, Object> row : rows) {
                String number = (String) row.get("structlongnumber");
                if (number != null && (number.equals(rootNumber) || number.startsWith(rootNumber + SEPARATOR))
                        && depth(row) - rootDepth < levels) {
                    result.put(String.valueOf(row.get("boid")), row);
                }
            }
        }
        return result;
    }

    private static Map<String, Map<String, Object>> queryStructInfoByProId(List<Long> orgIds, Long structProjectId,
                                                                         boolean includeSub) {
        List<Map<String, Object>> rows = structRows(structProjectId);
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            if (orgIds != null && (orgIds.contains(row.get("boid")) || orgIds.contains(row.get("id")))) {
                result.put(String.valueOf(row.get("boid")), row);
            }
        }
        if (includeSub) {
            List<String> prefixes = new ArrayList<>();
            for (Map<String, Object> row : result.values()) {
                prefixes.add(row.get("structlongnumber") + SEPARATOR);
            }
            for (Map<String, Object> row : rows) {
                String number = (String) row.get("structlongnumber");
                for (String prefix : prefixes) {
                    if (number != null && number.startsWith(prefix)) {
                        result.put(String.valueOf(row.get("boid")), row);
                    }
                }
            }
        }
        return result;
    }

    /** Configurations per entity: entity type, base data type and field, with their structures. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> batchQueryStructProConfig(Object param) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (!(param instanceof Map)) {
            return result;
        }
        DynamicObjectCollection rows;
        try {
            rows = new HRBaseServiceHelper(STRUCT_CONFIG_ENTITY).queryOriginalCollection(
                    "entitytype,basedatatype,propkey,structproject");
        } catch (RuntimeException e) {
            LOGGER.warn("HRMServiceHelper: no structure configuration rows ({})", e.getMessage());
            return result;
        }
        Map<String, Map<String, Object>> grouped = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) param).entrySet()) {
            String entityType = entry.getKey();
            Map<String, Object> props = entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue()
                    : new HashMap<String, Object>();
            Collection<Object> propKeys = props.get("propkey") instanceof Collection
                    ? (Collection<Object>) props.get("propkey") : null;
            Collection<Object> baseDataTypes = props.get("baseDataType") instanceof Collection
                    ? (Collection<Object>) props.get("baseDataType") : null;
            for (DynamicObject row : rows) {
                String rowEntity = str(row.get("entitytype"));
                String rowBaseData = str(row.get("basedatatype"));
                String rowProp = str(row.get("propkey"));
                if (!entityType.equals(rowEntity) || (propKeys != null && !propKeys.contains(rowProp))
                        || (baseDataTypes != null && !baseDataTypes.contains(rowBaseData))) {
                    continue;
                }
                String groupKey = rowEntity + "|" + rowBaseData + "|" + rowProp;
                Map<String, Object> config = grouped.get(groupKey);
                if (config == null) {
                    config = new LinkedHashMap<>(4);
                    config.put("entitytype", rowEntity);
                    config.put("baseDataType", rowBaseData);
                    config.put("propkey", rowProp);
                    config.put("structproject", new ArrayList<Map<String, Object>>());
                    grouped.put(groupKey, config);
                }
                Map<String, Object> project = new HashMap<>(2);
                project.put("id", toLong(row.get("structproject")));
                ((List<Map<String, Object>>) config.get("structproject")).add(project);
            }
        }
        result.addAll(grouped.values());
        return result;
    }

    // ---- permissions ----

    /** The user's permission rows for an entity (all users' rows when user is null). */
    private static List<DynamicObject> permRows(Object user, String entityType) {
        DynamicObjectCollection rows;
        try {
            rows = new HRBaseServiceHelper(DATA_PERM_ENTITY).queryOriginalCollection(
                    "user,entitytype,propkey,compare,value", new QFilter[]{new QFilter("entitytype", "=", entityType)});
        } catch (RuntimeException e) {
            LOGGER.warn("HRMServiceHelper: no data permission rows ({})", e.getMessage());
            return new ArrayList<>(0);
        }
        List<DynamicObject> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (user == null || sameId(row.get("user"), user)) {
                list.add(row);
            }
        }
        return list;
    }

    private static AuthorizedOrgResult getAuthorizedAdminOrgs(Object userId, String entityNumber, String propKey) {
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        Set<Long> orgs = new LinkedHashSet<>();
        boolean restricted = false;
        boolean all = false;
        for (DynamicObject row : permRows(userId, entityNumber)) {
            if (propKey != null && !propKey.isEmpty() && !propKey.equals(str(row.get("propkey")))) {
                continue;
            }
            restricted = true;
            String value = str(row.get("value"));
            if ("*".equals(value == null ? null : value.trim())) {
                all = true;
            }
            for (Object id : values(value)) {
                Long orgId = toLong(id);
                if (orgId != null) {
                    orgs.add(orgId);
                }
            }
        }
        result.setHasAllOrgPerm(!restricted || all);
        result.setHasPermOrgs(new ArrayList<>(orgs));
        return result;
    }

    /**
     * The user's data rule on the entity: for each field, its rows joined with or; the fields
     * joined with and. Only the fields named in customParam "hr_dataperm_needDimCheckProps" when
     * given. Null when there is no rule.
     */
    @SuppressWarnings("unchecked")
    private static QFilter getDataRule(Object userId, String entityNumber, Object customParam) {
        Collection<Object> onlyProps = null;
        if (customParam instanceof Map) {
            Object props = ((Map<String, Object>) customParam).get("hr_dataperm_needDimCheckProps");
            if (props instanceof Collection) {
                onlyProps = (Collection<Object>) props;
            }
        }
        Map<String, QFilter> byProp = new LinkedHashMap<>();
        for (DynamicObject row : permRows(userId, entityNumber)) {
            String prop = str(row.get("propkey"));
            String value = str(row.get("value"));
            if (prop == null || (onlyProps != null && !onlyProps.contains(prop))
                    || "*".equals(value == null ? null : value.trim())) {
                continue;
            }
            String compare = str(row.get("compare"));
            List<Object> values = values(value);
            QFilter filter;
            if (compare == null || compare.trim().isEmpty() || "in".equalsIgnoreCase(compare.trim())
                    || "not in".equalsIgnoreCase(compare.trim())) {
                filter = new QFilter(prop, compare == null || compare.trim().isEmpty() ? "in" : compare.trim(), values);
            } else {
                filter = new QFilter(prop, compare.trim(), values.isEmpty() ? null : values.get(0));
            }
            QFilter existing = byProp.get(prop);
            byProp.put(prop, existing == null ? filter : existing.or(filter));
        }
        QFilter result = null;
        for (QFilter filter : byProp.values()) {
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    private static List<String> getPermConfigFields(String entityNumber) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject row : permRows(null, entityNumber)) {
            String prop = str(row.get("propkey"));
            if (prop != null) {
                fields.add(prop);
            }
        }
        return new ArrayList<>(fields);
    }

    // ---- helpers ----

    private static OperationResult result(boolean success, String message) {
        OperationResult result = new OperationResult();
        result.setSuccess(success);
        result.setMessage(message);
        return result;
    }

    private static Object arg(Object[] args, int index) {
        return index < args.length ? args[index] : null;
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        return text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }

    private static int toInt(Object value, int defaultValue) {
        Long number = toLong(value);
        return number == null ? defaultValue : number.intValue();
    }

    private static Long boidOr(Object boid, Object id) {
        Long value = toLong(boid);
        return value == null || value == 0L ? toLong(id) : value;
    }

    private static boolean sameId(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        return a != null && b != null && String.valueOf(a).trim().equals(String.valueOf(b).trim());
    }

    private static int depth(Map<String, Object> row) {
        String number = (String) row.get("structlongnumber");
        if (number == null) {
            return 0;
        }
        int depth = 1;
        int index = number.indexOf(SEPARATOR);
        while (index >= 0) {
            depth++;
            index = number.indexOf(SEPARATOR, index + 1);
        }
        return depth;
    }

    private static List<Long> ids(Object value) {
        List<Long> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Long id = toLong(item);
                if (id != null) {
                    list.add(id);
                }
            }
        } else if (value != null) {
            Long id = toLong(value);
            if (id != null) {
                list.add(id);
            }
        }
        return list;
    }

    /** Values of a permission row: comma-separated, numbers as Long. */
    private static List<Object> values(String value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        for (String piece : value.split(",")) {
            String text = piece.trim();
            if (text.isEmpty() || "*".equals(text)) {
                continue;
            }
            list.add(text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text);
        }
        return list;
    }
}
