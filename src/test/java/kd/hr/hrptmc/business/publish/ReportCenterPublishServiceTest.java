/*
 * Tests the report-centre publish service against the data in example/data/center.json, which is
 * reloaded after a store reset before each test. One test runs the filter search with a search
 * text and a set value, and checks the single returned row. The other test gives setBaseDataEnum a
 * mix of filters under a share-opened page parameter. It checks which filters get value lists,
 * permission filters and the index id. It then builds the page control through
 * getFieldApBySelectF7Ap and reads its selected flags. Two helpers build bare FilterBo objects and
 * flatten result ids into one string.
 */
package kd.hr.hrptmc.business.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.hr.report.field.SelectF7Ap;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.center.utils.ReportCenterUtil;
import kd.hr.hrptmc.common.model.center.EsF7QueryResult;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;
import kd.hr.hrptmc.example.HostRun;

public class ReportCenterPublishServiceTest {

    @Before
    public void setUp() throws Exception {
        // Resetting before loading keeps rows from an earlier test out of this one.
        DataStore.reset();
        HostRun.load("example/data/center.json");
    }

    /** The report centre's filter search: the hits of the text only, those in the page's set value (whole ids) selected. */
    @Test
    public void searchShowsHitsAndTheSetValue() {
        Map<String, Object> args = new HashMap<>();
        args.put("fieldAlias", "dept.name");
        args.put("baseDataNum", "w9_dept");
        args.put("baseDataEsIndexId", "9002");
        args.put("searchText", "研发");
        args.put("value", "14,112");
        // The value "14,112" is compared as whole ids: hit 12 is neither 14 nor 112, so it comes
        // back with selected false, though "112" contains "12".
        List<Map<String, Object>> rows = ReportCenterPublishService.getEsF7QueryResult(args);
        assertEquals(1, rows.size());
        assertEquals("12 D01 研发部 false", rows.get(0).get("id") + " " + rows.get(0).get("number") + " "
                + rows.get(0).get("name") + " " + rows.get(0).get("selected"));
    }

    /**
     * Sets only the alias, filter type and base-data number; every other FilterBo field keeps its
     * default.
     */
    private static FilterBo filter(String alias, String type, String baseDataNum) {
        FilterBo bo = new FilterBo();
        bo.setFieldAlias(alias);
        bo.setFilterType(type);
        bo.setBaseDataNum(baseDataNum);
        return bo;
    }

    /** Base-data enum filters of a shared report get their values, each under its own permission filter. */
    @Test
    public void setBaseDataEnumKeepsEachFieldsPermission() {
        // The permission filter is serialized into the page parameter in a map keyed by field
        // alias. Only "dept.name" has an entry, so the position filter gets no permission filter.
        QFilter deptPerm = new QFilter("number", "!=", "D01");
        FormShowParameter parameter = new FormShowParameter();
        // Marks the page as opened from a share; a page without this parameter is left alone, as
        // the last check shows.
        parameter.setCustomParam(ReportCenterUtil.OPEN_FROM, ReportCenterUtil.OPEN_FROM_SHARE);
        parameter.setCustomParam(ReportCenterUtil.PARAM_BASE_DATA_ES_INDEX_ID, "9002");
        parameter.setCustomParam(ReportCenterUtil.PARAM_BASE_DATA_PERM_QFTILER,
                JSON.toJSONString(Collections.singletonMap("dept.name", deptPerm.toSerializedString())));
        FilterBo dept = filter("dept.name", "base_data_enum", "w9_dept");
        // A default value of 13 does not narrow the value list: all permitted ids still come back.
        dept.setBdDefaultValue("13");
        FilterBo pos = filter("pos.name", "base_data_enum", "w9_pos");
        FilterBo text = filter("name", "string", null);
        ReportCenterPublishService.setBaseDataEnum(parameter, Arrays.asList(dept, pos, text));

        // D01 is id 12 in the data, so the permission filter "number != D01" leaves 11, 13 and 14.
        assertEquals("11 13 14", ids(dept.getEsF7QueryResultList()));
        assertEquals("21", ids(pos.getEsF7QueryResultList()));
        // The "string" filter is not a base-data enum, so it gets no value list.
        assertNull(text.getEsF7QueryResultList());
        assertEquals(deptPerm.toString(), QFilter.fromSerializedString(dept.getBaseDataPermQFilter()).toString());
        assertNull(pos.getBaseDataPermQFilter());
        // The index id from the page reaches every base-data enum filter, including the one
        // without a permission filter.
        assertEquals("9002", pos.getBaseDataEsIndexId());
        // the page's control marks the default value's whole ids selected
        dept.setFilterAlias(new LocaleString("Dept"));
        // "113,14" against the options 11, 13 and 14 matches only 14, because 13 is not a whole id
        // in that list.
        dept.setBdDefaultValue("113,14");
        StringBuilder selected = new StringBuilder();
        // The control's args JSON holds the options under "dataSource", in the same order as the
        // filter's query result list.
        for (Object item : (List<?>) ((SelectF7Ap) ReportCenterPublishService.getFieldApBySelectF7Ap(dept)).getArgsJson().get("dataSource")) {
            selected.append(((Map<?, ?>) item).get("selected")).append(' ');
        }
        assertEquals("false false true ", selected.toString());

        // a page not opened from a share or a subscription is left alone
        FilterBo untouched = filter("dept.name", "base_data_enum", "w9_dept");
        // A bare FormShowParameter has no open-from value, so setBaseDataEnum sets nothing.
        ReportCenterPublishService.setBaseDataEnum(new FormShowParameter(), Collections.singletonList(untouched));
        assertNull(untouched.getEsF7QueryResultList());
    }

    /**
     * Joins the result ids with single spaces and trims the last one, so three ids read "11 13
     * 14".
     */
    private static String ids(List<EsF7QueryResult> results) {
        StringBuilder sb = new StringBuilder();
        for (EsF7QueryResult result : results) {
            sb.append(result.getId()).append(' ');
        }
        return sb.toString().trim();
    }
}
