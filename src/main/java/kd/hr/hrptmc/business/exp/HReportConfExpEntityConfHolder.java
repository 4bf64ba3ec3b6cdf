/*
 * Builds, for each export/import type, a fresh tree of HReportConfExpEntityConf objects that
 * describes a main entity: its number, its display name, its base fields, the field linking it to
 * its parent (relField), its one-to-one and one-to-many child tables, and the fields that need
 * special reference handling (RptRefComplexPropBo). getExpConfInstance picks the builder for an
 * HREXPImpEnum. getExpSheetHead flattens the top level of that tree into a list of sheet columns,
 * and getJsonEntityKey maps each child table to the tables nested under it. Each public call makes
 * its own MainEntityTypeUtil and rebuilds the whole tree, so nothing is shared or cached between
 * calls.
 */
package kd.hr.hrptmc.business.exp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

/**
 * Stateless holder: every member is static and every configuration is built on demand, so callers
 * may change a returned tree without affecting later calls.
 */
public class HReportConfExpEntityConfHolder {

    /**
     * Compares enum constants by identity and calls the matching private builder; each call
     * returns a new tree whose display names are looked up through the given entityTypeUtil.
     */
    public static HReportConfExpEntityConf getExpConfInstance(MainEntityTypeUtil entityTypeUtil, HREXPImpEnum expEnum) {
        if (HREXPImpEnum.ANALYSEOBJECT == expEnum) {
            return getAnObjExpConfIns(entityTypeUtil);
        } else if (HREXPImpEnum.REPORTMANAGE == expEnum) {
            return getReportExpConfIns(entityTypeUtil);
        } else if (HREXPImpEnum.BUSISERVICE == expEnum) {
            return getBusinessExpConfIns(entityTypeUtil);
        } else if (HREXPImpEnum.PREINDEX == expEnum) {
            return getPreIndexExpConfIns(entityTypeUtil);
        } else if (HREXPImpEnum.QUERYFIELD == expEnum) {
            return getQueryFieldExpConfInfo(entityTypeUtil);
        } else if (HREXPImpEnum.CUSTOMSORT == expEnum) {
            return getCustomSortConfIns(entityTypeUtil);
        } else if (HREXPImpEnum.WORKREPORT == expEnum) {
            return getWorkSheetConfIns(entityTypeUtil);
        }
        // Any other enum value, or null, ends here; getJsonEntityKey and getExpSheetHead turn this
        // null into a KDBizException.
        return null;
    }

    /**
     * 获取一个分录实体的结构
     *
     * @param expEnum 枚举，一个分录入口
     */
    public static Map<String, Set<String>> getJsonEntityKey(HREXPImpEnum expEnum) {
        // The top entity's own number is never a key. Only its one-to-one and one-to-many tables
        // are checked for nested tables. For REPORTMANAGE the result has four keys:
        // hrptmc_reportmark to hrptmc_rptmarkcontent, hrptmc_rptdispscm to hrptmc_rptdispscmidx,
        // hrptmc_rptcomref to hrptmc_commonsort, and hrptmc_reportconfig to hrptmc_algorithmcol.
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        // The tree is built only to be read here, so a throwaway MainEntityTypeUtil is enough.
        HReportConfExpEntityConf expEntityConf = HReportConfExpEntityConfHolder.getExpConfInstance(entityTypeUtil,
                expEnum);
        // An enum value with no builder fails at once instead of yielding an empty map.
        if (expEntityConf == null) {
            throw new KDBizException("error HREXPImpEnum");
        }

        Map<String, Set<String>> map = new HashMap<>(10);
        // One-to-one tables are scanned before one-to-many tables, but each adds its own key, so
        // the order does not change the contents of the map.
        expEntityConf.getOne2OneConfList()
                .forEach(confExpEntityConf -> recordJsonEntityKey(map, confExpEntityConf));
        expEntityConf.getOne2ManyConfList()
                .forEach(confExpEntityConf -> recordJsonEntityKey(map, confExpEntityConf));
        return map;
    }

