/*
 * Manages data-permission rules stored in hrptmc_permrule, each linking an analysis object's field
 * to a field of a permission-controlled entity, and turns them into report filters. Rules are
 * saved from a form entry collection, copied between objects, deleted along with their objects,
 * and read back ordered by index. For report configuration, the rules are grouped by permission
 * entity. For each entity the remote HR permission service builds the current user's data rule,
 * limited to that entity's rule fields. The filter's property names are then rewritten to the
 * analysis object's field aliases.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrptmc.common.constant.anobj.AnObjPermRuleConstants;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjPermDataBo;

public class AnObjPermRuleService implements AnObjPermRuleConstants, AnalyseObjectConstants {

    private static final Log LOGGER = LogFactory.getLog(AnObjPermRuleService.class);
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_permrule");
    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile AnObjPermRuleService service = null;

    private AnObjPermRuleService() {
    }

    public static AnObjPermRuleService getInstance() {
        if (service == null) {
            synchronized (AnObjPermRuleService.class) {
                if (service == null) {
                    service = new AnObjPermRuleService();
                }
            }
        }
        return service;
    }

    /**
     * 根据实体number，获取权限配置字段列表
     * @param entityNum 实体number
     * @return 权限配置字段列表
     */
    public List<String> getPermConfigFields(String entityNum) {
        // Delegates to the remote hrcs permission management service. The result is cast to a list
        // of strings without checking its element type.
        Object obj = HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPermManageService",
                "getPermConfigFields", new Object[]{entityNum});
        return (List<String>) obj;
    }

    /**
     * 根据分析对象的数据权限规则，获取转换为字段别名后的权限过滤条件
     * @param anObjId 分析对象id
     * @return 权限过滤条件集合
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getPermQFiltersForReportConfig(long anObjId) {
        // Returns an empty list when the object has no rules or the service gives no filter for
        // any entity; otherwise it returns at most one filter per permission entity.
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        List<AnObjPermDataBo> permRules = getPermRules(anObjId);
        if (permRules.isEmpty()) {
            return qFilters;
        }
        // Groups rules by the permission object's number, which serves as the entity number for
        // both the app lookup and the data rule request.
        Map<String, List<AnObjPermDataBo>> permRuleMap = permRules.stream()
                .collect(Collectors.groupingBy(rule -> rule.getPermObj().getString("number")));
        for (Map.Entry<String, List<AnObjPermDataBo>> permRuleEntry : permRuleMap.entrySet()) {
            String entityNumber = permRuleEntry.getKey();
            String appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
            //自定义参数，只输出指定的数据权限配置维度属性过滤条件
            Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
            //忽略数据规则权限
            customParam.put("hr_dataperm_ignoreDataRulePerm", "true");
            List<AnObjPermDataBo> permDataBos = permRuleEntry.getValue();
            List<String> permFields = permDataBos.stream()
                    .map(AnObjPermDataBo::getPermField)
                    .collect(Collectors.toList());
            // Limits the permission service to the dimensions named by this entity's rules, with
            // data-rule permissions ignored as set above.
            customParam.put("hr_dataperm_needDimCheckProps", permFields);
            LOGGER.info("AnObjPermRuleService needDimCheckProps: {}", permFields);
            QFilter qFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                    "getDataRule", new Object[]{
                            RequestContext.get().getCurrUserId(),
                            appId,
                            entityNumber,
                            "47150e89000000ac",
                            customParam});
            if (qFilter == null) {
                continue;
            }
            LOGGER.info("AnObjPermRuleService getPermQFilter: {}", qFilter.toString());
            // Maps each permission field to the analysis field alias. Two rules of one entity with
            // the same permission field make toMap throw IllegalStateException.
            Map<String, String> permFieldMap = permDataBos.stream()
                    .collect(Collectors.toMap(AnObjPermDataBo::getPermField,
                            permBo -> permBo.getAnObjField().getString("fieldalias")));
            // The top filter and each nest from getNests(true) are renamed separately, because
            // replaceToFieldAlias changes only the property of the filter it is given.
            replaceToFieldAlias(qFilter, permFieldMap);
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                replaceToFieldAlias(nest.getFilter(), permFieldMap);
            }
            LOGGER.info("AnObjPermRuleService transferPermQFilter: {}", qFilter.toString());
            qFilters.add(qFilter);
        }
        return qFilters;
    }

    /**
     * 查询数据权限属性字段改为字段别名
     */
    @ExcludeFromJacocoGeneratedReport
    private void replaceToFieldAlias(QFilter qFilter, Map<String, String> permFieldMap) {
        // A property with no entry in the map is left unchanged.
        String property = qFilter.getProperty();
        String fieldAlias = permFieldMap.get(property);
        if (fieldAlias != null) {
            qFilter.__setProperty(fieldAlias);
        }
    }

    /**
     * 分析对象删除时，删除关联的数据权限规则
     * @param anObjIds 分析对象Id集合
     */
    public void deletePermRuleByAnObjId(List<Object> anObjIds) {
        helper.deleteByFilter(new QFilter[]{new QFilter("anobj", "in", anObjIds)});
    }

    /**
     * Copies each rule of the origin object to the new object, keeping its permission object,
     * permission field, linked field id and index. Nothing is saved when the origin has no rules.
     */
    public void copyPermRules(long newAnObjId, long originAnObjId) {
        List<AnObjPermDataBo> permRules = getPermRules(originAnObjId);
        if (permRules.isEmpty()) {
            return;
        }
        DynamicObjectCollection saveCol = new DynamicObjectCollection();
        for (AnObjPermDataBo permRule : permRules) {
            DynamicObject permRuleDy = helper.generateEmptyDynamicObject();
            permRuleDy.set("anobj", newAnObjId);
            permRuleDy.set("permobj", permRule.getPermObj().get("id"));
            permRuleDy.set("permfield", permRule.getPermField());
            permRuleDy.set("anobjfield", permRule.getAnObjField().get("id"));
            permRuleDy.set("index", permRule.getIndex());
            saveCol.add(permRuleDy);
        }
        helper.save(saveCol);
    }

    public void savePermRules(long anObjId, DynamicObjectCollection permRuleEntry) {
        QFilter qFilter = new QFilter("anobj", "=", anObjId);
        // Stored rows are keyed by id. An entry row with a matching id updates that row in place,
        // and any other entry row gets a new row. Example: stored ids 1, 2, 3 and entry ids 1, 3
        // plus a new row give two updates, one insert and the deletion of row 2.
        DynamicObject[] permRuleDys = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
        Map<Long, DynamicObject> loadMap = Arrays.stream(permRuleDys)
                .collect(Collectors.toMap(permRuleDy -> permRuleDy.getLong("id"), Function.identity()));
        DynamicObjectCollection saveCol = new DynamicObjectCollection();
        int index = 0;
        for (DynamicObject ruleDy : permRuleEntry) {
            long id = ruleDy.getLong("id");
            DynamicObject permRuleDy = loadMap.get(id);
            if (permRuleDy == null) {
                permRuleDy = helper.generateEmptyDynamicObject();
            }
            permRuleDy.set("anobj", anObjId);
            permRuleDy.set("anobjfield", ruleDy.get("field"));
            permRuleDy.set("permobj", ruleDy.get("permobj"));
            permRuleDy.set("permfield", ruleDy.get("permfield"));
            // Indexes are renumbered from zero in entry order, so getPermRules returns the rules
            // in the order the entry listed them.
            permRuleDy.set("index", index++);
            saveCol.add(permRuleDy);
        }
        helper.save(saveCol);
        List<Long> currentIds = permRuleEntry.stream()
                .map(ruleDy -> ruleDy.getLong("id"))
                .collect(Collectors.toList());
        // keySet is a view, so removing the kept ids also removes them from loadMap, which is not
        // read again. What remains are stored rows no longer in the entry, and those are deleted.
        Set<Long> loadIds = loadMap.keySet();
        currentIds.forEach(loadIds::remove);
        if (!loadIds.isEmpty()) {
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", loadIds)});
        }
    }

    public List<AnObjPermDataBo> getPermRules(long anObjId) {
        QFilter qFilter = new QFilter("anobj", "=", anObjId);
        DynamicObject[] permRuleDys = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
        List<AnObjPermDataBo> permDataBos = Lists.newArrayListWithExpectedSize(permRuleDys.length);
        for (DynamicObject permRuleDy : permRuleDys) {
            AnObjPermDataBo permDataBo = new AnObjPermDataBo();
            permDataBo.setId(permRuleDy.getLong("id"));
            permDataBo.setIndex(permRuleDy.getInt("index"));
            permDataBo.setAnObj(permRuleDy.getDynamicObject("anobj"));
            permDataBo.setAnObjField(permRuleDy.getDynamicObject("anobjfield"));
            permDataBo.setPermObj(permRuleDy.getDynamicObject("permobj"));
            permDataBo.setPermField(permRuleDy.getString("permfield"));
            permDataBos.add(permDataBo);
        }
        // Sorted ascending by index to restore the saved order. Equal indexes keep their load
        // order, because sorting an ordered stream is stable.
        return permDataBos.stream().sorted(Comparator.comparingInt(AnObjPermDataBo::getIndex))
                .collect(Collectors.toList());
    }

    public Map<String, String> getPermRuleRefAnObjFieldAliasList(long anObjId) {
        Map<String, String> fieldAliasMap = Maps.newHashMapWithExpectedSize(16);
        QFilter qFilter = new QFilter("anobj", "=", anObjId);
        // Maps each rule's field alias to its field name. When rules share an alias, the last one
        // read wins.
        DynamicObject[] permRuleDys = helper.queryOriginalArray("anobjfield.fieldalias, anobjfield.fieldname",
                new QFilter[]{qFilter});
        if (permRuleDys == null) {
            return fieldAliasMap;
        }
        for (DynamicObject permRuleDy : permRuleDys) {
            fieldAliasMap.put(permRuleDy.getString("anobjfield.fieldalias"),
                    permRuleDy.getString("anobjfield.fieldname"));
        }
        return fieldAliasMap;
    }
}
