/*
 * Keeps time-bounded snapshots of a report's configuration in the hrptmc_reportconfighis entity
 * and reads back the snapshot valid at a given moment. Each row covers the half-open interval from
 * starttime up to but not including endtime, and every lookup selects the row whose interval
 * contains the requested time. Saving a report writes a new open-ended row and closes the latest
 * earlier row at the new row's start time. If a report already in the database has no history yet,
 * saving first writes a row for its original config, dated from the report's createtime. Deleting
 * a report closes its latest row at the current time. One shared instance is used, created lazily
 * through getInstance.
 */
package kd.hr.hrptmc.business.repdesign.hisversion;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.info.DimensionFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBillHeadInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.WorkRptInfo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * 报表历史配置版本服务
 */
public class ReportHisVersionService {
    private final String ENTITY_REPORT_CONFIG_HIS = "hrptmc_reportconfighis";
    private final String REPORT_ID = "reportid";
    private final String START_TIME = "starttime";
    private final String END_TIME = "endtime";
    /**
     * helper reads and writes history rows; reportManageHelper reads the live report entity, used
     * only as a fallback for number and name.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_REPORT_CONFIG_HIS);
    private final HRBaseServiceHelper reportManageHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
    private static final Log LOGGER = LogFactory.getLog(ReportHisVersionService.class);
    /**
     * volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile ReportHisVersionService service = null;

    private ReportHisVersionService() {
    }

    public static ReportHisVersionService getInstance() {
        if (service == null) {
            synchronized (ReportHisVersionService.class) {
                if (service == null) {
                    service = new ReportHisVersionService();
                }
            }
        }
        return service;
    }

    /**
     * Returns a map with "number" and a locale "name", or null when neither a history row nor the
     * live report exists. Because the interval is half-open, with rows 10:00–12:00 and 12:00–2999,
     * a versionTime of 12:00 matches only the second row. Any exception is logged and yields a map
     * holding an empty number and an empty LocaleString instead of being rethrown.
     */
    public Map<String, Object> getReportNumberAndName(long reportId, Date versionTime) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        try {
            QFilter qFilter = new QFilter(REPORT_ID, "=", reportId);
            qFilter.and(new QFilter(START_TIME, "<=", versionTime));
            qFilter.and(new QFilter(END_TIME, ">", versionTime));
            DynamicObject reportDy = helper.queryOne("name, number", qFilter);
            if (reportDy == null) {
                reportDy = reportManageHelper.queryOne("name, number", new QFilter[]{new QFilter("id", "=", reportId)});
                if (reportDy == null) {
                    return null;
                }
            }
            result.put("number", reportDy.getString("number"));
            // The cast assumes the stored name is an OrmLocaleValue; a cast failure falls into the
            // catch below.
            OrmLocaleValue name = (OrmLocaleValue) reportDy.getLocaleString("name");
            result.put("name", AnalyseObjectUtil.getLocaleString(name));
        } catch (Exception exception) {
            LOGGER.error("ReportHisVersionService getReportNumberAndName error:", exception);
            result.put("number", "");
            result.put("name", new LocaleString(""));
        }
        return result;
    }

    /**
     * Returns null when no history row covers versionTime, with no fallback to the live report,
     * and lets query and parse exceptions propagate. The name is the value for the current locale
     * only.
     */
    public ReportHisVersionConfigBo getReportHisVersionConfigBo(long reportId, Date versionTime) {
        ReportHisVersionConfigBo reportHisVersionConfigBo = new ReportHisVersionConfigBo();
        QFilter qFilter = new QFilter(REPORT_ID, "=", reportId);
        qFilter.and(new QFilter(START_TIME, "<=", versionTime));
        qFilter.and(new QFilter(END_TIME, ">", versionTime));
        DynamicObject versionDy = helper.loadDynamicObject(qFilter);
        if (versionDy == null) {
            return null;
        } else {
            reportHisVersionConfigBo.setReportId(reportId);
            long anObjId = versionDy.getLong("anobjid");
            reportHisVersionConfigBo.setAnObjId(anObjId);
            String reportName = versionDy.getLocaleString("name").getLocaleValue();
            reportHisVersionConfigBo.setReportName(reportName);
            String reportNum = versionDy.getString("number");
            reportHisVersionConfigBo.setReportNumber(reportNum);
            String reportConfigStr = versionDy.getString("rptmanageconfig");
            // Unlike the three list columns below, this column is parsed without first checking
            // for an empty string.
            ReportManageConfigInfo reportManageConfigInfo = SerializationUtils.fromJsonString(reportConfigStr, ReportManageConfigInfo.class);
            reportHisVersionConfigBo.setReportManageConfigInfo(reportManageConfigInfo);
            String calculateFieldStr = versionDy.getString("calculatefield");
            if (HRStringUtils.isNotEmpty(calculateFieldStr)) {
                reportHisVersionConfigBo.setCalculateFieldBos(JSON.parseArray(calculateFieldStr, CalculateFieldBo.class));
            }
            String dateSplitStr = versionDy.getString("datesplit");
            if (HRStringUtils.isNotEmpty(dateSplitStr)) {
                reportHisVersionConfigBo.setDateSpiltFields(JSON.parseArray(dateSplitStr, DimensionFieldInfo.class));
            }
            String presetIndexStr = versionDy.getString("presetindex");
            if (HRStringUtils.isNotEmpty(presetIndexStr)) {
                List<IndexFieldInfo> presetIndexes = JSON.parseArray(presetIndexStr, IndexFieldInfo.class);
                reportHisVersionConfigBo.setPresetIndexes(presetIndexes);
            }
            return reportHisVersionConfigBo;
        }

    }

    /**
     * 报表历史配置记录在报表保存时更新
     */
    public void saveReportHisVersionConfigBo(DynamicObject reportManageDy, ReportManageConfigInfo reportManageConfigInfo, ReportManageConfigInfo originalManageConfigIno, ReportBillHeadInfo originalReportHeadInfo) {
        // The new row starts now and ends on 31 December 2999, since Calendar months are
        // zero-based and 11 means December. Any failure here is rethrown as a KDBizException with
        // a localized save-failed message.
        try {
            long reportId = reportManageDy.getLong("id");
            DynamicObject versionDy = helper.generateEmptyDynamicObject();
            versionDy.set(REPORT_ID, reportId);
            // This must run before setConfigData, which sets assignObj to null. A non-numeric id
            // throws here and is reported as a save failure.
            versionDy.set("anobjid", Long.parseLong(reportManageConfigInfo.getAssignObj().getAnObj().getId()));
            versionDy.set("name", reportManageDy.get("name"));
            versionDy.set("number", reportManageDy.get("number"));
            setConfigData(versionDy, reportManageConfigInfo);
            versionDy.set(START_TIME, new Date());
            Calendar calendar = Calendar.getInstance();
            calendar.set(2999, 11, 31);
            versionDy.set(END_TIME, calendar.getTime());
            versionDy.set("creator", RequestContext.get().getCurrUserId());
            // Picks the row with the latest starttime, which is the current open-ended version
            // when history exists.
            DynamicObject lastVersionDy = helper.queryOne("starttime, endtime", new QFilter[]{new QFilter(REPORT_ID, "=", reportId)}, "starttime desc");
            if (lastVersionDy != null) {
                // Reusing the new row's start time leaves no gap or overlap between the two
                // versions.
                lastVersionDy.set(END_TIME, versionDy.getDate(START_TIME));
                helper.saveOne(lastVersionDy);
            } else if (reportManageDy.getDataEntityState().getFromDatabase()) {
                DynamicObject originVersionDy = helper.generateEmptyDynamicObject();
                originVersionDy.set(REPORT_ID, reportId);
                originVersionDy.set("anobjid", originalReportHeadInfo.getAnObjId());
                originVersionDy.set("name", originalReportHeadInfo.getName());
                originVersionDy.set("number", originalReportHeadInfo.getNumber());
                setConfigData(originVersionDy, originalManageConfigIno);
                originVersionDy.set(START_TIME, reportManageDy.getDate("createtime"));
                originVersionDy.set(END_TIME, versionDy.getDate(START_TIME));
                originVersionDy.set("creator", versionDy.getLong("creator"));
                helper.saveOne(originVersionDy);
            }
            // Saved last, after the previous row has been closed or the original version
            // backfilled.
            helper.saveOne(versionDy);
        } catch (Exception exception) {
            LOGGER.error("ReportHisVersionService saveReportHisVersionConfigBo error: ", exception);
            throw new KDBizException(ResManager.loadKDString("保存失败，报表配置版本记录异常。", "ReportHisVersionService_1", "hrmp-hrptmc-business", new Object[0]));
        }
    }

    /**
     * Copies derived parts of the config into the row, then serializes the rest of it. Calculated
     * fields are written when non-null. Dimensions whose split-date flag is set, and indexes whose
     * fieldSrc is "2", are written only when at least one matches, so otherwise those columns stay
     * unset. The passed config object is modified in place.
     */
    private void setConfigData(DynamicObject versionDy, ReportManageConfigInfo reportManageConfigInfo) {
        List<CalculateFieldBo> reportCalFields = reportManageConfigInfo.getAssignObj().getReportCalFields();
        if (reportCalFields != null) {
            versionDy.set("calculatefield", SerializationUtils.toJsonString(reportCalFields));
        }

        List<DimensionFieldInfo> dateSplitFields = reportManageConfigInfo.getAssignObj().getDimensionList().stream().filter(DimensionFieldInfo::getSplitDate).collect(Collectors.toList());
        if (!dateSplitFields.isEmpty()) {
            versionDy.set("datesplit", SerializationUtils.toJsonString(dateSplitFields));
        }

        List<IndexFieldInfo> presetIndexes = reportManageConfigInfo.getAssignObj().getIndexList().stream().filter(index -> HRStringUtils.equals(index.getFieldSrc(), "2")).collect(Collectors.toList());
        if (!presetIndexes.isEmpty()) {
            versionDy.set("presetindex", SerializationUtils.toJsonString(presetIndexes));
        }
        // Must come after the extraction above, which reads assignObj.
        reportManageConfigInfo.setAssignObj(null);
        reportManageConfigInfo.setReportDetail(null);
        List<WorkRptInfo> workRpt = reportManageConfigInfo.getWorkRpt();
        // Marks only the first entry as shown; with three entries the flags become true, false,
        // false. An empty list leaves nothing to change.
        for (int i = 0; i < workRpt.size(); ++i) {
            workRpt.get(i).setShow(i == 0);
        }

        versionDy.set("rptmanageconfig", SerializationUtils.toJsonString(reportManageConfigInfo));
    }

    /**
     * Closing the latest row at the current time means that lookups for later times find no
     * history row, so getReportNumberAndName falls back to the live report. Nothing changes when
     * the report has no history.
     */
    public void updateVersionWhenDeleteReport(long reportId) {
        DynamicObject lastVersionDy = helper.queryOne("starttime, endtime", new QFilter[]{new QFilter(REPORT_ID, "=", reportId)}, "starttime desc");
        if (lastVersionDy != null) {
            lastVersionDy.set(END_TIME, new Date());
            helper.saveOne(lastVersionDy);
        }
    }
}
