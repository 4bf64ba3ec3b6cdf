/*
 * Checks that a tree of org results, stored in the admin org search-index cache under a page key,
 * comes back whole when every summary level is asked for, and cut to the root and its direct
 * children when a summary level and current level are set. The helper org builds each node, and
 * tree prints a node and its children as one string, so one assertion checks the whole shape.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache.es;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportRow;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

public class AdminOrgEsCacheTest {

    /**
     * Two columns, org id and count; tree prints column 1, the count, after each org id.
     */
    private static final RowMeta META = new RowMeta(new String[]{"orgid", "cnt"},
            new DataType[]{DataType.LongType, DataType.IntegerType});

    @Before
    public void setUp() {
        DataStore.reset();
    }

    /**
     * longId is the path of ancestor ids joined by "!", as in "501!502!504" for org 504 under 502
     * under 501.
     */
    private static CalResult org(long id, long parent, String longId, int count) {
        CalResult result = new CalResult();
        result.setOrgId(id);
        result.setParentOrgId(parent);
        result.setLongOrgId(longId);
        result.setRowData(new ReportRow(META, new Object[]{id, count}));
        return result;
    }

    /**
     * Prints a node as id=count, then any children in brackets separated by spaces; for example,
     * 502 with child 504 gives "502=4[504=1]".
     */
    private static String tree(CalResult result) {
        StringBuilder sb = new StringBuilder().append(result.getOrgId()).append('=')
                .append(result.getRowData().get(1));
        List<CalResult> children = result.getChildResultList();
        if (children != null && !children.isEmpty()) {
            sb.append('[');
            for (CalResult child : children) {
                // A null child is printed as "..." and not walked.
                sb.append(child == null ? "..." : tree(child)).append(' ');
            }
            // Removes the space after the last child before the closing bracket.
            sb.setLength(sb.length() - 1);
            sb.append(']');
        }
        return sb.toString();
    }

    /** The org tree kept in the search index comes back whole, or cut to the levels that may be shown. */
    @Test
    public void treeFromTheIndexCutToTheReturnLevel() {
        CalResult root = org(501, 0, "501", 6);
        CalResult east = org(502, 501, "501!502", 4);
        east.addChildResult(org(504, 502, "501!502!504", 1));
        root.addChildResult(east);
        root.addChildResult(org(503, 501, "501!503", 2));
        AdminOrgEsCache cache = new AdminOrgEsCache();
        // Both reads below use the same page key "w9page", so they see the tree stored here.
        cache.putCalResultIntoCache("w9page", META, Collections.singletonList(root));

        AdminOrgSummaryInfo all = new AdminOrgSummaryInfo();
        all.setAdminOrgIds(Collections.singletonList(501L));
        all.setShowAllSummaryLevel(true);
        ReportResult whole = cache.getCacheCalResult("w9page", all);
        assertEquals("501=6[502=4[504=1] 503=2]", tree(whole.getCalResultList().get(0)));

        AdminOrgSummaryInfo oneLevel = new AdminOrgSummaryInfo();
        oneLevel.setAdminOrgIds(Collections.singletonList(501L));
        // With summary level 5 and current level 4, the result keeps 501, 502 and 503 but drops
        // 504, the grandchild.
        oneLevel.setSummaryLevel(5);
        oneLevel.setCurrentLevel(4);
        assertEquals("501=6[502=4 503=2]", tree(cache.getCacheCalResult("w9page", oneLevel).getCalResultList().get(0)));
    }
}
