/*
 * Runs the stages of storing an analysis object's data in its own table. beforeExecute checks the
 * config record's run status. execute builds a new metadata entity and physical table from the
 * object's query, calculated, pivot-index and group fields, removes the previous entity and table,
 * saves the field mappings and registers a DTS sync on the main entity. batchSynData then copies
 * the rows for a list of ids into that table, and endSyn closes the run. The config record's
 * runstatus is the shared state between calls: "1" is set at start, "3" after a failed batch and
 * "2" at the end.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.datastore.AnObjDtsBusinessType;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.business.datastore.DataStoreLogService;
import kd.hr.hrptmc.business.datastore.IDataStoreService;
import kd.hr.hrptmc.business.datastore.metadata.model.RptFormMetadataContent;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetadataContentBaseMsg;
import kd.hr.hrptmc.business.datastore.metadata.service.RptMetadataService;
import kd.hr.hrptmc.business.datastore.model.BatchQueryAndSaveDataBo;
import kd.hr.hrptmc.business.datastore.physicaltable.PhysicalTableHandler;
import kd.hr.hrptmc.business.datastore.physicaltable.RptPhysicalTableHandlerCreator;
import kd.hr.hrptmc.business.datastore.physicaltable.model.DataStoreTableBo;
import kd.hr.hrptmc.business.datastore.queryservice.ReportDataExtractQueryService;
import kd.hr.hrptmc.business.repdesign.datastore.FieldDataStoreBO;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreServiceHelper;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.common.constant.dataextract.AnObjExtractConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.PivotIndexFieldBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;
import kd.hr.hrptmc.common.model.dataextract.AnObjExtractConfigBo;

/**
 * 分析对象入库任务服务
 */
public class AnObjDataStoreTaskService implements IDataStoreService, AnObjExtractConstants {
	private static final Log LOGGER = LogFactory.getLog(AnObjDataStoreTaskService.class);
	private final DataStoreLogService dataStoreLogService;
	private final Long anObjId;
	private final String mainEntityNum;


	/**
	 * The main entity number and the log service are resolved once here and reused by every later
	 * stage call on this instance.
	 */
	public AnObjDataStoreTaskService(Long anObjId){
		this.anObjId = anObjId;
		AnalyseObjectService instance = AnalyseObjectService.getInstance();
		this.mainEntityNum = instance.getMainEntityNumber(anObjId);
		this.dataStoreLogService = new DataStoreLogService(anObjId, false);
	}


	/**
	 * 开始方法，初始化配置表
	 */
	@Override
	public boolean beforeExecute() {
		// If the status is already "1", the result comes from isDirtyData and the status is left
		// alone. Any other status is changed to "1" and the method returns true.
		DynamicObject configDyn = AnObjDataStoreTaskServiceHelper.getConfigDyn(anObjId);
		String status = configDyn.getString("runstatus");
		if("1".equals(status)) {
			return isDirtyData();
		} else {
			AnObjDataStoreTaskServiceHelper.updateConfigRunStatus(anObjId, "1");
		}
		return true;
	}

