/*
 * Checks imported analysis objects against what is already stored before the import is written.
 * validateImpl ends early when an imported join entity names an entity that checkEntityMetadata
 * rejects. Otherwise it records which stored early-warning and report records point at each
 * imported analysis object, and drops those that the same import re-supplies. For each object it
 * then checks the template flag, the join entities, the entity relations, newly added query fields
 * and fields still referenced by reports. Changes to the structure or to referenced fields are
 * refused only while a remaining stored record still refers to the object, and every failure is
 * logged against row rowHeadNum plus the object's list index.
 */
package kd.hr.hrptmc.business.imp.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

public class AnalyseObjectImportValidator extends AbstractImportValidator {

	private static final Log LOGGER = LogFactory.getLog(AnalyseObjectImportValidator.class);

	@Override
	public boolean validateImpl(int rowHeadNum, ImportContext ctx, HREXPImpEnum impEnum,
			Map<String, List<DynamicObject>> allPreData, Map<String, List<DynamicObject>> allExistData,
			ImportLogger importLogger) {
		// All lists are keyed by entity number. Imported rows carry anobj as a plain id, while
		// stored rows carry it as a referenced object, so the filters below read the two kinds
		// differently.
		List<DynamicObject> existDynamicObjects = allExistData.get(impEnum.getNumber());
		List<DynamicObject> dynamicObjects = allPreData.get(impEnum.getNumber());
		List<DynamicObject> importJoinEntity = allPreData.get("hrptmc_anobjjoinentity");

		// With no imported join entities the method returns true at once and no row is checked.
		if (CollectionUtils.isEmpty(importJoinEntity)) {
			return true;
		}
		// checkEntry logs each unknown entity against its row and returns true if any was found,
		// which ends validation here with true.
		if (checkEntry(dynamicObjects, importJoinEntity, rowHeadNum, importLogger)) {
			return true;
		}

		// Missing optional lists are replaced by empty lists so the stream filters below never see
		// null.
		List<DynamicObject> importEntityRel = allPreData.get("hrptmc_anobjentityrel");
		if (CollectionUtils.isEmpty(importEntityRel)) {
			importEntityRel = Lists.newArrayListWithCapacity(1);
		}

		List<DynamicObject> updateJoinEntity = allExistData.get("hrptmc_anobjjoinentity");
		if (CollectionUtils.isEmpty(updateJoinEntity)) {
			updateJoinEntity = Lists.newArrayListWithCapacity(1);
		}
		List<DynamicObject> updateEntityRel = allExistData.get("hrptmc_anobjentityrel");
		if (CollectionUtils.isEmpty(updateEntityRel)) {
			updateEntityRel = Lists.newArrayListWithCapacity(1);
		}

		List<DynamicObject> importQueryFields = allPreData.get("hrptmc_anobjqueryfield");
		if (CollectionUtils.isEmpty(importQueryFields)) {
			importQueryFields = Lists.newArrayListWithCapacity(1);
		}
		List<DynamicObject> existQueryFieldList = allExistData.get("hrptmc_anobjqueryfield");
		if (CollectionUtils.isEmpty(existQueryFieldList)) {
			existQueryFieldList = Lists.newArrayListWithCapacity(1);
		}
		// Both maps go from a referencing record id to the analysis object id it points at.
		// containsValue(objectId) therefore tells whether the object is still referenced.
		Map<Long, Long> existPreIndexMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Long> existReportManageMap = Maps.newHashMapWithExpectedSize(16);

		// The order matters: buildImportData can only remove references that buildExistData has
		// already loaded.
		buildExistData(existPreIndexMap, existReportManageMap, dynamicObjects);
		buildImportData(existPreIndexMap, existReportManageMap, allPreData);

		// Rows that hit a continue are not added to the deleted-row ranges at the end of the loop
		// body.
		for (int i = 0; i < dynamicObjects.size(); i++) {
			try {
				DynamicObject analyseObject = dynamicObjects.get(i);

				// The import option decides which kind is allowed. With anObjIsTemplate true, only
				// objecttype "template" passes; otherwise "template" is refused.
				Boolean isTemplate = (Boolean) ctx.getOption().get("anObjIsTemplate");
				String objType = analyseObject.getString("objecttype");
				if (isTemplate != null && isTemplate) {
					if (!HRStringUtils.equals(objType, "template")) {
						importLogger.log(rowHeadNum + i, ResManager.loadKDString("请导入模板类型的分析对象。",
								"AnalyseObjectImportValidator_10", "hrmp-hrptmc-business"));
						continue;
					}
				} else {
					if (HRStringUtils.equals(objType, "template")) {
						importLogger.log(rowHeadNum + i, ResManager.loadKDString("不允许导入模板类型的分析对象。",
								"AnalyseObjectImportValidator_11", "hrmp-hrptmc-business"));
						continue;
					}
				}

				// Join entities and entity relations are narrowed to those of the current object,
				// from both the imported and the stored data, so the two sides can be compared.
				Set<DynamicObject> importObject = importJoinEntity.stream()
						.filter(obj -> analyseObject.getLong("id") == obj.getLong("anobj")).collect(Collectors.toSet());
				Set<DynamicObject> importObjectRel = importEntityRel.stream()
						.filter(obj -> analyseObject.getLong("id") == obj.getLong("anobj")).collect(Collectors.toSet());
				Set<DynamicObject> queryJoinEntity = updateJoinEntity.stream()
						.filter(obj -> obj.getDynamicObject("anobj") != null
								&& analyseObject.getLong("id") == obj.getDynamicObject("anobj").getLong("id"))
						.collect(Collectors.toSet());
				Set<DynamicObject> queryEntityRel = updateEntityRel.stream()
						.filter(obj -> obj.getDynamicObject("anobj") != null
								&& analyseObject.getLong("id") == obj.getDynamicObject("anobj").getLong("id"))
						.collect(Collectors.toSet());

				// A change to the join entities blocks the row only when a stored early-warning or
				// report record still refers to this object.
				if (checkDynamicObject(importObject, queryJoinEntity)
						&& (existPreIndexMap.containsValue(analyseObject.getLong("id"))
								|| existReportManageMap.containsValue(analyseObject.getLong("id")))) {
					importLogger.log(rowHeadNum + i, ResManager.loadKDString("关联实体发生变化。",
							"AnalyseObjectImportValidator_1", "hrmp-hrptmc-business"));
					continue;
				}

				if (checkDynamicObject(importObjectRel, queryEntityRel)
						&& (existPreIndexMap.containsValue(analyseObject.getLong("id"))
								|| existReportManageMap.containsValue(analyseObject.getLong("id")))) {
					importLogger.log(rowHeadNum + i, ResManager.loadKDString("实体关联关系已发生变化。",
							"AnalyseObjectImportValidator_2", "hrmp-hrptmc-business"));
					continue;
				}

				// Rows of other objects map to null, so the set may hold a null entry. The same
				// holds for the stored aliases below, and the two nulls cancel out in
				// checkImportFieldAlias.
				Set<String> importFieldAlias = importQueryFields.stream().map(obj -> {
					if (analyseObject.getLong("id") == obj.getLong("anobj")) {
						return obj.getString("fieldalias");
					}
					return null;
				}).collect(Collectors.toSet());

				Set<String> existFieldAlias = existQueryFieldList.stream().map(obj -> {
					if (obj.getDynamicObject("anobj") != null
							&& analyseObject.getLong("id") == obj.getDynamicObject("anobj").getLong("id")) {
						return obj.getString("fieldalias");
					}
					return null;
				}).collect(Collectors.toSet());

				// Only aliases that are new compared with the stored query fields are resolved
				// against entity metadata.
				if (!checkImportFieldAlias(importQueryFields, importFieldAlias, existFieldAlias)) {
					importLogger.log(rowHeadNum + i, ResManager.loadKDString("所选字段不存在。",
							"AnalyseObjectImportValidator_9", "hrmp-hrptmc-business"));
					continue;
				}

				// 已被引用的字段不允许在导入时减少
				Set<String> usedFieldAlias = AnalyseObjectService.getInstance()
						.getRefByReportFieldAliasList(analyseObject.getLong("id"));
				// If no report uses any field of this object, nothing can be lost. The row is
				// skipped and is not added to the deleted rows.
				if (usedFieldAlias.size() == 0) {
					continue;
				}
				// What remains are the referenced aliases that the import no longer supplies as
				// query fields.
				usedFieldAlias.removeAll(importFieldAlias);

				// 移除由导入透视字段生成的标识符
				List<DynamicObject> preAnObjPivot = allPreData.get("hrptmc_anobjpivot");
				// Pivot rows of this object produce generated identifiers. Those identifiers still
				// count as present, so they are removed from the missing set.
				if (CollectionUtils.isNotEmpty(preAnObjPivot)) {
					buildPivotIndexNumber(preAnObjPivot.stream()
							.filter(data -> analyseObject.getLong("id") == data.getLong("anobj"))
							.collect(Collectors.toList()), usedFieldAlias);
				}
				Set<String> otherFields = Sets.newLinkedHashSetWithExpectedSize(16);
				buildOtherFields(analyseObject, otherFields, allPreData, allExistData);
				// Selected calculated fields and group fields of this object also satisfy a
				// reference. Example: used {a, calc1}, imported query fields {a}, calculated calc1
				// gives an empty set and no message.
				usedFieldAlias.removeAll(otherFields);

				// The message is logged, but the row still falls through to the deleted-row list
				// below.
				if (usedFieldAlias.size() > 0 && (existPreIndexMap.containsValue(analyseObject.getLong("id"))
						|| existReportManageMap.containsValue(analyseObject.getLong("id")))) {
					importLogger.log(rowHeadNum + i, ResManager.loadKDString("字段已被引用",
							"AnalyseObjectImportValidator_3", "hrmp-hrptmc-business"));
				}
			} catch (Exception ex) {
				// Any exception logs the row, then returns false at once, so the rows after it are
				// not checked.
				LOGGER.error("分析对象校验异常:{}", rowHeadNum + i, ex);
				importLogger.log(rowHeadNum + i, ResManager.loadKDString("分析对象校验异常。",
						"AnalyseObjectImportValidator_4", "hrmp-hrptmc-business"));
				return false;
			}

			// The range start and end are both the row, so it covers one row. Example: rowHeadNum
			// 3 and i 2 give [5, 5].
			importLogger.getDelRows().add(new int[] { rowHeadNum + i, rowHeadNum + i });
		}
		return false;
	}

