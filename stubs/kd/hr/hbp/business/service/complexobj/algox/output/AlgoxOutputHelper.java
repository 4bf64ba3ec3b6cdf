// Stand-in for the HR module's AlgoX job output helper (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.algox.output;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * One AlgoX job session, named after the job: DataSetX are built in it and read back as DataSet.
 */
public class AlgoxOutputHelper {

    private static final long TIMEOUT_SECONDS = 600;

    private final String jobName;

    private JobSession session;

    public AlgoxOutputHelper(String jobName) {
        this.jobName = jobName;
    }

    public String getJobName() {
        return jobName;
    }

    public synchronized JobSession getSession() {
        if (session == null) {
            session = AlgoX.createSession(jobName, jobName);
        }
        return session;
    }

    /** Runs the job up to the given DataSetX and returns its rows. */
    public DataSet dataSetOutput(DataSetX dataSetX) {
        JobSession jobSession = getSession();
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        dataSetX.output(output);
        jobSession.commit(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return jobSession.readDataSet(output.getId());
    }
}
