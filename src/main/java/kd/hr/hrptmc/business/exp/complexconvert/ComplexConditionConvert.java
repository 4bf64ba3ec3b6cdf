/*
 * Rewrites the base-data values inside one serialized rule condition, turning ids into unique
 * keys. The JSON under the value store field is parsed into a RuleConditionInfo. For each
 * condition of parameter type dynamicObject, the parameter is matched to a query field to find its
 * field alias, and its comma-separated ids are converted by transBdPksToUks. The updated object is
 * serialized back into the same data key. Any failure is logged and reported as a business
 * exception that carries the original condition string.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

public class ComplexConditionConvert extends BaseComplexPropConvert {

    private static final Log LOGGER = LogFactory.getLog(ComplexConditionConvert.class);

    public void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap,
                                Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {
        String fieldValStoreField = refComplexPropBo.getFieldValStoreField();
        String conditionStr = (String) data.get(fieldValStoreField);
        if (HRStringUtils.isEmpty(conditionStr)) {
            return;
        }
        try {
            RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditionStr, RuleConditionInfo.class);
            DynamicObject[] queryFieldArr = getQueryFieldArr();
            Object anObjPk = getAnObjPk();
            // Query fields already set on this converter are used first. Otherwise they are loaded
            // from the hrptmc_anobjqueryfield rows whose anobj equals anObjPk, and the loaded
            // array stays local to this call.
            if (queryFieldArr == null && anObjPk != null) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
                queryFieldArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("anobj", "=", anObjPk)});
            }
            if (queryFieldArr == null) {
                //没有查询字段时不做转换
                return;
            }
            for (ConditionInfo info : conditionInfo.getConditionList()) {
                String paramType = info.getParamType();
                String objectStr = info.getValue();
                //只转换基础资料类型的条件值
                if (HRStringUtils.equals(paramType, "dynamicObject") && !HRStringUtils.isEmpty(objectStr)) {
                    String fieldAlias = info.getParam();
                    // The first query field whose filter parameter equals the condition parameter
                    // supplies the alias. If none matches, the parameter itself is used as the
                    // alias.
                    for (DynamicObject dynamicObject : queryFieldArr) {
                        QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                        queryFieldCommonBo.setEntityNumber(dynamicObject.getString("entitynumber"));
                        queryFieldCommonBo.setFieldAlias(dynamicObject.getString("fieldalias"));
                        queryFieldCommonBo.setFieldPath(dynamicObject.getString("fieldpath"));
                        //按过滤参数匹配查询字段，取其字段别名
                        if (queryFieldCommonBo.getHRFilterParam().equals(fieldAlias)) {
                            fieldAlias = queryFieldCommonBo.getFieldAlias();
                            break;
                        }
                    }
                    // The result replaces the condition value even when it is null or empty.
                    // ComplexEntryPropConvert instead keeps the old value when the result is null.
                    String uniqueKey = transBdPksToUks(mainEntityNumber, relEntityMap, fieldAlias,objectStr);
                    info.setValue(uniqueKey);
                }
            }
            // The data map changes only here, so an exception thrown earlier leaves the stored
            // condition untouched.
            data.put(fieldValStoreField, SerializationUtils.toJsonString(conditionInfo));

        } catch (Exception e) {
            LOGGER.error("BaseComplexPropConvert convert error:", e);
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("过滤条件转换失败:%s。","ComplexConditionConvert_0", "hrmp-hrptmc-business", new Object[0]), conditionStr));
        }
    }


}