	/**
	 * 校验新增的查询字段在实体中是否存在
	 * 
	 * @param importQueryFields
	 * @param importFieldAlias
	 * @param existFieldAlias
	 * @return true-字段均存在 false-存在无法解析的字段
	 */
	private boolean checkImportFieldAlias(List<DynamicObject> importQueryFields, Set<String> importFieldAlias,
			Set<String> existFieldAlias) {
		// The work is done on a copy so the caller's importFieldAlias stays unchanged. Example:
		// imported {a, b}, stored {a} leaves {b}.
		final Set<String> tmpFieldAlias = Sets.newHashSetWithExpectedSize(importFieldAlias.size());
		tmpFieldAlias.addAll(importFieldAlias);
		tmpFieldAlias.removeAll(existFieldAlias);

		if (tmpFieldAlias.size() == 0 || importQueryFields.size() == 0) {
			return true;
		}
		AtomicBoolean flag = new AtomicBoolean(true);
		try {
			// Candidates are taken from all imported query fields, not only the current object's,
			// by comparing aliases case-insensitively.
			List<DynamicObject> tmpQueryFields = importQueryFields.stream().filter(
					data -> tmpFieldAlias.stream().anyMatch(alias -> HRStringUtils.equalsIgnoreCase(alias, data.getString("fieldalias"))))
					.collect(Collectors.toList());
			tmpQueryFields.forEach(data -> {
				if (HRStringUtils.isEmpty(data.getString("fieldalias"))) {
					return;
				}
				// An alias ending in ".id" is accepted without being resolved.
				if (data.getString("fieldalias").endsWith(".id")) {
					return;
				}
				// One alias that cannot be resolved to a property is enough to make the result
				// false. An exception while resolving also gives false.
				if (AnalyseObjectUtil.parseFieldAliasGetProperty(data.getString("entitynumber"),
						data.getString("fieldalias"), new MainEntityTypeUtil()) == null) {
					flag.set(false);
					return;
				}
			});
		} catch (Exception exception) {
			flag.set(false);
		}
		return flag.get();
	}

