/*
 * Keeps a report's permission records in step with changes to the report and answers lookups on
 * them, using one helper per stored entity: a forbid record, a report dimension map, per-user
 * permission objects, a per-report allocation and the permission data rows. disablePermission and
 * enablePermission add and remove the forbid record keyed by the report number. The update methods
 * prune entries whose query field no longer belongs to the report, while the delete methods remove
 * a report's rows outright. The remaining methods create, load or query rows, filtering permission
 * data by user, report, query field and organisation structure.
 */
package kd.hr.hrptmc.business.repdesign;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.repdesign.ReportManageConstants;

/**
 * 二维表权限控制
 */
public class ReportPermissionService implements ReportManageConstants {

    /**
     * Each helper is static and bound to one entity, so every method shares it and the class keeps
     * no other state.
     */
    private static final HRBaseServiceHelper PERMISSION_HELPER = new HRBaseServiceHelper("hrcs_entityforbid");

    private static final HRBaseServiceHelper RPT_DIM_MAP_HELPER = new HRBaseServiceHelper("hrptc_rptdimmap");

    private static final HRBaseServiceHelper USER_PERM_HELPER = new HRBaseServiceHelper("hrptc_userperm");

    private static final HRBaseServiceHelper RPT_ALOC_PERM_HELPER = new HRBaseServiceHelper("hrptc_rptalocperm");

    private static final HRBaseServiceHelper RPT_PERM_DATA_HELPER = new HRBaseServiceHelper("hrptc_rptpermdata");

    public static void disablePermission(String rptManageNumber) {
        // Each call saves a freshly generated forbid record with the fixed values below, keyed to
        // the report through entitytypeid.
        DynamicObject permDy = PERMISSION_HELPER.generateEmptyDynamicObject();
        permDy.set("app", "2VKJ94YEM7AU");
        permDy.set("entitytypeid", rptManageNumber);
        permDy.set("permitem", " ");
        permDy.set("forbidtype", "3");
        permDy.set("issyspreset", "1");
        PERMISSION_HELPER.saveOne(permDy);
    }

    public static void enablePermission(String rptManageNumber) {
        // Deletes every forbid record whose entitytypeid equals the report number, undoing
        // disablePermission for that report and leaving other reports untouched.
        PERMISSION_HELPER.deleteByFilter(new QFilter[] {new QFilter("entitytypeid", QCP.equals, rptManageNumber)});
    }

    // 修改了二维表的情况需要删除无效的数据
    public static void updateRptCtrPerm(long rptManageId) {
        // The keys of this map are the query field ids still on the report; an entry whose field
        // id is not a key is treated as stale below.
        Map<Long, Map<String, String>> reportRefField = ReportManageService.getPermFieldIdMap(rptManageId);

        // 修改二维表 删除管控对象中不存在的数据
        DynamicObject rptDimMapDy = RPT_DIM_MAP_HELPER.loadDynamicObject(new QFilter[] {new QFilter("rptmanage", QCP.equals, rptManageId)});
        // With no dimension map row, only the allocation entries below are pruned.
        if (rptDimMapDy != null) {
            DynamicObjectCollection rptDimMapEntry = rptDimMapDy.getDynamicObjectCollection("entryentity");
            // Stale dimension map entries are removed in memory, and saveOne then writes the
            // pruned collection back.
            rptDimMapEntry.removeIf(dy -> !reportRefField.containsKey(dy.getLong("aoqfield.id")));
            RPT_DIM_MAP_HELPER.saveOne(rptDimMapDy);
        }

        // 删除二维表分配权限中不存在的查询字段
        DynamicObject rptAlocPermDy = RPT_ALOC_PERM_HELPER.loadDynamicObject(new QFilter("rptmanage", QCP.equals, rptManageId));
        // Without an allocation row there is nothing more to prune.
        if(null == rptAlocPermDy){
            return;
        }

        DynamicObjectCollection rptAlocPermEntry = rptAlocPermDy.getDynamicObjectCollection("rptpermdataentry");
        // Same rule for the allocation's permission entries, matched on queryfield.id instead of
        // aoqfield.id.
        rptAlocPermEntry.removeIf(rptAlocPermEntryDy -> !reportRefField.containsKey(rptAlocPermEntryDy.getLong("queryfield.id")));
        RPT_ALOC_PERM_HELPER.saveOne(rptAlocPermDy);
    }

    // 删除了二维表需要删除所有相关的数据
    public static void delRptCtrPerm(Long rptManageId) {
        // Dimension map rows are deleted first, then delRptPerm removes the allocation rows;
        // neither step depends on the other's result.
        RPT_DIM_MAP_HELPER.deleteByFilter(new QFilter[] {new QFilter("rptmanage", QCP.equals, rptManageId)});
        delRptPerm(rptManageId);
    }

