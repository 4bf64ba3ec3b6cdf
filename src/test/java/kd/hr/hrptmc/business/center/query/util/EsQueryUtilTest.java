/*
 * Checks EsQueryUtil.convertQFilter by running each converted filter through the hr storage on
 * index 9001 and comparing the matching names. The names helper selects only name, sorts by name
 * ascending and reads up to 100 rows from offset 0, so each expected value is an alphabetical
 * comma list.
 */
package kd.hr.hrptmc.business.center.query.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hrptmc.example.HostRun;

public class EsQueryUtilTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/center.json");
    }

    private static String names(QFilter filter) {
        // The converted filter is the only condition; a page of 100 from offset 0 exceeds the
        // seven documents, so every match is returned.
        List<Map<String, Object>> rows = EsStorageFactory.getStorage("hr").query("9001", "t_data",
                new String[]{"name"}, Collections.singletonList(EsQueryUtil.convertQFilter(filter)),
                new SortField[]{new SortField("name", true)}, false, 0, 100).getResultData();
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            names.add(String.valueOf(row.get("name")));
        }
        return String.join(",", names);
    }

    /** QFilter to search condition: dotted names, empty values, nests joined in order, lists. */
    @Test
    public void convertQFilter() {
        EsFilterField converted = EsQueryUtil.convertQFilter(new QFilter("dept.name", "=", "HR"));
        // The dot of a nested property becomes υ in the search field name.
        assertEquals("deptυname", converted.getName());
        assertEquals("Eve", names(new QFilter("dept.name", "=", "HR")));
        // empty means missing, "" or " "
        assertEquals("Gus", names(new QFilter("dept.name", "=", QEmptyValue.value)));
        // The negated empty check leaves out only Gus, whose department is missing.
        assertEquals("Ann,Bob,Cid,Dan,Eve,Fay", names(new QFilter("dept.name", "!=", QEmptyValue.value)));
        QFilter nested = new QFilter("grade", "=", "A");
        // Calling and then or gives (grade A and salary above 5000) or name Eve: Cid and Dan meet
        // the first group and Eve the second.
        nested.and(new QFilter("salary", ">", 5000));
        nested.or(new QFilter("name", "=", "Eve"));
        assertEquals("Cid,Dan,Eve", names(nested));
        List<String> ids = new ArrayList<>();
        ids.add("11");
        ids.add("13");
        // The in operator takes a Java list; departments 11 and 13 hold Ann, Bob and Eve.
        assertEquals("Ann,Bob,Eve", names(new QFilter("dept.id", "in", ids)));
        // is null with a null value matches only the document with no department id.
        assertEquals("Gus", names(new QFilter("dept.id", "is null", null)));
    }
}
