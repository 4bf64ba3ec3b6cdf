/*
 * Publishes an HR report as a menu entry in a business app, and takes it offline again. It creates
 * or edits the report's form metadata, picks the target app, adds a menu node at the chosen level,
 * then records the menu link on the report and marks the report published. The flow runs from
 * showChooseMenuForm, which opens a modal chooser, to publishClosedCallBack, which turns the
 * chooser's data into an OperateOption and invokes "publish". doingPublish then runs genDataMate,
 * publish and saveRptMenuInfo in that order. Instances hold only metaNumber and metaName, fixed at
 * construction.
 */
package kd.hr.hrptmc.business.publish;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.entity.AppMenuInfo;
import kd.hr.hrptmc.common.constant.publish.HRPublishConstants;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HRReportPublishMenuService implements HRPublishConstants {
    private static final Log log = LogFactory.getLog(HRReportPublishMenuService.class);
    /**
     * Used both as the metadata number and as the menu's form number; isMetaExist lowercases it
     * before lookup.
     */
    private String metaNumber;
    private String metaName;
    public HRReportPublishMenuService(String metaNumber, String metaName) {
        this.metaNumber = metaNumber;
        this.metaName = metaName;
    }

    /**
     * 单据保存之前的校验处理
     */
    @SdkInternal
    public String checkBeforeSave(long reportId) {
        //发布之前的单据number和name基本校验，发布用的元数据的一些校验
        String msg = this.checkNumberAndName();
        if (msg != null){
            return msg;
        }
        //报表尚不存在而该编码已有元数据时，提示重新输入编码
        if (!isReportExistById(reportId) && isMetaExist(metaNumber)) {
            return ResManager.loadKDString("您输入的编码已存在元数据。请使用超级用户登录检查相应元数据，或重新输入。","HRReportPublishMenuService_0", "hrmp-hrptmc-business", new Object[0]);
        }
        return null;
    }
    /**
     * Resolves the business app id before delegating to the private overload. A "kingdee"
     * developer keeps the fixed default id. Any other developer must already own an app whose
     * inheritpath contains that id. The deepest such app is chosen, and if none exists this throws
     * instead of creating one (genDataMate creates it instead).
     */
    public Map<String, Object> newOrEditMeta(String appId) {
        //默认金蝶 业务应用标识
        String bizAppId = "2VKJ94YEM7AU";
        String currentIsv = GenMetaDataHelper.getCurrentIsv();
        if (!"kingdee".equals(currentIsv)) {
            QFilter inheritPathFilter = new QFilter("inheritpath", "like", "%2VKJ94YEM7AU%");
            QFilter isvFilter = new QFilter("isv", "=", currentIsv);
            String selectProps = "id,isv,number,inheritpath";
            DynamicObject[] dynObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp",selectProps,new QFilter[]{inheritPathFilter,isvFilter});
            if (dynObjects != null && dynObjects.length > 0) {
                DynamicObject appExdDy = getAppExdDy(dynObjects);
                if (appExdDy != null){
                    bizAppId = appExdDy.getString("id");
                }
            }else {
                throw new KDBizException(String.format(Locale.ROOT,ResManager.loadKDString(
                        "非金蝶开发商，请先扩展HR报表管理应用，创建扩展应用。",
                        "HRReportPublishMenuService_6", "hrmp-hrptmc-business", new Object[0])));
            }
        }
        return newOrEditMeta(appId,bizAppId);
    }
    /**
     * Covers three cases. If no metadata has this number, it creates new metadata. If the current
     * developer owns the metadata, it edits it in place. Otherwise it works on a
     * developer-specific number from DevportalUtil.autoIsvNumber, editing that metadata if present
     * or creating it as an extension whose parent is the original. Callers read "success",
     * "message" and "formid" from the returned map.
     */
    private Map<String, Object> newOrEditMeta(String appId, String bizAppId) {
        Map<String, Object> result;
        // 判断元数据是否存在，如果存在编辑，如果不存在就创建
        if (!isMetaExist(metaNumber)) {
            // 创建元数据
            log.info("创建报表元数据 newMeta ");
            result = GenMetaDataHelper.createMetaAndSave(metaNumber, metaName, "DynamicFormModel", "2TM0OXNJ06ZJ",  "2X2B7629C+X1", bizAppId, appId);
        } else {
            log.info("编辑报表元数据 editMeta ");
            // 编辑元数据
            Map<String, Object> content = MetadataDao.loadDesignerMetadata(GenMetaDataHelper.getMetaIdByNumber(metaNumber));
            Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
            String metaIsv = (String) formMeta.get("Isv");
            String curIsv = AppUtils.getDeveloperInfo();
            // The owner check compares the developer recorded in the designer metadata's
            // "formmeta" section with the current developer; only an exact match allows editing
            // the original number.
            if (curIsv.equals(metaIsv)) {
                result = GenMetaDataHelper.editMetadata(metaNumber, metaName, appId);
            } else {
                //生成当前isv的自定义元数据编号
                String extMetaNumber = DevportalUtil.autoIsvNumber(metaNumber);
                if (this.isMetaExist(extMetaNumber)) {
                    result = GenMetaDataHelper.editMetadata(extMetaNumber, metaName, appId);
                } else {
                    //不是当前开发商创建的元数据则创建扩展元数据
                    String parentId = GenMetaDataHelper.getMetaIdByNumber(metaNumber);
                    result = GenMetaDataHelper.createExtMetaAndSave(extMetaNumber, metaName, "DynamicFormModel",parentId, "2X2B7629C+X1", bizAppId, appId);
                }
            }
        }
        return result;
    }

    @SdkInternal
    public Map<String, Object> publish(Map<String, Object> chooseData) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        String currentIsv = GenMetaDataHelper.getCurrentIsv();
        String cloudId = (String) chooseData.get("cloudid");
        String appId = (String) chooseData.get("appid");
        String level = (String) chooseData.get("level");
        result.put("success", Boolean.TRUE);
        AppMenuInfo appMenuInfo = new AppMenuInfo();
        appMenuInfo.setMenuName(metaName);
        appMenuInfo.setFormId((String) chooseData.get("formId"));
        appMenuInfo.setFormName(metaName);
        appMenuInfo.setFormNumber(metaNumber);
        appMenuInfo.setDescription("");
        appMenuInfo.setSeq(0);
        appMenuInfo.setVectorValue("");
        appMenuInfo.setShortCutEntrance("");
        appMenuInfo.setPermissionId("");
        appMenuInfo.setCaption("");
        appMenuInfo.setParameter("");
        // Every menu opens the form as a FormShowParameter in a new main tab, with empty
        // description, shortcut, permission and parameter values and sequence 0.
        appMenuInfo.setParameterType("FormShowParameter");
        appMenuInfo.setOpenType("MainNewTabPage");
        if ("kingdee".equals(currentIsv)) {
            // 使用appId发布，对应金蝶发布
            appMenuInfo.setBizAppId(appId);
            publishToMenu(chooseData, result, appId, level, appMenuInfo);
        } else {
            // From here the developer is not "kingdee". A blank developer id cannot own or extend
            // apps, so publishing fails with a message instead of throwing.
            if (StringUtils.isBlank(currentIsv)) {
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("没有开发商权限，请使用超级管理员在系统管理中设置开发商标识。","HRReportPublishMenuService_1", "hrmp-hrptmc-business", new Object[0]));
                return result;
            }
            QFilter appIdFilter = new QFilter("id", "=", appId);
            QFilter qFilter = new QFilter("isv", "=", currentIsv);
            DynamicObject[] appObjs1 = BusinessDataServiceHelper.load("bos_devportal_bizapp", "isv", new QFilter[]{appIdFilter,qFilter});
            // The chosen app already belongs to the current developer, so the menu goes straight
            // into it.
            if (appObjs1 != null && appObjs1.length > 0) {
                appMenuInfo.setBizAppId(appId);
                publishToMenu(chooseData, result, appId, level, appMenuInfo);
                return result;
            }
            // The like filter matches every app whose inheritance path contains appId, meaning
            // extensions of the chosen app at any depth. Combined with the developer filter, only
            // the current developer's extensions are found.
            QFilter inheritPathFilter = new QFilter("inheritpath", "like", "%"+appId+"%");
            QFilter isvFilter = new QFilter("isv", "=", currentIsv);
            String selProp = "id,isv,number,inheritpath";
            DynamicObject[] appObjs = BusinessDataServiceHelper.load("bos_devportal_bizapp",selProp,new QFilter[]{inheritPathFilter,isvFilter});
            if (appObjs != null && appObjs.length > 0) {
                DynamicObject appExdDy = getAppExdDy(appObjs);
                if (appExdDy != null){
                    String extendAppId = appExdDy.getString("id");
                    appMenuInfo.setBizAppId(extendAppId);
                    publishToMenu(chooseData, result, extendAppId, level, appMenuInfo);
                }
            }else {
                //未找到当前开发商的扩展应用时创建扩展应用
                appObjs = BusinessDataServiceHelper.load("bos_devportal_bizapp",selProp,new QFilter[]{inheritPathFilter});
                DynamicObject appExdDy = getAppExdDy(appObjs);
                String toExdAppId = appId;
                if (appExdDy != null && StringUtils.isNotBlank(appExdDy.getString("id"))){
                    toExdAppId = appExdDy.getString("id");
                }
                // A null id from createExtendApp is reported with the same missing-developer
                // message as a blank developer id.
                String extendAppId = GenMetaDataHelper.createExtendApp(cloudId, toExdAppId);
                if (extendAppId != null){
                    appMenuInfo.setBizAppId(extendAppId);
                    publishToMenu(chooseData, result, extendAppId, level, appMenuInfo);
                }else{
                    result.put("success", Boolean.FALSE);
                    result.put("message", ResManager.loadKDString("没有开发商权限，请使用超级管理员在系统管理中设置开发商标识。","HRReportPublishMenuService_1", "hrmp-hrptmc-business", new Object[0]));
                }
            }
        }
        return result;
    }
    /**
     * Picks the app with the longest inheritpath, taken as the deepest extension. For example,
     * paths of lengths 12, 25 and 25 yield the first 25-length entry, because ties never replace
     * the current pick. A blank path never replaces the pick, and a blank path on the first entry
     * keeps that entry. Returns null only for a null or empty array.
     */
    private static DynamicObject getAppExdDy(DynamicObject[] appObjs) {
        if (appObjs != null && appObjs.length > 0){
            DynamicObject appObjExd = null;
            for (DynamicObject appObjDy : appObjs) {
                if (appObjExd == null){
                    appObjExd = appObjDy;
                }else{
                    String inheritPathExd = appObjExd.getString("inheritpath");
                    String inheritPath = appObjDy.getString("inheritpath");
                    if (StringUtils.isNotBlank(inheritPathExd) && StringUtils.isNotBlank(inheritPath) &&
                            inheritPath.length() > inheritPathExd.length()){
                        appObjExd = appObjDy;
                    }
                }
            }
            return appObjExd;
        }else {
            return null;
        }
    }

    /**
     * The level chosen in the dialog decides the parent node. "appnode" puts the menu directly
     * under the app, "firmenunode" under chooseData "menuid", and "secmenunode" under "menuid2".
     * Any other or null level creates nothing and marks the result failed.
     */
    private void publishToMenu(Map<String, Object> chooseData, Map<String, Object> result, String appId, String level, AppMenuInfo appMenuInfo) {
        appMenuInfo.setBizAppId(appId);
        if ("appnode".equals(level)) {
            appMenuInfo.setParentNodeId(appId);
            String newMenuId = GenMetaDataHelper.createAppMenuAndSave(appMenuInfo);
            result.put("menuId", newMenuId);
            result.put("appId", appId);
        } else if ("firmenunode".equals(level)) {
            appMenuInfo.setParentNodeId((String) chooseData.get("menuid"));
            String newMenuId = GenMetaDataHelper.createAppMenuAndSave(appMenuInfo);
            result.put("menuId", newMenuId);
            result.put("appId", appId);
        } else if ("secmenunode".equals(level)) {
            appMenuInfo.setParentNodeId((String) chooseData.get("menuid2"));
            String newMenuId = GenMetaDataHelper.createAppMenuAndSave(appMenuInfo);
            result.put("menuId", newMenuId);
            result.put("appId", appId);
        } else {
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("请选择应用或菜单节点。","HRReportPublishMenuService_2", "hrmp-hrptmc-business", new Object[0]));
        }
    }

    @SdkInternal
    public static Map<String, Object> offline(String menuId, String bizAppId) {
        return GenMetaDataHelper.deleteMenuById(menuId, bizAppId);
    }

    @SdkInternal
    public String checkNumberAndName() {
        StringBuilder errorMsg = GenMetaDataHelper.validateNameAndNumber(metaNumber, metaName);
        String msg = errorMsg.toString();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        return null;
    }

    private boolean isReportExistByIdAndNumber(long reportId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        QFilter qFilter = new QFilter("number", "=", this.metaNumber);
        qFilter.and(new QFilter("id", "=", reportId));
        return helper.isExists(qFilter);
    }

    private boolean isReportExistById(long reportId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        QFilter qFilter = new QFilter("id", "=", reportId);
        return helper.isExists(qFilter);
    }

    /**
     * A null or empty number is reported as not existing without any lookup. Numbers are
     * lowercased first, so "HRRpt01" and "hrrpt01" are checked as the same metadata.
     */
    private boolean isMetaExist(String metaNumber) {
        if (StringUtils.isEmpty(metaNumber)) {
            return false;
        }
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        return metaDataUtil.checkNumber(metaNumber.toLowerCase());
    }

    @SdkInternal
    public static void showChooseMenuForm(IFormView formView, String pluginName, String callBackId, String number, String name, String rptManageId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("number", number);
        showParameter.setCustomParam("name", name);
        showParameter.setCustomParam("rptManageId", rptManageId);
        showParameter.setFormId("hrptmc_choosepublishmenu");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, callBackId));
        formView.showForm(showParameter);
    }

    @SdkInternal
    public static void publishClosedCallBack(IFormView formView, ClosedCallBackEvent callBackEvent) {
        // The chooser's return data is a map; when it is null no publish operation is started.
        Map<String,Object> returnData = (Map<String,Object>) callBackEvent.getReturnData();
        if (returnData != null) {
            OperateOption publishOperate = createPublishOperateOption(returnData);
            formView.invokeOperation("publish", publishOperate);
        }
    }

    @SdkInternal
    public static OperateOption createPublishOperateOption(Map<String, Object> returnData) {
        OperateOption publishOperate = OperateOption.create();
        publishOperate.setVariableValue("isChoosePublishMenu", "true");
        publishOperate.setVariableValue("level", (String) returnData.get("level"));
        publishOperate.setVariableValue("cloudid", (String) returnData.get("cloudid"));
        publishOperate.setVariableValue("appid", (String) returnData.get("appid"));
        publishOperate.setVariableValue("menuid", (String) returnData.get("menuid"));
        publishOperate.setVariableValue("menuid2", (String) returnData.get("menuid2"));
        publishOperate.setVariableValue("name", (String) returnData.get("name"));
        publishOperate.setVariableValue("number", (String) returnData.get("number"));
        publishOperate.setVariableValue("rptManageId", (String) returnData.get("rptManageId"));
        return publishOperate;
    }

    /**
     * Records which menu and app now show the report and sets the report's publishstatus to "A".
     * Both rows are saved in one new transaction, so either both are stored or both are rolled
     * back. Any exception is logged and turned into false.
     */
    private static boolean saveRptMenuInfo(Map<String, Object> publishMetaResult, long reportManageId){
        HRBaseServiceHelper menuHelper = new HRBaseServiceHelper("hrptmc_publishmenu");
        DynamicObject publishMenuDy = menuHelper.generateEmptyDynamicObject();
        publishMenuDy.set("menu", publishMetaResult.get("menuId"));
        publishMenuDy.set("menuapp", publishMetaResult.get("appId"));
        publishMenuDy.set("reportmanage", reportManageId);
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        publishMenuDy.set("creator", currUserId);
        publishMenuDy.set("createtime", date);
        publishMenuDy.set("modifier", currUserId);
        publishMenuDy.set("modifytime", date);
        HRBaseServiceHelper rptHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportManageDy = rptHelper.queryOne("id,publishstatus", reportManageId);
        // "A" is the published value tested by checkIsPublish and doingOffline; "B" is set on
        // going offline.
        reportManageDy.set("publishstatus", "A");
        boolean isSaved = true;
        // requiresNew gives this save its own transaction, so the rollback below affects only
        // these two rows and not the caller's surrounding work.
        TXHandle txHandle = TX.requiresNew();
        try {
            menuHelper.saveOne(publishMenuDy);
            rptHelper.saveOne(reportManageDy);
        } catch (Exception exception) {
            isSaved = false;
            txHandle.markRollback();
            log.error("保存HR报表菜单信息失败。", exception);
            return isSaved;
        }finally {
            // The handle is closed on every path, including the early return from the catch block.
            txHandle.close();
        }
        return isSaved;
    }

    /**
     * Builds the service from the operation's "number" and "name" variables and creates or edits
     * the report metadata. It differs from the public newOrEditMeta in two ways: a blank developer
     * id is reported instead of passing through, and a missing extension app is created rather
     * than thrown. It returns null after showing an error on any failure, and cancels the
     * operation only when the metadata step fails.
     */
    public static Map<String, Object> genDataMate(IFormView view, BeforeDoOperationEventArgs args, AbstractOperate op) {
        HRReportPublishMenuService service = new HRReportPublishMenuService(op.getOption().getVariableValue("number"),op.getOption().getVariableValue("name"));

        String currentIsv = GenMetaDataHelper.getCurrentIsv();
        String bizAppId = "2VKJ94YEM7AU";
        if (StringUtils.isBlank(currentIsv)){
            view.showErrorNotification(ResManager.loadKDString("没有开发商权限，请使用超级管理员在系统管理中设置开发商标识。","HRReportPublishMenuService_4", "hrmp-hrptmc-business", new Object[0]));
            return null;
        }
        if (!"kingdee".equals(currentIsv)) {
            QFilter inheritPathFilter = new QFilter("inheritpath", "like", "%2VKJ94YEM7AU%");
            QFilter isvFilter = new QFilter("isv", "=", currentIsv);
            String selProp = "id,isv,number,inheritpath";
            DynamicObject[] appObjs = BusinessDataServiceHelper.load("bos_devportal_bizapp",selProp,new QFilter[]{inheritPathFilter,isvFilter});
            if (appObjs != null && appObjs.length > 0) {
                DynamicObject appExdDy = getAppExdDy(appObjs);
                if (appExdDy != null){
                    bizAppId = appExdDy.getString("id");
                }
            }else {
                //未找到扩展应用创建扩展应用
                String extendAppId = GenMetaDataHelper.createExtendApp("0PEIU203SX4Y", "2VKJ94YEM7AU");
                if (extendAppId == null){
                    view.showErrorNotification(ResManager.loadKDString("没有开发商权限，请使用超级管理员在系统管理中设置开发商标识。","HRReportPublishMenuService_4", "hrmp-hrptmc-business", new Object[0]));
                    return null;
                }
                bizAppId = extendAppId;
            }
        }
        Map<String, Object> createMetaResult = service.newOrEditMeta(op.getOption().getVariableValue("appid"), bizAppId);
        // Only an explicit success of false counts as failure; a result without the key is treated
        // as success and returned.
        if(createMetaResult.containsKey("success") && !((Boolean) createMetaResult.get("success"))) {
            args.setCancel(true);
            String errMsg = (String) createMetaResult.get("message");
            view.showErrorNotification(!StringUtils.isEmpty(errMsg) ? errMsg : ResManager.loadKDString("报表加载失败，请联系管理员。","HRReportPublishMenuService_7", "hrmp-hrptmc-business", new Object[0]));
            log.error("Save metadata failed!Result:{}", SerializationUtils.toJsonString(createMetaResult));
            return null;
        }
        return createMetaResult;
    }

    @SdkInternal
    public static boolean doingPublish(IFormView view, BeforeDoOperationEventArgs args, AbstractOperate op) {
        // Only the presence of the variable matters; its value is not read.
        if (op.getOption().tryGetVariableValue("isChoosePublishMenu", new RefObject<>())) {
            Map<String, Object> chooseData = Maps.newHashMapWithExpectedSize(16);
            chooseData.put("level", op.getOption().getVariableValue("level"));
            chooseData.put("cloudid", op.getOption().getVariableValue("cloudid"));
            chooseData.put("appid", op.getOption().getVariableValue("appid"));
            chooseData.put("menuid", op.getOption().getVariableValue("menuid"));
            chooseData.put("menuid2", op.getOption().getVariableValue("menuid2"));
            HRReportPublishMenuService service = new HRReportPublishMenuService(op.getOption().getVariableValue("number"),op.getOption().getVariableValue("name"));
            Map<String, Object> createMetaResult = genDataMate(view,args, op);
            // genDataMate has already shown the error, so returning true stops the caller from
            // running its own publish logic.
            if(null == createMetaResult) {
                return true;
            }
            chooseData.put("formId", createMetaResult.get("formid"));
            Map<String, Object> publishMetaResult = service.publish(chooseData);
            if(publishMetaResult.containsKey("success") && (Boolean) publishMetaResult.get("success")) {
                // rptManageId must be a decimal string; anything else throws NumberFormatException
                // before the record is written.
                if (saveRptMenuInfo(publishMetaResult, Long.parseLong(op.getOption().getVariableValue("rptManageId")))) {
                    view.showSuccessNotification(ResManager.loadKDString("发布成功。","HRReportPublishMenuService_3", "hrmp-hrptmc-business", new Object[0]));
                } else {
                    args.setCancel(true);
                    // Removes the just-created menu so it is not left without a matching publish
                    // record; the offline result is not checked.
                    offline((String) publishMetaResult.get("menuId"), (String) publishMetaResult.get("appId"));
                    view.showErrorNotification(ResManager.loadKDString("报表发布失败，请联系管理员。","HRReportPublishMenuService_5", "hrmp-hrptmc-business", new Object[0]));
                }
            } else {
                args.setCancel(true);
                String errMsg = (String) publishMetaResult.get("message");
                view.showErrorNotification(!StringUtils.isEmpty(errMsg) ? errMsg : ResManager.loadKDString("报表发布失败，请联系管理员。","HRReportPublishMenuService_5", "hrmp-hrptmc-business", new Object[0]));
            }
            return true;
        }
        return false;
    }

    @SdkInternal
    public static boolean checkIsPublish(Object primaryKeyValue){
        boolean isPublish = Boolean.FALSE;
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = helper.queryOne("id,name,number,publishstatus", primaryKeyValue);
        if (reportDy != null){
            String publishStatus = reportDy.getString("publishstatus");
            if ("A".equals(publishStatus)){
                isPublish = Boolean.TRUE;
            }
        }
        return isPublish;
    }
    @SdkInternal
    public static Boolean[] getPublishStatus(Object primaryKeyValue){
        Boolean[] publishStatue = new Boolean[]{Boolean.FALSE,Boolean.FALSE};
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = helper.queryOne("id,name,number,publishstatus,publishrptstatus", primaryKeyValue);
        if (reportDy != null){
            publishStatue[0] = "A".equals(reportDy.getString("publishstatus"));
            publishStatue[1] = "A".equals(reportDy.getString("publishrptstatus"));
        }
        return publishStatue;
    }

    @SdkInternal
    public static boolean doingOffline(Object primaryKeyValue) throws KDBizException {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = helper.queryOne("id,name,number,publishstatus", primaryKeyValue);
        if (reportDy != null){
            String publishStatus = reportDy.getString("publishstatus");
            if (!"A".equals(publishStatus)){
                throw new KDBizException(ResManager.loadKDString("当前报表未发布，无需下线。", "ReportManageList_2", "hrmp-hrptmc-formplugin", new Object[]{}));
            }
            HRBaseServiceHelper menuHelper = new HRBaseServiceHelper("hrptmc_publishmenu");
            QFilter qFilter = new QFilter("reportmanage", "=", primaryKeyValue);
            DynamicObject[] menuDys = menuHelper.query("id,menu,menuapp", qFilter.toArray());
            // The single-link case deletes by the report filter, so every link row for this report
            // is removed together after the menu goes.
            if (menuDys != null && menuDys.length == 1) {
                String menuId = menuDys[0].getString("menu");
                String appId = menuDys[0].getString("menuapp");
                Map<String, Object> result = HRReportPublishMenuService.offline(menuId, appId);
                if (result.containsKey("success") && (Boolean) result.get("success")) {
                    menuHelper.deleteByFilter(qFilter.toArray());
                    reportDy.set("publishstatus", "B");
                    helper.saveOne(reportDy);
                } else {
                    throw new KDBizException(String.valueOf(result.get("message")));
                }
            } else if (menuDys != null && menuDys.length > 1) {
                for (DynamicObject menuDy : menuDys) {
                    String menuId = menuDy.getString("menu");
                    String appId = menuDy.getString("menuapp");
                    Map<String, Object> result = HRReportPublishMenuService.offline(menuId, appId);
                    if (result.containsKey("success") && (Boolean) result.get("success")) {
                        menuHelper.deleteOne(menuDy.getLong("id"));
                    } else {
                        throw new KDBizException(String.valueOf(result.get("message")));
                    }
                }
                reportDy.set("publishstatus", "B");
                helper.saveOne(reportDy);
            }else {
                reportDy.set("publishstatus", "B");
                helper.saveOne(reportDy);
            }
        }
        return true;
    }

    /**
     * Delegates to a fresh HRReportPublishDyFormControlService for each call; this class keeps no
     * state between calls.
     */
    public static void addDynamicFormControl(long reportManageId) {
        HRReportPublishDyFormControlService hrReportPublishDyFormControlService = new HRReportPublishDyFormControlService();
        hrReportPublishDyFormControlService.addDynamicFormControl(reportManageId);
    }

    public static void removeDynamicFormControl(long reportManageId) {
        HRReportPublishDyFormControlService hrReportPublishDyFormControlService = new HRReportPublishDyFormControlService();
        hrReportPublishDyFormControlService.removeDynamicFormControl(reportManageId);
    }

    /**
     * Works on publishrptstatus, separate from the menu's publishstatus, setting "B" for
     * unpublished; a missing report row is skipped silently.
     */
    public static void updateReportStatusUnpublished(long reportManageId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = helper.queryOne("id,publishrptstatus", reportManageId);
        if (reportDy != null){
            reportDy.set("publishrptstatus", "B");
            helper.saveOne(reportDy);
        }
    }
    /**
     * Sets publishrptstatus to "A", the value getPublishStatus reports as true in its second
     * element; a missing row is skipped.
     */
    public static void updateReportStatusPublished(long reportManageId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = helper.queryOne("id,publishrptstatus", reportManageId);
        if (reportDy != null){
            reportDy.set("publishrptstatus", "A");
            helper.saveOne(reportDy);
        }
    }

}
