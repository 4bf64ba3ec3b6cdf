/*
 * Prepares everything one report calculation needs and then hands counting and data fetching to a
 * CalculateStrategy that CalculateFactory picks. A constructor first validates the
 * ReportCalculateInfo and then runs init. Init rewrites the row field list in several steps: date
 * sort reset, base-data id fields, org-summary field, sort helper fields. It fills the
 * HRComplexObjContext with filters, query and group fields, sorts, join conditions and
 * virtual-entity parameters, and finally copies the stored query configuration into it. The steps
 * depend on each other's order, because the row field list is replaced or extended several times
 * and each later step reads the list the earlier one left in calculateInfo.
 */
package kd.hr.hrptmc.business.repcalculate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContextOptimizer;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;
import kd.hr.hrptmc.business.anobj.AnalyseObjectPivotService;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.anobj.virtualentity.VirtualEntityService;
import kd.hr.hrptmc.business.center.query.EsQueryConverter;
import kd.hr.hrptmc.business.datastore.metadata.util.RptDataExtractQueryConverter;
import kd.hr.hrptmc.business.repcalculate.algox.helper.AlgoxJobKeyHelper;
import kd.hr.hrptmc.business.repcalculate.chart.RptChartQueryAdapterFactory;
import kd.hr.hrptmc.business.repcalculate.chart.adapter.AbstractRptChartQueryAdapter;
import kd.hr.hrptmc.business.repcalculate.model.RepQueryConfigBo;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.org.helper.AdminOrgCalHelper;
import kd.hr.hrptmc.business.repcalculate.utils.FilterUtils;
import kd.hr.hrptmc.business.repcalculate.utils.ReportFieldUtils;
import kd.hr.hrptmc.business.repcalculate.utils.SortFieldUtil;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.AnObjFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;
import kd.hr.hrptmc.common.util.HRReportParamUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表参数类，屏蔽内部计算处理的逻辑
 */
public class CalculateContext {
	/**
	 * The input object; init mutates its row fields and may replace its row field list, so anyone
	 * else holding the same ReportCalculateInfo sees the rewritten list.
	 */
	private final ReportCalculateInfo calculateInfo;
	/**
	 * Either supplied by the caller or created in initQueryDataContext when it is null and the
	 * analysis object id is nonzero.
	 */
	private HRComplexObjContext complexObjContext;
	/**
	 * Chosen once in init from the query scheme; setCalculate can replace it, and count, calculate
	 * and totalCalculate all go through it.
	 */
	private CalculateStrategy calculate;
	/**
	 * Starts true and is cleared only for a summary report ("0") that ends up with no group
	 * fields; calculate then drops the caller's paging.
	 */
	private boolean needPage = true;

	/**
	 * With a supplied context, initQueryDataContext appends filters and fields to it and skips the
	 * data-filter clearing and the chart dimension limit, which run only when it builds a new
	 * context itself.
	 */
	public CalculateContext(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
		paramCheck(calculateInfo);
		this.calculateInfo = calculateInfo;
		this.complexObjContext = complexObjContext;
		init(calculateInfo);
	}

	/**
	 * The context is built inside init from the report's analysis object id.
	 */
	public CalculateContext(ReportCalculateInfo calculateInfo) {
		paramCheck(calculateInfo);
		this.calculateInfo = calculateInfo;
		init(calculateInfo);
	}

	/**
	 * 根据参数，获取具体的计算方法
	 *
	 * @param calculateInfo
	 */
	private void init(ReportCalculateInfo calculateInfo) {
		// 变更排序字段，对与有汇总层级的范围，日期，将字段排序值设置为不排序
		for (ReportField reportField : calculateInfo.getRowFieldList()) {
			// Date fields whose alias contains "!" lose their sort mode here; resetDepSortField
			// later turns that null into NONE, so these fields end up unsorted.
			if (DataTypeEnum.DATETIME.getDataTypeKey().equals(reportField.getFieldType())
					&& reportField.getFieldAlias().contains("!")) {
				reportField.setSortord(null);
			}
		}

		// 查询分析对象方案配置信息
		RepQueryConfigBo repQueryConfigBo = AnalyseObjectService.getInstance()
				.queryRepQueryConfigBo(calculateInfo.getReportId(), null);

		// 根据前端参数初始化查询上下文结构
		initQueryDataContext(repQueryConfigBo);

		// 关联查询优化
		if (repQueryConfigBo.isEnableEntityJoinOptimize()) {
			// Runs after initQueryDataContext, so the optimizer sees the join relations and fields
			// that step filled in.
			HRComplexObjContextOptimizer.optimize(complexObjContext);
		}

		// The scheme is decided after initQueryDataContext because initSummaryRptQueryField can
		// switch the report to AlgoX when column fields contain aggregates; in that case both the
		// factory argument and the context get scheme "2".
		String anObjQueryScheme;
		if (calculateInfo.isAlgoX()) {
			anObjQueryScheme = "2";
			complexObjContext.setQueryScheme("2");
		} else {
			anObjQueryScheme = repQueryConfigBo.getQueryScheme();
		}
		// Performance tuning values from the stored query configuration are copied onto the
		// context one by one.
		complexObjContext.setKSQLDetailOptimize(repQueryConfigBo.isKsqlDetailOptimize());
		// AlgoX相关配置
		complexObjContext.setAlgoXOptimizedDimCount(repQueryConfigBo.getAlgoXOptimizedDimCount());
		complexObjContext.setAlgoXOptimizeDataCount(repQueryConfigBo.getAlgoXOptimizeDataCount());
		// KSQL相关配置
		complexObjContext.setkSqlCountBatch(repQueryConfigBo.getkSqlCountBatch());
		complexObjContext.setkSqlSumBatch(repQueryConfigBo.getkSqlSumBatch());
		complexObjContext.setkSqlSumThreshold(repQueryConfigBo.getkSqlSumThreshold());
		complexObjContext.setAlgoXDetailOptimize(calculateInfo.isAlgoXDetailOptimize());

		// 从方案中获取分析对象计算方式
		calculate = CalculateFactory.getCalculate(anObjQueryScheme, complexObjContext, calculateInfo);
		complexObjContext.setTransferField(calculateInfo.isTransferField());
		// 设置当前用户的日期格式
		complexObjContext.setCurrentUserDateFormat(ReportTimeZoneUtil.getUserDateFormat());
		complexObjContext.setCurrentUserDateTimeFormat(ReportTimeZoneUtil.getUserDateTimeFormat());

		// ES查询相关参数
		complexObjContext.setEsQuery(calculateInfo.isEsQuery());
		complexObjContext.setEsIndex(calculateInfo.getEsIndex());
		complexObjContext.setObjSortValueMap(calculateInfo.getObjSortValueMap());
		complexObjContext.setAfterKeyMap(calculateInfo.getAfterKeyMap());
		complexObjContext.setEsLimit(calculateInfo.getEsLimit());

		// ES聚合最大返回桶限制为10000
		if (calculateInfo.isEsQuery()) {
			// ES aggregations return at most 10000 buckets, so the count batch and the sum
			// threshold are clamped; for example a configured count batch of 20000 becomes 10000.
			// The sum batch is not touched.
			if (complexObjContext.getkSqlCountBatch() > 10000) {
				complexObjContext.setkSqlCountBatch(10000);
			}
			if (complexObjContext.getkSqlSumThreshold() > 10000) {
				complexObjContext.setkSqlSumThreshold(10000);
			}
		}
	}

