/*
 * Answers grouped report queries on an Elasticsearch index in two stages. First, a distinct query
 * over the group fields returns a page of dimension tuples. Then a detail search fetches only the
 * rows that belong to those tuples. Dimension pages resume from composite after-keys kept in the
 * context's afterKeyMap, keyed by start offset. Very large detail results are walked in
 * QuerySegments using search-after sort values, which are also stored on the context between
 * calls.
 */
package kd.hr.hrptmc.business.center.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ComplexConstant;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.QuerySegment;
import kd.hr.hrptmc.business.center.es.RptCenterEsStorage;
import kd.hr.hrptmc.business.center.query.util.EsQueryUtil;
import kd.hr.hrptmc.business.center.servicehelper.ReportEsServiceHelper;
import kd.hr.hrptmc.common.model.center.es.EsDistinctResultVo;

import org.apache.commons.collections.CollectionUtils;

public class DimEsQueryService extends EsQueryService {
	private static final Log LOGGER = LogFactory.getLog(DimEsQueryService.class);
	/**
	 * es服务
	 */
	private static final RptCenterEsStorage CENTER_ES_STORAGE = new RptCenterEsStorage();
	/**
	 * Dimension tuples from the latest getDimQFilterList call; filterByDimTuple drops detail rows
	 * whose tuple is not among them.
	 */
	private List<Map<String, Object>> dimListMap;
	/**
	 * Handed to getSelectFields, then read by formatDate and handleResult to turn result keys back
	 * into group-field aliases.
	 */
	private final Map<String, String> replaceAliasMap;
	/**
	 * Together with UTC, renders epoch-millisecond date values, e.g. 86400000 becomes
	 * "1970-01-02T00:00:00.000".
	 */
	private final DateTimeFormatter DF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private final ZoneId UTC = ZoneId.of("UTC");

	public DimEsQueryService(HRComplexObjContext complexObjCont) {
		super(complexObjCont);
		replaceAliasMap = Maps.newHashMapWithExpectedSize(complexObjCont.getGroupFieldList().size());
	}

	@Override
	public List<Map<String, Object>> query4ListMap() {
		// Pages 10000 rows at a time and stops on a short page, so 25000 rows take exactly three
		// calls, at 0, 10000 and 20000.
		int start = 0;
		List<Map<String, Object>> allDataList = Lists.newArrayListWithExpectedSize(128);
		while (true) {
			List<Map<String, Object>> dataList = query4ListMap(start, 10000);
			if (dataList.isEmpty()) {
				break;
			}

			allDataList.addAll(dataList);

			if (dataList.size() < 10000) {
				break;
			}

			start += 10000;
		}

		return allDataList;
	}

	/**
	 * A start of -1 means no after-key is looked up or recorded, so this reads dimension tuples
	 * independently of any paging state.
	 */
	public List<Map<String, DimensionData>> queryDimensionData() {
		List<EsFilterField> filterFieldList = getFilters();
		SortField[] sortField = getSortField();
		List<Map<String, Object>> dataList = queryDimensionDataWithOrigin(filterFieldList, sortField, -1, -1);
		handleResult(dataList, replaceAliasMap);
		return DimensionData.convertToDimensionDataMap(dataList,
				complexObjCont.getComplexObjFieldInfoList().stream().map(HRComplexObjFieldInfo::getAlias).toArray(String[]::new), getComplexObjCont().getSortFieldInfoList());
	}

	@Override
	public long queryDataCount(int start, int limit) {
		List<EsFilterField> filters = getFilters();
		List<HRComplexObjFieldInfo> groupFieldList = complexObjCont.getGroupFieldList();
		List<String> distinctFieldList = getDistinctFieldList(groupFieldList, Maps.newHashMap());

		Map<String, Object> afterKey = null;
		int count = 0;
		do {
			EsDistinctResultVo esDistinctResultVo = CENTER_ES_STORAGE.distinctQueryCount(complexObjCont.getEsIndex(), filters, distinctFieldList, afterKey);
			if (esDistinctResultVo != null) {
				count += esDistinctResultVo.getCount();
				afterKey = esDistinctResultVo.getAfterKey();
				if (esDistinctResultVo.getCount() >= 10000) {
					continue;
				}

			}
			break;
		} while (true);
		return count;
	}