    // 修改了查询字段的情况需要删除无效的数据
    public static void updateRptPerm(long rptManageId, List<Long> queryFieldIds){
        // Both filters apply together, so only this report's permission data whose query field is
        // outside queryFieldIds is deleted and rows of other reports stay.
        RPT_PERM_DATA_HELPER.deleteByFilter(new QFilter[] {new QFilter("report", QCP.equals, rptManageId),
                new QFilter("queryfield.id", QCP.not_in, queryFieldIds)});
    }

    // 删除了二维表需要删除所有相关的数据
    public static void delRptPerm(long rptManageId) {
        // Removes only the report's allocation rows; the permission data rows keyed by report are
        // not touched here.
        RPT_ALOC_PERM_HELPER.deleteByFilter(new QFilter[] {new QFilter("rptmanage", QCP.equals, rptManageId)});
    }

    private static void delRptAlocPermIfEmpty(long rptManageId){
        // Deletes the report's allocation only when it exists and its permission data entry
        // collection is empty; otherwise it returns without writing.
        DynamicObject rptAlocPermDy = RPT_ALOC_PERM_HELPER.loadDynamicObject(new QFilter[] {new QFilter("rptmanage", QCP.equals, rptManageId)});
        if(null == rptAlocPermDy){
            return;
        }
        DynamicObjectCollection rptPermDataEntry = rptAlocPermDy.getDynamicObjectCollection("rptpermdataentry");
        if(rptPermDataEntry.isEmpty()){
            RPT_ALOC_PERM_HELPER.deleteByFilter(new QFilter[] {new QFilter("rptmanage", QCP.equals, rptManageId)});
        }
    }

