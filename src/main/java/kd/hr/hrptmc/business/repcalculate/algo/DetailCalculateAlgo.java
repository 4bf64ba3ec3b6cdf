/*
 * Computes a detail report page: it fetches the rows, puts the fields in order and renames them.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

/**
 * 明细报告取数服务
 */
public class DetailCalculateAlgo extends CalculateAlgo {
    public DetailCalculateAlgo(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }

    /**
     * start and limit are passed to getData. Reordering happens before renaming.
     */
    @Override
    public DataSet calculate(int start, int limit) {
        DataSet dataSet = super.getData(start, limit);
        // 字段顺序排序
        dataSet = reOrder(dataSet);
        // 重新命名字段名
        return renewFieldName(dataSet);
    }

}
