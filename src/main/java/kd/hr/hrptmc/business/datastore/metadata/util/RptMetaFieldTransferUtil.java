/*
 * Converts several kinds of report and analysis-object field descriptions into report metadata
 * field contents. The kinds are report-design fields, query fields, calculated fields, pivot index
 * fields and group fields. Each conversion also appends an RptMetaFieldMap per produced field to a
 * list owned by the caller, linking the source field to its metadata number, column name, length,
 * control type and storage type. Numbering starts at the given index: the n-th output is numbered
 * field plus n and its column is f plus that number, and each field takes one id from
 * ID.genStringIds. Before conversion, the query-field paths append id fields for base data name or
 * number fields and for each join entity, and the report path folds duplicate fields onto one
 * shared column. The control type or value type picks a RptEntityMetaFieldContent factory,
 * getFieldType turns the content into a physical column type, and unsupported types raise
 * KDBizException.
 */
package kd.hr.hrptmc.business.datastore.metadata.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.model.report.DayTypeEnum;
import kd.hr.hbp.common.model.report.MonthTypeEnum;
import kd.hr.hbp.common.model.report.QuarterTypeEnum;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnObjEnumFieldHandler;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.calfield.CalculateFieldMaxLengthService;
import kd.hr.hrptmc.business.common.DateTimeFieldTimeZoneUtil;
import kd.hr.hrptmc.business.datastore.metadata.model.RptEntityMetaFieldContent;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.datastore.physicaltable.PhysicalTableHandler;
import kd.hr.hrptmc.business.datastore.physicaltable.model.DataStoreTableBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreType;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.PivotIndexFieldBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * Only static helpers; apart from the logger there is no state, so every call works only on the
 * lists and objects passed in.
 */
public class RptMetaFieldTransferUtil {


    private static final Log LOGGER = LogFactory.getLog(RptMetaFieldTransferUtil.class);

    /**
     * 将 valuemapitem 转换为报表元数据实体字段的下拉字段内容
     */
    public static List<RptEntityMetaFieldContent.ComboItemContent> comboItemsToComboItemContents(List<ValueMapItem> comboItems) {
        // The counter sits in an AtomicInteger because the lambda cannot reassign a local; items
        // get indexes 0, 1, 2 in list order, and the caption is the locale value of each item's
        // name.
        AtomicInteger index = new AtomicInteger();
        return comboItems.stream().map(item -> {
            RptEntityMetaFieldContent.ComboItemContent comboItemContent = new RptEntityMetaFieldContent.ComboItemContent();
            comboItemContent.setCaption(item.getName().getLocaleValue());
            comboItemContent.setIndex(index.getAndIncrement());
            comboItemContent.setValue(item.getValue());
            return comboItemContent;
        }).collect(Collectors.toList());
    }

    /**
     * Same conversion as comboItemsToComboItemContents, but for enum items from
     * AnObjEnumFieldHandler; indexes restart at 0 on every call, so an item's index is its
     * position in enumItems.
     */
    public static List<RptEntityMetaFieldContent.ComboItemContent> anObjEnumItemsToComboItemContents(List<AnObjEnumFieldHandler.AnObjEnumItem> enumItems) {
        AtomicInteger index = new AtomicInteger();
        return enumItems.stream().map(item -> {
            RptEntityMetaFieldContent.ComboItemContent comboItemContent = new RptEntityMetaFieldContent.ComboItemContent();
            comboItemContent.setCaption(item.getName().getLocaleValue());
            comboItemContent.setIndex(index.getAndIncrement());
            comboItemContent.setValue(item.getValue());
            return comboItemContent;
        }).collect(Collectors.toList());
    }

