/*
 * Builds report-center filter controls for base-data enum filters and serves their option search.
 * When the page is opened from sharing or subscription, setBaseDataEnum makes one batched index
 * query for every BASE_DATA_ENUM filter. It caps each filter's options at 10000, preferring
 * default and range ids, and stores the index id and serialized permission filter on each
 * FilterBo. getFieldApBySelectF7Ap turns such a FilterBo into a SelectF7Ap control whose args
 * carry those values and the options with selection flags. getEsF7QueryResult reads the same arg
 * keys back for a text search and marks options against the current value.
 */
package kd.hr.hrptmc.business.publish;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.ext.hr.report.field.SelectF7Ap;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.center.query.EsF7QueryService;
import kd.hr.hrptmc.business.center.utils.ReportCenterUtil;
import kd.hr.hrptmc.common.constant.repdesign.filter.FilterType;
import kd.hr.hrptmc.common.model.center.EsF7QueryParam;
import kd.hr.hrptmc.common.model.center.EsF7QueryResult;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;

public class ReportCenterPublishService {

    private final static Log LOGGER = LogFactory.getLog(ReportCenterPublishService.class);
	/**
	 * 匹配数字
	 */
	private final static Pattern numberPattern = Pattern.compile("^[\\d]*$");

	/**
	 * 判断是否数字符串
	 *
	 */
	private static boolean isNumber(String numStr) {
		return numberPattern.matcher(numStr).matches();
	}

	/**
	 * The element type is decided from the first element only: ["12","34"] gives [12L, 34L], while
	 * ["a1","34"] is returned as strings. When the first element is numeric, every element must be
	 * digits or parseLong throws NumberFormatException.
	 */
	public static List<Object> getIds(List<String> ids){
		if (ids.size()>0) {
			boolean isLong=isNumber(ids.get(0));
			if(isLong){
				return ids.stream().map(Long::parseLong).collect(Collectors.toList());
			}
			return new ArrayList<>(ids);
		}
		return new ArrayList<>(ids);
	}
	/**
	 * SelectF7Ap控件
	 **/
	public static FieldAp getFieldApBySelectF7Ap(FilterBo filterBo) {
		SelectF7Ap selectF7Ap = new SelectF7Ap();
		// Id and key both use the field alias, which also goes into args as fieldAlias, so the
		// control and its search arguments share one key.
		selectF7Ap.setId(filterBo.getFieldAlias());
		selectF7Ap.setKey(filterBo.getFieldAlias());
		selectF7Ap.setName(filterBo.getFilterAlias());
		Map<String, Object> map = new HashMap<>(16);
		Style style=new Style();
		Margin margin=new Margin();
		margin.setBottom("22px");
		margin.setRight("30px");
		style.setMargin(margin);
		selectF7Ap.setStyle(style);
		// These keys are exactly those read back by getEsF7QueryResult, so a search request from
		// the control can rebuild the same query.
		map.put("mustInput", filterBo.getMustInput());
		map.put("fieldAlias",filterBo.getFieldAlias());
		map.put("bdFilterRange",filterBo.getBdFilterRange());
		map.put("bdDefaultValue",filterBo.getBdDefaultValue());
		map.put("filterAlias",filterBo.getFilterAlias().getLocaleValue());
		map.put("baseDataNum",filterBo.getBaseDataNum());
		map.put("baseDataEsIndexId",filterBo.getBaseDataEsIndexId());
		map.put("baseDataPermQFilter",filterBo.getBaseDataPermQFilter());
		map.put("timestamp",System.currentTimeMillis());
		// The base-data multi-select flag picks the control's mode; mode is either "multiple" or
		// "single".
		if(filterBo.getBaseDataMul()){
			map.put("mode","multiple");
		}else{
			map.put("mode","single");
		}
		List<Map<String, Object>> dataSource= new ArrayList<>();
		String bdDefaultValue=filterBo.getBdDefaultValue();
		List<EsF7QueryResult> esF7QueryResultList=filterBo.getEsF7QueryResultList();
		// A null or empty result list yields an empty dataSource rather than an error.
		if (!CollectionUtils.isEmpty(esF7QueryResultList)) {
			for(EsF7QueryResult esF7QueryResult:esF7QueryResultList){
				Map<String, Object> dataItem=new HashMap<>();
				dataItem.put("id",esF7QueryResult.getId());
				dataItem.put("number",esF7QueryResult.getNumber());
				dataItem.put("name",esF7QueryResult.getName().getLocaleValue());
				// Matching compares ids as strings against the comma-split default value. For
				// example, a default of "5,7" marks id 5 selected and id 6 not.
				dataItem.put("selected",HRStringUtils.isNotEmpty(bdDefaultValue) &&
				Arrays.asList(bdDefaultValue.split(",")).contains(String.valueOf(esF7QueryResult.getId())));
				dataSource.add(dataItem);
			}
		}
		map.put("dataSource",dataSource);
		selectF7Ap.setFireUpdEvt(true);
		selectF7Ap.setArgsJson(map);
		return selectF7Ap;
	}

