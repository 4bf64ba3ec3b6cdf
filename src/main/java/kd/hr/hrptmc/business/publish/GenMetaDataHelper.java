/*
 * Creates and edits form metadata, app menus and extension apps in the development-portal metadata
 * store, and checks codes and names before they are used. The create paths build a blank model
 * through MetaDataUtil, adjust its first entity item, save it, and pass the save result to
 * handlerResult, which logs the save and links the form to its business unit. Menu creation and
 * editing load the app metadata, change its menu list in place and save the whole app back. Saves
 * made through AppMetaServiceHelper.save in the two menu methods are wrapped in a thread-cache
 * flag that is set before the save and removed after it. No state is shared between calls beyond
 * the compiled code pattern and the logger.
 */
package kd.hr.hrptmc.business.publish;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.entity.AppMenuInfo;
import kd.hr.hrptmc.common.constant.publish.HRPublishConstants;

public class GenMetaDataHelper implements HRPublishConstants {

    private static final Log log = LogFactory.getLog(GenMetaDataHelper.class);
    /**
     * Allows only lowercase ASCII letters, digits and underscores; validateNameAndNumber applies
     * it with matches(), so the whole code must fit, not just a part.
     */
    private static final String REGEX = "[a-z0-9_]+";
    private static final String HBSS_CLOUD = "hbss_cloud";
    /**
     * Compiled once and reused, because Matcher instances are created per call while the Pattern
     * itself is stateless.
     */
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    /**
     * Builds a blank model of the given type under parentId, stamps the current ISV on both entity
     * and form metadata, and saves it; the returned map comes from handlerResult and carries
     * success, message and, on success, formid and formname.
     */
    public static Map<String, Object> createMetaAndSave(String pageNumber, String pageName, String modelType,
                                                        String parentId, String bizUnitId, String bizAppId, String appId) {

        MetaDataUtil metaDataUtil = new MetaDataUtil();
        Map<String, Object> map = new HashMap<>(16);
        // The page name is stored only under the zh_CN locale.
        LocaleString localeValue = new LocaleString("zh_CN", pageName);
        map.put("bizappid", bizAppId);
        map.put("name", localeValue);
        map.put("modelType", modelType);
        map.put("id", pageNumber);
        map.put("bizunitid", bizUnitId);
        map.put("parentId", parentId);
        Map<String, Object> content = metaDataUtil.createBlankModel(map);

        Map<String, Object> entityMeta = (Map<String, Object>)content.get("entitymeta");
        Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
        // 获取当前app的isv
        String currentIsv = getCurrentIsv();
        entityMeta.put("Isv", currentIsv);
        formMeta.put("Isv", currentIsv);
        // Marks the save as a developer save in the content passed to MetaDataUtil.save.
        content.put("isDeveloper", true);

        List<Map<String, Object>> items = (List<Map<String, Object>>)entityMeta.get("Items");
        // The first entry of the entity Items list is taken as the main entity, so the blank model
        // must contain at least one item or get(0) throws.
        Map<String, Object> dm = items.get(0);
        // 如果不是默认的预置应用，则发布的应用只选择当前的应用
        // 设置local发布应用
        Map<String, Object> permissionDimension = (Map<String, Object>)dm.get("PermissionDimension");
        // For any appId other than the fixed id 2VKJ94YEM7AU, PublishApps is narrowed to a JSON
        // array holding just that appId, e.g. appId "abc" gives ["abc"]; with the fixed id the
        // model's own setting is kept.
        if (null != permissionDimension && !appId.equals("2VKJ94YEM7AU")) {
            List<String> arrayList = new ArrayList<>();
            arrayList.add(appId);
            permissionDimension.put("PublishApps", SerializationUtils.toJsonString(arrayList));
        }
        Map<String, Object> saveResult = metaDataUtil.save(content);
        return handlerResult(saveResult, content, bizAppId, bizUnitId, pageName);
    }