    // 删除用户权限对象，需要先注意情况：若是其下二维表权限没有了，则删除
    public static void delUserAlocPermIfEmpty(List<Long> userPermIds) {
        // 1. 获取所有数据对象
        DynamicObject[] userPermDys =
                USER_PERM_HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("id", QCP.in, userPermIds)});
        // 2. 检测数据对象中的【二维表权限】是否为空，如果为空，则删除该【用户权限对象】的所有数据
        USER_PERM_HELPER.delete(Arrays.stream(userPermDys).filter(dy -> dy.getDynamicObjectCollection("rptpermdataentry").isEmpty())
                .map(dy -> dy.getLong("id")).toArray());
    }

    // 判断二维表有无权限
    public static boolean checkPermission(long rptManageId) {
        // True when at least one permission data row names this report.
        return RPT_PERM_DATA_HELPER.isExists(new QFilter[] {new QFilter("report", QCP.equals, rptManageId)});
    }

    // 判断二维表有无权限
    public static boolean checkPermission(List<Long> rptManageIds) {
        // True when any of the given reports has a permission data row.
        return RPT_PERM_DATA_HELPER.isExists(new QFilter[] {new QFilter("report", QCP.in, rptManageIds)});
    }

    // 判断二维表的查询字段有无权限
    public static boolean checkPermission(long rptManageId, List<Long> queryFieldIds) {
        // True when this report has a permission data row for at least one of the given query
        // fields.
        return RPT_PERM_DATA_HELPER.isExists(
            new QFilter[] {new QFilter("report", QCP.equals, rptManageId), new QFilter("queryfield.id", QCP.in, queryFieldIds)});
    }

    public static DynamicObject[] getUserAloc(Set<Long> userIds) {
        // Selects only id and user.id for each permission object whose user is in userIds.
        return USER_PERM_HELPER.query("id, user.id", new QFilter[] {new QFilter("user", "in", userIds)});
    }

    public static DynamicObject saveUserAloc(long userId) {
        // Creates and saves a permission object for the user and returns the object that saveOne
        // hands back.
        DynamicObject dy = USER_PERM_HELPER.generateEmptyDynamicObject();
        dy.set("user", userId);
        return (DynamicObject)USER_PERM_HELPER.saveOne(dy);
    }

    public static DynamicObject genUserAloc(long id) {
        // Builds an object with only its id set; nothing is loaded or saved here.
        DynamicObject dy = USER_PERM_HELPER.generateEmptyDynamicObject();
        dy.set("id", id);
        return dy;
    }

    public static boolean isExistsRptAlocByRptId(long rptManageId) {
        // True when the report already has an allocation row, which callers can check before
        // saveRptAloc.
        return RPT_ALOC_PERM_HELPER.isExists(new QFilter("rptmanage", QCP.equals, rptManageId));
    }

    public static void saveRptAloc(long rptManageId) {
        // Saves a new allocation row that holds only the report reference.
        DynamicObject dy = RPT_ALOC_PERM_HELPER.generateEmptyDynamicObject();
        dy.set("rptmanage", rptManageId);
        RPT_ALOC_PERM_HELPER.saveOne(dy);
    }

    public static DynamicObject delRptAloc(long rptManageId) {
        // The row is loaded before the delete so the caller still gets the removed row, or null
        // when there was none.
        DynamicObject dy = RPT_ALOC_PERM_HELPER.loadDynamicObject(new QFilter("rptmanage", QCP.equals, rptManageId));
        RPT_ALOC_PERM_HELPER.deleteByFilter(new QFilter[] {new QFilter("rptmanage", QCP.equals, rptManageId)});
        return dy;
    }

    public static Long getRptIdByRptAlocPerm(long rptAlocPermId){
        // Looks up the allocation by its own id and returns the id of the report it points to.
        DynamicObject dy = RPT_ALOC_PERM_HELPER.queryOriginalOne("rptmanage.id", rptAlocPermId);
        return dy.getLong("rptmanage.id");
    }

    public static DynamicObject[] getRptPermData(long userId, long rptManageId){
        // Unlike the other overloads, returns only rows whose nolimit flag equals "0", and selects
        // queryfield.id in place of nolimit.
        return RPT_PERM_DATA_HELPER.query(
            "queryfield.id,permgroup,includesub,startdate,enddate,adminorgstruct.id,queryfield.fieldalias,queryfield.controltype,queryfield.complextype,data",
                new QFilter[]{
                        new QFilter("user", QCP.equals, userId),
                        new QFilter("report", QCP.equals, rptManageId),
                        new QFilter("nolimit", QCP.equals, "0")
                });
    }

    public static DynamicObject[] getRptPermData(long userId, long rptManageId, long queryFieldId) {
        // Returns every row for the user, report and query field id, selecting nolimit so the
        // caller can tell those rows apart.
        return RPT_PERM_DATA_HELPER.query(
            "nolimit,permgroup,includesub,startdate,enddate,adminorgstruct.id,queryfield.fieldalias,queryfield.controltype,queryfield.complextype,data",
                new QFilter[] {
                        new QFilter("user", QCP.equals, userId),
                        new QFilter("report", QCP.equals, rptManageId),
                        new QFilter("queryfield", QCP.equals, queryFieldId)
                });
    }

    public static DynamicObject[] getRptPermData(long userId, long rptManageId, String fieldAlias){
        // Same as the id-based overload, except that the query field is matched by its alias.
        return RPT_PERM_DATA_HELPER.query(
            "nolimit,permgroup,includesub,startdate,enddate,adminorgstruct.id,queryfield.fieldalias,queryfield.controltype,queryfield.complextype,data",
                new QFilter[] {
                        new QFilter("user", QCP.equals, userId),
                        new QFilter("report", QCP.equals, rptManageId),
                        new QFilter("queryfield.fieldalias", QCP.equals, fieldAlias)
                });
    }

    public static DynamicObject[] getRptPermData(long userId, long rptManageId, long queryFieldId, long structId) {
        // Narrows the query field match further to rows for the given adminorgstruct.
        return RPT_PERM_DATA_HELPER.query(
            "nolimit,permgroup,includesub,startdate,enddate,adminorgstruct.id,queryfield.fieldalias,queryfield.controltype,queryfield.complextype,data",
                new QFilter[] {
                        new QFilter("user", QCP.equals, userId),
                        new QFilter("report", QCP.equals, rptManageId),
                        new QFilter("queryfield", QCP.equals, queryFieldId),
                        new QFilter("adminorgstruct", QCP.equals, structId)
                });
    }

    public static DynamicObject[] getRptPermData(long userId, long rptManageId, String fieldAlias, long structId){
        // Alias-based form of the structure-filtered lookup.
        return RPT_PERM_DATA_HELPER.query(
            "nolimit,permgroup,includesub,startdate,enddate,adminorgstruct.id,queryfield.fieldalias,queryfield.controltype,queryfield.complextype,data",
                new QFilter[] {
                        new QFilter("user", QCP.equals, userId),
                        new QFilter("report", QCP.equals, rptManageId),
                        new QFilter("queryfield.fieldalias", QCP.equals, fieldAlias),
                        new QFilter("adminorgstruct", QCP.equals, structId)
                });
    }

    public static DynamicObject[] getRptPermDataWithAll(long userId, long rptManageId){
        // All of the user's rows for the report, whatever the query field or nolimit value.
        return RPT_PERM_DATA_HELPER.query(
            "nolimit,permgroup,includesub,startdate,enddate,adminorgstruct.id,queryfield.fieldalias,queryfield.controltype,queryfield.complextype,data",
                new QFilter[] {
                        new QFilter("user", QCP.equals, userId),
                        new QFilter("report", QCP.equals, rptManageId)
                });
    }

}