	private static List<Long> getLongIds(String idStr){
		String[] split = idStr.split(",");
		List<String> ids = Arrays.asList(split);
		if (ids.size()>0) {
				return ids.stream().map(Long::parseLong).collect(Collectors.toList());
			}
			return new ArrayList<>();
	}

	/**
	 * 报表中心中过滤条件搜索
	 */
	public static List<Map<String, Object>> getEsF7QueryResult(Map<String, Object> argMap) {
		String fieldAlias = (String)argMap.get("fieldAlias");
		String baseDataNum = (String)argMap.get("baseDataNum");
		String bdFilterRange = (String)argMap.get("bdFilterRange");
		String bdDefaultValue = (String)argMap.get("bdDefaultValue");
		String baseDataEsIndexId = (String)argMap.get("baseDataEsIndexId");
		String baseDataPermQFilter = (String)argMap.get("baseDataPermQFilter");
		String value = (String)argMap.get("value");
		String searchText = (String)argMap.get("searchText");
		QFilter qFilter = null;
		// The permission filter is optional. It is the serialized form written by setBaseDataEnum
		// and carried through the control's args.
		if(HRStringUtils.isNotEmpty(baseDataPermQFilter)){
			qFilter = QFilter.fromSerializedString(baseDataPermQFilter);
		}
		// searchText narrows the query; the current selection in value does not filter it and only
		// drives the selected flags below.
		EsF7QueryParam esF7QueryParam = new EsF7QueryParam(baseDataEsIndexId,searchText,baseDataNum,fieldAlias,
				qFilter,"0",
				bdDefaultValue,bdFilterRange,null);
		EsF7QueryService esF7QueryService = new EsF7QueryService();
		List<Map<String, Object>> dataSource = new ArrayList<>();
		List<EsF7QueryResult> esF7QueryResultList = esF7QueryService.queryF7Result(esF7QueryParam);
		if (!CollectionUtils.isEmpty(esF7QueryResultList)) {
			LOGGER.info("esF7QueryResultList:{}",esF7QueryResultList.size());
			for(EsF7QueryResult esF7QueryResult:esF7QueryResultList){
				Map<String, Object> dataItem=new HashMap<>();
				dataItem.put("id",esF7QueryResult.getId());
				dataItem.put("number",esF7QueryResult.getNumber());
				dataItem.put("name",esF7QueryResult.getName().getLocaleValue());
				// Selection here follows the user's current value rather than bdDefaultValue,
				// which only the initial build in getFieldApBySelectF7Ap uses.
				if (HRStringUtils.isNotEmpty(value) && Arrays.asList(value.split(",")).contains(String.valueOf(esF7QueryResult.getId()))) {
					dataItem.put("selected",true);
				}else{
					dataItem.put("selected",false);
				}
				dataSource.add(dataItem);
			}
		}
		return dataSource;
	}


