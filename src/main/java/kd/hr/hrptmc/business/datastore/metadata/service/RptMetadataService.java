/*
 * Builds, deploys and removes runtime form and entity metadata for a report data-store entity. The
 * two field-list overloads of generateMetaData turn analysis-object fields or report field infos
 * into a RptFormMetadataContent. They give each field a running position index and collect field
 * mappings along the way. The core generateMetaData then validates the base message and fills a
 * default unit. It gets entity and form content strings from two handlers, deploys both in a new
 * transaction, and rebuilds runtime metadata for the form id. bindTable later rewrites names,
 * table name and DB route on that stored runtime metadata, and deleteMetaData removes the page and
 * drops the base-data reference marker.
 */
package kd.hr.hrptmc.business.datastore.metadata.service;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.devportal.util.IDevportalUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.metadata.handler.IRptMetadataHandler;
import kd.hr.hrptmc.business.datastore.metadata.handler.RptEntityMetadataHandler;
import kd.hr.hrptmc.business.datastore.metadata.handler.RptFormMetadataHandler;
import kd.hr.hrptmc.business.datastore.metadata.handler.RptMetadataHandlerFactory;
import kd.hr.hrptmc.business.datastore.metadata.model.RptEntityMetaFieldContent;
import kd.hr.hrptmc.business.datastore.metadata.model.RptFormMetadataContent;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetadataContentBaseMsg;
import kd.hr.hrptmc.business.datastore.metadata.util.RptDataStoreUtil;
import kd.hr.hrptmc.business.datastore.metadata.util.RptMetaFieldTransferUtil;
import kd.hr.hrptmc.business.publish.GenMetaDataHelper;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.PivotIndexFieldBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * 基础数据存储-元数据生成服务类
 */
public class RptMetadataService {

    private static final Log LOGGER = LogFactory.getLog(RptMetadataService.class);

    /**
     * Marked volatile so that, under the double-checked locking in getInstance, another thread
     * cannot see a reference to a partly constructed instance.
     */
    private static volatile RptMetadataService service = null;

    private RptMetadataService() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static RptMetadataService getInstance() {
        if (RptMetadataService.service == null) {
            synchronized (RptMetadataService.class) {
                if (RptMetadataService.service == null) {
                    RptMetadataService.service = new RptMetadataService();
                }
            }
        }
        return RptMetadataService.service;
    }

    /**
     * 生成元数据
     *
     * @param metadataBaseMsg       元数据基本信息
     * @param anObjId               分析对象ID
     * @param anObjQueryFields      分析对象查询字段列表
     * @param calculateFields       计算字段
     * @param analysePivotIndexes   分析透视指标
     * @param groupFields           分组字段
     * @return                      表单元数据内容实体
     */
    public RptFormMetadataContent generateMetaData(RptMetadataContentBaseMsg metadataBaseMsg,
                                                   long anObjId,
                                                   List<QueryFieldBo> anObjQueryFields,
                                                   List<CalculateFieldBo> calculateFields,
                                                   List<PivotIndexFieldBo> analysePivotIndexes,
                                                   List<AnObjGroupField> groupFields) {
        // Any of the four lists may be null; a null list adds no fields and does not advance the
        // field index.
        RptFormMetadataContent formMetadataContent = buildRptFormMetadataContent(metadataBaseMsg,
                anObjId,
                anObjQueryFields,
                calculateFields,
                analysePivotIndexes,
                groupFields);

        // Base-message validation happens only in the delegated call, so fields are converted
        // before a missing app id or an existing table is detected.
        return generateMetaData(formMetadataContent);
    }

    /**
     * Overload for report field infos; fields are numbered from 0 in list order.
     */
    public RptFormMetadataContent generateMetaData(RptMetadataContentBaseMsg metadataBaseMsg,
                                                   long anObjId,
                                                   List<FieldInfo> reportFieldInfoList) {
        RptFormMetadataContent formMetadataContent = buildRptFormMetadataContent(metadataBaseMsg,
                anObjId,
                reportFieldInfoList);

        return generateMetaData(formMetadataContent);
    }