    /**
     * Looks only one level down: a child with no one-to-many tables adds no key, and tables nested
     * deeper than the grandchild level are never visited.
     */
    private static void recordJsonEntityKey(Map<String, Set<String>> map, HReportConfExpEntityConf confExpEntityConf) {
        List<HReportConfExpEntityConf> subEntityConfs = confExpEntityConf.getOne2ManyConfList();
        for (HReportConfExpEntityConf subEntityConf : subEntityConfs) {
            // The set is fetched inside the loop, so a child with three nested tables adds three
            // numbers to one set under the child's entity number.
            Set<String> mapSetVal = MapCacheUtil.getMapSetVal(map, confExpEntityConf.getEntityNumber());
            mapSetVal.add(subEntityConf.getEntityNumber());
            // The put makes sure the set is stored under the key whether or not getMapSetVal
            // already stored it.
            map.put(confExpEntityConf.getEntityNumber(), mapSetVal);
        }
    }

    /**
     * 生成一个转为Sheet的头部字段
     * 头部字段包括：
     * 基础字段
     * 一对一表和一对多表的实体编码
     *
     * @param expEnum
     */
    public static List<String> getExpSheetHead(HREXPImpEnum expEnum) {
        // Column order is the base fields, then the one-to-one table numbers, then the one-to-many
        // table numbers, each in the order they were added. Tables nested one level deeper get no
        // column. For REPORTMANAGE, 17 base fields, 2 one-to-one tables and 8 one-to-many tables
        // give 27 columns.
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        // Same dispatch and error rule as getJsonEntityKey, and again a fresh tree for each call.
        HReportConfExpEntityConf expEntityConf = HReportConfExpEntityConfHolder.getExpConfInstance(entityTypeUtil,
                expEnum);
        if (expEntityConf == null) {
            throw new KDBizException("error HREXPImpEnum");
        }
        List<String> headList = new ArrayList<>(10);

        // The base fields come from genSimpleConf's comma split, so they keep the exact spelling
        // and order of the builder's field string.
        List<String> fieldList = expEntityConf.getFieldList();
        headList.addAll(fieldList);

        List<HReportConfExpEntityConf> one2OneConfList = expEntityConf.getOne2OneConfList();
        // Both child lists are checked for null, so a top-level entity built only by genSimpleConf
        // still gives a header made of its base fields.
        if (one2OneConfList != null) {
            one2OneConfList.stream().map(HReportConfExpEntityConf::getEntityNumber)
                    .forEach(headList::add);
        }

        List<HReportConfExpEntityConf> one2ManyConfList = expEntityConf.getOne2ManyConfList();
        if (one2ManyConfList != null) {
            one2ManyConfList.stream().map(HReportConfExpEntityConf::getEntityNumber)
                    .forEach(headList::add);
        }
        return headList;
    }

    //查询字段信息列表字段
    private static HReportConfExpEntityConf getQueryFieldExpConfInfo(MainEntityTypeUtil entityTypeUtil) {
        // Query-field rows are exported as a single table; relField "anobj" ties each row to its
        // analysis object.
        String entityNumber = "hrptmc_anobjqueryfield";
        String entityDesc = entityTypeUtil.getEntityDisplayName(entityNumber);

        String baseFields = "id,entitynumber,fieldname,fieldalias,fieldpath,valuetype,complextype,anobj,controltype,"
                + "storefield,isv,isvirtualfield";
        // With twelve base fields and no child tables, the QUERYFIELD header holds just these
        // twelve names.
        return genSimpleConf(entityNumber, entityDesc, baseFields, "anobj");
    }

    //业务服务列表字段
    private static HReportConfExpEntityConf getBusinessExpConfIns(MainEntityTypeUtil entityTypeUtil) {
        // Business services have no parent entity, so relField is null.
        String entityNumber = "hrptmc_busiservice";
        String entityDesc = entityTypeUtil.getEntityDisplayName(entityNumber);
        String baseFields = "id,number,name,description,status,enable,masterid,index,app,classfullname,methodname,"
                + "entryentity,issyspreset";
        // No child tables or special reference fields are set here; the thirteen base fields are
        // the whole description.
        return genSimpleConf(entityNumber, entityDesc, baseFields, null);
    }