	@Override
	protected EsResultVo queryData(String[] selectFields, List<EsFilterField> filters, SortField[] sortFields, int start, int limit, Object[] objSortValues) {
		// The passed sort values are only logged; the search-after position comes from the
		// context's QuerySegment instead.
		LOGGER.info("DimEsQueryService_queryData_objSortValues:{}", objSortValues);
		// Search-after needs at least one sort key, so id ascending is used when none is given.
		if (sortFields.length == 0) {
			sortFields = new SortField[1];
			sortFields[0] = new SortField("id", true);
		}
		return queryFromDbByTuple(start, limit, selectFields, filters, sortFields);
	}

	private List<String> getDistinctFieldList(List<HRComplexObjFieldInfo> groupFieldList, Map<String, String> replaceAliasMap) {
		String[] selectFields = getSelectFields(groupFieldList, replaceAliasMap);
		List<String> distinctFieldList = Lists.newArrayList(selectFields);

		return distinctFieldList;
	}

	/**
	 * The after-key for this page is looked up by start, and the key returned is filed under start
	 * + limit, so that page resumes where this one ended. For example, start 0 with limit 50
	 * stores a key under 50. A start with no stored key passes a null after-key.
	 */
	private List<Map<String, Object>> queryDimensionDataWithOrigin(List<EsFilterField> filterFieldList, SortField[] sortField, int start, int limit) {
		List<HRComplexObjFieldInfo> groupFieldList = complexObjCont.getGroupFieldList();
		List<String> distinctFieldList = getDistinctFieldList(groupFieldList, replaceAliasMap);

		Map<Integer, Map<String, Object>> afterKeyMap = complexObjCont.getAfterKeyMap();

		Map<String, Object> afterKey = null;
		if (afterKeyMap != null) {
			afterKey = afterKeyMap.get(start);
		} else {
			afterKeyMap = Maps.newHashMapWithExpectedSize(64);
			complexObjCont.setAfterKeyMap(afterKeyMap);
		}
		LOGGER.info("DimEsQueryService_queryDimensionDataWithOrigin_afterKeyMap:{}", afterKeyMap);
		EsDistinctResultVo esDistinctResultVo = CENTER_ES_STORAGE.distinctQuery(complexObjCont.getEsIndex(), filterFieldList, distinctFieldList, limit, afterKey, sortField);
		formatDate(groupFieldList, esDistinctResultVo, replaceAliasMap);
		if (start != -1) {
			afterKeyMap.put(start + limit, esDistinctResultVo.getAfterKey());
		}
		return esDistinctResultVo.getDataList();
	}

