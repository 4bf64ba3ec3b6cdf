/*
 * Manages report jump links, which let a user click a cell in one report and open another report
 * filtered by what was clicked. Configs are loaded from and saved to the hrptmc_reportjump entity,
 * keyed by work report id, and are held on ReportConfigInfo. They are pruned when fields are
 * removed or target reports vanish, and they mark header cells as hyperlinks. On a click,
 * chartClickLink or clickLink picks a config, turns the clicked values into QFilters and builds a
 * FormShowParameter that carries them as serialized custom params. When the preview form opens,
 * addJumpQFilters reads those params back into its RptFilterInfo.
 */
package kd.hr.hrptmc.business.repdesign.jump;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnObjGroupFieldService;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.MergeInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportHeadRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.RptFilterInfo;
import kd.hr.hrptmc.common.constant.repdesign.ReportManageConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.repdesign.jump.ReportJumpConfigBo;

/**
 * 报表跳转配置服务
 */
public class ReportJumpConfigService implements ReportManageConstants, ReportManageConstants.RptJumpConfigConstants {

    /**
     * Lazily created singleton. It is volatile so the double-checked locking in getInstance hands
     * other threads a fully constructed instance.
     */
    private static volatile ReportJumpConfigService service = null;
    /**
     * Data helper bound to the jump-config entity. queryReportJumpConfig, saveReportJumpConfig and
     * setJumpConfigValue all use this one helper.
     */
    private final HRBaseServiceHelper jumpConfigHelper = new HRBaseServiceHelper("hrptmc_reportjump");
    private static final String PAGE_KEY_JUMP_CONFIG = "ReportJumpConfigKey";
    private static final Log LOGGER  = LogFactory.getLog(ReportJumpConfigService.class);


    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private ReportJumpConfigService() {
    }

