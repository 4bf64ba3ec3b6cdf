/*
 * Calls preset indices and rewrites their date filters to match a dimension map. Its default
 * methods mutate the caller's filter list in place. For each map entry whose rule is not "-",
 * every filter is scanned for conditions on the entry's dimension. In a filter that holds such a
 * condition, the first one becomes an equality on the preset-index parameter and a second one, if
 * present, is removed. A date chosen by the rule and shifted by the offset is then written into
 * every condition on that parameter across all filters.
 */
package kd.hr.hrptmc.business.preindex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hrptmc.business.preindex.model.PresetIndexServiceParam;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;
import kd.hr.hrptmc.common.model.preindex.DimMapEntryBo;

/**
 * 用于统一调用预置指标的接口
 */
public interface IPresetIndexCallHandler {
    List<Object> call(PresetIndexServiceParam presetIndexServiceParam);

    /**
     * 基于维度映射，改造参数（主要处理日期类型的参数）
     * <p>
     * （paramList作为入参，会被修改）
     */

    default List<QFilter> rebuildParamByDimMap(List<QFilter> paramList, DimMapBo dimMapBo) {
        // A null or empty list is returned unchanged, with no entries processed.
        if (CollectionUtils.isEmpty(paramList)) {
            return paramList;
        }
        List<DimMapEntryBo> dimMapEntryBos = dimMapBo.getDimMapEntryBos();
        for (DimMapEntryBo dimMapEntryBo : dimMapEntryBos) {
            String paramRule = dimMapEntryBo.getParamRule(); // 参数规则
            if ("-".equals(paramRule)) {
                continue;
            }

            // 要先识别到哪个qFilter中做替换
            for (QFilter qFilter : paramList) {
                // The whole list is passed along because the computed date is written into every
                // filter, not only the one where the range was found.
                handleDateQFilter(dimMapEntryBo, qFilter, paramList);
            }


        }
        return paramList;
    }

    /**
     * 处理日期类型的过滤条件
     */

    default void handleDateQFilter(DimMapEntryBo dimMapEntryBo, QFilter qFilter, List<QFilter> paramList) {
        String dimNumber = dimMapEntryBo.getDimNumber();
        String preIndexParam = dimMapEntryBo.getPreIndexParam();
        String paramRule = dimMapEntryBo.getParamRule();

        // 递归处理全部的filter
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);

        if (nests.size() == 0) {// 如果当前的过滤条件为空
            return;
        }
        // 定义一个迭代器，用于遍历过滤条件
        Iterator<QFilterNest> nestIterator = nests.iterator();
        // 用于记录日期参数
        Date realDate = new Date(); // 最终使用的单个日期
        // When only a start condition is found, the end date keeps the current time.
        Date startDate = new Date();
        Date endDate = new Date();

        //判断是否开始时间
        boolean isEndDate = false;

        // 找到需要处理的过滤条件，并获取日期值
        while (nestIterator.hasNext()) {
            QFilterNest currNest = nestIterator.next();
            QFilter currQfilter = currNest.getFilter();
            String property = currQfilter.getProperty();
            // 判断是否是需要处理的属性字段
            if (!StringUtils.equals(dimNumber, property)) {
                continue;
            }

            // 如果是开始时间
            if (!isEndDate) {
                // The condition value is cast to Date, so a non-date value here throws
                // ClassCastException.
                startDate = (Date) currQfilter.getValue();
                currQfilter.__setProperty(preIndexParam); //预置指标参数
                currQfilter.__setCP("=");// 又从间隔比较，变成等于了
                isEndDate = true;
                continue;
            }

            // 结束时间，处理一次后，不再处理
            endDate = (Date) currQfilter.getValue();
            nestIterator.remove();
            // The ending condition is also taken out of the top-level nests, and the filter is
            // rebuilt from the remainder.
            List<QFilterNest> topNests = new ArrayList<>(qFilter.getNests(false));
            topNests.remove(currNest);
            qFilter.clearNests();

            // 重新绑定所有的过滤条件
            for (int i = topNests.size() - 1; i >= 0; i--) {
                QFilterNest nest = topNests.get(i);
                qFilter.addFirstNest(nest.getFilter(), nest.getOp());
            }
            break; // 只处理一组就可以

        }
        // A filter without a condition on dimNumber leaves the dates other filters carry alone.
        if (!isEndDate) {
            return;
        }
        // Rules 20 and 30 use no offset. Any other rule leaves realDate at the current time.
        int amount = 0;
        // 处理日期偏移
        if ("20".equals(paramRule)) {// 使用开始日期
            realDate = startDate;
        } else if ("30".equals(paramRule)) {// 使用结束日期
            realDate = endDate;
        } else if ("40".equals(paramRule)) {//开始日期向前偏移一天
            amount = -1;
            realDate = startDate;
        } else if ("50".equals(paramRule)) {//结束日期向后偏移一天
            amount = 1;
            realDate = endDate;
        }

        // 再处理一遍日期参数
        dimNumber = dimMapEntryBo.getPreIndexParam(); //预置指标字段
        // 日期偏移处理，目前规则只是向前向后偏移一天
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(realDate);
        // For rule 40, a start date on the first of a month becomes the last day of the previous
        // month; Calendar handles the rollover.
        calendar.add(Calendar.DATE, amount);
        Date finalDate = calendar.getTime();
        for (QFilter paramFilter : paramList) {// 处理所有的参数
            nests = paramFilter.getNests(true);
            if (nests.size() == 0) {
                continue;
            }
            for (QFilterNest qFilterNest : nests) {
                QFilter currQfilter = qFilterNest.getFilter();
                String property = currQfilter.getProperty();
                if (!StringUtils.equals(dimNumber, property)) {
                    continue;
                }
                // Every matching condition is overwritten, including ones set earlier by other map
                // entries that use the same parameter.
                currQfilter.__setValue(finalDate);
            }

        }

    }
}