	/**
	 * The start and limit arguments are ignored; the strategy always receives -1 and -1, the same
	 * values calculate passes when paging is off.
	 */
	public long count(int start, int limit) {
		return calculate.count(-1, -1);
	}

	/**
	 * 根据开始分页，所需数据条数，获取需要的数据
	 *
	 * @param start 从第start条开始获取
	 * @param limit 提取limit条数据
	 * @return 需要的数据
	 */
	public DataSet calculate(int start, int limit) {
		// Without paging the strategy gets -1 for both bounds instead of the caller's page window.
		if (!needPage) {
			start = -1;
			limit = -1;
		}
		return calculate.calculate(start, limit);
	}

	/**
	 * 按条件计算总计行数据
	 * @param start 分页起始值
	 * @param limit 分页条数
	 * @return 总计行数据
	 */
	public DataSet totalCalculate(int start, int limit) {
		// Like count, the paging arguments are not forwarded; the total row is always computed
		// with -1 and -1.
		return calculate.totalCalculate(-1, -1);
	}

	/**
	 * 初始化查询数据集合上下文结构
	 *
	 * @param repQueryConfigBo 报表查询配置
	 */
	private void initQueryDataContext(RepQueryConfigBo repQueryConfigBo) {
		// 当前报表数据对象
		Long anObjRelId = calculateInfo.getAnObjRelId();
		// A null or 0 analysis object id leaves the context exactly as the constructor received
		// it, with no fields, filters or group settings added.
		if (anObjRelId == null || anObjRelId == 0) {
			return;
		}
		// 生成分析对象复杂对象字段
		if (complexObjContext == null) {
			// The context is created without query fields; they are collected below and set
			// through setComplexObjFieldInfoList.
			complexObjContext = AnalyseObjectService.getInstance().getComplexObjContextNoQueryField(anObjRelId);
			// Both converters receive the freshly built context, so their filter clearing only
			// happens on this path and not for a caller-supplied context.
			RptDataExtractQueryConverter.getInstance().clearAnObjDataFilters(calculateInfo, complexObjContext);
			new EsQueryConverter().clearAnObjDataFilters(calculateInfo, complexObjContext);

			// 设置图表维度最大数据量
			AbstractRptChartQueryAdapter chartQueryAdapter = RptChartQueryAdapterFactory.getChartQueryAdapter(calculateInfo.getChartType());
			// The factory can return no adapter for a chart type, and then no dimension limit is
			// set.
			if (chartQueryAdapter != null) {
				long dimensionMaxDataCount = chartQueryAdapter.getDimensionMaxDataCount();
				complexObjContext.setDimensionMaxDataCount(dimensionMaxDataCount);
			}

		}
		// 添加查询过滤字段
		List<QFilter> qFilterList = calculateInfo.getqFilterList();
		// Caller filters are appended to the context's own list, not substituted for it.
		if (qFilterList != null) {
			complexObjContext.getQfilterList().addAll(qFilterList);
		}
		// 不等于0的过滤条件追加不为空条件
		neqZeroBatchFit(complexObjContext.getQfilterList());
		// 需要行转列维度
		Set<String> transLatitudeSet = new HashSet<>(16);
		List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
		if (transposeConfigInfoList != null && transposeConfigInfoList.size() > 0) {
			// Unique keys of all transposed dimension fields; these fields are skipped when adding
			// base-data id fields and lose field-based sorting in resetDepSortField.
			transposeConfigInfoList.forEach(tr -> transLatitudeSet.addAll(tr.getTransposeFieldUniKeyList()));
		}


        // 基础数据主键赋id
        addBaseDataPkField(transLatitudeSet);

		// 组织维度的汇总信息
		initAdminOrgSummaryInfo();

		// 重置排序字段
		resetDepSortField(transLatitudeSet, repQueryConfigBo);

		// 设置查询字段，不能含重复的字段
		List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>(10);
		// Report type "1" is a detail report; any other value, including "0", takes the summary
		// path.
		if ("1".equals(calculateInfo.getReportType())) {
			// 明细表
			initDetailRptQueryField(complexObjFieldInfoList);
		} else {
			// 汇总表
			initSummaryRptQueryField(complexObjFieldInfoList);
		}

		// 处理重复的依赖字段
		extractedRepeatField(complexObjFieldInfoList);

		// Set only after extractedRepeatField, so the context never sees a depend field and a
		// non-depend field sharing an alias that the dedup step would have merged.
		complexObjContext.setComplexObjFieldInfoList(complexObjFieldInfoList);

		// 无分组字段,走明细表查询
		if (complexObjContext.getGroupFieldList().isEmpty()) {
			// With no group fields the query runs in detail mode "1", overriding the "2" that
			// initSummaryRptQueryField set; only summary reports also give up paging.
			if ("0".equals(calculateInfo.getReportType())) {
				// 汇总表不分页
				needPage = false;
			}
			complexObjContext.setQueryMode("1");
		}
		// Unlike transLatitudeSet, this set also holds the unique keys of the transposed value
		// fields, and it is passed to the row sort setup.
		Set<String> allTransFieldAlias = new HashSet<>(16);
		if (transposeConfigInfoList != null && transposeConfigInfoList.size() > 0) {
			transposeConfigInfoList.forEach(tr -> {
				allTransFieldAlias.addAll(tr.getTransposeFieldUniKeyList());
				allTransFieldAlias.addAll(tr.getTransposeValueFieldList().stream().map(ReportField::getUniqueKey).collect(Collectors.toList()));
			});
		}
		// 设置排序字段
		SortFieldUtil.initSortField(complexObjContext, calculateInfo.getRowFieldList(), calculateInfo.getReportId(),
				allTransFieldAlias);

		// 设置列字段排序列表
		List<SortFieldInfo> sortFieldInfoList = SortFieldUtil.genSortFieldInfos(calculateInfo.getColumnFieldList(),
				calculateInfo.getReportId());
		// Column sort information is generated from the column fields independently of the row
		// sort set up just before.
		complexObjContext.setColumnSortFieldInfoList(sortFieldInfoList);

		// 设置关联条件,appendFilterScheme
		superAddJoinCondition();
		// 初始化虚拟实体查询字段信息
		initVirtualEntityFieldQueryInfo(anObjRelId);

		// 设置算力调度参数
		// 有报表id时算力调度任务id指定为报表id，否则指定为分析对象id
		complexObjContext.setAlgoxJobKey(calculateInfo.getReportId() != null && calculateInfo.getReportId() != 0 ?
				AlgoxJobKeyHelper.getRepAlgoxJobKeyByReportmanage(calculateInfo.getReportId()) :
				AlgoxJobKeyHelper.getRepAlgoxJobKeyByAnalyseObject(calculateInfo.getAnObjRelId()));

		// 报表数据抽取查询转换
		RptDataExtractQueryConverter.getInstance().convertComplexObjContext(calculateInfo, complexObjContext);

		// The ES flag and index are also set again in init after this method returns.
		complexObjContext.setEsQuery(calculateInfo.isEsQuery());
		complexObjContext.setEsIndex(calculateInfo.getEsIndex());
    }

