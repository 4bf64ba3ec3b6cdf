/*
 * Attaches time-zone handling to date-time report fields. Query fields with the date-time control
 * type get a TimeZoneInfo built from the entity property's time-zone conversion type, plus the
 * current user's zone number when that type is 1. The other methods copy those infos, matched by
 * field alias, onto row and column report fields, filter conditions and query-scheme fields. An
 * alias with a '!' part is matched by the text before it. The copying methods find nothing until
 * buildTimeZoneInfoIntoQueryField has filled the query fields.
 */
package kd.hr.hrptmc.business.common;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeFieldBo;

/**
 * ClassName: kd.hr.hrptmc.business.common.DateTimeFieldTimeZoneUtil.java
 * Description: 字段时区处理工具类
 *
 */
public class DateTimeFieldTimeZoneUtil {

    private static final Log LOGGER = LogFactory.getLog(kd.hr.hrptmc.business.common.DateTimeFieldTimeZoneUtil.class);

    /**
     * 获取用户时区
     *
     * @return
     */
    public static String getUserTimeZone() {
        IInteService service = (IInteService) ServiceFactory.getService(IInteService.class);
        DynamicObject dyo = service.getUserTimezone(RequestContext.get().getCurrUserId());
        // The returned value is the number field of the user's time-zone record, not its id.
        return dyo.getString("number");
    }

    /**
     * 获取用户日期格式
     *
     * @return
     */
    public static String getUserDateFormat() {
        IInteService service = (IInteService) ServiceFactory.getService(IInteService.class);
        return service.getDateFormat(RequestContext.get().getCurrUserId());
    }

    /**
     * 获取用户日期时间格式
     *
     * @return
     */
    public static String getUserDateTimeFormat() {
        IInteService service = (IInteService) ServiceFactory.getService(IInteService.class);
        String dateFormatStr = service.getDateFormat(RequestContext.get().getCurrUserId());
        Map<String, String> timeFormatMap = service.getTimeFormat(RequestContext.get().getCurrUserId());
        // The date pattern and the "timeFormat" entry are joined with one space, e.g. date pattern
        // D and time pattern T give "D T".
        return dateFormatStr + " " + timeFormatMap.get("timeFormat");
    }

    /**
     * 查询字段构造用户时区信息
     *
     * @param queryFields
     */
    public static void buildTimeZoneInfoIntoQueryField(List<QueryFieldBo> queryFields, MainEntityTypeUtil
            entityTypeUtil) {
        // The user zone is read once and shared by every field in the loop.
        String userTimeZone = getUserTimeZone();
        for (QueryFieldBo queryField : queryFields) {
            // Only date-time fields that have no TimeZoneInfo yet are filled, so a second call
            // leaves earlier results unchanged. A field whose property cannot be resolved gets
            // null.
            if (HRStringUtils.equals(queryField.getControlType(), FieldControlType.DATE_TIME.getValue())
                    && queryField.getTimeZoneInfo() == null) {
                queryField.setTimeZoneInfo(getTimeZoneInfo(queryField.getEntityNumber(), queryField
                        .getFieldAlias(), userTimeZone, entityTypeUtil));
            }
        }
    }

    /**
     * 获取时区信息
     *
     * @param entityNumber
     * @param fieldAlias
     * @param userTimeZone
     * @return
     */
    public static TimeZoneInfo getTimeZoneInfo(String entityNumber, String fieldAlias, String userTimeZone,
                                         MainEntityTypeUtil entityTypeUtil) {
        // The resolved property is cast to DateTimeProp, so the alias must point at a date-time
        // property. A null property produces no info.
        DateTimeProp dateTimeProp = (DateTimeProp) AnalyseObjectUtil.parseFieldAliasGetProperty(entityNumber,
                fieldAlias, entityTypeUtil);
        if (dateTimeProp != null) {
            TimeZoneInfo timeZoneInfo = new TimeZoneInfo();
            timeZoneInfo.setTimeZoneTransType(dateTimeProp.getTimeZoneTransType());
            // Only conversion type 1 records the user's zone. Any other type gives an info that
            // holds the type and no zone.
            if (timeZoneInfo.getTimeZoneTransType() == 1) {
                timeZoneInfo.setTimeZone(userTimeZone);
            }
            return timeZoneInfo;
        } else {
            return null;
        }
    }

