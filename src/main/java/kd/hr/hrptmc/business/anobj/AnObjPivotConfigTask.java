/*
 * Builds pivot-table configuration rows for stored analysis objects as a scheduled task. It loads
 * every analysis object that has a pivot dimension, index or dimension value set. It skips objects
 * that already have rows in the pivot entity and asks AnalyseObjectService to generate rows for
 * the rest. It saves all generated rows in one batch. It removes its own schedule record only when
 * nothing failed, so a run with any failure leaves the schedule in place.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;

/**
 * 分析对象修改存量数据，同步数据到透视表中
 */
public class AnObjPivotConfigTask extends AbstractTask implements AnalyseObjectConstants {
    private final static Log LOGGER = LogFactory.getLog(AnObjPivotConfigTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Cleared by any per-object failure or by a failed save, and then decides whether the
        // schedule is deleted at the end.
        boolean updateSuccess = true;

        // 获取需要更新的分析对象
        final HRBaseServiceHelper anObjHelper = new HRBaseServiceHelper("hrptmc_analyseobject");
        final HRBaseServiceHelper pivotHelper = new HRBaseServiceHelper("hrptmc_anobjpivot");
        // An object is picked when at least one of the three pivot fields is not null.
        QFilter qFilter = new QFilter("pivotdim", "is not null", null).
                or(new QFilter("pivotindex", "is not null", null)).
                or(new QFilter("pivotdimval", "is not null", null));
        DynamicObject[] anObjDys = anObjHelper.loadDynamicObjectArray(new QFilter[]{qFilter});

        // 获取透视表中已经更新过的分析对象id
        List<Long> anObjIds = Arrays.stream(anObjDys).map(anObjDy -> anObjDy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] loadPivotDys = pivotHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("anobj", "in", anObjIds)});
        // Ids of objects that already own pivot rows. Objects in this list are skipped below, so a
        // repeated run does not generate their rows again.
        List<Long> notHandleAnObjIds = Arrays.stream(loadPivotDys).map(dy -> dy.getDynamicObject("anobj").getLong("id")).collect(Collectors.toList());

        // 更新透视表数据
        DynamicObjectCollection savePivotConfigCol = new DynamicObjectCollection();
        for (DynamicObject anObjDy : anObjDys) {
            try {
                // 判断该分析对象是否需要更新
                long anObjId = anObjDy.getLong("id");
                if (notHandleAnObjIds.contains(anObjId)) {
                    continue;
                }
                // Generates the pivot rows for one object into a fresh list with initial capacity
                // 16. The rows are only collected here and are saved together after the loop.
                List<DynamicObject> pivotConfigList = AnalyseObjectService.getInstance().generatePivotConfig
                        (anObjDy, Lists.newArrayListWithCapacity(16));
                savePivotConfigCol.addAll(pivotConfigList);
            } catch (Exception ex) {
                // A failure on one object is logged with that object's number and the loop moves
                // on to the next object. The object's generated rows are not added.
                updateSuccess = false;
                LOGGER.error(ResManager.loadKDString("分析对象%s更新失败。", "AnObjPivotConfigTask_2", "hrmp-hrptmc-business"),
                        anObjDy.getString("number"));
            }
        }

        // 持久化数据
        try {
            // The save is skipped when every object was skipped or failed, so an empty collection
            // is never saved.
            if (!savePivotConfigCol.isEmpty()) {
                pivotHelper.save(savePivotConfigCol);
            }
        } catch (Exception ex) {
            updateSuccess = false;
            LOGGER.error(ResManager.loadKDString("更新失败", "AnObjPivotConfigTask_1", "hrmp-hrptmc-business"), ex);
        }

        // 更新成功后删除本任务
        if (updateSuccess) {
            // Runs only when every object and the save succeeded.
            this.deleteSchedule();
        }
    }

    private void deleteSchedule() {
        HRBaseServiceHelper scheduleHelper = new HRBaseServiceHelper("sch_schedule");
        // Deletes the schedule record matched by its fixed number.
        scheduleHelper.deleteByFilter(new QFilter[]{new QFilter("number", "=", "hrptmc_anobjpivotdataupdate_SKDP_S")});
    }

    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }
}
