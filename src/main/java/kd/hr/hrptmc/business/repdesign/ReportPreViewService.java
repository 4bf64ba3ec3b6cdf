/*
 * Persists saved query schemes (stored filter conditions) for a report and the current user, and
 * keeps them in step when the report's field definitions change. Three entities work together:
 * scheme rows whose content is a JSON list of QuerySchemeValueBo, share rows that link a scheme to
 * a multi-valued recipient list in "userfield", and change-notice rows keyed by report, user and
 * scheme with a "known" read flag. The sync methods rewrite each scheme's content against the
 * report's field list and collect the ids of changed schemes. saveSchemeChangeChg then adds or
 * resets notice rows for the author and every recipient of those schemes. Most reads and deletes
 * are scoped to the current user taken from RequestContext.
 */
package kd.hr.hrptmc.business.repdesign;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.repdesign.ReportManageConstants;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeFieldBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeValueBo;

/**
 * hrptmc-查询方案服务
 */
@ExcludeFromJacocoGeneratedReport
public class ReportPreViewService implements ReportManageConstants {
	/**
	 * Scheme rows; "content" holds the JSON list written by saveScheme and rewritten by both
	 * synSchemeByReportSave overloads.
	 */
	private static final HRBaseServiceHelper RPTQUERY_SCHEME_HELPER = new HRBaseServiceHelper("hrptmc_queryscheme");
	/**
	 * Share rows: "scheme" points to a scheme row and "userfield" holds recipients, each read
	 * through "fbasedataid.id".
	 */
	private static final HRBaseServiceHelper RPTSHARE_SCHEME_HELPER = new HRBaseServiceHelper("hrptmc_share_filterscheme");
	/**
	 * Change-notice rows; an empty "scheme" marks a report-level notice, a filled one a per-scheme
	 * notice.
	 */
	private static final HRBaseServiceHelper RPTSHARE_SCHEME_CHG_HELPER = new HRBaseServiceHelper("hrptmc_queryscmchg");
	/**
	 * These values match the literal type codes the sync code compares: "2" entries are filter
	 * fields synced by handleFilter, and "3" entries are custom conditions that are skipped or
	 * stripped.
	 */
	public static final String FILTER_TYPE = "2";
	public static final String CUSTOM_TYPE = "3";

	/**
	 * Returns the current user's own schemes for the report. For "appMenu", rows with an empty
	 * publishtype also match, so schemes saved without a publish type are listed under the app
	 * menu.
	 */
	public static DynamicObject[] getQueryScheme(long rptManageId,String publishType) {
		QFilter publishTypeFilter = new QFilter("publishtype", QCP.equals, publishType);
		if("appMenu".equals(publishType)){
			publishTypeFilter.or(new QFilter("publishtype", QCP.equals, QEmptyValue.value));
		}
		return RPTQUERY_SCHEME_HELPER.loadDynamicObjectArray(new QFilter[] {
				new QFilter("rptmanage", "=", rptManageId),
				new QFilter("creator", "=", RequestContext.get().getCurrUserId()),
				publishTypeFilter
		});
	}

	public static DynamicObject getQuerySchemeById(long id) {
		return RPTQUERY_SCHEME_HELPER.loadSingle(id);
	}

	/**
	 * Returns share rows where the current user is among the recipients; the publish type is read
	 * from the linked scheme.
	 */
	public static DynamicObject[] getShareScheme(long rptManageId,String publishType) {
		QFilter publishTypeFilter = new QFilter("scheme.publishtype", QCP.equals, publishType);
		if("appMenu".equals(publishType)){
			publishTypeFilter.or(new QFilter("scheme.publishtype", QCP.equals, QEmptyValue.value));
		}
		return RPTSHARE_SCHEME_HELPER.loadDynamicObjectArray(new QFilter[] {
				new QFilter("rptmanage", "=", rptManageId),
				new QFilter("userfield.fbasedataid.id", "in", RequestContext.get().getCurrUserId()),
				publishTypeFilter
		});
	}

