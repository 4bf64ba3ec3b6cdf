/*
 * Serializable description of an operation on work-paper report data: an operation type, the
 * target work report id and a list of work report entries, all null until set. Unlike the callback
 * payloads beside it, it holds no event key and no timestamp.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;
import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.WorkRptInfo;

/**
 * @Description 工作底稿数据操作信息
 */
public class WorkRptOptInfo implements Serializable {

    private static final long serialVersionUID = -7676376161006110696L;
    private String type;

    private String workRptId;

    private List<WorkRptInfo> workRpt;

    public WorkRptOptInfo() {
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWorkRptId() {
        return workRptId;
    }

    public void setWorkRptId(String workRptId) {
        this.workRptId = workRptId;
    }

    public List<WorkRptInfo> getWorkRpt() {
        return workRpt;
    }

    public void setWorkRpt(List<WorkRptInfo> workRpt) {
        this.workRpt = workRpt;
    }
}
