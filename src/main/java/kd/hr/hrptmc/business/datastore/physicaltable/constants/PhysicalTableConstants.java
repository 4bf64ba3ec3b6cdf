/*
 * Shared string constants for physical-table storage: a statement prefix written as a SQL block
 * comment, and string codes that identify each supported database type.
 */
package kd.hr.hrptmc.business.datastore.physicaltable.constants;

public interface PhysicalTableConstants {

	String PREFIX_DIALECT = "/*dialect*/";

	/**
	 * Codes are strings and are not contiguous, so compare them with equals rather than by numeric
	 * order or range.
	 */
	String DATA_BASE_TYPE_ORACLE = "0";
	String DATA_BASE_TYPE_POST_GRE_SQL = "1";
	String DATA_BASE_TYPE_MYSQL = "2";
	String DATA_BASE_TYPE_MD = "3";
	String DATA_BASE_TYPE_SQLSERVER = "6";
	String DATA_BASE_TYPE_GAUSSDB = "14";
	String DATA_BASE_TYPE_KINGBASE = "15";
	String DATA_BASE_TYPE_VASTBASE = "16";
	String DATA_BASE_TYPE_TDSQL = "17";
	String DATA_BASE_TYPE_GBASE = "18";
	String DATA_BASE_TYPE_TIDB = "19";
	String DATA_BASE_TYPE_YAS = "20";
	String DATA_BASE_TYPE_OCEANBASE_ORACLE = "21";
	String DATA_BASE_TYPE_OCEANBASE_MYSQL = "22";
}