	/***
	 * 对比条件列表的数量是否不一致
	 *
	 * @param importExpressList
	 * @param existExpressList
	 * @return boolean
	 */
	private boolean checkConditionInfoEqual(List<ConditionInfo> importExpressList,
			List<ConditionInfo> existExpressList) {
		// Returns true when exactly one list is empty, or both are non-empty with different sizes.
		// Two empty lists give false.
		return (CollectionUtils.isEmpty(importExpressList) && CollectionUtils.isNotEmpty(existExpressList))
				|| (CollectionUtils.isNotEmpty(importExpressList) && CollectionUtils.isEmpty(existExpressList))
				|| (CollectionUtils.isNotEmpty(importExpressList) && CollectionUtils.isNotEmpty(existExpressList)
						&& importExpressList.size() != existExpressList.size());
	}

	private boolean checkConditionEqual(List<ConditionExpressInfo> importExpressList,
			List<ConditionExpressInfo> existExpressList) {
		// This is the same size rule as the ConditionInfo overload above, applied to expression
		// lists.
		return (CollectionUtils.isEmpty(importExpressList) && CollectionUtils.isNotEmpty(existExpressList))
				|| (CollectionUtils.isNotEmpty(importExpressList) && CollectionUtils.isEmpty(existExpressList))
				|| (CollectionUtils.isNotEmpty(importExpressList) && CollectionUtils.isNotEmpty(existExpressList)
						&& importExpressList.size() != existExpressList.size());
	}