    //工作表列表字段
    private static HReportConfExpEntityConf getWorkSheetConfIns(MainEntityTypeUtil entityTypeUtil) {
        // Worksheets hang off a report through rptmanage, while their row and column field tables
        // link back through workrpt.
        HReportConfExpEntityConf workSheet = genSimpleConf("hrptmc_workreport",
                entityTypeUtil.getEntityDisplayName("hrptmc_workreport"),
                "id,row,column,rptmanage,index,key",
                "rptmanage");
        // Despite its name, this list becomes the one-to-many list. Row fields are added before
        // column fields, which sets their header order.
        List<HReportConfExpEntityConf> one2OneManyList = new ArrayList<>(10);
        one2OneManyList.add(genSimpleConf("hrptmc_rowfield",
                entityTypeUtil.getEntityDisplayName("hrptmc_rowfield"),
                "id,displayname,numberalias,type,algorithm,displaymode,parentid,rptmanage,mergetype,bizindex,"
                        + "anobjfield,calcidxfield,preidxfield,sort,showemptycol,orgversiondate,workrpt,entryentity",
                "workrpt"));
        one2OneManyList.add(genSimpleConf("hrptmc_colfield",
                entityTypeUtil.getEntityDisplayName("hrptmc_colfield"),
                "id,displayname,numberalias,bizindex,rptmanage,anobjfield,calcidxfield,sort,showemptycol,workrpt",
                "workrpt"));
        // Replaces whatever one-to-many list genSimpleConf's object held, so the worksheet header
        // is 6 base fields plus hrptmc_rowfield and hrptmc_colfield, 8 columns in all.
        workSheet.setOne2ManyConfList(one2OneManyList);
        return workSheet;
    }

    //自定义排序
    private static HReportConfExpEntityConf getCustomSortConfIns(MainEntityTypeUtil entityTypeUtil) {
        // Custom sorts link to the report through rptmanage and have no child tables.
        HReportConfExpEntityConf customSort = genSimpleConf("hrptmc_customsort",
                entityTypeUtil.getEntityDisplayName("hrptmc_customsort"),
                "id,rptmanage,rptfieldid,entitynumber,entityfield,fieldtype,valuetype,workrpt,entryentity",
                "rptmanage");
        // The first argument names the field that holds the referenced entity type (entitynumber),
        // and the second names the field whose values get the special handling (entryentity).
        RptRefComplexPropBo customRefConf = new RptRefComplexPropBo("entitynumber",
                "entryentity");
        // Flags this reference for custom-sort handling, separate from the condition, expression
        // and join markers used elsewhere in this class.
        customRefConf.markCustomSort();
        // Like the value filters on jump rules and join conditions, this limits the special
        // handling to rows whose fieldtype is basedata.
        customRefConf.addSpecialQFilter("fieldtype", "basedata");
        customSort.addRefComplexProp(customRefConf);
        return customSort;
    }

    //预置指标表头
    private static HReportConfExpEntityConf getPreIndexExpConfIns(MainEntityTypeUtil entityTypeUtil) {
        // A preset index is a top-level entity with one one-to-many child, its dimension map.
        String entityNumber = "hrptmc_preindex";
        String entityDesc = entityTypeUtil.getEntityDisplayName(entityNumber);
        String baseFields = "id,number,name,description,status,enable,masterid,index,getway,calmethod,service,anobj,"
                + "targetfrom,target,entryentity_param,entryentity_col";

        // relField is null because a preset index has no parent in this export.
        HReportConfExpEntityConf repIdxConf = genSimpleConf(entityNumber, entityDesc, baseFields, null);
        // Adds straight to the list genSimpleConf's object already holds, which relies on a fresh
        // HReportConfExpEntityConf starting with a modifiable one-to-many list, since
        // genSimpleConf never sets one.
        repIdxConf.getOne2ManyConfList().add(genSimpleConf("hrptmc_dimmap",
                entityTypeUtil.getEntityDisplayName("hrptmc_dimmap"),
                "id,preindex,entryentity,preindexnumber,report,workrpt",
                "preindex"));
        return repIdxConf;
    }