	@SuppressWarnings("rawtypes")
	private EsResultVo queryFromDbByTuple(int start, int limit, String[] selectFields,
										  List<EsFilterField> filterFieldList,
										  SortField[] sortField) {

		LOGGER.info("DimEsQueryService queryFromDbByTuple:start:{},limit:{}", start, limit);

		List<QFilter> extQFilterList = null;
		try {
			EsResultVo resultVo;
			Object[] objSortValues = null;
			QuerySegment querySegment = complexObjCont.getQuerySegment();
			if (querySegment == null) {
				// Dimension filters are built only for a real page. Otherwise the detail search
				// runs on the base filters alone.
				if (start >= 0 && limit > 0) {
					extQFilterList = getDimQFilterList(filterFieldList, sortField, start, limit);
					// no dim
					if (CollectionUtils.isEmpty(extQFilterList)) {
						LOGGER.info("DimEsQuery Dim is empty");
						resultVo = new EsResultVo();
						resultVo.setResultData(Lists.newArrayList());
						return resultVo;
					}
				}
				long detailCount = super.queryDataCount(-1, -1);
				LOGGER.info("DimEsQuery detailCount:{}", detailCount);
				// new page
				if (detailCount > limit * 3 && detailCount > 99999) {
					querySegment = new QuerySegment(detailCount, 99999);
					querySegment.setExtQFilterList(extQFilterList);
				}
			} else {
				// An exhausted segment yields an empty result instead of repeating the last page.
				if (!querySegment.hasNext()) {
					LOGGER.error("DimEsQuery QuerySegment no next page data");
					resultVo = new EsResultVo();
					resultVo.setResultData(Lists.newArrayList());
					return resultVo;
				}
				objSortValues = querySegment.getObjSortValues();
				querySegment.nextStart();
				extQFilterList = querySegment.getExtQFilterList();
			}

			complexObjCont.setQuerySegment(querySegment);

			List<EsFilterField> allFilterFieldList = Lists.newArrayListWithExpectedSize(filterFieldList.size());
			allFilterFieldList.addAll(filterFieldList);
			if (extQFilterList != null) {
				for (QFilter qFilter : extQFilterList) {
					EsFilterField esFilterField = EsQueryUtil.convertQFilter(qFilter);
					allFilterFieldList.add(esFilterField);
				}
			}

			// Each call reads at most 99999 rows from offset 0 and relies on the sort values to
			// move forward.
			resultVo = ES_STORAGE.searchAfter(complexObjCont.getEsIndex(), "t_data", selectFields,
					allFilterFieldList, sortField, true, 0, 99999, objSortValues);
			if (querySegment != null) {
				querySegment.setObjSortValues(resultVo.getObjSortValues());
			}
			// Filtering happens after the sort values are saved, so removing rows does not shift
			// the next segment's position.
			filterByDimTuple(resultVo.getResultData());
			return resultVo;
		} catch (KDBizException kdBizException) {
			if (kdBizException.getErrorCode().getCode().equals(ComplexConstant.NO_QUERY.getCode())) {
				LOGGER.error(kdBizException.getMessage());
				EsResultVo resultVo = new EsResultVo();
				resultVo.setResultData(Lists.newArrayList());
				return resultVo;
			} else {
				LOGGER.error(kdBizException);
				throw kdBizException;
			}
		} catch (Exception exception) {
			LOGGER.error(exception);
			throw new KDBizException(ResManager.loadKDString("Es查询执行失败", "DimEsQueryService_0", "hrmp-hrptmc-business",
					new Object[0]));
		}
	}

	/**
	 * Per-field filters can match combinations that never formed a tuple. For example, tuples
	 * (A,X) and (B,Y) yield filters {A,B} and {X,Y}, which also admit (A,Y). Here, each tuple and
	 * each row is keyed as alias+value concatenated in one shared alias order, and rows whose key
	 * is absent are removed.
	 */
	private void filterByDimTuple(List<Map<String, Object>> listDB) {
		if (CollectionUtils.isEmpty(dimListMap)) {
			return;
		}
		Set<String> dimFieldAliasSet = dimListMap.get(0).keySet();
		Set<String> allDimStbCache = new HashSet<>(16);
		for (Map<String, Object> dimData : dimListMap) {
			StringBuilder allDimStb = new StringBuilder();
			for (String dimFieldName : dimFieldAliasSet) {
				Object dimVal = dimData.get(dimFieldName);
				allDimStb.append(dimFieldName).append(dimVal);
			}
			allDimStbCache.add(allDimStb.toString());
		}
		for (Iterator<Map<String, Object>> iterator = listDB.iterator(); iterator.hasNext(); ) {
			Map<String, Object> next = iterator.next();
			StringBuilder allDimStb = new StringBuilder();
			for (String dimFieldName : dimFieldAliasSet) {
				Object dimVal = next.get(dimFieldName);
				allDimStb.append(dimFieldName).append(dimVal);
			}
			if (!allDimStbCache.contains(allDimStb.toString())) {
				iterator.remove();
			}
		}
	}