    /**
     * Turns a MetaDataUtil save result into the caller-facing message map; on success it also
     * writes the form-to-business-unit relation record, so the new form appears under that unit.
     */
    private static Map<String, Object> handlerResult(Map<String, Object> saveResult, Map<String, Object> content,
                                              String bizAppId, String bizUnitId,  String pageName) {
        Map<String, Object> message = new HashMap<>(16);

        // The failure branch is taken only when success is present and false and errors is
        // present; a result with no success key is treated as success.
        if (saveResult.get("success") != null && !(Boolean) saveResult.get("success")
                && saveResult.get("errors") != null) {
            message.put("success", Boolean.FALSE);
            List<ErrorInfo> errors = (List<ErrorInfo>) saveResult.get("errors");
            StringBuilder sb = new StringBuilder();
            for (ErrorInfo error : errors) {
                sb.append(error.getError()).append("\r\n");
            }
            // An empty error list leaves the builder blank, so the localized generic failure text
            // is used instead of an empty message.
            if (StringUtils.isBlank(sb.toString())) {
                message.put("message", ResManager.loadKDString("创建报表失败，请联系管理员。", "GenMetaDataHelper_4",
                        "hrmp-hrptmc-business", new Object[] {}));
            } else {
                message.put("message", sb.toString());
            }
        } else {
            // The form id is read from the content map, which is where the create methods set it
            // under the key id.
            String formId = (String) content.get("id");
            AppUtils.addLog("bos_formmeta", ResManager.loadKDString("保存", "GenMetaDataHelper_0",
                    "hrmp-hrptmc-business", new Object[] {}), ResManager.loadKDString("保存空白表单",
                    "GenMetaDataHelper_1", "hrmp-hrptmc-business", new Object[] {}));
            // 保存表单与功能分组的关联关系
            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
            dObject.set("bizapp", bizAppId);
            dObject.set("bizunit", bizUnitId);
            dObject.set("form", formId);
            SaveServiceHelper.save(new DynamicObject[] {dObject});
            AppUtils.addLog("bos_formmeta", ResManager.loadKDString("保存", "GenMetaDataHelper_0",
                    "hrmp-hrptmc-business", new Object[] {}), ResManager.loadKDString("保存表单和功能分组的关联关系",
                    "GenMetaDataHelper_2", "hrmp-hrptmc-business", new Object[] {}));
            message.put("formid", formId);
            message.put("formname", pageName);
            message.put("success", Boolean.TRUE);
            message.put("message", ResManager.loadKDString("创建成功。", "GenMetaDataHelper_3",
                    "hrmp-hrptmc-business", new Object[] {}));
        }

        return message;
    }


    /**
     * Same flow as createMetaAndSave but creates an extension model: devType 2 and entityId set to
     * parentId make the parent the base entity, the name is a plain string, and no ISV is stamped
     * on the metadata.
     */
    public static Map<String, Object> createExtMetaAndSave(String extPageNumber, String extPageName,
                                                           String modelType, String parentId, String bizUnitId, String bizAppId, String appId)
            throws KDBizException {
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);