    /**
     * 构造字段的时区信息
     *
     * @param queryFields
     * @param rowFields
     * @param colFields
     */
    public static void setFieldTimeZone(List<QueryFieldBo> queryFields, List<ReportField> rowFields, List<ReportField>
            colFields) {
        //设置行字段时区
        LOGGER.info("DateTimeFieldTimeZoneUtil setFieldTimeZone rowFields: {}, colFields: {}", rowFields, colFields);
        // Maps alias to TimeZoneInfo for date-time query fields that already carry an info. When
        // two fields share an alias, the merge function keeps the first.
        Map<String, TimeZoneInfo> timeZoneInfoMap =
                queryFields
                        .stream()
                        .filter(p -> HRStringUtils.equals(p.getControlType(), FieldControlType.DATE_TIME.getValue()) &&
                                p.getTimeZoneInfo() != null)
                        .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getTimeZoneInfo,
                                (k1, k2) -> k1));
        for (ReportField rowField : rowFields) {
            // An alias like x!y is reduced to x before lookup, so grouped variants of a field
            // share the base field's info.
            String fieldAlias = getFieldAlias(rowField.getFieldAlias());
            TimeZoneInfo timeZoneInfo = timeZoneInfoMap.get(fieldAlias);
            if (timeZoneInfo != null) {
                // Only EntityPropField instances can take the info, so other report field types
                // are skipped even when the alias matches.
                if (rowField instanceof EntityPropField) {
                    ((EntityPropField) rowField).setTimeZoneInfo(timeZoneInfo);
                }
            }
        }
        //设置列字段时区
        for (ReportField colField : colFields) {
            // Column fields use the same alias stripping and type check as row fields.
            String fieldAlias = getFieldAlias(colField.getFieldAlias());
            TimeZoneInfo timeZoneInfo = timeZoneInfoMap.get(fieldAlias);
            if (timeZoneInfo != null) {
                if (colField instanceof EntityPropField) {
                    ((EntityPropField) colField).setTimeZoneInfo(timeZoneInfo);
                }
            }
        }
    }

    /**
     * 为筛选条件设置时区信息
     *
     * @param filterBo
     * @param queryFields
     */
    public static void setTimeZoneInfoIntoFilterBo(FilterBo filterBo, List<QueryFieldBo> queryFields) {
        // The map values are whole QueryFieldBo objects, and duplicate aliases keep the first
        // entry.
        Map<String, QueryFieldBo> fieldMap =
                queryFields
                        .stream()
                        .filter(p -> HRStringUtils.equals(p.getControlType(), FieldControlType.DATE_TIME.getValue()) &&
                                p.getTimeZoneInfo() != null)
                        .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, Function.identity(), (k1, k2) -> k1));

        // When no date-time query field matches the filter's alias, the filter keeps its current
        // info.
        QueryFieldBo queryFieldBo = fieldMap.get(getFieldAlias(filterBo.getFieldAlias()));
        if (queryFieldBo != null) {
            filterBo.setTimeZoneInfo(queryFieldBo.getTimeZoneInfo());
        }
    }


    /**
     * 为筛选条件设置时区信息
     *
     * @param querySchemeFieldBo
     * @param queryFields
     */
    public static void setTimeZoneInfoIntoFilterBo(QuerySchemeFieldBo querySchemeFieldBo, List<QueryFieldBo>
            queryFields) {
        // Matches the same way as the FilterBo overload, but sets the info on a query-scheme
        // field.
        Map<String, QueryFieldBo> fieldMap =
                queryFields
                        .stream()
                        .filter(p -> HRStringUtils.equals(p.getControlType(), FieldControlType.DATE_TIME.getValue()) &&
                                p.getTimeZoneInfo() != null)
                        .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, Function.identity(), (k1, k2) -> k1));

        QueryFieldBo queryFieldBo = fieldMap.get(getFieldAlias(querySchemeFieldBo.getFieldAlias()));
        if (queryFieldBo != null) {
            querySchemeFieldBo.setTimeZoneInfo(queryFieldBo.getTimeZoneInfo());
        }
    }

    /**
     * 去分组字段 ! 后的属性
     *
     * @param fieldAlias
     * @return
     */
    private static String getFieldAlias(String fieldAlias) {
        // Returns the text before the first '!', e.g. "org!name" gives "org". An alias without '!'
        // comes back unchanged. The alias must not be null, because contains is called on it.
        if (fieldAlias.contains("!")) {
            return fieldAlias.split("!")[0];
        }
        return fieldAlias;
    }

}