    //报表管理- 主表，一对一表，一对多表
    private static HReportConfExpEntityConf getReportExpConfIns(MainEntityTypeUtil entityTypeUtil) {
        // The report export is the only tree here that has both one-to-one and one-to-many tables,
        // and some of them carry nested tables of their own.
        String entityNumber = "hrptmc_reportmanage";
        String entityDesc = entityTypeUtil.getEntityDisplayName(entityNumber);
        String reportBaseFields = "id,number,name,description,index,cloudid,anobjid,row,column,publishstatus,"
                + "datafilter,createorg,status,enable,masterid,issyspreset,drillingdrl";
        // The 17 base fields here become the first 17 columns of the REPORTMANAGE header.
        HReportConfExpEntityConf reportExpConf = genSimpleConf(entityNumber, entityDesc, reportBaseFields, null);
        // 发布状态默认值
        reportExpConf.addDefVal("publishstatus", "B");
        // 分析用对象记录本域内主键
        reportExpConf.setAnObjPkField("anobjid");
        // 管理组织特殊处理
        RptRefComplexPropBo adminOrgRefBo = new RptRefComplexPropBo("", "createorg");
        // With no type field given (empty first argument), the referenced entity for createorg is
        // fixed to bos_org.
        adminOrgRefBo.setEntityNumber("bos_org");
        reportExpConf.addRefComplexProp(adminOrgRefBo);
        // 数据过滤条件特殊处理
        RptRefComplexPropBo filterRefBo = new RptRefComplexPropBo("", "datafilter");
        filterRefBo.markCondition();
        reportExpConf.addRefComplexProp(filterRefBo);
        // 行、列字段的条件样式特殊处理
        RptRefComplexPropBo conditionStyle = new RptRefComplexPropBo("",
                "row,column");
        // One RptRefComplexPropBo covers both the row and the column fields, since its second
        // argument lists them comma-separated.
        conditionStyle.markConditionStyle();
        reportExpConf.addRefComplexProp(conditionStyle);
        // 一对一表
        fillOne2OneConfList(entityTypeUtil, reportExpConf);
        // 一对多表
        fillOne2ManyConfList(entityTypeUtil, reportExpConf);
        return reportExpConf;
    }

