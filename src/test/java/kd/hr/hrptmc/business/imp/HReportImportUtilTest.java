/*
 * Checks that HReportImportUtil.initDynamicObjValues reads gzip-compressed cell values back into a
 * report config record. It builds one row of compressed values, longer than a cell can hold, for
 * an entry collection, a base-data collection and a plain text field. Each value is then passed
 * through initDynamicObjValues with its own property.
 */
package kd.hr.hrptmc.business.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.common.util.GzipCompress;

public class HReportImportUtilTest {

    @Before
    public void setUp() {
        DataStore.reset();
    }

    /** Cells longer than an Excel cell holds are exported gzip-compressed; every kind of field reads them back. */
    @Test
    public void compressedCellsAreReadBack() {
        JSONArray algorithms = new JSONArray();
        // 1500 entries make the JSON text longer than 32767 characters, the most one Excel cell
        // can hold, as the assertion below confirms.
        for (int i = 0; i < 1500; i++) {
            JSONObject algorithm = new JSONObject();
            algorithm.put("numberalias", "field_" + i);
            algorithm.put("algorithm", "sum");
            algorithms.add(algorithm);
        }
        StringBuilder style = new StringBuilder();
        for (int i = 0; i < 4000; i++) {
            style.append("{\"c\":").append(i).append('}');
        }
        JSONObject rowData = new JSONObject();
        // Each value is stored the way export stores a long cell: the text compressed with
        // GzipCompress.compressToString.
        rowData.put("entryentity", GzipCompress.compressToString(algorithms.toJSONString()));
        rowData.put("subtotalfield", GzipCompress.compressToString("[{\"fbasedataid\":4001},{\"fbasedataid\":4002}]"));
        rowData.put("headstyle", GzipCompress.compressToString(style.toString()));
        assertTrue(algorithms.toJSONString().length() > 32767 && style.length() > 32767);

        MainEntityType type = EntityMetadataCache.getDataEntityType("hrptmc_reportconfig");
        DynamicObject config = (DynamicObject) type.createInstance();
        ImportLogger logger = new ImportLogger();
        for (String name : rowData.keySet()) {
            // The property is looked up by the row key, so each value goes through the branch for
            // its own kind of field.
            IDataEntityProperty prop = type.getProperties().get(name);
            HReportImportUtil.initDynamicObjValues(2, config, prop, logger, rowData, false);
        }
        // No logged errors means every compressed value was decoded and accepted.
        assertEquals(0, logger.getLogCache().size());
        assertEquals(1500, config.getDynamicObjectCollection("entryentity").size());
        assertEquals("field_1499", config.getDynamicObjectCollection("entryentity").get(1499).getString("numberalias"));
        assertEquals(2, config.getDynamicObjectCollection("subtotalfield").size());
        // The subtotal entries become references to base data, read back here through their ids.
        assertEquals(4002L, config.getDynamicObjectCollection("subtotalfield").get(1).getDynamicObject("fbasedataid").getLong("id"));
        assertEquals(style.toString(), config.getString("headstyle"));
    }
}
