/*
 * Checks imported preset indexes that are still linked to reports outside this import. It logs a
 * per-row message when checkProperties flags the row, when a required column or service parameter
 * is removed, changed or added, or when a removed column or parameter is still mapped in a
 * dimension map of a linking report. validateImpl calls buildUsedPreIndex to gather the linked
 * preindex ids and report ids, and subtracts the links that arrive in the import. It then loads
 * the matching dimension maps through buildUsedDimMap and compares each imported row with its
 * stored row. Rows that finish without an exception go into the logger's delete-row ranges.
 */
package kd.hr.hrptmc.business.imp.validator;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

public class PreIndexImportValidator extends AbstractImportValidator {

    private static final Log LOGGER = LogFactory.getLog(PreIndexImportValidator.class);

    /**
     * Fills three caller-owned sets. importReportIndex gets the preindex ids of the imported
     * report-preindex links. existReportManageIndex gets the preindex ids of the stored links plus
     * those of the links loaded from the database for the imported preindex ids.
     * queryReportManageId gets the report ids of the loaded links. A link without a preindex or
     * report contributes null.
     */
    private void buildUsedPreIndex(Set<Long> existReportManageIndex, Set<Long> importReportIndex, Set<Long> queryReportManageId, Map<String, List<DynamicObject>> allPreData,
                                   Map<String, List<DynamicObject>> allExistData, List<DynamicObject> dynamicObjects) {
        List<DynamicObject> importPreIndex = allPreData.get("hrptmc_reportpreindex");
        // Imported link rows expose preindex as a plain long, while stored and loaded rows hold it
        // as a referenced object, hence the different reads.
        importReportIndex.addAll(importPreIndex != null ? importPreIndex.stream().map(data -> data.getLong("preindex")).collect(Collectors.toSet())
                : Sets.newHashSetWithExpectedSize(0));

        List<DynamicObject> existReportManage = allExistData.get("hrptmc_reportpreindex");
        existReportManageIndex.addAll(existReportManage != null ? existReportManage.stream().map(data -> data.getDynamicObject("preindex") != null ? data.getDynamicObject("preindex").getLong("id") : null).collect(Collectors.toSet())
                : Sets.newHashSetWithExpectedSize(0));

        List<Long> idList = dynamicObjects.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
        QFilter preIndexFilter = new QFilter("preindex", "in", idList);

        // Only id, report and preindex are loaded, which are the only fields read below.
        DynamicObject[] getReportManage = BusinessDataServiceHelper.load("hrptmc_reportpreindex", "id,report,preindex", new QFilter[]{preIndexFilter});
        existReportManageIndex.addAll(getReportManage != null ? Arrays.stream(getReportManage).map(data -> data.getDynamicObject("preindex") != null ? data.getDynamicObject("preindex").getLong("id") : null).collect(Collectors.toSet())
                : Sets.newHashSetWithExpectedSize(0));
        queryReportManageId.addAll(getReportManage != null ? Arrays.stream(getReportManage).map(data -> data.getDynamicObject("report") != null ? data.getDynamicObject("report").getLong("id") : null).collect(Collectors.toSet())
                : Sets.newHashSetWithExpectedSize(0));
    }

    /**
     * Loads dimension-map records whose preindex is one of the imported ids and whose report is in
     * the given set; validateImpl passes the report ids gathered by buildUsedPreIndex.
     */
    private DynamicObject[] buildUsedDimMap(Set<Long> existReportManageIndex, List<DynamicObject> dynamicObjects) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_dimmap");
        List<Long> idList = dynamicObjects.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
        QFilter reportFilter = new QFilter("report", "in", existReportManageIndex);
        QFilter preIndexFilter = new QFilter("preindex", "in", idList);

