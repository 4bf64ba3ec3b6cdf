/*
 * Checks through ServiceLoader that the module registers its DtsBusinessType implementations, that
 * each has a non-empty name, and that they are keyed by the codes of analysis objects and report
 * management.
 */
package kd.hr.hrptmc.business.anobj.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dts.business.spi.DtsBusinessType;

public class AnObjDtsBusinessTypeTest {

    @Test
    public void hostFindsBothBusinessTypesByTheirCodes() {
        Map<String, DtsBusinessType> byCode = new TreeMap<>();
        // ServiceLoader finds only types listed in a META-INF/services file on the classpath, so a
        // type without that entry would be missing from the map.
        for (DtsBusinessType type : ServiceLoader.load(DtsBusinessType.class)) {
            byCode.put(type.getBusinessTypeCode(), type);
            assertFalse(type.getBusinessTypeName().isEmpty());
        }
        // The TreeMap sorts the codes, so the key list does not depend on the loading order.
        assertEquals("[hrptmc_analyseobject, hrptmc_reportmanage]", byCode.keySet().toString());
        assertEquals(AnObjDtsBusinessType.class, byCode.get("hrptmc_analyseobject").getClass());
    }
}