	/***
	 * 校验数据过滤条件
	 *
	 * @param analyseObject 导入的分析对象
	 * @param existDy       已存在的分析对象
	 * @return boolean
	 */
	private boolean checkDataFilter(DynamicObject analyseObject, DynamicObject existDy) {

		// Returns true when the two filters match. Strings that are equal ignoring case skip JSON
		// parsing completely.
		String importDataFilter = analyseObject.getString("datafilter");
		String existDataFilter = existDy.getString("datafilter");

		if (HRStringUtils.equalsIgnoreCase(importDataFilter, existDataFilter)) {
			return true;
		}

		RuleConditionInfo importConditionInfo = SerializationUtils.fromJsonString(importDataFilter,
				RuleConditionInfo.class);
		// Both strings are parsed as RuleConditionInfo before their parts are compared.
		RuleConditionInfo existConditionInfo = SerializationUtils.fromJsonString(existDataFilter,
				RuleConditionInfo.class);

		// 校验根节点逻辑是否一致
		if (!HRStringUtils.equalsIgnoreCase(importConditionInfo.getConditionExpressStr(),
				existConditionInfo.getConditionExpressStr())
				|| !HRStringUtils.equalsIgnoreCase(importConditionInfo.getConditionExpressType(),
						existConditionInfo.getConditionExpressType())) {
			return false;
		}

		// 校验conditionExpressList
		List<ConditionExpressInfo> importExpressList = importConditionInfo.getConditionExpressList();
		List<ConditionExpressInfo> existExpressList = existConditionInfo.getConditionExpressList();

		// When the sizes match, expressions are compared pairwise by position on brackets, logical
		// operator and name. Otherwise only the empty or size rule of checkConditionEqual applies.
		if (CollectionUtils.isNotEmpty(importExpressList) && CollectionUtils.isNotEmpty(existExpressList)
				&& importExpressList.size() == existExpressList.size()) {
			for (int i = 0; i < existExpressList.size(); i++) {
				ConditionExpressInfo importExpress = importExpressList.get(i);
				ConditionExpressInfo existExpress = existExpressList.get(i);
				if (!HRStringUtils.equalsIgnoreCase(importExpress.getLeftBracket(), existExpress.getLeftBracket())
						|| !HRStringUtils.equalsIgnoreCase(importExpress.getLogical(), existExpress.getLogical())
						|| !HRStringUtils.equalsIgnoreCase(importExpress.getName(), existExpress.getName())
						|| !HRStringUtils.equalsIgnoreCase(importExpress.getRightBracket(),
								existExpress.getRightBracket())) {
					return false;
				}
			}
		} else if (checkConditionEqual(importExpressList, existExpressList)) {
			return false;
		}

		// 对比conditionList
		List<ConditionInfo> importConditionList = importConditionInfo.getConditionList();
		List<ConditionInfo> existConditionList = existConditionInfo.getConditionList();

		// This branch uses the same expression-list size test as above. Conditions are then paired
		// by index, and one differing pair makes the result false.
		if (CollectionUtils.isNotEmpty(importExpressList) && CollectionUtils.isNotEmpty(existExpressList)
				&& importExpressList.size() == existExpressList.size()) {
			for (int i = 0; i < existConditionList.size(); i++) {
				if (checkConditionInfoEqual(existConditionList.get(i), importConditionList.get(i))) {
					return false;
				}
			}
		} else if (checkConditionInfoEqual(importConditionList, existConditionList)) {
			return false;
		}

		return true;
	}