    /**
     * Builds the eight one-to-many tables of a report. Each table links back through either report
     * or rptmanage, depending on the table.
     */
    private static void fillOne2ManyConfList(MainEntityTypeUtil entityTypeUtil, HReportConfExpEntityConf reportExpConf) {
        // 一对多表
        List<HReportConfExpEntityConf> one2ManyConfList = new ArrayList<>(10);
        // 计算字段引用实体设置
        HReportConfExpEntityConf calFieldExpConf = genSimpleConf("hrptmc_calculatefield",
                entityTypeUtil.getEntityDisplayName("hrptmc_calculatefield"),
                "id,number,name,valuetype,controltype,expr,type,anobj,source,order,isselected,index,report,"
                        + "calmethod,viewexpr,hidefield,reffieldentry",
                "report");

        // expr and viewexpr each get their own RptRefComplexPropBo marked as an expression, so
        // both stored expressions are handled, not just one.
        RptRefComplexPropBo exprRefBo = new RptRefComplexPropBo("", "expr");
        exprRefBo.markExpr();
        calFieldExpConf.addRefComplexProp(exprRefBo);
        // The same calculate-field table is set up again in getAnObjExpConfIns, but that copy
        // links through anobj instead of report.
        RptRefComplexPropBo viewExprRefBo = new RptRefComplexPropBo("", "viewexpr");
        viewExprRefBo.markExpr();
        calFieldExpConf.addRefComplexProp(viewExprRefBo);
        one2ManyConfList.add(calFieldExpConf);

        //各种过滤表
        HReportConfExpEntityConf filterExpConf = genSimpleConf("hrptmc_filter",
                entityTypeUtil.getEntityDisplayName("hrptmc_filter"),
                "id,ismust,datetype,basedataismul,filtertype,datescope,hisdate,enable,name,hisscope,orglevel,"
                        + "suborg,rptmanage,index,anobjfield,groupdate,enddate,begindate,textdefaultvalue,"
                        + "textfilterrange,datefiltertype,datefiltertext,bddefaultvalue,bdfilterrange,quickscope,"
                        + "splitdate,issyspreset,groupfield,isgroupfield,FILTERSTARTDATE,FILTERENDDATE,opt",
                "rptmanage");
        // bddefaultvalue and bdfilterrange each hold values for the entity referenced by
        // anobjfield; marking the stored field as a primary key applies to each of them
        // separately.
        RptRefComplexPropBo defValCompConf = new RptRefComplexPropBo("anobjfield", "bddefaultvalue");
        defValCompConf.setStoreFieldIsPk(true);
        filterExpConf.addRefComplexProp(defValCompConf);
        RptRefComplexPropBo rangCompConf = new RptRefComplexPropBo("anobjfield", "bdfilterrange");
        rangCompConf.setStoreFieldIsPk(true);
        filterExpConf.addRefComplexProp(rangCompConf);
        one2ManyConfList.add(filterExpConf);
        // 联动表
        HReportConfExpEntityConf jumpExpConf = genSimpleConf("hrptmc_reportjump",
                entityTypeUtil.getEntityDisplayName("hrptmc_reportjump"),
                "id,report,rulegroup,jumpruleentry,jumpreport,carryfilter,index,workrpt",
                "report");
        // Here sourcefield holds the values and targetfield tells which entity they belong to,
        // read inside each jumpruleentry row rather than on the main row.
        RptRefComplexPropBo jumpConf = new RptRefComplexPropBo("targetfield", "sourcefield");
        // Points the reference at the jumpruleentry entry, so the two fields above are read per
        // entry row.
        jumpConf.markEntryField("jumpruleentry");
        // 仅处理类型为value的规则分录
        jumpConf.addSpecialQFilter("type", "value");
        jumpExpConf.addRefComplexProp(jumpConf);
        one2ManyConfList.add(jumpExpConf);

        // 维度放置方案表
        HReportConfExpEntityConf rptDispScm =
                genSimpleConf("hrptmc_rptdispscm",
                        entityTypeUtil.getEntityDisplayName("hrptmc_rptdispscm"),
                        "id,rptmanage,workrpt",
                        "rptmanage");
        // 序号实体
        rptDispScm.getOne2ManyConfList().add(genSimpleConf("hrptmc_rptdispscmidx",
                entityTypeUtil.getEntityDisplayName("hrptmc_rptdispscmidx"),
                "id,bizindex,rptdispscm,rowfield,enable",
                "rptdispscm"));
        // The nested hrptmc_rptdispscmidx rows link through rptdispscm, so they appear in
        // getJsonEntityKey under hrptmc_rptdispscm but add no sheet column.
        one2ManyConfList.add(rptDispScm);

        // 报表预置指标表
        HReportConfExpEntityConf rptPreIdx =
                genSimpleConf("hrptmc_reportpreindex",
                        entityTypeUtil.getEntityDisplayName("hrptmc_reportpreindex"),
                        "id,report,preindex",
                        "report");
        one2ManyConfList.add(rptPreIdx);

        // 公共排序与报表关联表
        HReportConfExpEntityConf comSortRef =
                genSimpleConf("hrptmc_rptcomref",
                        entityTypeUtil.getEntityDisplayName("hrptmc_rptcomref"),
                        "id,rptmanage,commonsort,workrpt",
                        "rptmanage");
        // 以公共排序id作为外键关联公共排序
        comSortRef.setForeignKey("commonsort.id");
        // relField "id" together with the foreign key commonsort.id matches each common-sort row
        // by its own id against the reference table's commonsort field, not by a back-pointer.
        comSortRef.getOne2ManyConfList().add(genSimpleConf("hrptmc_commonsort",
                entityTypeUtil.getEntityDisplayName("hrptmc_commonsort"),
                "id,entitynumber,entityfield,fieldtype,valuetype,locale",
                "id"));
        one2ManyConfList.add(comSortRef);

        // 拆分日期
        one2ManyConfList.add(genSimpleConf("hrptmc_splitdate",
                entityTypeUtil.getEntityDisplayName("hrptmc_splitdate"),
                "id,number,rptmanage,anobjfield",
                "rptmanage"));

        // 报表配置
        HReportConfExpEntityConf reportConfig = genSimpleConf("hrptmc_reportconfig",
                entityTypeUtil.getEntityDisplayName("hrptmc_reportconfig"),
                "id,total,page,showseq,mergecell,headermerge,type,rptmanage,subtotalfield,subtotal,"
                        + "rowcoltransposition,freeze,headstyle,entryentity,subtotalname,totalname,entryentity1,"
                        + "drillingdrl,rowadvancesort,coladvancesort,workrpt,showdatalabel,categoryname,"
                        + "categoryunit,valuename,valueunit,legend",
                "rptmanage");
        // 算法列配置
        reportConfig.getOne2ManyConfList().add(genSimpleConf("hrptmc_algorithmcol",
                entityTypeUtil.getEntityDisplayName("hrptmc_algorithmcol"),
                "id,showlocation,total,totalname,subtotal,subtotalname,dimfield,entryentity,rptconfig",
                "rptconfig"));
        one2ManyConfList.add(reportConfig);
        // The add order above becomes the one-to-many column order in getExpSheetHead. The nested
        // tables under rptdispscm, rptcomref and reportconfig show up only in getJsonEntityKey.
        reportExpConf.setOne2ManyConfList(one2ManyConfList);
    }

