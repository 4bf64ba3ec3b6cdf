// Stand-in for the HR module's virtual entity query plan (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.virtulentity.IVirtualEntityService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;

/**
 * Asks the virtual entity service the context names (an {@link IVirtualEntityService} class,
 * created by reflection) for the rows. Query mode "2" asks for summary data; when the entity
 * reads summaries in batches, every call asks for the next batch and records whether all data
 * has been read.
 */
public class ReportQueryPlanByService extends IReportQueryPlan {

    private static final Log LOGGER = LogFactory.getLog(ReportQueryPlanByService.class);

    private IVirtualEntityService service;

    public ReportQueryPlanByService(HRComplexObjContext context) {
        super(context);
    }

    /** The service named by the context, created once per plan. */
    public synchronized IVirtualEntityService getService() {
        if (service == null) {
            String className = context.getVirtualEntityQueryService();
            if (className == null || className.trim().isEmpty()) {
                throw new KDBizException("virtual entity without query service: " + context.getEntityNumber());
            }
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class<?> cls = Class.forName(className.trim(), true,
                        loader == null ? ReportQueryPlanByService.class.getClassLoader() : loader);
                service = (IVirtualEntityService) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                LOGGER.error("ReportQueryPlanByService cannot create " + className, e);
                throw new KDBizException("cannot create virtual entity query service " + className + ": " + e);
            }
        }
        return service;
    }

    private VirtualEntityQueryParamInfo paramInfo(int start, int limit) {
        VirtualEntityQueryParamInfo paramInfo = context.getVirtualEntityQueryParamInfo();
        if (paramInfo == null) {
            paramInfo = new VirtualEntityQueryParamInfo();
            context.setVirtualEntityQueryParamInfo(paramInfo);
        }
        paramInfo.setStart(Math.max(start, 0));
        paramInfo.setLimit(start < 0 ? -1 : limit);
        if (paramInfo.getSortFieldsMap().isEmpty() && context.getSortFieldInfoList() != null) {
            LinkedHashMap<String, String> sortFieldsMap = new LinkedHashMap<>(8);
            for (SortFieldInfo sortFieldInfo : context.getSortFieldInfoList()) {
                sortFieldsMap.put(sortFieldInfo.getFieldAlias(), sortFieldInfo.getSortord());
            }
            paramInfo.setSortFieldsMap(sortFieldsMap);
        }
        return paramInfo;
    }

    @Override
    public DataSet queryDataSet() {
        return queryDataSet(-1, -1);
    }

    @Override
    public DataSet queryDataSet(int start, int limit) {
        VirtualEntityQueryParamInfo paramInfo = paramInfo(start, limit);
        if ("2".equals(context.getQueryMode())) {
            SummaryQueryParamInfo summaryParam = paramInfo.getSummaryQueryParamInfo();
            if (summaryParam != null && summaryParam.isSummaryQueryByBatch()) {
                summaryParam.setSummaryQueryBatchNo(summaryParam.getSummaryQueryBatchNo() + 1);
            }
            SummaryQueryResultInfo result = getService().getSummaryReportData(paramInfo);
            if (summaryParam != null) {
                summaryParam.setAllData(result == null || result.isAllData());
            }
            return result == null ? null : result.getDataSet();
        }
        return getService().getDetailReportData(paramInfo);
    }

    @Override
    public List<Map<String, Object>> queryMap() {
        return queryMap(-1, -1);
    }

    @Override
    public List<Map<String, Object>> queryMap(int start, int limit) {
        DataSet dataSet = queryDataSet(start, limit);
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (dataSet == null) {
            return result;
        }
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            Map<String, Object> map = new LinkedHashMap<>(names.length * 2);
            for (String name : names) {
                map.put(name, row.get(name));
            }
            result.add(map);
        }
        return result;
    }

    @Override
    public long queryDataCount(int start, int limit) {
        Long count = getService().getTotalCount(paramInfo(start, limit));
        return count == null ? 0L : count;
    }

    /** The column dimension values the service returns, keyed by field number in column dimension order. */
    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        VirtualEntityQueryParamInfo paramInfo = paramInfo(-1, -1);
        List<VirtualFieldInfo> columns = paramInfo.getColumnDimensionList();
        if (columns == null || columns.isEmpty()) {
            columns = new ArrayList<>(4);
            for (VirtualFieldInfo field : paramInfo.getSelectedFieldInfoList()) {
                if (field.isGroupField()) {
                    columns.add(field);
                }
            }
            paramInfo.setColumnDimensionList(columns);
        }
        Map<String, Boolean> custom = new HashMap<>(8);
        for (Map.Entry<String, String> entry : paramInfo.getColSortFieldsMap().entrySet()) {
            custom.put(entry.getKey(), SortFieldInfo.SORTORD_USER_DEFINED.equals(entry.getValue()));
        }
        List<List<DimensionValueInfo>> values = getService().getSummaryReportColumnDimensionData(paramInfo);
        List<Map<String, DimensionData>> result = new ArrayList<>(values == null ? 0 : values.size());
        if (values == null) {
            return result;
        }
        for (List<DimensionValueInfo> tuple : values) {
            Map<String, DimensionData> map = new HashMap<>(columns.size() * 2);
            for (int i = 0; i < columns.size() && i < tuple.size(); i++) {
                DimensionValueInfo value = tuple.get(i);
                String number = columns.get(i).getNumber();
                map.put(number, new DimensionData(value.getId(), value.getName(), Boolean.TRUE.equals(custom.get(number)),
                        value.getReferToOrderValue()));
            }
            result.add(map);
        }
        return result;
    }

    @Override
    public List<OrderField> getOrderFields() {
        return getService().getOrderFields();
    }
}