	public static DynamicObject getShareSchemeBySchemeId(long schemeId) {
		return RPTSHARE_SCHEME_HELPER.queryOriginalOne("id,userfield",
				new QFilter[] { new QFilter("scheme", "=", schemeId) });
	}

	/**
	 * Filters by report id, not scheme id, and returns every notice row of that report.
	 */
	public static DynamicObject[] getShareSchemeChgBySchemeId(long rptManageId) {
		return RPTSHARE_SCHEME_CHG_HELPER.query("rptmanage,user,known,scheme",
				new QFilter[] { new QFilter("rptmanage", "=", rptManageId) });
	}

	public static DynamicObjectCollection getShareUser(long id) {
		DynamicObject shareScheme = RPTSHARE_SCHEME_HELPER.queryOne("userfield",
				new QFilter[] { new QFilter("scheme", "=", id) });
		// With no share row an empty collection is returned, so callers can iterate without a null
		// check.
		if (shareScheme == null)
			return new DynamicObjectCollection();
		DynamicObjectCollection userField = shareScheme.getDynamicObjectCollection("userfield");
		return userField;
	}

	public static String saveScheme(QuerySchemeBo querySchemeBo,String publishType) {
		DynamicObject dy = RPTQUERY_SCHEME_HELPER.generateEmptyDynamicObject();
		// A non-empty id must parse as a long, or parseLong throws; an empty id creates a new row.
		if (HRStringUtils.isNotEmpty(querySchemeBo.getId()))
			dy = RPTQUERY_SCHEME_HELPER.queryOne(
					"defaultscheme,content,schemename,creator,createtime,rptmanage,publishtype",
					Long.valueOf(Long.parseLong(querySchemeBo.getId())));
		// Creator and createtime are overwritten on every save, including edits of an existing
		// scheme.
		dy.set("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
		dy.set("createtime", new Date());
		dy.set("rptmanage", Long.valueOf(Long.parseLong(querySchemeBo.getReportManageId())));
		dy.set("publishtype", publishType);
		dy.set("schemename", querySchemeBo.getSchemeName());
		// Stored as a JSON list in the same form the sync methods parse back into
		// QuerySchemeValueBo.
		dy.set("content", SerializationUtils.toJsonString(querySchemeBo.getQuerySchemeList()));
		RPTQUERY_SCHEME_HELPER.saveOne(dy);
		return dy.getString("id");
	}

	public static void deleteScheme(long id) {
		DynamicObject scheme = getQuerySchemeById(id);
		Long userId = scheme.getLong("creator.id");
		long currUserId = RequestContext.get().getCurrUserId();
		// The creator deletes the scheme and its share row. Any other user only removes themself
		// from the recipient list.
		if (currUserId == userId.longValue()) {
			RPTQUERY_SCHEME_HELPER.deleteOne(Long.valueOf(id));
			RPTSHARE_SCHEME_HELPER.deleteByFilter(new QFilter[] { new QFilter("scheme", "=",id) });
		} else {
			// This branch requires a share row for the scheme; a null result would throw on the
			// next line.
			DynamicObject shareScheme = RPTSHARE_SCHEME_HELPER.queryOne("userfield,id",
					new QFilter[] { new QFilter("scheme", "=", Long.valueOf(id)) });
			DynamicObjectCollection userField = shareScheme.getDynamicObjectCollection("userfield");
			// Removing through the iterator avoids ConcurrentModificationException and drops every
			// entry for the current user.
			Iterator<DynamicObject> iterator = userField.iterator();
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();
				if (dynamicObject.getLong("fbasedataid.id") == currUserId)
					iterator.remove();
			}
			// Once the last recipient is gone, the scheme's share flag is cleared; the share row
			// is still saved with an empty list.
			if (userField.size() == 0) {
				scheme.set("sharescheme", Boolean.valueOf(false));
				RPTQUERY_SCHEME_HELPER.saveOne(scheme);
			}
			shareScheme.set("userfield", userField);
			RPTSHARE_SCHEME_HELPER.saveOne(shareScheme);
		}
	}