	/**
	 * 执行物理表创建、实体元数据创建、获取分页条件
	 */
	@Override
	public void execute() {
		// The previous metadata number is read before a new entity is generated, so the old entity
		// and table can be removed once the new ones exist.
		AnObjExtractConfigBo anObjExtractConfig = AnObjDataExtractService.getInstance().getAnObjExtractConfig(anObjId);
		String originMetadataNum = anObjExtractConfig.getMetadataNum();
		AnalyseObjectService anObjService = AnalyseObjectService.getInstance();
		//1.创建分页条件
		List<QueryFieldBo> queryFieldBos = anObjService.queryAndAssembleQueryFields(anObjId);
		List<CalculateFieldBo> calculateFieldBos = CalculateFieldService.getInstance().loadCalFieldsByAnObjIdForBo(anObjId, false);
		List<PivotIndexFieldBo> analysePivotIndexes = AnalyseObjectService.getInstance().getAnalysePivotIndexes(anObjId,queryFieldBos,calculateFieldBos,true);
		List<AnObjGroupField> groupFields = AnObjGroupFieldService.getInstance().getGroupFields(anObjId, queryFieldBos);

		//2.创建元数据
		String entityNumber = generateEntityNum();
		String tableName = "t_" + entityNumber ;


		RptMetadataContentBaseMsg metadataContentBaseMsg = new RptMetadataContentBaseMsg(entityNumber, entityNumber, "3+JJD4IUAS56", "hros", tableName);
		RptFormMetadataContent formMetadataContent = RptMetadataService.getInstance().generateMetaData(metadataContentBaseMsg,
				anObjExtractConfig.getAnObjId(), queryFieldBos,calculateFieldBos, analysePivotIndexes, groupFields);

		//3.创建物理表
		PhysicalTableHandler tableHandler = RptPhysicalTableHandlerCreator.getHandler(formMetadataContent);
		// The physical table is created first and then bound to the generated metadata; indexes
		// are added to that table afterwards.
		tableHandler.createTable();
		RptMetadataService.getInstance().bindTable(formMetadataContent);

		// 创建索引
		try {
			// Index failures are logged and swallowed, so a table without indexes still replaces
			// the old one.
			Map<String, List<String>> reportsTableIndexes = AnObjDataExtractService.getInstance()
					.getReportsTableIndexes(anObjId, tableName, formMetadataContent.getMetaFieldMapList());
			reportsTableIndexes.forEach((indexName, indexFields)->
					tableHandler.createIndex(indexName, tableName, indexFields.toArray(new String[0])));
		} catch (Exception exception) {
			// 创建索引出错不影响后续流程
			LOGGER.error("AnObjDataStoreTaskService.execute create Index error.", exception);
		}

		// An empty previous number, as on a first run, skips deletion. Deletion also removes the
		// object's field mappings, so it must stay before saveFieldMap, or the new mappings would
		// be wiped.
		if (HRStringUtils.isNotEmpty(originMetadataNum)) {
			//2. 删除元数据和物理表
			deleteMetadataAndTable(originMetadataNum);
		}

		//3.绑定元数据编号
		setConfigMetadataNumber(anObjId, entityNumber);

		//4.保存字段映射
		List<RptMetaFieldMap> metaFieldMapList = formMetadataContent.getMetaFieldMapList();
		// Each batch rebuilds its alias-to-field mapping from the rows saved here.
		saveFieldMap(anObjId, metaFieldMapList);

		// 5.保存dts同步关系
		saveDTSConfig();

		// The log entry records the new entity number and table name for this run.
		dataStoreLogService.insertLog(entityNumber, tableName);
	}


	/**
	 * 结束入库，此处不做处理
	 */
	@Override
	public void endExecute() {
	}

	/**
	 * 收尾同步
	 */
	@Override
	public void endSyn() {
		// The status becomes "2". The old DTS config is then deleted inside a new transaction, so
		// that delete commits on its own, apart from the caller's transaction.
		AnObjDataStoreTaskServiceHelper.updateConfigRunStatus(anObjId, "2");
		dataStoreLogService.end();

		// 删除原Dts配置
		try (TXHandle txHandle = TX.requiresNew()) {
			AnObjDataStoreTaskServiceHelper.deleteDtsConfig(anObjId, this.mainEntityNum);
		}
	}

	/**
	 * 批量同步数据
	 * @param idList 需同步数据的ID列表
	 */
	@Override
	public void batchSynData(List<Object> idList) {
		// 判断是否已终止
		if(isTermination()){
			// With status "3", the batch returns here and leaves the target table unchanged for
			// these ids.
			return;
		}
		try {
			this.executeBatchSynData(idList);
		} catch (Exception e) {
			// The error goes to the application log and the data-store log before the status is
			// changed below.
			LOGGER.error(e);
			dataStoreLogService.error(e.toString());
			// Status "3" is saved at once in its own transaction and the DTS config is removed on a
			// pool thread, outside the current one. Both survive the rollback caused by the rethrow,
			// and later batches then stop at the termination check.
			try (TXHandle statusTx = TX.requiresNew()) {
				AnObjDataStoreTaskServiceHelper.updateConfigRunStatus(anObjId, "3");
			}
			ThreadPools.executeOnce("AnObjDataStoreTaskService_batchSynData_error", ()-> {
				//事务外操作
				AnObjDataStoreTaskServiceHelper.deleteDtsConfig(anObjId, mainEntityNum);
			});
			throw new KDBizException(e.getMessage());
		}
	}