	public static void setBaseDataEnum(FormShowParameter formShowParameter,List<FilterBo> filterBoList){
		// Other open modes leave every FilterBo unchanged.
		if (!ReportCenterUtil.isShareOrMySubscribeOpenReportPage(formShowParameter.getCustomParams())) {
			return;
		}
		String baseDataEsIndexId= (String)formShowParameter.getCustomParam(ReportCenterUtil.PARAM_BASE_DATA_ES_INDEX_ID);
		Object customParam=formShowParameter.getCustomParam(ReportCenterUtil.PARAM_BASE_DATA_PERM_QFTILER);
		// The deserialized map is keyed by field alias, so each filter picks its own permission
		// filter.
		Map<String, QFilter> baseDataPermQFilter = customParam == null ? null
				: ReportCenterUtil.getBaseDataF7PermQFilters((String)customParam);
		EsF7QueryService esF7QueryService = new EsF7QueryService();
		List<FilterBo> collect = filterBoList.stream().filter(filterBo -> filterBo.
				getFilterType().equals(FilterType.BASE_DATA_ENUM.getValue())).collect(Collectors.toList());
		List<EsF7QueryParam> esF7QueryParamList= Lists.newArrayListWithExpectedSize(collect.size());
		for(FilterBo filterBo:collect){
			QFilter qFilter = CollectionUtils.isEmpty(baseDataPermQFilter) ? null : baseDataPermQFilter.get(filterBo.getFieldAlias());
			EsF7QueryParam esF7QueryParam = new EsF7QueryParam(baseDataEsIndexId, null, filterBo.getBaseDataNum(),
					filterBo.getFieldAlias(),
					qFilter, "0",
					filterBo.getBdDefaultValue(), filterBo.getBdFilterRange(), null);
			esF7QueryParamList.add(esF7QueryParam);
		}
		List<EsF7QueryResult> esF7QueryResults=new ArrayList<>();
		if(!CollectionUtils.isEmpty(esF7QueryParamList)){
			// All enum filters are resolved in one batched query. Results are split back per
			// filter below by baseDataNum only, so two filters on the same base data receive the
			// same options.
			esF7QueryResults= esF7QueryService.queryF7Result(esF7QueryParamList);
			LOGGER.info("esF7QueryResultList.size:{}",esF7QueryResults.size());
		}
		for(FilterBo filterBo:filterBoList){
			if(filterBo.getFilterType().equals(FilterType.BASE_DATA_ENUM.getValue())) {
				List<EsF7QueryResult> resultList = esF7QueryResults.stream().
						filter(esF7QueryResult -> esF7QueryResult.getBaseDataNum().equals(filterBo.getBaseDataNum())).
						collect(Collectors.toList());
				LOGGER.info("resultList.size:{}",resultList.size());
				// Over 10000 options are trimmed, keeping ids from the default value and filter
				// range first. For example, 12000 results with 3 such ids keeps those 3 plus the
				// first 9997 others.
				if(resultList.size()>10000){
					String bdDefaultValue = filterBo.getBdDefaultValue();
					String bdFilterRange = filterBo.getBdFilterRange();
					List<String> ids = Lists.newArrayListWithExpectedSize(10);
					if (HRStringUtils.isNotEmpty(bdDefaultValue)) {
						String[] split = bdDefaultValue.split(",");
						ids.addAll(Arrays.asList(split));
					}
					if (HRStringUtils.isNotEmpty(bdFilterRange)) {
						String[] split = bdFilterRange.split(",");
						ids.addAll(Arrays.asList(split));
					}

					List<EsF7QueryResult> existIds= resultList.stream().
							filter(esF7QueryResult -> ids.contains(String.valueOf(esF7QueryResult.getId()))).
							collect(Collectors.toList());

					List<EsF7QueryResult> notExistIds= resultList.stream().
							filter(esF7QueryResult -> !ids.contains(String.valueOf(esF7QueryResult.getId()))).
							collect(Collectors.toList());
					// If the preferred ids alone exceed 10000, all of them are kept and the list
					// can exceed the cap.
					if(existIds.size()>10000){
						filterBo.setEsF7QueryResultList(existIds);
					}else {
						List<EsF7QueryResult> list=new ArrayList<>(10000);
						list.addAll(existIds);
						list.addAll(notExistIds);
						filterBo.setEsF7QueryResultList(
								list.stream().limit(10000).collect(Collectors.toList()));
					}
				}else{
					filterBo.setEsF7QueryResultList(resultList);
				}
				// Stored on the FilterBo so getFieldApBySelectF7Ap can pass the index id and
				// permission filter into the control's args for later searches.
				filterBo.setBaseDataEsIndexId(baseDataEsIndexId);
				QFilter qFilter = CollectionUtils.isEmpty(baseDataPermQFilter) ? null : baseDataPermQFilter.get(filterBo.getFieldAlias());
				if (qFilter!=null) {
					filterBo.setBaseDataPermQFilter(qFilter.toSerializedString());
				}
			}
		}
	}
}