    /**
     * 根据分析对象字段信息构造元数据实体字段内容
     *
     * @param index                起始位置
     * @param anObjId              分析对象id
     * @param reportFieldInfoList  分析对象字段
     * @param metaFieldMapList     元数据字段映射列表，转换过程把转换完的字段映射关系实体填充到这个集合
     * @return rptEntityMetaField list
     */
    public static List<RptEntityMetaFieldContent> fieldInfoToEntityMetaFields(
            int index, long anObjId, List<FieldInfo> reportFieldInfoList, List<RptMetaFieldMap> metaFieldMapList) {

        // One MainEntityTypeUtil is created here and handed to every helper below, so all entity
        // type lookups in this conversion go through the same object.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

        // Works on a copy, so the additions and removals below do not change the caller's list;
        // the FieldInfo objects themselves are shared and still get their control type changed in
        // the loop.
        List<FieldInfo> fieldInfoList = new ArrayList<>(reportFieldInfoList);
        // Join-entity id fields are appended before the duplicate passes, so those passes also see
        // them: a join id with the same number and alias as an existing field is removed, but its
        // alias stays in joinEntityIdFields, and the existing field is then treated as a join id
        // field.
        Set<String> joinEntityIdFields = addJoinEntityIdFieldForReport(anObjId, fieldInfoList);
        // Fields repeated in both number and number alias are dropped here; fields that share only
        // the number are pulled out on the next line and later mapped onto the column of their
        // first occurrence by setRepeatFieldMap.
        handleRepeatReportField(fieldInfoList);
        List<FieldInfo> repeatFieldList = getRepeatFieldList(fieldInfoList);
        // Base data id fields are added after both duplicate passes, so they never land in
        // repeatFieldList; the existence check inside also sees the join id fields added above.
        addBaseDataIdFieldForReport(fieldInfoList, mainEntityTypeUtil);
        // One id per field in the final list; a field skipped for its source takes no id, so ids
        // at the end of the array can stay unused.
        String[] idStrArr = ID.genStringIds(fieldInfoList.size());
        List<RptEntityMetaFieldContent> metaFieldList = Lists.newArrayListWithCapacity(fieldInfoList.size());
        AnObjEnumFieldHandler enumFieldHandler = new AnObjEnumFieldHandler(anObjId, mainEntityTypeUtil);

        // Fetched once per call and keyed by calculated field number; only the calculated-field
        // branch reads it.
        Map<String, Integer> calFieldMaxLenMap = CalculateFieldMaxLengthService.getInstance().getCalFieldMaxLenForAnObj(anObjId);

        String userTimeZone = DateTimeFieldTimeZoneUtil.getUserTimeZone();
        int idIndex = 0;
        for (FieldInfo fieldInfo : fieldInfoList) {
            // Example: with index 5 the field is numbered field5 and its column is ffield5; the
            // base data branch later turns the column into ffield5id.
            String fieldNumber = "field" + index;
            String fieldName = "f" + fieldNumber;
            // Every id field is forced to BASE_DATA here, including the join-entity ids that were
            // added as BIGINT. It is then built by the base data branch and stored as VARCHAR or
            // BIGINT depending on its id type.
            if (fieldInfo.getNumber().endsWith(".id")
                    || HRStringUtils.equals(fieldInfo.getNumber(), "id")) {
                //id字段修改为基础资料类型
                fieldInfo.setControlType(FieldControlType.BASE_DATA.getValue());
            }
            // Dimension count fields become INTEGER whatever type they were recorded with, so they
            // get integer content and an INT column.
            if (fieldInfo.getNumber().startsWith("RPTDIMCOUNT_")) {
                //维度计数字段改为整数类型
                fieldInfo.setControlType(FieldControlType.INTEGER.getValue());
            }
            RptEntityMetaFieldContent fieldContent;
            String id = idStrArr[idIndex];
            String fieldSrc = fieldInfo.getFieldSrc();
            // Source 0 is a query field and source 1 a calculated field. Any other source is
            // skipped without advancing index or idIndex, so the next field takes the same number
            // and the same id.
            if (HRStringUtils.equals(fieldSrc, "0")) {
                QueryFieldBo queryFieldBo = fieldInfoToQueryField(fieldInfo, userTimeZone,
                        mainEntityTypeUtil);
                // Aliases containing ! are rewritten into string combos before content is built,
                // so they take the COMBO branch and get a fixed length of 20.
                handleReportDateSplitField(queryFieldBo);
                boolean isJoinEntityIdField = joinEntityIdFields.contains(queryFieldBo.getFieldAlias());
                fieldContent = getFieldContentByQueryField(id, fieldNumber, fieldName,
                        queryFieldBo, isJoinEntityIdField, enumFieldHandler, mainEntityTypeUtil);
                metaFieldList.add(fieldContent);
            } else if (HRStringUtils.equals(fieldSrc, "1")) {
                CalculateFieldBo calculateFieldBo = fieldInfoToCalculateField(fieldInfo);
                fieldContent = getFieldContentByCalculateFieldBo(id, fieldNumber, fieldName,
                        calculateFieldBo, calFieldMaxLenMap);
                metaFieldList.add(fieldContent);
            } else {
                // 其他来源的字段跳过
                continue;
            }
            // Only the mapping's metadata number gets .id appended, for example field5.id; the
            // content built above keeps field5.
            if (fieldInfo.getNumber().endsWith(".id")
                    || HRStringUtils.equals(fieldInfo.getNumber(), "id")) {
                fieldNumber = fieldNumber + ".id";
            }
            // The column name is read back from the built content rather than the local fieldName,
            // because the base data branch passes a name with id appended.
            RptMetaFieldMap rptMetaFieldMap = new RptMetaFieldMap(fieldInfo.getNumber(),
                    fieldInfo.getNumberAlias(), fieldNumber, fieldContent.getFieldName(),
                    fieldContent.getMaxLength(), fieldContent.getControlType(), getFieldType(fieldContent).getType());
            metaFieldMapList.add(rptMetaFieldMap);
            index++;
            idIndex++;
        }

        // Must run after the loop, since repeated fields copy the mappings of their first
        // occurrences.
        setRepeatFieldMap(repeatFieldList, metaFieldMapList);

        return metaFieldList;
    }

    /**
     * Removes, in place through the iterator, each field whose number alias and number were both
     * seen before. Example: for (a, x), (a, x), (b, x) only the second entry is removed, because
     * the third has a new alias. Both sets take every value, even when only one of the two
     * repeats.
     */
    private static void handleRepeatReportField(List<FieldInfo> reportFieldInfoList) {
        Set<String> numberAliasSet = Sets.newHashSetWithExpectedSize(reportFieldInfoList.size());
        Set<String> fieldAliasSet = Sets.newHashSetWithExpectedSize(reportFieldInfoList.size());
        Iterator<FieldInfo> iterator = reportFieldInfoList.iterator();
        while (iterator.hasNext()) {
            FieldInfo next = iterator.next();
            String numberAlias = next.getNumberAlias();
            String number = next.getNumber();
            boolean numberAliasRepeat = !numberAliasSet.add(numberAlias);
            boolean fieldAliasRepeat = !fieldAliasSet.add(number);
            if (numberAliasRepeat && fieldAliasRepeat) {
                iterator.remove();
            }
        }
    }

    /**
     * The segment after the first ! selects the split date type. Quarter, month and day types, in
     * both SN_ and FN_ variants, load their enum values mapped to captions; for any other type the
     * map stays empty and the field is left unchanged.
     */
    private static void handleReportDateSplitField(QueryFieldBo queryFieldBo) {
        if (queryFieldBo.getFieldAlias().contains("!")) {
            String[] dateSplit = queryFieldBo.getFieldAlias().split("!");
            SplitDateTypeEnum splitDateType = SplitDateTypeEnum.getEnum(dateSplit[1]);
            Map<String, String> allEnum = Maps.newHashMapWithExpectedSize(10);
            switch (splitDateType) {
                case SN_QUARTER:
                case FN_QUARTER:
                    // getAllEnumData(true) supplies the values, and getEnum gives the string
                    // stored as each value's caption.
                    List<String> allEnumData = QuarterTypeEnum.getAllEnumData(true);
                    allEnumData.forEach(enumVal -> {
                        String s = allEnum.put(enumVal, QuarterTypeEnum.getEnum(enumVal));
                    });
                    break;
                case SN_MONTH:
                case FN_MONTH:
                    allEnumData = MonthTypeEnum.getAllEnumData(true);
                    allEnumData.forEach(enumVal -> {
                        String s = allEnum.put(enumVal, MonthTypeEnum.getEnum(enumVal));
                    });
                    break;
                case SN_DAY:
                case FN_DAY:
                    allEnumData = DayTypeEnum.getAllEnumData(true);
                    allEnumData.forEach(enumVal -> {
                        String s = allEnum.put(enumVal, DayTypeEnum.getEnum(enumVal));
                    });
                    break;
                default:
                    break;
            }
            // Each entry becomes a ValueMapItem with an empty first argument, the enum value as
            // value and the caption wrapped in a LocaleString.
            if (!allEnum.isEmpty()) {
                setQueryFieldToEnumType(queryFieldBo, allEnum.entrySet().stream().map(entry -> new ValueMapItem("", entry.getKey(), new LocaleString(entry.getValue()))).collect(Collectors.toList()));
            }
        }
    }