    /**
     * Builds the report's two one-to-one tables: the report mark, with its multi-language content
     * nested under it, and the parameter configuration.
     */
    private static void fillOne2OneConfList(MainEntityTypeUtil entityTypeUtil, HReportConfExpEntityConf reportExpConf) {
        // 一对一表
        List<HReportConfExpEntityConf> one2OneManyList = new ArrayList<>(10);
        // The mark links to the report through rptmanage, while its content rows link to the mark
        // through rptmark.
        HReportConfExpEntityConf reportMark = genSimpleConf("hrptmc_reportmark",
                entityTypeUtil.getEntityDisplayName("hrptmc_reportmark"),
                "id,show,rptmanage",
                "rptmanage");
        //  报表注释多语言内容
        reportMark.getOne2ManyConfList().add(genSimpleConf("hrptmc_rptmarkcontent",
                entityTypeUtil.getEntityDisplayName("hrptmc_rptmarkcontent"),
                "id,rptmark,markcontent,locale",
                "rptmark"));
        // Added first, so hrptmc_reportmark comes before hrptmc_paramconfig in the header.
        one2OneManyList.add(reportMark);
        //  报表参数
        one2OneManyList.add(genSimpleConf("hrptmc_paramconfig",
                entityTypeUtil.getEntityDisplayName("hrptmc_paramconfig"),
                "id,report,enablescheme,cachebatch,sumbatchcount,detailbatchcount,queryscheme,cachetimeout,enablecache,ksqlcountbatch,ksqlsumbatch,ksqlsumthreshold,ksqldetailoptimize,algoxoptimizedimcount,algoxoptimizedatacount,enableentityjoinoptimize,originalfieldsort,defsorttype,enableextract,cycle,day,week,scheduletime,executewithsave,job,mulschedule",
                "report"));

        reportExpConf.setOne2OneConfList(one2OneManyList);
    }

