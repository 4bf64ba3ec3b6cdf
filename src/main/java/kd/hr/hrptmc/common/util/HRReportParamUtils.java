package kd.hr.hrptmc.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Settings of the report module. Each is read from a system property when asked for, so a run
 * can change it; an unset or invalid value gives the default.
 */
public class HRReportParamUtils {

    private static final Log LOGGER = LogFactory.getLog(HRReportParamUtils.class);

    /**
     * 组织汇总类型："10" 汇总全部组织，"20" 仅汇总业务组
     */
    private static final String ADMIN_ORG_SUMMARY_TYPE_KEY = "hrptmc.adminorg.summarytype";

    private static final String ADMIN_ORG_SUMMARY_TYPE_DEFAULT = "10";

    /**
     * 图表可展示的最大数据量（行数，及行数乘单元格数）
     */
    private static final String CHART_QUERY_THRESHOLD_KEY = "hrptmc.chart.querythreshold";

    private static final int CHART_QUERY_THRESHOLD_DEFAULT = 2000;

    private HRReportParamUtils() {
    }

    public static String getAdminOrgSummaryTYpe() {
        String value = System.getProperty(ADMIN_ORG_SUMMARY_TYPE_KEY);
        if (value == null || value.trim().isEmpty()) {
            return ADMIN_ORG_SUMMARY_TYPE_DEFAULT;
        }
        return value.trim();
    }

    public static int getChartQueryThreshold() {
        String value = System.getProperty(CHART_QUERY_THRESHOLD_KEY);
        if (value == null || value.trim().isEmpty()) {
            return CHART_QUERY_THRESHOLD_DEFAULT;
        }
        try {
            int threshold = Integer.parseInt(value.trim());
            if (threshold > 0) {
                return threshold;
            }
        } catch (NumberFormatException e) {
            LOGGER.warn("HRReportParamUtils invalid {}: {}", CHART_QUERY_THRESHOLD_KEY, value);
        }
        return CHART_QUERY_THRESHOLD_DEFAULT;
    }
}
