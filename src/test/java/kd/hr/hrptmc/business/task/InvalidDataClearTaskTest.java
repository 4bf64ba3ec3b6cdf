/*
 * Checks that running InvalidDataClearTask through the host drops the admin-org tree cache kept in
 * the report's ES storage while leaving an unrelated index in place. A one-row calculation result
 * for org 501 is cached under the page key "w4page" and confirmed readable; the task then runs
 * with no parameters, and the test checks that the cached result and its index are gone.
 */
package kd.hr.hrptmc.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportRow;
import kd.hr.hrptmc.business.repcalculate.org.cache.es.AdminOrgEsCache;
import kd.hr.hrptmc.business.repcalculate.org.cache.es.ReportEsStorageService;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.example.HostRun;

public class InvalidDataClearTaskTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/tasks.json");
    }

    @Test
    public void clearsTheOrgTreeCacheOnly() {
        // The meta lays out orgid as a long and cnt as an integer, matching the row values 501 and
        // 4 below.
        RowMeta rowMeta = new RowMeta(new String[] {"orgid", "cnt"}, new DataType[] {DataType.LongType, DataType.IntegerType});
        CalResult root = new CalResult();
        root.setOrgId(501L);
        // Parent 0 together with the long id "501" puts org 501 at the root of the cached tree.
        root.setParentOrgId(0L);
        root.setLongOrgId("501");
        root.setRowData(new ReportRow(rowMeta, new Object[] {501L, 4}));
        AdminOrgEsCache cache = new AdminOrgEsCache();
        cache.putCalResultIntoCache("w4page", rowMeta, Collections.singletonList(root));
        // Created so the test can show the task removes only the tree cache's index and not every
        // index.
        ReportEsStorageService.createIndex("hr_other_index");
        AdminOrgSummaryInfo info = new AdminOrgSummaryInfo();
        info.setAdminOrgIds(Collections.singletonList(501L));
        assertNotNull(cache.getCacheCalResult("w4page", info));

        HostRun.runTask(InvalidDataClearTask.class.getName(), Collections.<String, Object>emptyMap());

        assertNull(cache.getCacheCalResult("w4page", info));
        // The cache's index name is a fixed prefix plus the page key given at 155.
        assertEquals(Boolean.FALSE, ReportEsStorageService.getEsStorage().isIndexExist("es_report_tree_prefix_w4page"));
        assertTrue(ReportEsStorageService.getEsStorage().isIndexExist("hr_other_index"));
    }
}
