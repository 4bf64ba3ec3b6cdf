/*
 * Adapts the report query plan interface to ES by choosing DimEsQueryService when the context's
 * query mode is "2" and the plain EsQueryService otherwise. Every query method delegates to that
 * service.
 */
package kd.hr.hrptmc.business.center.query;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public class ReportQueryPlanByEs extends IReportQueryPlan {

    /**
     * Chosen once in the constructor; all data, paging and count calls go to it.
     */
    private final EsQueryService esQueryService;

    public ReportQueryPlanByEs(HRComplexObjContext context) {
        super(context);
        if ("2".equals(context.getQueryMode())) {
            esQueryService = new DimEsQueryService(context);
        } else {
            esQueryService = new EsQueryService(context);
        }
    }

    @Override
    public DataSet queryDataSet() {
        return esQueryService.query4DataSet();
    }

    @Override
    public DataSet queryDataSet(int start, int limit) {
        return esQueryService.query4DataSet(start, limit);
    }

    @Override
    public List<Map<String, Object>> queryMap() {
        return esQueryService.query4ListMap();
    }

    @Override
    public List<Map<String, Object>> queryMap(int start, int limit) {
        return esQueryService.query4ListMap(start, limit);
    }

    /**
     * 统计报表找数指标--匹配数
     */
    @Override
    public long queryDataCount(int start, int limit) {
        return esQueryService.queryDataCount(start, limit);
    }

    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        // The cast holds only when the context's query mode was "2" at construction, because only
        // then is a DimEsQueryService created.
        return ((DimEsQueryService) esQueryService).queryDimensionData();
    }

    @Override
    public List<OrderField> getOrderFields() {
        //由于Es中没有排序字段只能自己添加一个排序字段
        List<OrderField> orderFields = Lists.newArrayListWithExpectedSize(1);
        // Ascending on rptdbsortidx, which EsQueryService writes as a 0-based index in ES hit
        // order; the index restarts on each page.
        orderFields.add(new OrderField("rptdbsortidx", "rptdbsortidx", DataTypeEnum.INTEGER,"asc",true));
        return orderFields;
    }
}
