/*
 * Turns report field sort settings into an ORDER BY string and an ordered SortFieldInfo list on an
 * HRComplexObjContext. When a field sorts by another field, resetDepSortField inserts a hidden
 * dependent helper keyed "<number>_sorthelplati" before it and switches the owner to ascending.
 * genSortFieldInfos orders fields by sortSeq, builds one SortFieldInfo per sorting field, and
 * finds each helper by that key so it can attach the owner's alias as a dependent sort source.
 * Fields with an empty sortord, NONE or an excluded unique key are skipped in every path.
 */
package kd.hr.hrptmc.business.repcalculate.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;

/**
 * 排序字段工具类
 *
 */
public class SortFieldUtil {

    private static final Log LOGGER = LogFactory.getLog(SortFieldUtil.class);

    /**
     * init sortField
     * @param context context
     * @param fieldList fields
     */
    public static void initSortField(HRComplexObjContext context, List<ReportField> fieldList) {
        // Delegates with no report key and no exclusions.
        initSortField(context, fieldList, null);
    }

    /**
     * set sort field
     *
     * @param context context
     * @param fieldList fields
     * @param rptPk rptPk
     */
    public static void initSortField(HRComplexObjContext context, List<ReportField> fieldList, Long rptPk) {
        initSortField(context, fieldList, rptPk, null);
    }

    /**
     * set sort field
     *
     * @param context context
     * @param fieldList fieldList
     * @param rptPk rptPk
     * @param excludeFieldUnk excludeFieldUnk
     */
    public static void initSortField(HRComplexObjContext context, List<ReportField> fieldList, Long rptPk,
                                     Set<String> excludeFieldUnk) {
        // 先设置orderBy语句
        String orderBy = fieldList.stream()
                .filter(rptField -> HRStringUtils.isNotEmpty(rptField.getSortord())
                        && (excludeFieldUnk == null || !excludeFieldUnk.contains(rptField.getUniqueKey()))
                        && !SortEnum.NONE.getValue().equals(rptField.getSortord()))
                .map(rptField -> rptField.getFieldAlias() + " " + rptField.getSortord())
                .collect(Collectors.joining(","));
        // Built in the list's given order, not by sortSeq, so term order can differ from
        // SortFieldInfo seq; e.g. aliases a, b, c with b set to NONE give two comma-joined terms,
        // each an alias, a space and its sortord value.
        context.setOrderBy(orderBy);

        // 设置排序字段信息及排序顺序，包括自定义排序
        List<SortFieldInfo> sortFieldInfoList = genSortFieldInfos(fieldList, rptPk, excludeFieldUnk);
        context.setSortFieldInfoList(sortFieldInfoList);
    }

    /**
     * 生成复杂云服务的排序字段.
     * @param fieldList 所有待排序的字段
     * @param rptPk 报表主键
     * @return 复杂云服务的排序字段
     */
    public static List<SortFieldInfo> genSortFieldInfos(List<ReportField> fieldList, Long rptPk) {
        // An empty exclusion set behaves the same as null.
        return genSortFieldInfos(fieldList, rptPk, Collections.emptySet());
    }

