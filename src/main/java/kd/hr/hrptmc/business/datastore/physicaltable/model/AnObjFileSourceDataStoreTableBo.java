/*
 * Store-table model that adds two Long ids to DataStoreTableBo; both stay null until their setters
 * are called.
 */
package kd.hr.hrptmc.business.datastore.physicaltable.model;

public class AnObjFileSourceDataStoreTableBo  extends DataStoreTableBo {

	private Long anObjId;

	private Long virtualObjId;

	public AnObjFileSourceDataStoreTableBo(){

	}

	/**
	 * Sets only the inherited table name, so the DBRoute, primary-key index name and field list
	 * stay null.
	 */
	public AnObjFileSourceDataStoreTableBo(String tableName) {
		super.setTableName(tableName);
	}

	public Long getAnObjId() {
		return anObjId;
	}

	public void setAnObjId(Long anObjId) {
		this.anObjId = anObjId;
	}

	public Long getVirtualObjId() {
		return virtualObjId;
	}

	public void setVirtualObjId(Long virtualObjId) {
		this.virtualObjId = virtualObjId;
	}
}