    /**
     * Turns the field into a string-valued COMBO and stores the items as JSON in data;
     * getComboItemContents later deserializes that JSON instead of asking the enum handler.
     */
    private static void setQueryFieldToEnumType(QueryFieldBo queryFieldBo, List<ValueMapItem> comboItems) {
        queryFieldBo.setControlType(FieldControlType.COMBO.getValue());
        queryFieldBo.setValueType(DataTypeEnum.STRING.getDataTypeKey());
        queryFieldBo.setData(SerializationUtils.toJsonString(comboItems));
    }

    /**
     * 根据分析对象查询字段信息构造元数据实体字段内容
     *
     * @param index                起始位置
     * @param anObjId              分析对象id
     * @param queryFieldBoList     分析对象查询字段
     * @param metaFieldMapList     元数据字段映射列表，转换过程把转换完的字段映射关系实体填充到这个集合
     * @return rptEntityMetaField list
     */
    public static List<RptEntityMetaFieldContent> anObjQueryFieldsToEntityMetaFields(
            int index, long anObjId, List<QueryFieldBo> queryFieldBoList, List<RptMetaFieldMap> metaFieldMapList) {

        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

        // Unlike the report path, the caller's list is extended in place. Base data ids are added
        // before join ids, so a join id whose alias a base data id already took is skipped and is
        // not marked as a join id field.
        addBaseDataIdFieldForAnObj(queryFieldBoList);
        Set<String> joinEntityIdFieldAliasSet = addJoinEntityIdFieldForAnObj(anObjId, queryFieldBoList);
        // Ids are generated after both additions, so the added fields get ids too.
        String[] idStrArr = ID.genStringIds(queryFieldBoList.size());
        List<RptEntityMetaFieldContent> metaFieldList = Lists.newArrayListWithCapacity(queryFieldBoList.size());
        int idIndex = 0;
        // The enum handler is built from the first field's own anObjId, not from the anObjId
        // parameter, so the list must hold at least one entry after the additions or get(0)
        // throws.
        AnObjEnumFieldHandler enumFieldHandler = new AnObjEnumFieldHandler(Long.parseLong(queryFieldBoList.get(0).getAnObjId()), mainEntityTypeUtil);
        for (QueryFieldBo queryFieldBo : queryFieldBoList) {
            String fieldNumber = "field" + index;
            String fieldName = "f" + fieldNumber;
            RptEntityMetaFieldContent fieldContent;
            // Join ids added above as BIGINT are switched to BASE_DATA here as well.
            if (queryFieldBo.getFieldAlias().endsWith(".id")
                    || HRStringUtils.equals(queryFieldBo.getFieldAlias(), "id")) {
                // 基础资料id的字段类型设置为基础资料类型，下面根据字段类型来处理报表的取值方式
                queryFieldBo.setControlType(FieldControlType.BASE_DATA.getValue());
            }
            String id = idStrArr[idIndex];
            boolean isJoinEntityIdField = joinEntityIdFieldAliasSet.contains(queryFieldBo.getFieldAlias());

            // Every entry is converted with no source filter, so index and idIndex advance exactly
            // once per field.
            fieldContent = getFieldContentByQueryField(id, fieldNumber, fieldName, queryFieldBo, isJoinEntityIdField, enumFieldHandler, mainEntityTypeUtil);
            metaFieldList.add(fieldContent);
            if (queryFieldBo.getFieldAlias().endsWith(".id")
                    || HRStringUtils.equals(queryFieldBo.getFieldAlias(), "id")) {
                fieldNumber = fieldNumber + ".id";
            }
            // Query fields carry no number alias, so null is stored. The column name is read back
            // from the content, whose base data variant was given the name with id appended.
            RptMetaFieldMap rptMetaFieldMap = new RptMetaFieldMap(queryFieldBo.getFieldAlias(), null, fieldNumber, fieldContent.getFieldName(), fieldContent.getMaxLength(), fieldContent.getControlType(), getFieldType(fieldContent).getType());
            metaFieldMapList.add(rptMetaFieldMap);
            index++;
            idIndex++;
        }

        return metaFieldList;
    }