	/**
	 *批量入库核心方法
	 *
	 * @param idList 传递过来的id列表
	 */
	private void executeBatchSynData(List<Object> idList){
		//1.设置用户id
		setUserId();
		long time0 = System.currentTimeMillis();
		AnalyseObjectService instance = AnalyseObjectService.getInstance();
		// The id restriction comes first, and the analysis object's own query filters are appended
		// after it.
		List<QFilter> newQFilterList = Lists.newArrayList(new QFilter("id", "in", idList));

		//临时过滤条件
		List<QueryFieldBo> queryFieldBos = instance.queryAndAssembleQueryFields(anObjId);
		List<QFilter> qFilters = instance.getQueryQFilter(anObjId,queryFieldBos);
		newQFilterList.addAll(qFilters);

		//2.设置映射关系
		List<RptMetaFieldMap> rptMetaFieldMapList = AnObjDataExtractService.getInstance().queryFieldMapList(anObjId);
		// Collectors.toMap throws IllegalStateException if two mappings share an alias, which
		// fails the whole batch.
		Map<String, RptMetaFieldMap> mappingFieldMap = rptMetaFieldMapList.stream().collect(Collectors.toMap(RptMetaFieldMap::getFieldAlias,rf->rf));

		//3.设置字段信息
		List<FieldInfo> fieldInfoList = getFieldInfoList(anObjId);

		FieldDataStoreBO dataStoreBO = new FieldDataStoreBO();
		dataStoreBO.setStoreFieldInfoList(fieldInfoList);

		List<FieldInfo> entityIdFieldList = getEntityIdFieldList(anObjId, rptMetaFieldMapList, mainEntityNum);
		Set<String> fieldAliasSet = Sets.newHashSetWithExpectedSize(dataStoreBO.getStoreFieldInfoList().size());
		for (FieldInfo fieldInfo : dataStoreBO.getStoreFieldInfoList()) {
			fieldAliasSet.add(fieldInfo.getNumber());
		}
		// An ".id" field is dropped from the query list when the same prefix also stores ".number"
		// or ".name". For example, with "org.id" and "org.name" both present, "org.id" is cut to
		// the prefix "org" and excluded. The full list in dataStoreBO keeps it.
		List<FieldInfo> newStoreFieldList = dataStoreBO.getStoreFieldInfoList().stream().filter(sf -> {
			if (sf.getNumber().endsWith(".id")) {
				String pre = sf.getNumber().substring(0, sf.getNumber().length() - 3);
				return !fieldAliasSet.contains(pre + ".number") && !fieldAliasSet.contains(pre + ".name");
			} else {
				return true;
			}
		}).collect(Collectors.toList());
		// The entity id fields are appended to both lists, so the fieldSize computed below
		// includes them.
		newStoreFieldList.addAll(entityIdFieldList);
		dataStoreBO.getStoreFieldInfoList().addAll(entityIdFieldList);

		//4.queyHelper
		DynamicObject configDyn = AnObjDataStoreTaskServiceHelper.getConfigDyn(anObjId);
		// The target entity is whatever metadatanum execute stored in the config, so execute must
		// have completed before any batch runs.
		HRBaseServiceHelper newServiceHelper = new HRBaseServiceHelper(configDyn.getString("metadatanum"));

		RptMetaFieldMap idRptMetaFieldMap = mappingFieldMap.get("id");
		// Existing rows for these ids are deleted first, so re-syncing an id replaces its row
		// instead of adding a second one. This happens only when an "id" mapping exists, and it
		// runs before the new transaction opened below.
		if(idRptMetaFieldMap != null){
			newServiceHelper.deleteByFilter(new QFilter[]{new QFilter(idRptMetaFieldMap.getMetaFieldNumber(), "in",idList)});
		}

		long time1 = System.currentTimeMillis();
		LOGGER.info("AnObjDataStoreTaskService_batchSynData_prepare_time:{}", time1-time0);

		int start = 0;

		try (TXHandle txHandle = TX.requiresNew()) {
			int fieldSize = dataStoreBO.getStoreFieldInfoList().size();
			// Integer division ties the page size to the field count. With 40 stored fields, each
			// page holds MAX_SIZE / 40 rows, rounded down.
			int queryCount = MAX_SIZE / fieldSize;
			//现在cacheBo默认为空
			ReportDataExtractQueryService queryService = new ReportDataExtractQueryService();
			// Each page starts at offset start, and a page shorter than queryCount ends the loop.
			// For example, with queryCount 250 and pages returning 250, 250 and 80, start ends at
			// 580. A full last page needs one more query that returns 0.
			while (true) {
				BatchQueryAndSaveDataBo bo = new BatchQueryAndSaveDataBo(anObjId, 0L, newServiceHelper,
						mappingFieldMap, dataStoreBO, null,
						newQFilterList,queryService, start, queryCount, newStoreFieldList,idList);
				int querySize = batchQueryAndSaveData(bo);
				if (querySize < queryCount) {
					start += querySize;
					break;
				}
				start += queryCount;
			}
		}

		long time2 = System.currentTimeMillis();
		LOGGER.info("AnObjDataStoreTaskService_batchSynData_queryAndSave_time:{}", time2-time1);
		LOGGER.info("AnObjDataStoreTaskService_batchSynData_time:{}", time2-time0);
		// start now equals the number of rows saved by this batch, and that number is added to the
		// log.
		dataStoreLogService.updateCount(start);
	}