    /**
     * The analysis object tree has ten base fields, an empty one-to-one list and seven one-to-many
     * tables, so its header has 10 + 0 + 7 = 17 columns.
     */
    private static HReportConfExpEntityConf getAnObjExpConfIns(MainEntityTypeUtil entityTypeUtil) {
        String entityNumber = "hrptmc_analyseobject";
        String entityDesc = entityTypeUtil.getEntityDisplayName(entityNumber);
        String baseFields = "id,number,name,description,datafilter,isv,enable,isvirtualentity,sidebar,objecttype";

        // relField is null because the analysis object is the root of this export.
        HReportConfExpEntityConf anObjExpConf = genSimpleConf(entityNumber, entityDesc, baseFields, null);
        // 分析用对象记录本域内主键
        anObjExpConf.setAnObjPkField("id");
        // 过滤特殊处理
        RptRefComplexPropBo filterRefBo = new RptRefComplexPropBo("", "datafilter");
        filterRefBo.markCondition();
        anObjExpConf.addRefComplexProp(filterRefBo);

        // 一对一表
        List<HReportConfExpEntityConf> one2OneManyList = new ArrayList<>(10);
        // An empty list rather than none, so both public methods can iterate it; it adds no header
        // columns and no map keys.
        anObjExpConf.setOne2OneConfList(one2OneManyList);

        // 一对多表
        List<HReportConfExpEntityConf> one2ManyConfList = new ArrayList<>(10);
        // 计算字段引用实体设置
        HReportConfExpEntityConf calFieldExpConf = genSimpleConf("hrptmc_calculatefield",
                entityTypeUtil.getEntityDisplayName("hrptmc_calculatefield"),
                "id,number,name,valuetype,controltype,expr,type,anobj,source,order,isselected,index,report,"
                        + "calmethod,viewexpr,hidefield,reffieldentry",
                "anobj");

        // The same split into two expression references is used for calculate fields under a
        // report.
        RptRefComplexPropBo exprRefBo = new RptRefComplexPropBo("", "expr");
        exprRefBo.markExpr();
        calFieldExpConf.addRefComplexProp(exprRefBo);
        RptRefComplexPropBo viewExprRefBo = new RptRefComplexPropBo("", "viewexpr");
        viewExprRefBo.markExpr();
        calFieldExpConf.addRefComplexProp(viewExprRefBo);
        one2ManyConfList.add(calFieldExpConf);

        // 关联实体表
        one2ManyConfList.add(genSimpleConf("hrptmc_anobjjoinentity",
                entityTypeUtil.getEntityDisplayName("hrptmc_anobjjoinentity"),
                "id,entitynumber,entityalias,type,index,anobj,isv,longnumber",
                "anobj"));

        // 分析用对象透视表
        HReportConfExpEntityConf anObjPivot =
                genSimpleConf("hrptmc_anobjpivot",
                        entityTypeUtil.getEntityDisplayName("hrptmc_anobjpivot"),
                        "id,pivotdimval,pivotindex,pivotdim,pivotindexnum,anobj",
                        "anobj");
        // pivotdimval holds the values and pivotdim tells which dimension they refer to; no marker
        // is set, so the plain reference handling applies.
        RptRefComplexPropBo dimRefBo = new RptRefComplexPropBo("pivotdim", "pivotdimval");
        anObjPivot.addRefComplexProp(dimRefBo);
        one2ManyConfList.add(anObjPivot);

        // 分析用对象实体关系
        HReportConfExpEntityConf anobjRelConf = genSimpleConf("hrptmc_anobjentityrel",
                entityTypeUtil.getEntityDisplayName("hrptmc_anobjentityrel"),
                "id,jointype,anobj,isv,joinconditions,entityid,joinentityid",
                "anobj");
        // 关联条件
        RptRefComplexPropBo joinCondField = new RptRefComplexPropBo("leftprop", "rightpropval");
        // Like jumpruleentry for jump rules, joinconditions is the entry whose rows hold leftprop
        // and rightpropval.
        joinCondField.markJoinCondition("joinconditions");
        // 仅处理右属性类型为value的关联条件
        joinCondField.addSpecialQFilter("rightproptype", "value");
        anobjRelConf.addRefComplexProp(joinCondField);
        one2ManyConfList.add(anobjRelConf);

        // 分析用对象分组字段
        HReportConfExpEntityConf groupFieldConfig = genSimpleConf("hrptmc_anobjgroupfield",
                entityTypeUtil.getEntityDisplayName("hrptmc_anobjgroupfield"),
                "id,number,name,anobjfield,anobj,type,anobjcalfield,index,group",
                "anobj");

        // 分组项目条件引用分组的分析用对象字段
        RptRefComplexPropBo groupField = new RptRefComplexPropBo("anobjfield",
                "group.itemcondition");
        // The anobjfield value is treated as a primary key when resolving group.itemcondition,
        // matching how the filter default and range fields are set up.
        groupField.setStoreFieldIsPk(true);
        // Only this reference is marked one-to-entity; the other references in this class leave
        // that marker unset.
        groupField.markOneToEntity();
        groupFieldConfig.addRefComplexProp(groupField);
        one2ManyConfList.add(groupFieldConfig);

        // 分析用对象侧边栏
        one2ManyConfList.add(genSimpleConf("hrptmc_anobjsidebar",
                entityTypeUtil.getEntityDisplayName("hrptmc_anobjsidebar"),
                "id,type,index,anobj,groupfield",
                "anobj"));

        // 数据权限表
        one2ManyConfList.add(genSimpleConf("hrptmc_permrule",
                entityTypeUtil.getEntityDisplayName("hrptmc_permrule"),
                "id,anobj,anobjfield,permobj,permfield,index",
                "anobj"));
        // None of these seven tables has nested tables, so getJsonEntityKey returns an empty map
        // for ANALYSEOBJECT.
        anObjExpConf.setOne2ManyConfList(one2ManyConfList);
        return anObjExpConf;
    }

    /**
     * Shared factory for every node in the trees above: it sets the number, display name, link
     * field and base fields, and leaves the child lists and references to the caller.
     */
    private static HReportConfExpEntityConf genSimpleConf(String entityNumber, String entityDesc, String fields, String relField) {
        HReportConfExpEntityConf conf = new HReportConfExpEntityConf();
        conf.setEntityNumber(entityNumber);
        conf.setEntityDesc(entityDesc);
        conf.setRelField(relField);
        // The split does not trim, so names must be written without spaces. Copying into an
        // ArrayList turns the fixed-size Arrays.asList view into a list that can be extended. For
        // example, "id,row,column,rptmanage,index,key" gives six fields in that order.
        conf.setFieldList(new ArrayList<>(Arrays.asList(fields.split(","))));
        return conf;
    }
}
