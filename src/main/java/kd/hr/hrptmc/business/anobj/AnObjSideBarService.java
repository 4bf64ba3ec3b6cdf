/*
 * Manages an analysis object's sidebar entries, both in the form's page cache and in the sidebar
 * entity. In the cache the whole list is kept as JSON under the key "sideBar", and add and remove
 * keep the index values running 0..n-1. Loading sorts stored rows by index. Saving updates the
 * rows it can match by id, inserts the rest, renumbers them by list position and then deletes
 * stored rows that are no longer in the list. It is a lazily created singleton that shares one
 * helper bound to the sidebar entity.
 */
package kd.hr.hrptmc.business.anobj;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.AnObjSideBar;

/**
 * @description 分析对象侧边栏配置
 */
public class AnObjSideBarService implements AnalyseObjectConstants.SideBarConstants {

    private final HRBaseServiceHelper helper;

    private AnObjSideBarService() {
        this.helper = new HRBaseServiceHelper("hrptmc_anobjsidebar");
    }

    /**
     * volatile so the double-checked locking in getInstance never exposes a half-built instance to
     * another thread.
     */
    private static volatile AnObjSideBarService service = null;

    public static AnObjSideBarService getInstance() {
        if (service == null) {
            synchronized (AnObjSideBarService.class) {
                if (service == null) {
                    service = new AnObjSideBarService();
                }
            }
        }
        return service;
    }

    /**
     * 新增侧边栏配置到缓存中
     * @param anObjSideBars 侧边栏集合
     * @param type 侧边栏类型
     * @param pageCache 缓存
     */
    public void newSideBarToCache(List<AnObjSideBar> anObjSideBars, String type, IPageCache pageCache) {
        AnObjSideBar sideBar = new AnObjSideBar();
        sideBar.setType(type);
        // The new entry's index is the current list size, which assumes the existing indexes are
        // 0..n-1; for example, a list of 3 entries gets index 3.
        sideBar.setIndex(anObjSideBars.size());
        anObjSideBars.add(sideBar);
        // The whole list, including the caller's mutated list, is written back under the same
        // cache key.
        pageCache.put("sideBar", JSON.toJSONString(anObjSideBars));
    }

    /**
     * 从缓存中删除侧边栏配置
     * @param index 索引
     * @param pageCache 缓存
     */
    public void removeSideBarFromCache(int index, IPageCache pageCache) {
        List<AnObjSideBar> anObjSideBars = JSON.parseArray(pageCache.get("sideBar"), AnObjSideBar.class);
        // Removes every entry whose index matches and then renumbers the rest in order; for
        // example, indexes 0,1,2 with 1 removed become 0,1.
        anObjSideBars.removeIf(sideBar -> sideBar.getIndex() == index);
        int sideBarIndex = 0;
        for (AnObjSideBar anObjSideBar : anObjSideBars) {
            anObjSideBar.setIndex(sideBarIndex++);
        }
        pageCache.put("sideBar", JSON.toJSONString(anObjSideBars));
    }

    /**
     * 兼容旧的侧边栏配置
     * @param anObjId 分析对象ID
     * @param oldSidebar 旧版侧边栏配置
     * @param anObjSideBars 侧边栏集合
     */
    public void compatibleOldSideBar(long anObjId, String oldSidebar, List<AnObjSideBar> anObjSideBars) {
        // An empty legacy value adds nothing to the list.
        if (HRStringUtils.isEmpty(oldSidebar)) {
            return;
        }
        // The legacy value is a comma-separated list of types. Each type becomes one entry in
        // order, so "a,b" gives a at index 0 and b at index 1. Numbering starts at 0 even if the
        // target list already holds entries.
        String[] split = oldSidebar.split(",");
        int index = 0;
        String anObjIdStr = String.valueOf(anObjId);
        for (String sideBar : split) {
            AnObjSideBar newSideBar = new AnObjSideBar();
            newSideBar.setType(sideBar);
            newSideBar.setIndex(index++);
            newSideBar.setAnObjId(anObjIdStr);
            anObjSideBars.add(newSideBar);
        }
    }

