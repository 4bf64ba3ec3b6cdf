/*
 * Expands each result row up its admin-org hierarchy so that later grouping can total data at
 * every ancestor level. The constructors run init, which resolves the long-number, id, number and
 * name column positions from the row metadata and the summary settings. flatMap then splits the
 * row's structural long number on "!" and looks up each prefix path in the long-number map. It
 * emits one copy of the row per matching org, relabelled with that org's id, number and name. The
 * long-number column is looked up in the incoming metadata, so this step runs on rows that already
 * carry it.
 */
package kd.hr.hrptmc.business.repcalculate.org.func;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXField;
import kd.hr.hrptmc.business.repcalculate.org.constants.ReportOrgConstants;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * @class: 根据行政组织高层组织，纵向扩展数据，以高层组织加入行
 */
public class AdminOrgFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = 4568015498390258294L;
    /**
     * Metadata of incoming rows, returned unchanged as the result metadata because rows are only
     * duplicated and edited, never reshaped.
     */
    private RowMeta rowMeta;
    /**
     * 列名为 行政组织全长编码 的列下标
     */
    private int adminOrgLongNumberAliasIndex;

    /**
     *  列名为 行政组织编码 的列下标
     */
    private int[] adminOrgNumberAliasIndexArray;
    /**
     *  列名为 行政组织名称 的列下标
     */
    private int[] adminOrgNameAliasIndexArray;
    /**
     * 列名为 行政组织ID 的列下标
     */
    private int adminOrgIdAliasIndex;


    /**
     * 行政组织长编码与实体映射
     */
    private Map<String, AdminOrg> longNumberOrgMap;

    /**
     *  {@link AdminOrgSummaryInfo#getAdminOrgSelectField()}
     * 生成的算法计算中的column alias，算法计算中可能出现切分的情况，在切分后，字段值计算算法会根据此前缀查找并计算对应字段的值
     */
    private String adminOrgFieldPrefixAlias;

    /**
     * 是否显示全部下级，（是的话则会在组织结构中展示该组织全部下级，否则只展示存在数据的组织）
     */
    private boolean isShowAllSubOrg;

    /**
     * 设置了选择行政范围组织，展现全部下级，需要根据选择的范围过滤下级组织
     */
    private List<Long> selectOrgIds;

    /**
     * 存储字段映射关系
     */
    private List<RptMetaFieldMap> storeFieldMapList;

    public AdminOrgFlatMapFunction(AdminOrgSummaryInfo adminOrgSummaryInfo, RowMeta rowMeta){
        this.init(adminOrgSummaryInfo,rowMeta,null);
    }

    public AdminOrgFlatMapFunction(AdminOrgSummaryInfo adminOrgSummaryInfo, RowMeta rowMeta, List<RptMetaFieldMap> storeFieldMapList){
        this.init(adminOrgSummaryInfo,rowMeta,storeFieldMapList);
    }


    /**
     * storeFieldMapList and adminOrgFieldPrefixAlias are assigned before the number and name
     * arrays are built because both alias helpers read them; final keeps subclasses from changing
     * a method the constructors rely on.
     */
    public final void init(AdminOrgSummaryInfo adminOrgSummaryInfo, RowMeta rowMeta, List<RptMetaFieldMap> storeFieldMapList){
        this.storeFieldMapList = storeFieldMapList;
        this.rowMeta = rowMeta;
        this.adminOrgLongNumberAliasIndex = rowMeta.getFieldIndex(ReportOrgConstants.ROW_FIELD_ADMIN_ORG_LONG_NUMBER);
        /**
         * 行政组织字段ID，某些场景下会取到别名字段
         */
        String adminOrgSelectField = adminOrgSummaryInfo.getAdminOrgSelectField();
        // The non-throwing lookup returns -1 when the select field is absent under its plain name;
        // that switches to AlgoX naming, trying the replaced alias and then the extended alias
        // built from it.
        int  tempAdminOrgIdAliasIndex = rowMeta.getFieldIndex(adminOrgSelectField,false);
        boolean algoXScene = false;
        if (tempAdminOrgIdAliasIndex == -1){
            adminOrgSelectField = AlgoXFieldInfo.replaceAlgoxAlias(adminOrgSelectField);
            tempAdminOrgIdAliasIndex = rowMeta.getFieldIndex(adminOrgSelectField,false);
            if (tempAdminOrgIdAliasIndex == -1){
                tempAdminOrgIdAliasIndex = rowMeta.getFieldIndex(AlgoXField.buildAlgoXAliasExtend(adminOrgSelectField, adminOrgSelectField));
            }
            this.adminOrgIdAliasIndex = tempAdminOrgIdAliasIndex;
            this.adminOrgFieldPrefixAlias = AlgoXFieldInfo.replaceAlgoxAlias(adminOrgSummaryInfo.getAdminOrgFieldPrefix());
            algoXScene = true;
        }else {
            this.adminOrgIdAliasIndex = tempAdminOrgIdAliasIndex;
            this.adminOrgFieldPrefixAlias = adminOrgSummaryInfo.getAdminOrgFieldPrefix();
        }
        // The AlgoX scene joins alias parts with "_DOC_SPLIT_", otherwise "."; a prefix "org"
        // gives a name prefix "org.name" or "org_DOC_SPLIT_name".
        String docSplit = (algoXScene ? "_DOC_SPLIT_" : ".");
        this.longNumberOrgMap = adminOrgSummaryInfo.getAdminLongNumberMap();
        //行政组织number字段需要在原有结果集中全部替换
        this.adminOrgNumberAliasIndexArray = IntStream.range(0, rowMeta.getFieldCount())
                .filter(i -> HRStringUtils.isNotEmpty(rowMeta.getField(i).getAlias()) && rowMeta.getField(i).getAlias().startsWith(this.adminOrgNumberAlias(adminOrgSummaryInfo,docSplit))  )
                .toArray();
        //行政组织name字段需要在原有结果集中全部替换
        this.adminOrgNameAliasIndexArray = IntStream.range(0, rowMeta.getFieldCount())
                .filter(i -> HRStringUtils.isNotEmpty(rowMeta.getField(i).getAlias()) && rowMeta.getField(i).getAlias().startsWith(this.adminOrgNameAlias(adminOrgSummaryInfo,docSplit))  )
                .toArray();
        // Show-all is on when either the tree display or the select-empty option is set, and it
        // disables the selected-range filter in flatMap.
        this.isShowAllSubOrg = adminOrgSummaryInfo.getTreeShow() || adminOrgSummaryInfo.getSelectEmpty();
        this.selectOrgIds = adminOrgSummaryInfo.getAdminOrgIds();
    }

    /**
     * With store field maps, takes the first entry for the select field, swaps its
     * separator-plus-"id" for separator-plus-"name" ("org.id" becomes "org.name") and returns the
     * meta field number of the entry with that alias; otherwise falls back to prefix, separator
     * and "name".
     */
    private String adminOrgNameAlias(AdminOrgSummaryInfo adminOrgSummaryInfo,String docSplit){
        if (storeFieldMapList != null && !storeFieldMapList.isEmpty()){
            for (RptMetaFieldMap orgFieldInfo:storeFieldMapList){
                if (HRStringUtils.equals(orgFieldInfo.getMetaFieldNumber(), adminOrgSummaryInfo.getAdminOrgSelectField())){
                    String originNum = orgFieldInfo.getFieldAlias().replace(docSplit + "id", docSplit + "name");;
                    for (RptMetaFieldMap orgFieldInfoValue:storeFieldMapList){
                        if (HRStringUtils.equals(orgFieldInfoValue.getFieldAlias(),originNum)){
                            return orgFieldInfoValue.getMetaFieldNumber();
                        }
                    }
                    break ;
                }
            }
            return this.adminOrgFieldPrefixAlias + docSplit + "name";
        }
        return this.adminOrgFieldPrefixAlias + docSplit + "name";
    }
    /**
     * Same resolution as the name helper, swapping "id" for "number".
     */
    private String adminOrgNumberAlias(AdminOrgSummaryInfo adminOrgSummaryInfo,String docSplit){
        if (storeFieldMapList != null && !storeFieldMapList.isEmpty()){
            for (RptMetaFieldMap orgFieldInfo:storeFieldMapList){
                if (HRStringUtils.equals(orgFieldInfo.getMetaFieldNumber(), adminOrgSummaryInfo.getAdminOrgSelectField())){
                    String originNum = orgFieldInfo.getFieldAlias().replace(docSplit + "id", docSplit + "number");;
                    for (RptMetaFieldMap orgFieldInfoValue:storeFieldMapList){
                        if (HRStringUtils.equals(orgFieldInfoValue.getFieldAlias(),originNum)){
                            return orgFieldInfoValue.getMetaFieldNumber();
                        }
                    }
                    break ;
                }
            }
            return this.adminOrgFieldPrefixAlias + docSplit + "number";
        }
        return this.adminOrgFieldPrefixAlias + docSplit + "number";
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        String orgStructLongNumber = rowX.getString(this.adminOrgLongNumberAliasIndex);
        // Example: "A!B!C" yields prefixes "A", "A!B" and "A!B!C", so one input row can produce up
        // to three output rows.
        String[] structNumbers = orgStructLongNumber.split("!");
        String tmpStructLongNumber = "";
        for (int index = 0; index < structNumbers.length; index++) {
            if (index == 0) {
                tmpStructLongNumber = structNumbers[index];
            } else {
                tmpStructLongNumber = tmpStructLongNumber + "!" + structNumbers[index];
            }
            //如果组织在结构中
            AdminOrg adminOrg = this.longNumberOrgMap.get(tmpStructLongNumber);
            if (adminOrg != null) {
                if (!this.isShowAllSubOrg) {
                    //不显示全部下级的，此处应该只返回设置行政范围的数据
                    if (CollectionUtils.isNotEmpty(this.selectOrgIds) && !this.selectOrgIds.contains(adminOrg.getOrgId())) {
                        continue;
                    }
                }
                // Each level gets its own copy whose long-number column is cut to this prefix, so
                // grouping by that column counts the row under each ancestor.
                RowX newRow = rowX.copy();
                newRow.set(this.adminOrgLongNumberAliasIndex, tmpStructLongNumber);
                // The id is read from the incoming row; when it compares unequal to this level's
                // org id, the copy's id, number and name columns take that org's values.
                Long nowOrgId = rowX.getLong(this.adminOrgIdAliasIndex);
                if (nowOrgId != adminOrg.getOrgId()) {
                    newRow.set(this.adminOrgIdAliasIndex, adminOrg.getOrgId());
                    for (int adminOrgNumberAliasIndex : adminOrgNumberAliasIndexArray) {
                        newRow.set(adminOrgNumberAliasIndex, adminOrg.getShowValue("number"));
                    }
                    for (int adminOrgNameAliasIndex : adminOrgNameAliasIndexArray) {
                        newRow.set(adminOrgNameAliasIndex, adminOrg.getShowValue("name"));
                    }
                }
                collector.collect(newRow);

            }

        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