        map.put("bizappid", bizAppId);
        map.put("bizunitid", bizUnitId);
        map.put("name", extPageName);
        map.put("id", extPageNumber);
        map.put("modelType", modelType);
        map.put("parentId", parentId);
        map.put("devType", "2");
        // 设置实体的基类
        map.put("entityId", parentId);
        Map<String, Object> content = metaDataUtil.createBlankModel(map);

        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");
        Map<String, Object> dm = items.get(0);
        // 设置local发布应用
        Map<String, Object> permissionDimension = (Map<String, Object>) dm.get("PermissionDimension");
        if (null != permissionDimension && !appId.equals("2VKJ94YEM7AU")) {
            List<String> arrayList = new ArrayList<>();
            arrayList.add(appId);
            permissionDimension.put("PublishApps", SerializationUtils.toJsonString(arrayList));
        }
        Map<String, Object> saveResult = metaDataUtil.save(content);
        return handlerResult(saveResult, content, bizAppId, bizUnitId, extPageName);
    }

    /**
     * Renames an existing form by number and saves it; the returned map is MetaDataUtil's save
     * result plus formid, or an empty map when no designer metadata is found for that number.
     */
    public static Map<String, Object> editMetadata(String metaNumber, String metaName, String appId) {
        Map<String, Object> result = new HashMap<>();
        // The number is resolved to an id in the Form category first; loadDesignerMetadata then
        // loads the latest designer version of that id.
        Map<String, Object> lastestMetadata = MetadataDao.loadDesignerMetadata(getMetaIdByNumber(metaNumber));
        if (lastestMetadata != null) {
            LocaleString name = new LocaleString(metaName);
            // The new name is written to caption, the entity tree, the form and entity metadata,
            // and the locale items, so each view of the metadata shows the same name.
            lastestMetadata.put("caption", metaName);
            Map<String, Object> entityTree = (Map<String, Object>) lastestMetadata.get("entitytree");
            if (entityTree != null) {
                entityTree.put("Name", metaName);
            }
            Map<String, Object> formmeta = (Map<String, Object>) lastestMetadata.get("formmeta");
            if (formmeta != null) {
                formmeta.put("Name", metaName);
                ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) formmeta.get("Items");
                if (items != null && items.size() > 0) {
                    Map<String, Object> map = items.get(0);
                    // The first form item is renamed only when its Key equals the metadata number,
                    // i.e. when it is the root item of this form.
                    if (map != null && metaNumber.equals(map.get("Key"))) {
                        map.put("Name", metaName);
                    }
                }
            }
            Map<String, Object> entitymeta = (Map<String, Object>) lastestMetadata.get("entitymeta");
            if (entitymeta != null) {
                entitymeta.put("Name", metaName);
                ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) entitymeta.get("Items");
                if (items != null && items.size() > 0) {
                    Map<String, Object> map = items.get(0);
                    if (map != null && metaNumber.equals(map.get("Key"))) {
                        map.put("Name", metaName);
                    }
                    // 设置local 发布应用
                    if (map != null && !appId.equals("2VKJ94YEM7AU")) {
                        Map<String, Object> permissionDimension =
                                (Map<String, Object>) map.get("PermissionDimension");
                        if (permissionDimension != null) {
                            List<String> arrayList = new ArrayList<>();
                            arrayList.add(appId);
                            permissionDimension.put("PublishApps", SerializationUtils.toJsonString(arrayList));
                        }
                    }
                }

            }
            Map<String, Object> localeItems = (Map<String, Object>) lastestMetadata.get("localeItems");
            if (localeItems != null) {
                ArrayList<Map<String, Object>> form = (ArrayList<Map<String, Object>>) localeItems.get("form");
                // The localized name is set on the first entry only when the list holds more than
                // three entries; a list of three or fewer is left unchanged.
                if (form != null && form.size() > 3) {
                    Map<String, Object> formMetadataName = form.get(0);
                    formMetadataName.put("FormMetadata.Name", name);
                }
                ArrayList<Map<String, Object>> entity = (ArrayList<Map<String, Object>>) localeItems.get("entity");
                if (entity != null && entity.size() > 3) {
                    Map<String, Object> entityMetadataName = entity.get(0);
                    entityMetadataName.put("EntityMetadata.Name", name);
                }
            }

            MetaDataUtil metaDataUtil = new MetaDataUtil();
            result = metaDataUtil.save(lastestMetadata);
            result.put("formid", lastestMetadata.get("id"));

        }
        return result;

    }

    /**
     * Appends a new menu to the app given by appMenuInfo and saves the app metadata; the returned
     * value is the generated menu id.
     */
    public static String createAppMenuAndSave(AppMenuInfo appMenuInfo){
        String bizAppId = appMenuInfo.getBizAppId();
        String permissionId=appMenuInfo.getPermissionId();
        String parentNodeId = appMenuInfo.getParentNodeId();
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppMenuElement> appMenus = metadata.getAppMenus();
        // The new menu's sequence is the current menu count, so with seven menus it gets seq 7 and
        // lands after the existing ones; the int is narrowed to short.
        Integer seq = appMenus.size();
        // 构造菜单基础数据
        AppMenuElement appMenuElement = AppMetaServiceHelper.CreateBlankAppMenuElement();
        // The menu id is a new global long id from the database service, while the menu number is
        // separate.
        String menuId = String.valueOf(DBServiceHelper.genGlobalLongId());
        appMenuElement.setId(menuId);
        appMenuElement.setName(new LocaleString(appMenuInfo.getMenuName()));
        appMenuElement.setFormName(appMenuInfo.getFormName());
        appMenuElement.setFormId(appMenuInfo.getFormId());
        appMenuElement.setFormNumber(appMenuInfo.getFormNumber());
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // The menu number is the first ten characters of a random UUID with dashes removed, so it
        // consists of lowercase hex digits.
        String menuNumber = uuid.substring(0, 10);
        appMenuElement.setNumber(menuNumber);
        appMenuElement.setDescription(new LocaleString(appMenuInfo.getDescription()));
        // A blank parent node hangs the menu directly under the app, whose id serves as the root
        // parent.
        if (StringUtils.isBlank(parentNodeId)) {
            appMenuElement.setParentId(bizAppId);
        } else {
            appMenuElement.setParentId(parentNodeId);
        }
        appMenuElement.setSeq(seq.shortValue());
        appMenuElement.setVectorImage(appMenuInfo.getVectorValue());
        appMenuElement.setIconShortcut(appMenuInfo.getShortCutEntrance());
        appMenuElement.setOpenType(appMenuInfo.getOpenType());
        // A blank permission id is stored as null rather than as an empty string.
        if (StringUtils.isNotBlank(permissionId)) {
            appMenuElement.setPermission(permissionId);
        } else {
            appMenuElement.setPermission(null);
        }
        appMenuElement.setVisible("true");
        appMenuElement.setParameterType(appMenuInfo.getParameterType());
        appMenuElement.setCaption(new LocaleString(appMenuInfo.getCaption()));
        appMenuElement.setParameter(appMenuInfo.getParameter());
        appMenus.add(appMenuElement);

        // The thread-cache flag is set for the duration of AppMetaServiceHelper.save and removed
        // right after it.
        ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp", "true");
        AppMetaServiceHelper.save(metadata);
        ThreadCache.remove("AppMetaDao.querySubApp.ignoreExtApp");
        AppUtils.addLog("bos_devportal_menu", ResManager.loadKDString("保存", "GenMetaDataHelper_0",
                "hrmp-hrptmc-business", new Object[] {}), ResManager.loadKDString("保存菜单", "GenMetaDataHelper_5",
                "hrmp-hrptmc-business", new Object[] {}));

        return menuId;

    }

    /**
     * Updates the name, form and visibility of the menu with exactly matching id, saves the app
     * only if such a menu was found, and reports whether it was.
     */
    public static boolean editAppMenuAndSave(String bizAppId, String menuName,String formId, String formName,String menuId) {
        boolean isSuccess = false;
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppMenuElement> appMenus = metadata.getAppMenus();
        for (AppMenuElement appMenu : appMenus) {
            // Id comparison is case-sensitive here, unlike deleteMenuById, and the loop stops at
            // the first match.
            if(!menuId.equals(appMenu.getId()))
                continue;
                appMenu.setName(new LocaleString(menuName));
                appMenu.setFormName(formName);
                appMenu.setFormId(formId);
                // The form number is looked up from the form id only when one is given; otherwise
                // the menu keeps its previous form number.
                if (StringUtils.isNotBlank(formId)) {
                    appMenu.setFormNumber(MetadataDao.getNumberById(formId));
                }
                appMenu.setVisible("true");
                isSuccess = true;
                break;
            }
        if (isSuccess) {
            ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp", "true");
            AppMetaServiceHelper.save(metadata);
            ThreadCache.remove("AppMetaDao.querySubApp.ignoreExtApp");
            AppUtils.addLog("bos_devportal_menu", ResManager.loadKDString("保存", "GenMetaDataHelper_0",
                    "hrmp-hrptmc-business", new Object[] {}), ResManager.loadKDString("保存菜单", "GenMetaDataHelper_5",
                    "hrmp-hrptmc-business", new Object[] {}));
        }
            return isSuccess;
    }

    /**
     * Returns an empty builder when both values are valid; otherwise it holds one message for the
     * code, one for the name, or both.
     */
    public static StringBuilder validateNameAndNumber(String number, String name) {
        StringBuilder buffer = new StringBuilder();
        // A null number is matched as an empty string so the matcher can be built; the blank check
        // below reports that case first.
        Matcher matcher = PATTERN.matcher(number == null ? "" : number);

        // The code checks are an else-if chain, so only the first failing rule is reported: "Abc"
        // fails the character rule, "_abc" passes it and fails the underscore rule, and a
        // 26-character lowercase code fails only the length rule.
        if (StringUtils.isBlank(number)) {
            buffer.append(ResManager.loadKDString("请输入编码。\r\n", "GenMetaDataHelper_6",
                    "hrmp-hrptmc-business", new Object[] {}));
        } else if (number.endsWith("_devportal")) {
            buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以“_devportal”结尾。",
                    "GenMetaDataHelper_7", "hrmp-hrptmc-business", new Object[] {}));
        } else if (!matcher.matches()) {
            buffer.append(ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。\r\n",
                    "GenMetaDataHelper_8", "hrmp-hrptmc-business", new Object[] {}));
        } else if (number.startsWith("_") || number.endsWith("_")) {
            buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾。\r\n",
                    "GenMetaDataHelper_10", "hrmp-hrptmc-business", new Object[] {}));
        } else if (number.length() > 25) {
            buffer.append(ResManager.loadKDString("编码长度不能超过25。", "GenMetaDataHelper_9",
                    "hrmp-hrptmc-business", new Object[] {}));
        }

        // The name check runs regardless of the code result, so a bad code and a blank name yield
        // two messages.
        if (name == null || StringUtils.isBlank(name)) {
            buffer.append(ResManager.loadKDString("请输入名称。\r\n", "GenMetaDataHelper_11",
                    "hrmp-hrptmc-business", new Object[] {}));
        }
        return buffer;
    }


    /**
     * Looks up the metadata id only in the Form category.
     */
    public static String getMetaIdByNumber(String metaNumber) {
        return MetadataDao.getIdByNumber(metaNumber, MetaCategory.Form);
    }

    /**
     * Returns the id of the ISV reported by ISVService for the current context.
     */
    public static String getCurrentIsv() {
        return ISVService.getISVInfo().getId();
    }

    /**
     * 删除应用下指定的菜单；菜单不存在时仍返回成功，并标记为已下线
     */
    public static Map<String, Object> deleteMenuById(String menuId,String bizAppId) {
        // Reads the app metadata directly by id rather than through the cache used by the other
        // menu methods.
        Map<String, Object> result = new HashMap<>(16);
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        if (metadata != null) {
            for (int j = 0; j < metadata.getAppMenus().size(); j++) {
                AppMenuElement menu =  (AppMenuElement)metadata.getAppMenus().get(j);
                // Ids are compared ignoring case; the first match is removed and the method
                // returns at once with the save result, so iteration never continues over the
                // shortened list.
                if (menuId.equalsIgnoreCase(menu.getId())) {
                    metadata.getAppMenus().remove(menu);
                    return AppMetaServiceHelper.save(metadata);
                }

            }
        }

        // Reached when the app is missing or no menu matches; the success and offline flags let
        // callers treat an already-gone menu as deleted.
        result.put("success", Boolean.TRUE);
        result.put("offline", Boolean.TRUE);
        result.put("message", ResManager.loadKDString("菜单已不存在。", "GenMetaDataHelper_12",
                "hrmp-hrptmc-business", new Object[] {}));
        log.error("菜单已不存在，删除应用下的菜单失败，参数为menuId：{}，bizAppId：{}", menuId, bizAppId);
        return result;

    }

    /**
     * Creates an extension app of bizAppId by copying its fields into a new bos_devportal_bizapp
     * object, then setting inheritance, number, type, master, industry and ISV; returns the saved
     * id, or null when the source app is not found or the save returns no key.
     */
    public static String createExtendApp(String bizCloudId, String bizAppId){
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
        DynamicObject extendAppObj = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        if(appObj != null) {
            DataEntityPropertyCollection props = appObj.getDataEntityType().getProperties();
            Iterator iterator = props.iterator();
            while(iterator.hasNext()) {
                IDataEntityProperty prop = (IDataEntityProperty)iterator.next();
                String key = prop.getName();
                //不复制isv、id属性
                if (!"isv".equals(key) && !"id".equals(key) && !(prop instanceof DynamicLocaleProperty)) {
                    // Multi-language text is copied as its locale value rather than as the
                    // OrmLocaleValue object itself.
                    if (prop instanceof MuliLangTextProp) {
                        OrmLocaleValue localValue = (OrmLocaleValue)prop.getValue(appObj);
                        Object val = localValue.getLocaleValue();
                        extendAppObj.set(key, val);
                    } else {
                        Object val = prop.getValue(appObj);
                        extendAppObj.set(key, val);
                    }
                }
            }
            //设置继承路径
            //1、parentId，表示继承自哪个应用。
            //2、inheritPath，表示继承的层级路劲。如：1,2,3,4  其中1表示顶级父应用，4表示当前应用的父应用
            
            String parentInheritPath = appObj.getString("inheritpath");
            String inheritPath = "";
            if (StringUtils.isNotBlank(parentInheritPath)) {
                // A leading comma is dropped so the path does not start empty: parent ",1,2" with
                // bizAppId 4 gives "1,2,4", parent "1,2,3" gives "1,2,3,4", and a blank parent
                // path gives "4".
                if (parentInheritPath.startsWith(",")) {
                    parentInheritPath = parentInheritPath.substring(1, parentInheritPath.length());
                }
                inheritPath = parentInheritPath + "," + bizAppId;
            } else {
                inheritPath = bizAppId;
            }
            extendAppObj.set("inheritpath", inheritPath);
            // The number starts from the source app's number and passes through two AppUtils
            // steps, the second scoped to bizCloudId with suffix _ext, before being lowercased.
            String number = AppReader.getAppNumberById(bizAppId);
            number = AppUtils.autoExtendedNumber(number);
            number = AppUtils.autoAppNumber(bizCloudId, number, "_ext");
            extendAppObj.set("number", number.toLowerCase());
            extendAppObj.set("type", "2");
            extendAppObj.set("parentid", bizAppId);
            // The master id points to the root of the chain: the source app's own master id when
            // it has one, otherwise the source app itself.
            String masterId = bizAppId;
            if(appObj!=null && StringUtils.isNotBlank(appObj.getString("masterid"))){
                masterId = appObj.getString("masterid");
            }
            extendAppObj.set("masterid", masterId);
            // 设置所属行业
            if (StringUtils.isNotBlank(bizCloudId)) {
                DynamicObject cloudIndustry = BusinessDataServiceHelper
                    .loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "industry");
                if (cloudIndustry != null) {
                    String cloudIndustryId = cloudIndustry.get("industry_id").toString();
                    extendAppObj.set("industry", cloudIndustryId);
                }
            }
            extendAppObj.set("isv", getCurrentIsv());
            Object[] pks = SaveServiceHelper.save(new DynamicObject[] {extendAppObj});
            if(pks!=null && pks.length>0){
                // The first element returned by the save is read as a DynamicObject and its id is
                // returned.
                return ((DynamicObject) pks[0]).getString("id");
            }
        }
        return null;
    }

    /**
     * 查询云中心的ID，按排序号升序
     */
    public static List<String> queryHRCloudIds() {
        // Each returned id comes from the cloud reference of an hbss_cloud row, ordered by index
        // ascending; an empty query gives an empty list.
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        DynamicObject[] clouds = cloudHelper.query("cloud,index", new QFilter[0], "index asc");
        return Arrays.stream(clouds).map(e -> e.getString("cloud.id")).collect(Collectors.toList());
    }
    /**
     * 查询云中心的对象，按排序号升序
     */
    public static DynamicObject[] queryHRClouds(){
        // Loads the cloud reference, its name and number and the index, with a null filter and the
        // same ascending order as queryHRCloudIds.
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        return cloudHelper.query("cloud,cloud.name,cloud.number,index",null,"index asc");
    }

}