    /**
     * 查询侧边栏配置
     * @param anObjId 分析对象ID
     * @return 侧边栏集合
     */
    public List<AnObjSideBar> getSideBars(Long anObjId) {
        // A null or zero id returns an empty list without querying.
        if (anObjId == null || anObjId == 0L) {
            return Lists.newArrayListWithCapacity(10);
        }
        String anObjIdStr = String.valueOf(anObjId);
        DynamicObject[] sideBars = this.helper.loadDynamicObjectArray(new QFilter[]{new QFilter("anobj", "=", anObjId)});
        // Each row carries its id, index, type, the owning object id as a string and, when set,
        // the group field id. The result is ordered by the stored index.
        return Arrays.stream(sideBars).map(dy -> {
            AnObjSideBar sideBar = new AnObjSideBar();
            sideBar.setId(dy.getString("id"));
            sideBar.setIndex(dy.getInt("index"));
            sideBar.setType(dy.getString("type"));
            sideBar.setAnObjId(anObjIdStr);
            DynamicObject groupField = dy.getDynamicObject("groupfield");
            if (groupField != null) {
                sideBar.setGroupFieldId(groupField.getString("id"));
            }
            return sideBar;
        }).sorted(Comparator.comparingInt(AnObjSideBar::getIndex)).collect(Collectors.toList());
    }

    /**
     * 保存侧边栏配置
     * @param anObjId 分析对象ID
     * @param sideBars 侧边栏集合
     * @param anObjGroupFields 分析对象分组字段集合
     */
    public void saveSideBars(long anObjId, List<AnObjSideBar> sideBars, List<AnObjGroupField> anObjGroupFields) {
        // 查询原始侧边栏数据
        DynamicObject[] originSideBars = this.helper.loadDynamicObjectArray(new QFilter[]{new QFilter("anobj", "=", Long.valueOf(anObjId))});
        // Keyed by the id as a string so that the incoming entries' string ids can match it.
        Map<String, DynamicObject> originSideBarMap = Arrays.stream(originSideBars).collect(Collectors.toMap(bar -> bar.getString("id"), Function.identity()));
        // 保存全部侧边栏数据
        DynamicObjectCollection dyCol = new DynamicObjectCollection();
        int index = 0;
        for (AnObjSideBar sideBar : sideBars) {
            String id = sideBar.getId();
            // An entry whose id matches a stored row updates that row. An entry with a null or
            // unknown id gets a new empty object.
            DynamicObject sideBarDy = originSideBarMap.get(id);
            if (sideBarDy == null) {
                sideBarDy = this.helper.generateEmptyDynamicObject();
            }
            // Index comes from the position in the given list, not from the entry's own index.
            sideBarDy.set("index", index++);
            sideBarDy.set("type", sideBar.getType());
            sideBarDy.set("anobj", anObjId);
            if (HRStringUtils.equals(sideBar.getType(), "groupField")) {
                // For groupField entries, the group field is found by position in
                // anObjGroupFields, so that position must be in range and the field id must parse
                // as a long.
                AnObjGroupField groupField = anObjGroupFields.get(sideBar.getGroupFieldIndex());
                sideBarDy.set("groupfield", Long.parseLong(groupField.getId()));
            }
            dyCol.add(sideBarDy);
        }
        // Saving happens before deletion, so new and updated rows are stored even when no deletion
        // is needed.
        this.helper.save(dyCol);
        // 删除已移除的侧边栏
        if (originSideBars.length > 0) {
            List<String> currentIds = sideBars.stream().map(AnObjSideBar::getId).filter(Objects::nonNull).collect(Collectors.toList());
            // Stored rows whose id is not among the incoming ids are deleted. New entries have
            // null ids and are filtered out, so they never protect or remove anything.
            List<Long> delIds = Arrays.stream(originSideBars)
                    .filter(sideBar -> !currentIds.contains(sideBar.getString("id")))
                    .map(sideBar -> sideBar.getLong("id"))
                    .collect(Collectors.toList());
            if (!delIds.isEmpty()) {
                this.helper.delete(delIds.toArray(new Object[0]));
            }
        }
    }

    /**
     * 删除侧边栏配置
     * @param anObjIds 分析对象ID集合
     */
    public void deleteSideBars(List<Object> anObjIds) {
        // Removes every sidebar row that belongs to any of the given analysis objects.
        this.helper.deleteByFilter(new QFilter[]{new QFilter("anobj", "in", anObjIds)});
    }
}
