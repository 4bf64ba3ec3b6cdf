/*
 * Checks imported business services whose parameters are already used by preset indexes, and logs
 * a per-row message when a required parameter is removed, changed or added, or when a removed
 * parameter is still selected by such an index. validateImpl calls buildUsedService once to group
 * the referencing preindex records by service id. It then compares each imported row with the
 * stored row that has the same id. Rows that finish without an exception are added to the logger's
 * delete-row ranges.
 */
package kd.hr.hrptmc.business.imp.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

public class BusServiceImportValidator extends AbstractImportValidator {

    private static final Log LOGGER = LogFactory.getLog(BusServiceImportValidator.class);

    /**
     * Fills the caller's empty existPreIndexMap with preindex records loaded from the database,
     * keyed by service id. A record is loaded when its service is one of the imported service ids
     * and its id is not among the preindex records already in allExistData.
     */
    private void buildUsedService(Map<Long, List<DynamicObject>> existPreIndexMap, Map<String, List<DynamicObject>> allExistData, List<DynamicObject> dynamicObjects) {
        List<DynamicObject> existPreIndex = allExistData.get("hrptmc_preindex");
        // This list is null only when allExistData has no preindex list, and validateImpl returns
        // before calling here in that case.
        List<Long> preIndexIdList = existPreIndex != null ? existPreIndex.stream().map(data -> data.getLong("id")).collect(Collectors.toList()) : null;
        List<Long> idList = dynamicObjects.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
        QFilter preIndexFilter = new QFilter("service", "in", idList);
        QFilter notPreIndexFilter = new QFilter("id", "not in", preIndexIdList);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_preindex");
        DynamicObject[] dyObjs = helper.loadDynamicObjectArray(new QFilter[]{preIndexFilter,notPreIndexFilter});

        if(dyObjs != null && dyObjs.length > 0) {
            Arrays.stream(dyObjs).forEach(data -> {
                // Records that share a service id are appended to one list, so that list holds
                // every loaded preindex for the service.
                if(existPreIndexMap.containsKey(data.getDynamicObject("service").getLong("id"))) {
                    existPreIndexMap.get(data.getDynamicObject("service").getLong("id")).add(data);
                } else {
                    List<DynamicObject> datas = Lists.newArrayListWithCapacity(10);
                    datas.add(data);
                    existPreIndexMap.put(data.getDynamicObject("service").getLong("id"), datas);
                }
            });
        }
    }

