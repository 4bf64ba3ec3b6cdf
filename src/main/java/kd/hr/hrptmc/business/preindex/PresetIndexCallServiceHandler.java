/*
 * Runs a preset index whose value comes from a configured service class. call takes the report's
 * row and column fields, value list, dimension map and filters from a PresetIndexServiceParam,
 * merges the join-on filters into the first filter, then copies the filters and rewrites them
 * through rebuildParamByDimMap. It then looks up the preset index by number through
 * PresetIndexServiceHelper and loads the class and method named on that record by reflection. It
 * packs everything into a PresetIndexBusinessServiceParam and returns whatever list the method
 * returns. Reflection failures are rethrown as KDBizException with localized messages.
 */
package kd.hr.hrptmc.business.preindex;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;
import kd.hr.hrptmc.business.preindex.model.PresetIndexServiceParam;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.common.constant.preindex.PresetIndexConstants;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;
import kd.hr.hrptmc.common.model.preindex.DimMapEntryBo;

/**
 * @Description 【预置指标】之-调用服务设计方式
 */
public class PresetIndexCallServiceHandler implements IPresetIndexCallHandler, PresetIndexConstants {

    private static final Log LOGGER = LogFactory.getLog(PresetIndexCallServiceHandler.class);

    /**
     * Used only for the preset index lookup by number in call.
     */
    private final PresetIndexServiceHelper serviceHelper = new PresetIndexServiceHelper();

