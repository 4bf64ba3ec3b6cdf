/*
 * Synchronises a dynamic form control record in the remote hrcs service with the permission fields
 * of a published report, or removes that record. addDynamicFormControl loads the report by id and
 * stops unless its publish status is "A". It then fetches the existing control record by the
 * report number, or creates one bound to the report's entity object and app. It rebuilds the
 * record's entry rows from the permission fields and either saves the record or removes it when
 * there are none. removeDynamicFormControl removes the record by report number. Both methods only
 * log the remote OperationResult and never throw on failure.
 */
package kd.hr.hrptmc.business.publish;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.ReportManageService;

/**
 * 报表发布服务
 */
public class HRReportPublishDyFormControlService {
    private static final Log log = LogFactory.getLog(HRReportPublishDyFormControlService.class);

    /**
     * 为已发布的报表添加动态表单控制。
     */
    public void addDynamicFormControl(long reportManageId) {
        // 从数据库中获取数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        // queryOne returns null when no report has this id, which is handled by the early return
        // below.
        DynamicObject reportDy = helper.queryOne("id,name,number,publishstatus", reportManageId);

        if (reportDy == null) {
            // 找不到
            return;
        }
        String publishStatus = reportDy.getString("publishstatus");
        // Any status other than "A", including null, leaves the control record untouched.
        if (!HRStringUtils.equals(publishStatus, "A")) {
            // 该报表不是发布状态
            return;
        }
        String number = reportDy.getString("number");
        // 获取报表的权限字段，key为字段标识
        Map<String, Map<String, String>> permissionField = ReportManageService.getPermFieldNumberMapNoSubEnum(reportManageId);
        // 存在动态表单控制则修改，否则创建
        DynamicObject dynFormCtrl = (DynamicObject) HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSDynamicFormControlService", "get", new Object[] {number});


        // Only a newly created record gets entitytype and app set; an existing record keeps its
        // own values.
        if (dynFormCtrl == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
            dynFormCtrl = serviceHelper.generateEmptyDynamicObject();
            HRBaseServiceHelper entityObject = new HRBaseServiceHelper("bos_entityobject");
            // The entity object is looked up by the report number, so the control record targets
            // the report's own entity.
            DynamicObject dynamicObject = entityObject.queryOne("", number);
            dynFormCtrl.set("entitytype", dynamicObject);
            setAppId(dynFormCtrl,number);
        }

        // 收集权限字段对应的基础资料编号，再查询对应的实体对象
        List<String> numberList = Lists.newArrayListWithExpectedSize(permissionField.size());
        // Only fields bound to base data contribute a number; plain fields are skipped here and
        // get no bdtype below.
        for (Map<String, String> v : permissionField.values()) {
            if (v.get("baseDataNum") != null) {
                numberList.add(v.get("baseDataNum"));
            }
        }
        HRBaseServiceHelper entityObject = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject[] dynamicObjectArray = entityObject.query("id", new QFilter[] {new QFilter("id", "in",
            numberList)});
        // key为number,val为dy
        Map<String, DynamicObject> boMap =
            Arrays.stream(dynamicObjectArray).collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy));

        // Clearing the entries first makes the saved rows mirror exactly the current permission
        // fields; without it, an existing record would keep stale rows.
        DynamicObjectCollection entryEntity = dynFormCtrl.getDynamicObjectCollection("entryentity");
        // 清空已有分录
        entryEntity.clear();

        // 添加的对象属于entryentity下面的
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();

        for (Map.Entry<String, Map<String, String>> stringMapEntry : permissionField.entrySet()) {
            String key = stringMapEntry.getKey();
            Map<String, String> value = stringMapEntry.getValue();

            DynamicObject entryDyna = new DynamicObject(dynamicObjectType);

            entryDyna.set("propkey", key);
            entryDyna.set("propname", value.get("name"));
            if (value.get("baseDataNum") != null) {
                entryDyna.set("bdtype", boMap.get(value.get("baseDataNum")));
                String baseDataNum = value.get("baseDataNum");
                // Only org base data carries a business function value.
                if (HRStringUtils.equals(baseDataNum, "bos_org")) {
                    entryDyna.set("bucafunc", value.get("bucafunc"));
                }

            }
            entryDyna.set("issyspreset", "0");
            entryEntity.add(entryDyna);
        }
        OperationResult result;
        // With no permission fields the cleared record is not saved empty; the whole control
        // record is removed instead.
        if (permissionField.size() == 0) {
            // 没有权限字段则删除
            result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDynamicFormControlService",
                "remove", new Object[] {number});
        } else {
            result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDynamicFormControlService",
                "save", new Object[] {dynFormCtrl});
        }
        if (result.isSuccess()) {
            log.info("addDynamicFormControl success,number:{} ", reportManageId);
        } else {
            log.error("addDynamicFormControl fail,{}", result.toString());
        }

    }
    /**
     * Walks designer metadata from entitymeta to the first of its Items, then to
     * PermissionDimension and PublishApps. It sets "app" to the first id in that JSON list. A
     * missing level, empty Items or empty list leaves "app" unset. For example, a PublishApps list
     * of two app ids sets the first one.
     */
    private void setAppId(DynamicObject dynFormCtrl, String number)
    {
        Map<String, Object> loadDesignerMetadata = MetadataDao.loadDesignerMetadata(GenMetaDataHelper.getMetaIdByNumber(number));
        if(loadDesignerMetadata==null)
        {
            // 无设计元数据，不设置应用
        }
        else {
            Map<String, Object> entitymeta = (Map)loadDesignerMetadata.get("entitymeta");
            if(entitymeta==null)
            {
                // 无实体元数据，不设置应用
            }
            else {
                ArrayList<Map<String, Object>> items =(ArrayList) entitymeta.get("Items");
                if(items==null||items.size()==0)
                {
                    // 无元素，不设置应用
                }
                else
                {
                    Map<String, Object> map=items.get(0);
                    if(map==null)
                    {
                        // 首个元素为空，不设置应用
                    }
                    else
                    {
                        Map<String, Object> permissionDimension=(Map)map.get("PermissionDimension");
                        if(permissionDimension==null||permissionDimension.get("PublishApps")==null)
                        {
                            return;
                        }
                        String publishApps=(String)permissionDimension.get("PublishApps");
                        // PublishApps is stored as a JSON string array and is parsed here into
                        // Java strings.
                        List<String> objects = SerializationUtils.fromJsonStringToList(publishApps,String.class);
                        if(CollectionUtils.isEmpty(objects))
                        {
                            return;
                        }
                        String appId = objects.get(0);
                        dynFormCtrl.set("app",appId);
                    }
                }
            }
        }
    }
    /**
     * 删除动态表单控制。
     *
     */
    public void removeDynamicFormControl(Long reportManageId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = helper.queryOne("id,name,number",reportManageId);
        // The control record is addressed by report number, the same key used by
        // addDynamicFormControl.
        String number = reportDy.getString("number");

        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSDynamicFormControlService", "remove", new Object[] {number});
        if (result.isSuccess()) {
            log.info("removeDynamicFormControl success,number:{} ", number);
        } else {
            log.error("removeDynamicFormControl fail,number:{} ", number);
        }
    }

}
