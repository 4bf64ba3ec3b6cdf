package kd.hr.hrptmc.business.repcalculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repcalculate.model.RepQueryConfigBo;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.example.HostRun;

/**
 * The detail pages of report 10401 (example/data/chart.json) through the batch cache: twelve staff
 * by name (Ann Ben Cal Dan Eva | Fox Gil Hap Ida Joe | Kat Lee), batches of five, two batches kept
 * per page.
 */
public class RepQueryCacheServiceTest {

    private final PageCache pageCache = new PageCache("w10-pages");

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/chart.json");
    }

    @After
    public void tearDown() {
        RepQueryCacheService.clearCache(pageCache);
    }

    /** One page request as the report page makes it: a fresh service over the page's cache. */
    private String page(int start, int limit) {
        LatitudeField name = new LatitudeField();
        name.setFieldAlias("w10_emp.name");
        name.setUniqueKey("name");
        name.setPropFullPath("w10_emp.name");
        name.setFieldType("string");
        name.setSortord("asc");
        ReportCalculateInfo info = new ReportCalculateInfo();
        info.setAnObjRelId(10001L);
        info.setReportId(10401L);
        info.setReportType("1");
        info.setRowFieldList(new ArrayList<ReportField>(Arrays.asList(name)));
        RepQueryConfigBo config = AnalyseObjectService.getInstance().queryRepQueryConfigBo(10401L, pageCache);
        DataSet dataSet = new RepQueryCacheService(config, info, pageCache).calculateFromCache(start, limit);
        List<String> names = new ArrayList<>();
        for (Row row : dataSet) {
            names.add(row.getString("name"));
        }
        return String.join(",", names);
    }

    /** The batches the page keeps, once the background loads have settled on the expected ones. */
    private String cachedBatches(String expected) throws InterruptedException {
        String batches = null;
        for (int i = 0; i < 200 && !expected.equals(batches); i++) {
            Thread.sleep(50);
            String claims = pageCache.get("ReportAsyncQueryCacheKey");
            String keys = pageCache.get("ReportQueryCacheKey");
            if (keys != null && (claims == null || "[]".equals(claims))) {
                StringBuilder numbers = new StringBuilder();
                for (String key : keys.split(",")) {
                    numbers.append(key.replaceAll(".*\u03b4(\\d+).*", "$1"));
                }
                batches = numbers.toString();
            }
        }
        return batches;
    }

    @Test
    public void servesLaterPagesFromCachedBatches() throws Exception {
        // a page not cached yet comes from the query; its batches are cached behind it
        assertEquals("Ann,Ben,Cal", page(0, 3));
        assertEquals("1", cachedBatches("1"));
        assertEquals("Fox,Gil,Hap", page(5, 3));
        assertEquals("12", cachedBatches("12"));

        // Ann leaves: pages inside cached batches still show the rows the batches hold, across two
        // batches too
        DataStore.delete("w10_emp", new Object[]{2001L});
        assertEquals("Dan,Eva,Fox", page(3, 3));
        assertEquals("Gil,Hap,Ida", page(6, 3));
        // that page ended in the second half of batch 2: batch 4 was fetched ahead, and batch 1,
        // outside the page, made room for it
        assertEquals("24", cachedBatches("24"));
        // batch 1 is queried again, and batch 2 is now the one outside the page
        assertEquals("Ben,Cal,Dan", page(0, 3));
        assertEquals("41", cachedBatches("41"));
    }
}