    /**
     * 生成元数据
     *
     * @param formMetadataContent 表单元数据容器实体
     * @return 表单元数据容器实体
     */
    public RptFormMetadataContent generateMetaData(RptFormMetadataContent formMetadataContent) {

        LOGGER.info("---RptMetadataService generateMetaData--- metadataBaseMsg: {}", formMetadataContent.getBaseMsg());

        StringBuilder errorMsg = new StringBuilder();
        // Every failing check is appended before throwing, so a single exception message lists all
        // the problems found.
        if (!validateMetadataBaseMsg(formMetadataContent.getBaseMsg(), errorMsg)) {
            throw new KDBizException(errorMsg.toString());
        }

        // Runs after validation, so the app id used to look up function packets is non-empty here.
        setDefaultUnitId(formMetadataContent.getBaseMsg());

        // Both content strings are built before the transaction opens; a handler failure therefore
        // throws without starting or rolling back any transaction.
        IRptMetadataHandler entityMetadataHandler =
                RptMetadataHandlerFactory.getRptMetadataHandler(RptEntityMetadataHandler.class);
        String entityContent = entityMetadataHandler.getCreateMetadataContext(formMetadataContent);

        IRptMetadataHandler formMetadataHandler =
                RptMetadataHandlerFactory.getRptMetadataHandler(RptFormMetadataHandler.class);
        String formContent = formMetadataHandler.getCreateMetadataContext(formMetadataContent);

        // requiresNew runs the deploys in their own transaction, separate from any caller
        // transaction, and try-with-resources closes the handle on every path.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Form content is deployed first and entity content second, both under the same
                // unit id and app id from the base message.
                MetadataDao.deployMetadata(formContent,
                        formMetadataContent.getBaseMsg().getUnitId(),
                        formMetadataContent.getBaseMsg().getAppId());
                MetadataDao.deployMetadata(entityContent,
                        formMetadataContent.getBaseMsg().getUnitId(),
                        formMetadataContent.getBaseMsg().getAppId());

                // The list holds only the base message id. Sub runtime metadata for that id is
                // cleared, and then runtime metadata for the same id is rebuilt.
                List<String> formIdList = Lists.newArrayListWithExpectedSize(1);
                formIdList.add(formMetadataContent.getBaseMsg().getId());
                MetadataDao.clearSubRuntimeMeta(formIdList);

                MetadataDao.rebuildRuntimeMetaById(formMetadataContent.getBaseMsg().getId());

            } catch (Exception exception) {
                // Rollback undoes both deploys and the rebuild together. The original exception is
                // only logged, and callers receive a fixed generic message.
                txHandle.markRollback();
                LOGGER.error("RptMetadataService generateMetaData error: ", exception);
                throw new KDBizException("generate metadata error.");
            }
        }

        // Reached only after the transaction completed without error; it runs outside that
        // transaction.
        RptDataStoreUtil.setBaseDataRefNotValidate(formMetadataContent.getBaseMsg().getEntityNumber());

        return formMetadataContent;
    }

    /**
     * Expects runtime entity and form metadata to already exist under the base message id, as
     * generateMetaData leaves them. It overwrites both root names with the entity name and sets
     * table name and DB route on the root entity.
     */
    public void bindTable(RptFormMetadataContent formMetadataContent) {
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(formMetadataContent.getBaseMsg().getId(),
                MetaCategory.Entity);
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(formMetadataContent.getBaseMsg().getId(),
                MetaCategory.Form);
        formMetadata.getRootAp().setName(new LocaleString(formMetadataContent.getBaseMsg().getEntityName()));
        entityMeta.getRootEntity().setName(new LocaleString(formMetadataContent.getBaseMsg().getEntityName()));
        entityMeta.getRootEntity().setTableName(formMetadataContent.getBaseMsg().getTableName());
        entityMeta.getRootEntity().setdbRoute(formMetadataContent.getBaseMsg().getDbRoute());

        // One writer, built from the form's model type, saves entity and form metadata in a single
        // call.
        MetadataWriter metadataWriter = new MetadataWriter(formMetadata.getModelType());
        metadataWriter.save(new AbstractMetadata[]{entityMeta, formMetadata});
    }

    /**
     * 删除元数据
     *
     * @param entityNumber 实体对象编码
     * @return 删除状态标志
     */
    public boolean deleteMetaData(String entityNumber) {
        // Resolves the owning app id and its dev type from the entity number, then the form id and
        // its unit, which together identify the page to delete.
        IDevportalUtil dePortalUtil = new DevportalUtilProxy();
        String bizAppNumber = EntityMetadataCache.getBizAppNumber(entityNumber);
        AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(bizAppNumber);
        String bizAppId = appInfo.getAppId();
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String type = appMeta.getDevType();
        String formId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        String unitId = MetadataDao.getUnitIdFromUnitrel(formId);
        Map<String,Object> result = dePortalUtil.deletePage(formId, unitId,
                false, bizAppId, type, "PAGE_TYPE",
                "bos_formmeta");

        // Counted as failure only when a message is present and success is missing or false. A
        // null result, or a result with no message, counts as success. For example, {message: "x",
        // success: true} passes.
        if (result != null && result.get("message") != null
                && (result.get("success") == null || !(Boolean) result.get("success"))) {
            String errorMsg = result.get("message").toString();
            LOGGER.error("DeleteMetaService deleteMetaData error: {}", errorMsg);
            return false;
        }

        // 去掉跨基础数据引用
        RptDataStoreUtil.deleteBaseDataRefNotValidate(entityNumber);

        return true;
    }

    /**
     * 验证基础元数据基本信息
     *
     * @param metadataBaseMsg 元数据基本信息
     * @param errorMsg 错误信息
     * @return 验证状态
     */
    private boolean validateMetadataBaseMsg(RptMetadataContentBaseMsg metadataBaseMsg, StringBuilder errorMsg) {
        // Checks do not return early; each failure appends its text and clears the flag, so all
        // six conditions are always evaluated.
        boolean result = true;

        if (HRStringUtils.isEmpty(metadataBaseMsg.getAppId())) {
            errorMsg.append(ResManager.loadKDString("所属应用ID为空。", "RptMetadataService_0",
                    "hrmp-hrptmc-business", new Object[0]));
            result = false;
        }

        if (HRStringUtils.isEmpty(metadataBaseMsg.getDbRoute())) {
            errorMsg.append(ResManager.loadKDString("数据库路由标识为空。", "RptMetadataService_1",
                    "hrmp-hrptmc-business", new Object[0]));
            result = false;
        }

        if (HRStringUtils.isEmpty(metadataBaseMsg.getEntityNumber())) {
            errorMsg.append(ResManager.loadKDString("实体编码为空。", "RptMetadataService_2",
                    "hrmp-hrptmc-business", new Object[0]));
            result = false;
        }

        if (HRStringUtils.isEmpty(metadataBaseMsg.getEntityName())) {
            errorMsg.append(ResManager.loadKDString("实体名称为空。", "RptMetadataService_3",
                    "hrmp-hrptmc-business", new Object[0]));
            result = false;
        }

        if (HRStringUtils.isEmpty(metadataBaseMsg.getTableName())) {
            errorMsg.append(ResManager.loadKDString("物理表名为空。", "RptMetadataService_4",
                    "hrmp-hrptmc-business", new Object[0]));
            result = false;
        }

        // This check runs even when an earlier check failed. A table that already exists fails
        // validation, so generation never targets a table already present on that route.
        if (HRDBUtil.exitsTable(new DBRoute(metadataBaseMsg.getDbRoute()), metadataBaseMsg.getTableName())) {
            errorMsg.append(ResManager.loadKDString("物理表名已存在。", "RptMetadataService_5",
                    "hrmp-hrptmc-business", new Object[0]));
            result = false;
        }

        return result;
    }

    /**
     * 构建主表单元数据容器实体
     *
     * @param metadataBaseMsg       元数据基本信息
     * @param anObjId               分析对象ID
     * @param anObjQueryFields      分析对象-查询字段列表
     * @param calculateFields       计算字段
     * @param analysePivotIndexes   分析透视指标
     * @param groupFields           分组字段
     * @return                      主表单元数据容器实体
     */
    private RptFormMetadataContent buildRptFormMetadataContent(RptMetadataContentBaseMsg metadataBaseMsg,
                                                               long anObjId,
                                                               List<QueryFieldBo> anObjQueryFields,
                                                               List<CalculateFieldBo> calculateFields,
                                                               List<PivotIndexFieldBo> analysePivotIndexes,
                                                               List<AnObjGroupField> groupFields) {
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent metadataBaseMsg: {}", metadataBaseMsg);
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent anObjId: {}", anObjId);
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent anObjQueryFields: {}", anObjQueryFields);
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent analysePivotIndexes: {}", analysePivotIndexes);
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent groupFields: {}", groupFields);

        // The transfer utilities append to metaFieldMapList as a side effect while returning the
        // entity field contents, so one shared list collects mappings from every field kind.
        List<RptMetaFieldMap> metaFieldMapList = Lists.newArrayListWithCapacity(10);
        List<RptEntityMetaFieldContent> rptEntityMetaFieldContents = Lists.newArrayListWithCapacity(10);
        // Running start position for each field group. For example, with 3 query fields, 2
        // calculated fields and 1 pivot index, calculated fields start at 3, pivot indexes at 5
        // and group fields at 6.
        int index = 0;
        if (anObjQueryFields != null) {
            rptEntityMetaFieldContents.addAll(
                    RptMetaFieldTransferUtil.anObjQueryFieldsToEntityMetaFields(index, anObjId, anObjQueryFields, metaFieldMapList));
            // The index advances by the input list size, which assumes each input field yields one
            // position; group fields are last, so no advance follows them.
            index += anObjQueryFields.size();
        }

        if (calculateFields != null) {
            rptEntityMetaFieldContents.addAll(
                    RptMetaFieldTransferUtil.calculateFieldsToEntityMetaFields(index, anObjId, calculateFields, metaFieldMapList));
            index += calculateFields.size();
        }

        if (analysePivotIndexes != null) {
            rptEntityMetaFieldContents.addAll(
                    RptMetaFieldTransferUtil.pivotIndexesToEntityMetaFields(index, analysePivotIndexes, metaFieldMapList));
            index += analysePivotIndexes.size();
        }

        if (groupFields != null) {
            rptEntityMetaFieldContents.addAll(
                    RptMetaFieldTransferUtil.groupFieldsToEntityMetaFields(index, groupFields, metaFieldMapList));
        }

        // The content carries both the field contents and their mapping list; the handlers later
        // read this object to build the entity and form content.
        RptFormMetadataContent formMetadataContent = new RptFormMetadataContent(metadataBaseMsg, rptEntityMetaFieldContents);
        formMetadataContent.setMetaFieldMapList(metaFieldMapList);
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent metaFieldMapList: {}", metaFieldMapList);

        return formMetadataContent;
    }

    /**
     * A null or empty list yields content with no fields and an empty mapping list.
     */
    private RptFormMetadataContent buildRptFormMetadataContent(RptMetadataContentBaseMsg metadataBaseMsg,
                                                               long anObjId,
                                                               List<FieldInfo> reportFieldInfoList) {
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent metadataBaseMsg: {}", metadataBaseMsg);
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent anObjId: {}", anObjId);
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent reportFieldInfoList: {}", reportFieldInfoList);

        List<RptMetaFieldMap> metaFieldMapList = Lists.newArrayListWithCapacity(10);
        List<RptEntityMetaFieldContent> rptEntityMetaFieldContents = Lists.newArrayListWithCapacity(10);

        if (reportFieldInfoList != null && !reportFieldInfoList.isEmpty()) {
            // The number aliases are collected only for the log line below.
            List<String> allNumberAliasList = reportFieldInfoList.stream().map(field -> field.getNumberAlias()).collect(Collectors.toList());
            LOGGER.info("---RptMetadataService buildRptFormMetadataContent--- reportFieldInfoList: {}", allNumberAliasList);
            rptEntityMetaFieldContents.addAll(
                    RptMetaFieldTransferUtil.fieldInfoToEntityMetaFields(0, anObjId, reportFieldInfoList, metaFieldMapList));
        }

        RptFormMetadataContent formMetadataContent = new RptFormMetadataContent(metadataBaseMsg, rptEntityMetaFieldContents);
        formMetadataContent.setMetaFieldMapList(metaFieldMapList);
        LOGGER.info("RptMetadataService.buildRptFormMetadataContent metaFieldMapList: {}", metaFieldMapList);

        return formMetadataContent;
    }

    /**
     * 设置默认功能分组
     *
     * @param metadataBaseMsg 元数据基础信息
     */
    private void setDefaultUnitId(RptMetadataContentBaseMsg metadataBaseMsg) {
        // 指定应用使用固定的默认单元
        if (HRStringUtils.equals(metadataBaseMsg.getAppId(), "3+JJD4IUAS56")) {
            // The fixed unit makes the unit id non-empty, so the function-packet lookup below is
            // skipped for this app.
            metadataBaseMsg.setUnitId("445JGQ+QKY6=");
        }
        // A caller-supplied unit id is kept. Otherwise the app's first function packet is used,
        // and if the app has none, the unit id stays empty.
        if (HRStringUtils.isEmpty(metadataBaseMsg.getUnitId())) {
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(metadataBaseMsg.getAppId(), false);
            List<AppFunctionPacketElement> functionPackets = metadata.getAppFunctionPackets();
            if (!functionPackets.isEmpty()) {
                metadataBaseMsg.setUnitId(functionPackets.get(0).getId());
            }
        }
    }

    /**
     * Returns appId unchanged when the current ISV equals the compared literal. Otherwise it looks
     * for apps of the current ISV whose inherit path contains appId and returns the id of the one
     * with the longest path. If no such app exists, it creates an extension app and throws when
     * creation returns null.
     */
    private String getExtendAppId(final String appId) {
        String extAppId = appId;
        String currentIsv = GenMetaDataHelper.getCurrentIsv();
        if(!"kingdee".equals(currentIsv)) {
            // Wildcards on both sides match appId anywhere in the inherit path, so apps inheriting
            // from it directly or indirectly are all found.
            QFilter inheritPathFilter = new QFilter("inheritpath", "like", "%" + appId + "%");
            QFilter isvFilter = new QFilter("isv", "=", currentIsv);
            String selProp = "id,isv,number,inheritpath";
            DynamicObject[] appObjs = BusinessDataServiceHelper.load("bos_devportal_bizapp", selProp,
                    new QFilter[]{inheritPathFilter, isvFilter});
            if(appObjs != null && appObjs.length > 0) {
                DynamicObject appExdDy = getAppExdDy(appObjs);
                // If getAppExdDy returns null, appId is returned unchanged.
                if (appExdDy != null) {
                    extAppId = appExdDy.getString("id");
                }
            } else {
                //根据当前应用创建一个扩展应用
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                String extendAppId = GenMetaDataHelper.createExtendApp(appInfo.getCloudId(),appId);
                if (extendAppId == null) {
                    throw new KDBizException(ResManager.loadKDString("没有开发商权限，请使用超级管理员在系统管理中设置开发商标识。", "", "hrmp-hrptmc-business", new Object[0]));
                }
                extAppId = extendAppId;
            }
        }
        return extAppId;
    }

    /**
     * Picks the app with the longest inherit path, which is treated as the deepest extension. The
     * first element seeds the choice, and a later one replaces it only when both paths are
     * non-blank and the later one is strictly longer. For example, paths "a" then "a,b" pick the
     * second, and equal lengths keep the earlier app.
     */
    private static DynamicObject getAppExdDy(final DynamicObject[] appObjs) {
        if(appObjs != null && appObjs.length > 0) {
            DynamicObject appObjExd = null;

            for(DynamicObject appObjDy : appObjs) {
                if (appObjExd == null) {
                    appObjExd = appObjDy;
                } else {
                    String inheritPathExd = appObjExd.getString("inheritpath");
                    String inheritPath = appObjDy.getString("inheritpath");
                    // A blank path on either side blocks replacement, so a seed with a blank path
                    // is never replaced.
                    if (StringUtils.isNotBlank(inheritPathExd) && StringUtils.isNotBlank(inheritPath) && inheritPath.length() > inheritPathExd.length()) {
                        appObjExd = appObjDy;
                    }
                }
            }

            return appObjExd;
        } else {
            // Null or empty input yields null.
            return null;
        }
    }

}