	/**
	 * Removes all scheme and share rows of the report; notice rows are left in place.
	 */
	public static void deleteSchemeByManageId(long rptManageId) {
		RPTQUERY_SCHEME_HELPER.deleteByFilter(
				new QFilter[] { new QFilter("rptmanage", QCP.equals, Long.valueOf(rptManageId)) });
		RPTSHARE_SCHEME_HELPER
				.deleteByFilter(new QFilter[] { new QFilter("rptmanage", QCP.equals, Long.valueOf(rptManageId)) });
	}

	public static void shareScheme(long id, boolean isShare) {
		DynamicObject dy = RPTQUERY_SCHEME_HELPER.queryOne("sharescheme", Long.valueOf(id));
		dy.set("sharescheme", Boolean.valueOf(isShare));
		RPTQUERY_SCHEME_HELPER.saveOne(dy);
	}

	/**
	 * The map must hold "schemeId" as a String and "setDefault" as a Boolean, or the casts fail.
	 */
	public static void setDefaultScheme(Map<String, Object> map, long reportId) {
		long schemeId = Long.parseLong((String) map.get("schemeId"));
		boolean defaultScheme = ((Boolean) map.get("setDefault")).booleanValue();
		if (defaultScheme) {
			// The current user's existing defaults for the report are cleared before the chosen
			// scheme is flagged. Example: schemes 1 (default) and 2; choosing 2 clears 1, then
			// sets 2.
			DynamicObject[] defaults = RPTQUERY_SCHEME_HELPER
					.loadDynamicObjectArray(new QFilter[] { new QFilter("defaultscheme", QCP.equals, Boolean.valueOf(true)),
							new QFilter("rptmanage", QCP.equals, Long.valueOf(reportId)),
							new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId()) });
			for (DynamicObject aDefault : defaults) {
				aDefault.set("defaultscheme", Boolean.valueOf(false));
			}
			RPTQUERY_SCHEME_HELPER.save(defaults);
			DynamicObject scheme = RPTQUERY_SCHEME_HELPER.queryOne("defaultscheme", Long.valueOf(schemeId));
			scheme.set("defaultscheme", Boolean.valueOf(true));
			RPTQUERY_SCHEME_HELPER.saveOne(scheme);
		} else {
			DynamicObject scheme = RPTQUERY_SCHEME_HELPER.queryOne("defaultscheme", Long.valueOf(schemeId));
			scheme.set("defaultscheme", Boolean.valueOf(false));
			RPTQUERY_SCHEME_HELPER.saveOne(scheme);
		}
	}

	/*
	 * 根据报表保存的结果在保存方案，自定义查询条件不需要 保存方案
	 *
	 */
	public static void synSchemeByReportSave(Long rptManageId, List<QuerySchemeFieldBo> fieldList) {
		// Loads schemes of every creator for the report, not only the current user's.
		DynamicObject[] queryColl = RPTQUERY_SCHEME_HELPER.query(
				"id,defaultscheme,content,schemename,creator,createtime,rptmanage",
				new QFilter[] { new QFilter("rptmanage", QCP.equals, rptManageId) });

		// Collects ids of schemes whose content changed; these drive the notice rows written at
		// the end.
		Set<Long> idSet = new HashSet<>(16);
		for (DynamicObject dynamicObject : queryColl) {
			String content = dynamicObject.getString("content");
			Long id = dynamicObject.getLong("id");

			if (HRStringUtils.isNotEmpty(content)) {
				List<QuerySchemeValueBo> querySchemeValueBoList = SerializationUtils.fromJsonStringToList(content,
						QuerySchemeValueBo.class);

				Iterator<QuerySchemeValueBo> iterator = querySchemeValueBoList.iterator();

				while (iterator.hasNext()) {
					QuerySchemeValueBo querySchemeValueBo =  iterator.next();
					QuerySchemeFieldBo querySchemeFieldBo = querySchemeValueBo.getQuerySchemeFieldBo();
					// Custom conditions (type "3") are kept unchanged and are never matched
					// against report fields.
					if (HRStringUtils.equals(querySchemeFieldBo.getType(), "3")) {
						continue;
					}

					boolean isRetry = false;
					for (QuerySchemeFieldBo schemeFieldBo : fieldList) {
						// 方案字段包含自定义文本
						String fieldAlias = querySchemeFieldBo.getFieldAlias();
						// Aliases are compared on the part before the first "δ". Example: "ageδx"
						// and "ageδy" both compare as "age".
						if (fieldAlias.contains("δ")) {
							fieldAlias = fieldAlias.substring(0, fieldAlias.indexOf("δ"));
						}

						String fieldAlias1 = schemeFieldBo.getFieldAlias();
						if (fieldAlias1.contains("δ")) {
							fieldAlias1 = fieldAlias1.substring(0, fieldAlias1.indexOf("δ"));
						}
						if (!HRStringUtils.equals(fieldAlias1, fieldAlias)) {
							continue;
						}

						/*报表字段属性改变根据不同种类字段处理不同情况*/
						if (HRStringUtils.equals(querySchemeFieldBo.getType(), "2")) {
							handleFilter(idSet, id, querySchemeValueBo, querySchemeFieldBo, schemeFieldBo);
						}
						isRetry = true;
						break;
					}

					// 已经不存在的字段 查询方案内处理
					if (!isRetry) {
						iterator.remove();
						idSet.add(id);
					}
				}

				// 新增字段 查询是否为必输项，必输项需要方案内新增
				for (QuerySchemeFieldBo schemeFieldBo : fieldList) {
					handleNewField(idSet, id, querySchemeValueBoList, schemeFieldBo);
				}

				// Content is re-serialized for every scheme that had content, whether changed or
				// not, and all rows are saved below.
				dynamicObject.set("content", SerializationUtils.toJsonString(querySchemeValueBoList));
			}
		}
		RPTQUERY_SCHEME_HELPER.save(queryColl);

		saveSchemeChangeChg(rptManageId,idSet);
	}

	/**
	 * 处理筛选字段
	 * */
	private static void handleFilter(Set<Long> idSet, Long id, QuerySchemeValueBo querySchemeValueBo, QuerySchemeFieldBo querySchemeFieldBo, QuerySchemeFieldBo schemeFieldBo) {
		// 判段字段属性是否改变
		if (schemeFieldBo.getMustInput() != querySchemeFieldBo.getMustInput()) {
			querySchemeFieldBo.setMustInput(schemeFieldBo.getMustInput());
			idSet.add(id);
		}

		if (schemeFieldBo.getGroupDate() != querySchemeFieldBo.getGroupDate()) {
			querySchemeFieldBo.setGroupDate(schemeFieldBo.getGroupDate());
			idSet.add(id);
		}

		if (!HRStringUtils.equals(schemeFieldBo.getContainSub(), querySchemeFieldBo.getContainSub())) {
			querySchemeFieldBo.setContainSub(schemeFieldBo.getContainSub());
			// The value's containSub flag becomes true exactly when the new setting is "0".
			querySchemeValueBo.setContainSub(HRStringUtils.equals(schemeFieldBo.getContainSub(), "0"));
			idSet.add(id);
		}

		if (schemeFieldBo.getOrgLevel() != querySchemeFieldBo.getOrgLevel()) {
			querySchemeFieldBo.setOrgLevel(schemeFieldBo.getOrgLevel());
			idSet.add(id);
		}

		// 树形属性改变，改为树形时重置条件值并设为必输
		if (schemeFieldBo.getTree() != querySchemeFieldBo.getTree()) {
			querySchemeFieldBo.setTree(schemeFieldBo.getTree());
			if (schemeFieldBo.getTree()) {
				querySchemeValueBo.setCompare("==");
				querySchemeValueBo.setValue("");
				querySchemeValueBo.setName("");
				querySchemeValueBo.setBaseDataId("");
				querySchemeFieldBo.setMustInput(true);
			}
			idSet.add(id);
		}

		if (!HRStringUtils.equals(schemeFieldBo.getHisDate(), querySchemeFieldBo.getHisDate())) {
			querySchemeFieldBo.setHisDate(schemeFieldBo.getHisDate());
			idSet.add(id);
		}

		// The control type comes from the stored field, not the report field.
		String controlType = querySchemeFieldBo.getControlType();

		// 枚举范围
		enumScope(idSet, id, querySchemeValueBo, querySchemeFieldBo, schemeFieldBo, controlType);

		// 基础资料范围
		if (!HRStringUtils.equals(schemeFieldBo.getBdFilterRange(), querySchemeFieldBo.getBdFilterRange())) {
			baseDataScope(idSet, id, querySchemeValueBo, querySchemeFieldBo, schemeFieldBo);
		}
	}

	/**
	 * 枚举范围处理
	 * */
	private static void enumScope(Set<Long> idSet, Long id, QuerySchemeValueBo querySchemeValueBo, QuerySchemeFieldBo querySchemeFieldBo, QuerySchemeFieldBo schemeFieldBo, String controlType) {
		// 仅处理下拉和多选下拉字段
		if (HRStringUtils.equals(controlType, FieldControlType.COMBO.getValue()) || HRStringUtils.equals(controlType, FieldControlType.MUL_COMBO.getValue())) {
			if (!HRStringUtils.equals(schemeFieldBo.getData(), querySchemeFieldBo.getData())) {
				List<ValueMapItem> queryFieldList = SerializationUtils.fromJsonStringToList(schemeFieldBo.getData(), ValueMapItem.class);
				List<ValueMapItem> queryValueList = SerializationUtils.fromJsonStringToList(querySchemeFieldBo.getData(), ValueMapItem.class);
				boolean isReduceScope = false;
				for (ValueMapItem valueMapItem : queryValueList) {
					boolean isContain = false;
					for (ValueMapItem mapItem : queryFieldList) {
						if (HRStringUtils.equals(valueMapItem.getValue(), mapItem.getValue())) {
							isContain = true;
							break;
						}
					}
					// 缩小范围则方案需要更改
					if (!isContain) {
						isReduceScope = true;
						break;
					}
				}

				querySchemeFieldBo.setData(schemeFieldBo.getData());
				if (isReduceScope) {
					querySchemeValueBo.setValue("");
					querySchemeValueBo.setName("");
				}
				idSet.add(id);
			}
		}
	}

	/**
	 * 基础资料范围处理
	 * */
	private static void baseDataScope(Set<Long> idSet, Long id, QuerySchemeValueBo querySchemeValueBo, QuerySchemeFieldBo querySchemeFieldBo, QuerySchemeFieldBo schemeFieldBo) {
		// Checks each selected base-data id against the new comma-separated range. Example:
		// selected "1,5" with range "1,2,3" lacks 5, so value, name and baseDataId are cleared.
		String fieldBdFilterRange = schemeFieldBo.getBdFilterRange();
		String baseDataId = querySchemeValueBo.getBaseDataId();
		// With an empty range or no selection the check is skipped, but the range is still copied
		// and the scheme is marked as changed.
		if (HRStringUtils.isNotEmpty(fieldBdFilterRange) && HRStringUtils.isNotEmpty(baseDataId)) {
			String[] fieldSplit = fieldBdFilterRange.split(",");
			String[] querySplit = baseDataId.split(",");
			boolean isReduceScope = false;
			for (String queryRange : querySplit) {
				boolean isContain = false;
				for (String fieldRange : fieldSplit) {
					if (HRStringUtils.equals(fieldRange, queryRange)) {
						isContain = true;
						break;
					}
				}
				// 缩小范围则方案需要更改
				if (!isContain) {
					isReduceScope = true;
					break;
				}
			}

			if (isReduceScope) {
				querySchemeValueBo.setValue("");
				querySchemeValueBo.setName("");
				querySchemeValueBo.setBaseDataId("");
			}
		}

		querySchemeFieldBo.setBdFilterRange(schemeFieldBo.getBdFilterRange());
		idSet.add(id);
	}

	/**
	 * 处理新字段
	 * */
	private static void handleNewField(Set<Long> idSet, Long id, List<QuerySchemeValueBo> querySchemeValueBoList, QuerySchemeFieldBo schemeFieldBo) {
		// The field counts as present when a stored type "2" entry shares its alias stem. A
		// matching entry of another type does not count, so a required field can still be
		// appended.
		boolean mustInput = schemeFieldBo.getMustInput();
		boolean isNewField = true;
		for (QuerySchemeValueBo querySchemeValueBo : querySchemeValueBoList) {
			QuerySchemeFieldBo querySchemeFieldBo = querySchemeValueBo.getQuerySchemeFieldBo();
			if (HRStringUtils.equals(querySchemeFieldBo.getType(), "3")) {
				continue;
			}

			String fieldAlias = querySchemeFieldBo.getFieldAlias();
			if (fieldAlias.contains("δ")) {
				fieldAlias = fieldAlias.substring(0, fieldAlias.indexOf("δ"));
			}

			String fieldAlias1 = schemeFieldBo.getFieldAlias();
			if (fieldAlias1.contains("δ")) {
				fieldAlias1 = fieldAlias1.substring(0, fieldAlias1.indexOf("δ"));
			}
			if (HRStringUtils.equals(fieldAlias1, fieldAlias) && HRStringUtils.equals(querySchemeFieldBo.getType(), "2")) {
				isNewField = false;
				break;
			}
		}

		// Only required fields are added, with comparison "==" and no value set.
		if (mustInput && isNewField) {
			QuerySchemeValueBo querySchemeValueBo = new QuerySchemeValueBo();
			querySchemeValueBo.setCompare("==");
			querySchemeValueBo.setQuerySchemeFieldBo(schemeFieldBo);
			querySchemeValueBoList.add(querySchemeValueBo);
			idSet.add(id);
		}
	}

	/**
	 *
	 * @param rptManageId
	 * 根据报表保存的结果在保存方案，自定义查询条件不需要 保存方案
	 */
	public static void synSchemeByReportSave(Long rptManageId) {
		// Strips every custom condition (type "3") from each scheme of the report; other entries
		// are untouched.
		DynamicObject[] queryColl = RPTQUERY_SCHEME_HELPER.query(
				"id,defaultscheme,content,schemename,creator,createtime,rptmanage",
				new QFilter[] { new QFilter("rptmanage", QCP.equals, rptManageId) });

		Set<Long> idSet = new HashSet<>(16);
		for (DynamicObject dynamicObject : queryColl) {
			Long id = dynamicObject.getLong("id");
			String content = dynamicObject.getString("content");
			if (HRStringUtils.isNotEmpty(content)) {
				List<QuerySchemeValueBo> querySchemeValueBoList = SerializationUtils.fromJsonStringToList(content,
						QuerySchemeValueBo.class);

				Iterator<QuerySchemeValueBo> iterator = querySchemeValueBoList.iterator();
				boolean isRetry = false;
				while (iterator.hasNext()) {
					QuerySchemeValueBo querySchemeValueBo =  iterator.next();
					QuerySchemeFieldBo querySchemeFieldBo = querySchemeValueBo.getQuerySchemeFieldBo();
					if (HRStringUtils.equals(querySchemeFieldBo.getType(), "3")) {
						iterator.remove();
						isRetry = true;
					}
				}

				// 移除了自定义查询条件
				if (isRetry) {
					idSet.add(id);
				}

				dynamicObject.set("content", SerializationUtils.toJsonString(querySchemeValueBoList));
			}
		}
		RPTQUERY_SCHEME_HELPER.save(queryColl);

		saveSchemeChangeChg(rptManageId,idSet);
	}


	/**
	 * 方案修改提示功能,每次保存时初始化数据
	 */
	public static void saveSchemeChangeChg(Long rptManageId) {
		// Writes report-level notice rows with an empty scheme, the form that
		// querySchemeChangeChgByManageId and clearSchemeChangeChgByManageId look for.
		DynamicObject[] queryDynColl = RPTQUERY_SCHEME_HELPER.loadDynamicObjectArray(
				new QFilter[] { new QFilter("rptmanage", QCP.equals, rptManageId) });

		DynamicObjectCollection collection = new DynamicObjectCollection();

		// 作者
		long[] colIds = ORM.create().genLongIds("hrptmc_queryscmchg", queryDynColl.length);
		for (int i = 0; i < queryDynColl.length; i++) {
			DynamicObject colDy = RPTSHARE_SCHEME_CHG_HELPER.generateEmptyDynamicObject();
			colDy.set("id", colIds[i]);
			colDy.set("rptmanage", rptManageId);
			colDy.set("known", false);
			colDy.set("user", queryDynColl[i].getLong("creator.id"));
			collection.add(colDy);
		}

		// 被分享人
		DynamicObject[] shareDys = RPTSHARE_SCHEME_HELPER.query("id,userfield,scheme",
				new QFilter[] { new QFilter("rptmanage", QCP.equals, rptManageId) });
		// Each recipient of each share row gets a row; these rows get no explicit id.
		for (DynamicObject shareDy : shareDys) {
			DynamicObjectCollection userField = shareDy.getDynamicObjectCollection("userfield");
			for (DynamicObject dynamicObject : userField) {
				long userId = dynamicObject.getLong("fbasedataid.id");
				DynamicObject colDy = RPTSHARE_SCHEME_CHG_HELPER.generateEmptyDynamicObject();
				colDy.set("rptmanage", rptManageId);
				colDy.set("known", false);
				colDy.set("user", userId);
				collection.add(colDy);
			}
		}

		RPTSHARE_SCHEME_CHG_HELPER.save(collection);
	}

	/**
	 * 修改时调用
	 *
	 * @param rptManageId
	 * @param schemeIds
	 */
	public static void saveSchemeChangeChg(Long rptManageId, Set<Long> schemeIds) {
		// With an empty set the method returns before any query or save.
		if (schemeIds.size() == 0) {
			return;
		}

		DynamicObject[] queryDynColl = RPTQUERY_SCHEME_HELPER.loadDynamicObjectArray(
				new QFilter[] { new QFilter("id", QCP.in, schemeIds) });
		// Keyed by scheme id, which is unique, so toMap sees no duplicate keys.
		Map<Long, DynamicObject> idToCurDyMaps = Arrays.stream(queryDynColl).collect(Collectors.toMap(dy->dy.getLong("id"),Function.identity()));

		// 查询方案变更提示记录
		DynamicObject[] shareChgDynColl = RPTSHARE_SCHEME_CHG_HELPER.query("rptmanage,user,known,scheme",
				new QFilter[] { new QFilter("scheme", "in", schemeIds) });

		// 已存在的提示记录重置为未读
		for (DynamicObject dynamicObject : shareChgDynColl) {
			// Existing notices for these schemes are marked unread again instead of being
			// duplicated.
			dynamicObject.set("known", false);
		}
		if(shareChgDynColl.length > 0){
			RPTSHARE_SCHEME_CHG_HELPER.save(shareChgDynColl);
		}

		// Keys take the form "schemeId_userId", for example "101_7". Pairs already present are
		// skipped below, so each pair gets at most one row.
		Set<String> oldKeys = Arrays.stream(shareChgDynColl).map(dy->dy.getLong("scheme.id") + "_" + dy.getLong("user.id")).collect(Collectors.toSet());
		DynamicObjectCollection collection = new DynamicObjectCollection();

		// 作者
		long[] colIds = ORM.create().genLongIds("hrptmc_queryscmchg", schemeIds.size());
		Long[] array = schemeIds.toArray(new Long[schemeIds.size()]);
		for (int i = 0; i < array.length; i++) {
			// Every id in schemeIds must still exist as a scheme row, or the map lookup returns
			// null and this throws.
			if (oldKeys.contains(array[i] + "_" + idToCurDyMaps.get(array[i]).getLong("creator.id"))) {
				continue;
			}
			DynamicObject colDy = RPTSHARE_SCHEME_CHG_HELPER.generateEmptyDynamicObject();
			colDy.set("id", colIds[i]);
			colDy.set("rptmanage", rptManageId);
			colDy.set("scheme", array[i]);
			colDy.set("known", false);
			DynamicObject dynamicObject = idToCurDyMaps.get(array[i]);
			colDy.set("user", dynamicObject.getLong("creator.id"));
			collection.add(colDy);
		}

		// 被分享人
		DynamicObject[] shareDys = RPTSHARE_SCHEME_HELPER.query("id,userfield,scheme",
				new QFilter[] { new QFilter("scheme", "in", schemeIds) });
		for (DynamicObject shareDy : shareDys) {
			DynamicObjectCollection userField = shareDy.getDynamicObjectCollection("userfield");
			for (DynamicObject dynamicObject : userField) {
				long userId = dynamicObject.getLong("fbasedataid.id");
				// Recipients who already have a notice for this scheme are skipped; the others get
				// a new unread row.
				if (oldKeys.contains(shareDy.getLong("scheme.id") + "_" + userId)) {
					continue;
				}
				DynamicObject colDy = RPTSHARE_SCHEME_CHG_HELPER.generateEmptyDynamicObject();
				colDy.set("rptmanage", rptManageId);
				colDy.set("scheme", shareDy.getLong("scheme.id"));
				colDy.set("known", false);
				colDy.set("user", userId);
				collection.add(colDy);
			}
		}

		RPTSHARE_SCHEME_CHG_HELPER.save(collection);
	}

	/**
	 * Deletes the current user's notice for this one scheme, leaving other users' notices in
	 * place.
	 */
	public static void clearSchemeChangeChg(long schemeId) {
		RPTSHARE_SCHEME_CHG_HELPER
				.deleteByFilter(new QFilter[] {
						new QFilter("scheme", "in", schemeId).and(
								new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId())) });

	}

	/**
	 * True when the current user has a report-level notice, meaning a row with an empty scheme.
	 */
	public static boolean querySchemeChangeChgByManageId(Long rptManageId) {
		return RPTSHARE_SCHEME_CHG_HELPER.isExists(new QFilter[] { new QFilter("rptmanage", QCP.equals, rptManageId)
				.and(new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId())).and(new QFilter("scheme", QCP.equals, QEmptyValue.value)) });
	}


	/**
	 * Removes the current user's report-level notices for the report, the same rows the check
	 * above finds.
	 */
	public static void clearSchemeChangeChgByManageId(Long rptManageId) {
		RPTSHARE_SCHEME_CHG_HELPER
				.deleteByFilter(new QFilter[] {
						new QFilter("rptmanage", QCP.equals, rptManageId).and(new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId())
								.and(new QFilter("scheme", QCP.equals, QEmptyValue.value)))});
	}
}
