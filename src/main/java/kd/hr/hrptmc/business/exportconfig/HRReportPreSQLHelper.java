/*
 * Builds SQL scripts that copy selected HR report or analysis-object configuration rows out of the
 * "hmp" database route, and hands each script to the user as a download. Each public entry point
 * turns the id list into IN conditions and gathers an ordered list of maps from private
 * generators. Each map's "sql" entry is either a DELETE written here or a script returned by
 * PreInsDataScriptBuilder, and a map may also carry an "xml" map of extra files. The statements
 * are joined with CRLF, saved to the temp-file cache, and opened by URL in the plugin's view.
 * Report export produces two SQL downloads in sequence (configuration, then pre-index base data),
 * while analysis-object export produces one. The order of maps in a list is the order of
 * statements in the file.
 */
package kd.hr.hrptmc.business.exportconfig;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * Has no instance fields beyond the separator constant. Every method works only from its arguments
 * and the database, so calls do not affect one another through the object.
 */
public class HRReportPreSQLHelper {
    /**
     * Appended after the header and after every statement, so each statement starts on its own
     * line. CRLF is written whatever platform the server runs on.
     */
    private static final String STR_WRAP = "\r\n";

    /**
     * Entry point for exporting reports by their report management ids. The plugin must have a
     * view, because each file is delivered by opening its temp-cache URL there. Produces the
     * configuration SQL file, then any XML files, then a second SQL file for pre-index base data.
     */
    public void generateHRReportPreSQLFile(AbstractListPlugin listPlugIn, List<Long> idList) {
        // A null or empty list produces no download at all. The guard also stops every generator
        // from building an empty "IN ()" condition, since they all join these ids directly into
        // SQL text.
        if (idList == null || idList.size() < 1) {
            return;
        }
        List<Map<String, StringWriter>> xmlFileList = new ArrayList<>(16);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("/****** HR Management Report SQL ******/").append(STR_WRAP);
        // Report header rows come first. Work report rows, report configuration with its dependent
        // tables, and dimension maps with pre-index links follow in the next three blocks, so the
        // file runs in that order.
        List<Map<String, Object>> listSqlMap = generateReportManagementPreSQL(idList);
        for (Map<String, Object> map : listSqlMap) {
            // Each map contributes its "sql" text followed by CRLF, whether it is a hand-written
            // DELETE or a builder script.
            sqlBuilder.append(map.get("sql")).append(STR_WRAP);
            // Only maps with an "xml" entry add files. The raw cast assumes that entry maps a file
            // name to a StringWriter, which is how exportXmlFile reads it.
            if (map.get("xml") != null) {
                xmlFileList.add((Map) map.get("xml"));
            }
        }
        // Work report rows follow the header rows, reusing the same list variable for the next
        // batch of maps.
        listSqlMap = generateWorkReportConfigPreSQL(idList);
        for (Map<String, Object> map2 : listSqlMap) {
            sqlBuilder.append(map2.get("sql")).append(STR_WRAP);
            if (map2.get("xml") != null) {
                xmlFileList.add((Map) map2.get("xml"));
            }
        }
        // Report configuration and all its dependent tables; this is by far the largest batch of
        // statements.
        listSqlMap = generateReportConfigPreSQL(idList);
        for (Map<String, Object> map3 : listSqlMap) {
            sqlBuilder.append(map3.get("sql")).append(STR_WRAP);
            if (map3.get("xml") != null) {
                xmlFileList.add((Map) map3.get("xml"));
            }
        }
        // Dimension maps, their entries, and the report-to-pre-index links and pre-index columns
        // close the first file.
        listSqlMap = generateHRReportRefPreIndexPreSQL(idList);
        for (Map<String, Object> map4 : listSqlMap) {
            sqlBuilder.append(map4.get("sql")).append(STR_WRAP);
            if (map4.get("xml") != null) {
                xmlFileList.add((Map) map4.get("xml"));
            }
        }
        // The ISV id becomes the file name prefix. The single id compared below is shortened to
        // "kd", and any other id is used as returned.
        String isv = ISVService.getISVInfo().getId();
        if ("kingdee".equals(isv)) {
            isv = "kd";
        }
        // With prefix "kd" the name reads kd_hrptmc_report_management_initsql__ then a 14-digit
        // yyyyMMddHHmmss timestamp then ".sql". The double underscore comes from the literal's own
        // trailing underscore plus the one in the pattern.
        String sqlFileName = String.format("%s_%s_%s.sql", isv, "hrptmc_report_management_initsql_", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // The whole script is encoded as UTF-8 in memory before saving. Any exception from the SQL
        // download or from any XML download is wrapped in a KDException with the download-failed
        // code, and files after the failing one are not sent.
        try (InputStream ins = new ByteArrayInputStream(sqlBuilder.toString().getBytes(StandardCharsets.UTF_8))) {
            exportFile(listPlugIn, ins, sqlFileName);
            exportXmlFile(listPlugIn, xmlFileList);
        } catch (Exception e3) {
            throw new KDException(e3, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e3.getMessage())});
        }
        // Sits after the try block, so it runs only if the first SQL file and all XML files were
        // delivered. It opens its own SQL file and wraps its own failures the same way.
        generateHRReportPreIndexBaseDataPreSQLFile(listPlugIn, idList);
    }

    /**
     * Emits a DELETE for the work report rows of the given reports, then the builder's script for
     * the same rows, so running the file replaces those rows on the target. Example: ids 7 and 9
     * give FRPTMANAGEID IN (7,9) for both the delete and the export.
     */
    private List<Map<String, Object>> generateWorkReportConfigPreSQL(List<Long> idList) {
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        // Guava's Joiner without a null substitute throws NullPointerException if the list holds a
        // null id.
        String splitIds = Joiner.on(",").join(idList);
        String whereCondition = "FRPTMANAGEID IN (" + splitIds + ")";
        // A one-entry map holding only "sql"; with no "xml" key it adds no extra files.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql = "DELETE FROM T_HRPTMC_WORKREPORT WHERE " + whereCondition + ";";
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        String exportFields = "FID,FROW,FCOLUMN,FRPTMANAGEID,FINDEX,FKEY";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        // The same condition string goes to the builder with the "hmp" route, so the exported rows
        // are the ones the preceding DELETE targets. The two trailing null arguments are passed as
        // given.
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_WORKREPORT", exportFields, whereCondition, null, null);
        listMap.add(map2);
        return listMap;
    }

    /**
     * Parents' statements come before those of children whose conditions use subqueries on that
     * parent. Subqueries inside the emitted DELETEs run on the target database when the script
     * executes, so they match whatever parent rows exist at that point in the script.
     */
    private List<Map<String, Object>> generateReportConfigPreSQL(List<Long> idList) {
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        String splitIds = Joiner.on(",").join(idList);
        String exportFields = "FID,FTYPE,FTOTAL,FSUBTOTAL,FPAGE,FSHOWSEQ,FMERGECELL,FROWCOLTRANSPOSITION,FHEADERMERGE,FRPTMANAGEID,FFREE,FTOTALNAME,FSUBTOTALNAME,FDRILLINGDRL,FHEADSTYLE,FROWADVANCESORT,FCOLADVANCESORT,FWORKRPTID,FSHOWDATALABEL,FCATEGORYNAME,FCATEGORYUNIT,FVALUENAME,FVALUEUNIT,FLEGEND";
        String whereCondition = "FRPTMANAGEID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        // The configuration rows are exported by report id alone; many later conditions reach
        // their rows through "SELECT FID FROM T_HRPTMC_REPORTCONFIG" with this same filter.
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_REPORTCONFIG", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FPKID,FID,FLOCALEID,FTOTALNAME,FSUBTOTALNAME,FCATEGORYNAME,FCATEGORYUNIT,FVALUENAME,FVALUEUNIT";
        // Only the zh_CN rows of the multilingual table are selected, so names in other locales
        // are not part of the script.
        String whereCondition2 = "FID IN (SELECT FID FROM T_HRPTMC_REPORTCONFIG WHERE FRPTMANAGEID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_REPORTCONFIG_L", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
        // Publish menu rows key the report through FREPORTMANAGEID instead of FRPTMANAGEID, but
        // with the same id values.
        String whereCondition3 = "FREPORTMANAGEID IN (" + splitIds + ")";
        Map<String, Object> map3 = Maps.newHashMapWithExpectedSize(1);
        // The DELETE and the export that follows share this condition, so published menu rows are
        // cleared and rewritten together.
        String deleteConditionSql = "DELETE FROM T_HRPTMC_PUBLISHMENU WHERE " + whereCondition3 + ";";
        map3.put("sql", deleteConditionSql);
        listMap.add(map3);
        String exportFields3 = "FID,FMENUID,FMENUAPPID,FREPORTMANAGEID,FCREATORID,FCREATETIME,FMODIFYTIME,FMODIFIERID";
        String whereCondition4 = "FREPORTMANAGEID IN (" + splitIds + ")";
        Map<String, Object> map4 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PUBLISHMENU", exportFields3, whereCondition4, null, null);
        listMap.add(map4);
        String exportFields4 = "FPKID,FID,FBASEDATAID";
        // Subtotal field references are reached through the configuration FID rather than the
        // report id.
        String whereCondition5 = "FID IN (SELECT FID FROM T_HRPTMC_REPORTCONFIG WHERE FRPTMANAGEID IN (" + splitIds + "))";
        Map<String, Object> map5 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_SUBTOTRFIELDREF", exportFields4, whereCondition5, null, null);
        listMap.add(map5);
        // Column, row and calculated field scripts are added at this point. They must come before
        // the data-format DELETE below, whose subquery reads T_HRPTMC_ROWFIELD.
        generateReportFieldConfigPreSQL(listMap, splitIds);
        // Data formats are found through row fields, so this condition depends on the row field
        // rows present when the script reaches it.
        String whereCondition6 = "FID IN (SELECT FID FROM T_HRPTMC_ROWFIELD WHERE FRPTMANAGEID IN (" + splitIds + "))";
        Map<String, Object> map6 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql2 = "DELETE FROM T_HRPTMC_DATAFORMAT WHERE " + whereCondition6 + ";";
        map6.put("sql", deleteConditionSql2);
        listMap.add(map6);
        String exportFields5 = "FID,FENTRYID,FSEQ,FDISPLAYMODE,FNULLRULE,FDECIMALDIGITS,FROUNDMETHOD";
        // The export reuses the DELETE's condition, so both statements cover the same data-format
        // rows.
        Map<String, Object> map7 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_DATAFORMAT", exportFields5, whereCondition6, null, null);
        listMap.add(map7);
        Map<String, Object> map8 = Maps.newHashMapWithExpectedSize(1);
        String whereCondition7 = "FRPTMANAGEID IN (" + splitIds + ")";
        // Filters are keyed by report id directly; their multilingual rows below are reached
        // through the filter FIDs.
        String deleteConditionSql3 = "DELETE FROM T_HRPTMC_FILTER WHERE " + whereCondition7 + ";";
        map8.put("sql", deleteConditionSql3);
        listMap.add(map8);
        String exportFields6 = "FID,FENABLE,FDATESCOPE,FHISDATE,FFILTERTYPE,FBASEDATAISMUL,FDATETYPE,FISMUST,FISSYSPRESET,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FNAME,FRPTMANAGEID,FSUBORG,FORGLEVEL,FHISSCOPE,FINDEX,FANOBJFIELDID,FGROUPDATE,FENDDATE,FBEGINDATE,FTEXTDEFAULTVALUE,FTEXTFILTERRANGE,FDATEFILTERTYPE,FDATEFILTERTEXT,FFILTERSTARTDATE,FFILTERENDDATE,FBDDEFAULTVALUE,FBDFILTERRANGE,FQUICKSCOPE,FSPLITDATEID,FGROUPFIELDID,FISGROUPFIELD,FOPT";
        Map<String, Object> map9 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_FILTER", exportFields6, whereCondition7, null, null);
        listMap.add(map9);
        // Limits both the DELETE and the export of filter names to zh_CN rows of filters belonging
        // to these reports.
        String whereCondition8 = "FID IN (SELECT FID FROM T_HRPTMC_FILTER WHERE FRPTMANAGEID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map10 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql4 = "DELETE FROM T_HRPTMC_FILTER_L  WHERE " + whereCondition8 + ";";
        map10.put("sql", deleteConditionSql4);
        listMap.add(map10);
        String exportFields7 = "FPKID,FID,FLOCALEID,FNAME";
        Map<String, Object> map11 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_FILTER_L", exportFields7, whereCondition8, null, null);
        listMap.add(map11);
        // Each helper appends to the same list in this order: custom sorts, remarks, display
        // schemes, jump rules, column algorithms, date splits.
        generateSortFieldPreSQL(listMap, splitIds);
        generateReportRemarkPreSQL(listMap, splitIds);
        generateDisplaySchemeConfigPreSQL(listMap, splitIds);
        generateReportJumpRulePreSQL(listMap, splitIds);
        generateReportAlgorithmPreSQL(listMap, splitIds);
        generateDateSplitPreSQL(listMap, splitIds);
        String exportFields8 = "FID,FREPORTID,FENABLECACHE,FCACHEBATCH,FSUMBATCHCOUNT,FDETAILBATCHCOUNT,FCACHETIMEOUT,FPAGEBYDIM,FQUERYSCHEME,FKSQLCOUNTBATCH,FKSQLSUMBATCH,FKSQLSUMTHRESHOLD,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FALGOXOPTIMIZEDIMCOUNT,FALGOXOPTIMIZEDATACOUNT,FKSQLDETAILOPTIMIZE,FENABLEENTITYJOINOPTIMIZE,FORIGINALFIELDSORT,FDEFSORTTYPE,FENABLESCHEME,FENABLEEXTRACT,FCYCLE,FSCHEDULETIME,FEXECUTEWITHSAVE,FJOBID,FNEWENTITYNUM,FDAY,FWEEK,FNEWTABLE,FSCHEDULESTATUS";
        // Query configuration rows are keyed by FREPORTID, so the report ids are matched against
        // that column instead.
        String whereCondition9 = "FREPORTID IN (" + splitIds + ")";
        Map<String, Object> map12 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTQUERYCONFIG", exportFields8, whereCondition9, null, null);
        listMap.add(map12);
        String exportFields9 = "FPKID,FID,FBASEDATAID";
        // Schedule rows are selected through the FIDs of the query configuration rows exported
        // just above.
        String whereCondition10 = "FID IN (SELECT FID FROM T_HRPTMC_RPTQUERYCONFIG WHERE FREPORTID IN (" + splitIds + "))";
        Map<String, Object> map13 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CONFIGSCHEDULE", exportFields9, whereCondition10, null, null);
        listMap.add(map13);
        return listMap;
    }

    /**
     * Replaces date split rows of the given reports with a DELETE followed by an export using the
     * identical condition.
     */
    private void generateDateSplitPreSQL(List<Map<String, Object>> listMap, String splitIds) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        String whereCondition = "FRPTMANAGEID IN (" + splitIds + ")";
        String deleteConditionSql = "DELETE FROM T_HRPTMC_SPLITDATE WHERE " + whereCondition + ";";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        String exportFields = "FID,FNUMBER,FRPTMANAGEID,FANOBJFIELDID";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_SPLITDATE", exportFields, whereCondition, null, null);
        listMap.add(map2);
    }

    /**
     * Algorithm tables are reached through report configuration rather than the report id. Each
     * table gets a DELETE and an export over the same condition, and each pair is appended before
     * the next table's pair.
     */
    private void generateReportAlgorithmPreSQL(List<Map<String, Object>> listMap, String splitIds) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        // One subquery level: algorithm columns whose FRPTCONFIGID is a configuration FID of these
        // reports.
        String whereCondition = "FRPTCONFIGID IN (SELECT FID FROM T_HRPTMC_REPORTCONFIG WHERE FRPTMANAGEID IN (" + splitIds + "))";
        String deleteConditionSql = "DELETE FROM T_HRPTMC_ALGORITHMCOL WHERE " + whereCondition + ";";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        String exportFields = "FID,FSHOWLOCATION,FTOTAL,FTOTALNAME,FSUBTOTAL,FSUBTOTALNAME,FDIMFIELD,FRPTCONFIGID";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ALGORITHMCOL", exportFields, whereCondition, null, null);
        listMap.add(map2);
        // Two subquery levels, from report to configuration to algorithm column, with a zh_CN
        // filter for the names table.
        String whereCondition2 = "FID IN (SELECT FID FROM T_HRPTMC_ALGORITHMCOL WHERE FRPTCONFIGID IN (SELECT FID FROM T_HRPTMC_REPORTCONFIG WHERE FRPTMANAGEID IN (" + splitIds + "))) AND FLOCALEID='zh_CN'";
        String deleteConditionSql2 = "DELETE FROM T_HRPTMC_ALGORITHMCOL_L WHERE " + whereCondition2 + ";";
        Map<String, Object> map3 = Maps.newHashMapWithExpectedSize(1);
        map3.put("sql", deleteConditionSql2);
        listMap.add(map3);
        String exportFields2 = "FPKID,FID,FLOCALEID,FTOTALNAME,FSUBTOTALNAME";
        Map<String, Object> map4 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ALGORITHMCOL_L", exportFields2, whereCondition2, null, null);
        listMap.add(map4);
        // Same chain without the locale filter, for the algorithm types attached to each column.
        String whereCondition3 = "FID IN (SELECT FID FROM T_HRPTMC_ALGORITHMCOL WHERE FRPTCONFIGID IN (SELECT FID FROM T_HRPTMC_REPORTCONFIG WHERE FRPTMANAGEID IN (" + splitIds + ")))";
        String deleteConditionSql3 = "DELETE FROM T_HRPTMC_COLALGORITHMTYPE WHERE " + whereCondition3 + ";";
        Map<String, Object> map5 = Maps.newHashMapWithExpectedSize(1);
        map5.put("sql", deleteConditionSql3);
        listMap.add(map5);
        String exportFields3 = "FENTRYID,FSEQ,FID,FNUMBERALIAS,FALGORITHM";
        Map<String, Object> map6 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_COLALGORITHMTYPE", exportFields3, whereCondition3, null, null);
        listMap.add(map6);
        // Row algorithms hang directly off the configuration FID, so only one subquery level is
        // needed.
        String whereCondition4 = "FID IN (SELECT FID FROM T_HRPTMC_REPORTCONFIG WHERE FRPTMANAGEID IN (" + splitIds + "))";
        String deleteConditionSql4 = "DELETE FROM T_HRPTMC_ROWALGORITHM WHERE " + whereCondition4 + ";";
        Map<String, Object> map7 = Maps.newHashMapWithExpectedSize(1);
        map7.put("sql", deleteConditionSql4);
        listMap.add(map7);
        String exportFields4 = "FENTRYID,FSEQ,FID,FNUMBERALIAS,FALGORITHM";
        Map<String, Object> map8 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ROWALGORITHM", exportFields4, whereCondition4, null, null);
        listMap.add(map8);
    }

    /**
     * Jump definitions are keyed by FREPORTID, and their rule entries are reached through the jump
     * FIDs.
     */
    private void generateReportJumpRulePreSQL(List<Map<String, Object>> listMap, String splitIds) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        String whereCondition = "FREPORTID IN (" + splitIds + ")";
        String deleteConditionSql = "DELETE FROM T_HRPTMC_RPTJUMP WHERE " + whereCondition + ";";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        String exportFields = "FID,FREPORTID,FINDEX,FRULEGROUP,FJUMPREPORTID,FCARRYFILTER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FWORKRPTID";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTJUMP", exportFields, whereCondition, null, null);
        listMap.add(map2);
        // The rule rows' condition reads T_HRPTMC_RPTJUMP, whose rows were deleted and re-exported
        // just before in the script.
        String whereCondition2 = "FID IN (SELECT FID FROM T_HRPTMC_RPTJUMP WHERE FREPORTID IN (" + splitIds + "))";
        String deleteConditionSql2 = "DELETE FROM T_HRPTMC_RPTJUMPRULE WHERE " + whereCondition2 + ";";
        Map<String, Object> map3 = Maps.newHashMapWithExpectedSize(1);
        map3.put("sql", deleteConditionSql2);
        listMap.add(map3);
        String exportFields2 = "FENTRYID,FID,FSEQ,FSOURCEFIELD,FTARGETFIELD,FTYPE";
        Map<String, Object> map4 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTJUMPRULE", exportFields2, whereCondition2, null, null);
        listMap.add(map4);
    }

    /**
     * Adds only export scripts, with no DELETE of its own: remark headers by report id, then their
     * content rows through FRPTMARKID.
     */
    private void generateReportRemarkPreSQL(List<Map<String, Object>> listMap, String splitIds) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        String exportFields = "FID,FSHOW,FRPTMANAGEID";
        String whereCondition = "FRPTMANAGEID IN (" + splitIds + ")";
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_REPORTMARK", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FID,FRPTMARKID,FMARKCONTENT,FLOCALE";
        // Content rows link to the remark header by FRPTMARKID rather than FID.
        String whereCondition2 = "FRPTMARKID IN (SELECT FID FROM T_HRPTMC_REPORTMARK WHERE FRPTMANAGEID IN (" + splitIds + "))";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTMARKCONTENT", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
    }

    /**
     * Exports custom sort headers and entries by report id, then common sort definitions
     * referenced through T_HRPTMC_RPTCOMREF; no DELETEs are emitted here.
     */
    private void generateSortFieldPreSQL(List<Map<String, Object>> listMap, String splitIds) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        String exportFields = "FID,FRPTMANAGEID,FRPTFIELDID,FENTITYNUMBER,FENTITYFIELD,FFIELDTYPE,FVALUETYPE,FWORKRPTID";
        String whereCondition = "FRPTMANAGEID IN (" + splitIds + ")";
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CUSTOMSORT", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FENTRYID,FID,FSEQ,FLONG,FSTRING";
        String whereCondition2 = "FID IN (SELECT FID FROM T_HRPTMC_CUSTOMSORT WHERE FRPTMANAGEID IN (" + splitIds + "))";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CUSTOMSORTETY", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
        String exportFields3 = "FID,FENTITYNUMBER,FENTITYFIELD,FFIELDTYPE,FVALUETYPE,FLOCALEID";
        // The locale filter applies to T_HRPTMC_COMMONSORT itself, which carries FLOCALEID among
        // its exported columns.
        String whereCondition3 = "FID IN (SELECT FCOMMONSORTID FROM T_HRPTMC_RPTCOMREF WHERE FRPTMANAGEID IN (" + splitIds + ")) and FLOCALEID='zh_CN'";
        Map<String, Object> map3 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_COMMONSORT", exportFields3, whereCondition3, null, null);
        listMap.add(map3);
    }

    /**
     * Exports the display scheme header by report id, then its column, row and index rows through
     * FRPTDISPSCMID, and finally replaces last-style rows. Each step creates its own builder
     * instance.
     */
    private void generateDisplaySchemeConfigPreSQL(List<Map<String, Object>> listMap, String splitIds) {
        String exportFields = "FID,FRPTMANAGEID,FWORKRPTID";
        String whereCondition = "FRPTMANAGEID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTDISPSCM", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FID,FBIZINDEX,FRPTDISPSCMID,FCOLFIELDID,FENABLE";
        // This condition text is repeated for the row and index tables below, so all three child
        // tables follow the same scheme headers.
        String whereCondition2 = "FRPTDISPSCMID IN (SELECT FID FROM T_HRPTMC_RPTDISPSCM WHERE FRPTMANAGEID IN (" + splitIds + "))";
        PreInsDataScriptBuilder builder2 = new PreInsDataScriptBuilder();
        Map<String, Object> map2 = builder2.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTDISPSCMCOL", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
        String exportFields3 = "FID,FBIZINDEX,FRPTDISPSCMID,FROWFIELDID,FENABLE";
        String whereCondition3 = "FRPTDISPSCMID IN (SELECT FID FROM T_HRPTMC_RPTDISPSCM WHERE FRPTMANAGEID IN (" + splitIds + "))";
        PreInsDataScriptBuilder builder3 = new PreInsDataScriptBuilder();
        Map<String, Object> map3 = builder3.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTDISPSCMROW", exportFields3, whereCondition3, null, null);
        listMap.add(map3);
        // The index table is exported with the same column list as the row table, including
        // FROWFIELDID.
        String exportFields4 = "FID,FBIZINDEX,FRPTDISPSCMID,FROWFIELDID,FENABLE";
        String whereCondition4 = "FRPTDISPSCMID IN (SELECT FID FROM T_HRPTMC_RPTDISPSCM WHERE FRPTMANAGEID IN (" + splitIds + "))";
        PreInsDataScriptBuilder builder4 = new PreInsDataScriptBuilder();
        Map<String, Object> map4 = builder4.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTDISPSCMIDX", exportFields4, whereCondition4, null, null);
        listMap.add(map4);
        // Last-style rows are keyed by configuration FID, so this DELETE and export follow the
        // configuration table rather than the display scheme.
        String whereCondition5 = "FID IN (SELECT FID FROM T_HRPTMC_REPORTCONFIG WHERE FRPTMANAGEID IN (" + splitIds + "))";
        String deleteConditionSql = "DELETE FROM T_HRPTMC_RPTLASTSTYLE WHERE " + whereCondition5 + ";";
        Map<String, Object> map5 = Maps.newHashMapWithExpectedSize(1);
        map5.put("sql", deleteConditionSql);
        listMap.add(map5);
        String exportFields5 = "FENTRYID,FSEQ,FID,FTYPE,FLASTSTYLE,FTIME";
        PreInsDataScriptBuilder builder5 = new PreInsDataScriptBuilder();
        Map<String, Object> map6 = builder5.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_RPTLASTSTYLE", exportFields5, whereCondition5, null, null);
        listMap.add(map6);
    }

    /**
     * Exports column, row and calculated fields with their zh_CN names, plus calculated-field
     * references. It adds only builder scripts and emits no DELETE statements of its own.
     */
    private void generateReportFieldConfigPreSQL(List<Map<String, Object>> listMap, String splitIds) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        String exportFields = "FID,FBIZINDEX,FDISPLAYNAME,FNUMBERALIAS,FRPTMANAGEID,FANOBJFIELDID,FCALCIDXFIELDID,FSHOWEMPTYCOL,FSORT,FWORKRPTID";
        String whereCondition = "FRPTMANAGEID IN (" + splitIds + ")";
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_COLFIELD", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FPKID,FID,FLOCALEID,FDISPLAYNAME";
        // Column field names are limited to zh_CN and reached through the FIDs of the column
        // fields exported just above.
        String whereCondition2 = "FID IN (SELECT FID FROM T_HRPTMC_COLFIELD WHERE FRPTMANAGEID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_COLFIELD_L", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
        String exportFields3 = "FID,FBIZINDEX,FDISPLAYNAME,FNUMBERALIAS,FTYPE,FALGORITHM,FDISPLAYMODE,FORGVERSIONDATE,FPARENTID,FRPTMANAGEID,FMERGETYPE,FANOBJFIELDID,FCALCIDXFIELDID,FPREIDXFIELDID,FSHOWEMPTYCOL,FSORT,FWORKRPTID";
        String whereCondition3 = "FRPTMANAGEID IN (" + splitIds + ")";
        Map<String, Object> map3 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ROWFIELD", exportFields3, whereCondition3, null, null);
        listMap.add(map3);
        String exportFields4 = "FPKID,FID,FLOCALEID,FDISPLAYNAME";
        String whereCondition4 = "FID IN (SELECT FID FROM T_HRPTMC_ROWFIELD WHERE FRPTMANAGEID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map4 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ROWFIELD_L", exportFields4, whereCondition4, null, null);
        listMap.add(map4);
        String exportFields5 = "FID,FINDEX,FNUMBER,FNAME,FTYPE,FVALUETYPE,FCONTROLTYPE,FEXPR,FSOURCE,FORDER,FISSELECTED,FANOBJID,FREPORTID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FCALMETHOD,FVIEWEXPR,FHIDEFIELD";
        // Here calculated fields are selected by FREPORTID; the analysis-object export selects the
        // same table by FANOBJID instead.
        String whereCondition5 = "FREPORTID IN (" + splitIds + ")";
        Map<String, Object> map5 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CALCULATEFIELD", exportFields5, whereCondition5, null, null);
        listMap.add(map5);
        String exportFields6 = "FPKID,FID,FLOCALEID,FNAME";
        String whereCondition6 = "FID IN (SELECT FID FROM T_HRPTMC_CALCULATEFIELD WHERE FREPORTID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map6 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CALCULATEFIELD_L", exportFields6, whereCondition6, null, null);
        listMap.add(map6);
        String exportFields7 = "FENTRYID,FSEQ,FID,FREFTYPE,FREFFIELDALIAS,FREFCALFIELDID,FPREINDEXID,FAGGREGATION";
        // References carry no locale, so the calculated-field subquery is used without a zh_CN
        // filter.
        String whereCondition7 = "FID IN (SELECT FID FROM T_HRPTMC_CALCULATEFIELD WHERE FREPORTID IN (" + splitIds + "))";
        Map<String, Object> map7 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CALREFFIELD", exportFields7, whereCondition7, null, null);
        listMap.add(map7);
    }

    /**
     * Header rows of the reports themselves, selected by FID, followed by their zh_CN name and
     * description rows. No DELETE is emitted for these two tables.
     */
    private List<Map<String, Object>> generateReportManagementPreSQL(List<Long> idList) {
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        String exportFields = "FID,FNAME,FNUMBER,FENABLE,FPUBLISHSTATUS,FCREATORID,FMODIFIERID,FDISABLERID,FMODIFYTIME,FCREATETIME,FDISABLEDATE,FDESCRIPTION,FISSYSPRESET,FCLOUDID,FANOBJID,FROW,FCOLUMN,FSTATUS,FDATAFILTER,FCREATEORGID";
        String splitIds = Joiner.on(",").join(idList);
        String whereCondition = "FID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_REPORTMANAGE", exportFields, whereCondition, null, null);
        listMap.add(map);
        String multiLanExportFields = "FPKID,FID,FLOCALEID,FNAME,FDESCRIPTION";
        String paramWhereCondition = "FID IN (" + splitIds + ") AND FLOCALEID='zh_CN'";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_REPORTMANAGE_L", multiLanExportFields, paramWhereCondition, null, null);
        listMap.add(map2);
        return listMap;
    }

    /**
     * Entry point for analysis objects. It produces one SQL file plus any XML files and has no
     * follow-up file; null or empty input again returns with no download.
     */
    public void generateHRAnalysisObjPreSQLFile(AbstractListPlugin listPlugIn, List<Long> idList) {
        if (idList == null || idList.size() < 1) {
            return;
        }
        List<Map<String, StringWriter>> xmlFileList = new ArrayList<>(16);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("/****** HR Analysis Object SQL ******/").append(STR_WRAP);
        List<Map<String, Object>> listSqlMap = generateHRAnalysisObjPreSQL(idList);
        for (Map<String, Object> map : listSqlMap) {
            sqlBuilder.append(map.get("sql")).append(STR_WRAP);
            if (map.get("xml") != null) {
                xmlFileList.add((Map) map.get("xml"));
            }
        }
        String isv = ISVService.getISVInfo().getId();
        if ("kingdee".equals(isv)) {
            isv = "kd";
        }
        // With prefix "kd" the name is kd_hrptmc_analysisObj_initsql__ followed by the
        // yyyyMMddHHmmss timestamp and ".sql".
        String sqlFileName = String.format("%s_%s_%s.sql", isv, "hrptmc_analysisObj_initsql_", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // As in the report export, any failure while saving or opening the SQL or XML files
        // surfaces as a KDException with the download-failed code.
        try (InputStream ins = new ByteArrayInputStream(sqlBuilder.toString().getBytes(StandardCharsets.UTF_8))) {
            exportFile(listPlugIn, ins, sqlFileName);
            exportXmlFile(listPlugIn, xmlFileList);
        } catch (Exception e4) {
            throw new KDException(e4, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e4.getMessage())});
        }
    }

    /**
     * Builds the analysis-object statements in dependency order. First come object rows, names,
     * joined entities and join relations. Then come join conditions, virtual entities, query and
     * calculated fields, sidebar, group fields, pivot settings and permission rules.
     */
    private List<Map<String, Object>> generateHRAnalysisObjPreSQL(List<Long> idList) {
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        String splitIds = Joiner.on(",").join(idList);
        String exportFields = "FID,FNUMBER,FNAME,FDESCRIPTION,FENABLE,FDATAFILTER,FSTORESTATUS,FISSYSPRESET,FSTOREENTITY,FQUERYSCHEME,FISV,FVERSION,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FISVIRTUALENTITY,FSIDEBAR,FPIVOTDIM,FPIVOTDIMVAL,FPIVOTINDEX,FOBJECTTYPE";
        String whereCondition = "FID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANALYSISOBJECT", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FPKID,FID,FLOCALEID,FNAME,FDESCRIPTION";
        String whereCondition2 = "FID IN (" + splitIds + ") AND FLOCALEID='zh_CN'";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANALYSISOBJECT_L", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
        String exportFields3 = "FID,FANOBJID,FINDEX,FENTITYNUMBER,FENTITYALIAS,FTYPE,FISV,FVERSION,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FLONGNUMBER";
        String whereCondition3 = "FANOBJID IN (" + splitIds + ")";
        // Join entities are keyed by FANOBJID. The virtual entity helper later reads their
        // FENTITYNUMBER values through a subquery.
        Map<String, Object> map3 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANOBJJOINENTITY", exportFields3, whereCondition3, null, null);
        listMap.add(map3);
        String exportFields4 = "FID,FANOBJID,FENTITYID,FJOINTYPE,FJOINENTITYID,FISV,FVERSION,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME";
        String whereCondition4 = "FANOBJID IN (" + splitIds + ")";
        Map<String, Object> map4 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANOBJENTJOINREL", exportFields4, whereCondition4, null, null);
        listMap.add(map4);
        // Join conditions are found through the FIDs of join relations, and this is the only pair
        // in this method that includes a DELETE.
        String whereCondition5 = "FID IN (SELECT FID FROM T_HRPTMC_ANOBJENTJOINREL WHERE FANOBJID IN (" + splitIds + "))";
        Map<String, Object> map5 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql = "DELETE FROM T_HRPTMC_ANOBJJOINCOND WHERE " + whereCondition5 + ";";
        map5.put("sql", deleteConditionSql);
        listMap.add(map5);
        String exportFields5 = "FENTRYID,FID,FSEQ,FLEFTPROP,FCOMPARETYPE,FRIGHTPROP,FRIGHTPROPTYPE,FRIGHTPROPVAL,FLOGICTYPE";
        Map<String, Object> map6 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANOBJJOINCOND", exportFields5, whereCondition5, null, null);
        listMap.add(map6);
        // Virtual entity statements follow the join entity export, because their conditions read
        // T_HRPTMC_ANOBJJOINENTITY when the script runs.
        generateVirtulEntityPreSQL(listMap, splitIds);
        // This helper receives the shared builder instead of creating its own.
        generateAnalysisFieldConfigPreSQL(listMap, splitIds, builder);
        String exportFields6 = "FID,FINDEX,FTYPE,FANOBJID,FGROUPFIELD,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME";
        // The subquery reads the table being filtered, so it picks exactly the sidebar rows whose
        // FANOBJID is in the list.
        String whereCondition6 = "FID IN (SELECT FID FROM T_HRPTMC_ANOBJSIDEBAR WHERE FANOBJID IN (" + splitIds + "))";
        Map<String, Object> map7 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANOBJSIDEBAR", exportFields6, whereCondition6, null, null);
        listMap.add(map7);
        generateAnalysisGroupFieldPreSQL(listMap, splitIds, builder);
        generateAnalysisPivotConfigPreSQL(listMap, splitIds, builder);
        String exportFields7 = "FID,FINDEX,FANOBJID,FANOBJFIELDID,FPERMOBJID,FPERMFIELD,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME";
        // The only condition that uses bind placeholders instead of literal ids: three ids give
        // "FANOBJID IN (?,?,?)". The count of question marks always equals the list size, so it
        // lines up with the array passed next.
        String whereCondition7 = "FANOBJID IN (" + String.join(",", Collections.nCopies(idList.size(), "?")) + ")";
        // The id array supplies the placeholder values, in list order.
        Map<String, Object> map8 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PERMRULE", exportFields7, whereCondition7, idList.toArray(), null);
        listMap.add(map8);
        return listMap;
    }

    /**
     * Pivot settings are exported by analysis object id only, without a DELETE or locale rows.
     */
    private void generateAnalysisPivotConfigPreSQL(List<Map<String, Object>> listMap, String splitIds, PreInsDataScriptBuilder builder) {
        String exportFields = "FID,FPIVOTDIMVAL,FPIVOTINDEX,FPIVOTDIM,FPIVOTINDEXNUM,FANOBJID";
        String whereCondition = "FANOBJID IN (" + splitIds + ")";
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANOBJPIVOT", exportFields, whereCondition, null, null);
        listMap.add(map);
    }

    /**
     * Exports group fields, their zh_CN names, their items, and the items' zh_CN names. Each level
     * is reached through the FIDs or FENTRYIDs of the level above.
     */
    private void generateAnalysisGroupFieldPreSQL(List<Map<String, Object>> listMap, String splitIds, PreInsDataScriptBuilder builder) {
        String exportFields = "FID,FINDEX,FNUMBER,FNAME,FTYPE,FANOBJCALFIELD,FANOBJFIELD,FANOBJID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME";
        String whereCondition = "FANOBJID IN (" + splitIds + ")";
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANGROUPFIELD", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FPKID,FID,FLOCALEID,FNAME";
        String whereCondition2 = "FID IN (SELECT FID FROM T_HRPTMC_ANGROUPFIELD WHERE FANOBJID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANGROUPFIELD_L", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
        String exportFields3 = "FID,FENTRYID,FSEQ,FITEMNAME,FITEMNUMBER,FITEMCONDITION,FISUNGROUPITEM";
        String whereCondition3 = "FID IN (SELECT FID FROM T_HRPTMC_ANGROUPFIELD WHERE FANOBJID IN (" + splitIds + "))";
        Map<String, Object> map3 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_GROUPITEM", exportFields3, whereCondition3, null, null);
        listMap.add(map3);
        String exportFields4 = "FPKID,FENTRYID,FLOCALEID,FITEMNAME";
        // Item names are keyed by FENTRYID, so this goes two levels deep: analysis object, then
        // group field, then item entry.
        String whereCondition4 = "FENTRYID IN (SELECT FENTRYID FROM T_HRPTMC_GROUPITEM WHERE FID IN (SELECT FID FROM T_HRPTMC_ANGROUPFIELD WHERE FANOBJID IN (" + splitIds + "))) AND FLOCALEID='zh_CN'";
        Map<String, Object> map4 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_GROUPITEM_L", exportFields4, whereCondition4, null, null);
        listMap.add(map4);
    }

    /**
     * Every condition here starts from virEntWhereCondition, so all rows trace back to entity
     * numbers that the chosen analysis objects join. Each table gets a DELETE followed by an
     * export with the same condition. The entity pair comes first, and the scene, field, field
     * group and class pairs follow because their subqueries read T_HRPTMC_VIRTUALENTITY.
     */
    private void generateVirtulEntityPreSQL(List<Map<String, Object>> listMap, String splitIds) {
        // Virtual entities are matched by FNUMBER against the join entities' FENTITYNUMBER, not by
        // id.
        String virEntWhereCondition = "FNUMBER IN (SELECT FENTITYNUMBER FROM T_HRPTMC_ANOBJJOINENTITY WHERE FANOBJID IN (" + splitIds + "))";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql = "DELETE FROM T_HRPTMC_VIRTUALENTITY WHERE " + virEntWhereCondition + ";";
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        String exportFields = "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FSIMPLENAME,FDESCRIPTION,FINDEX,FISSYSPRESET,FDISABLERID,FDISABLEDATE,FBUSINESSFIELD,FCLASSPATH,FPATH,FCLOUDID";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VIRTUALENTITY", exportFields, virEntWhereCondition, null, null);
        listMap.add(map2);
        // Entity names in zh_CN only, located through the FIDs of the matched virtual entities.
        String senceZhWhereCondition = "FID IN (SELECT FID FROM T_HRPTMC_VIRTUALENTITY WHERE " + virEntWhereCondition + ") AND FLOCALEID='zh_CN'";
        Map<String, Object> map3 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql2 = "DELETE FROM T_HRPTMC_VIRTUALENTITY_L WHERE " + senceZhWhereCondition + ";";
        map3.put("sql", deleteConditionSql2);
        listMap.add(map3);
        String exportFields2 = "FID,FLOCALEID,FPKID,FNAME,FSIMPLENAME,FDESCRIPTION";
        Map<String, Object> map4 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VIRTUALENTITY_L", exportFields2, senceZhWhereCondition, null, null);
        listMap.add(map4);
        // Scene entries belong to the matched virtual entities by FID.
        String senceWhereCondition = "FID IN (SELECT FID FROM T_HRPTMC_VIRTUALENTITY WHERE " + virEntWhereCondition + ")";
        Map<String, Object> map5 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql3 = "DELETE FROM T_HRPTMC_VIRTUALSCENE WHERE " + senceWhereCondition + ";";
        map5.put("sql", deleteConditionSql3);
        listMap.add(map5);
        String exportFields3 = "FENTRYID,FSEQ,FSCENENAME,FISSUPPORT,FSENENUMBER,FID";
        Map<String, Object> map6 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VIRTUALSCENE", exportFields3, senceWhereCondition, null, null);
        listMap.add(map6);
        // Scene names are located by FENTRYID of those scene rows and restricted to zh_CN.
        String senceZhWhereCondition2 = "FENTRYID IN (SELECT FENTRYID FROM T_HRPTMC_VIRTUALSCENE WHERE " + senceWhereCondition + ") AND FLOCALEID='zh_CN'";
        Map<String, Object> map7 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql4 = "DELETE FROM T_HRPTMC_VIRTUALSCENE_L WHERE " + senceZhWhereCondition2 + ";";
        map7.put("sql", deleteConditionSql4);
        listMap.add(map7);
        String exportFields4 = "FENTRYID,FLOCALEID,FPKID,FSCENENAME";
        Map<String, Object> map8 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VIRTUALSCENE_L", exportFields4, senceZhWhereCondition2, null, null);
        listMap.add(map8);
        // Has the same text as senceWhereCondition, selecting field entries by virtual entity FID.
        String fieldWhereCondition = "FID IN (SELECT FID FROM T_HRPTMC_VIRTUALENTITY WHERE " + virEntWhereCondition + ")";
        Map<String, Object> map9 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql5 = "DELETE FROM T_HRPTMC_VIRTUALFIELD WHERE " + fieldWhereCondition + ";";
        map9.put("sql", deleteConditionSql5);
        listMap.add(map9);
        String exportFields5 = "FENTRYID,FSEQ,FFIELDNAME,FFIELDNUMBER,FFIELDPATH,FISCOMMONFIELD,FCOMPLEXTYPE,FFIELDVALUETYPE,FCONTROLTYPE,FGROUP,FID";
        Map<String, Object> map10 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VIRTUALFIELD", exportFields5, fieldWhereCondition, null, null);
        listMap.add(map10);
        // Built on senceWhereCondition, whose text equals fieldWhereCondition, so it selects names
        // of the field entries exported just above.
        String senceZhWhereCondition3 = "FENTRYID IN (SELECT FENTRYID FROM T_HRPTMC_VIRTUALFIELD WHERE " + senceWhereCondition + ") AND FLOCALEID='zh_CN'";
        Map<String, Object> map11 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql6 = "DELETE FROM T_HRPTMC_VIRTUALFIELD_L WHERE " + senceZhWhereCondition3 + ";";
        map11.put("sql", deleteConditionSql6);
        listMap.add(map11);
        String exportFields6 = "FENTRYID,FLOCALEID,FPKID,FFIELDNAME";
        Map<String, Object> map12 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VIRTUALFIELD_L", exportFields6, senceZhWhereCondition3, null, null);
        listMap.add(map12);
        // Field groups are found through the FGROUP values of the virtual field rows.
        String fieldGroupWhereCondition = "FID IN (SELECT FGROUP FROM T_HRPTMC_VIRTUALFIELD WHERE " + fieldWhereCondition + ")";
        Map<String, Object> map13 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql7 = "DELETE FROM T_HRPTMC_VFIELDGROUP WHERE " + fieldGroupWhereCondition + ";";
        map13.put("sql", deleteConditionSql7);
        listMap.add(map13);
        String exportFields7 = "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FSIMPLENAME,FDESCRIPTION,FINDEX,FISSYSPRESET,FDISABLERID,FDISABLEDATE";
        Map<String, Object> map14 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VFIELDGROUP", exportFields7, fieldGroupWhereCondition, null, null);
        listMap.add(map14);
        // The appended text begins with AND directly. It stays separated only because the base
        // condition ends in a closing parenthesis, giving "...)AND FLOCALEID='zh_CN'".
        String fieldGroupZhWhereCondition = fieldGroupWhereCondition + "AND FLOCALEID='zh_CN'";
        Map<String, Object> map15 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql8 = "DELETE FROM T_HRPTMC_VFIELDGROUP_L WHERE " + fieldGroupZhWhereCondition + ";";
        map15.put("sql", deleteConditionSql8);
        listMap.add(map15);
        String exportFields8 = "FID,FLOCALEID,FPKID,FNAME,FSIMPLENAME,FDESCRIPTION";
        Map<String, Object> map16 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VFIELDGROUP_L", exportFields8, fieldGroupZhWhereCondition, null, null);
        listMap.add(map16);
        // Entity classes are found through the FCLASSPATH values of the matched virtual entities.
        String classWhereCondition = "FID IN (SELECT FCLASSPATH FROM T_HRPTMC_VIRTUALENTITY WHERE " + virEntWhereCondition + ")";
        Map<String, Object> map17 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql9 = "DELETE FROM T_HRPTMC_VIRTENTITYCLASS WHERE " + classWhereCondition + ";";
        map17.put("sql", deleteConditionSql9);
        listMap.add(map17);
        String exportFields9 = "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FSIMPLENAME,FDESCRIPTION,FINDEX,FISSYSPRESET,FDISABLERID,FDISABLEDATE";
        Map<String, Object> map18 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VIRTENTITYCLASS", exportFields9, classWhereCondition, null, null);
        listMap.add(map18);
        // Same concatenation as for field groups; the base condition ends with a closing
        // parenthesis.
        String classZhWhereCondition = classWhereCondition + "AND FLOCALEID='zh_CN'";
        Map<String, Object> map19 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql10 = "DELETE FROM T_HRPTMC_VIRTENTITYCLASS_L WHERE " + classZhWhereCondition + ";";
        map19.put("sql", deleteConditionSql10);
        listMap.add(map19);
        String exportFields10 = "FID,FLOCALEID,FPKID,FNAME,FSIMPLENAME,FDESCRIPTION";
        Map<String, Object> map20 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_VIRTENTITYCLASS_L", exportFields10, classZhWhereCondition, null, null);
        listMap.add(map20);
    }

    /**
     * Exports query fields and calculated fields of the analysis objects with zh_CN names, plus
     * calculated-field references. It uses the caller's builder and emits no DELETEs.
     */
    private void generateAnalysisFieldConfigPreSQL(List<Map<String, Object>> listMap, String splitIds, PreInsDataScriptBuilder builder) {
        String exportFields = "FID,FANOBJID,FENTITYNUMBER,FFIELDNAME,FFIELDALIAS,FFIELDPATH,FVALUETYPE,FCOMPLEXTYPE,FCONTROLTYPE,FSTOREFIELD,FISV,FVERSION,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FISVIRTUALFIELD";
        String whereCondition = "FANOBJID IN (" + splitIds + ")";
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANOBJQUERYFIELD", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FPKID,FID,FLOCALEID,FFIELDNAME";
        String whereCondition2 = "FID IN (SELECT FID FROM T_HRPTMC_ANOBJQUERYFIELD WHERE FANOBJID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_ANOBJQUERYFIELD_L", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
        String exportFields3 = "FID,FINDEX,FNUMBER,FNAME,FTYPE,FVALUETYPE,FCONTROLTYPE,FEXPR,FSOURCE,FORDER,FISSELECTED,FANOBJID,FREPORTID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FCALMETHOD,FHIDEFIELD";
        // Calculated fields are selected here by FANOBJID, unlike the report export, which selects
        // them by FREPORTID.
        String whereCondition3 = "FANOBJID IN (" + splitIds + ")";
        Map<String, Object> map3 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CALCULATEFIELD", exportFields3, whereCondition3, null, null);
        listMap.add(map3);
        String exportFields4 = "FPKID,FID,FLOCALEID,FNAME";
        String whereCondition4 = "FID IN (SELECT FID FROM T_HRPTMC_CALCULATEFIELD WHERE FANOBJID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map4 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CALCULATEFIELD_L", exportFields4, whereCondition4, null, null);
        listMap.add(map4);
        String exportFields5 = "FENTRYID,FSEQ,FID,FREFTYPE,FREFFIELDALIAS,FREFCALFIELDID,FPREINDEXID,FAGGREGATION";
        String whereCondition5 = "FID IN (SELECT FID FROM T_HRPTMC_CALCULATEFIELD WHERE FANOBJID IN (" + splitIds + "))";
        Map<String, Object> map5 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CALREFFIELD", exportFields5, whereCondition5, null, null);
        listMap.add(map5);
    }

    /**
     * Replaces dimension maps, their entries and zh_CN entry names, and report-to-pre-index links.
     * It then exports pre-index columns and their zh_CN names through those links.
     */
    private List<Map<String, Object>> generateHRReportRefPreIndexPreSQL(List<Long> idList) {
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        String splitIds = Joiner.on(",").join(idList);
        String whereCondition = "FREPORTID IN (" + splitIds + ")";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql = "DELETE FROM T_HRPTMC_DIMMAP WHERE " + whereCondition + ";";
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        String exportFields = "FID,FREPORTID,FPREINDEXID,FPREINDEXNUMBER,FWORKRPTID";
        String whereCondition2 = "FREPORTID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_DIMMAP", exportFields, whereCondition2, null, null);
        listMap.add(map2);
        // Entries are reached through the FIDs of the dimension maps re-inserted just before in
        // the script.
        String whereCondition3 = "FID IN (SELECT FID FROM T_HRPTMC_DIMMAP WHERE FREPORTID IN (" + splitIds + "))";
        Map<String, Object> map3 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql2 = "DELETE FROM T_HRPTMC_DIMMAPENTRY WHERE " + whereCondition3 + ";";
        map3.put("sql", deleteConditionSql2);
        listMap.add(map3);
        String exportFields2 = "FENTRYID,FID,FSEQ,FDIMNUMBER,FDIM,FDIMTYPE,FDIMFROM,FDIMREALFROM,FPARAMRULE,FPREINDEXPARAM";
        String whereCondition4 = "FID IN (SELECT FID FROM T_HRPTMC_DIMMAP WHERE FREPORTID IN (" + splitIds + "))";
        PreInsDataScriptBuilder builder2 = new PreInsDataScriptBuilder();
        Map<String, Object> map4 = builder2.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_DIMMAPENTRY", exportFields2, whereCondition4, null, null);
        listMap.add(map4);
        // Entry names are keyed by FENTRYID, two subquery levels below the report id.
        String whereCondition5 = "FENTRYID IN (SELECT FENTRYID FROM T_HRPTMC_DIMMAPENTRY WHERE FID IN (SELECT FID FROM T_HRPTMC_DIMMAP WHERE FREPORTID IN (" + splitIds + ")))";
        Map<String, Object> map5 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql3 = "DELETE FROM T_HRPTMC_DIMMAPENTRY_L WHERE " + whereCondition5 + ";";
        map5.put("sql", deleteConditionSql3);
        listMap.add(map5);
        String exportFields3 = "FPKID,FENTRYID,FLOCALEID,FDIM";
        String whereCondition6 = "FENTRYID IN (SELECT FENTRYID FROM T_HRPTMC_DIMMAPENTRY WHERE FID IN (SELECT FID FROM T_HRPTMC_DIMMAP WHERE FREPORTID IN (" + splitIds + "))) AND FLOCALEID='zh_CN'";
        PreInsDataScriptBuilder builder3 = new PreInsDataScriptBuilder();
        Map<String, Object> map6 = builder3.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_DIMMAPENTRY_L", exportFields3, whereCondition6, null, null);
        listMap.add(map6);
        String whereCondition7 = "FREPORTID IN (" + splitIds + ")";
        Map<String, Object> map7 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql4 = "DELETE FROM T_HRPTMC_REPORTPREINDEX WHERE " + whereCondition7 + ";";
        map7.put("sql", deleteConditionSql4);
        listMap.add(map7);
        String exportFields4 = "FID,FREPORTID,FPREINDEXID";
        String whereCondition8 = "FREPORTID IN (" + splitIds + ")";
        PreInsDataScriptBuilder builder4 = new PreInsDataScriptBuilder();
        Map<String, Object> map8 = builder4.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_REPORTPREINDEX", exportFields4, whereCondition8, null, null);
        listMap.add(map8);
        String exportFields5 = "FENTRYID,FID,FSEQ,FCOLFROM,FNUMBER,FNAME,FCOLTYPE,FISREQUIRED";
        // Pre-index columns are reached through FPREINDEXID of the report links, not through the
        // report id directly.
        String whereCondition9 = "FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX where FREPORTID IN (" + splitIds + "))";
        PreInsDataScriptBuilder builder5 = new PreInsDataScriptBuilder();
        Map<String, Object> map9 = builder5.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PREINDEXCOL", exportFields5, whereCondition9, null, null);
        listMap.add(map9);
        String exportFields6 = "FPKID,FENTRYID,FLOCALEID,FNAME";
        String whereCondition10 = "FENTRYID IN (SELECT FENTRYID FROM T_HRPTMC_PREINDEXCOL WHERE FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX WHERE FREPORTID IN (" + splitIds + "))) AND FLOCALEID='zh_CN'";
        PreInsDataScriptBuilder builder6 = new PreInsDataScriptBuilder();
        Map<String, Object> map10 = builder6.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PREINDEXCOL_L", exportFields6, whereCondition10, null, null);
        listMap.add(map10);
        return listMap;
    }

    /**
     * Builds the third SQL file from pre-indexes linked to the reports. Its statements cover
     * pre-index rows and names, parameters and columns, business services and names, and service
     * parameters and names. It is only reached from the report entry point after its empty-list
     * guard.
     */
    private void generateHRReportPreIndexBaseDataPreSQLFile(AbstractListPlugin listPlugIn, List<Long> idList) {
        List<Map<String, Object>> listMap = new ArrayList<>(16);
        String splitIds = Joiner.on(",").join(idList);
        String exportFields = "FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FSTATUS,FDISABLERID,FDISABLEDATE,FINDEX,FISSYSPRESET,FMASTERID,FNAME,FSIMPLENAME,FDESCRIPTION,FGETWAY,FSERVICEID,FANOBJID,FTARGETFROM,FTARGET,FCALMETHOD";
        // Pre-indexes are chosen through T_HRPTMC_REPORTPREINDEX, so only those linked to the
        // given reports are exported.
        String whereCondition = "FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX WHERE FREPORTID IN (" + splitIds + "))";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PREINDEX", exportFields, whereCondition, null, null);
        listMap.add(map);
        String exportFields2 = "FPKID,FID,FLOCALEID,FNAME,FSIMPLENAME,FDESCRIPTION";
        String whereCondition2 = "FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX WHERE FREPORTID IN (" + splitIds + ")) AND FLOCALEID='zh_CN'";
        PreInsDataScriptBuilder builder2 = new PreInsDataScriptBuilder();
        Map<String, Object> map2 = builder2.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PREINDEX_L", exportFields2, whereCondition2, null, null);
        listMap.add(map2);
        // Adds parameter and column statements between the pre-index names and the business
        // services. Unlike the other helpers it queries the database at once.
        generateHRPreIndexParamAndColumnPreSQL(listMap, splitIds);
        String exportFields3 = "FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FSTATUS,FDISABLERID,FDISABLEDATE,FINDEX,FISSYSPRESET,FMASTERID,FNAME,FSIMPLENAME,FDESCRIPTION,FAPPID,FCLASSFULLNAME,FMETHODNAME";
        // Business services are found through the FSERVICEID values of the linked pre-indexes.
        String whereCondition3 = "FID IN (SELECT FSERVICEID FROM T_HRPTMC_PREINDEX WHERE FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX WHERE FREPORTID IN (" + splitIds + ")))";
        PreInsDataScriptBuilder builder3 = new PreInsDataScriptBuilder();
        Map<String, Object> map3 = builder3.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_BUSISERVICE", exportFields3, whereCondition3, null, null);
        listMap.add(map3);
        String exportFields4 = "FPKID,FID,FLOCALEID,FNAME,FSIMPLENAME,FDESCRIPTION";
        String whereCondition4 = "FID IN (SELECT FSERVICEID FROM T_HRPTMC_PREINDEX WHERE FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX WHERE FREPORTID IN (" + splitIds + "))) AND FLOCALEID='zh_CN'";
        PreInsDataScriptBuilder builder4 = new PreInsDataScriptBuilder();
        Map<String, Object> map4 = builder4.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_BUSISERVICE_L", exportFields4, whereCondition4, null, null);
        listMap.add(map4);
        String exportFields5 = "FENTRYID,FID,FSEQ,FNUMBER,FNAME,FTYPE,FISREQUIRED";
        // The extra layer through T_HRPTMC_BUSISERVICE returns the same FIDs as the inner subquery
        // alone.
        String whereCondition5 = "FID in (select FID from T_HRPTMC_BUSISERVICE where FID IN (SELECT FSERVICEID FROM T_HRPTMC_PREINDEX WHERE FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX WHERE FREPORTID IN (" + splitIds + "))))";
        PreInsDataScriptBuilder builder5 = new PreInsDataScriptBuilder();
        Map<String, Object> map5 = builder5.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_BUSISRVPARAM", exportFields5, whereCondition5, null, null);
        listMap.add(map5);
        String exportFields6 = "FPKID,FENTRYID,FLOCALEID,FNAME";
        // Service parameter names are keyed by FENTRYID and limited to zh_CN, four subquery levels
        // below the report ids.
        String whereCondition6 = "FENTRYID in (SELECT FENTRYID  FROM T_HRPTMC_BUSISRVPARAM WHERE FID IN (SELECT FID FROM T_HRPTMC_BUSISERVICE WHERE FID IN (SELECT FSERVICEID FROM T_HRPTMC_PREINDEX WHERE FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX WHERE FREPORTID IN (" + splitIds + "))))) AND FLOCALEID='zh_CN'";
        PreInsDataScriptBuilder builder6 = new PreInsDataScriptBuilder();
        Map<String, Object> map6 = builder6.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_BUSISRVPARAM_L", exportFields6, whereCondition6, null, null);
        listMap.add(map6);
        // Writes everything gathered above into its own SQL download.
        outPutHRPreIndexSQLFile(listPlugIn, listMap);
    }

    /**
     * Reads the linked pre-index ids at export time and writes them into conditions as literal
     * numbers instead of subqueries. If none are found it adds nothing.
     */
    private void generateHRPreIndexParamAndColumnPreSQL(List<Map<String, Object>> listMap, String splitIds) {
        String preIndexSql = "SELECT FID FROM T_HRPTMC_PREINDEX WHERE FID IN (SELECT FPREINDEXID FROM T_HRPTMC_REPORTPREINDEX WHERE FREPORTID IN (" + splitIds + "))";
        // The first argument labels the query, and the null argument passes no parameters because
        // the ids are already in the SQL text.
        DataSet preIndexDataSet = HRDBUtil.queryDataSet("HRReportPreSQLHelper.generateHRReportPreIndexBaseDataPreSQLFile", DBRoute.of("hmp"), preIndexSql, null);
        List<String> preIndexList = new ArrayList<>(10);
        try {
            while (preIndexDataSet.hasNext()) {
                Row row = preIndexDataSet.next();
                // Each FID is turned into its decimal text so the ids can be joined into an IN
                // list.
                preIndexList.add(String.valueOf(row.getLong("FID")));
            }
        } finally {
            // The DataSet is closed in finally, so it is released even if reading a row throws.
            preIndexDataSet.close();
        }
        // With no linked pre-index, an IN list would be empty, so the method returns before
        // building any condition.
        if (preIndexList.size() == 0) {
            return;
        }
        // Example: fetched ids 11 and 12 give "FID IN (11,12)" for the parameter and column
        // conditions below.
        String preIndexIds = String.join(",", preIndexList);
        String whereCondition = "FID IN (" + preIndexIds + ")";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql = "DELETE FROM T_HRPTMC_PREINDEXPARAM WHERE " + whereCondition + ";";
        map.put("sql", deleteConditionSql);
        listMap.add(map);
        String exportFields = "FENTRYID,FID,FSEQ,FBUSISRVPARAMID,FNAME,FISREQUIRED";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map2 = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PREINDEXPARAM", exportFields, whereCondition, null, null);
        listMap.add(map2);
        // Parameter names are keyed by FENTRYID of the parameter rows and limited to zh_CN.
        String whereCondition2 = "FENTRYID IN (SELECT FENTRYID FROM T_HRPTMC_PREINDEXPARAM WHERE FID IN (" + preIndexIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map3 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql2 = "DELETE FROM T_HRPTMC_PREINDEXPARAM_L WHERE " + whereCondition2 + ";";
        map3.put("sql", deleteConditionSql2);
        listMap.add(map3);
        String exportFields2 = "FPKID,FENTRYID,FLOCALEID,FNAME";
        PreInsDataScriptBuilder builder2 = new PreInsDataScriptBuilder();
        Map<String, Object> map4 = builder2.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PREINDEXPARAM_L", exportFields2, whereCondition2, null, null);
        listMap.add(map4);
        String whereCondition3 = "FID IN (" + preIndexIds + ")";
        Map<String, Object> map5 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql3 = "DELETE FROM T_HRPTMC_PREINDEXCOL WHERE " + whereCondition3 + ";";
        map5.put("sql", deleteConditionSql3);
        listMap.add(map5);
        String exportFields3 = "FENTRYID,FID,FSEQ,FCOLFROM,FNUMBER,FNAME,FCOLTYPE,FISREQUIRED";
        PreInsDataScriptBuilder builder3 = new PreInsDataScriptBuilder();
        Map<String, Object> map6 = builder3.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PREINDEXCOL", exportFields3, whereCondition3, null, null);
        listMap.add(map6);
        // Column names are found through FENTRYID of the pre-index column rows for the same ids.
        String whereCondition4 = "FENTRYID IN (SELECT FENTRYID FROM T_HRPTMC_PREINDEXCOL WHERE FID IN (" + preIndexIds + ")) AND FLOCALEID='zh_CN'";
        Map<String, Object> map7 = Maps.newHashMapWithExpectedSize(1);
        String deleteConditionSql4 = "DELETE FROM T_HRPTMC_PREINDEXCOL_L WHERE " + whereCondition4 + ";";
        map7.put("sql", deleteConditionSql4);
        listMap.add(map7);
        String exportFields4 = "FPKID,FENTRYID,FLOCALEID,FNAME";
        PreInsDataScriptBuilder builder4 = new PreInsDataScriptBuilder();
        Map<String, Object> map8 = builder4.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_PREINDEXCOL_L", exportFields4, whereCondition4, null, null);
        listMap.add(map8);
    }

    /**
     * Lays out the pre-index statements the same way the entry points do. It writes a header, each
     * "sql" text followed by CRLF, and then any XML files.
     */
    private void outPutHRPreIndexSQLFile(AbstractListPlugin listPlugIn, List<Map<String, Object>> listMap) {
        List<Map<String, StringWriter>> xmlFileList = new ArrayList<>(16);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("/****** HR Report PreIndex BaseData SQL ******/").append(STR_WRAP);
        for (Map<String, Object> sqlMap : listMap) {
            sqlBuilder.append(sqlMap.get("sql")).append(STR_WRAP);
            if (sqlMap.get("xml") != null) {
                xmlFileList.add((Map) sqlMap.get("xml"));
            }
        }
        String isv = ISVService.getISVInfo().getId();
        if ("kingdee".equals(isv)) {
            isv = "kd";
        }
        // With prefix "kd" the name is kd_hrptmc_preIndexBaseData_initsql__ followed by the
        // yyyyMMddHHmmss timestamp and ".sql".
        String sqlFileName = String.format("%s_%s_%s.sql", isv, "hrptmc_preIndexBaseData_initsql_", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        try (InputStream ins = new ByteArrayInputStream(sqlBuilder.toString().getBytes(StandardCharsets.UTF_8))) {
            exportFile(listPlugIn, ins, sqlFileName);
            exportXmlFile(listPlugIn, xmlFileList);
        } catch (Exception e4) {
            throw new KDException(e4, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e4.getMessage())});
        }
    }

    /**
     * Every entry of every collected map becomes its own download, named from the entry key and
     * encoded as UTF-8. The first failure stops the loop and is wrapped in a KDException.
     */
    private void exportXmlFile(AbstractListPlugin listPlugIn, List<Map<String, StringWriter>> xmlFileList) {
        for (Map<String, StringWriter> longTextDataFile : xmlFileList) {
            for (Map.Entry<String, StringWriter> entry : longTextDataFile.entrySet()) {
                StringWriter sw = entry.getValue();
                byte[] xmlByteArray = sw.toString().getBytes(StandardCharsets.UTF_8);
                try (InputStream inputStream = new ByteArrayInputStream(xmlByteArray)) {
                    // The name is built per entry, so each file gets the timestamp current at that
                    // moment.
                    String fileName = getXmlFileName(entry);
                    exportFile(listPlugIn, inputStream, fileName);
                } catch (Exception e5) {
                    throw new KDException(e5, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e5.getMessage())});
                }
            }
        }
    }

    // Replaces the key's extension with a timestamp suffix and ".xml".
    private String getXmlFileName(Map.Entry<String, StringWriter> entry) {
        String curDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String xmlFileName = entry.getKey();
        // 46 is the char code of '.', so everything from the last dot onward is dropped. For
        // example, key "a.b.dat" becomes "a.b_" plus the timestamp plus ".xml". A key with no dot
        // makes lastIndexOf return -1, so substring throws, and the caller wraps that as a
        // download failure.
        String xmlFileName2 = xmlFileName.substring(0, xmlFileName.lastIndexOf(46)) + "_" + curDate + ".xml";
        return xmlFileName2;
    }

    /**
     * Delivers one file: the stream is stored in the common temp-file cache under the given name,
     * and the view opens the URL returned for it.
     */
    private void exportFile(AbstractListPlugin listPlugIn, InputStream ins, String sqlFileName) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        listPlugIn.getView().openUrl(url);
    }
}
