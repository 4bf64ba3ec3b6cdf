/*
 * Builds job key strings by joining a fixed prefix and a name with an underscore. The
 * analyse-object and report-manage variants first load the record by id through their static
 * service helper, then read its name field.
 */
package kd.hr.hrptmc.business.repcalculate.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AlgoxJobKeyHelper {

    private static final HRBaseServiceHelper ANALYSEOBJECT_SERVICE_HELPER = new HRBaseServiceHelper("hrptmc_analyseobject");
    private static final HRBaseServiceHelper REPORTMANAGE_SERVICE_HELPER = new HRBaseServiceHelper("hrptmc_reportmanage");

    public static String getPreAlgoxJobKeyByAnalyseObject(String analyseobjectName){
        // Needs no lookup: the name Staff gives PRE_Staff, and a null name gives PRE_null because
        // String.join writes null as text.
        return String.join("_", "PRE",analyseobjectName);
    }

    public static String getRepAlgoxJobKeyByAnalyseObject(Long analyseobjectId){
        final DynamicObject dynamicObject = ANALYSEOBJECT_SERVICE_HELPER.queryOne(analyseobjectId);
        // For example, a record named Staff yields the key AN_Staff.
        return String.join("_", "AN",dynamicObject.getString("name"));
    }

    public static String getRepAlgoxJobKeyByReportmanage(Long reportmanageId){
        final DynamicObject dynamicObject = REPORTMANAGE_SERVICE_HELPER.queryOne(reportmanageId);
        return String.join("_", "REP",dynamicObject.getString("name"));
    }
}
