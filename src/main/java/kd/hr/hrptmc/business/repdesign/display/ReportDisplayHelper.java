/*
 * Static helpers that read and write a user's personal display schemes for a report through
 * HRBaseServiceHelper. Some methods take the entity name from the caller, and others use the fixed
 * "hrptmc_userdispscm". Queries are scoped to the current request user, to the report id in
 * "rptmanage" and to a publish type, where "appMenu" also matches an empty publish type.
 * addDisplayScheme creates a non-default scheme, and updateDisplayScheme renames one.
 * updateDisplaySchemeEntry rebuilds its row, column and index entries and sets the default flag.
 * cancelOtherDefaultScheme clears the default flag on the user's other schemes of that publish
 * type, so calling it after flagging one scheme leaves that one as the only flagged row among
 * those it matches.
 */
package kd.hr.hrptmc.business.repdesign.display;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrptmc.business.repdesign.info.DisplaySchemeInfo;
import kd.hr.hrptmc.common.constant.display.DisplayConstants;
import kd.hr.hrptmc.common.constant.repdesign.ReportManageConstants;

@ExcludeFromJacocoGeneratedReport
public class ReportDisplayHelper implements DisplayConstants, ReportManageConstants {

    /**
     * 根据id获取指定实体的方案
     *
     * @param displayName
     * @param schemeId
     * @return
     */
    public static DynamicObject queryRptDisplaySchemeObj(String displayName, Long schemeId) {
        // Only id, schemedesc, name and modifytime are read, and updateDisplayScheme later changes
        // exactly the last three of these before saving the same object.
        QFilter qFilter = new QFilter("id", "=", schemeId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(displayName);
        return serviceHelper.queryOne("id,schemedesc,name,modifytime", new QFilter[]{qFilter});
    }

    /**
     * 获取当前用户查看的报表的个性化方案
     *
     * @param rptFormId
     * @param publishType
     * @return
     */
    public static DynamicObject[] queryPersonalScheme(Long rptFormId, String publishType) {
        // Only rows whose user equals the current request user match, and the three filters are
        // combined with AND.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        QFilter reportFormId = new QFilter("rptmanage", "=", rptFormId);
        QFilter publishTypeFilter = new QFilter("publishtype", "=", publishType);
        // For "appMenu" the filter becomes publishtype = "appMenu" OR empty, so schemes saved with
        // no publish type count as app menu schemes, while any other value must match exactly.
        if ("appMenu".equals(publishType)) {
            publishTypeFilter.or(new QFilter("publishtype", "=", QEmptyValue.value));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_userdispscm");
        // The default scheme sorts first, then newer schemes, e.g. A (default, oldest), B
        // (newest), C (older) come back as A, B, C.
        return serviceHelper.query("id, name, defaultscheme", new QFilter[]{filter,
                reportFormId, publishTypeFilter}, "defaultscheme desc, createtime desc");
    }

    /**
     * 查询当前用户的、指定报表的默认方案
     *
     * @param rptFormId
     * @param publishType
     */
    public static DynamicObject queryDefaultScheme(Long rptFormId, String publishType) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        QFilter reportFormId = new QFilter("rptmanage", "=", rptFormId);
        // The default flag is compared against "1", the same value cancelOtherDefaultScheme looks
        // for.
        QFilter defaultQFilter = new QFilter("defaultscheme", "=", "1");
        QFilter publishTypeFilter = new QFilter("publishtype", "=", publishType);
        if ("appMenu".equals(publishType)) {
            publishTypeFilter.or(new QFilter("publishtype", "=", QEmptyValue.value));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_userdispscm");
        DynamicObject[] query = serviceHelper.query("id, name, defaultscheme",
                new QFilter[]{filter, reportFormId, defaultQFilter, publishTypeFilter},
                "defaultscheme desc, createtime desc");
        // When several rows are flagged, the newest one is returned, and null means the user has
        // no default scheme for this report and publish type, so callers must check for null.
        if (query.length > 0) {
            return query[0];
        }
        return null;
    }

    /**
     * 是否需要显示方案
     *
     * @param displaySchemeInfo
     * @return
     */
    public static boolean isShowDisplayScheme(DisplaySchemeInfo displaySchemeInfo) {
        // True only when the info is non-null and at least one of the selected row, column or
        // index field lists is non-empty, so null or three empty lists give false.
        return null != displaySchemeInfo && (!CollectionUtils.isEmpty(displaySchemeInfo.getSelectedRowField())
                || !CollectionUtils.isEmpty(displaySchemeInfo.getSelectedColField())
                || !CollectionUtils.isEmpty(displaySchemeInfo.getSelectedIdxField()));
    }

    /**
     * 根据Id查询方案
     *
     * @param pkId
     */
    public static DynamicObject queryRptDisplayScheme(Long pkId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_userdispscm");
        // Loads by primary key with only id and defaultscheme selected, so other fields are not on
        // the result.
        return serviceHelper.queryOne("id,defaultscheme", pkId);
    }

    /**
     * 根据id删除对应的方案
     *
     * @param pkId
     */
    public static void deleteRptDisplaySchemeById(Long pkId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_userdispscm");
        serviceHelper.deleteOne(pkId);
    }

    /**
     * 取消当前用户的其他默认方案
     *
     * @param displayName
     * @param publishType
     */
    public static void cancelOtherDefaultScheme(String displayName, String publishType, Long pkId) {
        // Matches schemes created by the current user that are flagged default, excluding pkId
        // itself.
        QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        qFilter.and(new QFilter("defaultscheme", "=", "1"));
        qFilter.and(new QFilter("id", "!=", pkId));
        QFilter publishTypeFilter = new QFilter("publishtype", "=", publishType);
        if ("appMenu".equals(publishType)) {
            publishTypeFilter.or(new QFilter("publishtype", "=", QEmptyValue.value));
        }
        // The publish type OR is built on its own filter and then ANDed as one group, so the
        // empty-type alternative cannot bypass the creator, default and id conditions.
        qFilter.and(publishTypeFilter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(displayName);
        DynamicObject[] dynamicObjects = serviceHelper.query("id, defaultscheme",
                new QFilter[]{qFilter});
        // Each match is set to 0 in memory and all of them are written in one update call, so an
        // empty result writes nothing changed.
        for (DynamicObject dyObj : dynamicObjects) {
            dyObj.set("defaultscheme", 0);
        }
        serviceHelper.update(dynamicObjects);
    }

    /**
     * 带下标遍历
     *
     * @param <T>
     * @param iterable
     * @param action
     */
    public static <T> void forEach(Iterable<? extends T> iterable, BiConsumer<Integer, ? super T> action) {
        // A null iterable or action throws NullPointerException before any callback runs.
        Objects.requireNonNull(iterable);
        Objects.requireNonNull(action);
        int i = 0;
        for (T t : iterable) {
            // The index starts at 0 and counts visited elements, e.g. ["a", "b"] gives (0, "a")
            // then (1, "b").
            action.accept(i, t);
            ++i;
        }
    }

    // 保存新方案
    public static DynamicObject addDisplayScheme(String displayName, Long pkId, String publishType, Map<String, Object> returnData) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(displayName);
        // The empty object comes from the entity's metadata, so any field not set below keeps its
        // default.
        DynamicObject schmObj = serviceHelper.generateEmptyDynamicObject();
        schmObj.set("rptmanage", pkId);
        schmObj.set("publishtype", publishType);
        schmObj.set("name", returnData.get("name"));
        // The number is filled with the same name value, so both fields match when a scheme is
        // created.
        schmObj.set("number", returnData.get("name"));
        schmObj.set("schemedesc", returnData.get("schemedesc"));
        // New schemes always start non-default, and updateDisplaySchemeEntry is where the flag is
        // set later.
        schmObj.set("defaultscheme", Boolean.FALSE);
        schmObj.set("creator", RequestContext.get().getCurrUserId());
        schmObj.set("user", RequestContext.get().getCurrUserId());
        // One Date instance is used for both timestamps, so a new scheme has equal createtime and
        // modifytime.
        Date currDate = new Date();
        schmObj.set("createtime", currDate);
        schmObj.set("modifier", RequestContext.get().getCurrUserId());
        schmObj.set("modifytime", currDate);
        return (DynamicObject) serviceHelper.saveOne(schmObj);
    }

    // 方案重命名
    public static DynamicObject updateDisplayScheme(String displayName, String schemeId, Map<String, Object> returnData) {
        // Long.parseLong throws NumberFormatException for a non-numeric id, and the loaded object
        // carries only the four fields selected in queryRptDisplaySchemeObj.
        DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(displayName, Long.parseLong(schemeId));
        Object schemeName = returnData.get("name");
        Object schemeDesc = returnData.get("schemedesc");
        shareSchemeObj.set("name", schemeName);
        shareSchemeObj.set("schemedesc", schemeDesc);
        // modifytime is refreshed on every rename, while name and schemedesc take whatever the map
        // holds, including null when a key is absent.
        shareSchemeObj.set("modifytime", new Date());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(displayName);
        return (DynamicObject) serviceHelper.updateOne(shareSchemeObj);
    }

    /**
     * 更新指定方案
     *
     * @param displayName
     * @param schemeId
     * @param userDisplaySchemeInfo
     * @param isDefaultScheme
     * @return
     */
    public static DynamicObject updateDisplaySchemeEntry(String displayName, String schemeId, UserDisplaySchemeInfo userDisplaySchemeInfo, Boolean isDefaultScheme) {
        // Long.valueOf throws NumberFormatException for a non-numeric id, as in
        // updateDisplayScheme.
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(schemeId));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(displayName);
        // A full load is used because the three entry collections below must be present to be
        // rewritten.
        DynamicObject schemeObj = serviceHelper.loadDynamicObject(new QFilter[]{qFilter});
        // 默认状态
        schemeObj.set("defaultscheme", isDefaultScheme);
        List<UserDisplayRow> row = userDisplaySchemeInfo.getRow();
        List<UserDisplayCol> col = userDisplaySchemeInfo.getCol();
        List<UserDisplayIndex> index = userDisplaySchemeInfo.getIndex();
        DynamicObjectCollection rowEntryColl = schemeObj.getDynamicObjectCollection("rowentryentity");
        // Each collection is cleared and rebuilt from the info, so the saved entries fully replace
        // the old ones, an empty list leaves that entry empty, and seq is copied as given without
        // renumbering.
        rowEntryColl.clear();
        DynamicObjectType rowEntryCollDynamicObjectType = rowEntryColl.getDynamicObjectType();
        for (UserDisplayRow userDisplayRow : row) {
            DynamicObject dyn = new DynamicObject(rowEntryCollDynamicObjectType);
            dyn.set("rowfield", userDisplayRow.getRowField());
            dyn.set("rowsecondaryheader", userDisplayRow.getRowSecondaryHeader());
            dyn.set("rowhide", userDisplayRow.isRowHide());
            dyn.set("rowfreeze", userDisplayRow.isRowFreeze());
            dyn.set("seq", userDisplayRow.getSeq());
            // Only row entries record the current user in userfield, and column and index entries
            // have no such field set.
            dyn.set("userfield", RequestContext.get().getCurrUserId());
            rowEntryColl.add(dyn);
        }
        schemeObj.set("rowentryentity", rowEntryColl);

        DynamicObjectCollection colEntryColl = schemeObj.getDynamicObjectCollection("colentryentity");
        colEntryColl.clear();
        DynamicObjectType colEntryCollDynamicObjectType = colEntryColl.getDynamicObjectType();
        for (UserDisplayCol userDisplayCol : col) {
            DynamicObject dyn = new DynamicObject(colEntryCollDynamicObjectType);
            dyn.set("colfield", userDisplayCol.getColField());
            dyn.set("colhide", userDisplayCol.isColHide());
            dyn.set("seq", userDisplayCol.getSeq());
            colEntryColl.add(dyn);
        }
        schemeObj.set("colentryentity", colEntryColl);

        DynamicObjectCollection indexEntryColl = schemeObj.getDynamicObjectCollection("indexentryentity");
        indexEntryColl.clear();
        DynamicObjectType idxEntryCollDynamicObjectType = indexEntryColl.getDynamicObjectType();
        for (UserDisplayIndex userDisplayIndex : index) {
            DynamicObject dyn = new DynamicObject(idxEntryCollDynamicObjectType);
            dyn.set("indexfield", userDisplayIndex.getIndexField());
            dyn.set("indexhide", userDisplayIndex.isIndexHide());
            dyn.set("seq", userDisplayIndex.getSeq());
            indexEntryColl.add(dyn);
        }
        schemeObj.set("indexentryentity", indexEntryColl);
        // One updateOne call writes the default flag and all three rebuilt entry collections
        // together.
        return (DynamicObject) serviceHelper.updateOne(schemeObj);
    }

}