    public static ReportJumpConfigService getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (service == null) {
            synchronized (ReportJumpConfigService.class) {
                if (service == null) {
                    service = new ReportJumpConfigService();
                }
            }
        }
        return service;
    }

    /**
     * 添加跳转过滤
     *
     * @param rptFilterInfo 过滤条件包装类
     * @param view          invoke view
     */
    public void addJumpQFilters(RptFilterInfo rptFilterInfo, IFormView view) {
        // Only views opened through getJumpFormShowParameter carry this marker with the string
        // "true". Any other view returns here without extra filters.
        if (!"true".equals(view.getFormShowParameter().getCustomParam("mark_is_report_jump_view"))) {
            return;
        }
        // The source report's own where filters. They are present only when the config had
        // carry-filter on and the list was not empty. Each string is restored with
        // fromSerializedString and appended.
        List<String> whereFilters = (List<String>) view.getFormShowParameter().getCustomParam("reportWhereFilters");
        if (whereFilters != null && !whereFilters.isEmpty()) {
            whereFilters.forEach(qFilterStr -> rptFilterInfo.addWhereQFilter(QFilter.fromSerializedString(qFilterStr)));
        }
        // Filters built from the clicked cell, added to the same RptFilterInfo after any carried
        // filters. A missing or empty list only logs.
        List<String> jumpQFilters = (List<String>) view.getFormShowParameter().getCustomParam("jumpQFilters");
        if (jumpQFilters != null && !jumpQFilters.isEmpty()) {
            LOGGER.info("ReportPreview Add JumpQFilter start transfer");
            // Start time for the elapsed-time log after the conversion.
            long startTime = System.currentTimeMillis();
            jumpQFilters.forEach(qFilterStr -> rptFilterInfo.addWhereQFilter(QFilter.fromSerializedString(qFilterStr)));
            LOGGER.info("ReportPreview Add JumpQFilter whereQFilters: {}, cost time: {}", rptFilterInfo.getWhereQFilter(), System.currentTimeMillis() - startTime);
        }else{
            LOGGER.info("ReportPreview Add JumpQFilter Filter is Null.");
        }

    }

    /**
     * 设置表头超链接标识
     *
     * @param reportConfigInfo reportConfigInfo
     * @param reportInfo       reportInfo
     */
    public void setTableHeadHyperLink(ReportConfigInfo reportConfigInfo, ReportInfo reportInfo) {
        // The set of linkable fields is the union of every config's comma-separated rule group.
        // For example, groups "a,b" and "c" give {a, b, c}. Leaf headers whose alias is in that
        // set are flagged.
        List<ReportJumpConfigBo> reportJumpConfigList = reportConfigInfo.getReportJumpConfigList();
        if (reportJumpConfigList == null || reportJumpConfigList.isEmpty()) {
            return;
        }
        // A set, so a field named in several groups is stored once.
        Set<String> hyperLinkFields = Sets.newHashSetWithExpectedSize(16);
        reportJumpConfigList.forEach(config -> {
            String[] split = config.getRuleGroup().split(",");
            hyperLinkFields.addAll(Arrays.asList(split));
        });
        // Each top-level head row is handed to the recursive walk, which reaches the leaves.
        List<ReportHeadRowInfo> hf = reportInfo.getHead().getHf();
        for (ReportHeadRowInfo reportHeadRowInfo : hf) {
            setHeadHyperLink(reportHeadRowInfo, hyperLinkFields);
        }
    }

    /**
     * Depth-first walk. Only leaves, rows whose children are null or empty, can be flagged; group
     * headers never are.
     */
    private void setHeadHyperLink(ReportHeadRowInfo rowInfo, Set<String> hyperLinkFields) {
        List<ReportHeadRowInfo> children = rowInfo.getChildren();
        if (children != null && !children.isEmpty()) {
            for (ReportHeadRowInfo child : children) {
                setHeadHyperLink(child, hyperLinkFields);
            }
        } else {
            // 最末级表头，设置表头超链接
            String codeAlias = rowInfo.getCodeAlias();
            if (codeAlias.contains("\u03b2")) {
                codeAlias = codeAlias.substring(codeAlias.indexOf("\u03b2") + 1);
            }
            if (hyperLinkFields.contains(codeAlias)) {
                rowInfo.setHyperLink(true);
            }
        }
    }

    /**
     * 更新跳转缓存
     *
     * @param rowColTransposition rowColTransposition
     * @param reportConfigInfo    reportConfigInfo
     */
    public void updateJumpConfigCache(MergeInfo rowColTransposition, ReportConfigInfo reportConfigInfo) {
        // Collects the number alias of every header's group field and of its child fields, then
        // prunes each one through the String overload. The set keeps it to one call per alias.
        List<ReportJumpConfigBo> reportJumpConfigList = reportConfigInfo.getReportJumpConfigList();
        if (reportJumpConfigList != null && !reportJumpConfigList.isEmpty()) {
            Set<String> pivotFields = Sets.newHashSetWithExpectedSize(16);
            for (RowFieldInfo header : rowColTransposition.getHeaders()) {
                String numberAlias = header.getGroupName().getNumberAlias();
                pivotFields.add(numberAlias);
                header._getChildFields().forEach(field -> pivotFields.add(field.getNumberAlias()));
            }
            for (String pivotField : pivotFields) {
                updateJumpConfigCache(pivotField, reportConfigInfo);
            }
        }
    }

    /**
     * 更新缓存
     *
     * @param deleteFieldAlias
     * @param reportConfigInfo
     */
    public void updateJumpConfigCache(String deleteFieldAlias, ReportConfigInfo reportConfigInfo) {
        // Nothing to prune when no config exists.
        List<ReportJumpConfigBo> reportJumpConfigList = reportConfigInfo.getReportJumpConfigList();
        if (reportJumpConfigList == null || reportJumpConfigList.isEmpty()) {
            return;
        }
        // 类型2、3、4的报表直接清空跳转配置
        if ("2".equals(reportConfigInfo.getType())
                || "3".equals(reportConfigInfo.getType())
                || "4".equals(reportConfigInfo.getType())) {
            // The list returned by getReportJumpConfigList is emptied in place; nothing is
            // returned to the caller.
            reportJumpConfigList.clear();
            return;
        }
        // An explicit iterator lets configs be removed during the walk without a
        // ConcurrentModificationException.
        for (Iterator<ReportJumpConfigBo> iterator = reportJumpConfigList.iterator(); iterator.hasNext(); ) {
            ReportJumpConfigBo reportJumpConfigBo = iterator.next();
            String ruleGroup = reportJumpConfigBo.getRuleGroup();
            // The split parts are copied into a new list so one alias can be removed. For example,
            // group "a,b,a" with "a" deleted becomes "b,a".
            List<String> ruleGroupList = Arrays.stream(ruleGroup.split(","))
                    .collect(Collectors.toList());
            // remove() drops only the first occurrence of the alias. The config itself goes only
            // when its group held nothing else; otherwise the group is written back without it.
            ruleGroupList.remove(deleteFieldAlias); // 删除移除的字段
            if (ruleGroupList.isEmpty()) { // 是唯一字段，规则整体都不要了
                iterator.remove();
                continue;
            }
            // Writes the shortened group back as a comma-joined string.
            reportJumpConfigBo.setRuleGroup(String.join(",", ruleGroupList));
            List<ReportJumpConfigBo.ReportJumpRuleEntryBo> jumpRuleEntry = reportJumpConfigBo.getJumpRuleEntry();
            // 规则源字段如果是该字段，也要删除该条规则
            jumpRuleEntry.removeIf(row -> HRStringUtils.equals(row.getSourceField(), deleteFieldAlias));
        }
    }

    /**
     * 图表类型点击链接
     *
     * @param allFieldData           allFieldData
     * @param reportManageConfigInfo reportManageConfigInfo
     * @param whereFilters           whereFilters
     * @return FormShowParameter
     */
    public FormShowParameter chartClickLink(Map<String, String> allFieldData,
                                            ReportManageConfigInfo reportManageConfigInfo,
                                            List<String> whereFilters) {
        // Charts use only the first config in the list. Its target report and carry-filter flag
        // apply to every chart click, whatever its rule group.
        List<ReportJumpConfigBo> reportJumpConfigList = reportManageConfigInfo.getReportConfig().getReportJumpConfigList();
        if (reportJumpConfigList == null || reportJumpConfigList.isEmpty()) {
            return null;
        }
        // The target report is looked up by its id together with the current analysis object id. A
        // null result cancels the jump.
        long anObjId = Long.parseLong(reportManageConfigInfo.getAssignObj().getAnObj().getId());
        Long reportId = Long.valueOf(reportJumpConfigList.get(0).getJumpReportId());
        DynamicObject reportDy = ReportManageService.getRptManage(reportId, anObjId);
        if (reportDy == null) {
            return null;
        }
        // Without carry-filter, the source report's own where filters are dropped, and only the
        // clicked values filter the target.
        if (!reportJumpConfigList.get(0).getCarryFilter()) {
            whereFilters = Collections.emptyList();
        }
        // Each clicked field becomes one equality filter when its query field is known.
        List<QFilter> qFilters = getQFilters(reportManageConfigInfo, allFieldData);
        return getJumpFormShowParameter(reportId, reportDy.getString("name"), qFilters, whereFilters);
    }

    /**
     * Each clicked key is mapped to its origin alias, and the filter is built from that alias's
     * query field. Keys with no matching query field are skipped, because getQFilter returns null
     * for them.
     */
    private List<QFilter> getQFilters(ReportManageConfigInfo reportManageConfigInfo, Map<String, String> allFieldData) {
        List<QFilter> qFilters = new ArrayList<>(allFieldData.size());
        // Collectors.toMap throws IllegalStateException on a duplicate key, so query field aliases
        // must be unique.
        Map<String, QueryFieldBo> fieldBoMap =
                reportManageConfigInfo.getAssignObj().getQueryFields().stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        for (Map.Entry<String, String> entry : allFieldData.entrySet()) {
            String originFieldAlias = AnalyseObjectUtil.getOriginFieldAlias(entry.getKey());
            QFilter qFilter = getQFilter(fieldBoMap.get(originFieldAlias), originFieldAlias, entry.getValue());
            if (null != qFilter) {
                qFilters.add(qFilter);
            }
        }
        return qFilters;
    }

    /**
     * Converts the displayed text back to a typed value using the field's value type, control type
     * and enum list, then builds an equality filter on the origin alias. Returns null when the
     * field is unknown.
     */
    private QFilter getQFilter(QueryFieldBo queryFieldBo, String originFieldAlias, String dimValue) {
        if (queryFieldBo == null) {
            return null;
        }
        // Default empty enum list. It is replaced by the parsed JSON list when the field carries
        // enum data.
        List<Map<String, Object>> enumList = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(queryFieldBo.getData())) {
            enumList = SerializationUtils.fromJsonString(queryFieldBo.getData(), List.class);
        }
        Object transferValue = transferValue(dimValue, queryFieldBo.getValueType(), queryFieldBo.getControlType(), enumList);
        // A null value, the text "null" and the empty string all mean a blank cell. Such a cell
        // matches rows where the field is empty or where its parent base-data reference is empty.
        if (transferValue == null || (transferValue instanceof String && (
                HRStringUtils.equals((String) transferValue, "null") || StringUtils.isEmpty(transferValue)))) {
            // Example: for the base-data alias "org.name" this matches rows where org.name is
            // empty or org is empty. For other fields both halves test the same alias.
            return new QFilter(originFieldAlias, "=", QEmptyValue.value)
                    .or(new QFilter(subStringFieldAlias(queryFieldBo, originFieldAlias), "=", QEmptyValue.value));
        } else {
            return new QFilter(originFieldAlias, "=", transferValue);
        }
    }

    /**
     * Opens the preview form in a new main tab. The custom param names set here are the ones
     * addJumpQFilters reads on the other side, so the two must stay in step.
     */
    private FormShowParameter getJumpFormShowParameter(Long reportId, String reportName,
                                                       List<QFilter> qFilters,
                                                       List<String> whereFilters) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrptmc_report_preview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("mark_is_report_jump_view", "true");
        showParameter.setCustomParam("reportId", reportId);
        showParameter.setCustomParam("reportName", reportName);
        showParameter.setCaption(reportName);
        // Carried filters are attached only when non-empty. addJumpQFilters treats a missing param
        // the same as an empty list.
        if (!CollectionUtils.isEmpty(whereFilters)) {
            showParameter.setCustomParam("reportWhereFilters", whereFilters);
        }
        showParameter.setHasRight(true);
        LOGGER.info("ReportJumpConfig_clickLink qfilter: {}", qFilters);
        // QFilter objects travel as serialized strings inside custom params. addJumpQFilters
        // rebuilds them with fromSerializedString.
        List<String> qFilterStrList = qFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList());
        showParameter.setCustomParam("jumpQFilters", qFilterStrList);
        return showParameter;
    }

    /**
     * 明细列表跳转
     *
     * @param clickField
     * @param dataList
     * @param reportManageConfigInfo
     * @param whereFilters
     * @return
     */
    public FormShowParameter clickLink(String clickField, List<Map<String, String>> dataList,
                                       ReportManageConfigInfo reportManageConfigInfo,
                                       List<String> whereFilters) {
        ReportConfigInfo reportConfigInfo = reportManageConfigInfo.getReportConfig();
        List<ReportJumpConfigBo> reportJumpConfigList = reportConfigInfo.getReportJumpConfigList();
        if (reportJumpConfigList == null || reportJumpConfigList.isEmpty()) {
            return null;
        }
        String fieldAlias = clickField; // 明细列表就是原字段
        String pivotAlias = null; // 二维表列表拼接的数值
        if (clickField.contains("\u03b2")) {
            pivotAlias = clickField.substring(0, clickField.indexOf("\u03b2"));
            fieldAlias = clickField.substring(clickField.indexOf("\u03b2") + 1);
        }
        ReportJumpConfigBo currentReportJumpConfig = null;
        // The first config whose rule group contains the field wins. Later configs naming the same
        // field are never used for this click.
        for (ReportJumpConfigBo reportJumpConfigBo : reportJumpConfigList) {
            String[] split = reportJumpConfigBo.getRuleGroup().split(",");
            List<String> groupFields = Arrays.asList(split);
            if (groupFields.contains(fieldAlias)) {
                currentReportJumpConfig = reportJumpConfigBo;
                break;
            }
        }
        // 未配置直接跳转
        if (currentReportJumpConfig == null) {
            return null;
        }
        // Same target lookup as chartClickLink: a null result from getRptManage means no jump.
        long anObjId = Long.parseLong(reportManageConfigInfo.getAssignObj().getAnObj().getId());
        Long reportId = Long.valueOf(currentReportJumpConfig.getJumpReportId());
        DynamicObject reportDy = ReportManageService.getRptManage(reportId, anObjId);
        if (reportDy == null) {
            return null;
        }
        if (!currentReportJumpConfig.getCarryFilter()) {
            whereFilters = Collections.emptyList();
        }
        // Any exception while building filters, such as non-numeric text for an integer or long
        // field, is logged, and the click opens nothing.
        try {
            List<QFilter> qFilters = generateJumpQFilters(currentReportJumpConfig, pivotAlias, dataList, reportManageConfigInfo);
            return getJumpFormShowParameter(reportId, reportDy.getString("name"), qFilters, whereFilters);
        } catch (Exception exception) {
            LOGGER.error("ReportJumpConfigService clickLink error: ", exception);
            return null;
        }

    }

    /**
     * Builds filters from each rule entry of the chosen config. A "field" rule takes its value
     * from the click: from the pivot dimension values when its source is a column field, otherwise
     * from the detail row data. Any other type is a fixed-value rule handled by
     * transferValueQFilter. Entries whose source cannot be resolved add no filter.
     */
    private List<QFilter> generateJumpQFilters(ReportJumpConfigBo currentReportJumpConfig,
                                               String pivotAlias, // 当前点击的数值组合，如男工程师，以拼接的字段编号编码
                                               List<Map<String, String>> dataList,
                                               ReportManageConfigInfo reportManageConfigInfo) {
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        // 源字段映射
        Map<String, FieldInfo> columnMap = reportManageConfigInfo.getColumns().stream().collect(Collectors.toMap(FieldInfo::getNumberAlias, Function.identity()));
        // Per-field clicked values plus origin field metadata, built by transferDataMap.
        Map<String, Map<String, Object>> fieldMap = transferDataMap(dataList, reportManageConfigInfo);
        Map<String, QueryFieldBo> fieldBoMap =
                reportManageConfigInfo.getAssignObj().getQueryFields().stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        for (ReportJumpConfigBo.ReportJumpRuleEntryBo reportJumpRuleEntryBo : currentReportJumpConfig.getJumpRuleEntry()) {
            String type = reportJumpRuleEntryBo.getType();
            String sourceField = reportJumpRuleEntryBo.getSourceField();
            String targetField = reportJumpRuleEntryBo.getTargetField();
            if (HRStringUtils.equals(type, "field")) { // 字段跳转
                FieldInfo colField = columnMap.get(sourceField);
                if (colField != null) { // 是单纯表头字段
                    // A click with no pivot part has no dimension value for a column field, so the
                    // rule is skipped.
                    if (pivotAlias == null) {
                        continue;
                    }
                    // 多维表, 点击数据是，如 女销售，需要找到相应的字符
                    String[] dimValues = pivotAlias.split("\u03b5", -1);
                    //当前点取页面的维度字段是按照参数配置的字段顺序来拼接的，而当前联查配置，可能只配置了表单其中几行或某些行调整了顺序。
                    //需要根据字段来取维度字符
                    int dimValIndex;
                    // The joined values follow the full column order, so the index of the source
                    // column among all columns picks its value. Example: columns [gender, post]
                    // with source post give index 1, so dimValues[1] is used.
                    for (dimValIndex = 0; dimValIndex < reportManageConfigInfo.getColumns().size(); dimValIndex++) {
                        //维度字段
                        String numberAlias = reportManageConfigInfo.getColumns().get(dimValIndex).getNumberAlias();
                        //如果就是找指定的字段
                        if (HRStringUtils.equals(colField.getNumberAlias(), numberAlias)) {
                            break;
                        }
                    }
                    // the complex number of column field everything equals to alias, so fetch the field info by number of column field
                    QueryFieldBo queryFieldBo = fieldBoMap.get(colField.getNumber());
                    String dimValue = dimValues[dimValIndex];
                    // The filter is written against the target field's origin alias, while type
                    // conversion uses the source column's query field.
                    String originFieldAlias = AnalyseObjectUtil.getOriginFieldAlias(targetField);
                    QFilter qFilter = getQFilter(queryFieldBo, originFieldAlias, dimValue);
                    if (null != qFilter) {
                        qFilters.add(qFilter);
                    }
                } else { // 不是，则为DataMap字段
                    // For a row-data source, a field absent from the clicked rows adds no filter.
                    Map<String, Object> fieldDataMap = fieldMap.get(sourceField);
                    if (fieldDataMap == null) {
                        continue;
                    }
                    Set<String> values = (Set<String>) fieldDataMap.get("value"); // 点击的DataMap数值
                    Map<String, Object> originalData = (Map<String, Object>) fieldDataMap.get("originalData"); // 原字段的配置，可能为空，就是用户自定义的列
                    // Columns with neither a matching query field nor a group field have no
                    // originalData and are skipped.
                    if (originalData == null) {
                        continue;
                    }

                    // 分组字段
                    if (originalData.get("isGroupField") != null && (Boolean) originalData.get("isGroupField")) {
                        AnObjGroupField groupField = (AnObjGroupField) originalData.get("groupField");
                        StringBuilder groupItemIdSb = new StringBuilder();
                        for (String value : values) {
                            String groupItemId = AnObjGroupFieldService.getInstance().findGroupItemIdByName(value, groupField);
                            groupItemIdSb.append(groupItemId).append(",");
                        }
                        // 根据设置的值获取过滤条件
                        QFilter groupFieldQFilter = AnObjGroupFieldService.getInstance()
                                .getGroupFieldQFilter(groupItemIdSb.substring(0, groupItemIdSb.length() - 1), groupField);
                        qFilters.add(groupFieldQFilter);
                        continue;
                    }

                    // 如果是普通原字段
                    String valueType = (String) originalData.get("valueType");
                    String controlType = (String) originalData.get("controlType");
                    String data = (String) originalData.get("data");
                    // Enum labels are needed only for combo and checkbox controls in
                    // transferValue; otherwise the list stays empty.
                    List<Map<String, Object>> enumList = Lists.newArrayListWithCapacity(10);
                    if (HRStringUtils.isNotEmpty(data)) {
                        enumList = SerializationUtils.fromJsonString(data, List.class);
                    }
                    List<Object> transferValues = Lists.newArrayListWithCapacity(10);
                    // Every distinct clicked value is converted. Blank cells arrive from
                    // transferDataMap as empty strings.
                    for (String value : values) {
                        Object transferValue = transferValue(value, valueType, controlType, enumList);
                        transferValues.add(transferValue);
                    }
                    String originFieldAlias = AnalyseObjectUtil.getOriginFieldAlias(targetField);
                    QueryFieldBo queryFieldBo = fieldBoMap.get(originFieldAlias);
                    QFilter qFilter;
                    // A single value gets an equality filter, with the same blank handling as
                    // getQFilter. Several values get an "in" filter on the converted list.
                    if (transferValues.size() == 1) {
                        Object value = transferValues.get(0);
                        if (value == null || (value instanceof String && (HRStringUtils.isEmpty((String) value) ||
                                HRStringUtils.equals((String) value, "null")))) {
                            qFilter =  new QFilter(originFieldAlias, "=", QEmptyValue.value)
                                    .or(new QFilter(subStringFieldAlias(queryFieldBo, originFieldAlias), "=", QEmptyValue.value));
                        } else {
                            qFilter =  new QFilter(originFieldAlias, "=", value);
                        }
                    } else {
                        qFilter =  new QFilter(originFieldAlias, "in", transferValues);
                    }
                    qFilters.add(qFilter);
                }
            } else { //值跳转
                // Value rules ignore the clicked data; the fixed value stored in the rule's source
                // field is used instead.
                List<QueryFieldBo> queryFields = reportManageConfigInfo.getAssignObj().getQueryFields();
                List<AnObjGroupField> anObjGroupFields = reportManageConfigInfo.getAssignObj().getAnObjGroupFields();
                transferValueQFilter(qFilters, queryFields, anObjGroupFields, targetField, sourceField);
            }

        }
        return qFilters;
    }

    /**
     * For a base-data query field whose alias contains a dot, the last segment is dropped to reach
     * the parent reference, so "org.name" gives "org". Otherwise, including when queryFieldBo is
     * null, the alias is returned unchanged.
     */
    private String subStringFieldAlias(QueryFieldBo queryFieldBo, String originFieldAlias) {
        if(queryFieldBo != null &&
                AnalyseObjectUtil.isBaseDataType(queryFieldBo.getComplexType()) &&
                originFieldAlias.contains(".")) {
            return originFieldAlias.substring(0, originFieldAlias.lastIndexOf("."));
        }
        return originFieldAlias;
    }

    /**
     * 转成Map<数据映射字段, 值> 的数据，方便
     *
     * @param dataList
     * @param reportManageConfigInfo
     * @return
     */
    private Map<String, Map<String, Object>> transferDataMap(List<Map<String, String>> dataList,
                                                             ReportManageConfigInfo reportManageConfigInfo) {
        // Empty data returns an empty map, so every row-data rule in generateJumpQFilters is then
        // skipped.
        Map<String, Map<String, Object>> finalMap = Maps.newHashMapWithExpectedSize(16);
        if (dataList.isEmpty()) {
            return finalMap;
        }
        Map<String, QueryFieldBo> queryFieldBoMap =
                reportManageConfigInfo.getAssignObj().getQueryFields().stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, Function.identity()));
        Map<String, AnObjGroupField> anObjGroupFieldMap =
                reportManageConfigInfo.getAssignObj().getAnObjGroupFields().stream().collect(Collectors.toMap(AnObjGroupField::getNumber, Function.identity()));
        // Field keys are taken from the first row only. removeIf on keySet deletes the "No" entry
        // from that row's map itself, not just from a copy.
        Set<String> fieldAliasSet = dataList.get(0).keySet();
        fieldAliasSet.removeIf(field -> HRStringUtils.equals(field, "No"));
        for (String fieldAliasKey : fieldAliasSet) {
            // 将字段名称编号转编码
            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
            Set<String> values = Sets.newHashSetWithExpectedSize(16);
            for (Map<String, String> dataMap : dataList) {
                // Each cell holds JSON whose "value" member is used when it is a string. Missing
                // cells, empty cells and non-string values all become "". Since values is a set,
                // rows "a", "a" and empty give {a, ""}.
                String valueStr = dataMap.get(fieldAliasKey);
                // 有可能值为空 ，因为查的是交集
                String value = "";
                if (HRStringUtils.isNotEmpty(valueStr)) {
                    Map<String, Object> valueMap = SerializationUtils.fromJsonString(valueStr, Map.class);
                    Object valueObj = valueMap.get("value");
                    if (valueObj instanceof String) {
                        value = valueObj.toString();
                    }
                }
                values.add(value);
            }
            resultMap.put("value",values);
            String originFieldAlias = AnalyseObjectUtil.getOriginFieldAlias(fieldAliasKey);
            // Only the part before the first "!" is used as the query-field alias, so "age!1"
            // looks up "age".
            if (originFieldAlias.contains("!")) {
                originFieldAlias = originFieldAlias.split("!")[0];
            }
            QueryFieldBo queryFieldBo = queryFieldBoMap.get(originFieldAlias);
            if (queryFieldBo != null) { // 原字段存在
                Map<String, Object> originDataMap = Maps.newHashMapWithExpectedSize(16);
                originDataMap.put("valueType", queryFieldBo.getValueType());
                originDataMap.put("controlType", queryFieldBo.getControlType());
                originDataMap.put("data", queryFieldBo.getData());
                resultMap.put("originalData", originDataMap);
            }

            // 是否为分组字段
            AnObjGroupField groupField = anObjGroupFieldMap.get(originFieldAlias);
            // Checked after the query field, so a group field with the same alias replaces that
            // originalData with its group marker.
            if (groupField != null) {
                Map<String, Object> originDataMap = Maps.newHashMapWithExpectedSize(16);
                originDataMap.put("isGroupField", true);
                originDataMap.put("groupField", groupField);
                resultMap.put("originalData", originDataMap);
            }
            finalMap.put(fieldAliasKey, resultMap);
        }
        return finalMap;
    }


    /**
     * 设置跳转源字段名称
     *
     * @param reportJumpConfigList
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean setJumpRuleSourceFieldDisplayName(List<ReportJumpConfigBo> reportJumpConfigList,
                                                  ReportManageConfigInfo reportManageConfigInfo) {
        // Removes configs whose target report no longer exists or belongs to another analysis
        // object, and returns true when any were removed. For value rules on base-data name or
        // number fields, it also fills the display name by looking up the names of the stored ids.
        if (reportJumpConfigList == null || reportJumpConfigList.isEmpty()) {
            return false;
        }
        boolean hasNotExistReportId = false;
        List<QueryFieldBo> queryFields = reportManageConfigInfo.getAssignObj().getQueryFields();
        Map<String, QueryFieldBo> queryFieldMap =
                queryFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field->field));

        // All target ids are fetched in one query rather than one query per config.
        List<Long> targetReportIds =
                reportJumpConfigList.stream().map(config -> Long.valueOf(config.getJumpReportId())).collect(Collectors.toList());
        // 跳转目标报表不存在或分析对象不同时，移除该跳转配置
        HRBaseServiceHelper reportHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObjectCollection reportDys = reportHelper.queryOriginalCollection("id, anobjid.id", new QFilter[]{new QFilter("id", "in", targetReportIds)});
        Map<Long, Long> existReportToAnObjIdMap =
                reportDys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("anobjid.id")));
        // 当前分析对象
        long anObjId = Long.parseLong(reportManageConfigInfo.getAssignObj().getAnObj().getId());
        for (Iterator<ReportJumpConfigBo> iterator = reportJumpConfigList.iterator(); iterator.hasNext(); ) {
            ReportJumpConfigBo reportJumpConfigBo = iterator.next();
            Long jumpReportId = Long.valueOf(reportJumpConfigBo.getJumpReportId());
            Long jumpReportAnObjId = existReportToAnObjIdMap.get(jumpReportId);
            // The null check comes first because comparing with the primitive anObjId unboxes
            // jumpReportAnObjId.
            if (jumpReportAnObjId == null || anObjId != jumpReportAnObjId) { // 跳转报表id不存在或者分析对象不同
                iterator.remove();
                hasNotExistReportId = true;
                continue;
            }

            List<ReportJumpConfigBo.ReportJumpRuleEntryBo> jumpRuleEntry = reportJumpConfigBo.getJumpRuleEntry();
            for (ReportJumpConfigBo.ReportJumpRuleEntryBo reportJumpRuleEntryBo : jumpRuleEntry) {
                String targetField = reportJumpRuleEntryBo.getTargetField();
                String originTargetField = AnalyseObjectUtil.getOriginFieldAlias(targetField);
                QueryFieldBo queryFieldBo = queryFieldMap.get(originTargetField);
                // Runs once per entry: an entry that already has a display name is left as it is.
                if (HRStringUtils.equals(reportJumpRuleEntryBo.getType(), "value") &&
                        HRStringUtils.isEmpty(reportJumpRuleEntryBo.getSourceFieldDisplayName()) && // 还没查过
                        queryFieldBo != null &&
                        AnalyseObjectUtil.isBaseDataType(queryFieldBo.getComplexType()) && // 基础资料字段
                        (queryFieldBo.getFieldAlias().endsWith(".name") || queryFieldBo.getFieldAlias().endsWith(".number"))
                ) {
                    // 查base id
                    String dataId = reportJumpRuleEntryBo.getSourceField();
                    String baseDataNum = queryFieldBo.getBaseDataNum();
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataNum);
                    List<Object> idValues = Lists.newArrayListWithCapacity(10);
                    if (dataId.contains(",")) {
                        String[] dataIds = dataId.split(",");
                        for (String id : dataIds) {
                            Object idValue = getIdValue(id, dataEntityType);
                            idValues.add(idValue);
                        }
                    } else {
                        Object idValue = getIdValue(dataId, dataEntityType);
                        idValues.add(idValue);
                    }
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataNum);
                    // Names are joined with commas in the order the query returns them. If no
                    // record matches, the display name stays unset.
                    DynamicObject[] dys = helper.queryOriginalArray("name", new QFilter[]{new QFilter("id", "in", idValues)});
                    StringBuilder nameSb = new StringBuilder();
                    Arrays.stream(dys).map(dy -> dy.getString("name")).forEach(name -> nameSb.append(name).append(','));
                    if (nameSb.length() > 0) {
                        reportJumpRuleEntryBo.setSourceFieldDisplayName(nameSb.substring(0, nameSb.length() - 1));
                    }
                }
            }
        }
        return hasNotExistReportId;
    }


    /**
     * Parses the id to Long when the entity's primary key is long or Long; other key types keep
     * the string. Long.valueOf throws NumberFormatException on non-numeric text.
     */
    private Object getIdValue(String id, MainEntityType dataEntityType) {
        Class<?> propertyType = dataEntityType.getPrimaryKey().getPropertyType();
        Object idVal = id;
        if (propertyType == Long.class || propertyType == long.class) {
            idVal = Long.valueOf(id);
        }
        return idVal;
    }

    /***
     * 根据字段的值类型和控件类型转换字符串回原值
     *
     * @param value
     * @param valueType
     * @param controlType
     * @param enumList
     * @return
     */
    public Object transferValue(String value, String valueType, String controlType, List<Map<String, Object>> enumList) {
        if (HRStringUtils.equals(controlType, FieldControlType.COMBO.getValue()) ||
                HRStringUtils.equals(controlType, FieldControlType.MUL_COMBO.getValue()) ||
                HRStringUtils.equals(controlType, FieldControlType.CHECKBOX.getValue())
        ) {
            // 枚举值，找value
            String currentLang = RequestContext.get().getLang().name();
            Optional<Map<String, Object>> enumItemOp = enumList.stream()
                    .filter(enumItem -> {
                        // Each enum item's "name" is a map from language code to label. An item
                        // matches only when its label for the current language equals the text.
                        Map<String, String> map = (Map<String, String>) enumItem.get("name");
                        Optional<Map.Entry<String, String>> any = map.entrySet().stream().filter(entry -> HRStringUtils.equals(currentLang, entry.getKey())).findAny();
                        return any.filter(stringStringEntry -> HRStringUtils.equals(stringStringEntry.getValue(), value)).isPresent();
                    }).findAny();
            if (enumItemOp.isPresent()) {
                return enumItemOp.get().get("value");
            }
            return value;
        } else {
            // 不是枚举值
            DataTypeEnum valueTypeEnum = DataTypeEnum.of(valueType);
            switch (valueTypeEnum) {
                case INTEGER:
                    if (HRStringUtils.isNotEmpty(value)) {
                        // Integer.valueOf throws NumberFormatException on non-numeric text;
                        // Long.valueOf below does the same.
                        return Integer.valueOf(value);
                    } else {
                        return null;
                    }
                case LONG:
                    if (HRStringUtils.isNotEmpty(value)) {
                        return Long.valueOf(value);
                    } else {
                        return null;
                    }
                case STRING:
                case LOCALESTRING:
                    return value;
                case DATETIME:
                    if (HRStringUtils.isNotEmpty(value)) {
                        // Unparsable dates give null, which getQFilter and generateJumpQFilters
                        // treat as a blank cell.
                        try {
                            return HRDateTimeUtils.parseDate(value);
                        } catch (Exception e) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                case BOOLEAN:
                    if (HRStringUtils.isNotEmpty(value)) {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text gives false.
                        return Boolean.valueOf(value);
                    } else {
                        return null;
                    }
                // 其它类型按原字符串返回
                default:
                    return value;
            }
        }
    }

    /**
     * 根据目标字段查出原字段，找类型，然后跳转过滤
     *
     * @param qFilters            qFilters
     * @param queryFields         queryFields
     * @param anObjGroupFields    anObjGroupFields
     * @param targetField         targetField
     * @param sourceField         sourceField
     */
    private void transferValueQFilter(List<QFilter> qFilters, List<QueryFieldBo> queryFields,
                                      List<AnObjGroupField> anObjGroupFields,
                                      String targetField, String sourceField) {
        // Query fields are tried first. Group fields are consulted when no query field has the
        // alias, or when a date value fails to parse.
        String originTargetField = AnalyseObjectUtil.getOriginFieldAlias(targetField);
        // 目标字段查不到，则目标字段有可能是分组字段
        Optional<QueryFieldBo> sourceFieldOp =
                queryFields.stream().filter(field -> HRStringUtils.equals(originTargetField, field.getFieldAlias())).findAny();
        if (sourceFieldOp.isPresent()) {
            QueryFieldBo sourceFieldBo = sourceFieldOp.get();
            // For date fields the source holds "start,end", which becomes a range with both ends
            // inclusive. A parse failure or a missing end is logged and falls through to the
            // group-field lookup.
            if (HRStringUtils.equals(sourceFieldBo.getValueType(), DataTypeEnum.DATETIME.getDataTypeKey())) {
                String[] dateValSp = sourceField.split(",");
                try {
                    Date startDate = HRDateTimeUtils.parseDate(dateValSp[0]);
                    Date endDate = HRDateTimeUtils.parseDate(dateValSp[1]);
                    qFilters.add(new QFilter(originTargetField, ">=", startDate).and(originTargetField, "<=", endDate));
                    return;
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            } else if (AnalyseObjectUtil.isBaseDataType(sourceFieldBo.getComplexType()) &&
                    (sourceFieldBo.getFieldAlias().endsWith(".name") || sourceFieldBo.getFieldAlias().endsWith(".number"))
            ) {
                // The stored ids are converted to the base-data entity's primary key type before
                // filtering.
                String baseDataNum = sourceFieldBo.getBaseDataNum();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataNum);
                List<Object> idValues = Lists.newArrayListWithCapacity(10);
                if (sourceField.contains(",")) {
                    String[] dataIds = sourceField.split(",");
                    for (String id : dataIds) {
                        Object idValue = getIdValue(id, dataEntityType);
                        idValues.add(idValue);
                    }
                } else {
                    Object idValue = getIdValue(sourceField, dataEntityType);
                    idValues.add(idValue);
                }
                // id字段在 number 或 name 的父级
                String idFieldAlias = originTargetField.substring(0, originTargetField.lastIndexOf(".")) + ".id";
                qFilters.add(new QFilter(idFieldAlias, "in", idValues));
                return;
            } else {
                // Any other field type is compared to the stored text unchanged.
                qFilters.add(new QFilter(originTargetField, "=", sourceField));
                return;
            }
        }
        // A value rule whose target matches neither a query field nor a group field adds no
        // filter.
        Optional<AnObjGroupField> anObjGroupFieldOp = anObjGroupFields.stream().filter(field -> HRStringUtils.equals(originTargetField, field.getNumber())).findAny();
        if (anObjGroupFieldOp.isPresent()) {
            QFilter groupFieldQFilter = AnObjGroupFieldService.getInstance().getGroupFieldQFilter(sourceField, anObjGroupFieldOp.get());
            qFilters.add(groupFieldQFilter);
        }

    }


    /**
     * 根据分析对象查询报表
     *
     * @param anObjId anObjId
     * @return report
     */
    public List<Map<String, Object>> queryReportsByAnObjId(long anObjId) {
        // Lists every report of the analysis object. The id is given as a string and the name as a
        // locale string.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject[] reportDys = helper.query("id, number, name", new QFilter[]{new QFilter("anobjid", "=", anObjId)});
        List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(reportDys.length);
        for (DynamicObject reportDy : reportDys) {
            Map<String, Object> reportMap = Maps.newHashMapWithExpectedSize(3);
            reportMap.put("id", reportDy.getString("id"));
            reportMap.put("number", reportDy.getString("number"));
            reportMap.put("name", reportDy.getLocaleString("name"));
            result.add(reportMap);
        }
        return result;
    }

    /**
     * 配置跳转配置
     *
     * @param workRptId workRptId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public List<ReportJumpConfigBo> queryReportJumpConfig(long workRptId) {
        // Loads the work report's configs with their rule entries, then sorts them by stored index
        // so the order matches what saveReportJumpConfig wrote.
        DynamicObject[] reportJumpConfigDys = jumpConfigHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("workrpt", "=", workRptId)});
        List<ReportJumpConfigBo> reportJumpConfigBos = Lists.newArrayListWithExpectedSize(reportJumpConfigDys.length);
        for (DynamicObject reportJumpConfigDy : reportJumpConfigDys) {
            ReportJumpConfigBo reportJumpConfigBo = new ReportJumpConfigBo();
            reportJumpConfigBo.setId(reportJumpConfigDy.getString("id"));
            reportJumpConfigBo.setReportId(reportJumpConfigDy.getDynamicObject("report").getString("id"));
            reportJumpConfigBo.setCarryFilter(reportJumpConfigDy.getBoolean("carryfilter"));
            reportJumpConfigBo.setRuleGroup(reportJumpConfigDy.getString("rulegroup"));
            reportJumpConfigBo.setIndex(reportJumpConfigDy.getInt("index"));
            DynamicObject jumpReportDy = reportJumpConfigDy.getDynamicObject("jumpreport");
            // A config without a target report gets "0", so later Long.valueOf calls always
            // receive a number.
            if (jumpReportDy != null) {
                reportJumpConfigBo.setJumpReportId(reportJumpConfigDy.getDynamicObject("jumpreport").getString("id"));
            } else {
                reportJumpConfigBo.setJumpReportId("0");
            }
            DynamicObjectCollection jumpRuleCol = reportJumpConfigDy.getDynamicObjectCollection("jumpruleentry");
            List<ReportJumpConfigBo.ReportJumpRuleEntryBo> jumpRuleEntry = Lists.newArrayListWithExpectedSize(jumpRuleCol.size());
            for (DynamicObject jumpRuleDy : jumpRuleCol) {
                ReportJumpConfigBo.ReportJumpRuleEntryBo jumpRuleEntryBo = new ReportJumpConfigBo.ReportJumpRuleEntryBo();
                jumpRuleEntryBo.setId(jumpRuleDy.getString("id"));
                jumpRuleEntryBo.setType(jumpRuleDy.getString("type"));
                jumpRuleEntryBo.setSourceField(jumpRuleDy.getString("sourcefield"));
                jumpRuleEntryBo.setTargetField(jumpRuleDy.getString("targetfield"));
                jumpRuleEntry.add(jumpRuleEntryBo);
            }
            reportJumpConfigBo.setJumpRuleEntry(jumpRuleEntry);
            reportJumpConfigBos.add(reportJumpConfigBo);
        }
        // 按index排序
        reportJumpConfigBos = reportJumpConfigBos.stream().sorted(Comparator.comparing(ReportJumpConfigBo::getIndex)).collect(Collectors.toList());
        return reportJumpConfigBos;
    }

    public void saveReportJumpConfig(long reportId, long workRptId, List<ReportJumpConfigBo> reportJumpConfigBos) {
        // Replace-all save: the work report's existing configs are deleted first, so a null or
        // empty list just clears them.
        jumpConfigHelper.deleteByFilter(new QFilter[]{new QFilter("workrpt", "=", workRptId)});
        if (reportJumpConfigBos == null || reportJumpConfigBos.isEmpty()) {
            return;
        }
        // Indexes are numbered from 1 in list order, which queryReportJumpConfig later sorts by.
        int index = 1;
        DynamicObjectCollection addCol = new DynamicObjectCollection();
        for (ReportJumpConfigBo reportJumpConfigBo : reportJumpConfigBos) {
            DynamicObject newDy = jumpConfigHelper.generateEmptyDynamicObject();
            newDy.set("report", reportId);
            newDy.set("workrpt", workRptId);
            setJumpConfigValue(newDy, index++, reportJumpConfigBo);
            addCol.add(newDy);
        }
        jumpConfigHelper.save(addCol);
    }

    @ExcludeFromJacocoGeneratedReport
    private void setJumpConfigValue(DynamicObject dy, int index, ReportJumpConfigBo reportJumpConfigBo) {
        dy.set("index", index);
        dy.set("rulegroup", reportJumpConfigBo.getRuleGroup());
        // Long.valueOf throws NumberFormatException on non-numeric ids. Configs loaded without a
        // target carry "0" here.
        dy.set("jumpreport", Long.valueOf(reportJumpConfigBo.getJumpReportId()));
        dy.set("carryfilter", reportJumpConfigBo.getCarryFilter());
        // A fresh entry collection holds the rule rows, so no old rule entries are carried over
        // into the new record.
        DynamicObjectCollection newJumpRuleCol = jumpConfigHelper.generateEmptyEntryCollection(dy, "jumpruleentry");
        for (ReportJumpConfigBo.ReportJumpRuleEntryBo reportJumpRuleEntryBo : reportJumpConfigBo.getJumpRuleEntry()) {
            DynamicObject newJumpRuleDy = jumpConfigHelper.generateEmptyEntryDynamicObject("jumpruleentry");
            newJumpRuleDy.set("type", reportJumpRuleEntryBo.getType());
            newJumpRuleDy.set("sourcefield", reportJumpRuleEntryBo.getSourceField());
            newJumpRuleDy.set("targetfield", reportJumpRuleEntryBo.getTargetField());
            newJumpRuleCol.add(newJumpRuleDy);
        }
        dy.set("jumpruleentry", newJumpRuleCol);
    }


}
