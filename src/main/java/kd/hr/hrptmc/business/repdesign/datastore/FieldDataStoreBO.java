/*
 * Collects the field lists a report design needs for display, drilling, filtering, extended
 * filtering, references and sorting, and merges them into one list of fields to store.
 * genStoreFieldList takes the base list first and then appends from the others only fields whose
 * number is not yet present, so on a clash the earlier list wins. The merged result replaces
 * storeFieldInfoList. Callers set the source lists through the setters before calling it and read
 * the merge through getStoreFieldInfoList.
 */
package kd.hr.hrptmc.business.repdesign.datastore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;

public class FieldDataStoreBO{
    /**
     * Base fields, copied into the store list first and unfiltered, so their entries take
     * precedence over later lists with the same number.
     */
    private List<FieldInfo> fieldInfoList;
    // 引用字段
    private List<FieldInfo> refFieldInfoList;
    // 过滤字段
    private List<FieldDataStoreInfo> filterFieldInfoList;
    // 下钻字段
    private List<FieldInfo> drillFieldInfoList;
    // 排序字段
    private List<SortFieldDataStoreBO> sortFieldInfoList;
    // 扩展的过滤字段
    private List<FieldDataStoreInfo> filterExtFieldInfoList;
    /**
     * Each inner list is a group of fields; this list is not read by genStoreFieldList.
     */
    private List<List<FieldInfo>> distinctFieldInfoList;

    // 合并去重后的存储字段
    private List<FieldInfo> storeFieldInfoList;

    public List<FieldInfo> getStoreFieldInfoList() {
        return storeFieldInfoList;
    }

    public void setStoreFieldInfoList(List<FieldInfo> storeFieldInfoList) {
        this.storeFieldInfoList = storeFieldInfoList;
    }

    public List<FieldDataStoreInfo> getFilterExtFieldInfoList() {
        return filterExtFieldInfoList;
    }

    public void setFilterExtFieldInfoList(List<FieldDataStoreInfo> filterExtFieldInfoList) {
        this.filterExtFieldInfoList = filterExtFieldInfoList;
    }

    public List<SortFieldDataStoreBO> getSortFieldInfoList() {
        return sortFieldInfoList;
    }

    public void setSortFieldInfoList(List<SortFieldDataStoreBO> sortFieldInfoList) {
        this.sortFieldInfoList = sortFieldInfoList;
    }

    public List<FieldInfo> getDrillFieldInfoList() {
        return drillFieldInfoList;
    }

    public void setDrillFieldInfoList(List<FieldInfo> drillFieldInfoList) {
        this.drillFieldInfoList = drillFieldInfoList;
    }

    public List<FieldDataStoreInfo> getFilterFieldInfoList() {
        return filterFieldInfoList;
    }

    public void setFilterFieldInfoList(List<FieldDataStoreInfo> filterFieldInfoList) {
        this.filterFieldInfoList = filterFieldInfoList;
    }

    public List<FieldInfo> getRefFieldInfoList() {
        return refFieldInfoList;
    }

    public void setRefFieldInfoList(List<FieldInfo> refFieldInfoList) {
        this.refFieldInfoList = refFieldInfoList;
    }

    public List<FieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }

    public List<List<FieldInfo>> getDistinctFieldInfoList() {
        return distinctFieldInfoList;
    }

    public void setDistinctFieldInfoList(List<List<FieldInfo>> distinctFieldInfoList) {
        this.distinctFieldInfoList = distinctFieldInfoList;
    }

    public void genStoreFieldList() {
        // All six source lists must be non-null here, because their sizes are read to size the
        // result; the sort entry counts wrappers rather than fields, so the capacity is only an
        // estimate.
        List<FieldInfo> storeFieldList = Lists.newArrayListWithExpectedSize(fieldInfoList.size() + refFieldInfoList.size() + filterFieldInfoList.size() + drillFieldInfoList.size() + sortFieldInfoList.size() + filterExtFieldInfoList.size());
        // Added without a duplicate check, so repeated numbers within the base list itself stay.
        storeFieldList.addAll(fieldInfoList);
        addWithoutDup(storeFieldList, drillFieldInfoList);
        // Copying into a new ArrayList turns the List of FieldDataStoreInfo into a List of
        // FieldInfo, which the helper's parameter needs because Java generics are invariant.
        addWithoutDup(storeFieldList, new ArrayList<>(filterExtFieldInfoList));
        addWithoutDup(storeFieldList, new ArrayList<>(filterFieldInfoList));
        addWithoutDup(storeFieldList, refFieldInfoList);
        // Each sort wrapper contributes its own field list; wrappers with an empty or null list
        // are skipped.
        if (!CollectionUtils.isEmpty(sortFieldInfoList)) {
            for (SortFieldDataStoreBO sortFieldDataStoreBo: sortFieldInfoList) {
                if (!CollectionUtils.isEmpty(sortFieldDataStoreBo.getSortFieldInfoList())) {
                    addWithoutDup(storeFieldList, new ArrayList<>(sortFieldDataStoreBo.getSortFieldInfoList()));
                }
            }
        }
        storeFieldInfoList = storeFieldList;
    }

    /**
     * Skips fields whose number is already stored. The set is updated inside the loop, so
     * duplicates within addFieldInfoList itself are skipped too: store [A,B] plus [B,C,C] gives
     * [A,B,C].
     */
    private void addWithoutDup(List<FieldInfo> storeFieldList, List<FieldInfo> addFieldInfoList) {
        if (CollectionUtils.isEmpty(addFieldInfoList)) {
            return;
        }
        // The number set is rebuilt from the whole store list on every call, so each call costs
        // time in proportion to the fields already stored.
        Set<String> numberSet = storeFieldList.stream().map(FieldInfo::getNumber).collect(Collectors.toSet());
        for (FieldInfo fieldInfo: addFieldInfoList) {
            if (numberSet.add(fieldInfo.getNumber())) {
                storeFieldList.add(fieldInfo);
            }
        }
    }

    @Override
    public String toString() {
        // storeFieldInfoList and distinctFieldInfoList are left out of this text.
        return "FieldDataStoreBO{" +
                "fieldInfoList=" + fieldInfoList +
                ", refFieldInfoList=" + refFieldInfoList +
                ", filterFieldInfoList=" + filterFieldInfoList +
                ", drillFieldInfoList=" + drillFieldInfoList +
                ", sortFieldInfoList=" + sortFieldInfoList +
                ", filterExtFieldInfoList=" + filterExtFieldInfoList +
                '}';
    }
}
