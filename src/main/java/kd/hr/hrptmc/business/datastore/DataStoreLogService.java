/*
 * Records one data-extraction run in the hrptmc_dataextractlog entity, for either a report or an
 * analysis object. The constructor loads the newest log for the id whose status is still 0, and
 * insertLog creates and saves a new one. updateCount, end, stop and error act on whichever log is
 * held at the time. end, stop and error each set their status (1, 3 and 2) and then call finish,
 * which stamps the end time and elapsed seconds and saves.
 */
package kd.hr.hrptmc.business.datastore;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrptmc.common.constant.dataextract.DataStoreLogConstants;

/**
 * ClassName: kd.hr.hrptmc.business.datastore.DataStoreLogService.java
 * Description: 商业智能实体说明——数据存储信息
 *
 */
public class DataStoreLogService implements DataStoreLogConstants {
    private static final Log LOGGER = LogFactory.getLog(DataStoreLogService.class);
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrptmc_dataextractlog");
    /**
     * Holds the report id or the analysis-object id, depending on isReport.
     */
    private final Long id;
    /**
     * true-报表 false-分析对象
     */
    private final boolean isReport;
    /**
     * Null when no open log was found and none has been inserted. In that case updateCount, end
     * and stop do nothing.
     */
    private DynamicObject log;

    public DataStoreLogService(Long id, boolean isReport) {
        this.id = id;
        this.isReport = isReport;
        this.log = getLog();
    }

    /**
     * 查询最近一条固化日志
     */
    private DynamicObject getLog() {
        QFilter qFilter;
        if (this.isReport) {
            qFilter = new QFilter("report", "=", id);
        } else {
            qFilter = new QFilter("anobj", "=", id);
        }
        qFilter.and(new QFilter("status", "=", "0"));
        // Loads every status-0 log for the id, sorts them newest first by starttime and keeps only
        // the first. Every loaded log must have a starttime for the sort to work.
        DynamicObject[] dynamicObjects = SERVICE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        List<DynamicObject> logList = Arrays.stream(dynamicObjects)
                .sorted((x1, x2) -> x2.getDate("starttime").compareTo(x1.getDate("starttime")))
                .collect(Collectors.toList());
        if (!logList.isEmpty()) {
            return logList.get(0);
        }
        return null;
    }

    /**
     * 新建固化日志
     *
     * @param entityNum 实体编码
     * @param tableName 表名称
     */
    public void insertLog(String entityNum, String tableName) {
        DynamicObject log = initLog();
        log.set("entitynumber", entityNum);
        log.set("tablename", tableName);
        SERVICE_HELPER.saveOne(log);
        // The inserted log replaces any log loaded by the constructor, so later updates go to the
        // new one.
        this.log = log;
    }

    /**
     * 固化日志 数量累加 固化中数据过多问题
     *
     * @param count
     */
    public void updateCount(int count) {
        if (this.log != null) {
            String idKey;
            if (this.isReport) {
                idKey = "freportid";
            } else {
                idKey = "fanobjid";
            }
            // The count is added inside SQL so concurrent batches accumulate instead of
            // overwriting each other. The update runs asynchronously and touches only the loaded
            // log for this id, whatever its status is when the update runs.
            String updateSql = "update t_hrptmc_dataextractlog set fcount = fcount + ?, fmodifytime = ? where " +
                    idKey + "= ? and fid = ?";
            // The parameters are captured before the task is handed to the pool, so fmodifytime is
            // the time of the call, not the time the SQL runs.
            Object[] params = new Object[]{count, new Date(), this.id, this.log.getPkValue()};
            ThreadPools.executeOnce("DataStoreLogService_updateCount", () -> {
                HRDBUtil.execute(new DBRoute("hmp"), updateSql, params);
            });
        }
    }

    /**
     * 固化正常结束
     */
    public void end() {
        if (this.log != null) {
            this.log.set("status", "1");
            this.log.set("traceid", RequestContext.get().getTraceId());
            finish(this.log);
        }
    }

    /**
     * 强行终止
     */
    public void stop() {
        if (this.log != null) {
            this.log.set("status", "3");
            finish(this.log);
        }
    }

    /**
     * 固化异常结束
     *
     * @param msg 异常信息
     */
    public void error(String msg) {
        if (this.log == null) {
            // With no log held, a new one is created so the failure is still recorded; its start
            // time is now.
            this.log = initLog();
        }
        this.log.set("status", "2");
        this.log.set("errmsg", msg);
        this.log.set("traceid", RequestContext.get().getTraceId());
        // Status, message and traceid are set on the calling thread before the save is passed to
        // the pool.
        ThreadPools.executeOnce("DataStoreLogService_error", () -> {
            finish(this.log);
        });
    }

    /**
     * 更新结束时间 耗时
     *
     * @param log
     */
    private void finish(DynamicObject log) {
        Date date = new Date();
        Date startTime = log.getDate("starttime");
        // 单位 秒
        int costTime = (int) ((date.getTime() - startTime.getTime()) / 1000);
        log.set("endtime", date);
        log.set("costtime", costTime);
        SERVICE_HELPER.saveOne(log);
    }

    private DynamicObject initLog() {
        // Type 1 marks a report log and 0 an analysis-object log. A new log starts with status 0,
        // which is the status getLog searches for, and its createtime equals its starttime.
        DynamicObject log = SERVICE_HELPER.generateEmptyDynamicObject();
        if (this.isReport) {
            log.set("report", this.id);
            log.set("type", "1");
        } else {
            log.set("anobj", this.id);
            log.set("type", "0");
        }
        log.set("starttime", new Date());
        log.set("createtime", log.get("starttime"));
        log.set("status", "0");
        return log;
    }

}
