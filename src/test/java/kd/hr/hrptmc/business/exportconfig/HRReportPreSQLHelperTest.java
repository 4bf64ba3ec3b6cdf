/*
 * Generates SQL scripts for a report and for an analysis object, and a zipped page source, through
 * a list plugin whose view records what it opens. Each download is recorded as an event of the
 * form "prefix" plus a temp-file cache key; downloads reads those files back as text. The scripts
 * are then executed line by line on the w7copy route, which holds an empty copy of the fixture's
 * tables, and per-table row counts show what each script inserts. user.home points at a temp
 * folder for the whole class so the page-source test can check that its working folder is removed.
 */
package kd.hr.hrptmc.business.exportconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.RecordingFormView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.example.HostRun;

public class HRReportPreSQLHelperTest {

    private static final String DATA = "example/data/expimp-sql.json";
    /**
     * Separate route whose tables start empty, so every row counted there came from a generated
     * script.
     */
    private static final DBRoute COPY = DBRoute.of("w7copy");
    /**
     * Kept so user.home can be put back after the class, as other tests in the same JVM read it
     * too.
     */
    private static String oldHome;
    private static File home;

    private AbstractListPlugin plugin;
    private RecordingFormView view;

    /**
     * Runs before any test creates the helper, because the helper reads user.home when its class
     * loads.
     */
    @BeforeClass
    public static void setHome() throws Exception {
        // the helper keeps its download folder under user.home, read when the class loads
        oldHome = System.getProperty("user.home");
        home = Files.createTempDirectory("w7home").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @AfterClass
    public static void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load(DATA);
        // an empty copy of the tables to run the scripts in
        for (Object statement : JSON.parseObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8))
                .getJSONObject("sql").getJSONArray("hmp")) {
            if (!String.valueOf(statement).startsWith("INSERT")) {
                DB.execute(COPY, String.valueOf(statement));
            }
        }
        // A fresh view for each test, so its events list holds only that test's downloads.
        view = new RecordingFormView();
        plugin = new AbstractListPlugin();
        plugin.setView(view);
    }

    /**
     * Keeps events starting with the prefix and uses the rest of each event as the cache key;
     * files are read as UTF-8 in the order they were opened.
     */
    private List<String> downloads(String prefix) throws Exception {
        List<String> texts = new ArrayList<>();
        for (String event : view.getEvents()) {
            if (event.startsWith(prefix)) {
                try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .getInputStream(event.substring(prefix.length()))) {
                    texts.add(IOUtils.toString(in, StandardCharsets.UTF_8));
                }
            }
        }
        return texts;
    }

    private static void runScript(String script) {
        for (String line : script.split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("/*")) {
                DB.execute(COPY, line);
            }
        }
    }

    /**
     * Gives "table=count" for each table, in the order given; -1 would mean the count query
     * returned no row.
     */
    private static String counts(String... tables) {
        List<String> result = new ArrayList<>();
        for (String table : tables) {
            result.add(table + "=" + DB.query(COPY, "select count(1) from " + table, rs -> rs.next() ? rs.getInt(1) : -1));
        }
        return result.toString();
    }

    @Test
    public void reportScriptsInsertTheReportsRows() throws Exception {
        // One report id yields two scripts, the report itself and its pre-index base data, checked
        // in that order.
        new HRReportPreSQLHelper().generateHRReportPreSQLFile(plugin, Collections.singletonList(1001L));
        List<String> scripts = downloads("openUrl:");
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).startsWith("/****** HR Management Report SQL ******/"));
        assertTrue(scripts.get(1).startsWith("/****** HR Report PreIndex BaseData SQL ******/"));
        runScript(scripts.get(0));
        runScript(scripts.get(1));
        // The analysis object count stays 0: the report scripts insert the report's own rows but
        // not the analysis object it uses.
        assertEquals("[T_HRPTMC_REPORTMANAGE=1, T_HRPTMC_REPORTMANAGE_L=1, T_HRPTMC_REPORTCONFIG=1, T_HRPTMC_ROWFIELD=2,"
                + " T_HRPTMC_ROWFIELD_L=2, T_HRPTMC_COLFIELD=1, T_HRPTMC_FILTER=1, T_HRPTMC_CALCULATEFIELD=1,"
                + " T_HRPTMC_RPTJUMP=1, T_HRPTMC_REPORTPREINDEX=1, T_HRPTMC_PREINDEX=1, T_HRPTMC_PREINDEXCOL=1,"
                + " T_HRPTMC_BUSISERVICE=1, T_HRPTMC_ANALYSISOBJECT=0]",
                counts("T_HRPTMC_REPORTMANAGE", "T_HRPTMC_REPORTMANAGE_L", "T_HRPTMC_REPORTCONFIG", "T_HRPTMC_ROWFIELD",
                        "T_HRPTMC_ROWFIELD_L", "T_HRPTMC_COLFIELD", "T_HRPTMC_FILTER", "T_HRPTMC_CALCULATEFIELD",
                        "T_HRPTMC_RPTJUMP", "T_HRPTMC_REPORTPREINDEX", "T_HRPTMC_PREINDEX", "T_HRPTMC_PREINDEXCOL",
                        "T_HRPTMC_BUSISERVICE", "T_HRPTMC_ANALYSISOBJECT"));
        assertEquals("1001|R1|Head count", DB.query(COPY, "select fid,fnumber,fname from t_hrptmc_reportmanage",
                rs -> rs.next() ? rs.getLong(1) + "|" + rs.getString(2) + "|" + rs.getString(3) : null));
        // The report config row keeps its subtotal and drilling values, 0 and 1, through the round
        // trip.
        assertEquals("3001|0|1", DB.query(COPY, "select fid,fsubtotal,fdrillingdrl from t_hrptmc_reportconfig",
                rs -> rs.next() ? rs.getLong(1) + "|" + rs.getString(2) + "|" + rs.getString(3) : null));
    }

    @Test
    public void analysisObjectScriptInsertsTheObjectsRows() throws Exception {
        // One analysis object yields a single script covering the object, its join entities, query
        // fields, calculated field, sidebar, permission rule and group fields.
        new HRReportPreSQLHelper().generateHRAnalysisObjPreSQLFile(plugin, Arrays.asList(2001L));
        List<String> scripts = downloads("openUrl:");
        assertEquals(1, scripts.size());
        runScript(scripts.get(0));
        assertEquals("[T_HRPTMC_ANALYSISOBJECT=1, T_HRPTMC_ANALYSISOBJECT_L=1, T_HRPTMC_ANOBJJOINENTITY=2,"
                + " T_HRPTMC_ANOBJQUERYFIELD=2, T_HRPTMC_ANOBJQUERYFIELD_L=2, T_HRPTMC_CALCULATEFIELD=1,"
                + " T_HRPTMC_ANOBJSIDEBAR=1, T_HRPTMC_PERMRULE=1, T_HRPTMC_ANGROUPFIELD=1, T_HRPTMC_ANGROUPFIELD_L=1,"
                + " T_HRPTMC_GROUPITEM=2]",
                counts("T_HRPTMC_ANALYSISOBJECT", "T_HRPTMC_ANALYSISOBJECT_L", "T_HRPTMC_ANOBJJOINENTITY",
                        "T_HRPTMC_ANOBJQUERYFIELD", "T_HRPTMC_ANOBJQUERYFIELD_L", "T_HRPTMC_CALCULATEFIELD",
                        "T_HRPTMC_ANOBJSIDEBAR", "T_HRPTMC_PERMRULE", "T_HRPTMC_ANGROUPFIELD", "T_HRPTMC_ANGROUPFIELD_L",
                        "T_HRPTMC_GROUPITEM"));
        // The permission rule keeps its fixture id 2401 in the copy.
        assertEquals(Long.valueOf(2401L), DB.query(COPY, "select fid from t_hrptmc_permrule", rs -> rs.next() ? rs.getLong(1) : null));
    }

    @Test
    public void pageSourceIsZippedAndTheFolderRemoved() throws Exception {
        // This export records a single "download:" event instead of "openUrl:" ones.
        new HRReportMetaDataHelper().exportPageSource(view, "hrptmc_reportmanage");
        assertEquals(1, view.getEvents().size());
        String url = view.getEvents().get(0).substring("download:".length());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // The zip holds exactly one entry, the entity's JSON named after its number.
        assertEquals(Collections.singletonList("hrptmc_reportmanage.json"), entries);
        // Path.endsWith compares whole name elements, so this matches only a folder named "hrptmc"
        // left anywhere under the temp home.
        assertFalse(Files.walk(home.toPath()).anyMatch(path -> path.endsWith("hrptmc")));
    }
}