	/**
	 * Also replaces dimListMap as a side effect. An empty dimension page yields no filters, which
	 * the caller treats as "no data".
	 */
	private List<QFilter> getDimQFilterList(List<EsFilterField> filterFieldList,
											SortField[] sortField,
											int start,
											int limit) {
		// 查询es获取page
		int esLimit = complexObjCont.getEsLimit();
		// The esLimit page must run first: it stores the after-key at start + esLimit that the
		// one-row query then resumes from.
		if (limit == esLimit + 1) {
			dimListMap = queryDimensionDataWithOrigin(filterFieldList, sortField, start, esLimit);
			List<Map<String, Object>> oneMore = queryDimensionDataWithOrigin(filterFieldList, sortField, start + esLimit, 1);
			dimListMap.addAll(oneMore);
		} else {
			dimListMap = queryDimensionDataWithOrigin(filterFieldList, sortField, start, limit);
		}
		// 数据拼装qFilter
		List<HRComplexObjFieldInfo> queryFieldList = complexObjCont.getGroupFieldList();
		// Special characters are replaced so the keys match the field names in distinct results.
		// If two aliases collide, the first data type is kept.
		Map<String, DataTypeEnum> fieldAliasMap = queryFieldList.stream().collect(Collectors.toMap(hf -> {
			String alias = hf.getAlias();
			return ReportEsServiceHelper.replaceSpecChar(alias);
		}, HRComplexObjFieldInfo::getDataType, (x, y) -> x));

		// 以nvl字段为主，处理qFilter的添加
		Map<String, Set<Object>> dimDataMap = new HashMap<>(16);
		Set<String> nvlValFieldSet = new HashSet<>(16);

		for (Map<String, Object> dimData : dimListMap) {
			for (String fieldAlias : fieldAliasMap.keySet()) {
				Object dataVal = dimData.get(fieldAlias);
				// A null value marks the field for an OR "is null" branch. The empty set created
				// here keeps fields that only had nulls in the loop below.
				if (dataVal == null) {
					nvlValFieldSet.add(fieldAlias);
					dimDataMap.putIfAbsent(fieldAlias, new HashSet<>(16));
					continue;
				}
				Set<Object> dataList = dimDataMap.get(fieldAlias);
				if (dataList == null) {
					dataList = new HashSet<>(16);
				}
				dataList.add(dataVal);
				// A space is added next to an empty string so the in-filter also matches values
				// stored as a single space.
				if (dataVal instanceof String && "".equals(dataVal)) {
					dataList.add(" ");
				}
				dimDataMap.put(fieldAlias, dataList);
			}
		}

		List<QFilter> qFilterList = new ArrayList<>(10);
		for (Map.Entry<String, Set<Object>> dimDataEntry : dimDataMap.entrySet()) {
			String fieldAlias = dimDataEntry.getKey();
			Set<Object> value = dimDataEntry.getValue();

			// A field whose tuples all had null values becomes a plain "is null" filter.
			if (CollectionUtils.isEmpty(value)) {
				qFilterList.add(new QFilter(fieldAlias, "is null", null));
				nvlValFieldSet.remove(fieldAlias);
				continue;
			}
			Set<Object> dbValSet = new HashSet<>(value.size());
			dbValSet.addAll(value);

			QFilter qFilter = new QFilter(fieldAlias, "in", dbValSet);
			// 存在并集空值的in查询，拼or 空值查询
			if (nvlValFieldSet.contains(fieldAlias)) {
				qFilter.or(new QFilter(fieldAlias, "is null", null));
			}
			qFilterList.add(qFilter);
		}
		LOGGER.info("DimEsQueryService_getDimQFilterList:{}", qFilterList);
		return qFilterList;
	}

	/**
	 * Only DATETIME group fields whose alias has no "!" are converted. Each result key is mapped
	 * back through replaceAliasMap before the type check.
	 */
	private void formatDate(List<HRComplexObjFieldInfo> groupFieldList, EsDistinctResultVo esDistinctResultVo, Map<String, String> replaceAliasMap) {
		Map<String, DataTypeEnum> dataTypeEnumMap = groupFieldList.stream()
				.filter(gf -> DataTypeEnum.DATETIME.equals(gf.getDataType())
						&& !gf.getAlias().contains("!"))
				.collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias, HRComplexObjFieldInfo::getDataType));

		if (!dataTypeEnumMap.isEmpty()) {
			for (Map<String, Object> map : esDistinctResultVo.getDataList()) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String alias = replaceAliasMap.get(entry.getKey());
					if (dataTypeEnumMap.containsKey(alias)) {
						// Only Long values are rewritten, in place under the same key. Values of
						// other types are left as they are.
						if(entry.getValue() instanceof Long){
							Instant instant = Instant.ofEpochMilli((Long)entry.getValue());
							LocalDateTime localDateTime = LocalDateTime.ofInstant(instant,UTC);
							String format = localDateTime.format(DF);
							map.put(entry.getKey(),format);
						}
					}
				}
			}
		}
	}
}
