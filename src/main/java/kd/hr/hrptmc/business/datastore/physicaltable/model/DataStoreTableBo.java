/*
 * Mutable holder describing one storage table: its name, primary-key index name, field definitions
 * and the DBRoute that locates it. Getters hand back the stored references as they are, so a
 * caller that edits the returned field list edits this table's list.
 */
package kd.hr.hrptmc.business.datastore.physicaltable.model;

import java.util.List;

import kd.bos.db.DBRoute;

public class DataStoreTableBo {

	private String tableName;

	private String pkIndexName;

	private List<ReportDataStoreFieldBo> storeFields;

	private DBRoute dbRoute;

	public DataStoreTableBo(){

	}

	/**
	 * Leaves pkIndexName and storeFields null; callers must set them before reading them.
	 */
	public DataStoreTableBo(String tableName,DBRoute dbRoute) {
		this.tableName = tableName;
		this.dbRoute = dbRoute;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<ReportDataStoreFieldBo> getStoreFields() {
		return storeFields;
	}

	public void setStoreFields(List<ReportDataStoreFieldBo> storeFields) {
		this.storeFields = storeFields;
	}
	public String getPkIndexName() {
		return pkIndexName;
	}

	public void setPkIndexName(String pkIndexName) {
		this.pkIndexName = pkIndexName;
	}

	public DBRoute getDbRoute(){
		return dbRoute;
	}

	public void setDbRoute(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}
}
