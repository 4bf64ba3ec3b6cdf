/*
 * Widens each row with two columns: the admin org's structural long number, looked up by the row's
 * org id in the summary's id map, and that original org id. The constructor resolves the id column
 * with the same three-step name fallback as the flat-map step. It takes both new column positions
 * from getResultRowMeta, which map then uses to build the wider row. The flat-map step later
 * splits that long number and may overwrite the id column, while the original-id column still
 * holds the row's own id.
 */
package kd.hr.hrptmc.business.repcalculate.org.func;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXField;
import kd.hr.hrptmc.business.repcalculate.org.constants.ReportOrgConstants;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * @class: 添加行政组织全命名编码字段 添加行政组织原始ID字段（当行政组织字段为别名字段时，需要找出其原始ID字段值，作为行政组织ID查询行政组织全命名编码）
 */
public class AdminOrgLongNumberMapFunction extends MapFunction {


    private static final long serialVersionUID = -1024307095090558523L;
    private static final Log LOGGER = LogFactory.getLog(AdminOrgLongNumberMapFunction.class);
    /**
     * 行政组织列表以ID为Key的Map,方便查询，减少循环，提高效率
     */
    private final Map<Long, AdminOrg> adminOrgIdMap;
    /**
     * 行映射器
     */
    private final RowMeta rowMeta;
    /**
     * 行政组织ID字段在列中的下标
     */
    private final int adminOrgIdFieldIndex;

    /**
     *  ROW_FIELD_ADMIN_ORG_LONG_NUMBER 字段column下标
     */
    private final int adminLongNumberIndex;
    /**
     * ROW_FIELD_ADMIN_ORG_ORIGINAL_ID 字段column下标
     */
    private final int originalAdminOrgIdIndex;

    public AdminOrgLongNumberMapFunction(AdminOrgSummaryInfo  adminOrgSummaryInfo,RowMeta rowMeta) {
        this.adminOrgIdMap = adminOrgSummaryInfo.getAdminOrgIdMap();
        this.rowMeta = rowMeta;
        String adminOrgSelectField = adminOrgSummaryInfo.getAdminOrgSelectField();
        // Tried in order: the select field name, its AlgoX replacement, then the extended AlgoX
        // alias; -1 from the non-throwing lookup moves on to the next form.
        int  tempAdminOrgIdAliasIndex = rowMeta.getFieldIndex(adminOrgSelectField,false);
        if (tempAdminOrgIdAliasIndex == -1){
            adminOrgSelectField = AlgoXFieldInfo.replaceAlgoxAlias(adminOrgSelectField);
            tempAdminOrgIdAliasIndex = rowMeta.getFieldIndex(adminOrgSelectField,false);
            if (tempAdminOrgIdAliasIndex == -1){
                tempAdminOrgIdAliasIndex = rowMeta.getFieldIndex(AlgoXField.buildAlgoXAliasExtend(adminOrgSelectField, adminOrgSelectField));
            }
            this.adminOrgIdFieldIndex = tempAdminOrgIdAliasIndex;
        }else {
            this.adminOrgIdFieldIndex = tempAdminOrgIdAliasIndex;
        }
        // Appended columns sit after all input columns, or keep their existing position if the
        // input already had a column of that name.
        RowMeta resultRowMeta = this.getResultRowMeta();
        this.adminLongNumberIndex = resultRowMeta.getFieldIndex(ReportOrgConstants.ROW_FIELD_ADMIN_ORG_LONG_NUMBER);
        this.originalAdminOrgIdIndex = resultRowMeta.getFieldIndex(ReportOrgConstants.ROW_FIELD_ADMIN_ORG_ORIGINAL_ID);
    }

    @Override
    public RowX map(RowX rowX) {
        Long orgId = rowX.getLong(this.adminOrgIdFieldIndex);
        // Input values are copied by position, which works because the result metadata keeps the
        // input fields first and in order.
        RowX newRow = new RowX(this.getResultRowMeta().getFieldCount());
        AdminOrg org = this.adminOrgIdMap.get(orgId);
        String structLongNumber = "";
        // An id missing from the map is logged, and the long-number cell is written as an empty
        // string.
        if (org == null){
            LOGGER.info("get_org_is_null_from_id_ {}",orgId );
        }else {
            structLongNumber = org.getStructLongNumber();
        }
        for (int i = 0; i < rowX.values().length; i++) {
            newRow.set(i, rowX.get(i));
        }
        newRow.set(this.adminLongNumberIndex,structLongNumber);
        newRow.set(this.originalAdminOrgIdIndex,orgId);
        return newRow;
    }

    @Override
    public final RowMeta getResultRowMeta() {
        Field[] oldFields = this.rowMeta.getFields();
        List<Field> fieldList = Lists.newArrayList(Arrays.asList(oldFields));
        Set<String> fieldNameSet = fieldList.stream().map(Field::getName).collect(Collectors.toSet());
        Field structLongNumberField = new Field(ReportOrgConstants.ROW_FIELD_ADMIN_ORG_LONG_NUMBER, DataType.StringType);
        Field originalAdminOrgIdField = new Field(ReportOrgConstants.ROW_FIELD_ADMIN_ORG_ORIGINAL_ID,DataType.LongType);
        if (fieldNameSet.add(structLongNumberField.getName())) {
            fieldList.add(structLongNumberField);
        }
        //原始行政组织ID字段
        if (fieldNameSet.add(originalAdminOrgIdField.getName())) {
            fieldList.add(originalAdminOrgIdField);
        }
        return new RowMeta( fieldList.toArray(new Field[0]));
    }
}