	/**
	 * 处理重复字段：同别名既有依赖字段又有非依赖字段时，保留首个依赖字段并将其置为非依赖，去除其后的同名字段
	 *
	 * @param complexObjFieldInfoList
	 */
	private static void extractedRepeatField(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {

		// Aliases of all depend (helper) fields currently in the query field list.
		Set<String> dependFieldList = complexObjFieldInfoList.stream()
				.filter(HRComplexObjFieldInfo::isDependField)
				.map(HRComplexObjFieldInfo::getAlias)
				.collect(Collectors.toSet());

		// Only aliases present both as a depend and a non-depend field need merging; aliases used
		// by depend fields alone are left untouched.
		Set<String> redundancyFields = complexObjFieldInfoList.stream()
				.filter(field -> !field.isDependField() && dependFieldList.contains(field.getAlias()))
				.map(HRComplexObjFieldInfo::getAlias)
				.collect(Collectors.toSet());

		// The keep flag restarts for each alias, and each alias makes its own pass over the list.
		for (String alias : redundancyFields) {
			Iterator<HRComplexObjFieldInfo> fieldInfoIterator = complexObjFieldInfoList.iterator();
			boolean keep = false;
			while (fieldInfoIterator.hasNext()) {
				HRComplexObjFieldInfo next = fieldInfoIterator.next();
				// The removal check comes before the depend check, so the first depend field that
				// sets keep is never removed itself. For example [a(dep), b, a(non-dep)] becomes
				// [a(non-dep), b].
				if (keep && next.getAlias().equals(alias)) {
					fieldInfoIterator.remove();
				}
				if (next.isDependField() && next.getAlias().equals(alias)) {
					// 设置为false，并且标识这个重复字段为保留字段，去除其后的重复字段
					next.setDependField(false);
					keep = true;
				}
			}
		}
	}

	/**
	 * 基础数据、组织维度跟子实体关联，需要加id
	 *
	 * @param transLatitudeSet 行转列维度字段
	 */
	private void addBaseDataPkField(Set<String> transLatitudeSet) {
		// 判断是否有维度字段是基础数据、组织维度
		List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
		// Only non-transposed dimension fields of base data, admin org or historical base data
		// type trigger the id fields; other complex types leave the list as it is.
		boolean existsBdLatitude = rowFieldList.stream()
				.filter(rpt -> rpt instanceof LatitudeField)
				.filter(rpt->!transLatitudeSet.contains(rpt.getUniqueKey()))
				.map(rpt -> (LatitudeField) rpt)
				.anyMatch(entityRpt -> FieldComplexType.BASE_DATA == entityRpt.getFieldComplexType()
						|| FieldComplexType.ADMIN_ORG == entityRpt.getFieldComplexType()
						|| FieldComplexType.HIS_BASE_DATA == entityRpt.getFieldComplexType());

		// Without such a field the row field list is left as the same object.
		if (!existsBdLatitude) {
			return;
		}

		// 维度字段增加一个id
		Set<String> latitudeUKs = rowFieldList.stream()
				.filter(rpt -> rpt instanceof LatitudeField)
				.map(ReportField::getFieldAlias)
				.collect(Collectors.toSet());

		// The rebuilt list replaces the row field list below. Transposed fields are copied over
		// unchanged.
		List<ReportField> copyFieldList = Lists.newArrayListWithExpectedSize(rowFieldList.size());
		MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
		Map<String, Integer> pkIdIndexMap = Maps.newHashMapWithExpectedSize(rowFieldList.size());
		for (ReportField reportField : rowFieldList) {
			if (!transLatitudeSet.contains(reportField.getUniqueKey())) {
				// The helper gets the list being built before reportField is appended, so anything
				// it adds lands ahead of that field. The alias set and index map let it see
				// existing dimensions and earlier additions.
				ReportFieldUtils.addBaseDataIdField(reportField, mainEntityTypeUtil, latitudeUKs, copyFieldList, pkIdIndexMap);
			}
			copyFieldList.add(reportField);
		}
		// Later steps such as initAdminOrgSummaryInfo and resetDepSortField read this new list,
		// not the original one.
		calculateInfo.setRowFieldList(copyFieldList);
	}

	/**
	 * 重置排序字段
	 *
	 * @param transLatitudeSet 行转列维度字段
	 */
	private void resetDepSortField(Set<String> transLatitudeSet, RepQueryConfigBo repQueryConfigBo) {
		List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
		for (ReportField reportField : rowFieldList) {
			// Field-sort details survive only when the sort mode is FIELD, and custom-sort details
			// only when it is CUSTOM, so stale settings from another mode cannot leak into
			// sorting.
			if (!SortEnum.FIELD.getValue().equals(reportField.getSortord())) {
				reportField.setFieldSort(null);
			}
			if (!SortEnum.CUSTOM.getValue().equals(reportField.getSortord())) {
				reportField.setCustomSort(null);
			}

			// Any field still without a sort mode, including the date fields nulled in init, is
			// explicitly marked as not sorted.
			if (reportField.getSortord() == null) {
				reportField.setSortord(SortEnum.NONE.getValue());
			}
		}
		//必须是fieldSort的，才去新增维度字段
		boolean existsFieldSort = rowFieldList.stream().anyMatch(f -> SortEnum.FIELD.getValue().equals(f.getSortord()));
		// The list is rebuilt only if at least one row field sorts by another field; otherwise the
		// list object stays as it is.
		if (existsFieldSort) {
			List<ReportField> copyRowFieldList = Lists.newArrayListWithExpectedSize(rowFieldList.size());
			Set<String> uniqueKeySet = Sets.newHashSetWithExpectedSize(rowFieldList.size());
			for (ReportField reportField : rowFieldList) {
				FieldSortInfo fieldSort = reportField.getFieldSort();
				// A FIELD mode without FieldSortInfo keeps mode FIELD and is only copied over.
				if (fieldSort != null && SortEnum.FIELD.getValue().equals(reportField.getSortord())) {
					// 排除行转列字段
					if (transLatitudeSet.contains(reportField.getUniqueKey())) {
						// Transposed dimensions become columns, so their field-based sort is
						// dropped.
						reportField.setSortord(SortEnum.NONE.getValue());
					}
					else if (fieldSort.getNumber().equals(reportField.getFieldAlias())) {
						// When a field sorts by itself, no helper is needed and its mode becomes
						// the stored direction.
						reportField.setSortord(fieldSort.getSort());
					}
					else if (uniqueKeySet.add(fieldSort.getNumber() + "_sorthelplati")) {
						// For example, field "a" sorting by "b" ascending gets a hidden dimension
						// with alias "b", key "b_sorthelplati" and the ascending direction. It is
						// added before "a", and "a" then uses the default sort type or none,
						// depending on the configuration.
						LatitudeField latitudeField = new LatitudeField();
						latitudeField.setFieldAlias(fieldSort.getNumber());
						latitudeField.setUniqueKey(fieldSort.getNumber() + "_sorthelplati");
						latitudeField.setFieldType(fieldSort.getFieldType());
						latitudeField.setPropFullPath(fieldSort.getNumber());
						latitudeField.setSortord(fieldSort.getSort());
						latitudeField.setSortSeq(reportField.getSortSeq());
						// Marking the helper as depend lets extractedRepeatField merge it with a
						// real field of the same alias instead of querying that alias twice.
						latitudeField.setDependField(true);
						copyRowFieldList.add(latitudeField);
						// 按配置决定原字段是否保留排序，否则不排序
						if (repQueryConfigBo.isOriginalFieldSort()) {
							reportField.setSortord(repQueryConfigBo.getDefSortType());
						}
						else {
							reportField.setSortord(SortEnum.NONE.getValue());
						}
					}
				}
				// The original field is always kept, right after any helper created for it.
				copyRowFieldList.add(reportField);
			}
			calculateInfo.setRowFieldList(copyRowFieldList);
		}
	}

	/**
	 * 将关联过滤条件按字段所属实体拆分：
	 * 主实体的条件直接添加到qfilterList中，
	 * 关联实体的条件添加到对应关联关系的condition上
	 */
	private void superAddJoinCondition() {

		// 获取所有 relEntityAlias -> relEntityNumber Entity
		Map<String, String> relEntityMap = complexObjContext.getJoinRelationList().stream()
				.collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
						HRComplexObjJoinRelation::getRelEntityNumber));

