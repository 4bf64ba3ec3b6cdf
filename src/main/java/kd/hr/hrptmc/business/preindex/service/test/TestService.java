/*
 * Computes one target value per row of valueList: the rounded mean of the "age" field over
 * "kdtest_hrmpt_employinfo" records whose dimension fields equal that row's values. calculate
 * orders the dimension names as rows then columns, swapping a row name for a preset parameter from
 * dimMap where one is set. It then turns each dimension's collected values into an "in" filter and
 * loads the candidate records once. calTargetValue filters those records in memory for each row
 * and averages them, and the results keep valueList's order.
 */
package kd.hr.hrptmc.business.preindex.service.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.preindex.IPresetIndexService;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;

public class TestService implements IPresetIndexService {

    /**
     * 按行列维度及其取值查询底层数据，为每一行维度值计算目标值（匹配数据的平均年龄）
     */
    @Override
    public List<Object> calculate(PresetIndexBusinessServiceParam params) {

        // 1.获取参数
        List<String> rowList = params.getRowList();
        List<String> columnList = params.getColumnList();
        params.getParamList();
        Map<String, Map<String, String>> dimMap = params.getDimMap();
        List<Object[]> valueList = params.getValueList();
        // 2.行维度配置了预置参数时，用预置参数替换行维度名
        if (null != dimMap) {
            // Each row name must be a key of dimMap, since the inner map is read without a null
            // check; the swapped name then serves as the field name in both the filter and the
            // per-record lookup.
            for (int i = 0; i < rowList.size(); i++) {
                Object row = rowList.get(i);
                String presetParam = dimMap.get(row).get("preindexparam");
                if (StringUtils.isNotEmpty(presetParam)) {
                    rowList.set(i, presetParam);
                }
            }
        }

        List rspTargetValues = new ArrayList<>(valueList.size());

        // Position i here matches index i of every valueList array, e.g. rows [dept] and columns
        // [gender] give [dept, gender].
        Object[] dimNames =
            new Object[rowList.size() + columnList.size()];
        for (int i = 0; i < rowList.size(); i++) {
            dimNames[i] = rowList.get(i);
        }
        for (int i = 0; i < columnList.size(); i++) {
            dimNames[i + rowList.size()] = columnList.get(i);
        }

        // 3.按维度收集各行的维度值，维度名做key，维度值转换为 in 过滤条件
        Map<Object, List> map =
            new HashMap<>(dimNames.length);
        // A name listed twice shares one list and yields a single filter.
        for (int i = 0; i < dimNames.length; i++) {
            Object dimName = dimNames[i];
            List dimValues = new ArrayList<>();
            map.put(dimName, dimValues);
        }
        for (Object[] values : valueList) {
            // Values are appended without removing repeats, so duplicates stay in the in-list;
            // each array needs at least dimNames.length entries.
            for (int i = 0; i < dimNames.length; i++) {
                Object dimName = dimNames[i];
                List dimValues = map.get(dimName);
                Object dimValue = values[i];
                dimValues.add(dimValue);
                map.put(dimName, dimValues);
            }
        }

        QFilter[] dimFilters = new QFilter[map.size()];
        int idx = 0;
        // Each filter limits only one dimension, so rows (A, M) and (B, F) also admit an (A, F)
        // record; calTargetValue removes such combinations.
        for (Map.Entry<Object, List> entry : map.entrySet()) {
            Object dim = entry.getKey();
            List dimValues = entry.getValue();
            QFilter dimFilter = new QFilter(String.valueOf(dim), "in", dimValues);
            dimFilters[idx] = dimFilter;
            idx++;
        }

        // 4.使用维度过滤条件查询底层数据
        HRBaseServiceHelper helper =
            new HRBaseServiceHelper("kdtest_hrmpt_employinfo");
        DynamicObject[] dbObjs = helper.loadDynamicObjectArray(dimFilters);
        List dbObjList = new ArrayList<>(dbObjs.length);
        // Copied into a list so every row can scan the same loaded records.
        Arrays.stream(dbObjs).forEach(obj -> {
            dbObjList.add(obj);
        });

        for (int i = 0; i < valueList.size(); i++) {
            // 5.按每一行的维度值匹配底层数据并计算目标值
            Object[] dimValues = valueList.get(i);
            Object targetValue = calTargetValue(dimNames, dimValues, dbObjList);
            rspTargetValues.add(targetValue);
        }
        return rspTargetValues;
    }

    /**
     * 过滤数据，计算目标值
     * 
     * @param dimNames 维度名
     * @param dimValues 当前行的维度值
     * @param dbObjList 底层数据
     * @return 目标值
     */
    private Object calTargetValue(Object[] dimNames, Object[] dimValues, List<DynamicObject> dbObjList) {
        List<DynamicObject> newDbObjList =
            new ArrayList<>(dbObjList.size());
        // 遍历查询到的数据
        for (int i = 0; i < dbObjList.size(); i++) {
            DynamicObject dbObj = dbObjList.get(i);
            // 1.逐个维度比较当前行的值与底层数据的值
            for (int j = 0; j < dimValues.length; j++) {
                Object dimName = dimNames[j];
                Object dimValue = dimValues[j];
                Object dbDimValue = dbObj.get(String.valueOf(dimName));
                if (dbDimValue instanceof OrmLocaleValue) {
                    // 2.1如果维度值是不等于底层的，那么本轮中断
                    if (!ObjectUtils.nullSafeEquals(dimValue, ((OrmLocaleValue)dbDimValue).getLocaleValue())) {
                        break;
                    }
                } else {
                    // 2.2如果维度值是不等于底层的，那么本轮中断
                    if (!ObjectUtils.nullSafeEquals(dimValue, dbDimValue)) {
                        break;
                    }
                }
                // 3.所有维度都满足，那么将数据加入到新的列表求目标值
                if (j == dimValues.length - 1) {
                    newDbObjList.add(dbObj);
                }
            }
        }

        // 匹配数据的平均年龄
        int hrAgeAvg = 0;
        int totalAge = 0;
        for (int i = 0; i < newDbObjList.size(); i++) {
            DynamicObject newDbObj = newDbObjList.get(i);
            totalAge += newDbObj.getInt("age");
        }
        // Integer sum over a float count, rounded by Math.round: ages 30 and 31 give 61 / 2.0 =
        // 30.5, returned as 31; with no matches 0 / 0.0 is NaN and Math.round yields 0.
        hrAgeAvg = Math.round(totalAge / (float)newDbObjList.size());
        return hrAgeAvg;
    }

}