        return helper.loadDynamicObjectArray(new QFilter[]{preIndexFilter,reportFilter});
    }

    /**
     * Returns true when nothing stored exists or when no imported preindex is linked by a report
     * outside the import; otherwise it returns false after logging per-row messages.
     */
    @Override
    public boolean validateImpl(int rowHeadNum, ImportContext ctx, HREXPImpEnum impEnum, Map<String, List<DynamicObject>> allPreData,
                                Map<String, List<DynamicObject>> allExistData, ImportLogger importLogger) {
        List<DynamicObject> dynamicObjects = allPreData.get(impEnum.getNumber());
        List<DynamicObject> existDynamicObjects = allExistData.get(impEnum.getNumber());
        if (CollectionUtils.isEmpty(existDynamicObjects)) {
            return true;
        }
        Set<Long> existReportManageIndex = Sets.newHashSetWithExpectedSize(16);
        Set<Long> importReportIndex = Sets.newHashSetWithExpectedSize(16);
        Set<Long> queryReportManageId = Sets.newHashSetWithExpectedSize(16);
        buildUsedPreIndex(existReportManageIndex,importReportIndex,queryReportManageId, allPreData,allExistData,dynamicObjects);
        // Subtracting the imported links leaves the preindex ids referenced by links that the
        // import does not bring. For example, stored links {5, 7} minus imported links {7} leave
        // {5}, so only preindex 5 is checked.
        existReportManageIndex.removeAll(importReportIndex);
        // The nulls from links without a preindex are dropped before the size test so that they do
        // not count as a reference.
        existReportManageIndex.remove(null);
        importReportIndex.remove(null);

        if(existReportManageIndex.size() == 0) {
            return true;
        }

        // The dimension maps are loaded once and filtered per row inside the loop.
        DynamicObject[] dimMaps = buildUsedDimMap(queryReportManageId,dynamicObjects);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            try {
                DynamicObject dynamicObject1 = dynamicObjects.get(i);
                for (DynamicObject dynamicObject : existDynamicObjects) {
                    // A stored row is compared only when it has the imported row's id and that id
                    // is still referenced by an outside link.
                    if (dynamicObject.getLong("id") == dynamicObject1.getLong("id") && existReportManageIndex.contains(dynamicObject.getLong("id"))) {
                        DynamicObjectType entryType = dynamicObject1.getDynamicObjectType();
                        AtomicBoolean subFlag = new AtomicBoolean(true);
                        // checkProperties gets the flag. If the flag comes back false, the row
                        // gets the referenced-by-report message before any entry comparison.
                        checkProperties(dynamicObject1, dynamicObject, entryType, subFlag);
                        if (!subFlag.get()) {
                            importLogger.log(rowHeadNum + i, ResManager.loadKDString("已被报表引用，不允许修改。", "PreIndexImportValidator_1", "hrmp-hrptmc-business"));
                            break;
                        }

                        DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entryentity_col");
                        DynamicObjectCollection entryImportCollection = dynamicObject1.getDynamicObjectCollection("entryentity_col");

                        // 以 ε 分隔，后半段为是否必填
                        Set<String> querySet = entryCollection.stream().map(queryEntry -> queryEntry.getString("colfrom") + queryEntry.getString("colnumber") + queryEntry.getString("colname")
                                + queryEntry.getString("coltype") + "\u03b5" + queryEntry.getString("isrequired1")).collect(Collectors.toSet());
                        // A column signature is source + number + name + type, then ε, then
                        // isrequired1, so changing any of the five fields yields a new string.
                        Set<String> importSet = entryImportCollection.stream().map(importEntry -> importEntry.getString("colfrom") + importEntry.getString("colnumber") + importEntry.getString("colname")
                                + importEntry.getString("coltype") + "\u03b5" + importEntry.getString("isrequired1")).collect(Collectors.toSet());
                        // Keeps the full stored column signatures, because querySet is reduced in
                        // place and the added-column check needs the original set.
                        Set<String> tmpSet = new HashSet<>(querySet.size());
                        tmpSet.addAll(querySet);
                        querySet.removeAll(importSet);
                        // Remaining stored signatures are columns removed or altered by the
                        // import; any whose text after ε is true gets the message.
                        if (querySet.size() > 0 && querySet.stream().anyMatch(set -> HRStringUtils.equalsIgnoreCase("true", set.split("\u03b5")[1]))) {
                            importLogger.log(rowHeadNum + i, ResManager.loadKDString("指标字段信息发生变化。", "PreIndexImportValidator_2", "hrmp-hrptmc-business"));
                            break;
                        }
                        // A non-required column removal is rejected only when a dimension map for
                        // this preindex has a preindexparam equal, ignoring case, to the colnumber
                        // of any stored column.
                        if (querySet.size() > 0) {
                            AtomicBoolean dimFlag = new AtomicBoolean(true);
                            // This keeps only the loaded dimension maps whose preindex is the
                            // current row's id.
                            List<DynamicObject> dimMapObjects = Arrays.stream(dimMaps).filter(data -> data.getDynamicObject("preindex").getLong("id") == dynamicObject1.getLong("id"))
                                    .collect(Collectors.toList());
                            dimMapObjects.forEach(obj -> {
                                DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
                                if (entryEntity.stream().anyMatch(entry -> entryCollection.stream().anyMatch(entry2 ->
                                        HRStringUtils.equalsIgnoreCase(entry2.getString("colnumber"),entry.getString("preindexparam"))))) {
                                    dimFlag.set(false);
                                }
                            });
                            if (!dimFlag.get()) {
                                importLogger.log(rowHeadNum + i, ResManager.loadKDString("指标字段信息发生变化。", "PreIndexImportValidator_2", "hrmp-hrptmc-business"));
                                break;
                            }
                        }

                        // What remains are imported columns that are new or changed; only required
                        // ones are rejected.
                        importSet.removeAll(tmpSet);
                        if (importSet.size() > 0 && importSet.stream().anyMatch(set -> HRStringUtils.equalsIgnoreCase("true", set.split("\u03b5")[1]))) {
                            importLogger.log(rowHeadNum + i, ResManager.loadKDString("指标字段信息发生变化。", "PreIndexImportValidator_2", "hrmp-hrptmc-business"));
                            break;
                        }

                        DynamicObjectCollection entryParamCollection = dynamicObject.getDynamicObjectCollection("entryentity_param");
                        DynamicObjectCollection importParamCollection = dynamicObject1.getDynamicObjectCollection("entryentity_param");

                        // Stored parameter signatures use the id of the selected parameter object,
                        // while imported ones read selparam as a string. A missing isrequired
                        // property counts as false, and a missing selparam property leaves the
                        // part before ε empty, e.g. 42εtrue versus εfalse.
                        Set<String> queryParamSet = entryParamCollection.stream().map(queryEntry ->   (queryEntry.containsProperty("selparam") ? queryEntry.getDynamicObject("selparam").getLong("id") : "")
                                + "\u03b5" + (queryEntry.containsProperty("isrequired") ? queryEntry.getString("isrequired") : "false")).collect(Collectors.toSet());
                        Set<String> importParamSet = importParamCollection.stream().map(importEntry -> (importEntry.containsProperty("selparam") ? importEntry.getString("selparam") : "") +
                                "\u03b5" + (importEntry.containsProperty("isrequired") ? importEntry.getString("isrequired") : "false")).collect(Collectors.toSet());
                        Set<String> tmp2Set = new HashSet<>(queryParamSet.size());
                        tmp2Set.addAll(queryParamSet);
                        // Leaves the stored parameters that are missing or altered in the import;
                        // the check below rejects the row if any of them is required.
                        queryParamSet.removeAll(importParamSet);
                        if (queryParamSet.size() > 0 && queryParamSet.stream().anyMatch(set -> HRStringUtils.equalsIgnoreCase("true", set.split("\u03b5")[1]))) {
                            importLogger.log(rowHeadNum + i, ResManager.loadKDString("指标服务参数发生变化。", "PreIndexImportValidator_3", "hrmp-hrptmc-business"));
                            break;
                        }
                        // A non-required parameter removal is rejected when a dimension-map
                        // entry's preindexparam matches, ignoring case, the paramnumber of any
                        // stored parameter entry.
                        if (queryParamSet.size() > 0) {
                            AtomicBoolean dimFlag = new AtomicBoolean(true);
                            List<DynamicObject> dimMapObjects = Arrays.stream(dimMaps).filter(data -> data.getDynamicObject("preindex").getLong("id") == dynamicObject1.getLong("id"))
                                    .collect(Collectors.toList());
                            dimMapObjects.forEach(obj -> {
                                DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
                                if (entryEntity.stream().anyMatch(entry -> entryParamCollection.stream().anyMatch(entry2 ->
                                        HRStringUtils.equalsIgnoreCase(entry2.getString("paramnumber"), entry.getString("preindexparam"))))) {
                                    dimFlag.set(false);
                                }
                            });
                            if (!dimFlag.get()) {
                                importLogger.log(rowHeadNum + i, ResManager.loadKDString("指标服务参数发生变化。", "PreIndexImportValidator_3", "hrmp-hrptmc-business"));
                                break;
                            }
                        }
                        // Leaves the imported parameters that are new or changed; only required
                        // ones produce a message.
                        importParamSet.removeAll(tmp2Set);
                        if (importParamSet.size() > 0 && importParamSet.stream().anyMatch(set -> HRStringUtils.equalsIgnoreCase("true", set.split("\u03b5")[1]))) {
                            importLogger.log(rowHeadNum + i, ResManager.loadKDString("指标服务参数发生变化。", "PreIndexImportValidator_3", "hrmp-hrptmc-business"));
                            break;
                        }
                        // Ends the scan over stored rows once the matching row has passed every
                        // check.
                        break;
                    }
                }
            } catch (Exception ex) {
                // An exception logs the row and stops the whole validation with false, so later
                // rows are not checked.
                LOGGER.error("预置指标校验异常:{}", rowHeadNum + i, ex);
                importLogger.log(rowHeadNum + i, ResManager.loadKDString("预置指标校验异常。", "PreIndexImportValidator_10", "hrmp-hrptmc-business"));
                return false;
            }
            // Each row processed without exception, including one that just received a message, is
            // recorded as a one-row range from rowHeadNum + i to itself.
            importLogger.getDelRows().add(new int[]{rowHeadNum + i, rowHeadNum + i});
        }
        // After the loop the result is always false, whether or not any row was logged.
        return false;
    }

}
