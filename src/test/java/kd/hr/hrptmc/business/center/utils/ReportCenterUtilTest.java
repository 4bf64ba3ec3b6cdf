/*
 * Tests ReportCenterUtil and ReportCenterAdminOrgFilterUtil for reports opened from a
 * subscription, a share or the report centre. The cases cover choosing the search index from a
 * stored subscription or share record and merging a share's stored filter ranges and defaults into
 * the report's filters. They also cover rebuilding the permission filter from request parameters
 * and moving admin-org values between business ids and the versions valid at a given time. Each
 * test starts from the data in center.json.
 */
package kd.hr.hrptmc.business.center.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeFieldBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeValueBo;
import kd.hr.hrptmc.example.HostRun;

public class ReportCenterUtilTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/center.json");
    }

    /** A subscription or a share switches the calculation to the search index stored with it. */
    @Test
    public void esQueryParamFromSubscriptionAndShare() {
        ReportCalculateInfo info = new ReportCalculateInfo();
        // A subscription id of 501 with no share id; the index name 9001 comes from the stored
        // subscription record.
        ReportCenterUtil.setEsQueryParam(info, ReportCenterUtil.OPEN_FROM_MY_SUBSCRIBE, 501L, null);
        assertTrue(info.isEsQuery());
        assertEquals("9001", info.getEsIndex());
        ReportCalculateInfo shared = new ReportCalculateInfo();
        // A share id of 601 with no subscription id resolves to the same index.
        ReportCenterUtil.setEsQueryParam(shared, ReportCenterUtil.OPEN_FROM_SHARE, null, 601L);
        assertEquals("9001", shared.getEsIndex());
        ReportCalculateInfo other = new ReportCalculateInfo();
        // Opened from the report centre, both ids are ignored and the info keeps its defaults: no
        // index query and no index name.
        ReportCenterUtil.setEsQueryParam(other, ReportCenterUtil.OPEN_FROM_REPORT_CENTER, 501L, 601L);
        assertFalse(other.isEsQuery());
        assertNull(other.getEsIndex());
    }

    /**
     * Only the alias and type are set; the range and default stay null until a merge fills them.
     */
    private static FilterBo filter(String alias, String type) {
        FilterBo bo = new FilterBo();
        bo.setFieldAlias(alias);
        bo.setFilterType(type);
        return bo;
    }

    /**
     * One entry of a share's stored filters, keyed as the merge reads them; range and default are
     * strings, comma separated when they hold several values.
     */
    private static Map<String, Object> range(String alias, String type, String range, String def) {
        Map<String, Object> map = new HashMap<>();
        map.put("fieldAlias", alias);
        map.put("filterType", type);
        map.put("filterRange", range);
        map.put("filterDefault", def);
        return map;
    }

    /** A share's filter ranges and defaults, admin orgs turned into the versions valid at the version time. */
    @Test
    public void shareFiltersOnlyQueryResult() throws Exception {
        // Five report filters: an enum with its own range, a base-data filter, an admin-org
        // filter, a number filter, and a base-data filter flagged as custom.
        FilterBo grade = filter("grade", "enum");
        grade.setTextFilterRange("A,B,C");
        FilterBo dept = filter("dept.name", "base_data");
        FilterBo org = filter("org", "admin_org");
        FilterBo salary = filter("salary", "number");
        FilterBo custom = filter("pos.name", "base_data");
        custom.setCustomBo(true);
        List<FilterBo> filters = new ArrayList<>(Arrays.asList(grade, dept, org, salary, custom));
        // The number entry has no range, only a default and an operator stored under opt.
        Map<String, Object> num = range("salary", "number", null, "5000");
        num.put("opt", ">=");
        // The grade entry's range holds only commas with no value between them.
        String json = JSON.toJSONString(Arrays.asList(range("grade", "enum", ",,", "A"),
                range("dept.name", "base_data", "11,13", "13"), range("org", "admin_org", "100,200", "100"), num));

        // Only the base-data filter that is not custom becomes base_data_enum; the custom one
        // keeps base_data.
        ReportCenterUtil.transferBaseDataFilterToEnumFilter(filters);
        assertEquals("base_data_enum base_data", dept.getFilterType() + " " + custom.getFilterType());
        // Share mode with a version time applies the JSON ranges and defaults to the filter
        // objects in place.
        ReportCenterUtil.handleMySubscribeAndShareFilter(ReportCenterUtil.OPEN_FROM_SHARE, true, json,
                HRDateTimeUtils.parseDate("2021-07-01 15:30:00"), filters);
        // an empty shared range keeps the report's own
        assertEquals("A,B,C A", grade.getTextFilterRange() + " " + grade.getTextDefaultValue());
        // Base-data ranges and defaults go into the bd fields, not the text ones.
        assertEquals("11,13 13", dept.getBdFilterRange() + " " + dept.getBdDefaultValue());
        // Admin-org business ids 100 and 200 become the version ids 101 and 201, and hisData turns
        // true.
        assertEquals("101,201 101,201 true", org.getBdFilterRange() + " " + org.getBdDefaultValue() + " " + org.getHisData());
        // A number filter receives its default as text, together with the stored operator.
        assertEquals("5000 >=", salary.getTextDefaultValue() + " " + salary.getOpt());
        // without a version time the shared admin orgs stay as they are, and the filters after them still apply
        FilterBo org2 = filter("org", "admin_org");
        FilterBo salary2 = filter("salary", "number");
        ReportCenterUtil.handleMySubscribeAndShareFilter(ReportCenterUtil.OPEN_FROM_SHARE, true, json, null,
                Arrays.asList(org2, salary2));
        assertEquals("100,200 100 5000", org2.getBdFilterRange() + " " + org2.getBdDefaultValue() + " " + salary2.getTextDefaultValue());
        // a shared range that cannot be applied fails the share, not only the filters after it
        String unknownType = JSON.toJSONString(Arrays.asList(range("grade", "list", "A", "A"), num));
        assertThrows(RuntimeException.class, () -> ReportCenterUtil.handleMySubscribeAndShareFilter(
                ReportCenterUtil.OPEN_FROM_SHARE, true, unknownType, null, Arrays.asList(filter("grade", "enum"), salary2)));

        // a subscription with a version time only marks admin orgs as history data
        FilterBo subOrg = filter("org", "admin_org");
        // Subscription mode with a null share flag and null JSON copies no ranges, so the org
        // filter's bd range stays null.
        ReportCenterUtil.handleMySubscribeAndShareFilter(ReportCenterUtil.OPEN_FROM_MY_SUBSCRIBE, null, null,
                HRDateTimeUtils.parseDate("2021-07-01"), Collections.singletonList(subOrg));
        assertTrue(subOrg.getHisData());
        assertNull(subOrg.getBdFilterRange());
    }

    /** Permission: a subscription's stored filter, none for a share; the admin-org filters of a shared field. */
    @Test
    public void permissionAndAdminOrgFilters() {
        Map<String, Object> params = new HashMap<>();
        params.put(ReportCenterUtil.OPEN_FROM, ReportCenterUtil.OPEN_FROM_MY_SUBSCRIBE);
        // The subscription's permission filter travels as a serialized QFilter string; comparing
        // the toString of both sides checks the round trip.
        params.put(ReportCenterUtil.PARAM_REPORT_DATA_PERM_QFTILER, new QFilter("grade", "=", "A").toSerializedString());
        assertEquals(new QFilter("grade", "=", "A").toString(),
                ReportCenterUtil.getReportCenterPermissionQFilter(params).toString());
        params.put(ReportCenterUtil.OPEN_FROM, ReportCenterUtil.OPEN_FROM_SHARE);
        // The same stored filter is ignored once openFrom is share, which gives null.
        assertNull(ReportCenterUtil.getReportCenterPermissionQFilter(params));

        // The version time and the base-data permission map feed the admin-org filter; the map is
        // JSON from field alias to a serialized QFilter.
        params.put("versionTime", "2021-07-01 09:00:00");
        params.put(ReportCenterUtil.PARAM_BASE_DATA_PERM_QFTILER, JSON.toJSONString(Collections.singletonMap("org",
                new QFilter("id", "in", Arrays.asList(100L)).toSerializedString())));
        List<QFilter> qFilters = ReportCenterAdminOrgFilterUtil.getShareAndMySubscribeAdminOrgQFilter(
                filter("org", "admin_org"), params);
        // Five filters come back for the org field, the last one on boid; run against
        // haos_adminorghr they select a single version, id 101, of the permitted org 100.
        assertEquals(5, qFilters.size());
        assertEquals("boid", qFilters.get(4).getProperty());
        DynamicObjectCollection versions = new HRBaseServiceHelper("haos_adminorghr")
                .queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
        assertEquals(1, versions.size());
        assertEquals(101L, versions.get(0).getLong("id"));
        // A field that is not admin_org gets an empty list, not null.
        assertEquals(0, ReportCenterAdminOrgFilterUtil.getShareAndMySubscribeAdminOrgQFilter(
                filter("dept.name", "base_data_enum"), params).size());
    }

    /**
     * A query scheme holding one admin-org value; ids, display value and names are set as comma
     * lists.
     */
    private static QuerySchemeBo scheme(String ids, String names) {
        QuerySchemeFieldBo field = new QuerySchemeFieldBo();
        field.setBaseDataNum("haos_adminorghr");
        QuerySchemeValueBo value = new QuerySchemeValueBo();
        value.setQuerySchemeFieldBo(field);
        value.setBaseDataId(ids);
        value.setValue(ids);
        value.setName(names);
        QuerySchemeBo bo = new QuerySchemeBo();
        bo.setQuerySchemeList(new ArrayList<>(Collections.singletonList(value)));
        return bo;
    }

    /** Query-scheme admin orgs: versions to business ids in the centre, business ids to versions in a share. */
    @Test
    public void schemeAdminOrgValues() {
        QuerySchemeBo centre = scheme("101,201", "HQ 2020,Branch 2021");
        // From the report centre, version ids 101 and 201 map back to their business ids 100 and
        // 200.
        ReportCenterAdminOrgFilterUtil.switchReportSchemeAdminOrgData(Collections.singletonList(centre),
                Collections.<String, Object>singletonMap("openFrom", "reportCenter"));
        assertEquals("100,200", centre.getQuerySchemeList().get(0).getBaseDataId());

        Map<String, Object> share = new HashMap<>();
        share.put("openFrom", "share");
        share.put("versionTime", "2021-07-01");
        QuerySchemeBo shared = scheme("100,200", "HQ,Branch");
        // In a share with a version time, business ids become the versions valid at that time, and
        // the names switch to those versions' names.
        ReportCenterAdminOrgFilterUtil.switchReportSchemeAdminOrgData(Collections.singletonList(shared), share);
        assertEquals("101,201 HQ 2020,Branch 2021", shared.getQuerySchemeList().get(0).getBaseDataId() + " "
                + shared.getQuerySchemeList().get(0).getName());
        QuerySchemeBo single = scheme("100", "HQ");
        share.put("versionTime", "2024-03-01");
        // A later version time picks a later version of org 100, id 102, so the chosen version
        // depends on the time; the value is updated as well as the id.
        ReportCenterAdminOrgFilterUtil.switchReportSchemeAdminOrgData(Collections.singletonList(single), share);
        assertEquals("102 HQ 2023", single.getQuerySchemeList().get(0).getValue() + " "
                + single.getQuerySchemeList().get(0).getName());
    }
}
