/*
 * Holds three references used together for a pivot query: the pivot index fields, their translated
 * index field infos and the report calculation service. The constructor and setters store the
 * lists exactly as given, with no copy or check.
 */
package kd.hr.hrptmc.business.anobj;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrptmc.business.repcalculate.RepCalculateService;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;

@ExcludeFromJacocoGeneratedReport
public class AnObjPivotQueryBo {


    /**
     * Pivot index fields, kept as passed in.
     */
    List<FieldInfo> pivotIndexes;

    /**
     * Index field infos that go with the pivot indexes, kept as passed in.
     */
    List<IndexFieldInfo> transIndexFieldInfoList;

    /**
     * Calculation service passed along with the two lists, and set to whatever instance the caller
     * supplies.
     */
    RepCalculateService service;

    public AnObjPivotQueryBo(List<FieldInfo> pivotIndexes, List<IndexFieldInfo> transIndexFieldInfoList, RepCalculateService service) {


        this.pivotIndexes = pivotIndexes;
        this.transIndexFieldInfoList = transIndexFieldInfoList;
        this.service = service;
    }

    public List<FieldInfo> getPivotIndexes() {
        return pivotIndexes;
    }

    public void setPivotIndexes(List<FieldInfo> pivotIndexes) {
        this.pivotIndexes = pivotIndexes;
    }

    public List<IndexFieldInfo> getTransIndexFieldInfoList() {
        return transIndexFieldInfoList;
    }

    public void setTransIndexFieldInfoList(List<IndexFieldInfo> transIndexFieldInfoList) {
        this.transIndexFieldInfoList = transIndexFieldInfoList;
    }

    public RepCalculateService getService() {
        return service;
    }

    public void setService(RepCalculateService service) {
        this.service = service;
    }
}