    /**
     * Returns true when there are no stored services or no stored preindex records to compare
     * against; otherwise it logs per-row messages and returns false after the loop.
     */
    @Override
    public boolean validateImpl(int rowHeadNum, ImportContext ctx, HREXPImpEnum impEnum, Map<String, List<DynamicObject>> allPreData,
                                Map<String, List<DynamicObject>> allExistData, ImportLogger importLogger) {
        List<DynamicObject> existDynamicObjects = allExistData.get(impEnum.getNumber());
        if (CollectionUtils.isEmpty(existDynamicObjects)) {
            return true;
        }
        List<DynamicObject> dynamicObjects = allPreData.get(impEnum.getNumber());
        List<DynamicObject> existPreIndexData = allExistData.get(HREXPImpEnum.PREINDEX.getNumber());
        if (CollectionUtils.isEmpty(existPreIndexData)) {
            return true;
        }
        Map<Long, List<DynamicObject>> existPreIndexMap = Maps.newHashMapWithExpectedSize(16);

        buildUsedService(existPreIndexMap, allExistData,dynamicObjects);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            try {
                DynamicObject dynamicObject1 = dynamicObjects.get(i);
                for (DynamicObject dynamicObject : existDynamicObjects) {
                    // Only the stored row with the same id as the imported row is compared, so an
                    // imported id with no stored match gets no message.
                    if (dynamicObject.getLong("id") == dynamicObject1.getLong("id")) {
                        //判断是否有预置指标引用该服务
                        //没有则不校验服务变更
                        if(existPreIndexMap.containsKey(dynamicObject.getLong("id"))) {
                            DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                            DynamicObjectCollection entryImportCollection = dynamicObject1.getDynamicObjectCollection("entryentity");

                            // 以 ε 分隔，后半段为是否必填
                            Set<String> querySet = entryCollection.stream().map(queryEntry -> queryEntry.getString("paramnumber") + queryEntry.getString("paramname")
                                    + queryEntry.getString("paramtype") + "\u03b5" + queryEntry.getString("isrequired")).collect(Collectors.toSet());
                            // A signature joins number, name and type, then ε, then the required
                            // flag, e.g. p1 + Age + int + ε + true; changing any of the four
                            // fields gives a different string.
                            Set<String> importSet = entryImportCollection.stream().map(importEntry -> importEntry.getString("paramnumber") + importEntry.getString("paramname")
                                    + importEntry.getString("paramtype") + "\u03b5" + importEntry.getString("isrequired")).collect(Collectors.toSet());
                            // Keeps the full stored signatures, because querySet is reduced in
                            // place below and the added-entry check needs the unreduced set.
                            Set<String> tmpSet = new HashSet<>(querySet.size());
                            tmpSet.addAll(querySet);
                            querySet.removeAll(importSet);
                            // What remains in querySet are stored entries that are missing or
                            // altered in the import. For example, renaming required parameter Age
                            // to Years leaves p1Ageintεtrue here, and the true after ε triggers
                            // the message.
                            if (querySet.size() > 0 && querySet.stream().anyMatch(set -> HRStringUtils.equalsIgnoreCase("true", set.split("\u03b5")[1]))) {
                                importLogger.log(rowHeadNum + i, ResManager.loadKDString("业务参数信息已发生变化。", "BusServiceImportValidator_1", "hrmp-hrptmc-business"));
                                // This break only ends the scan over stored services, so the row
                                // still reaches the delete-row step below.
                                break;
                            }
                            // Only non-required removals reach here. The row is flagged if any
                            // referencing preindex has a selparam whose id equals the id of any
                            // entry in the stored parameter collection.
                            if(querySet.size() > 0) {
                                AtomicBoolean dimFlag = new AtomicBoolean(true);
                                List<DynamicObject> preIndexObjects =  existPreIndexMap.get(dynamicObject.getLong("id"));
                                preIndexObjects.forEach(obj -> {
                                    DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity_param");
                                    if(entryEntity.stream().anyMatch(entry -> entryCollection.stream().anyMatch(entry2 ->
                                            entry2.getLong("id") == entry.getDynamicObject("selparam").getLong("id")))) {
                                        dimFlag.set(false);
                                    }
                                });
                                if(!dimFlag.get()) {
                                    importLogger.log(rowHeadNum + i, ResManager.loadKDString("业务参数信息已发生变化。", "BusServiceImportValidator_1", "hrmp-hrptmc-business"));
                                    break;
                                }
                            }
                            // Removing the stored signatures leaves imported entries that are new
                            // or changed; only required ones produce a message, so adding an
                            // optional parameter passes.
                            importSet.removeAll(tmpSet);
                            if (importSet.size() > 0 && importSet.stream().anyMatch(set -> HRStringUtils.equalsIgnoreCase("true", set.split("\u03b5")[1]))) {
                                importLogger.log(rowHeadNum + i, ResManager.loadKDString("业务参数信息已发生变化。", "BusServiceImportValidator_1", "hrmp-hrptmc-business"));
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception logs the row and stops the whole validation with false, leaving
                // later rows unchecked.
                LOGGER.error("业务服务校验异常:{}", rowHeadNum + i, ex);
                importLogger.log(rowHeadNum + i, ResManager.loadKDString("业务服务校验异常。", "BusServiceImportValidator_2", "hrmp-hrptmc-business"));
                return false;
            }
            // Each row processed without exception, including a row that just received a message,
            // is recorded as a one-row range from rowHeadNum + i to itself.
            importLogger.getDelRows().add(new int[]{rowHeadNum + i, rowHeadNum + i});
        }
        return false;
    }

}