	@Override
	public String getMainEntityNumber() {
		return this.mainEntityNum;
	}

	@Override
	public String generateEntityNumPre() {
		return "hrom_an_";
	}

	/**
	 * 删除元数据和物理表
	 * @param metadataNumber 需要删除的metadataNum
	 */
	private void deleteMetadataAndTable(String metadataNumber) {
		// The cached entity type is read before the metadata is deleted, because the table name
		// (its alias) and the DB route both come from it.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metadataNumber);
		String tableName = dataEntityType.getAlias();
		//1.删除元数据
		RptMetadataService.getInstance().deleteMetaData(metadataNumber);

		//2.删除物理表
		DataStoreTableBo dataStoreTableBo = new DataStoreTableBo();
		dataStoreTableBo.setTableName(tableName);
		dataStoreTableBo.setDbRoute(DBRoute.of(dataEntityType.getDBRouteKey()));
		PhysicalTableHandler tableHandler = new PhysicalTableHandler(dataStoreTableBo);
		tableHandler.deleteTable('a');

		//3.删除字段映射
		AnObjDataExtractService.getInstance().deleteFieldMapList(anObjId);
	}


	/**
	 * 设置config的元数据编号
	 * @param anObjId 分析对象id
	 * @param metadataNumber 元数据编号
	 */
	private void setConfigMetadataNumber(long anObjId, String metadataNumber){
		HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrptmc_anobjextract");
		// Only metadatanum is loaded, and the config record for the object must already exist.
		// Saving this value makes later batches write into the new entity.
		DynamicObject configDy = configHelper.queryOne("metadatanum", new QFilter[]{new QFilter("anobj", "=", anObjId)});
		configDy.set("metadatanum", metadataNumber);
		configHelper.saveOne(configDy);
	}


