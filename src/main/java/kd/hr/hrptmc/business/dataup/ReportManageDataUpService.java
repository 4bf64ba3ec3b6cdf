/*
 * Runs before an upgrade's SQL scripts and gives each report-manage row that lacks a work report a
 * matching work report. It returns success at once when t_hrptmc_reportmanage is empty or when
 * every row already has a work report. Otherwise the pending ids are split into chunks of at most
 * 999 and passed to dataUp. For each chunk, dataUp copies drill settings from the report config
 * onto the report-manage row. It then inserts a work report whose id equals the report-manage id
 * and points fworkrptid in ten linked tables at that id. All writes share one transaction from
 * TX.required; any exception marks it for rollback and is rethrown.
 */
package kd.hr.hrptmc.business.dataup;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;

public class ReportManageDataUpService implements IUpgradeService {
    /**
     * Caps each id chunk and each batch at 999 entries. This keeps every SQL IN list built from a
     * chunk to at most 999 ids.
     */
    private final static int INSERT_LIMIT = 999;

    private static final String rptCountSql = "select count(1) from t_hrptmc_reportmanage";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        TXHandle txHandle = TX.required();
        try {
            result.setLog("ReportManageDateUpService--start!");
            DBRoute hmp = new DBRoute("hmp");

            // 判断查询方案数据量是否为0
            Long rptCount = getCount(hmp,rptCountSql);
            // getCount returns null when the count query yields no row, so null is treated like
            // zero.
            if (null == rptCount || 0 == rptCount) {
                result.setLog("No reportManage date!");
                result.setSuccess(true);
                return result;
            }

            // 查询尚未生成工作报表的查询方案
            String sql = "select rm.fid from t_hrptmc_reportmanage rm " +
                    "left join t_hrptmc_workreport rw on rm.fid = rw.frptmanageid " +
                    "where rw.fid is null";
            // A left join with "rw.fid is null" keeps only report-manage ids that have no work
            // report yet. Running the upgrade again therefore skips rows already handled. The
            // HashSet drops duplicate ids, and its iteration order, which sets the chunk order, is
            // not defined.
            Set<Long> paramsSet = getRptManageId(hmp, sql);
            if (CollectionUtils.isEmpty(paramsSet)) {
                result.setLog("No data needs to be upgraded!");
                result.setSuccess(true);
                return result;
            }

            List<Long> paramsList = new ArrayList<>(paramsSet);
            int paramSize = paramsList.size();
            int i = 0;
            // Full chunks are taken while a whole 999-entry slice still leaves items after it, and
            // the tail is always processed after the loop. Example with 2000 ids: slices 0–999 and
            // 999–1998 run in the loop, and the tail 1998–2000 holds 2 ids. With exactly 999 ids
            // the loop is skipped and the tail holds all of them. The tail is never empty while
            // the set is non-empty.
            for (; i + INSERT_LIMIT < paramSize; i += INSERT_LIMIT) {
                List<Long> tempParamList = paramsList.subList(i, i + INSERT_LIMIT);
                dataUp(hmp, tempParamList, result);
            }
            List<Long> tempParamList = paramsList.subList(i, paramSize);
            dataUp(hmp, tempParamList, result);

            result.setLog("ReportManageDateUpService--end!");
            result.setSuccess(true);
            result.setEl("warning");
            return result;
        } catch (Exception e) {
            // The stack trace is stored in the result before the rethrow. markRollback undoes
            // every chunk written so far, and the finally block closes the handle on both the
            // success and failure paths.
            result.setErrorInfo(CommonUtil.getStackTrace(e));
            result.setSuccess(false);
            txHandle.markRollback();
            throw new KDException(e, BosErrorCode.sQL,
                    new Object[] { String.format(Locale.ROOT, "Error:%s", CommonUtil.getStackTrace(e)) });
        } finally {
            // 关闭
            txHandle.close();
        }
    }

    /**
     * 查询方案数据升级
     */
    private void dataUp(DBRoute hmp, List<Long> tempParamList, UpgradeResult result) {
        // The ids are Longs, so the joined text holds only digits and commas and is put straight
        // into the IN clauses below.
        String rptManageIds = Joiner.on(",").join(tempParamList);
        // 1.查询报表配置中的钻取配置
        String sql1 = "select fdrillingdrl,frptmanageid from t_hrptmc_reportconfig where frptmanageid in (" + rptManageIds + ")";
        // Both reads run before any write for the chunk. Each row is [fdrillingdrl, frptmanageid],
        // which matches the order of the update's set and where placeholders.
        List<Object[]> paramsList1 = getRptParamsList1(hmp, sql1);
        // 2.原查询方案生成一条工作报表数据，FID与查询方案ID相同
        String sql = "select fid,frow,fcolumn from t_hrptmc_reportmanage where fid in (" + rptManageIds + ")";
        List<Object[]> paramsList = getRptParamsList(hmp, sql);

        if (!CollectionUtils.isEmpty(paramsList1)) {
            result.setLog("update_t_hrptmc_reportmanage_start!");
            String updateSql = "update t_hrptmc_reportmanage set fdrillingdrl = ? where fid = ?";
            executeBatch(hmp, updateSql, paramsList1);
            result.setLog("update_t_hrptmc_reportmanage_end!");
        }

        if (!CollectionUtils.isEmpty(paramsList)) {
            result.setLog("update_hrptmc_workrpt_start!");
            // FKEY is fixed at 1. Each parameter row is [fid, frow, fcolumn, fid], so the new work
            // report takes the report-manage id as its own FID and also as FRPTMANAGEID.
            String insertSql = "INSERT INTO T_HRPTMC_WORKREPORT(FID,FKEY,FROW,FCOLUMN,FRPTMANAGEID) VALUES (?,1,?,?,?)";
            executeBatch(hmp, insertSql, paramsList);
            result.setLog("update_hrptmc_workrpt_end!");
        }

        // 3.更新查询方案相关数据
        updateWorkRptId(hmp, rptManageIds);
    }

    /**
     * Updates ten tables in sequence. Eight of them hold the report-manage id in FRPTMANAGEID,
     * while t_hrptmc_rptjump and t_hrptmc_dimmap hold it in FREPORTID.
     */
    private void updateWorkRptId(DBRoute dbRoute, String rptManageIds) {
        updateWorkRptId(dbRoute, "t_hrptmc_rowfield", "FRPTMANAGEID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_colfield", "FRPTMANAGEID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_reportconfig", "FRPTMANAGEID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_rptdispscm", "FRPTMANAGEID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_customsort", "FRPTMANAGEID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_rptcomref", "FRPTMANAGEID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_dispscmchg", "FRPTMANAGEID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_userdispscm", "FRPTMANAGEID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_rptjump", "FREPORTID", rptManageIds);
        updateWorkRptId(dbRoute, "t_hrptmc_dimmap", "FREPORTID", rptManageIds);
    }

    /**
     * Copies the given report-manage column into fworkrptid, limited to the chunk's ids. The
     * statement takes no bind parameters.
     */
    private void updateWorkRptId(DBRoute dbRoute, String table, String rptManageCol, String rptManageIds) {
        String updateIdSql = "update " + table + " set fworkrptid=" + rptManageCol + " where "
            + rptManageCol + " in (" + rptManageIds + ")";
        HRDBUtil.execute(dbRoute, updateIdSql, null);
    }

    private Set<Long> getRptManageId(DBRoute dbRoute, String sql) {
        // 999 is only the starting capacity; the set grows past it when more ids exist.
        Set<Long> paramsList = new HashSet<>(INSERT_LIMIT);
        return DB.query(dbRoute, sql, rs -> {
            while (rs.next()) {
                paramsList.add(rs.getLong(1));
            }
            return paramsList;
        });
    }

    private List<Object[]> getRptParamsList1(DBRoute dbRoute, String sql) {
        List<Object[]> paramsList = new ArrayList<>(INSERT_LIMIT);
        return DB.query(dbRoute, sql, rs -> {
            while (rs.next()) {
                Object[] params = new Object[2];
                params[0] = rs.getString(1);
                params[1] = rs.getLong(2);
                paramsList.add(params);
            }
            return paramsList;
        });
    }

    private List<Object[]> getRptParamsList(DBRoute dbRoute, String sql) {
        List<Object[]> paramsList = new ArrayList<>(INSERT_LIMIT);
        return DB.query(dbRoute, sql, rs -> {
            while (rs.next()) {
                Object[] params = new Object[4];
                params[0] = rs.getLong(1);
                params[1] = rs.getString(2);
                params[2] = rs.getString(3);
                // Column 1 is read twice, so one fid fills both the FID and the FRPTMANAGEID
                // placeholders.
                params[3] = rs.getLong(1);
                paramsList.add(params);
            }
            return paramsList;
        });
    }

    /**
     * Uses the same slicing as the main method, with 999 rows per batch and a final tail batch.
     * Callers pass only non-empty lists.
     */
    private void executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramList) {
        int paramSize = paramList.size();
        int i = 0;
        for (; i + INSERT_LIMIT < paramSize; i += INSERT_LIMIT) {
            List<Object[]> tempParamList = paramList.subList(i, i + INSERT_LIMIT);
            HRDBUtil.executeBatch(dbRoute, sql, tempParamList);
        }
        List<Object[]> tempParamList = paramList.subList(i, paramSize);
        HRDBUtil.executeBatch(dbRoute, sql, tempParamList);
    }

    private Long getCount(DBRoute dbRoute, String sql) {
        return HRDBUtil.query(dbRoute, sql, new Object[0], result -> {
            if (result.next()) {
                return result.getLong(1);
            } else {
                return null;
            }
        });
    }

}
