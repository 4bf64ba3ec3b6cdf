// Stand-in for the HR module's query-entity virtual entity helper (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.virtulentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlParser;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.EntityFieldTransfer;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * Turns a query over a query entity into a complex-object context and runs it. The query reads
 * the query entity's main entity (the query entity's own rows when it names none); every selected
 * path becomes a field whose alias is the path.
 */
public class HRVirtualEntityHelper {

    private static final HRVirtualEntityHelper INSTANCE = new HRVirtualEntityHelper();

    public static HRVirtualEntityHelper getInstance() {
        return INSTANCE;
    }

    public HRComplexObjContext getHrComplexObjContext(HRVirtualEntityQueryInfo queryInfo) {
        HRComplexObjContext context = new HRComplexObjContext();
        QueryEntityType queryEntityType = queryInfo.getQueryEntityType();
        MainEntityType mainEntityType = queryEntityType == null ? null : queryEntityType.getMainEntityType();
        String entityNumber = mainEntityType != null ? mainEntityType.getName()
                : queryEntityType == null ? null : queryEntityType.getName();
        context.setEntityNumber(entityNumber);
        context.setEntityTable(mainEntityType != null ? mainEntityType.getAlias() : null);
        context.setQueryMode("1");
        context.setTransferField(true);
        KSqlParser parser = new KSqlParser(context);
        List<HRComplexObjFieldInfo> fields = new ArrayList<>(16);
        if (queryInfo.getQueryFields() != null) {
            for (String part : queryInfo.getQueryFields().split(",")) {
                String path = part.trim();
                if (path.isEmpty()) {
                    continue;
                }
                HRComplexObjFieldInfo field = new HRComplexObjFieldInfo(path, "1", path);
                EntityFieldInfo info = EntityFieldTransfer.resolve(parser, path, path);
                field.setDataType(info.getDataType());
                fields.add(field);
            }
        }
        context.setComplexObjFieldInfoList(fields);
        List<QFilter> filters = new ArrayList<>(8);
        if (queryInfo.getWhereQFilters() != null) {
            filters.addAll(queryInfo.getWhereQFilters());
        }
        if (queryInfo.getOnQFilters() != null) {
            filters.addAll(queryInfo.getOnQFilters());
        }
        context.setQfilterList(filters);
        context.setOrderBy(queryInfo.getOrderBys());
        return context;
    }

    public DataSet getQueryDataSet(HRComplexObjContext context, int start, int limit) {
        return new ReportQueryService(context).queryDataSet(start, limit);
    }

    public DataSet getQueryDataSet(HRVirtualEntityQueryInfo queryInfo) {
        return getQueryDataSet(getHrComplexObjContext(queryInfo), queryInfo.getStart(), queryInfo.getLimit());
    }
}