    /**
     * Maps the content's control type to a physical column type: for example TEXT gives NVARCHAR,
     * COMBO gives VARCHAR, TIME gives INT and CHECKBOX gives CHAR. Base data kinds depend on
     * baseDataIdType: exactly string gives VARCHAR, anything else, including empty, gives BIGINT.
     * Any other control type throws KDBizException with the localized unsupported-type message.
     */
    public static ReportDataStoreType getFieldType(RptEntityMetaFieldContent entityMetaField) {
        FieldControlType fieldControlType = FieldControlType.getFieldControlTypeByValue(entityMetaField.getControlType());
        ReportDataStoreType dataStoreType = null;
        switch (fieldControlType) {
            case LARGE_TEXT:
                dataStoreType = ReportDataStoreType.TEXT;
                break;
            case TEXT:
            case MUL_LANG_TEXT:
                dataStoreType = ReportDataStoreType.NVARCHAR;
                break;
            case COMBO:
            case MUL_COMBO:
                dataStoreType = ReportDataStoreType.VARCHAR;
                break;
            case INTEGER:
            case TIME:
                dataStoreType = ReportDataStoreType.INT;
                break;
            case AMOUNT:
            case DECIMAL:
                dataStoreType = ReportDataStoreType.DECIMAL;
                break;
            case DATE:
            case DATE_TIME:
                dataStoreType = ReportDataStoreType.DATETIME;
                break;
            case CHECKBOX:
                dataStoreType = ReportDataStoreType.CHAR;
                break;
            case BIGINT:
                dataStoreType = ReportDataStoreType.BIGINT;
                break;
            case HIS_BASE_DATA:
            case ORG:
            case USER:
            case ADDRESS:
            case ADMIN_DIVISION:
            case BASE_DATA:
                if (HRStringUtils.equals(entityMetaField.getBaseDataIdType(), "string")) {
                    dataStoreType = ReportDataStoreType.VARCHAR;
                } else {
                    dataStoreType = ReportDataStoreType.BIGINT;
                }
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("暂不支持的字段类型：%s。", "RptMetaFieldTransferUtil_1", "hrmp-hrptmc-business"), fieldControlType.getValue()));
        }
        return dataStoreType;
    }

    /**
     * The name falls back from display name to name to a LocaleString of the field number, so the
     * later getLocaleValue calls have a value. Only DATE_TIME fields get time zone info, which the
     * DATE_TIME branch of getFieldContentByQueryField reads. baseDataIdType is never set here, so
     * base data fields from reports always go through the alias parse in that branch.
     */
    private static QueryFieldBo fieldInfoToQueryField(FieldInfo fieldInfo, String userTimeZone, MainEntityTypeUtil mainEntityTypeUtil) {
        QueryFieldBo queryFieldBo = new QueryFieldBo();
        queryFieldBo.setFieldAlias(fieldInfo.getNumber());
        queryFieldBo.setFieldPath(fieldInfo.getFieldPath());
        queryFieldBo.setBaseDataNum(fieldInfo.getBaseDataNum());
        LocaleString fieldName = fieldInfo.getDisplayName() == null ? fieldInfo.getName() : fieldInfo.getDisplayName();
        fieldName = fieldName == null ? new LocaleString(fieldInfo.getNumber()) : fieldName;
        queryFieldBo.setFieldName(fieldName);
        queryFieldBo.setValueType(fieldInfo.getValueType());
        queryFieldBo.setComplexType(fieldInfo.getComplexType());
        queryFieldBo.setControlType(fieldInfo.getControlType());
        queryFieldBo.setEntityNumber(fieldInfo.getEntityNumber());
        if (HRStringUtils.equals(queryFieldBo.getControlType(), FieldControlType.DATE_TIME.getValue())) {
            TimeZoneInfo timeZoneInfo = DateTimeFieldTimeZoneUtil.getTimeZoneInfo(queryFieldBo.getEntityNumber(), queryFieldBo.getFieldAlias(), userTimeZone, mainEntityTypeUtil);
            queryFieldBo.setTimeZoneInfo(timeZoneInfo);
        }
        return queryFieldBo;
    }

    /**
     * Only the display name is copied, with no fallback; getFieldContentByCalculateFieldBo reads
     * its locale value, so report calculated fields need a display name.
     */
    private static CalculateFieldBo fieldInfoToCalculateField(FieldInfo fieldInfo) {
        CalculateFieldBo calculateFieldBo = new CalculateFieldBo();
        calculateFieldBo.setFieldNumber(fieldInfo.getNumber());
        calculateFieldBo.setFieldName(fieldInfo.getDisplayName());
        calculateFieldBo.setValueType(fieldInfo.getValueType());
        calculateFieldBo.setControlType(fieldInfo.getControlType());
        calculateFieldBo.setGroupField(fieldInfo.getGroupField());
        return calculateFieldBo;
    }

    /**
     * Chooses the content factory by control type. Every branch passes the same id, metadata
     * number, caption from the field name's locale value, and column name; unsupported types throw
     * KDBizException.
     */
    private static RptEntityMetaFieldContent getFieldContentByQueryField(String id,
                                  String fieldNumber, String fieldName, QueryFieldBo queryFieldBo,
                                  boolean isJoinEntityIdField, AnObjEnumFieldHandler enumFieldHandler, MainEntityTypeUtil mainEntityTypeUtil) {
        RptEntityMetaFieldContent fieldContent = null;
        FieldControlType controlType = FieldControlType.getFieldControlTypeByValue(queryFieldBo.getControlType());
        switch (controlType) {
            case LARGE_TEXT:
                fieldContent = RptEntityMetaFieldContent.getLargeTextFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(), fieldName, "a");
                break;
            case TEXT:
                // A length of 0 comes back when no maximum is known, and such fields fall back to
                // large text. Lengths of 1000 or more get suffix a: 255 gives plain text of 255,
                // and 1200 gives text of 1200 with suffix a.
                int fieldMaxLength = getFieldMaxLength(queryFieldBo, mainEntityTypeUtil);
                if (fieldMaxLength == 0) {
                    fieldContent = RptEntityMetaFieldContent.getLargeTextFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(), fieldName, "a");
                    break;
                }
                String suffix = fieldMaxLength >= 1000 ? "a" : "";
                fieldContent = RptEntityMetaFieldContent.getTextFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(), fieldName, fieldMaxLength, suffix);
                break;
            case MUL_LANG_TEXT:
                fieldMaxLength = getFieldMaxLength(queryFieldBo, mainEntityTypeUtil);
                fieldContent = RptEntityMetaFieldContent.getMulLenTextFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName, fieldMaxLength);
                break;
            case COMBO:
                // Items come from the field's JSON data when it is present, otherwise from the
                // enum handler; the length still comes from the property and column lookup.
                List<RptEntityMetaFieldContent.ComboItemContent> comboItemContents = getComboItemContents(queryFieldBo, enumFieldHandler);
                fieldMaxLength = getFieldMaxLength(queryFieldBo, mainEntityTypeUtil);
                fieldContent = RptEntityMetaFieldContent.getComboFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName, fieldMaxLength, comboItemContents);
                break;
            case MUL_COMBO:
                comboItemContents = getComboItemContents(queryFieldBo, enumFieldHandler);
                fieldMaxLength = getFieldMaxLength(queryFieldBo, mainEntityTypeUtil);
                fieldContent = RptEntityMetaFieldContent.getMulComboFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName, fieldMaxLength, comboItemContents);
                break;
            case INTEGER:
                fieldContent = RptEntityMetaFieldContent.getIntegerFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case TIME:
                fieldContent = RptEntityMetaFieldContent.getTimeFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case AMOUNT:
            case DECIMAL:
                fieldContent = RptEntityMetaFieldContent.getDecimalFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case DATE:
                fieldContent = RptEntityMetaFieldContent.getDateFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case DATE_TIME:
                // Needs time zone info already set on the field, as fieldInfoToQueryField does for
                // report fields; query fields from analysis objects must arrive with it.
                fieldContent = RptEntityMetaFieldContent.getDateTimeFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName, queryFieldBo.getTimeZoneInfo().getTimeZoneTransType());
                break;
            case CHECKBOX:
                fieldContent = RptEntityMetaFieldContent.getCheckBoxFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case BIGINT:
                fieldContent = RptEntityMetaFieldContent.getLongFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case HIS_BASE_DATA:
            case ORG:
            case USER:
            case ADDRESS:
            case ADMIN_DIVISION:
            case BASE_DATA:
                // If either the base data number or the id type is missing, both are overwritten
                // with what parsing the alias against the entity yields.
                if (HRStringUtils.isEmpty(queryFieldBo.getBaseDataNum())
                        || HRStringUtils.isEmpty(queryFieldBo.getBaseDataIdType())) {
                    Map<String, String> baseDataMap = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(queryFieldBo.getEntityNumber(), queryFieldBo.getFieldAlias(), mainEntityTypeUtil);
                    queryFieldBo.setBaseDataNum(baseDataMap.get("baseDataNum"));
                    queryFieldBo.setBaseDataIdType(baseDataMap.get("pkType"));
                }
                // Join entity id fields get suffix a, and the column name gains id: ffield5
                // becomes ffield5id.
                suffix = isJoinEntityIdField? "a" : "";
                fieldName = fieldName + "id";
                fieldContent = RptEntityMetaFieldContent.getBaseDataFieldContent(id, fieldNumber, queryFieldBo.getFieldName().getLocaleValue(),
                        fieldName, queryFieldBo.getBaseDataNum(), queryFieldBo.getBaseDataIdType(), suffix);
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("暂不支持的字段类型：%s。", "RptMetaFieldTransferUtil_1", "hrmp-hrptmc-business"), controlType.getValue()));
        }
        return fieldContent;
    }

    /**
     * Non-empty data always wins over the enum handler. With no data and no handler, a
     * KDBizException naming the field alias is raised.
     */
    private static List<RptEntityMetaFieldContent.ComboItemContent> getComboItemContents(QueryFieldBo queryFieldBo, AnObjEnumFieldHandler enumFieldHandler) {
        List<RptEntityMetaFieldContent.ComboItemContent> comboItemContents;
        String data = queryFieldBo.getData();
        if (HRStringUtils.isNotEmpty(data)) {
            List<ValueMapItem> comboItems = SerializationUtils.fromJsonStringToList(data, ValueMapItem.class);
            comboItemContents = comboItemsToComboItemContents(comboItems);
        } else {
            if (enumFieldHandler == null) {
                throw new KDBizException("enum field data is null. field alias: " + queryFieldBo.getFieldAlias());
            }
            List<AnObjEnumFieldHandler.AnObjEnumItem> enumItems = enumFieldHandler.getEnumItems(queryFieldBo);
            comboItemContents = anObjEnumItemsToComboItemContents(enumItems);
        }
        return comboItemContents;
    }

    /**
     * 根据分析计算字段信息构造元数据实体字段内容
     *
     * @param index                起始位置
     * @param anObjId              分析对象id
     * @param calculateFieldBoList 分析对象计算字段
     * @param metaFieldMapList     元数据字段映射列表，转换过程把转换完的字段映射关系实体填充到这个集合
     * @return rptEntityMetaField list
     */
    public static List<RptEntityMetaFieldContent> calculateFieldsToEntityMetaFields(
            int index, long anObjId, List<CalculateFieldBo> calculateFieldBoList, List<RptMetaFieldMap> metaFieldMapList) {

        // Filters the caller's list in place: entries whose selected flag is null or false, or
        // whose calculation method is summary, are dropped before ids are generated, so only the
        // remaining ones are numbered.
        calculateFieldBoList.removeIf(calculateFieldBo -> calculateFieldBo.getSelected() == null ||
                !calculateFieldBo.getSelected() || HRStringUtils.equals("summary", calculateFieldBo.getCalMethod()));
        String[] idStrArr = ID.genStringIds(calculateFieldBoList.size());
        List<RptEntityMetaFieldContent> metaFieldList = Lists.newArrayListWithCapacity(calculateFieldBoList.size());

        Map<String, Integer> calFieldMaxLenMap = CalculateFieldMaxLengthService.getInstance().getCalFieldMaxLenForAnObj(anObjId);

        int idIndex = 0;
        for (CalculateFieldBo calculateFieldBo : calculateFieldBoList) {
            String fieldNumber = "field" + index;
            String fieldName = "f" + fieldNumber;
            String id = idStrArr[idIndex];
            RptEntityMetaFieldContent fieldContent = getFieldContentByCalculateFieldBo(id, fieldNumber, fieldName, calculateFieldBo,
                    calFieldMaxLenMap);
            metaFieldList.add(fieldContent);
            // Here the column name is the local fieldName, for example ffield7, not a value read
            // back from the content.
            RptMetaFieldMap rptMetaFieldMap = new RptMetaFieldMap(calculateFieldBo.getFieldNumber(), null, fieldNumber, fieldName, fieldContent.getMaxLength(),
                    fieldContent.getControlType(), getFieldType(fieldContent).getType());
            metaFieldMapList.add(rptMetaFieldMap);
            index++;
            idIndex++;
        }
        return metaFieldList;
    }

    private static RptEntityMetaFieldContent getFieldContentByCalculateFieldBo(String id,
                                    String fieldNumber, String fieldName, CalculateFieldBo calculateFieldBo, Map<String, Integer> calFieldMaxLenMap){
        String valueType = calculateFieldBo.getValueType();
        // Branches on value type, not control type. DATETIME produces date content rather than
        // date-time content, and unsupported types throw with the raw value type string.
        DataTypeEnum valueTypeEnum = DataTypeEnum.of(valueType);
        RptEntityMetaFieldContent fieldContent = null;
        switch (valueTypeEnum) {
            case STRING:
                // Example: a stored length of 300 is raised to 500, 1500 gives text of 1500, 2500
                // gives large text, and a field with no entry gets 500.
                Integer maxLen = calFieldMaxLenMap.get(calculateFieldBo.getFieldNumber());
                if(maxLen == null || maxLen < 500){
                    // 最小长度设为500
                    maxLen = 500;
                }
                if(maxLen > 2000){
                    // 超过2000用大文本类型
                    fieldContent = RptEntityMetaFieldContent.getLargeTextFieldContent(id, fieldNumber, calculateFieldBo.getFieldName().getLocaleValue(),
                            fieldName, "");
                }else{
                    // 设置字符串类型
                    fieldContent = RptEntityMetaFieldContent.getTextFieldContent(id, fieldNumber, calculateFieldBo.getFieldName().getLocaleValue(),
                            fieldName, maxLen, "");
                }
                break;
            case INTEGER:
                fieldContent = RptEntityMetaFieldContent.getIntegerFieldContent(id, fieldNumber, calculateFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case LONG:
                fieldContent = RptEntityMetaFieldContent.getLongFieldContent(id, fieldNumber, calculateFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case BIGDECIMAL:
                fieldContent = RptEntityMetaFieldContent.getDecimalFieldContent(id, fieldNumber, calculateFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            case DATETIME:
                fieldContent = RptEntityMetaFieldContent.getDateFieldContent(id, fieldNumber, calculateFieldBo.getFieldName().getLocaleValue(),
                        fieldName);
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("暂不支持的字段类型：%s。", "RptMetaFieldTransferUtil_1", "hrmp-hrptmc-business"), valueType));
        }
        return fieldContent;
    }

    /**
     * 将透视值索引字段列表转换为元数据字段内容
     *
     * @param index                    起始索引
     * @param analysePivotIndexes      透视值索引字段
     * @param metaFieldMapList         元数据字段映射关系
     * @return list<RptEntityMetaField> 元数据字段内容
     */
    public static List<RptEntityMetaFieldContent> pivotIndexesToEntityMetaFields(int index,
                                                                                 List<PivotIndexFieldBo> analysePivotIndexes,
                                                                                 List<RptMetaFieldMap> metaFieldMapList) {
        // Every pivot index becomes decimal content, whatever its source type. Numbering continues
        // from index, and the mapping is keyed by the pivot field alias.
        String[] idStrArr = ID.genStringIds(analysePivotIndexes.size());
        List<RptEntityMetaFieldContent> metaFieldList = Lists.newArrayListWithCapacity(analysePivotIndexes.size());
        int idIndex = 0;
        for (PivotIndexFieldBo pivotIndexBo : analysePivotIndexes) {
            String fieldNumber = "field" + index;
            String fieldName = "f" + fieldNumber;
            String id = idStrArr[idIndex];
            RptEntityMetaFieldContent fieldContent = RptEntityMetaFieldContent.getDecimalFieldContent(id, fieldNumber, pivotIndexBo.getFieldName().getLocaleValue(),
                    fieldName);
            metaFieldList.add(fieldContent);
            RptMetaFieldMap rptMetaFieldMap = new RptMetaFieldMap(pivotIndexBo.getFieldAlias(), null, fieldNumber, fieldName, fieldContent.getMaxLength(),
                    fieldContent.getControlType(), getFieldType(fieldContent).getType());
            metaFieldMapList.add(rptMetaFieldMap);
            index++;
            idIndex++;
        }
        return metaFieldList;
    }

    /**
     * 将分组字段列表转成元数据字段内容列表
     *
     * @param index                    起始索引
     * @param groupFields              分组字段
     * @param metaFieldMapList         元数据字段映射关系
     * @return list<RptEntityMetaField> 元数据字段内容
     */
    public static List<RptEntityMetaFieldContent> groupFieldsToEntityMetaFields(int index,
                                                                                List<AnObjGroupField> groupFields,
                                                                                List<RptMetaFieldMap> metaFieldMapList) {
        // The mapping records the group field number, and its storage type is taken from
        // getFieldType on the built text content.
        String[] idStrArr = ID.genStringIds(groupFields.size());
        List<RptEntityMetaFieldContent> metaFieldList = Lists.newArrayListWithCapacity(groupFields.size());
        int idIndex = 0;
        for (AnObjGroupField groupField : groupFields) {
            String fieldNumber = "field" + index;
            String fieldName = "f" + fieldNumber;
            String id = idStrArr[idIndex];
            // 分组字段映射成字符串类型，长度为500
            RptEntityMetaFieldContent fieldContent = RptEntityMetaFieldContent.getTextFieldContent(id, fieldNumber, groupField.getName().getLocaleValue(),
                    fieldName, 500, "");
            metaFieldList.add(fieldContent);
            RptMetaFieldMap rptMetaFieldMap = new RptMetaFieldMap(groupField.getNumber(), null, fieldNumber, fieldName, fieldContent.getMaxLength(),
                    fieldContent.getControlType(), getFieldType(fieldContent).getType());
            metaFieldMapList.add(rptMetaFieldMap);
            index++;
            idIndex++;
        }
        return metaFieldList;
    }

    /**
     * 报表设计的分析对象自动追加关联实体的id字段
     *
     * @param anObjId       分析对象id
     * @param fieldInfoList 报表设计字段集合
     * @return 自动追加的字段别名set
     */
    public static Set<String> addJoinEntityIdFieldForReport(long anObjId, List<FieldInfo> fieldInfoList) {

        Set<String> newIdAliasSet = Sets.newHashSetWithExpectedSize(16);
        // Appends one id field per join entity without checking for existing fields; duplicates
        // are left to the repeat handling in fieldInfoToEntityMetaFields. Example: the main entity
        // yields id, and a joined entity aliased dept yields dept.id.
        List<JoinEntityBo> joinEntityBos = AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(anObjId);
        for (JoinEntityBo joinEntityBo : joinEntityBos) {
            String entityAlias = joinEntityBo.getEntityAlias();
            FieldInfo fieldInfo = new FieldInfo();
            if (HRStringUtils.equals( joinEntityBo.getType(), "main")) {
                // 主表只要id
                fieldInfo.setNumber("id");
            } else {
                // 关联实体id
                fieldInfo.setNumber(entityAlias + "." + "id");
            }
            fieldInfo.setNumberAlias(fieldInfo.getNumber());
            // Recorded as BIGINT here, but the conversion loop later switches every id field to
            // BASE_DATA.
            fieldInfo.setControlType(FieldControlType.BIGINT.getValue());
            fieldInfo.setValueType(DataTypeEnum.LONG.getDataTypeKey());
            fieldInfo.setEntityNumber(joinEntityBo.getEntityNumber());
            fieldInfo.setBaseDataNum(joinEntityBo.getEntityNumber());
            fieldInfo.setComplexType(FieldComplexType.NORMAL.getValue());
            // Source 0 routes the field through the query-field branch; its number alias, name,
            // display name and path all equal its number.
            fieldInfo.setFieldSrc("0");
            fieldInfo.setType("2");
            fieldInfo.setName(new LocaleString(fieldInfo.getNumber()));
            fieldInfo.setDisplayName(fieldInfo.getName());
            fieldInfo.setFieldPath(fieldInfo.getNumber());
            fieldInfoList.add(fieldInfo);
            newIdAliasSet.add(fieldInfo.getNumber());
        }
        return newIdAliasSet;
    }

    /**
     * 分析对象自动追加关联实体的id字段
     *
     * @param anObjId            分析对象id
     * @param queryFieldBoList   分析查询字段集合
     * @return 自动追加的字段别名set
     */
    private static Set<String> addJoinEntityIdFieldForAnObj(long anObjId,
                                                    List<QueryFieldBo> queryFieldBoList) {
        Set<String> newIdAliasSet = Sets.newHashSetWithExpectedSize(16);
        List<JoinEntityBo> joinEntityBos = AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(anObjId);
        for (JoinEntityBo joinEntityBo : joinEntityBos) {
            QueryFieldBo queryFieldBo = new QueryFieldBo();
            String entityAlias = joinEntityBo.getEntityAlias();
            // The main entity gives id and every other entity gives alias.id; an alias already in
            // the list is skipped and is left out of the returned set.
            if (HRStringUtils.equals( joinEntityBo.getType(), "main")) {
                queryFieldBo.setFieldAlias("id");
            } else {
                queryFieldBo.setFieldAlias(entityAlias + "." + "id");
            }
            if (queryFieldBoList.stream().anyMatch(fieldBo -> HRStringUtils.equals(fieldBo.getFieldAlias(), queryFieldBo.getFieldAlias()))) {
                continue;
            }
            queryFieldBo.setFieldName(new LocaleString(queryFieldBo.getFieldAlias()));
            queryFieldBo.setValueType(DataTypeEnum.LONG.getDataTypeKey());
            queryFieldBo.setComplexType(FieldComplexType.NORMAL.getValue());
            queryFieldBo.setControlType(FieldControlType.BIGINT.getValue());
            String entityNumber;
            // Example: alias empδ1 gives entity number emp, and alias emp stays emp.
            if (entityAlias.contains("δ")) {
                // 取别名中δ之前的部分作为实体编码
                entityNumber = entityAlias.substring(0, entityAlias.indexOf("δ"));
            } else {
                entityNumber = entityAlias;
            }
            queryFieldBo.setEntityNumber(entityNumber);
            queryFieldBoList.add(queryFieldBo);
            newIdAliasSet.add(queryFieldBo.getFieldAlias());
        }
        return newIdAliasSet;
    }

    /**
     * 获取重复字段列表
     *
     * @param reportFieldInfoList 报表设计的字段列表
     * @return 重复字段列表
     */
    private static List<FieldInfo> getRepeatFieldList(List<FieldInfo> reportFieldInfoList) {
        // Keeps the first field of each number in the list and moves every later one into the
        // result; numbers x, y, x leave x, y in place and return the second x.
        List<FieldInfo> repeatFieldInfoList = Lists.newArrayListWithCapacity(16);
        Set<String> fieldAliasSet = Sets.newHashSetWithExpectedSize(reportFieldInfoList.size());
        Iterator<FieldInfo> iterator = reportFieldInfoList.iterator();
        while (iterator.hasNext()) {
            FieldInfo fieldInfo = iterator.next();
            if (!fieldAliasSet.add(fieldInfo.getNumber())) {
                repeatFieldInfoList.add(fieldInfo);
                iterator.remove();
            }
        }
        return repeatFieldInfoList;
    }

    /**
     * 报表设计的分析对象自动追加基础资料id字段
     *
     * @param reportFieldInfoList 报表设计字段集合
     */
    public static void addBaseDataIdFieldForReport(List<FieldInfo> reportFieldInfoList, MainEntityTypeUtil mainEntityTypeUtil) {
        // New fields are collected separately and appended after the loop, because adding to the
        // list while iterating it would throw ConcurrentModificationException. The collected list
        // also stops a name field and a number field of one base data from adding the same id
        // twice.
        List<FieldInfo> idFieldInfoList = Lists.newArrayListWithCapacity(16);
        for (FieldInfo fieldInfo : reportFieldInfoList) {
            if (isBaseDataNameOrNum(fieldInfo.getComplexType(), fieldInfo.getNumber())) {
                // Example: dept.name gives dept.id; a bare name with no dot gives id, since
                // lastIndexOf returns -1 and the prefix is empty.
                String idFieldAlias = fieldInfo.getNumber().substring(0,
                        fieldInfo.getNumber().lastIndexOf(".") + 1) + "id";
                if (idFieldInfoList.stream()
                        .anyMatch(idFieldInfo1 -> HRStringUtils.equals(idFieldInfo1.getNumber(),
                                idFieldAlias))) {
                    continue;
                }
                if (reportFieldInfoList.stream().anyMatch(field -> HRStringUtils.equals(field.getNumber(), idFieldAlias))) {
                    continue;
                }
                FieldInfo idFieldInfo = new FieldInfo();
                idFieldInfo.setNumber(idFieldAlias);
                idFieldInfo.setNumberAlias(idFieldAlias);
                idFieldInfo.setName(new LocaleString(idFieldAlias));
                idFieldInfo.setDisplayName(new LocaleString(idFieldAlias));
                idFieldInfo.setBaseDataNum(fieldInfo.getBaseDataNum());
                idFieldInfo.setControlType(FieldControlType.BASE_DATA.getValue());
                // The id value type follows the base data's primary key: a String key gives
                // string, any other key type gives long.
                ISimpleProperty pk = mainEntityTypeUtil.getMainEntityType(fieldInfo.getBaseDataNum()).getPrimaryKey();
                String valueType = pk.getPropertyType() == String.class? DataTypeEnum.STRING.getDataTypeKey() :
                        DataTypeEnum.LONG.getDataTypeKey();
                idFieldInfo.setValueType(valueType);
                idFieldInfo.setComplexType(fieldInfo.getComplexType());
                idFieldInfo.setEntityNumber(fieldInfo.getEntityNumber());
                idFieldInfo.setFieldPath(idFieldAlias);
                idFieldInfoList.add(idFieldInfo);
            }
        }
        reportFieldInfoList.addAll(idFieldInfoList);
    }

    /**
     * 分析对象自动追加基础资料id字段
     *
     * @param queryFieldBoList   分析对象查询字段集合
     */
    private static void addBaseDataIdFieldForAnObj(List<QueryFieldBo> queryFieldBoList) {
        // Same alias derivation and duplicate checks as the report version, but value type and
        // base data id type are copied from the name or number field instead of read from the
        // primary key.
        List<QueryFieldBo> idQueryFieldBoList = Lists.newArrayListWithCapacity(16);
        for (QueryFieldBo queryFieldBo: queryFieldBoList) {
            if (isBaseDataNameOrNum(queryFieldBo.getComplexType(), queryFieldBo.getFieldAlias())) {
                String idFieldAlias = queryFieldBo.getFieldAlias().substring(0,
                        queryFieldBo.getFieldAlias().lastIndexOf(".") + 1) + "id";
                if (idQueryFieldBoList.stream().anyMatch(idFieldBo1 -> HRStringUtils.equals(idFieldBo1.getFieldAlias(), idFieldAlias))) {
                    continue;
                }
                if (queryFieldBoList.stream().anyMatch(queryField -> HRStringUtils.equals(queryField.getFieldAlias(), idFieldAlias))) {
                    continue;
                }
                QueryFieldBo idFieldBo = new QueryFieldBo();
                idFieldBo.setFieldAlias(idFieldAlias);
                idFieldBo.setFieldName(new LocaleString(idFieldAlias));
                idFieldBo.setBaseDataNum(queryFieldBo.getBaseDataNum());
                idFieldBo.setValueType(queryFieldBo.getValueType());
                idFieldBo.setControlType(FieldControlType.BASE_DATA.getValue());
                idFieldBo.setComplexType(queryFieldBo.getComplexType());
                idFieldBo.setBaseDataIdType(queryFieldBo.getBaseDataIdType());
                idFieldBo.setEntityNumber(queryFieldBo.getEntityNumber());
                idQueryFieldBoList.add(idFieldBo);
            }
        }
        queryFieldBoList.addAll(idQueryFieldBoList);
    }

    private static boolean isBaseDataNameOrNum(String complexType, String fieldAlias) {
        // 维度计数字段不添加id
        if (fieldAlias.startsWith("RPTDIMCOUNT_")) {
            return false;
        }
        // Only base data complex types whose alias ends with .name or .number qualify, such as
        // dept.number; dept.id or dept.code do not.
        return AnalyseObjectUtil.isBaseDataType(complexType)
                && (fieldAlias.endsWith(".name") || fieldAlias.endsWith(".number"));
    }

    /**
     * 将需要复用的字段映射设置到元数据映射表中
     *
     * @param repeatFieldList  重复字段列表
     * @param metaFieldMapList 内容字段映射列表
     */
    private static void setRepeatFieldMap(List<FieldInfo> repeatFieldList, List<RptMetaFieldMap> metaFieldMapList) {
        // Keyed by alias, with the first mapping kept when aliases collide, so collecting into the
        // map does not throw on duplicate keys.
        Map<String, RptMetaFieldMap> metaFieldMap = metaFieldMapList.stream()
                .collect(Collectors.toMap(RptMetaFieldMap::getFieldAlias, Function.identity(), (k1, k2) -> k1));
        for (FieldInfo fieldInfo : repeatFieldList) {
            // A repeat with no mapping for its number is ignored. Otherwise a new entry with the
            // repeat's own number alias points at the same metadata number, column, length and
            // types.
            RptMetaFieldMap rptMetaFieldMap = metaFieldMap.get(fieldInfo.getNumber());
            if (rptMetaFieldMap == null) {
                continue;
            }
            RptMetaFieldMap newMetaFieldMap = new RptMetaFieldMap(fieldInfo.getNumber(), fieldInfo.getNumberAlias(),
                    rptMetaFieldMap.getMetaFieldNumber(), rptMetaFieldMap.getTableFieldName(),
                    rptMetaFieldMap.getFieldLength(), rptMetaFieldMap.getFieldControlType(), rptMetaFieldMap.getTableFieldType());
            metaFieldMapList.add(newMetaFieldMap);
        }
    }

    /**
     * Date split aliases are fixed at 20. A TextProp whose max length is 0 returns 0 at once; for
     * other property types the metadata length stays 0. Otherwise the physical varchar length of
     * the column takes precedence: metadata 100 with column 200 gives 200, and a column length of
     * 0 gives back 100.
     */
    private static int getFieldMaxLength(QueryFieldBo queryFieldBo, MainEntityTypeUtil mainEntityTypeUtil) {
        if (queryFieldBo.getFieldAlias().contains("!")) {
            return 20;
        }

        IDataEntityProperty property = AnalyseObjectUtil.parseFieldAliasGetProperty(queryFieldBo.getEntityNumber(), queryFieldBo.getFieldAlias(), mainEntityTypeUtil);
        int maxLength = 0;
        if(property instanceof TextProp){
            maxLength = ((TextProp) property).getMaxLenth();
            if(maxLength == 0){
                return 0;
            }

        }
        String fieldName = property.getAlias();

        String tableName;
        String dbRouteKey;

        // Properties of a referenced entity take their table and route from that entity; others
        // use the main entity of the field's entity number.
        if (property.getParent() instanceof RefEntityType) {
            dbRouteKey = property.getParent().getDBRouteKey();
            tableName = property.getParent().getAlias();
        } else {
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(queryFieldBo.getEntityNumber());
            tableName = mainEntityType.getAlias();
            dbRouteKey = mainEntityType.getDBRouteKey();
        }
        DataStoreTableBo dataStoreTableBo = new DataStoreTableBo();
        dataStoreTableBo.setTableName(tableName);
        dataStoreTableBo.setDbRoute(new DBRoute(dbRouteKey));
        PhysicalTableHandler handler = new PhysicalTableHandler(dataStoreTableBo);
        int varcharFieldMaxLength = handler.getVarcharFieldMaxLength(fieldName);
        if(varcharFieldMaxLength == 0){
            return maxLength;
        }else{
            return varcharFieldMaxLength;
        }
    }
}