    public static List<SortFieldInfo> genSortFieldInfos(List<ReportField> fieldList, Long rptPk, Set<String> excludeFieldUnk) {
        int index = 0;
        LOGGER.info("before_sort_field_{}", fieldList);
        // 如果有sortSeq，需要按sortSeq排序，再处理

        List<ReportField> newFieldList;
        // If any field has a sortSeq, fields without one are dropped entirely; if none has one,
        // the input list is used as is.
        if (fieldList.stream().anyMatch(field -> field.getSortSeq() != null)) {
            LOGGER.info("ad_sort");
            // Ties on sortSeq put dependent fields ahead of non-dependent ones, so a helper
            // sharing its owner's sortSeq lands before the owner and the map lookup below can find
            // it.
            newFieldList = fieldList.stream()
                    .filter(reportField -> reportField.getSortSeq() != null)
                    .sorted(Comparator.comparingInt(ReportField::getSortSeq)
                            .thenComparing(ReportField::isDependField,
                                    (o1, o2) -> {
                                        if (o1 != null && !o1) {
                                            // 非依赖字段排在后面
                                            return 1;
                                        } else {
                                            return -1;
                                        }
                                    }).thenComparing(ReportField::getUniqueKey, (o1, o2) -> {
                                // 判断其字段名是否是辅助排序字段，辅助排序字段在固定列字段后,按字段顺序排序
                                if (o1.endsWith("_sorthelplati")) {
                                    return 1;
                                } else if (o2.endsWith("_sorthelplati")) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }))
                    .collect(Collectors.toList());
        } else {
            newFieldList = fieldList;
        }
        LOGGER.info("after_sort_field_{}", newFieldList);

        // 排序字段的顺序即传给后端的顺序
        List<SortFieldInfo> sortFieldInfoList = new ArrayList<>(10);

        // 按唯一标识记录已生成的排序字段，供按其他字段排序的字段查找
        Map<String, SortFieldInfo> sortFieldInfoMap = new HashMap<>(16);
        for (ReportField rptField : newFieldList) {
            // 仅保存非不排序的字段设置
            if (!HRStringUtils.isEmpty(rptField.getSortord())
                    && !SortEnum.NONE.getValue().equals(rptField.getSortord())
                    && (excludeFieldUnk == null || !excludeFieldUnk.contains(rptField.getUniqueKey()))) {

                // 该字段设置了按其他字段排序，则需要找到其他字段作为依赖字段,将其当前字段放入依赖字段的依赖对象中
                FieldSortInfo depSortField = rptField.getFieldSort();
                if (depSortField != null) {
                    // The map holds only fields handled earlier in this loop, so an owner whose
                    // helper comes later or was excluded is still added, just without a link.
                    SortFieldInfo sortFieldInfo = sortFieldInfoMap.get(depSortField.getNumber() + "_sorthelplati");
                    if (sortFieldInfo != null) {
                        sortFieldInfo.addDependSortSourceField(rptField.getFieldAlias());
                    }
                }
                // index grows only for fields passing the filter, so seq values run 0, 1, 2
                // without gaps.
                SortFieldInfo sortFieldInfo = new SortFieldInfo(rptField.getFieldAlias(), rptField.getSortord());
                // 生成排序字段
                sortFieldInfo.setSeq(index++);
                sortFieldInfo.setReportId(rptPk);
                sortFieldInfo.setFieldId(rptField.getFieldId());
                // 处理自定义排序
                if (SortEnum.CUSTOM.getValue().equals(rptField.getSortord()) && rptField.getCustomSort() != null) {
                    // Copied only when the sortord is CUSTOM and a custom sort is present.
                    sortFieldInfo.setValueType(rptField.getCustomSort().getValueType());
                    sortFieldInfo.setValue(rptField.getCustomSort().getValue());
                }

                // 标记依赖字段排序
                sortFieldInfo.setDependSort(rptField.isDependField());

                // 处理排序字段数据类型
                sortFieldInfo.setDataType(DataTypeEnum.of(rptField.getFieldType()));

                sortFieldInfoList.add(sortFieldInfo);

                // putIfAbsent keeps the first field seen for a unique key, so a duplicate cannot
                // replace the entry owners link to.
                sortFieldInfoMap.putIfAbsent(rptField.getUniqueKey(), sortFieldInfo);
            }
        }

        return sortFieldInfoList;
    }

    /**
     *  processing dependent sorting fields
     * @param reportFields all field list
     * @return resetField
     */
    public static List<ReportField> resetDepSortField(List<ReportField> reportFields) {
        // 自定义排序和依赖排序需要重置fieldSort，customSort,避免重复添加
        for (ReportField reportField : reportFields) {
            // Mutates the caller's fields, clearing a fieldSort or customSort that the current
            // sortord no longer uses.
            if (!SortEnum.FIELD.getValue().equals(reportField.getSortord())) {
                reportField.setFieldSort(null);
            }
            if (!(SortEnum.CUSTOM.getValue().equals(reportField.getSortord()))) {
                reportField.setCustomSort(null);
            }
        }
        // 处理依赖排序
        boolean existsFieldSort = reportFields.stream().anyMatch(field -> SortEnum.FIELD.getValue().equals(field.getSortord()));
        // Without any FIELD sort the same list object is returned, changed only by the clearing
        // above.
        if (existsFieldSort) {
            List<ReportField> copyColumnFieldList = Lists.newArrayListWithExpectedSize(reportFields.size());
            Set<String> uniqueKeys = Sets.newHashSetWithExpectedSize(16);
            // 处理依赖排序和自定义排序
            for (ReportField reportField : reportFields) {
                FieldSortInfo fieldSort = reportField.getFieldSort();
                if (SortEnum.FIELD.getValue().equals(reportField.getSortord()) && fieldSort != null) {
                    // 按自身排序时直接使用其排序方式
                    if (fieldSort.getNumber().equals(reportField.getFieldAlias())) {
                        // Sorting by itself needs no helper; the field adopts the direction stored
                        // in its fieldSort.
                        reportField.setSortord(fieldSort.getSort());
                    } else {
                        // The set allows one helper per sort-by number; two fields sorting by
                        // "empno" share one "empno_sorthelplati" helper, placed before the first
                        // of them.
                        if (uniqueKeys.add(fieldSort.getNumber() + "_sorthelplati")) {
                            LatitudeField latitudeField = new LatitudeField();
                            latitudeField.setFieldAlias(fieldSort.getNumber());
                            latitudeField.setUniqueKey(fieldSort.getNumber() + "_sorthelplati");
                            latitudeField.setFieldType(fieldSort.getFieldType());
                            latitudeField.setPropFullPath(fieldSort.getNumber());
                            latitudeField.setSortord(fieldSort.getSort());
                            latitudeField.setSortSeq(reportField.getSortSeq());
                            // 排序字段设置为依赖字段，客户端可不显示
                            latitudeField.setDependField(true);
                            copyColumnFieldList.add(latitudeField);
                        }
                        // The requested direction now lives on the helper, and the owner's own
                        // sortord becomes ascending.
                        reportField.setSortord(SortEnum.ASC.getValue());
                    }
                }
                // Every original field is kept, each after its helper if one was added, so the new
                // list grows by one entry per distinct sort-by number.
                copyColumnFieldList.add(reportField);
            }
            return copyColumnFieldList;
        } else {
            return reportFields;
        }

    }

}