	/**
	 * 保存字段映射
	 * @param anObjId 分析对象id
	 * @param metaFieldMapList 字段映射列表
	 */
	private void saveFieldMap(long anObjId, List<RptMetaFieldMap> metaFieldMapList){
		HRBaseServiceHelper fieldMapHelper = new HRBaseServiceHelper("hrptmc_anobjfieldmap");
		DynamicObjectCollection fieldMapCol = new DynamicObjectCollection();
		// One mapping record is built per metadata field mapping, and they are all saved together
		// in one call. An empty list saves an empty collection.
		for (RptMetaFieldMap rptMetaFieldMap : metaFieldMapList) {
			DynamicObject fieldMapDy = fieldMapHelper.generateEmptyDynamicObject();
			fieldMapDy.set("anobj", anObjId);
			fieldMapDy.set("fieldalias", rptMetaFieldMap.getFieldAlias());
			fieldMapDy.set("fieldnum", rptMetaFieldMap.getMetaFieldNumber());
			fieldMapDy.set("fieldname", rptMetaFieldMap.getTableFieldName());
			fieldMapDy.set("controltype", rptMetaFieldMap.getFieldControlType());
			fieldMapDy.set("tablefieldtype", rptMetaFieldMap.getTableFieldType());
			fieldMapDy.set("fieldlength", rptMetaFieldMap.getFieldLength());
			fieldMapCol.add(fieldMapDy);
		}
		fieldMapHelper.save(fieldMapCol);
	}

	/**
	 * 组装字段信息
	 * @param anObjId 分析对象id
	 * @return 字段信息列表
	 */
	private List<FieldInfo> getFieldInfoList(Long anObjId) {
		AnalyseObjectService instance = AnalyseObjectService.getInstance();
		List<CalculateFieldBo> calculateFieldBos = CalculateFieldService.getInstance().loadCalFieldsByAnObjIdForBo(anObjId, false);
		List<QueryFieldBo> queryFieldBos = instance.queryAndAssembleQueryFields(anObjId);

		//查询/更新透视索引表
		List<PivotIndexFieldBo> analysePivotIndexes = AnalyseObjectService.getInstance().getAnalysePivotIndexes(anObjId,queryFieldBos,calculateFieldBos,true);

		//临时额外计算字段
		AnObjGroupFieldService groupFieldService = AnObjGroupFieldService.getInstance();
		List<AnObjGroupField> groupFields = groupFieldService.getGroupFields(anObjId, queryFieldBos);
		for (AnObjGroupField anObjGroupField : groupFields) {
			// Group fields are converted into calculated fields and added to calculateFieldBos, so
			// the calculated-field loop below also produces their FieldInfo entries.
			calculateFieldBos.add(groupFieldService.transferGroupField(Collections.emptyList(), queryFieldBos, anObjGroupField));
		}

		// The entries are added in this order: query fields, then pivot indexes, then calculated
		// fields including group fields.
		List<FieldInfo> fieldInfoList = Lists.newArrayListWithExpectedSize(queryFieldBos.size());

		for (QueryFieldBo queryFieldBo : queryFieldBos) {
			FieldInfo fieldInfo = queryField2FieldInfo(queryFieldBo);
			ReportDataStoreServiceHelper.setType(fieldInfo);
			fieldInfoList.add(fieldInfo);
		}

        for (PivotIndexFieldBo analysePivotIndex : analysePivotIndexes) {
			FieldInfo fieldInfo = queryField2FieldInfo(analysePivotIndex);
			fieldInfo.setPivotIndex(true);
			// Pivot-index fields get the fixed type "2" instead of the type chosen by
			// ReportDataStoreServiceHelper.setType.
			fieldInfo.setType("2");
			fieldInfoList.add(fieldInfo);
		}

		for (CalculateFieldBo calculateFieldBo : calculateFieldBos) {
			FieldInfo fieldInfo = new FieldInfo();
			fieldInfo.setFieldId(calculateFieldBo.getId());
			fieldInfo.setNumber(calculateFieldBo.getFieldNumber());
			fieldInfo.setNumberAlias(fieldInfo.getNumber());
			fieldInfo.setDisplayName(calculateFieldBo.getFieldName());
			fieldInfo.setName(calculateFieldBo.getFieldName());
			fieldInfo.setValueType(calculateFieldBo.getValueType());
			fieldInfo.setControlType(calculateFieldBo.getControlType());
			// Source "1" marks entries built from calculated fields; query and pivot-index entries
			// leave the source unset.
			fieldInfo.setFieldSrc("1");
			//先把路径设为字段编号
			fieldInfo.setFieldPath(calculateFieldBo.getFieldNumber());
			ReportDataStoreServiceHelper.setType(fieldInfo);
			fieldInfoList.add(fieldInfo);
		}

		LOGGER.info("AnObjDataStoreTaskService_getFieldInfoList_fieldInfoList:{}", fieldInfoList);

		return fieldInfoList;
	}

