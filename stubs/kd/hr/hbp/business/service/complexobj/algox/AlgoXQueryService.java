// Stand-in for the HR module's AlgoX query service (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.algox;

import kd.hr.hbp.business.service.complexobj.algox.output.AlgoxOutputHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * The AlgoX job a complex-object query runs in; named "HR_COMPLEX_OBJ_QUERY" or, with a job key
 * k, "HR_COMPLEX_OBJ_QUERY_k".
 */
public class AlgoXQueryService {

    public static final String JOB_NAME = "HR_COMPLEX_OBJ_QUERY";

    private final AlgoxOutputHelper algoXOutputHelper;

    public AlgoXQueryService(HRComplexObjContext context) {
        String jobKey = context.getAlgoxJobKey();
        this.algoXOutputHelper = new AlgoxOutputHelper(jobKey == null ? JOB_NAME : JOB_NAME + "_" + jobKey);
    }

    public AlgoxOutputHelper getAlgoXOutputHelper() {
        return algoXOutputHelper;
    }
}
