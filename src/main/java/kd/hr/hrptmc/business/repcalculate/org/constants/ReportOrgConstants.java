/*
 * Holds string keys for the admin-org report functions: the two column names the long-number map
 * step appends and the flat-map step reads, plus keys for cached admin-org parameters.
 */
package kd.hr.hrptmc.business.repcalculate.org.constants;

public interface ReportOrgConstants {

    /*************交换数据行数据map更新字段常量*********************/
    String ROW_FIELD_ADMIN_ORG_LONG_NUMBER = "ROW_FIELD_ADMIN_ORG_LONG_NUMBER";
    String ROW_FIELD_ADMIN_ORG_ORIGINAL_ID = "ROW_FIELD_ADMIN_ORG_ORIGINAL_ID";

    /***********************行政组织参数缓存字段****************************************/
    String CACHE_FIELD_ORG_ID = "orgId";
    String CACHE_FIELD_PARENT_ORG_ID = "parentOrgId";
    String CACHE_FIELD_LONG_ORG_ID = "longOrgId";
    String CACHE_FIELD_VALUES = "values";
    String CACHE_FIELD_PAGE_ID = "pageId";
}
