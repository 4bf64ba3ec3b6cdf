// Stand-in for the HR module's virtual entity service contract (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.virtulentity;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;

/**
 * A service that supplies the rows of a virtual entity. Implementations are named by class in the
 * virtual entity's configuration and created by reflection (public no-argument constructor).
 */
public interface IVirtualEntityService {

    /** Which report features the entity supports (org tree, sorts, total row, history date). */
    VirtualConfigInfo getVirtualConfig();

    /** Detail rows, one column per selected field number. */
    DataSet getDetailReportData(VirtualEntityQueryParamInfo queryParamInfo);

    /** Rows for a summary (grouped) report, and whether they are all the rows. */
    SummaryQueryResultInfo getSummaryReportData(VirtualEntityQueryParamInfo queryParamInfo);

    /** Distinct value combinations of the column dimensions, each in column dimension order. */
    List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(VirtualEntityQueryParamInfo queryParamInfo);

    /** Rows the total row is computed from. */
    TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo queryParamInfo);

    /** Number of rows (groups when grouped). */
    Long getTotalCount(VirtualEntityQueryParamInfo queryParamInfo);

    /** How the returned rows are ordered; null when they carry no order column. */
    List<OrderField> getOrderFields();

    /** The fields the entity offers (rows shaped like hrptmc_virtentfields); none by default. */
    default DynamicObjectCollection getAllVirtualFieldCollection() {
        return new DynamicObjectCollection();
    }

    /** The query entity behind the virtual entity, when there is one. */
    default QueryEntityType getQueryEntityType() {
        return null;
    }
}