		// Join filters are split by the entity their property belongs to: main-entity filters go
		// into the WHERE filter list and the rest are turned into join conditions.
		List<QFilter> mainEntityQFilterList = new ArrayList<>(10);
		Map<String, List<QFilter>> joinConditionMap = new HashMap<>(16);
		List<QFilter> joinQFilterList = calculateInfo.getJoinQFilterList();

		// The join filter list is iterated without a null check, so getJoinQFilterList must return
		// a list, possibly empty.
		for (QFilter qFilter : joinQFilterList) {
			String property = qFilter.getProperty();
			String fieldEntityAlias = FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap, property);
			// No related entity alias means the property belongs to the main entity.
			if (fieldEntityAlias == null) {
				mainEntityQFilterList.add(qFilter);
				continue;
			}
			// The list is put back into the map after adding, so the map always holds the updated
			// list for that alias.
			List<QFilter> qFilterList = MapCacheUtil.getMapListQFilterVal(joinConditionMap, fieldEntityAlias);
			qFilterList.add(qFilter);
			joinConditionMap.put(fieldEntityAlias, qFilterList);
		}
		//主实体关联条件直接添加到QFilterList中
		complexObjContext.getQfilterList().addAll(mainEntityQFilterList);
		// 将结果转换成 structureJoinCondition
		appendQFilterToJoinCondition(joinConditionMap);

	}

	/**
	 * 添加filter到joinCondition中
	 *
	 * @param joinConditionMap key 实体别名、value:qFilter 条件
	 */
	private void appendQFilterToJoinCondition(Map<String, List<QFilter>> joinConditionMap) {
		// Relations with no filters for their alias are skipped; the others get one condition row
		// per filter, keeping the filter's property, compare operator and value converted to a
		// string.
		for (HRComplexObjJoinRelation joinRelation : complexObjContext.getJoinRelationList()) {
			String relEntityAlias = joinRelation.getRelEntityAlias();
			List<QFilter> qFilterList = joinConditionMap.get(relEntityAlias);

			if (CollectionUtils.isEmpty(qFilterList)) {
				continue;
			}
			List<HRComplexObjConditionRow> appendCondList = new ArrayList<>(10);
			for (QFilter qFilter : qFilterList) {
				//参数转换
				String itemVal = QFilterUtilHR.parametertoString(qFilter.getValue());
				HRComplexObjConditionRow row = new HRComplexObjConditionRow(qFilter.getProperty(), itemVal, false);
				row.setCompareOp(qFilter.getCP());
				appendCondList.add(row);
			}
			//关联实体添加联接条件
			joinRelation.getCondition().addAll(appendCondList);
		}
	}

	/**
	 * 初始化虚拟实体查询字段信息
	 *
	 * @param anObjRelId 分析对象id
	 */
	@ExcludeFromJacocoGeneratedReport
	private void initVirtualEntityFieldQueryInfo(Long anObjRelId) {
		// Only contexts backed by a virtual entity need this setup.
		if (!complexObjContext.getVirtualEntity()) {
			return;
		}
		// The builder is filled by the service call and then read back as the service path the
		// query will use.
		StringBuilder servicePath = new StringBuilder();
		VirtualEntityInfo virtualEntityInfo = VirtualEntityService.getInstance()
				.queryAndAssembleVirtualEntityByAnObj(anObjRelId, servicePath);
		complexObjContext.setVirtualEntityQueryService(servicePath.toString());
		VirtualEntityQueryParamInfo queryParamInfo = new VirtualEntityQueryParamInfo();
		queryParamInfo.setVirtualEntityInfo(virtualEntityInfo);
		// The batch flag comes from the virtual entity; the other two summary parameters are fixed
		// at -1 and false.
		queryParamInfo.setSummaryQueryParamInfo(
				new SummaryQueryParamInfo(virtualEntityInfo.isSummaryQueryByBatch(), -1, false));

		// Row fields are added first and column fields second, so a column field overrides a row
		// field with the same alias; within one list the first field with an alias wins.
		Map<String, ReportField> reportFieldMap = Maps
				.newHashMapWithExpectedSize(calculateInfo.getRowFieldList().size() + calculateInfo
						.getColumnFieldList().size());
		if (!calculateInfo.getRowFieldList().isEmpty()) {
			reportFieldMap.putAll(calculateInfo.getRowFieldList().stream()
					.collect(Collectors.toMap(ReportField::getFieldAlias, field -> field, (x, y) -> x)));
		}
		if (!calculateInfo.getColumnFieldList().isEmpty()) {
			reportFieldMap.putAll(calculateInfo.getColumnFieldList().stream()
					.collect(Collectors.toMap(ReportField::getFieldAlias, field -> field, (x, y) -> x)));
		}

		List<HRComplexObjFieldInfo> cmpFieldList = complexObjContext.getComplexObjFieldInfoList();
		Set<String> groupFieldAlasSet = complexObjContext.getGroupFieldList().stream().map(HRComplexObjFieldInfo::getAlias)
				.collect(Collectors.toSet());
		List<VirtualFieldInfo> virtualFieldInfoList = new ArrayList<>(cmpFieldList.size());
		Set<String> vrEntityFieldRecord = new HashSet<>(cmpFieldList.size());
		for (HRComplexObjFieldInfo fieldInfo : cmpFieldList) {
			// Only complex fields of type "1" are sent, and each alias at most once, even if the
			// field list repeats it.
			if (!"1".equals(fieldInfo.getFieldType()) || vrEntityFieldRecord.contains(fieldInfo.getAlias())) {
				continue;
			}
			ReportField reportField = reportFieldMap.get(fieldInfo.getAlias());
			// Id 0 and an empty name are placeholders; the alias is what identifies the field.
			VirtualFieldInfo virtualFieldInfo = new VirtualFieldInfo(0L, fieldInfo.getAlias(), "");
			virtualFieldInfo.setFieldPath(fieldInfo.getFullPath());
			virtualFieldInfo.setFieldValueType(fieldInfo.getDataType());
			virtualFieldInfo.setVirtualEntityId(String.valueOf(virtualEntityInfo.getId()));
			// A field counts as a common field exactly when it has a non-empty full path.
			virtualFieldInfo.setCommonField(HRStringUtils.isNotEmpty(fieldInfo.getFullPath()));
			if (reportField instanceof EntityPropField) {
				virtualFieldInfo.setComplexType(((EntityPropField) reportField).getFieldComplexType());
				virtualFieldInfo.setControlType(((EntityPropField) reportField).getFieldControlType());
			}
			// Group membership is copied so the virtual entity query knows which selected fields
			// it groups by.
			if (groupFieldAlasSet.contains(fieldInfo.getAlias())) {
				virtualFieldInfo.setGroupField(true);
			}
			virtualFieldInfoList.add(virtualFieldInfo);
			vrEntityFieldRecord.add(fieldInfo.getAlias());
		}
		queryParamInfo.setSelectedFieldInfoList(virtualFieldInfoList);
		// The context's own filter list is handed over, so it also carries the join and org
		// filters added earlier.
		queryParamInfo.setReportFilterList(complexObjContext.getQfilterList());

		// Insertion order keeps the sort priority from genSortFieldInfos. A repeated alias keeps
		// its first position but takes the later direction.
		LinkedHashMap<String, String> sortFieldsMap = new LinkedHashMap<>(10);
		List<SortFieldInfo> sortFieldInfoList = SortFieldUtil
				.genSortFieldInfos(calculateInfo.getRowFieldList(), calculateInfo.getReportId());
		for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
			sortFieldsMap.put(sortFieldInfo.getFieldAlias(), sortFieldInfo.getSortord());
		}
		queryParamInfo.setSortFieldsMap(sortFieldsMap);

		complexObjContext.setVirtualEntityQueryParamInfo(queryParamInfo);
	}

	/**
	 * 初始化汇总报表字段信息
	 *
	 * @param complexObjFieldInfoList
	 */
	private void initSummaryRptQueryField(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
		// Summary queries default to grouped mode "2"; initQueryDataContext switches back to "1"
		// if no group fields come out of this method.
		complexObjContext.setQueryMode("2");
		List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
		// 分组维度字段
		List<ReportField> latitudeFieldList = new ArrayList<>();
		List<HRComplexObjFieldInfo> groupFieldList;
		// 预置指标字段列表
		List<HRComplexObjFieldInfo> presetIndexFieldInfoList = new ArrayList<>();

		//获取透视表切换信息
		List<String> pivotIndexAliasList = this.getPivotIndexAliasList();
		if (rowFieldList != null) {
			rowFieldList.forEach(reportField -> {
				// Dimensions become query fields and group candidates; the grouping itself is
				// built after sorting by field sequence.
				if (reportField instanceof LatitudeField) {
					HRComplexObjFieldInfo fieldInfo = ReportFieldUtils
							.entityField2ComplexField((EntityPropField) reportField);
					complexObjFieldInfoList.add(fieldInfo);
					latitudeFieldList.add(reportField);
				} else if (reportField instanceof EntityPrimitiveIndexField) {
					HRComplexObjFieldInfo fieldInfo = ReportFieldUtils
							.entityField2ComplexField((EntityPropField) reportField);
					if (pivotIndexAliasList.contains(fieldInfo.getAlias())) {
						fieldInfo.setAnObjPivotIndex(true);
					}
					complexObjFieldInfoList.add(fieldInfo);
				} else if (reportField instanceof AggregateIndexField) {
					AggregateIndexField aggregateIndexField = (AggregateIndexField) reportField;
					HRComplexObjFieldInfo fieldInfo = ReportFieldUtils
							.aggregateIndexField2ComplexField(aggregateIndexField);
					Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
					Set<String> refFieldIsAnObjPivotIndexSet = Sets.newHashSetWithExpectedSize(refFieldAliasSet.size());
					for (String refFieldAlias : refFieldAliasSet) {
						if (pivotIndexAliasList.contains(refFieldAlias)) {
							refFieldIsAnObjPivotIndexSet.add(refFieldAlias);
						}
					}
					fieldInfo.setRefFieldIsAnObjPivotIndexSet(refFieldIsAnObjPivotIndexSet);
					complexObjFieldInfoList.add(fieldInfo);
					if (aggregateIndexField.isLatitudeField()) {
						latitudeFieldList.add(reportField);
					}
				} else if (reportField instanceof PresetIndexField) {
					HRComplexObjFieldInfo fieldInfo = ReportFieldUtils
							.presetIndexField2ComplexField((PresetIndexField) reportField);
					presetIndexFieldInfoList.add(fieldInfo);
				}
			});
		}
		complexObjContext.setPresetIndexFieldInfoList(presetIndexFieldInfoList);
		// 分组字段按维度字段顺序排列
		latitudeFieldList.sort(Comparator.comparingInt(ReportField::getFieldSeq));
		Set<String> transLatitude = new HashSet<>(10);
		List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
		if (transposeConfigInfoList != null && transposeConfigInfoList.size() > 0) {
			transposeConfigInfoList.forEach(tr -> transLatitude.addAll(tr.getTransposeFieldUniKeyList()));
		}
		// Transposed dimension keys are passed along with the dimensions to build the group field
		// list.
		groupFieldList = ReportFieldUtils.getGroupByComplexObjFieldInfos(latitudeFieldList, transLatitude);

		complexObjContext.setGroupFieldList(groupFieldList);

		// 设置列查询字段
		List<ReportField> columnFieldList = calculateInfo.getColumnFieldList();
		// Column dimensions only add query fields; they are not added to the group list built
		// above.
		if (columnFieldList != null) {
			// 列维度字段
			columnFieldList.stream()
					.filter(reportField -> reportField instanceof LatitudeField)
					.map(obj -> (LatitudeField) obj)
					.map(ReportFieldUtils::entityField2ComplexField)
					.forEach(complexObjFieldInfoList::add);


			// 列的聚合字段数量
			long columnAggField = columnFieldList.stream()
					.filter(reportField -> reportField instanceof AggregateIndexField).count();
			// 列上有聚合字段时走AlgoX
			if (columnAggField > 0) {
				// Setting AlgoX here takes effect because init reads isAlgoX only after
				// initQueryDataContext returns, and then forces scheme "2".
				calculateInfo.setAlgoX(true);
			}
			// 列聚合指标字段
			columnFieldList.stream()
					.filter(reportField -> reportField instanceof AggregateIndexField)
					.map(obj -> (AggregateIndexField) obj)
					.map(ReportFieldUtils::aggregateIndexField2ComplexField)
					.forEach(complexObjFieldInfoList::add);
		}
	}

	/**
	 * 初始化明细报表字段信息
	 *
	 * @param complexObjFieldInfoList
	 */
	private void initDetailRptQueryField(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
		// Detail reports build query fields the same way as summaries, but they neither set a
		// query mode nor build groups unless transposition is configured.
		List<String> pivotIndexAliasList = this.getPivotIndexAliasList();

		// 分组维度字段
		List<ReportField> latitudeFieldList = new ArrayList<>();
		// Unlike the summary path, a null row field list is not guarded here.
		List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
		// 预置指标字段列表
		List<HRComplexObjFieldInfo> presetIndexFieldInfoList = Lists.newArrayListWithCapacity(10);
		for (ReportField reportField : rowFieldList) {
			if (reportField instanceof LatitudeField) {
				HRComplexObjFieldInfo fieldInfo = ReportFieldUtils
						.entityField2ComplexField((EntityPropField) reportField);
				complexObjFieldInfoList.add(fieldInfo);
				latitudeFieldList.add(reportField);
			} else if (reportField instanceof EntityPrimitiveIndexField) {
				HRComplexObjFieldInfo fieldInfo = ReportFieldUtils
						.entityField2ComplexField((EntityPrimitiveIndexField) reportField);
				if (pivotIndexAliasList.contains(fieldInfo.getAlias())) {
					fieldInfo.setAnObjPivotIndex(true);
				}
				complexObjFieldInfoList.add(fieldInfo);
			} else if (reportField instanceof AggregateIndexField) {
				HRComplexObjFieldInfo fieldInfo = ReportFieldUtils
						.aggregateIndexField2ComplexField((AggregateIndexField) reportField);
				Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
				Set<String> refFieldIsAnObjPivotIndexSet = Sets.newHashSetWithExpectedSize(refFieldAliasSet.size());
				for (String refFieldAlias : refFieldAliasSet) {
					if (pivotIndexAliasList.contains(refFieldAlias)) {
						refFieldIsAnObjPivotIndexSet.add(refFieldAlias);
					}
				}
				fieldInfo.setRefFieldIsAnObjPivotIndexSet(refFieldIsAnObjPivotIndexSet);
				complexObjFieldInfoList.add(fieldInfo);
				if (((AggregateIndexField) reportField).isLatitudeField()) {
					latitudeFieldList.add(reportField);
				}
			} else if (reportField instanceof PresetIndexField) {
				HRComplexObjFieldInfo fieldInfo = ReportFieldUtils
						.presetIndexField2ComplexField((PresetIndexField) reportField);
				presetIndexFieldInfoList.add(fieldInfo);
			}
		}
		// Preset indexes again go to their own list instead of the query field list.
		complexObjContext.setPresetIndexFieldInfoList(presetIndexFieldInfoList);

		Set<String> transLatitude = new HashSet<>(10);
		List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
		// Transposition turns a detail report into a grouped query; without it the group list and
		// query mode set by earlier code stay as they are.
		if (transposeConfigInfoList != null && transposeConfigInfoList.size() > 0) {
			// 明细表有行转列时按分组方式查询
			complexObjContext.setQueryMode("2");
			// 所有需要行转列的维度
			transposeConfigInfoList.forEach(tr -> transLatitude.addAll(tr.getTransposeFieldUniKeyList()));
			// 分组字段按维度字段顺序排列
			latitudeFieldList.sort(Comparator.comparingInt(ReportField::getFieldSeq));
			// 未定义分组字段时按维度字段生成
			List<HRComplexObjFieldInfo> groupFieldList = complexObjContext.getGroupFieldList();
			// Group fields already on a caller-supplied context are kept; they are built from the
			// dimensions only when missing or empty.
			if (groupFieldList == null || groupFieldList.isEmpty()) {
				groupFieldList = ReportFieldUtils.getGroupByComplexObjFieldInfos(latitudeFieldList, transLatitude);
				complexObjContext.setGroupFieldList(groupFieldList);
			}
		}
	}

	/**
	 * 获取汇总报表和明细报表透视表切换后的字段
	 *
	 * @return
	 */
	private List<String> getPivotIndexAliasList() {
		// The result is empty when no pivot service is attached; otherwise it holds the aliases of
		// the pivot service's transposed index fields.
		List<String> pivotIndexAliasList = Lists.newArrayListWithCapacity(10);
		if (calculateInfo.getAnObjPivotService() == null) {
			return pivotIndexAliasList;
		}
		AnalyseObjectPivotService anObjPivotService = calculateInfo.getAnObjPivotService();
		if (anObjPivotService != null) {
			List<IndexFieldInfo> transIndexFieldInfoList = anObjPivotService.getTransIndexFieldInfoList();
			pivotIndexAliasList.addAll(transIndexFieldInfoList.stream().map(AnObjFieldInfo::getFieldAlias).collect(Collectors.toList()));
		}
		return pivotIndexAliasList;
	}

	/**
	 * 初始化组织维度的汇总信息
	 */
	private void initAdminOrgSummaryInfo() {

		// 获取组织汇总信息
		AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();

		// The current row list is read before any change and may get an admin org id field
		// appended in place below.
		List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
		// 判断是否需开启组织关系模型
		if (adminOrgSummaryInfo == null || (!adminOrgSummaryInfo.getTreeShow()
				&& !adminOrgSummaryInfo.getIncludeSubOrg()
				&& adminOrgSummaryInfo.getQuerySubLevel() == null)) {
			return;
		}
		// Starts the timing that the logCost calls below close.
		calculateInfo.getCostTimeHelper().nestedStart(false);

		// 组织汇总类型为"20"时，仅汇总业务组
		if ("20".equals(HRReportParamUtils.getAdminOrgSummaryTYpe())) {
			// With summary type "20" only group organisations are summarised, which changes how
			// the select field is handled further down.
			adminOrgSummaryInfo.setOnlyGroupOrg(true);
		}

		// 清洗待查询组织ID列表
		adminOrgSummaryInfo.resetAdminOrgIds();

		// 构建关系模型
		if (CollectionUtils.isEmpty(adminOrgSummaryInfo.getAdminOrgIds())) {
			// 无相关组织时，取顶级组织
			long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			adminOrgSummaryInfo.setSelectEmpty(true);
			adminOrgSummaryInfo.addAndClearOldAdminOrgId(rootOrgId);
		}
		// The filter and the id dimension are added only if the structure is built; otherwise the
		// row fields and filters stay unchanged, but the cost is still logged.
		if (AdminOrgCalHelper.buildAdminOrgStructure(calculateInfo)) {
			calculateInfo.getCostTimeHelper().logCost("getAdminOrgData", true, "getAdminOrgData");
			// 重置组织过滤条件
			FilterUtils.addFilterAndUnion(complexObjContext.getQfilterList(),
					new QFilter(adminOrgSummaryInfo.getAdminOrgSelectField(), "in",
							adminOrgSummaryInfo._getQueryOrgIds()));
			// 添加维度字段（行选择字段维度）
			Optional<ReportField> optionalAdminIdField = rowFieldList.stream()
					.filter(field -> field.getFieldAlias().equals(adminOrgSummaryInfo.getAdminOrgSelectField())).findFirst();
			// An existing field with the select alias is reused instead of adding a duplicate
			// dimension.
			if (optionalAdminIdField.isPresent()) {
				ReportField reportField = optionalAdminIdField.get();
				if (reportField.isDependField() && adminOrgSummaryInfo.isOnlyGroupOrg()) {
					// 仅取集团组织情况下，辅助字段不属于仅取集团组织对象；所以重新取原字段
					reportField.setDependField(false);
				}
			} else {
				// A new bigint admin-org dimension uses the select field as both alias and unique
				// key, so later steps group and filter on the organisation id.
				LatitudeField adminOrgIdField = new LatitudeField();
				adminOrgIdField.setFieldAlias(adminOrgSummaryInfo.getAdminOrgSelectField());
				adminOrgIdField.setFieldType(DataTypeEnum.LONG.getDataTypeKey());
				adminOrgIdField.setPropFullPath(adminOrgSummaryInfo.getAdminOrgSelectFieldFullPath());
				adminOrgIdField.setUniqueKey(adminOrgSummaryInfo.getAdminOrgSelectField());
				adminOrgIdField.setFieldComplexType(FieldComplexType.ADMIN_ORG);
				adminOrgIdField.setFieldControlType(FieldControlType.BIGINT);
				rowFieldList.add(adminOrgIdField);
			}
		}
		// Logged whether or not the structure was built.
		calculateInfo.getCostTimeHelper().logCost("buildAdminOrgStructure", "buildAdminOrgStructure");

	}

	/**
	 * Runs before calculateInfo is stored. It throws KDBizException when both row and column lists
	 * are empty, when a transpose config has no value fields, or when a transposed field is
	 * neither a dimension nor an aggregate marked as a dimension.
	 */
	private void paramCheck(ReportCalculateInfo calculateInfo) {
		if (CollectionUtils.isEmpty(calculateInfo.getRowFieldList()) && CollectionUtils
				.isEmpty(calculateInfo.getColumnFieldList())) {
			throw new KDBizException("row and column param error");
		}
		if (CollectionUtils.isNotEmpty(calculateInfo.getTransposeConfigInfoList())) {
			for (TransposeConfigInfo transposeConfigInfo : calculateInfo
					.getTransposeConfigInfoList()) {
				if (CollectionUtils.isEmpty(transposeConfigInfo.getTransposeValueFieldList())) {
					throw new KDBizException("row to column param error");
				}
				for (ReportField transposeField : transposeConfigInfo
						.getTransposeFieldList()) {
					if (transposeField instanceof LatitudeField) {
						continue;
					} else if (transposeField instanceof AggregateIndexField) {
						AggregateIndexField aggregateIndexField = (AggregateIndexField) transposeField;
						if (!aggregateIndexField.isLatitudeField()) {
							throw new KDBizException("row to column param error");
						}
					} else {
						throw new KDBizException("row to column param error");
					}
				}
			}
		}
	}

	/**
	 * Replaces the strategy chosen in init; later count and calculate calls use the new one.
	 */
	public void setCalculate(CalculateStrategy calculate) {
		this.calculate = calculate;
	}

    /**
     * Can be null if no context was supplied and the analysis object id was null or 0.
     */
    public HRComplexObjContext getComplexObjContext() {
        return complexObjContext;
    }

    public CalculateStrategy getCalculate() {
        return calculate;
    }

    /**
     * 不等于0的数值过滤条件，追加不为空的条件
     *
     * @param qFilterList
     */
    private void neqZeroBatchFit(List<QFilter> qFilterList) {
        // Top-level filters and their nested filters, as returned by getNests(false), are checked;
        // deeper nests are not visited.
        for (QFilter qFilter : qFilterList) {
            // 判断filter不等于0且不为空
            notEqZeroAndIsNotNull(qFilter);
            List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
            for (QFilter.QFilterNest nest : nestList) {
                // 判断filter不等于0且不为空
                QFilter nestFilter = nest.getFilter();
                notEqZeroAndIsNotNull(nestFilter);
            }
        }
    }

    private void notEqZeroAndIsNotNull(QFilter qFilter) {
        // Only the exact operator string "!=" with a numeric zero value triggers the change. The
        // filter is then ANDed in place with "is not null" on the same property, for example
        // amount != 0 becomes amount != 0 and amount is not null.
        if (qFilter.getCP().equals("!=") && isNumberZero(qFilter.getValue())) {
            qFilter.and(new QFilter(qFilter.getProperty(), "is not null", null));
        }
    }

    /**
     * Any Number whose double value is zero counts, such as 0, 0L or 0.0; strings like "0" and
     * null return false.
     */
    private boolean isNumberZero(Object obj) {
        if (obj instanceof Number) {
            double val = ((Number) obj).doubleValue();
            return val == 0;
        }
        return false;
    }

}