    @Override
    public List<Object> call(PresetIndexServiceParam params) {
        List<ReportField> rowList = params.getRowList();
        List<ReportField> columnList = params.getColumnList();
        DimMapBo dimMap = params.getDimMap();
        List<QFilter> paramList = params.getParamList();
        LOGGER.info("PresetIndexServiceHelper-invokeCalculateService-paramList-before:{}", paramList);
        //加入联查的过滤条件
        List<QFilter> joinOnQFilters = params.getJoinOnQFilters();
        // When paramList is null or empty, all filter work is skipped and the list goes to the
        // service unchanged, possibly as null.
        if(paramList != null && !paramList.isEmpty()){
            // Join-on filters are ANDed onto the first filter object itself, and the return value
            // of and is not kept, so this step depends on and changing the filter it is called on.
            // This happens before copying, so the copies made below carry the join conditions.
            if(joinOnQFilters != null && !joinOnQFilters.isEmpty()){
                QFilter qFilter = paramList.get(0);
                for(QFilter joinOnQFilter : joinOnQFilters){
                    qFilter.and(joinOnQFilter);
                }
            }
            // Null entries are dropped and each remaining filter is copied, so
            // rebuildParamByDimMap works on copies rather than on the caller's filters. Example:
            // [f1, null, f2] becomes [copy(f1), copy(f2)].
            List<QFilter> qFiltersCopy = Lists.newArrayListWithCapacity(10);
            for(QFilter qFilter : paramList){
                if(qFilter != null){
                    QFilter copy = qFilter.copy();
                    qFiltersCopy.add(copy);
                }
            }
            //重换维度和使用指标的名称
            paramList = rebuildParamByDimMap(qFiltersCopy, dimMap);
        }
        LOGGER.info("PresetIndexServiceHelper-invokeCalculateService-paramList-after:{}", paramList);
        List<Object[]> valueList = params.getValueList();
        //表头行政组织统计方式的参数
        AdminOrgSummaryInfo adminOrgSummaryInfo = params.getAdminOrgSummaryInfo();
        //调用服务：包名、方法名。得固定返回类型、参数类型
        String presetIndexNumber = params.getPresetIndexNumber();
        // The record's service.classfullname and service.methodname fields name the class and
        // method to call.
        DynamicObject presetIndex = serviceHelper.getPresetIndexByNumber(presetIndexNumber);
        String classFullName = presetIndex.getString("service.classfullname");
        String methodName = presetIndex.getString("service.methodname");
        List<Object> rspTargetValues = null;
        try {
            // The class needs a no-argument constructor reachable by newInstance. It also needs a
            // public method with the configured name that takes exactly one
            // PresetIndexBusinessServiceParam, because getMethod matches on that parameter type
            // only.
            Class<?> targetClassObj = Class.forName(classFullName);
            Object service = targetClassObj.newInstance();
            Method serviceMethod = targetClassObj.getMethod(methodName, PresetIndexBusinessServiceParam.class);

            //构建参数
            PresetIndexBusinessServiceParam param = new PresetIndexBusinessServiceParam();
            // Only the aliases of the row and column fields are passed, in their original order.
            param.setRowList(rowList.stream().map(ReportField::getFieldAlias).collect(Collectors.toList()));
            param.setColumnList(columnList.stream().map(ReportField::getFieldAlias).collect(Collectors.toList()));
            param.setParamList(paramList);
            param.setValueList(valueList);
            // The service receives both the raw DimMapBo and its flattened form from getDimMapMsg,
            // so it may read either.
            param.setDimMapBo(dimMap);
            //维度表获得"dim"中文值
            param.setDimMap(getDimMapMsg(dimMap));
            //表头维度统计方式
            param.setAdminOrgSummaryInfo(adminOrgSummaryInfo);
            param.setTraceId(params.getTraceId());
            Object[] methodParams = new Object[] {param};
            // The result is cast without a check: the service must return a List or null, and that
            // value is returned as is.
            rspTargetValues = (List<Object>)ReflectUtil.invoke(service, serviceMethod, methodParams);
        } catch (ClassNotFoundException exc) {
            // Each reflection failure becomes a KDBizException built from a message string only.
            // The localized text is formatted with the class name, the method name for a missing
            // method, and the cause's message, and the original exception is not attached as a
            // cause.
            throw new KDBizException(
                String.format(Locale.ROOT,
                    ResManager.loadKDString("\u670d\u52a1\u7c7b\u201c%1$s\u201d\u672a\u627e\u5230\u3002\u9519\u8bef\u4fe1\u606f\uff1a%2$s\u3002", "PresetIndexServiceHelper_01",
                        "hrmp-hrptmc-business", new Object[0]),
                    classFullName, exc.getMessage()));
        } catch (IllegalAccessException | InstantiationException exc) {
            throw new KDBizException(
                String.format(Locale.ROOT,
                    ResManager.loadKDString("\u5b9e\u4f8b\u5316\u670d\u52a1\u7c7b\uff1a%1$s\uff0c\u53d1\u751f\u5f02\u5e38\uff0c\u9519\u8bef\u4fe1\u606f\uff1a%2$s\u3002", "PresetIndexServiceHelper_02",
                        "hrmp-hrptmc-business", new Object[0]),
                    classFullName, exc.getMessage()));
        } catch (NoSuchMethodException exc) {
            throw new KDBizException(
                String.format(Locale.ROOT,
                    ResManager.loadKDString("\u83b7\u53d6\u670d\u52a1\u7c7b\uff1a%1$s \u7684%2$s\u65b9\u6cd5\u5f02\u5e38\uff0c\u9519\u8bef\u4fe1\u606f\uff1a%3$s", "PresetIndexServiceHelper_03",
                        "hrmp-hrptmc-business", new Object[0]),
                    classFullName, methodName, exc.getMessage()));
        }
        return rspTargetValues;
    }

    /**
     * 按维度编码构建维度映射信息
     */
    private Map<String,Map<String,String>> getDimMapMsg(DimMapBo dimMapBo){
        // Builds one string map per dimension map entry, keyed by its dimension number, so a later
        // entry with the same number replaces the earlier one. The "dim" value is the LocaleString
        // text from getLocaleValue, and the other five keys copy the entry's type, source, real
        // source, parameter rule and preset index parameter. Example: an entry numbered d1 yields
        // {d1: {dim: ..., dimtype: ..., dimfrom: ..., ...}}.
        Map<String,Map<String,String>> result = Maps.newHashMapWithExpectedSize(dimMapBo.getDimMapEntryBos().size() );
        for(DimMapEntryBo dimMapEntryBo : dimMapBo.getDimMapEntryBos()){
            String dimNumber = dimMapEntryBo.getDimNumber();
            Map<String,String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("dim",dimMapEntryBo.getDim().getLocaleValue());
            map.put("dimtype", dimMapEntryBo.getDimType());
            map.put("dimfrom", dimMapEntryBo.getDimFrom());
            map.put("dimrealfrom", dimMapEntryBo.getDimRealFrom());
            map.put("paramrule", dimMapEntryBo.getParamRule());
            map.put("preindexparam", dimMapEntryBo.getPreIndexParam());
            result.put(dimNumber,map);
        }
        return result;
    }

}
