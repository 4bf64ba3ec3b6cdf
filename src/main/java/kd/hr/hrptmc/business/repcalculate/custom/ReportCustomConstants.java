/*
 * Holds the number of the extension plugin run after data set calculation.
 */
package kd.hr.hrptmc.business.repcalculate.custom;

public interface ReportCustomConstants {

    /**数据集计算后的扩展插件编码*/
    String REP_CALCULATE_SERVICE_DO_AFTER_CAL_DATASET_PLUGIN_NUMBER = "kd.hr.hrptmc.business.repcalculate.RepCalculateService#doAfterCalDataSet";
}
