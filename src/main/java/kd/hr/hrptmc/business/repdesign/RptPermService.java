/*
 * Builds ORM query filters that limit the report data a user may see in a report scheme, based on
 * permission records from ReportPermissionService. getRptPerm merges every record: it ANDs field
 * conditions within a permgroup and ORs the groups together. The getQueryFieldPerm overloads give
 * an id-in filter for one queried field, or a map of such filters keyed by field alias. Both
 * return null (no limit) when there are no records, and "1!=1" (match nothing) when the first
 * record's validity window excludes today. Admin-org records marked includesub are expanded to
 * sub-organisations through the haos structure service and the haos_adminorghrstruct table.
 */
package kd.hr.hrptmc.business.repdesign;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 报表权限相关服务
 */
public class RptPermService {
    private static final Log LOGGER = LogFactory.getLog(RptPermService.class);

    /**
     * 根据当前登录人和需要控制的方案ID获取字段的权限限制
     *
     * @param userId      用户ID
     * @param rptManageId 报表方案ID
     * @return 权限过滤条件
     */
    public static QFilter getRptPerm(long userId, long rptManageId) {
        DynamicObject[] rptPermDataDys = ReportPermissionService.getRptPermData(userId, rptManageId);
        // 没有维护限制数据 不限制
        if (rptPermDataDys == null || rptPermDataDys.length == 0) {
            return null;
        }
        // Only the first record's start and end dates decide validity for the whole set; both must
        // be non-null. A start after today or an end before today blocks everything.
        Date startDate = rptPermDataDys[0].getDate("startdate");
        Date endDate = rptPermDataDys[0].getDate("enddate");
        Date today = HRDateTimeUtils.getNowDate();
        if (startDate.after(today) || endDate.before(today)) {
            LOGGER.info("qFilter:1!=1");
            return QFilter.of("1!=1");
        }
        // Groups records by permgroup; a missing group value becomes one null-keyed group.
        Map<String, List<DynamicObject>> rptPermGroupMap = new HashMap<>(16);
        for (DynamicObject rptPermDataDy : rptPermDataDys) {
            String permGroup = rptPermDataDy.getString("permgroup");
            List<DynamicObject> rptPermGroupList = rptPermGroupMap.get(permGroup);
            if (null == rptPermGroupList) {
                rptPermGroupList = new ArrayList<>(10);
            }
            rptPermGroupList.add(rptPermDataDy);
            rptPermGroupMap.put(permGroup, rptPermGroupList);
        }
        QFilter qFilter = null;
        // Each group forms one AND-ed condition, and the groups are OR-ed, e.g. (dept in X AND
        // level in Y) OR (dept in Z).
        for (Map.Entry<String, List<DynamicObject>> entry : rptPermGroupMap.entrySet()) {
            QFilter permGroupQFilter = null;
            // Admin-org ids from every record of the group go into one list, which becomes a
            // single IN on the last admin-org alias seen. Several admin-org records in one group
            // therefore widen access rather than narrow it.
            List<Long> adminOrgIdList = new ArrayList<>(10);
            String adminOrgFieldAlias = "";
            for (DynamicObject rptPermDataDy : entry.getValue()) {
                DynamicObject queryFieldDy = rptPermDataDy.getDynamicObject("queryfield");
                String fieldAlias = queryFieldDy.getString("fieldalias");
                String data = rptPermDataDy.getString("data");
                // The record's data holds the allowed values as one comma-separated string.
                String[] values = data.split(",");
                QFilter queryFieldQFilter = null;
                if (isBaseData(queryFieldDy.getString("complextype"))) {
                    // The stored values are ids, so the filter targets the .id path even when the
                    // field shows name or number.
                    fieldAlias = trans2Id(fieldAlias);
                    DynamicObject orgStructDy = rptPermDataDy.getDynamicObject("adminorgstruct");
                    if (null != orgStructDy) {
                        adminOrgFieldAlias = fieldAlias;
                        if (rptPermDataDy.getBoolean("includesub")) {
                            long orgStructId = orgStructDy.getLong("id");
                            Set<Long> adminOrgIds = getAdminOrgIdsIncludeSub(orgStructId, values);
                            adminOrgIdList.addAll(adminOrgIds);
                        } else {
                            adminOrgIdList.addAll(Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList()));
                        }
                    } else {
                        // If any value is not a long, all values are used as strings.
                        try {
                            queryFieldQFilter = new QFilter(fieldAlias, "in", Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList()));
                        } catch (NumberFormatException e) {
                            queryFieldQFilter = new QFilter(fieldAlias, "in", Arrays.stream(values).collect(Collectors.toList()));
                        }
                    }
                } else {
                    // Multi-select values are matched as ",v," substrings OR-ed onto a 1!=1 seed,
                    // so values a and b give 1!=1 OR like %,a,% OR like %,b,%. Other control types
                    // add no condition.
                    if (FieldControlType.MUL_COMBO.getValue().equals(queryFieldDy.getString("controltype"))) {
                        queryFieldQFilter = QFilter.of("1!=1");
                        for (String value : values) {
                            queryFieldQFilter.or(new QFilter(fieldAlias, "like", "%," + value + ",%"));
                        }
                    } else if (FieldControlType.COMBO.getValue().equals(queryFieldDy.getString("controltype"))) {
                        queryFieldQFilter = new QFilter(fieldAlias, "in", Arrays.stream(values).collect(Collectors.toList()));
                    }
                }
                // The first non-null condition seeds the group; later ones are ANDed onto it.
                permGroupQFilter = null == permGroupQFilter ? queryFieldQFilter : permGroupQFilter.and(queryFieldQFilter);
            }
            if (!adminOrgIdList.isEmpty()) {
                QFilter adminOrgQFilter = new QFilter(adminOrgFieldAlias, "in", adminOrgIdList);
                permGroupQFilter = null == permGroupQFilter ? adminOrgQFilter : permGroupQFilter.and(adminOrgQFilter);
            }
            qFilter = null == qFilter ? permGroupQFilter : qFilter.or(permGroupQFilter);
        }
        LOGGER.info("qFilter:{}", qFilter == null ? null : qFilter.toString());
        return qFilter;
    }

    /**
     * 获取包含下级的行政组织ID
     *
     * @param orgStructId 行政组织架构ID
     * @param values      行政组织ID
     * @return 行政组织ID
     */
    private static Set<Long> getAdminOrgIdsIncludeSub(long orgStructId, String[] values) {
        // Asks the haos service for structure info on the given org ids in the given structure at
        // the current date, then reads each result's structlongnumber.
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStructProjectService",
                "queryStructInfoByProId", new Object[]{Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList())
                        , new Date(), orgStructId, false});
        // Sorting puts a prefix before its extensions. The loop then keeps only the topmost
        // numbers, so "1!2" and "1!2!5" reduce to "1!2".
        List<String> structLongNumbers = result.values().stream().map((map) -> (String) map.get("structlongnumber")).sorted().collect(Collectors.toList());
        List<String> queryLongNumbers = new ArrayList<>(structLongNumbers.size());
        for (String structLongNumber : structLongNumbers) {
            boolean isAdd = true;
            for (String queryLongNumber : queryLongNumbers) {
                if (structLongNumber.startsWith(queryLongNumber + "!")) {
                    isAdd = false;
                    break;
                }
            }
            if (isAdd) {
                queryLongNumbers.add(structLongNumber);
            }
        }
        // Each kept number matches itself exactly or any descendant through the "!" separator. The
        // 1!=1 seed makes the OR chain start from false.
        QFilter queryQFilter = QFilter.of("1!=1");
        List<QFilter> qFilters = queryLongNumbers.stream().flatMap((str) -> Stream.of(new QFilter("structlongnumber", "=", str), new QFilter("structlongnumber", "like", str + "!%"))).collect(Collectors.toList());
        for (QFilter qFilter : qFilters) {
            queryQFilter.or(qFilter);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghrstruct");
        // Reads the admin-org ids of all matched structure rows; the Set removes duplicates.
        DynamicObject[] adminOrgDys = helper.queryOriginalArray("adminorg.id", new QFilter[]{queryQFilter});
        return Arrays.stream(adminOrgDys).map((dy) -> dy.getLong("adminorg.id")).collect(Collectors.toSet());
    }

    /**
     * 是否基础数据
     *
     * @param complexType 复杂字段类型
     * @return 是否基础数据
     */
    private static boolean isBaseData(String complexType) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType);
    }

    /**
     * 字段别名转换为Id
     *
     * @param fieldAlias 字段别名
     * @return 字段别名Id
     */
    private static String trans2Id(String fieldAlias) {
        // e.g. "dept.name" and "dept.number" both become "dept.id"; any other alias is returned
        // unchanged.
        if (fieldAlias.endsWith(".name")) {
            fieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".name")) + ".id";
        } else if (fieldAlias.endsWith(".number")) {
            fieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".number")) + ".id";
        }
        return fieldAlias;
    }

    /**
     * 取查询字段权限控制字段过滤屏
     *
     * @param userId       用户id
     * @param rptManageId  报表方案主键
     * @param queryFieldId 查询字段ID
     * @return QFilter
     */
    public static QFilter getQueryFieldPerm(long userId, long rptManageId, long queryFieldId) {
        DynamicObject[] rptPermDataDys = ReportPermissionService.getRptPermData(userId, rptManageId, queryFieldId);
        // This overload returns without logging; the other single-field overloads log the filter.
        return getQueryFieldPerm(rptPermDataDys);
    }

    /**
     * 取查询字段权限控制字段过滤屏
     *
     * @param userId       用户id
     * @param rptManageId  报表方案主键
     * @param queryFieldId 查询字段ID
     * @param structId     架构id
     * @return QFilter
     */
    public static QFilter getQueryFieldPerm(long userId, long rptManageId, long queryFieldId, long structId) {
        DynamicObject[] rptPermDataDys = ReportPermissionService.getRptPermData(userId, rptManageId, queryFieldId, structId);
        QFilter qFilter = getQueryFieldPerm(rptPermDataDys);
        LOGGER.info("qFilter:{}", qFilter == null ? null : qFilter.toString());
        return qFilter;
    }

    /**
     * 取查询字段权限控制字段过滤屏
     *
     * @param userId      用户id
     * @param rptManageId 报表方案主键
     * @param fieldAlias  查询字段别名
     * @return QFilter
     */
    public static QFilter getQueryFieldPerm(long userId, long rptManageId, String fieldAlias) {
        DynamicObject[] rptPermDataDys = ReportPermissionService.getRptPermData(userId, rptManageId, fieldAlias);
        QFilter qFilter = getQueryFieldPerm(rptPermDataDys);
        LOGGER.info("qFilter:{}", qFilter == null ? null : qFilter.toString());
        return qFilter;
    }

    /**
     * 取查询字段权限控制字段过滤屏
     *
     * @param userId      用户id
     * @param rptManageId 报表方案主键
     * @param fieldAlias  查询字段别名
     * @param structId    架构id
     * @return QFilter
     */
    public static QFilter getQueryFieldPerm(long userId, long rptManageId, String fieldAlias, long structId) {
        DynamicObject[] rptPermDataDys = ReportPermissionService.getRptPermData(userId, rptManageId, fieldAlias, structId);
        QFilter qFilter = getQueryFieldPerm(rptPermDataDys);
        LOGGER.info("qFilter:{}", qFilter == null ? null : qFilter.toString());
        return qFilter;
    }

    /**
     * 通过报表方案主键和查询字段ID，获取行政组织架构id
     *
     * @param userId       用户id
     * @param rptManageId  报表方案主键
     * @param queryFieldId 查询字段ID
     * @return 架构id集合
     */
    public static Set<Long> getStructIds(long userId, long rptManageId, long queryFieldId) {
        // Collects the distinct structure ids of records that name an adminorgstruct. The fetched
        // array is iterated directly, so it must not be null.
        Set<Long> structId = new HashSet<>(10);
        DynamicObject[] rptPermDataDys = ReportPermissionService.getRptPermData(userId, rptManageId, queryFieldId);
        for (DynamicObject dy : rptPermDataDys) {
            if (null != dy.getDynamicObject("adminorgstruct")) {
                structId.add(dy.getDynamicObject("adminorgstruct").getLong("id"));
            }
        }
        return structId;
    }

    /**
     * 通过报表方案主键，获取权限限制过滤条件集合
     *
     * @param userId      用户id
     * @param rptManageId 报表方案主键
     * @return 权限限制过滤条件集合
     */
    public static Map<String, QFilter> getQueryFieldPerm(long userId, long rptManageId) {
        DynamicObject[] rptPermDataDys = ReportPermissionService.getRptPermDataWithAll(userId, rptManageId);
        // One filter per queried field alias. A map value is null when that field's records carry
        // nolimit, and "1!=1" when the first record of that field has expired.
        Map<String, List<DynamicObject>> rptPermDataMap = Arrays.stream(rptPermDataDys)
                .collect(Collectors.groupingBy(rpd -> rpd.getString("queryfield.fieldalias")));
        Map<String, QFilter> permQFilterMap = Maps.newHashMapWithExpectedSize(rptPermDataMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : rptPermDataMap.entrySet()) {
            QFilter queryFieldPerm = getQueryFieldPerm(entry.getValue().toArray(new DynamicObject[0]));
            permQFilterMap.put(entry.getKey(), queryFieldPerm);
        }
        return permQFilterMap;
    }

    /**
     * 取查询字段权限过滤屏
     *
     * @param rptPermDataDys 查询字段数据限制记录集
     * @return QFilter
     */
    private static QFilter getQueryFieldPerm(DynamicObject[] rptPermDataDys) {
        // 没有维护数据 不限制
        if (rptPermDataDys == null || rptPermDataDys.length == 0) {
            return null;
        }
        Date startDate = rptPermDataDys[0].getDate("startdate");
        Date endDate = rptPermDataDys[0].getDate("enddate");
        Date today = HRDateTimeUtils.getNowDate();
        if (startDate.after(today) || endDate.before(today)) {
            LOGGER.info("qFilter:1!=1");
            return QFilter.of("1!=1");
        }
        // One record with nolimit lifts the limit for the whole set.
        DynamicObject rptPermData = Arrays.stream(rptPermDataDys)
                .filter(dy -> dy.getBoolean("nolimit"))
                .findAny().orElse(null);
        if (rptPermData != null) {
            //不受限
            return null;
        }
        // Ids from all base-data records are merged into one filter on the id path. Records of
        // other field types add nothing, so the set stays empty when no record is base data.
        Set<Object> ids = new HashSet<>(100);
        for (DynamicObject rptPermDataDy : rptPermDataDys) {
            DynamicObject queryFieldDy = rptPermDataDy.getDynamicObject("queryfield");
            String data = rptPermDataDy.getString("data");
            String[] values = data.split(",");
            if (isBaseData(queryFieldDy.getString("complextype"))) {
                //获取查询字段对应的id
                if (rptPermDataDy.getBoolean("includesub")) {
                    // includesub here requires a non-null adminorgstruct.
                    long orgStructId = rptPermDataDy.getDynamicObject("adminorgstruct").getLong("id");
                    ids.addAll(getAdminOrgIdsIncludeSub(orgStructId, values));
                } else {
                    try {
                        // The fallback is per record, so the merged set can hold Longs from one
                        // record and Strings from another.
                        ids.addAll(Arrays.stream(values).map(Long::parseLong).collect(Collectors.toSet()));
                    } catch (NumberFormatException e) {
                        ids.addAll(Arrays.stream(values).collect(Collectors.toSet()));
                    }
                }
            }
        }
        return new QFilter("id", "in", ids);
    }
}