	/***
	 * 对比单个条件是否不一致
	 *
	 * @param existCondition
	 * @param importCondition
	 * @return boolean
	 */
	private boolean checkConditionInfoEqual(ConditionInfo existCondition, ConditionInfo importCondition) {
		// Returns true as soon as any compared attribute differs, comparing strings
		// case-insensitively and index and isTarget exactly. Despite its name, true means the
		// conditions are not equal.
		return (!HRStringUtils.equalsIgnoreCase(existCondition.getDateFormat(), importCondition.getDateFormat()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getDisplayParam(),
						importCondition.getDisplayParam()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getDisplayValue(),
						importCondition.getDisplayValue()))
				|| (existCondition.getIndex() != importCondition.getIndex())
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getName(), importCondition.getName()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getObjectNumber(),
						importCondition.getObjectNumber()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getOperators(), importCondition.getOperators()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getParam(), importCondition.getParam()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getParamType(), importCondition.getParamType()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getValueDataType(),
						importCondition.getValueDataType()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getValueDateFormat(),
						importCondition.getValueDateFormat()))
				|| (!HRStringUtils.equalsIgnoreCase(existCondition.getValueType(), importCondition.getValueType()))
				|| existCondition.isTarget() != importCondition.isTarget();
	}

	/**
	 * 移除透视字段生成的标识符
	 * 
	 * @param preAnObjPivot
	 * @param usedFieldAlias
	 */
	private void buildPivotIndexNumber(List<DynamicObject> preAnObjPivot, Set<String> usedFieldAlias) {
		// An empty pivot list leaves usedFieldAlias unchanged.
		if (CollectionUtils.isEmpty(preAnObjPivot)) {
			return;
		}
		// The identifiers come from the object's pivot rows and are removed from the caller's set
		// in place.
		usedFieldAlias.removeAll(AnalyseObjectService.getInstance()
				.generatePivotIndexNumber(preAnObjPivot.toArray(new DynamicObject[preAnObjPivot.size()])));
	}

	/**
	 * 收集导入的计算字段、分组字段编码
	 * 
	 * @param analyseObject
	 * @param otherFields
	 * @param allPreData
	 * @param allExistData
	 */
	private void buildOtherFields(DynamicObject analyseObject, Set<String> otherFields,
			Map<String, List<DynamicObject>> allPreData, Map<String, List<DynamicObject>> allExistData) {

		// Calculated fields count only when isselected is true. Group fields of the object count
		// in every case. Both are added by their number values, and allExistData is not read.
		List<DynamicObject> calFieldObjects = allPreData.get("hrptmc_calculatefield");
		if (CollectionUtils.isNotEmpty(calFieldObjects)) {
			calFieldObjects.stream().forEach(data -> {
				if (data.getLong("anobj") == analyseObject.getLong("id") && data.getBoolean("isselected")) {
					otherFields.add(data.getString("number"));
				}
			});
		}

		List<DynamicObject> groupFieldObjects = allPreData.get("hrptmc_anobjgroupfield");
		if (CollectionUtils.isNotEmpty(groupFieldObjects)) {
			groupFieldObjects.stream().forEach(data -> {
				if (data.getLong("anobj") == analyseObject.getLong("id")) {
					otherFields.add(data.getString("number"));
				}
			});
		}
	}

	/**
	 * 系统已存在的分析对象引用关系
	 * 
	 * @param existPreIndexMap
	 * @param existReportManageMap
	 * @param dynamicObjects
	 */
	private void buildExistData(Map<Long, Long> existPreIndexMap, Map<Long, Long> existReportManageMap,
			List<DynamicObject> dynamicObjects) {
		// Only stored records pointing at one of the imported object ids are loaded.
		List<Long> idList = dynamicObjects.stream().map(dyObj -> dyObj.getLong("id"))
				.collect(Collectors.toList());
		// 预警
		QFilter preIndexFilter = new QFilter("anobj", "in", idList);
		// An early-warning record with an empty anobj is stored with a null value, so it never
		// matches an object id.
		DynamicObject[] existPreIndexData = BusinessDataServiceHelper.load(HREXPImpEnum.PREINDEX.getNumber(), "id,anobj",
				new QFilter[] { preIndexFilter });
		if (existPreIndexData != null) {
			Arrays.stream(existPreIndexData).forEach(data -> {
				Long l = existPreIndexMap.put(data.getLong("id"),
						data.getDynamicObject("anobj") != null ? data.getDynamicObject("anobj").getLong("id") : null);
			});
		}
		// 报表
		QFilter reportManageFilter = new QFilter("anobjid", "in", idList);
		// Report records are linked through anobjid rather than anobj, and are read the same way.
		DynamicObject[] existReportManage = BusinessDataServiceHelper.load(HREXPImpEnum.REPORTMANAGE.getNumber(),
				"id,anobjid", new QFilter[] { reportManageFilter });
		if (existReportManage != null) {
			Arrays.stream(existReportManage).forEach(data -> {
				Long l = existReportManageMap.put(data.getLong("id"), data.getDynamicObject("anobjid").getLong("id"));
			});
		}
	}

	/**
	 * 导入的分析对象引用关系
	 * 
	 * @param existPreIndexMap
	 * @param existReportManageMap
	 * @param allPreData
	 */
	private void buildImportData(Map<Long, Long> existPreIndexMap, Map<Long, Long> existReportManageMap,
			Map<String, List<DynamicObject>> allPreData) {
		// 预警
		List<DynamicObject> importPreIndex = allPreData.get(HREXPImpEnum.PREINDEX.getNumber());
		if (importPreIndex != null) {
			importPreIndex.forEach(data -> {
				// A stored reference is dropped when the import re-supplies that record id and the
				// object it points at is already referenced. Example: stored {100→5}; imported row
				// id 100 with anobj 5 removes the entry, leaving object 5 unreferenced unless
				// another stored record points at it.
				if (existPreIndexMap.containsValue(data.getLong("anobj"))) {
					existPreIndexMap.remove(data.getLong("id"));
				}
			});
		}
		// 报表
		List<DynamicObject> importReportManage = allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber());
		if (importReportManage != null) {
			importReportManage.forEach(data -> {
				// Report records are pruned by the same rule, using anobjid.
				if (existReportManageMap.containsValue(data.getLong("anobjid"))) {
					existReportManageMap.remove(data.getLong("id"));
				}
			});
		}
	}

	/**
	 * 实体关联校验
	 * 
	 * 实体关联关系处理，全字段对比，少关联或关联变化都不允许导入
	 * 
	 * @param importObject
	 * @param queryObject
	 * @return true-不允许导入 false-可以导入
	 */
	private boolean checkDynamicObject(Set<DynamicObject> importObject, Set<DynamicObject> queryObject) {
		// Returns true when the sets differ: different sizes, a stored row without a same-id
		// imported row, or a same-id pair whose properties differ. Rows are paired by id.
		boolean flag = false;

		// A size difference is decided at once without pairing, for example two imported rows
		// against three stored rows.
		if (importObject.size() != queryObject.size()) {
			return true;
		}

		for (DynamicObject queryItem : queryObject) {
			boolean matched = false;
			for (DynamicObject importItem : importObject) {
				if (queryItem.getLong("id") != importItem.getLong("id")) {
					continue;
				}
				matched = true;

				DynamicObjectType entryType = queryItem.getDynamicObjectType();
				AtomicBoolean subFlag = new AtomicBoolean(true);
				// Entity relation rows use checkEntryProperties and all other rows use
				// checkProperties. Either call leaving subFlag false marks the pair as different.
				if (HRStringUtils.equalsIgnoreCase("hrptmc_anobjentityrel", entryType.getName())) {
					checkEntryProperties(importItem, queryItem, entryType, subFlag);
				} else {
					checkProperties(importItem, queryItem, entryType, subFlag);
				}

				if (!subFlag.get()) {
					flag = true;
				}

				// Once a stored row has found its same-id partner, the search stops. The next
				// check then decides for this stored row.
				break;
			}

			if (flag || !matched) {
				return true;
			}
		}

		return flag;
	}

	/**
	 * 实体存在校验
	 * 
	 * @param dynamicObjects
	 * @param importJoinEntity
	 * @param rowHeadNum
	 * @param importLogger
	 * @return false-可以导入 true-不能导入
	 */
	private boolean checkEntry(List<DynamicObject> dynamicObjects, List<DynamicObject> importJoinEntity, int rowHeadNum,
			ImportLogger importLogger) {
		// The loop does not stop at the first failure, so every bad join entity of every object
		// gets its own message. One row can receive several messages.
		AtomicBoolean flag = new AtomicBoolean(false);
		for (int i = 0; i < dynamicObjects.size(); i++) {
			DynamicObject analyseObject = dynamicObjects.get(i);
			int finalI = i;
			importJoinEntity.stream().forEach(data -> {
				// Only join entities of this object are checked, matched by comparing the imported
				// anobj id with the object id.
				if (analyseObject.getLong("id") == data.getLong("anobj")
						&& !checkEntityMetadata(data.getString("entitynumber"))) {
					importLogger.log(rowHeadNum + finalI, ResManager.loadKDString("分析对象关联实体不存在。",
							"AnalyseObjectImportValidator_5", "hrmp-hrptmc-business"));
					flag.set(true);
				}
			});
		}
		return flag.get();
	}

}
