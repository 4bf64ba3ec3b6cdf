/*
 * Exercises RptCenterEsStorage on the documents loaded from center.json: the index mapping,
 * filtered and unfiltered counts, sorted rows from an offset, and distinct values paged with an
 * after key. Every call addresses the index named 9001.
 */
package kd.hr.hrptmc.business.center.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hrptmc.common.model.center.es.EsDistinctResultVo;
import kd.hr.hrptmc.example.HostRun;

/** The direct REST path, answered by the search server stand-in from the same documents. */
public class RptCenterEsStorageTest {

    private RptCenterEsStorage storage;

    @Before
    public void setUp() throws Exception {
        // Resetting before the load means each test sees only the documents from the JSON file,
        // not rows left by an earlier test.
        DataStore.reset();
        HostRun.load("example/data/center.json");
        storage = new RptCenterEsStorage();
    }

    @Test
    public void indexMappingCountAndRows() {
        Map<String, Object> mapping = storage.getMapping("9001");
        Map<?, ?> properties = (Map<?, ?>) mapping.get("properties");
        assertEquals("{type=long}", String.valueOf(properties.get("salary")));
        // A dotted field path appears in the mapping with υ in place of the dot.
        assertEquals("{type=keyword}", String.valueOf(properties.get("deptυname")));

        // Filter operands go in an Object array even when there is a single value.
        assertEquals(3L, storage.count("9001", Collections.singletonList(new EsFilterField("salary", ">", new Object[]{5000}))));
        // A null filter list counts every document: seven, against three with a salary above 5000.
        assertEquals(7L, storage.count("9001", null));
        // rows by the sort fields, then document id, from the offset, with the selected fields only
        List<Map<String, Object>> rows = storage.queryListData("9001", new String[]{"name"}, null,
                new SortField[]{new SortField("salary", false)}, 1, 3);
        assertEquals("[{name=Dan}, {name=Fay}, {name=Ann}]", rows.toString());
    }

    @Test
    public void distinctPagesAndCount() {
        List<String> grade = Collections.singletonList("grade");
        // Page size 1 and a null after key start the distinct scan; each later call passes the
        // previous result's after key.
        EsDistinctResultVo first = storage.distinctQuery("9001", null, grade, 1, null, null);
        assertEquals("[{grade=A}]", first.getDataList().toString());
        EsDistinctResultVo second = storage.distinctQuery("9001", null, grade, 1, first.getAfterKey(), null);
        assertEquals("[{grade=B}]", second.getDataList().toString());
        EsDistinctResultVo last = storage.distinctQuery("9001", null, grade, 1, second.getAfterKey(), null);
        assertEquals(0, last.getDataList().size());
        // Once the values run out, the page is empty and the after key is null, which is how a
        // caller looping over pages knows to stop.
        assertNull(last.getAfterKey());

        // A distinct count over two fields counts value pairs: six combinations among the seven
        // documents.
        assertEquals(6, storage.distinctQueryCount("9001", null, Arrays.asList("deptυname", "grade"), null).getCount());
        // The filter applies before counting: grade B documents span three departments.
        assertEquals(3, storage.distinctQueryCount("9001", Collections.singletonList(
                new EsFilterField("grade", "=", new Object[]{"B"})), Arrays.asList("deptυname"), null).getCount());
    }
}
