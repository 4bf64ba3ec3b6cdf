/*
 * Builds an AnObjDetailInfo for one analysis object. It loads the object's record and query fields
 * through AnalyseObjectService and sorts each query field into either the dimension list or the
 * index list. It then attaches the object's calculated fields, the report's calculated fields when
 * a report id is given, and the group fields. Both converters call fillAnObjFieldInfo for the data
 * every field kind shares, then add their own. The class keeps no state, so its methods may be
 * called in any order.
 */
package kd.hr.hrptmc.formplugin.web.repdesign.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptmc.business.anobj.AnObjGroupFieldService;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.business.repdesign.info.AnObjDetailInfo;
import kd.hr.hrptmc.business.repdesign.info.AnObjFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.AnObjInfo;
import kd.hr.hrptmc.business.repdesign.info.DimensionFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * Reads an analysis object with its details (query fields split into dimensions and indexes,
 * calculated fields, group fields), as the report designer and the report queries use it.
 * Called by reflection from the open query service and the data-extract query.
 */
public class RptAnObjUtil {

    private static final Log LOGGER = LogFactory.getLog(RptAnObjUtil.class);

    /**
     * 查询字段来源：0 分析对象查询字段
     */
    private static final String FIELD_SRC_QUERY_FIELD = "0";

    /**
     * 度量字段默认汇总方式
     */
    private static final String DEFAULT_ALGORITHM = "sum";

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private RptAnObjUtil() {
    }

    /**
     * 获取分析对象详情
     *
     * @param anObjId 分析对象id
     * @return 分析对象详情
     */
    public static AnObjDetailInfo getAnObjDetail(Long anObjId) {
        // A null report id makes the overload skip the report's calculated fields, so
        // reportCalFields stays unset on the result.
        return getAnObjDetail(anObjId, null);
    }

    /**
     * 获取分析对象详情，含报表的计算字段
     *
     * @param anObjId  分析对象id
     * @param reportId 报表id，为空或0时不取报表计算字段
     * @return 分析对象详情
     */
    public static AnObjDetailInfo getAnObjDetail(Long anObjId, Long reportId) {
        AnalyseObjectService anObjService = AnalyseObjectService.getInstance();
        DynamicObject anObjDy = anObjService.getAnObjDy(anObjId);
        // An unknown id is logged and then stops the call with a business exception, so a detail
        // is only built for an object that exists.
        if (anObjDy == null) {
            LOGGER.error("RptAnObjUtil getAnObjDetail: analyse object {} not found.", anObjId);
            throw new KDBizException(String.format("analyse object %s not found.", anObjId));
        }
        AnObjDetailInfo detailInfo = new AnObjDetailInfo();
        AnObjInfo anObjInfo = new AnObjInfo();
        // The id is kept as text, e.g. 100L becomes "100", and the stored name is wrapped in a
        // LocaleString.
        anObjInfo.setId(String.valueOf(anObjId));
        anObjInfo.setNumber(anObjDy.getString("number"));
        anObjInfo.setName(new LocaleString(anObjDy.getString("name")));
        detailInfo.setAnObj(anObjInfo);
        detailInfo.setAnObjType(anObjDy.getString("objecttype"));
        detailInfo.setVirtualEntity(anObjService.isVirtualEntityAnObj(anObjId));

        // This same list is stored on the detail and later passed to the report calculated-field
        // loader and the group-field loader, so all three work from one field list.
        List<QueryFieldBo> queryFields = anObjService.queryAndAssembleQueryFields(anObjId);
        detailInfo.setQueryFields(queryFields);
        // Each list is sized to the full field count because either list may receive every field.
        List<DimensionFieldInfo> dimensionList = new ArrayList<>(queryFields.size());
        List<IndexFieldInfo> indexList = new ArrayList<>(queryFields.size());
        // Each field lands in exactly one list, chosen by isIndexField on its value type, and
        // keeps its order. For example, 5 query fields of which 2 have index value types give 2
        // index entries and 3 dimension entries.
        for (QueryFieldBo queryField : queryFields) {
            if (anObjService.isIndexField(queryField.getValueType())) {
                indexList.add(queryField2IndexFieldInfo(queryField));
            } else {
                dimensionList.add(queryField2DimensionFieldInfo(queryField));
            }
        }
        detailInfo.setDimensionList(dimensionList);
        detailInfo.setIndexList(indexList);

        // The object's own calculated fields are loaded whether or not a report id is given.
        List<CalculateFieldBo> anObjCalFields = CalculateFieldService.getInstance()
                .loadCalFieldsByAnObjIdForBo(anObjId, false);
        detailInfo.setAnObjCalFields(anObjCalFields);
        // Both null and 0 mean no report, and in that case reportCalFields is left unset rather
        // than set to an empty list.
        if (reportId != null && reportId != 0L) {
            detailInfo.setReportCalFields(CalculateFieldService.getInstance()
                    .loadCalFieldsByReportIdForBo(anObjId, reportId, queryFields));
        }
        detailInfo.setAnObjGroupFields(AnObjGroupFieldService.getInstance().getGroupFields(anObjId, queryFields));
        return detailInfo;
    }

    /**
     * Copies the data both field kinds share and sets the source of every entry to
     * FIELD_SRC_QUERY_FIELD, since all entries built here come from query fields.
     */
    private static void fillAnObjFieldInfo(QueryFieldBo queryField, AnObjFieldInfo fieldInfo) {
        fieldInfo.setFieldId(queryField.getId());
        fieldInfo.setFieldName(queryField.getFieldName());
        fieldInfo.setFieldAlias(queryField.getFieldAlias());
        fieldInfo.setFieldPath(queryField.getFieldPath());
        fieldInfo.setValueType(queryField.getValueType());
        fieldInfo.setControlType(queryField.getControlType());
        fieldInfo.setFieldSrc(FIELD_SRC_QUERY_FIELD);
        fieldInfo.setEntityNumber(queryField.getEntityNumber());
        fieldInfo.setFieldNumber(queryField.getFieldNumber());
        fieldInfo.setBaseDataNum(queryField.getBaseDataNum());
        fieldInfo.setVirtualEntityField(queryField.isVirtualEntityField());
    }

    /**
     * A dimension also carries the complex type, the data, the dimension count (stored as
     * dimQuantity) and the time zone info.
     */
    private static DimensionFieldInfo queryField2DimensionFieldInfo(QueryFieldBo queryField) {
        DimensionFieldInfo dimensionFieldInfo = new DimensionFieldInfo();
        fillAnObjFieldInfo(queryField, dimensionFieldInfo);
        dimensionFieldInfo.setComplexType(queryField.getComplexType());
        dimensionFieldInfo.setData(queryField.getData());
        dimensionFieldInfo.setDimQuantity(queryField.getDimCount());
        dimensionFieldInfo.setTimeZoneInfo(queryField.getTimeZoneInfo());
        return dimensionFieldInfo;
    }

    /**
     * Every index entry starts with the default sum algorithm; nothing here reads an algorithm
     * from the query field.
     */
    private static IndexFieldInfo queryField2IndexFieldInfo(QueryFieldBo queryField) {
        IndexFieldInfo indexFieldInfo = new IndexFieldInfo();
        fillAnObjFieldInfo(queryField, indexFieldInfo);
        indexFieldInfo.setAlgorithm(DEFAULT_ALGORITHM);
        return indexFieldInfo;
    }
}