    /**
     * Shared mapper for query fields and pivot indexes, which both come in as QueryFieldCommonBo.
     * The field alias is used as both number and number alias, and the field name as both display
     * name and name.
     */
    private static FieldInfo queryField2FieldInfo(QueryFieldCommonBo queryFieldCommonBo) {
        FieldInfo fieldInfo = new FieldInfo();
        fieldInfo.setFieldId(queryFieldCommonBo.getId());
        fieldInfo.setNumber(queryFieldCommonBo.getFieldAlias());
        fieldInfo.setNumberAlias(fieldInfo.getNumber());
        fieldInfo.setFieldPath(queryFieldCommonBo.getFieldPath());

        fieldInfo.setBaseDataNum(queryFieldCommonBo.getBaseDataNum());

        fieldInfo.setDisplayName(queryFieldCommonBo.getFieldName());

        fieldInfo.setValueType(queryFieldCommonBo.getValueType());
        fieldInfo.setComplexType(queryFieldCommonBo.getComplexType());
        fieldInfo.setControlType(queryFieldCommonBo.getControlType());
        fieldInfo.setEntityNumber(queryFieldCommonBo.getEntityNumber());

        fieldInfo.setName(queryFieldCommonBo.getFieldName());
        return fieldInfo;
    }

    /**
	 * 判断当前对象是否已终止
	 * @return 是否终止
	 */
	private boolean isTermination(){
		// The config is read again on each call, so a "3" written by another batch's failure is
		// seen at once.
		DynamicObject configDyn = AnObjDataStoreTaskServiceHelper.getConfigDyn(anObjId);
		return HRStringUtils.equals("3", configDyn.getString("runstatus"));
	}


	/**
	 * 判断当前对象是否是脏数据，
	 * 根据主实体的DTS映射规则判断
	 * @return boolean
	 */
	private boolean isDirtyData(){
		// The result comes from isWarningDtsConfig, checked against the main entity and the
		// object's stored mapping rule.
		return isWarningDtsConfig(this.mainEntityNum, AnObjDataStoreTaskServiceHelper.getMappingRule(this.anObjId));
	}


	/**
	 * 保存同步关系
	 */
	private void saveDTSConfig(){
		//删除原Dts配置
		AnObjDataStoreTaskServiceHelper.deleteDtsConfig(this.anObjId, this.mainEntityNum);
		// The previous DTS config for this object and main entity is deleted just above, so the
		// save below registers one new config.
		String mappingRule = AnObjDataStoreTaskServiceHelper.getMappingRule(this.anObjId);
		String businessType = new AnObjDtsBusinessType().getBusinessTypeCode();
		DtsConfigOperatorInfo dtsConfigOperatorInfo = new DtsConfigOperatorInfo();
		dtsConfigOperatorInfo.setEntityNumber(this.mainEntityNum);
		dtsConfigOperatorInfo.setDtsDestType(DtsDestTypeEnum.FULLTEXT);
		dtsConfigOperatorInfo.setRegion("hr");
		dtsConfigOperatorInfo.setMappingRule(mappingRule);
		dtsConfigOperatorInfo.setBusinessType(businessType);
		dtsConfigOperatorInfo.setEnable("1");
		// The config sends rows from the main entity to the full-text destination in region "hr",
		// with only the "id" field listed and the config enabled.
		dtsConfigOperatorInfo.setEntityFields(new String[]{"id"});
		DtsConfigOperator dtsConfigOperator = DtsConfigOperatorFactory.getDefault();
		dtsConfigOperator.saveDtsConfig(dtsConfigOperatorInfo);
	}
}
